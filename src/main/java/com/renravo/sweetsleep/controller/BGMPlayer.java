/*
 * Plays background music through one Android MediaPlayer, using the ids of the Music entries as
 * raw resource ids. setMusicList must run before initPlayer, which creates the player from the
 * first entry. Until the player exists, every playback method returns without effect. play(int)
 * and playNext switch tracks by resetting that same player and loading another raw resource. They
 * record the position in mCurrentMusicIndex, which getCurrentMusicTitle reads. After stop, prepare
 * must run before the player can start again from the beginning.
 */
package com.renravo.sweetsleep.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.renravo.sweetsleep.interfaces.Player;
import com.renravo.sweetsleep.model.Music;

import java.io.IOException;
import java.util.ArrayList;

public class BGMPlayer implements Player {

	private MediaPlayer mMediaPlayer;
	private Context mContext;
	/**
	 * Position in mMusicList of the loaded track. It starts at 0 to match the entry initPlayer
	 * loads.
	 */
	private int mCurrentMusicIndex = 0;
    private ArrayList<Music> mMusicList;

	public BGMPlayer(Context context) {
		this.mContext = context;
	}

	public void setMusicList(ArrayList<Music> musicList) {
        this.mMusicList = musicList;
    }

	public void initPlayer() {
		Log.d("sleep", "BGM Init called");
		// getMusicId gives -1 for a null or empty list, so the check below then leaves
		// mMediaPlayer null.
		int musicId = getMusicId(0);
		if (musicId > 0) {
            // MediaPlayer.create returns a player that is already prepared, so play() can start it
            // directly; it returns null if creation fails.
            mMediaPlayer = MediaPlayer.create(this.mContext, musicId);
        }
	}

	public MediaPlayer getPlayer() {
		return this.mMediaPlayer;
	}

	@Override
	public void play() {
		Log.d("sleep", "BGM Play called");
		if (mMediaPlayer != null) {
			mMediaPlayer.start();
			Log.d("sleep", "BGM audio duration:" + mMediaPlayer.getDuration());
		}
	}

	public void play(int index) {
		Log.d("sleep", "BGM Play By Index called");
		if (mMediaPlayer != null) {
			AssetFileDescriptor afd = null;

			try {
				// The index is stored before loading and is read without a range check, so it must
				// lie inside the music list. If a later step throws, the index has still moved.
				mCurrentMusicIndex = index;
				afd = mContext.getResources().openRawResourceFd(getMusicId(mCurrentMusicIndex));
				// reset returns the player to the idle state, the only state in which
				// setDataSource is allowed, whatever it was doing before.
				mMediaPlayer.reset();
				// The offset and the declared length pick out this resource's bytes inside the
				// file the descriptor opens.
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				afd.close();
			} catch (IllegalArgumentException | IllegalStateException | IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void playNext() {
		Log.d("sleep", "BGM Play Next called");
		if (mMediaPlayer != null) {
			AssetFileDescriptor afd = null;

			try {
				// The index wraps to the first track after the last one. For example, with 3
				// tracks index 2 becomes (2 + 1) % 3 = 0.
				mCurrentMusicIndex = (mCurrentMusicIndex + 1) % mMusicList.size();
				afd = mContext.getResources().openRawResourceFd(getMusicId(mCurrentMusicIndex));
				mMediaPlayer.reset();
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
				mMediaPlayer.prepare();
				mMediaPlayer.start();
				afd.close();
			} catch (IllegalArgumentException | IllegalStateException | IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void pause() {
		Log.d("sleep", "BGM Pause called");
		if (mMediaPlayer == null) {
			return;
		}
		mMediaPlayer.pause();
		Log.d("BGMPlayer", "pause()");
	}

	@Override
	public void resume() {
		Log.d("sleep", "BGM Resume called");
		if (mMediaPlayer == null) {
			return;
		}
		mMediaPlayer.start();
	}

	@Override
	public void stop() {
		Log.d("sleep", "BGM Stop called");
		if (mMediaPlayer == null) {
			return;
		}
		// Only a playing track is stopped. A paused one stays paused, so a following prepare()
		// fails and only the seek takes effect.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
		Log.d("BGMPlayer", "stop()");
	}

    @Override
    public void setVolume(float audioVolume) {
        Log.d("sleep", "BGM setVolume called");
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(audioVolume, audioVolume);
        }
    }

    private int getMusicId(Integer index) {
        // The index passed in must be in range for a non-empty list. -1 is returned only when the
        // list is null or empty.
        if (mMusicList != null && mMusicList.size() > 0) {
            return mMusicList.get(index).getId();
        }
        return -1;
    }

	@Override
	public void release() {
		Log.d("sleep", "BGM Release called");
		if (mMediaPlayer != null) {
			// The field still refers to the released player afterwards, so release should be the
			// last call made on this object.
			mMediaPlayer.release();
		}
	}

	public String getCurrentMusicTitle() {
        if (mMusicList != null && mMusicList.size() > 0) {
            // Returns the title at the stored index, or an empty string when there is no list.
            return mMusicList.get(mCurrentMusicIndex).getTitle();
        }
		return "";
	}

	/**
	 * 再生位置を先頭に戻す
	 */
	public void prepare() {
		Log.d("sleep", "BGM prepare called");
		if (mMediaPlayer != null) {
			// A stopped player must be prepared again before it can seek. A paused one is still
			// prepared, so prepare throws there and the seek still follows.
			try {
				mMediaPlayer.prepare();
			} catch (IllegalStateException | IOException e) {
				e.printStackTrace();
			}
			try {
				mMediaPlayer.seekTo(0);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
}
