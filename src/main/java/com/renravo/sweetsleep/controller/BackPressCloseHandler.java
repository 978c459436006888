/*
 * Activities forward back presses here. The handler keeps the time of the last press and finishes
 * the activity once a second press follows closely enough.
 */
package com.renravo.sweetsleep.controller;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

import com.renravo.sweetsleep.R;

/**
 * The first back press shows a toast; a second press within 2 seconds finishes the activity.
 */
public class BackPressCloseHandler {

    private static final long BACK_PRESS_INTERVAL = 2000;

    private Activity mActivity;
    private long mBackPressedTime = 0;

    public BackPressCloseHandler(Activity activity) {
        this.mActivity = activity;
    }

    public void onBackPressed() {
        long now = SystemClock.uptimeMillis();
        // Zero means no earlier press. Presses at 5000 and 7000 finish, while 5000 and 7001 show
        // the toast again and restart the window.
        if (mBackPressedTime > 0 && now - mBackPressedTime <= BACK_PRESS_INTERVAL) {
            mActivity.finish();
            return;
        }
        mBackPressedTime = now;
        Toast.makeText(mActivity, R.string.msg_back_press_exit, Toast.LENGTH_SHORT).show();
    }
}
