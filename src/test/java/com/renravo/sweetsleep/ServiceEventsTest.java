/*
 * Drives PlayActivity under Robolectric to check two things: that a headset unplug, a ringing call
 * and audio focus changes pause or duck the background music through the playing service, and that
 * the rating prompt's three answers update the "apprater" preferences. AppHost supplies the
 * started activity, the service and the music player. playing() starts the activity and taps play
 * before each interruption test. launch() calls AppRater.app_launched, clicks one dialog button
 * and idles the main looper so the click's effects land before the asserts. The last check shows
 * that a pause the user chose is not undone when a call ends.
 */
package com.renravo.sweetsleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.renravo.sweetsleep.activity.PlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;


/** Interruptions reach the playing service; the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {

    /**
     * The Robolectric application is used to send sticky broadcasts, to read the rating
     * preferences and to pop the intents of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void headsetUnplugPauses() throws Exception {
        PlayActivity a = playing();
        // The plugged state (1) is sent before the unplugged state (0), so the pause is asserted
        // only after a change from plugged to unplugged.
        plug(1);
        plug(0);
        assertFalse(AppHost.bgmPlayer().isPlaying());
        TextView timer = a.findViewById(R.id.playTimerTextView);
        String left = timer.getText().toString();
        // Three seconds of looper time pass; if the countdown were still running, the timer text
        // would change.
        AppHost.idleFor(3000);
        assertEquals(left, timer.getText().toString()); // the countdown stands still
        a.findViewById(R.id.btnPlay).performClick(); // one tap resumes
        assertTrue(AppHost.bgmPlayer().isPlaying());
    }

    @Test
    public void callAndAudioFocus() throws Exception {
        PlayActivity a = playing();
        // Call state is set on the shadow of the service's own TelephonyManager, so the service's
        // call-state listener is what reacts.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) AppHost.service.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(AppHost.bgmPlayer().isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(AppHost.bgmPlayer().isPlaying());

        // The listener is taken from the last audio focus request the service made, so focus
        // changes can be fed to it directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) AppHost.service
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking drops the left-channel volume to 1/15; a later gain restores the preset's 7/15.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(1 / 15f, shadowOf(AppHost.bgmPlayer()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(7 / 15f, shadowOf(AppHost.bgmPlayer()).getLeftVolume(), 0.001f); // preset 1's BGM volume
        // A focus loss pauses and a gain resumes; after a second loss with no gain, only the play
        // button brings the music back.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(AppHost.bgmPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(AppHost.bgmPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // for good: no gain comes
        a.findViewById(R.id.btnPlay).performClick();
        assertTrue(AppHost.bgmPlayer().isPlaying());

        // The music is playing here, so this tap pauses it; the ring-then-idle that follows must
        // leave it paused.
        a.findViewById(R.id.btnPlay).performClick(); // the user's own pause outlasts a call
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(AppHost.bgmPlayer().isPlaying());
    }

    @Test
    public void ratingPrompt() {
        SharedPreferences p = app.getSharedPreferences("apprater", 0);
        // Four days in milliseconds: 4 × 24 × 3600 × 1000 = 345,600,000.
        long days4 = 4 * 24 * 3600 * 1000L;
        // Launch count 3 and a first launch four days back mean the next start gives no dialog,
        // while the app_launched call after it shows the prompt.
        p.edit().putLong("PREF_LAUNCH_COUNT", 3).putLong("PREF_DATE_FIRST_LAUNCHED", System.currentTimeMillis() - days4).commit();
        PlayActivity a = AppHost.start().get(); // the 4th launch
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog d = launch(a, DialogInterface.BUTTON_NEUTRAL); // the 5th: "later"
        // "Later" stores a reminder time, so an immediate app_launched shows no new dialog and the
        // latest dialog is still d.
        assertTrue(p.getLong("PREF_DATE_REMINDER_PRESSED", 0) > 0);
        AppRater.app_launched(a);
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog()); // no prompt so soon

        // Moving the reminder time four days back lets the prompt show again; "no" then sets the
        // don't-show flag.
        p.edit().putLong("PREF_DATE_REMINDER_PRESSED", System.currentTimeMillis() - days4).commit();
        launch(a, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(p.getBoolean("PREF_RATE_DONTSHOW", false));

        // Removing the don't-show flag brings the prompt back; "rate" starts a VIEW intent on the
        // store's details page.
        p.edit().remove("PREF_RATE_DONTSHOW").commit();
        launch(a, DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.renravo.sweetsleep", market.getDataString());

        // With a null editor the positive button still opens the same store page.
        AppRater.showRateDialog(a, null); // a null editor stores no choice
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(market.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Asserts that app_launched put up a showing dialog, clicks the given button, then idles so
     * work the click posted has run.
     */
    private static AlertDialog launch(PlayActivity a, int button) {
        AppRater.app_launched(a);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        AppHost.idle();
        return d;
    }

    /**
     * Starts the activity and taps play, idling so playback has started before the caller
     * interrupts it.
     */
    private static PlayActivity playing() {
        PlayActivity a = AppHost.start().get();
        a.findViewById(R.id.btnPlay).performClick();
        AppHost.idle();
        return a;
    }

    /**
     * The broadcast is sticky, so receivers registered later still get it; idling delivers it
     * before the caller asserts.
     */
    private void plug(int state) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        AppHost.idle();
    }

}
