/*
 * Follows the premium upgrade from the main screen through settings to the upgrade screen, with
 * BillingService set to refuse the purchase or complete it. purchase opens the upgrade row through
 * SettingsTest and presses the purchase button, and each test checks the stored flag, the upgrade
 * screen's result and how the settings and main screen change. tearDown resets the owned and
 * purchasable settings after each test so one test's purchase does not reach the next.
 */
package com.renravo.sweetsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.activity.PremiumUpgradeActivity;
import com.renravo.sweetsleep.activity.SettingActivity;
import com.renravo.sweetsleep.helper.RenravoIABHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    @After
    public void tearDown() {
        BillingService.setOwned(RenravoIABHelper.SKU_PREMIUM, false);
        BillingService.setPurchasable(false);
    }

    private static SharedPreferences premiumPrefs() {
        // The preferences file that holds the stored premium flag, prefIsPremium.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.renravo.sweetsleep.pref_premium", 0);
    }

    /** Main screen → settings → upgrade row → upgrade screen; taps its purchase button. */
    private static PremiumUpgradeActivity purchase(SettingActivity settings) {
        // SettingsTest.click returns the intent that the upgrade row started.
        Intent intent = SettingsTest.click(settings, "prefUpgrade");
        assertEquals(PremiumUpgradeActivity.class.getName(), intent.getComponent().getClassName());
        PremiumUpgradeActivity upgrade = Robolectric.buildActivity(PremiumUpgradeActivity.class, intent)
                .setup().get();
        // The purchase's outcome is read after the idle, once the billing work posted by this
        // click has run.
        upgrade.findViewById(R.id.btnPurchase).performClick();
        AppHost.idle();
        return upgrade;
    }

    @Test
    public void freeUserStaysFreeAndPurchaseIsRefused() {
        PlayActivity main = AppHost.start().get();
        assertFalse(MyAppApplication.isPremium());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        PremiumUpgradeActivity upgrade = purchase(SettingsTest.openSettings(main));
        // A purchase that does not complete shows a toast, leaves the upgrade screen open and
        // stores no flag.
        assertEquals(upgrade.getString(R.string.msg_purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(upgrade.isFinishing());
        assertFalse(premiumPrefs().getBoolean("prefIsPremium", false));
        assertFalse(MyAppApplication.isPremium());
    }

    @Test
    public void completedPurchaseMakesUserPremium() {
        PlayActivity main = AppHost.start().get();
        SettingActivity settings = SettingsTest.openSettings(main);
        // Set before purchase is called, so the purchase it starts completes.
        BillingService.setPurchasable(true);
        PremiumUpgradeActivity upgrade = purchase(settings);

        assertTrue(premiumPrefs().getBoolean("prefIsPremium", false));
        assertTrue(upgrade.isFinishing());
        ShadowActivity shadow = shadowOf(upgrade);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The result intent carries the completed flag that the settings screen acts on.
        assertTrue(result.getBooleanExtra("com.renravo.sweetsleep.premium_upgrade_complete", false));

        assertNotNull(settings.findPreference("prefUpgrade"));
        // Delivers the result to settings under request code 1000; with the completed flag, the
        // upgrade row is removed.
        shadowOf(settings).callOnActivityResult(1000, Activity.RESULT_OK, result);
        assertNull(settings.findPreference("prefUpgrade"));

        // The next start learns it from the billing service, not from this process's flag.
        MyAppApplication.setPremium(false);
        main = AppHost.start().get();
        assertTrue(MyAppApplication.isPremium());
        // A premium user gets no ad view on the main screen.
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }
}
