// Plain stand-in for the Google Mobile Ads SDK class of the same name: no network, no real ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
