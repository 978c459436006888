/*
 * Loops each sound effect without a gap by pairing two MediaPlayer instances per track and handing
 * playback between them. initPlayer builds four parallel lists: first players, second players,
 * Handlers and polling Runnables, all indexed by the track's position in the music list, so
 * setMusicList must come before initPlayer and initPlayer before any other call. play and resume
 * start each first player and post its Runnable, which polls every 50 ms. When the sounding player
 * is within 300 ms of the track's end, the poll starts the other player and pauses and rewinds the
 * finished one. pause, stop and release cancel the polling, and prepare makes stopped players
 * playable again.
 */
package com.renravo.sweetsleep.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.renravo.sweetsleep.interfaces.Player;
import com.renravo.sweetsleep.model.Music;

import java.io.IOException;
import java.util.ArrayList;

public class SEPlayer implements Player {

	/**
	 * Set by setMusicList; each entry's getId is the raw resource id opened in initPlayer.
	 */
	private ArrayList<Music> mMusicList;
	/**
	 * Entry i of this list, mMediaPlayer2, playTimerHandler and playTimer all serve track i;
	 * initPlayer appends to all four together, so they stay the same length.
	 */
	private ArrayList<MediaPlayer> mMediaPlayer1 = new ArrayList<MediaPlayer>();
	private ArrayList<MediaPlayer> mMediaPlayer2 = new ArrayList<MediaPlayer>();
	private Context mContext;
	/**
	 * Each Handler is created with no argument and so binds to the Looper of the thread running
	 * initPlayer, which is the thread the polling Runnables later run on.
	 */
	private ArrayList<Handler> playTimerHandler = new ArrayList<Handler>();
	private ArrayList<Runnable> playTimer = new ArrayList<Runnable>();

	public SEPlayer(Context c) {
		mContext = c;
	}
	
	public void setMusicList(ArrayList<Music> musicList) {
		mMusicList = musicList;
	}

