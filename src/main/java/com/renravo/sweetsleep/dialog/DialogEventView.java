/*
 * Shows a remote-configured event popup at most once per day per event key. The constructor reads
 * the event key and derives its URL and enabled flag from Remote Config. ShowEventAd checks
 * premium status, the event data and IsShowEventAd, then shows the popup, logs a view and stores
 * today's date. The image and confirm button open the event URL through GotoEventUrl, which relies
 * on the context and analytics set in ShowEventAd. The state shared between these calls is the
 * day's date string in the "PREF_OPTION_ADS" preferences.
 */
package com.renravo.sweetsleep.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.helper.RemoteConfigHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DialogEventView {

    // Context
    private Context mContext;

    private PopupWindow mPopupWindow;

    private boolean eventEnable;
    private String eventKey;
    private String eventUrl;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The other keys are built from event_key: a key of "summer" reads "summer_url" and
     * "summer_enable". The event counts as enabled only when that flag is exactly "Y".
     */
    public DialogEventView() {
        eventKey = RemoteConfigHelper.getInstance().getRemoteConfig("event_key");
        eventUrl = RemoteConfigHelper.getInstance().getRemoteConfig(eventKey + "_url");
        eventEnable = RemoteConfigHelper.getInstance().getRemoteConfig(eventKey + "_enable").equals("Y");
    }

    public void ShowEventAd(final AppCompatActivity activity) {

        if (MyAppApplication.isPremium()) {
            return;
        }

        if (eventKey.isEmpty() || eventUrl.isEmpty()) { // 이벤트 정보 없음
            return;
        }

        if (!IsShowEventAd(activity)) { // 이벤트 표시 Skip
            return;
        }

        // These fields are set here and nowhere else, so GotoEventUrl can only run after
        // ShowEventAd has reached this point.
        this.mContext = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_event, null);
        mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        Bundle eventBundle = new Bundle();
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventKey);
        eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "event");
        mFirebaseAnalytics.logEvent("view_event", eventBundle);

        ImageView ivEvent = (ImageView) view.findViewById(R.id.ivEvent);
        ivEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GotoEventUrl();
                mPopupWindow.dismiss();
            }
        });

        Button btnEventCancel = (Button) view.findViewById(R.id.btnEventCancel);
        btnEventCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        Button btnEventConfirm = (Button) view.findViewById(R.id.btnEventConfirm);
        btnEventConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GotoEventUrl();
                mPopupWindow.dismiss();
            }
        });

        // The date is stored when the popup is shown, not when it is dismissed, so a cancelled
        // popup still counts as today's showing.
        SharedPreferences pref = activity.getSharedPreferences("PREF_OPTION_ADS", Context.MODE_PRIVATE);

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        String nowString = dateFormatter.format(now);

        SharedPreferences.Editor editor = pref.edit();
        // The key includes the event key, so switching to a new event key resets the once-per-day
        // limit.
        editor.putString("PREF_LAST_SHOWN_DATE_" + eventKey, nowString);
        editor.commit();
    }

    private void GotoEventUrl() {
        Bundle eventBundle = new Bundle();
        eventBundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventKey);
        eventBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "event");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, eventBundle);

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(eventUrl));
        mContext.startActivity(i);
    }

    /**
     * Returns true only when the device's default time zone ID is "Asia/Seoul".
     */
    public boolean IsShowEventTarget() {
        return TimeZone.getDefault().getID().equals("Asia/Seoul");
    }

    /**
     * Returns false outside the target time zone or when today's date, formatted in the default
     * time zone, equals the stored date for this event; otherwise it returns the remote enabled
     * flag.
     */
    public boolean IsShowEventAd(Context context) {

        if (!IsShowEventTarget()) {
            return false;
        }

        SharedPreferences pref = context.getSharedPreferences("PREF_OPTION_ADS", Context.MODE_PRIVATE);
        String lastShownDate = pref.getString("PREF_LAST_SHOWN_DATE_" + eventKey, "");

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        String nowString = dateFormatter.format(now);

        if (lastShownDate.equals(nowString))
            return false;

        return eventEnable;
    }
}
