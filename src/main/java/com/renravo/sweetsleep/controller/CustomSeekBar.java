package com.renravo.sweetsleep.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The volume bar of a sound-effect row in the SE selector.
 */
public class CustomSeekBar extends SeekBar {

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
