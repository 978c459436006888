/*
 * Drives the main screen, PlayActivity, and the MusicPlayerService behind it through Robolectric,
 * with AppHost starting the app and exposing the service and its BGM player. Tests press buttons
 * through click, which idles after each press so the service's posted work has run, then check the
 * shown texts against the service's state and the players read from its fields by name. Timers are
 * tested by moving the clock with AppHost.idleFor rather than by waiting. Where Robolectric
 * differs from a device, as with a stopped service, killProcess or the running-services list, the
 * test does by hand what Android would do.
 */
package com.renravo.sweetsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.activity.PlayListActivity;
import com.renravo.sweetsleep.activity.SettingActivity;
import com.renravo.sweetsleep.model.PlayerState;
import com.renravo.sweetsleep.player.IMediaPlayer;
import com.renravo.sweetsleep.services.MusicPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


/** The main screen (PlayActivity) driven from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayScreenTest {

    @Test
    public void startShowsFirstPresetAndPlaysPausesFromButtonAndNotification() throws Exception {
        PlayActivity a = AppHost.start().get();
        // The first preset: a 30-minute timer, one BGM and two sound effects, so the third
        // effect's icon is hidden.
        assertEquals("00 : 30 : 00", AppHost.text(a, R.id.playTimerTextView));
        assertEquals("Soft Clouds", AppHost.text(a, R.id.playBgmTextView));
        assertEquals("Light Rain", AppHost.text(a, R.id.playSeTextView1));
        assertEquals("Wind", AppHost.text(a, R.id.playSeTextView2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.playSeImageView1).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.playSeImageView2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.playSeImageView3).getVisibility());
        // A free user sees the ad view.
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        assertEquals("Ad", AppHost.text(a, R.id.adView));

        click(a, R.id.btnPlay);
        // The service holds one SE player per chosen sound effect, two for this preset; the field
        // is read by name through AppHost.
        assertEquals(2, (AppHost.<IMediaPlayer[]>serviceField("mMultipleSEPlayer")).length);
        assertPlaying(true);
        click(a, R.id.btnPlay);
        assertPlaying(false);
        // The notification's play/pause action reaches the service through onStartCommand and
        // toggles the same state as the button.
        notificationPlayPause();
        assertPlaying(true);
        notificationPlayPause();
        assertPlaying(false);
    }

    @Test
    public void nextAndPrevChangeTheBgmTitle() {
        PlayActivity a = AppHost.start().get();
        // Moves the clock well past the 600 ms window in which a second Next is dropped, so the
        // first Next takes effect.
        AppHost.idleFor(1000);
        click(a, R.id.btnPlayNext);
        assertEquals("Gentle Waves", AppHost.text(a, R.id.playBgmTextView));
        click(a, R.id.btnPlayNext); // within 600 ms of the last: ignored
        assertEquals("Gentle Waves", AppHost.text(a, R.id.playBgmTextView));
        // Prev right after Next still takes effect, so the window that dropped the second Next
        // does not block it.
        click(a, R.id.btnPlayPrev);
        assertEquals("Soft Clouds", AppHost.text(a, R.id.playBgmTextView));
        // Moves the clock past the window again before testing the first track's Prev.
        AppHost.idleFor(1000);
        click(a, R.id.btnPlayPrev); // the first track does not wrap to the last
        assertEquals("Soft Clouds", AppHost.text(a, R.id.playBgmTextView));
        click(a, R.id.btnSetShuffle);
        AppHost.idleFor(1000);
        // With shuffle on, Next from the first track lands on some other track, so only inequality
        // is checked.
        click(a, R.id.btnPlayNext); // shuffled play all: another track
        assertNotEquals("Soft Clouds", AppHost.text(a, R.id.playBgmTextView));
    }

    @Test
    public void chosenTimeCountsDownStopsAtZeroAndThenExitsWhenSet() {
        PlayActivity a = AppHost.start().get();
        click(a, R.id.btnSetTime);
        // Item 0 opens a time picker, and accepting it as it opens gives 1 h 30 min.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // custom: the picker
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("01 : 30 : 00", AppHost.text(a, R.id.playTimerTextView));
        click(a, R.id.btnSetTime);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // 15 minutes
        assertEquals("00 : 15 : 00", AppHost.text(a, R.id.playTimerTextView));
        click(a, R.id.btnPlay);
        // One second of clock takes one second off the shown time.
        AppHost.idleFor(1000);
        assertEquals("00 : 14 : 59", AppHost.text(a, R.id.playTimerTextView));
        // 900 s less the 1 s above and these 896 s leaves 3 s.
        AppHost.idleFor(896_000); // 3 s left: fading out
        // The BGM volume has dropped below 7/15, so the fade-out has begun.
        assertTrue(shadowOf(AppHost.bgmPlayer()).getLeftVolume() < 7 / 15f);
        // Four more seconds pass zero: the service stops, the timer shows the chosen 15 minutes
        // again, the screen stays and the service leaves the foreground.
        AppHost.idleFor(4_000);
        assertEquals(PlayerState.STOPED, AppHost.service.getPlayerState());
        assertEquals("00 : 15 : 00", AppHost.text(a, R.id.playTimerTextView));
        assertFalse(a.isFinishing());
        assertTrue(shadowOf(AppHost.service).isForegroundStopped());

        // With prefExitApp on, reaching zero also closes the screen and asks to end the process.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("prefExitApp", true).commit();
        click(a, R.id.btnPlay);
        assertFalse(shadowOf(AppHost.service).isForegroundStopped()); // in the foreground again
        // The full 15 minutes of clock.
        AppHost.idleFor(900_000);
        assertEquals(PlayerState.STOPED, AppHost.service.getPlayerState());
        assertTrue(a.isFinishing());
        // Robolectric's killProcess only records the call.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void optionsMenuOpensItsTargetsAndBackTwiceLeaves() {
        ActivityController<PlayActivity> c = AppHost.start();
        PlayActivity a = c.get();
        // Starts play, so the service is running while the menu items are tried.
        click(a, R.id.btnPlay);
        ShadowActivity sa = shadowOf(a);
        sa.clickMenuItem(R.id.action_play_list);
        // Each menu item starts one activity; getNextStartedActivity takes its intent off the
        // queue, so the next check sees only the next item's intent.
        assertEquals(PlayListActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        sa.clickMenuItem(R.id.action_setting);
        assertEquals(SettingActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());
        sa.clickMenuItem(R.id.action_review);
        // The review item opens the store's details page for the app's package.
        assertEquals("market://details?id=com.renravo.sweetsleep", sa.getNextStartedActivity().getDataString());
        sa.clickMenuItem(R.id.action_send_opinion);
        assertEquals("mailto", sa.getNextStartedActivity().getData().getScheme());
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, as on a device without the app; the item then shows a not-found
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        sa.clickMenuItem(R.id.action_renravo_youtube);
        assertEquals(a.getString(R.string.msg_notfound_youtube), ShadowToast.getTextOfLatestToast());

        // The first Back only shows a toast; a second Back finishes the screen.
        a.onBackPressed();
        assertEquals(a.getString(R.string.msg_back_press_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // Destroying the screen stops the service, which Robolectric records as a stopped service.
        c.pause().stop().destroy();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(MusicPlayerService.class.getName(), stopped.getComponent().getClassName());
        AppHost.service.onDestroy(); // Android destroys the stopped service; Robolectric only records the stop.
        PlayActivity old = a;
        // AppHost.open reopens the screen without resetting the process, so static state from the
        // run above remains.
        a = AppHost.open().get(); // opened again in the same process
        // Nothing plays, so the play button shows its play icon.
        assertIcon(a, R.id.btnPlay, R.drawable.ic_play);
        click(a, R.id.btnPlay);
        assertTrue(AppHost.bgmPlayer().isPlaying());
        AppHost.idleFor(1000);
        click(a, R.id.btnPlayNext);
        assertEquals("Gentle Waves", AppHost.text(a, R.id.playBgmTextView));
        // The new track's title reaches only the new screen.
        assertEquals("Soft Clouds", AppHost.text(old, R.id.playBgmTextView)); // the destroyed screen stays out
    }

    @Test
    public void secondScreenOverTheRunningServiceBindsIt() {
        ActivityController<PlayActivity> c = AppHost.start();
        PlayActivity a = c.get();
        click(a, R.id.btnPlay);
        // Android lists the started service as running; Robolectric lists none unless told.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(a, MusicPlayerService.class);
        shadowOf(a.getSystemService(ActivityManager.class)).setServices(List.of(running));
        // Counts the bindings first, so a rise afterwards shows that the second screen bound the
        // service.
        int before = bound().size();
        shadowOf(a).clickMenuItem(android.R.id.home);
        c.pause().stop();
        // The up button started another PlayActivity; it is built from that intent while the first
        // screen is stopped.
        PlayActivity b = Robolectric.buildActivity(PlayActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        AppHost.idle();
        assertTrue(bound().size() > before); // the second screen binds too

        // The service's process dies: the volume button then opens nothing.
        bound().get(bound().size() - 1).onServiceDisconnected(running.service);
        // The same dialog object after the tap shows the volume button opened nothing new.
        Dialog shown = ShadowDialog.getLatestDialog();
        click(b, R.id.btnSetVolume);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    private static List<ServiceConnection> bound() {
        // The connections bound through the application, as Robolectric records them.
        return shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
    }

    @Test
    public void bgmChoiceVolumesAndShuffleComeBackAtTheNextStart() throws Exception {
        ActivityController<PlayActivity> c = AppHost.start();
        PlayActivity a = c.get();
        click(a, R.id.btnSetBGM);
        AlertDialog bgm = ShadowAlertDialog.getLatestAlertDialog();
        // Checked, not tapped: SelectorTest taps the rows.
        ((ListView) bgm.findViewById(R.id.listView1)).setItemChecked(25, true); // seq 25
        bgm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("Rain Window", AppHost.text(a, R.id.playBgmTextView));

        click(a, R.id.btnSetVolume);
        Dialog vol = ShadowDialog.getLatestDialog();
        // The preset has two sound effects, so the second effect's volume row shows and the
        // third's is hidden.
        assertEquals(View.VISIBLE, vol.findViewById(R.id.layoutSEVolume2).getVisibility());
        assertEquals(View.GONE, vol.findViewById(R.id.layoutSEVolume3).getVisibility());
        ((SeekBar) vol.findViewById(R.id.bgmVolume)).setProgress(3);
        ((SeekBar) vol.findViewById(R.id.sbSEVolume1)).setProgress(9);
        // The seek bars' changes reach the service at once, before the dialog is closed.
        assertEquals(3, AppHost.service.getBGMVolumeProgress());
        assertEquals(9, AppHost.service.getSEVolumeProgress(0));

        click(a, R.id.btnSetShuffle);
        assertIcon(a, R.id.btnSetShuffle, R.drawable.ic_shuffle);
        // Pausing stores the last play as JSON in shared preferences, where the BGM volume appears
        // as "bgmVolume":3.
        c.pause();
        assertTrue(a.getSharedPreferences("com.renravo.sweetsleep.lastPlayInfo", 0)
                .getString("lastPlayInfo", "").contains("\"bgmVolume\":3"));
        c.stop().destroy();

        AppHost.service.setShuffleMode(false); // the static as a new process has it
        // The next start restores the chosen BGM, both volumes and shuffle from what was stored.
        a = AppHost.start().get();
        assertEquals("Rain Window", AppHost.text(a, R.id.playBgmTextView));
        assertEquals(3, AppHost.service.getBGMVolumeProgress());
        assertEquals(9, AppHost.service.getSEVolumeProgress(0));
        assertTrue(AppHost.service.getShuffleMode());
        assertIcon(a, R.id.btnSetShuffle, R.drawable.ic_shuffle);
    }

    private static void assertIcon(PlayActivity a, int id, int resId) {
        // Checks the resource id the ImageButton's drawable was made from, as Robolectric records
        // it.
        ImageButton b = a.findViewById(id);
        assertEquals(resId, shadowOf(b.getDrawable()).getCreatedFromResId());
    }

    private static void assertPlaying(boolean on) throws Exception {
        // The service state and every player must agree: PLAYING with all playing, or PAUSED with
        // none playing.
        assertEquals(on ? PlayerState.PLAYING : PlayerState.PAUSED, AppHost.service.getPlayerState());
        assertEquals(on, AppHost.bgmPlayer().isPlaying());
        for (IMediaPlayer p : AppHost.<IMediaPlayer[]>serviceField("mMultipleSEPlayer")) {
            assertEquals(on, p.isPlaying());
        }
    }

    /** Sends the notification's middle (play / pause) action to the service as Android would. */
    private static void notificationPlayPause() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The service's notification has id 1 and three actions, with play/pause at index 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(3, n.actions.length);
        // getSavedIntent gives the intent inside the action's PendingIntent, which is handed
        // straight to onStartCommand with flags 0 and start id 1.
        Intent i = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(MusicPlayerService.class.getName(), i.getComponent().getClassName());
        AppHost.service.onStartCommand(i, 0, 1);
    }

    private static void click(PlayActivity a, int id) {
        // Idles after the click so the click's posted work has run before the caller checks.
        a.findViewById(id).performClick();
        AppHost.idle();
    }
}
