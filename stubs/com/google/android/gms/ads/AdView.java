// Plain stand-in for the Google Mobile Ads SDK class of the same name: no network, no real ads.
// loadAd shows a placeholder banner: a solid grey bar with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.rgb(224, 224, 224));
        setTextColor(Color.rgb(33, 33, 33));
        setGravity(Gravity.CENTER);
        setText("Ad");
    }
}
