/*
 * Opens SettingActivity the way a user does, from PlayActivity's options menu, and checks the
 * preference rows. Reset restores the three preset playlists after a confirm, rate opens the store
 * page, upgrade opens PremiumUpgradeActivity, the exit switch writes prefExitApp, the license
 * shows rendered HTML, and a chosen background appears on the main and playlist screens. click()
 * finds a row by matching adapter items to the Preference object by identity and returns whatever
 * activity intent the click queued. Marking the premium SKU owned through BillingService hides the
 * upgrade row. tearDown clears that ownership because BillingService keeps it in a static set that
 * would carry into later tests.
 */
package com.renravo.sweetsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renravo.sweetsleep.activity.ActivityBackgroundChanger;
import com.renravo.sweetsleep.activity.LicenseActivity;
import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.activity.PlayListActivity;
import com.renravo.sweetsleep.activity.PremiumUpgradeActivity;
import com.renravo.sweetsleep.activity.SettingActivity;
import com.renravo.sweetsleep.data.PlayListDao;
import com.renravo.sweetsleep.helper.RenravoIABHelper;
import com.renravo.sweetsleep.model.PlayListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.billing.BillingService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        BillingService.setOwned(RenravoIABHelper.SKU_PREMIUM, false);
    }

    /** Options menu → settings, as the user opens it from the main screen. */
    static SettingActivity openSettings(Activity main) {
        // The menu click only queues an intent; the test checks its target and builds
        // SettingActivity from it, because Robolectric does not launch it.
        shadowOf(main).clickMenuItem(R.id.action_setting);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** Taps the preference's row in the settings list; returns the activity it started, if any. */
    static Intent click(PreferenceActivity settings, String key) {
        // If the key has no row in the list, nothing is clicked.
        Preference pref = settings.findPreference(key);
        ListAdapter adapter = settings.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                // The row is clicked by position with no view; its id is passed as the same index.
                settings.getListView().performItemClick(null, i, i);
            }
        }
        // Idling runs work posted by the click, such as a dialog or an activity start, before the
        // queue of started activities is read.
        AppHost.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Asserts that the intent targets the expected class before building and setting up that
     * activity from it.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void settingsRowsDoTheirJobs() {
        SettingActivity settings = openSettings(AppHost.start().get());
        assertEquals("1.0", settings.findPreference("prefVersionInfo").getSummary());

        // Reset: a changed list goes back to the presets after the confirm dialog.
        PlayListDao dao = new PlayListDao(settings);
        // The third playlist is removed and the first renamed, so the reset has to restore both
        // the count and the titles.
        ArrayList<PlayListItem> list = dao.getPlayList();
        list.remove(2);
        list.get(0).setTitle("Changed");
        dao.savePlayList(list);
        // The reset row starts no activity, so click returns null; it opens a confirm dialog, and
        // the positive button applies the reset.
        assertNull(click(settings, "prefListReset"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        ArrayList<PlayListItem> reset = dao.getPlayList();
        assertEquals(3, reset.size());
        assertEquals("Sleep", reset.get(0).getTitle());
        assertEquals("Rainy Night", reset.get(1).getTitle());
        assertEquals("Short Nap", reset.get(2).getTitle());
        assertEquals(settings.getString(R.string.msg_playlist_reset_done), ShadowToast.getTextOfLatestToast());

        Intent rate = click(settings, "prefRateAndReview");
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.renravo.sweetsleep", rate.getDataString());

        assertEquals(PremiumUpgradeActivity.class.getName(),
                click(settings, "prefUpgrade").getComponent().getClassName());

        // The exit switch stores the flag PlayActivity reads when its timer ends.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("prefExitApp", false));
        // One click flips the switch from off to on and persists true in the default shared
        // preferences.
        click(settings, "prefExitApp");
        assertTrue(((SwitchPreference) settings.findPreference("prefExitApp")).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("prefExitApp", false));
    }

    @Test
    public void premiumUserHasNoUpgradeRow() {
        BillingService.setOwned(RenravoIABHelper.SKU_PREMIUM, true);
        SettingActivity settings = openSettings(AppHost.start().get());
        // An owner gets no upgrade row, but the rating row remains.
        assertNull(settings.findPreference("prefUpgrade"));
        assertNotNull(settings.findPreference("prefRateAndReview"));
    }

    @Test
    public void licenseShowsHtmlText() {
        SettingActivity settings = openSettings(AppHost.start().get());
        LicenseActivity license = open(click(settings, "prefLicense"), LicenseActivity.class);
        String text = ((TextView) license.findViewById(R.id.textViewLicense)).getText().toString();
        // The text must name the listed libraries and contain no '<', which shows the HTML was
        // rendered rather than shown as raw markup.
        assertTrue(text, text.contains("Gson") && text.contains("Apache"));
        assertFalse(text, text.contains("<"));
    }

    @Test
    public void chosenBackgroundShowsOnMainAndListScreens() {
        SettingActivity settings = openSettings(AppHost.start().get());
        ActivityBackgroundChanger chooser = open(click(settings, "prefSetBackgroundImage"),
                ActivityBackgroundChanger.class);
        GridView grid = (GridView) chooser.findViewById(R.id.gvBackground);
        // Clicks grid position 2 with a real view from the adapter; choosing a background finishes
        // the chooser.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertTrue(chooser.isFinishing());

        // A freshly started main screen reads the saved choice: position 2 maps to bg_3 here and
        // to bg_3_blur behind the playlist list.
        PlayActivity main = AppHost.start().get();
        View playLayout = main.findViewById(R.id.playLayout);
        assertEquals(R.drawable.bg_3, shadowOf(playLayout.getBackground()).getCreatedFromResId());

        shadowOf(main).clickMenuItem(R.id.action_play_list);
        PlayListActivity lists = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(),
                PlayListActivity.class);
        View lv = lists.findViewById(R.id.lvPlayList);
        assertEquals(R.drawable.bg_3_blur, shadowOf(lv.getBackground()).getCreatedFromResId());
    }
}
