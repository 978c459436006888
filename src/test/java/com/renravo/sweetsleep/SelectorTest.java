/*
 * Tests the BGM and SE selector dialogs from the main screen and from the play list detail screen,
 * then the BGMPlayer and SEPlayer controllers on their own. open presses a button and returns the
 * dialog's list, click fires an item click through a view from the adapter, and confirm presses
 * OK; each idles afterwards so the choice reaches the screen and the service. A locked row, for a
 * free user, starts the upgrade screen and leaves the choice as it was.
 */
package com.renravo.sweetsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.activity.PlayListDetailActivity;
import com.renravo.sweetsleep.activity.PremiumUpgradeActivity;
import com.renravo.sweetsleep.controller.BGMPlayer;
import com.renravo.sweetsleep.controller.MusicList;
import com.renravo.sweetsleep.controller.SEPlayer;
import com.renravo.sweetsleep.model.SoundType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;


/** The BGM and SE selectors, from the main screen and the play list detail screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

    /**
     * The application, used to read started activities and notifications and to build the
     * controllers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bgmSelectorOnMainScreen() throws Exception {
        PlayActivity a = AppHost.start().get();
        a.findViewById(R.id.btnPlay).performClick();
        AppHost.idleFor(1000);
        ListView lv = open(a, R.id.btnSetBGM);
        // Position 0 is the header row, play all, so BGM positions line up with seq numbers.
        assertEquals(0, lv.getCheckedItemPosition()); // preset 1 plays all
        click(lv, 1); // seq 1 is locked for a free user
        assertUpgradeOpened();
        assertEquals(0, lv.getCheckedItemPosition());
        click(lv, 7); // seq 7 is free
        confirm();
        assertEquals("Slow Dreams", AppHost.text(a, R.id.playBgmTextView));
        // The player's source is the raw resource for the chosen seq.
        assertEquals(R.raw.bgm_07, shadowOf(AppHost.bgmPlayer()).getSourceResId());
        assertTrue(AppHost.bgmPlayer().isPlaying());

        AppHost.idleFor(1000);
        click(open(a, R.id.btnSetBGM), 0); // the header row: play all
        confirm();
        AppHost.idleFor(1000);
        a.findViewById(R.id.btnPlayNext).performClick();
        AppHost.idle();
        assertEquals("Gentle Waves", AppHost.text(a, R.id.playBgmTextView)); // the second free track

        // Pauses first, so the chosen track starts only when Play is pressed again.
        a.findViewById(R.id.btnPlay).performClick(); // pause, choose one track, then Play
        click(open(a, R.id.btnSetBGM), 8);
        confirm();
        a.findViewById(R.id.btnPlay).performClick();
        assertEquals("Evening Calm", AppHost.text(a, R.id.playBgmTextView));
        assertEquals(R.raw.bgm_08, shadowOf(AppHost.bgmPlayer()).getSourceResId());
        assertTrue(AppHost.bgmPlayer().isPlaying());
        // The service's notification, id 1, shows the chosen track's title.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Evening Calm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void seSelectorOnMainScreen() {
        PlayActivity a = AppHost.start().get();
        a.findViewById(R.id.btnPlay).performClick();
        AppHost.idleFor(1000);
        ListView lv = open(a, R.id.btnSetSE);
        click(lv, 0); // seq 1 is locked
        assertUpgradeOpened();
        assertFalse(lv.isItemChecked(0));
        // Positions 1 and 3 uncheck the preset's two effects; positions 6 and 14 then take slots
        // one and two, in list order, with volumes 2 and 12.
        click(lv, 1); // uncheck the preset's Light Rain and Wind
        click(lv, 3);
        click(lv, 6);
        // The volume bar is set after its row is checked; the helper fails if the bar is disabled.
        volume(lv, 6, 2);
        click(lv, 14);
        volume(lv, 14, 12);
        confirm();
        assertEquals("Waterfall", AppHost.text(a, R.id.playSeTextView1));
        assertEquals("Fireplace", AppHost.text(a, R.id.playSeTextView2));
        assertEquals("", AppHost.text(a, R.id.playSeTextView3));
        assertEquals(2, AppHost.service.getSEVolumeProgress(0));
        assertEquals(12, AppHost.service.getSEVolumeProgress(1));
    }

    @Test
    public void selectorsOnDetailScreen() {
        PlayActivity main = AppHost.start().get();
        // The detail screen reads the list from this JSON extra: one BGM, seq 7, and no sound
        // effects.
        Intent intent = new Intent(app, PlayListDetailActivity.class).putExtra("com.renravo.sleepapp.playlist_item_json",
                "{\"id\":3,\"title\":\"Nap\",\"playTime\":900,\"bgm\":[{\"seq\":7,\"title\":\"Slow Dreams\"}],\"se\":[]}");
        ActivityController<PlayListDetailActivity> closed = Robolectric.buildActivity(PlayListDetailActivity.class, intent).setup();
        // This screen is taken through destroy; its rows are read later to show it got no update.
        closed.pause().stop().destroy(); // a detail screen opened and closed before
        PlayListDetailActivity d = Robolectric.buildActivity(PlayListDetailActivity.class, intent).setup().get();
        AppHost.idle();
        ListView rows = d.getListView();
        // Detail row 2 opens the BGM selector and row 4 the SE selector.
        ListView lv = open(rows.getChildAt(2)); // SELECT_BGM
        // Position 7 is checked, matching the list's seq 7.
        assertEquals(7, lv.getCheckedItemPosition());
        click(lv, 8);
        confirm();
        assertEquals("Evening Calm", row(rows, 2));
        assertEquals("Slow Dreams", row(closed.get().getListView(), 2)); // the closed one took no broadcast
        lv = open(rows.getChildAt(4)); // SELECT_SE
        click(lv, 9);
        confirm();
        assertEquals("Insects", row(rows, 4));
        // Choices made on the detail screen change only the list being edited, not what the main
        // screen plays.
        assertEquals("Soft Clouds", AppHost.text(main, R.id.playBgmTextView));
        assertEquals("Light Rain", AppHost.text(main, R.id.playSeTextView1));
    }

    // The players behind the selectors' previews (BGMPlayer) and the looping sound effects (SEPlayer).
    @Test
    public void controllersRewindAfterStopAndPauseAfterAHandover() throws Exception {
        // Every source reports a 1000 ms length and no preparation delay, which sets the SE
        // handover time below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BGMPlayer bgm = new BGMPlayer(app);
        bgm.setMusicList(new MusicList(app, SoundType.BGM).getAll());
        bgm.initPlayer();
        shadowOf(bgm.getPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device
        // With EMULATE, a play after stop without prepare would fail as on a device, so the
        // prepare in between is what lets the replay start.
        bgm.play();
        bgm.stop();
        bgm.prepare(); // rewind for a replay
        bgm.play();
        assertTrue(bgm.getPlayer().isPlaying());

        SEPlayer se = new SEPlayer(app);
        // A single sound effect, the first, so each player list holds one copy.
        se.setMusicList(new ArrayList<>(new MusicList(app, SoundType.SE).getAll().subList(0, 1)));
        se.initPlayer();
        se.play();
        // With a 1000 ms track, the handover falls at 700 ms, so 800 ms is past it and the second
        // copy is playing.
        AppHost.idleFor(800); // past the handover 300 ms before the end
        // Reads the two copies of the one sound by field name; index 0 is that sound in each list.
        MediaPlayer first = ReflectionHelpers.<List<MediaPlayer>>getField(se, "mMediaPlayer1").get(0);
        MediaPlayer second = ReflectionHelpers.<List<MediaPlayer>>getField(se, "mMediaPlayer2").get(0);
        assertTrue(second.isPlaying());
        se.pause();
        assertFalse(first.isPlaying() || second.isPlaying());
        se.resume();
        assertFalse(first.isPlaying() && second.isPlaying()); // one copy, not two
        // The first copy is idle after the handover; EMULATE makes stop, prepare and play on it
        // behave as on a device.
        shadowOf(first).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        se.stop();
        se.prepare();
        se.play();
        assertTrue(first.isPlaying());
    }

    private static ListView open(Activity a, int buttonId) {
        return open(a.findViewById(buttonId));
    }

    private static ListView open(View button) {
        // Idles after the press so the dialog is shown before its list is looked up.
        button.performClick();
        AppHost.idle();
        return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1);
    }

    private static void click(ListView lv, int position) {
        // Fires the list's item click listener with a view fresh from the adapter, the position
        // and an id equal to the position, with no touch.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        AppHost.idle();
    }

    private static void volume(ListView lv, int position, int progress) {
        // A fresh row view from the adapter, so the bar's enabled state comes from the adapter's
        // current data for that row.
        SeekBar bar = lv.getAdapter().getView(position, null, lv).findViewById(R.id.sbDialogVolume);
        assertTrue(bar.isEnabled());
        bar.setProgress(progress);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private void assertUpgradeOpened() {
        // Takes the next started activity off the application's queue and fails unless it is the
        // upgrade screen.
        assertEquals(PremiumUpgradeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }


    private static String row(ListView rows, int position) {
        // Measuring and laying out at a fixed 480×800 makes the list build its rows from current
        // data, also for a destroyed screen, before getChildAt reads them.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        return ((TextView) rows.getChildAt(position).findViewById(R.id.selectedPlayTime_TextView)).getText().toString();
    }
}
