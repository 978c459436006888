package com.renravo.sweetsleep.player;

import java.io.IOException;

/**
 * A player for one looping sound. Paths are "android.resource://com.renravo.sweetsleep/<resId>"
 * strings.
 */
public interface IMediaPlayer {

    void setDataSource(String path) throws IOException;

    void setNextDataSource(String path) throws IOException;

    boolean isInitialized();

    boolean isPlaying();

    void start();

    void pause();

    void stop();

    void setVolume(float left, float right);

    void release();
}
