/*
 * Application subclass that only calls through to the parent's onCreate.
 */
package com.renravo.sweetsleep;

public class CrashApplication extends MyAppApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
