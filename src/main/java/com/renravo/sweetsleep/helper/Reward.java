/*
 * Manages a rewarded video ad and an hourly limit on showing it. The constructor gets the shared
 * ad instance and starts loading an ad at once. showAdsConfirmDialog asks the user, logs the
 * choice and calls showAds, which shows the ad only if one is loaded and isShowAds allows it.
 * isShowAds compares the current time with the timestamp that setRewarded stores in the
 * "PREF_OPTION_REWARDED_VIDEO_AD" preferences. Lombok's @Data adds the standard accessors and
 * object methods.
 */
package com.renravo.sweetsleep.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Data;

@Data
public class Reward {

    // Rewarded video ad
    private RewardedVideoAd mRewardedVideoAd;

    private Context mContext;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Forwards the listener to the ad instance, which reports loading, playback and reward events
     * to it.
     */
    public void setRewardedVideoAdListener(RewardedVideoAdListener rewardedVideoAdListener) {
        mRewardedVideoAd.setRewardedVideoAdListener(rewardedVideoAdListener);
    }

    public Reward(Context context) {

        mContext = context;
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        loadAds();
    }

    public void loadAds() {
        mRewardedVideoAd.loadAd(mContext.getString(R.string.admob_rewarded_unit_id),
                new AdRequest.Builder().build());
    }

    /**
     * Returns true when no timestamp is stored, or when more than 3600 seconds have passed since
     * it. A timestamp of 10:00:00 read at 11:00:01 gives 3601 and true; at exactly 11:00:00 it
     * gives 3600 and false.
     */
    public static boolean isShowAds() {

        SharedPreferences prefs = MyAppApplication.getContext().getSharedPreferences("PREF_OPTION_REWARDED_VIDEO_AD", Context.MODE_PRIVATE);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastShowDate = prefs.getString("PREF_OPTION_REWARDED_VIDEO_AD_LAST_SHOW_DATE", "");

        if (lastShowDate == "") {
            return true;
        }

        Date curDate = new Date();

        long diffSeconds = 0;

        try {
            Date lastDate = f.parse(lastShowDate);

            long diff = curDate.getTime() - lastDate.getTime();

            diffSeconds = diff / 1000;

            Log.d("Reward", "lastShowDate:" + lastDate.toString() + ":diffSeconds:" + diffSeconds);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (diffSeconds > 3600)
            return true;

        return false;
    }

    /**
     * Records the current local time in the same format that isShowAds parses; among the methods
     * here, only this one writes that timestamp.
     */
    public void setRewarded() {

        Date curDate = new Date();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateText = f.format(curDate);

        // 광고 시청 기록 저장
        SharedPreferences prefs = MyAppApplication.getContext().getSharedPreferences("PREF_OPTION_REWARDED_VIDEO_AD", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PREF_OPTION_REWARDED_VIDEO_AD_LAST_SHOW_DATE", dateText);
        editor.commit();
    }

    // 보상형 광고 보여주기
    public void showAds() {
        if (isShowAds()) {
            if (mRewardedVideoAd.isLoaded()) {
                mRewardedVideoAd.show();
            }
        }

    }

    public void showAdsConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialogTheme));
        // The message template is filled with the count "1".
        String msg = String.format(mContext.getString(R.string.msg_confirm_rewared_ads), Integer.toString(1));
        builder.setMessage(msg);
        // Both buttons log the same event name and differ only in the "yes" or "no" value of
        // rewarded_ads_dialog_confirm.
        builder.setPositiveButton(R.string.msg_confirm_rewared_ads_positive, (dialog, which) -> {
            showAds();

            Bundle bundle = new Bundle();
            bundle.putString("rewarded_ads_dialog_confirm", "yes");
            mFirebaseAnalytics.logEvent("rewarded_ads_dialog_open", bundle);
        });
        builder.setNegativeButton(R.string.msg_confirm_rewared_ads_negative, (dialog, which) -> {
            dialog.cancel();

            Bundle bundle = new Bundle();
            bundle.putString("rewarded_ads_dialog_confirm", "no");
            mFirebaseAnalytics.logEvent("rewarded_ads_dialog_open", bundle);
        });
        builder.show();
    }
}
