package com.renravo.sweetsleep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.model.PlayerState;
import com.renravo.sweetsleep.services.MusicPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The host's part of a start, which Robolectric leaves out: it creates MusicPlayerService and hands
 * its binder to bindService, and gives every media data source a duration. The rest is the app's
 * own start (manifest, CrashApplication, PlayActivity).
 */
public class AppHost {

    public static MusicPlayerService service;

    public static ActivityController<PlayActivity> start() {
        // A new process starts with a new service; Robolectric keeps static fields between tests.
        MusicPlayerService.mPlayState = PlayerState.NOT_INIT;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        return open();
    }

    /** Opens the app again in the same process: a new service and launcher activity, static state kept. */
    public static ActivityController<PlayActivity> open() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.setupService(MusicPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayerService.class), service.onBind(null));
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The service keeps its players in private static fields; no public way reaches them. */
    public static <T> T serviceField(String name) {
        return ReflectionHelpers.getStaticField(MusicPlayerService.class, name);
    }

    public static MediaPlayer bgmPlayer() {
        return serviceField("mBGMPlayer");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
