/*
 * Shows the app's license text, read from a raw resource, rendered as HTML and with its links made
 * clickable. Tapping the up arrow in the action bar closes the screen.
 */
package com.renravo.sweetsleep.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.renravo.sweetsleep.R;

import java.io.InputStream;

public class LicenseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.activity_setting_title);

        setContentView(R.layout.activity_license);


        try {
            InputStream in_s = getResources().openRawResource(R.raw.license);

            TextView textviewLicense = (TextView) findViewById(R.id.textViewLicense);

            // The buffer is sized from available() and filled by one read. new String turns the
            // bytes into text using the platform's default charset.
            byte[] b = new byte[in_s.available()];
            in_s.read(b);
            in_s.close();
            textviewLicense.setText(Html.fromHtml(new String(b)));
            // Without this movement method, links produced by Html.fromHtml would not respond to
            // taps.
            textviewLicense.setMovementMethod(LinkMovementMethod.getInstance());
        }
        catch (Exception e) {
            // leave the license text empty if it cannot be read
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Asks for no animation when the screen closes.
                overridePendingTransition(0, 0);
                finish();
                result = true;
                break;
            default:
                // If we did not handle it, return our super's answer
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

}
