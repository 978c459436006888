/*
 * Base activity that, on creation, reads the isTablet boolean resource into a public field that
 * subclasses can check, logs the value, and locks the screen to portrait on devices that are not
 * tablets.
 */
package com.renravo.sweetsleep.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.renravo.sweetsleep.R;

public class BaseActivity extends AppCompatActivity {

    public boolean isTablet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTablet = getResources().getBoolean(R.bool.isTablet);
        Log.d("isTablet", (isTablet) ? "true" : "false" );

        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
