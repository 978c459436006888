/*
 * Application subclass that runs when the process starts. It starts the Mobile Ads SDK with the
 * app id from resources and loads the stored premium flag into two static fields. The static
 * getters and setters let any code read or change those flags without a context. getContext
 * reaches the application context through the instance saved in onCreate.
 */
package com.renravo.sweetsleep;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

public class MyAppApplication extends Application {

    /**
     * Set in onCreate, so calling getContext before the application has been created throws a
     * NullPointerException.
     */
    private static Application instance;

    private static boolean IS_PREMIUM = false;
    private static boolean IS_PREMIUM_UPGRADED = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));

        SharedPreferences sp = getApplicationContext().getSharedPreferences("com.renravo.sweetsleep.pref_premium", Context.MODE_PRIVATE);

        boolean isPremium = sp.getBoolean("prefIsPremium", false);
        // Both flags start from the same stored value. The setters change only these static
        // fields; nothing here writes back to the preferences.
        setPremium(isPremium);
        setPremiumUpgraded(isPremium);

        Log.d("Global Start", "User is "+(isPremium?"PREMIUM":"NOT PREMIUM"));
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }


    public static boolean isPremium() {
        return IS_PREMIUM;
    }

    public static void setPremium(boolean isPremium) {
        IS_PREMIUM = isPremium;
    }

    public static boolean isPremiumUpgraded() {
        return IS_PREMIUM_UPGRADED;
    }

    public static void setPremiumUpgraded(boolean isPremiumUpgrade) {
        IS_PREMIUM_UPGRADED = isPremiumUpgrade;
    }

}
