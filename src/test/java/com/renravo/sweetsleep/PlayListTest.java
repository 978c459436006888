/*
 * Drives the play list screen and its detail screen through Robolectric, starting each test from
 * the main screen through AppHost and opening the list from its options menu. openList builds the
 * list activity from the intent the main screen started, and keeps the main screen, the list and
 * its ListView in fields that every other helper reads. titles reads the rows the adapter shows
 * and saved reads what PlayListDao stores, so each test can check the screen and the stored lists
 * after the same action. touch and swipe feed raw MotionEvents to the ListView and advance the
 * clock, so taps, long presses and drags go through the list's own touch handling.
 */
package com.renravo.sweetsleep;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.activity.PlayListActivity;
import com.renravo.sweetsleep.activity.PlayListDetailActivity;
import com.renravo.sweetsleep.data.PlayListDao;
import com.renravo.sweetsleep.model.PlayListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The play list screen and the play list detail screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayListTest {

    /**
     * Intent extra key under which the list screen hands the detail screen its current number of
     * lists; the tests read it with a default of 0.
     */
    private static final String COUNT = "com.renravo.studyaide.playlist_item_count";
    /**
     * Kept so a test can pause the main screen while the list covers it and resume it when the
     * list closes.
     */
    private ActivityController<PlayActivity> host;
    private PlayActivity main;
    private PlayListActivity list;
    private ListView lv;

    /**
     * Sets host, main, list and lv, so it must run before any helper that reads them.
     */
    private void openList() {
        host = AppHost.start();
        main = host.get();
        shadowOf(main).clickMenuItem(R.id.action_play_list);
        // Pausing here follows Android's order; the tests later resume the main screen to see what
        // the list handed back.
        host.pause(); // the list covers the main screen
        // getNextStartedActivity takes the intent off the application's queue, so the list is
        // built with the extras the menu item put on it.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        list = Robolectric.buildActivity(PlayListActivity.class, i).setup().get();
        // Lets posted work such as loading the rows finish before lv is read.
        AppHost.idle();
        lv = list.findViewById(R.id.lvPlayList);
    }

    /**
     * Reads the text of the TextView with the given id under row; a missing id ends in a
     * NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> titles() {
        List<String> t = new ArrayList<>();
        // Rows are built through the adapter rather than read from lv's children, so rows that are
        // not laid out still count. The last adapter position is the footer, the add row, and is
        // skipped: three lists plus the footer give a count of 4, so p runs 0 to 2.
        for (int p = 0; p < lv.getAdapter().getCount() - 1; p++) { // the footer is last
            t.add(text(lv.getAdapter().getView(p, null, lv), R.id.play_list_item_settingTitleTextView));
        }
        return t;
    }

    /**
     * Reads the lists from PlayListDao rather than the adapter, so a test can tell a change that
     * was only shown from one that was stored.
     */
    private List<String> saved() {
        List<String> t = new ArrayList<>();
        for (PlayListItem item : new PlayListDao(list).getPlayList()) t.add(item.getTitle());
        return t;
    }

    @Test
    public void tapPlaysListOnMainScreen() throws Exception {
        openList();
        assertEquals(List.of("Sleep", "Rainy Night", "Short Nap"), titles());
        // Holds the first thread other than the main looper's that changes the timer text; stays
        // null if every change comes from the UI thread.
        AtomicReference<Thread> drawnBy = new AtomicReference<>();
        ((TextView) main.findViewById(R.id.playTimerTextView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // beforeTextChanged runs on the thread that calls setText, so checking the current
                // thread here names the thread that drew.
                if (Thread.currentThread() != main.getMainLooper().getThread()) drawnBy.set(Thread.currentThread());
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { }
        });
        // A 50 ms press is well short of the long-press timeout, so the list takes it as a tap on
        // row 1, "Rainy Night".
        touch(lv.getChildAt(1), 50); // a finger tap
        // The list finishes itself after the tap, handing that list to the main screen.
        assertTrue(list.isFinishing());
        host.resume(); // back on the main screen
        AppHost.idle();
        // A real sleep, not a clock advance: a background thread runs on real time, so this gives
        // one the chance to change the text before the check.
        Thread.sleep(200); // time for any other thread to draw
        assertNull(drawnBy.get()); // the timer text is drawn on the UI thread alone
        View m = main.getWindow().getDecorView();
        assertEquals("Rain Window", text(m, R.id.playBgmTextView));
        assertEquals("Heavy Rain", text(m, R.id.playSeTextView1));
        assertEquals("Fireplace", text(m, R.id.playSeTextView2));
        assertEquals("Crickets", text(m, R.id.playSeTextView3));
        // The list's one-hour play time, shown in the timer's format.
        assertEquals("01 : 00 : 00", text(m, R.id.playTimerTextView));
    }

    @Test
    public void storedListWithAMissingTrackOrUnreadable() {
        // The DAO is made on the application before any screen opens, so the changed list is
        // stored before the list screen reads it.
        PlayListDao dao = new PlayListDao(RuntimeEnvironment.getApplication());
        ArrayList<PlayListItem> stored = dao.getPlayList();
        // Gives the first sound effect of the second list a file name that none of the app's
        // sounds has.
        stored.get(1).getSe().get(0).setFileName("se_removed"); // a sound this version lacks
        dao.savePlayList(stored);
        openList();
        touch(lv.getChildAt(1), 50);
        host.resume();
        AppHost.idle();
        // The missing sound keeps its stored title on the main screen, and the sound after it is
        // still shown.
        assertEquals("Heavy Rain", AppHost.text(main, R.id.playSeTextView1)); // its stored title
        assertEquals("Fireplace", AppHost.text(main, R.id.playSeTextView2));

        File file = main.getFileStreamPath("play_list.json");
        // A directory under the same name makes reading the stored lists fail; both calls must
        // succeed, or the test stops here.
        assertTrue(file.delete() && file.mkdir()); // the stored lists can no longer be read
        shadowOf(main).clickMenuItem(R.id.action_play_list);
        list = Robolectric.buildActivity(PlayListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The list screen closes at once, and the path is still a directory afterwards, so nothing
        // was written in its place.
        assertTrue(list.isFinishing()); // closed: nothing shown, nothing saved over them
        assertTrue(file.isDirectory());
    }

    @Test
    public void addListFreeLimitAndPremium() {
        openList();
        // With three lists, a free user's add is refused with a toast and no detail screen starts.
        shadowOf(list).clickMenuItem(R.id.add_list);
        assertEquals(1, ShadowToast.shownToastCount()); // free user, 3 lists
        assertNull(shadowOf(list).getNextStartedActivity());

        MyAppApplication.setPremium(true);
        // The footer is the list's add row; clicking it takes the same add path as the menu item.
        shadowOf(lv).getFooterViews().get(0).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        // The detail screen names a new list from the count: count 3 gives "Play list 4".
        assertEquals(3, add.getIntExtra(COUNT, 0));
        PlayListDetailActivity detail = openDetail(add);
        assertEquals("Play list 4", text(detail.getListView().getChildAt(0), R.id.selectedPlayTime_TextView));
        shadowOf(detail).clickMenuItem(R.id.action_play_list_detail_save);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // receiveResult delivers the detail screen's result intent to the list's onActivityResult,
        // as Android would when the detail screen closes.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        AppHost.idle();
        List<String> four = List.of("Sleep", "Rainy Night", "Short Nap", "Play list 4");
        assertEquals(four, titles());
        assertEquals(four, saved());
        // The new list's id, 4, follows those of the three stored lists.
        assertEquals(4, new PlayListDao(list).getPlayList().get(3).getId());
    }

    @Test
    public void deleteInActionModeThenSwipe() {
        openList();
        // A 1000 ms hold passes the long-press timeout, so the list starts its action mode with
        // row 0 selected.
        touch(lv.getChildAt(0), 1000); // a long press starts the action mode with that row
        touch(lv.getChildAt(1), 50); // a tap then adds a row
        // The delete entry sits in the action mode's bar in the window's decor view, not under lv,
        // so it is looked up from the decor view.
        list.getWindow().getDecorView().findViewById(R.id.delete_entry).performClick();
        AppHost.idle();
        // "Sleep" and "Rainy Night" are gone from both the screen and the store.
        assertEquals(List.of("Short Nap"), titles());
        assertEquals(List.of("Short Nap"), saved());
        shadowOf(list).clickMenuItem(R.id.add_list); // a free user may add again
        // With one list left, the free limit no longer blocks adding, and the count handed on is
        // 1.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra(COUNT, 0));

        // For a 480 px wide list, dx is 80 px over 0.6 s: too short and too slow to remove the
        // row.
        swipe(lv.getWidth() / 6); // slow and short: springs back
        assertEquals(List.of("Short Nap"), titles());
        // For a 480 px wide list, dx is 360 px, past half the row's width, so the row slides out
        // and is deleted.
        swipe(lv.getWidth() * 3 / 4); // past half the row
        assertEquals(List.of(), titles());
        assertEquals(List.of(), saved());
    }

    /** Presses the middle of a view inside the list for the given time, as a finger would. */
    private void touch(View v, long millis) {
        int[] at = new int[2], in = new int[2];
        v.getLocationInWindow(at);
        lv.getLocationInWindow(in);
        // Turns v's window position into lv's coordinates, as lv reads events relative to itself:
        // v at window (0, 300) and lv at (0, 100), with v 480×96, give x = 240, y = 248.
        float x = at[0] - in[0] + v.getWidth() / 2f, y = at[1] - in[1] + v.getHeight() / 2f;
        // Both events share the down time t, and the up event is stamped t + millis, so the list
        // sees how long the press was.
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock between down and up lets the list's own timers, such as the
        // long-press check, fire during the hold.
        AppHost.idleFor(millis);
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the press's posted work, such as the click and any screen it starts.
        AppHost.idleFor(500);
    }

    /** Drags the first row sideways by dx over 0.6 s, a move every 20 ms. */
    private void swipe(int dx) {
        // Half the first row's height, used as y; this hits the first row while it sits at the top
        // of lv.
        float y = lv.getChildAt(0).getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Thirty moves 20 ms apart; the move at time m is at x = 10 + dx·m/600, so the last one
        // reaches 10 + dx. With dx = 80, the move at m = 300 is at x = 50.
        for (int m = 20; m <= 600; m += 20) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + m, MotionEvent.ACTION_MOVE, 10 + dx * m / 600f, y, 0));
        }
        // With a tolerance of 0, the row's translation must equal the whole drag.
        assertEquals(dx, lv.getChildAt(0).getTranslationX(), 0); // the row follows the finger
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 10 + dx, y, 0));
        // Leaves 1000 ms on the clock for the spring-back or slide-out animation and any deletion
        // that follows it.
        AppHost.idleFor(1000);
    }

    @Test
    public void detailEditsAndSaves() {
        openList();
        // The settings button in row 1 opens the detail screen for "Rainy Night" instead of
        // playing it.
        touch(lv.getChildAt(1).findViewById(R.id.btnSetting), 50);
        Intent edit = shadowOf(list).getNextStartedActivity();
        PlayListDetailActivity detail = openDetail(edit);
        ListView rows = detail.getListView();
        // Detail row 0 opens a dialog whose view is the title's EditText.
        rows.getChildAt(0).performClick(); // title
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Deep Sleep");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rows.getChildAt(1).performClick(); // play time
        // Item 7 of the play time dialog is the two-hour choice, per the text checked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7); // 2 hours
        ((SeekBar) rows.getChildAt(3).findViewById(R.id.volume_SeekBar)).setProgress(3);
        AppHost.idle();
        assertEquals("Deep Sleep", text(rows.getChildAt(0), R.id.selectedPlayTime_TextView));
        assertEquals("2 hours", text(rows.getChildAt(1), R.id.selectedPlayTime_TextView));
        shadowOf(detail).clickMenuItem(R.id.action_play_list_detail_save);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        AppHost.idle();
        assertEquals(List.of("Sleep", "Deep Sleep", "Short Nap"), titles());
        // The list row shows the 7200 seconds stored below as minutes.
        assertEquals("120 min", text(lv.getAdapter().getView(1, null, lv), R.id.play_list_item_play_time));
        PlayListItem item = new PlayListDao(list).getPlayList().get(1);
        assertEquals(2, item.getId());
        assertEquals(7200, item.getPlayTime());
        assertEquals(3, item.getBgmVolume());
        // The edit leaves the list's sound effects as they were, stored as a comma-joined list of
        // titles.
        assertEquals("Heavy Rain,Fireplace,Crickets", item.getSeTitle());

        // The cancel menu item and the up button must both leave without handing back a result.
        for (int action : new int[] {R.id.action_play_list_detail_cancel, android.R.id.home}) {
            // Each pass reuses the edit intent, so it starts from the same stored list.
            detail = openDetail(edit);
            detail.getListView().getChildAt(1).performClick();
            // Changes the play time, which must not come back to the list screen.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            shadowOf(detail).clickMenuItem(action);
            assertTrue(detail.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
            assertNull(shadowOf(detail).getResultIntent()); // nothing handed back
        }
    }

    private static PlayListDetailActivity openDetail(Intent i) {
        // setup runs the activity through create, start and resume, and the idle that follows lets
        // its rows fill before a test reads them.
        PlayListDetailActivity detail = Robolectric.buildActivity(PlayListDetailActivity.class, i).setup().get();
        AppHost.idle();
        return detail;
    }
}
