package com.renravo.sweetsleep.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdRequest;
import com.renravo.sweetsleep.MyAppApplication;

/**
 * Interstitial ads are shown to free users only, and not again within 10 minutes of the last
 * close.
 */
public class AdmobHelper {

    private static final long INTERSTITIAL_INTERVAL_MILLIS = 10 * 60 * 1000;

    private static final String PREF_NAME = "PREF_OPTION_ADS";
    private static final String PREF_LAST_CLOSED_TIME = "PREF_INTERSTITIAL_LAST_CLOSED_TIME";

    public static AdRequest requestNewInterstitial() {
        return new AdRequest.Builder().build();
    }

    public static void setAdClosed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PREF_LAST_CLOSED_TIME, System.currentTimeMillis());
        editor.commit();
    }

    /**
     * True when no close is stored or more than 10 minutes have passed since the last one.
     */
    public static boolean isShowInterstitialAds(Context context) {
        if (MyAppApplication.isPremium()) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        long lastClosedTime = prefs.getLong(PREF_LAST_CLOSED_TIME, 0);

        if (lastClosedTime == 0) {
            return true;
        }

        return System.currentTimeMillis() - lastClosedTime > INTERSTITIAL_INTERVAL_MILLIS;
    }
}
