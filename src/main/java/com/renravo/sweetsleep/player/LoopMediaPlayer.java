package com.renravo.sweetsleep.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Loops one sound on a single MediaPlayer. Every caller passes the same source to
 * setNextDataSource as to setDataSource, so playing it "next" is done with setLooping.
 */
public class LoopMediaPlayer implements IMediaPlayer {

    private Context mContext;
    private MediaPlayer mPlayer;
    private boolean mInitialized = false;

    public LoopMediaPlayer(Context context) {
        this.mContext = context;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mPlayer = new MediaPlayer();
        mPlayer.setDataSource(mContext, Uri.parse(path));
        mPlayer.prepare();
        mInitialized = true;
    }

    @Override
    public void setNextDataSource(String path) throws IOException {
        mPlayer.setLooping(true);
    }

    @Override
    public boolean isInitialized() {
        return mInitialized;
    }

    @Override
    public boolean isPlaying() {
        return mInitialized && mPlayer.isPlaying();
    }

    @Override
    public void start() {
        if (mInitialized) mPlayer.start();
    }

    @Override
    public void pause() {
        if (isPlaying()) mPlayer.pause();
    }

    /**
     * Pauses and rewinds instead of MediaPlayer.stop, so the player stays prepared and start
     * plays the sound again from the beginning.
     */
    @Override
    public void stop() {
        if (mInitialized) {
            pause();
            mPlayer.seekTo(0);
        }
    }

    @Override
    public void setVolume(float left, float right) {
        if (mPlayer != null) mPlayer.setVolume(left, right);
    }

    @Override
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mInitialized = false;
    }
}