	/**
	 * 초기화
	 */
	public void initPlayer() {
		Log.d("sleep", "SoundEffectPlayer Init called");
		int size = mMusicList.size();
		for(int i=0; i<size; i++) {
			MediaPlayer mp1 = new MediaPlayer();
			MediaPlayer mp2 = new MediaPlayer();
			Handler h = new Handler();
			try {
				// Both players are given the same start offset and declared length, so each reads
				// only this track's bytes from the raw resource; the descriptor is closed only
				// after both have taken it.
				AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(mMusicList.get(i).getId());
				mp1.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getDeclaredLength());
				mp1.prepare();
				mp2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
						afd.getDeclaredLength());
				mp2.prepare();
				afd.close();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Players are appended even if loading threw, which keeps index i aligned across the
			// four lists.
			mMediaPlayer1.add(mp1);
			mMediaPlayer2.add(mp2);
			playTimerHandler.add(h);
			final int currentIndex = i;
			// The duration is read once, in milliseconds, from the first player and is shared by
			// both branches of the poll.
			final int playDuration = mMediaPlayer1.get(i).getDuration();
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// play timer 동작
					playTimerHandler.get(currentIndex).postDelayed(this, 50);
					// For a 10,000 ms track, a poll that sees the first player at 9,720 ms passes
					// the 9,700 ms threshold and hands playback to the second player.
					if( ((mMediaPlayer1.get(currentIndex) != null) && (mMediaPlayer1.get(currentIndex).isPlaying()))
							&& (mMediaPlayer1.get(currentIndex).getCurrentPosition() > playDuration - 300)) {
						Log.d("sleep", "player is playing -> player2 start");
						// The second player starts before the first is paused, so the two overlap
						// briefly instead of leaving a silent gap.
						mMediaPlayer2.get(currentIndex).start();
						// pause mediaPlayer1
						if ((mMediaPlayer1.get(currentIndex) != null) && (mMediaPlayer1.get(currentIndex).isPlaying())) {
							try {
								mMediaPlayer1.get(currentIndex).pause();
								// Rewinding leaves the first player at the beginning for the next
								// handover back to it.
								mMediaPlayer1.get(currentIndex).seekTo(0);
								mMediaPlayer1.get(currentIndex).prepare();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else if( (mMediaPlayer2.get(currentIndex).isPlaying())
							&& (mMediaPlayer2.get(currentIndex).getCurrentPosition() > playDuration - 300)) {
						Log.d("sleep", "player2 is playing -> player1 start");
						mMediaPlayer1.get(currentIndex).start();
						// pause mediaPlayer2
						if ((mMediaPlayer2.get(currentIndex) != null) && (mMediaPlayer2.get(currentIndex).isPlaying())) {
							try {
								mMediaPlayer2.get(currentIndex).pause();
								mMediaPlayer2.get(currentIndex).seekTo(0);
								mMediaPlayer2.get(currentIndex).prepare();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			};
			playTimer.add(r);
		}
	}
	
	@Override
	public void play() {
		Log.d("sleep", "SoundEffectPlayer Play called");
		int size = mMediaPlayer1.size();
		for(int i=0; i<size; i++) {
			mMediaPlayer1.get(i).start();
			if (playTimerHandler.get(i) != null) {
				// The first poll runs 50 ms after playback starts.
				playTimerHandler.get(i).postDelayed(playTimer.get(i), 50);
			}
		}
	}
	
	@Override
	public void pause() {
		Log.d("sleep", "SoundEffectPlayer Pause called");
		int size = mMediaPlayer1.size();
		for(int i=0; i<size; i++) {
			mMediaPlayer1.get(i).pause();
			// After a handover the second player is the one playing. It is paused and rewound as
			// a handover leaves it, so resume starts the first one alone.
			if (mMediaPlayer2.get(i).isPlaying()) {
				mMediaPlayer2.get(i).pause();
				mMediaPlayer2.get(i).seekTo(0);
			}
			if (playTimerHandler.get(i) != null) {
				playTimerHandler.get(i).removeCallbacks(playTimer.get(i));
			}
		}
	}

	@Override
	public void resume() {
		Log.d("sleep", "SoundEffectPlayer Resume called");
		int size = mMediaPlayer1.size();
		for(int i=0; i<size; i++) {
			mMediaPlayer1.get(i).start();
			if (playTimerHandler.get(i) != null) {
				playTimerHandler.get(i).postDelayed(playTimer.get(i), 50);
			}
		}
		
	}
	
	@Override
	public void stop() {
		Log.d("sleep", "SoundEffectPlayer Stop called");
		int size = mMediaPlayer1.size();
		for(int i=0; i<size; i++) {
			// Stopped players cannot start again until they are prepared, which is what prepare()
			// below does.
			mMediaPlayer1.get(i).stop();
			mMediaPlayer2.get(i).stop();
			if (playTimerHandler.get(i) != null) {
				playTimerHandler.get(i).removeCallbacks(playTimer.get(i));
			}
		}
	}
	
	@Override
	public void setVolume(float volume) {
		Log.d("sleep", "SoundEffectPlayer SetVolume called");
		int size = mMediaPlayer1.size();
		for(int i=0; i<size; i++) {
			// The same level goes to both channels of both players, so a handover does not change
			// loudness.
			mMediaPlayer1.get(i).setVolume(volume, volume);
			mMediaPlayer2.get(i).setVolume(volume, volume);
		}
	}
	
	@Override
	public void release() {
		Log.d("sleep", "SoundEffectPlayer Release called");
		int size = mMediaPlayer1.size();
		for(int i=0; i<size; i++) {
			mMediaPlayer1.get(i).release();
			if (mMediaPlayer2.get(i) != null) {
				mMediaPlayer2.get(i).release();
			}
			
			// The size check covers a repeated release: the handler lists are empty after the
			// first call, while the player lists keep their entries.
			if (playTimerHandler.size() > i && playTimerHandler.get(i) != null) {
				playTimerHandler.get(i).removeCallbacks(playTimer.get(i));
			}
		}
		// 모든 타이머를 해제한 뒤에 목록을 비운다.
		playTimerHandler.clear();
		playTimer.clear();
	}
	
	/**
	 * Rewinds both players of each pair after stop: a stopped player is prepared before it can
	 * seek. The first exception ends the loop, and later entries are left as they were.
	 */
	public void prepare() {
		// One try wraps the whole loop, so a throw on track i leaves tracks after i unprepared.
		try {
			int size = mMediaPlayer1.size();
			for(int i=0; i<size; i++) {
				mMediaPlayer1.get(i).prepare();
				mMediaPlayer1.get(i).seekTo(0);
				mMediaPlayer2.get(i).prepare();
				mMediaPlayer2.get(i).seekTo(0);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
