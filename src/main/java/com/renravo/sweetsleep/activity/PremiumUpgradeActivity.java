/*
 * A tap on the purchase button asks RenravoIABHelper to buy the premium item, and the answer comes
 * back through a listener rather than a return value. On success, upgradeComplete stores the flag
 * in a private preferences file, sets MyAppApplication's two premium flags, and returns an extra
 * to the caller. On failure a toast appears and the screen stays open, so the button can be tried
 * again. Leaving by up or back never calls setResult.
 */
package com.renravo.sweetsleep.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.helper.RenravoIABHelper;

/**
 * Says what premium unlocks and tries the purchase. Only a completed purchase stores the flag and
 * returns RESULT_OK.
 */
public class PremiumUpgradeActivity extends Activity {

    /**
     * The helper is bound to this activity. Only purchase is called on it here.
     */
    private RenravoIABHelper mIabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.premium_title);

        setContentView(R.layout.activity_premium_upgrade);

        mIabHelper = new RenravoIABHelper(this);

        Button btnPurchase = (Button) findViewById(R.id.btnPurchase);
        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIabHelper.purchase(new RenravoIABHelper.OnPurchaseFinishedListener() {
                    @Override
                    public void onPurchaseFinished(boolean success) {
                        if (success) {
                            upgradeComplete();
                        } else {
                            // The screen stays open after a failed purchase, so the user can
                            // retry.
                            Toast.makeText(getBaseContext(), R.string.msg_purchase_not_completed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    private void upgradeComplete() {
        // The flag lives in this file under the key prefIsPremium. Any reader has to use the same
        // two names.
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences("com.renravo.sweetsleep.pref_premium", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("prefIsPremium", true);
        // commit writes synchronously, so the flag is on disk before the result is sent and the
        // screen closes.
        editor.commit();
        // The in-memory flags are set alongside the stored one, so running code does not have to
        // reread preferences.
        MyAppApplication.setPremium(true);
        MyAppApplication.setPremiumUpgraded(true);

        Toast.makeText(getBaseContext(), R.string.msg_purchase_completed, Toast.LENGTH_SHORT).show();

        Intent result = new Intent();
        // This is the extra the caller can check together with RESULT_OK.
        result.putExtra("com.renravo.sweetsleep.premium_upgrade_complete", true);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving through up never calls setResult, so the caller receives the platform
            // default of RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
