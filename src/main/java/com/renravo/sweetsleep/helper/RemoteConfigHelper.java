/*
 * Wraps Firebase Remote Config as a singleton that loads in-app defaults from an XML resource and
 * starts one background fetch. A fetch that succeeds is activated, so later reads return the
 * fetched values; before that, reads return the defaults or the values already active. Values are
 * read through the static getRemoteConfig.
 */
package com.renravo.sweetsleep.helper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.renravo.sweetsleep.R;

public class RemoteConfigHelper {

    /**
     * This field is declared before uniqueInstance, so it is already null when the instance
     * created below runs init and assigns it; declared after, the null would overwrite the live
     * reference.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig = null;

    private static RemoteConfigHelper uniqueInstance = new RemoteConfigHelper();

    public static RemoteConfigHelper getInstance(){
        if(uniqueInstance == null) {
            synchronized (RemoteConfigHelper.class) {
                if(uniqueInstance == null) {
                    uniqueInstance = new RemoteConfigHelper();
                }
            }
        }

        return uniqueInstance;
    }


    private RemoteConfigHelper() {
        init();
    }

    private static void init() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Developer mode is turned off just above, so cached values up to an hour old are reused
        // and no new request goes to the service within that hour.
        long cacheExpiration = 60 * 60; // 1 hour in seconds.
        // If your app is using developer mode, cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {

                            mFirebaseRemoteConfig.activateFetched();
                        }
                    }
                });
    }

    /**
     * Calling this static method initialises the class, which creates the singleton and runs init
     * first, so the config reference is set before getString is called.
     */
    public static String getRemoteConfig(@NonNull String key) {
        return mFirebaseRemoteConfig.getString(key);
    }
}
