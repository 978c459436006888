/*
 * Runs a bound and started Android service that plays one background track at a time from the
 * current playlist, mixed with a set of looping sound-effect players, and shows a media-style
 * notification. Callers bind, call setPlayList and then initService before any playback call,
 * since almost every method reads the playlist and the volume arrays. A one-second handler tick
 * counts play time up, or down to a fade-out and stop when the playlist sets a time. Broadcasts
 * report the time and title changes. Phone calls, headset unplugging and audio-focus loss pause
 * playback; the event-driven pauses are undone when the event ends.
 */
package com.renravo.sweetsleep.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.model.PlayerState;
import com.renravo.sweetsleep.model.SoundType;
import com.renravo.sweetsleep.player.IMediaPlayer;
import com.renravo.sweetsleep.player.PlayerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MusicPlayerService extends Service {

	private static final int NOTIFICATION_ID = 1;
	
	public static final String BROADCAST_TIMER_UPDATE = "com.renravo.broadcast.TIMER_UPDATE";

	public static final String ACTION_PLAY = "com.renravo.sweetsleep.action.PLAY";
	public static final String ACTION_NEXT = "com.renravo.sweetsleep.action.NEXT";
	public static final String ACTION_PREV = "com.renravo.sweetsleep.action.PREV";
	public static final String ACTION_PAUSE = "com.renravo.sweetsleep.action.PAUSE";

	public static final String RES_PREFIX = "android.resource://com.renravo.sweetsleep/";
	
	private static final long MIN_CLICK_INTERVAL = 600;

	/**
	 * Static, like most playback fields here, so the state and players are shared by every
	 * instance in the process and outlive one service object until onDestroy clears them.
	 */
	public static PlayerState mPlayState = PlayerState.NOT_INIT;

	private static MediaPlayer mBGMPlayer = null;
	private static PlayListItem mPlayListItem = null;
	private static int mCurrentMusicIndex = 0;

	/**
	 * Uptime of the last playNext call, for the debounce in playNext.
	 */
	private long mLastClickTime;

	/**
	 * A progress value is the user's chosen level; the matching volume field is the level actually
	 * applied, which can differ while ducked. Both use the 0–15 scale that setBGMPlayerVolume
	 * converts to 0.0–1.0.
	 */
	private static int mBGMVolumeProgress = 0;
	private static int mBGMVolume = 0;

	private static boolean mIsShuffle = false;

	private boolean mIsForeground;

	private PowerManager.WakeLock mWakeLock;

	private static IMediaPlayer[] mMultipleSEPlayer;
	private static int[] mSEVolumeProgress;
	private static int[] mSEVolume;

	private long mPlayTime = 0;
	private long mCurrentPlayTime = 0;
	private Handler mPlayTimerHandler = new Handler();
	/**
	 * Guards startPlayTimer so only one playTimer callback is queued at a time.
	 */
	private boolean isTimerRunning = false;

	private TelephonyManager mTeleManager;
	private static boolean mNowPlugged = false;
	private static IntentFilter mPlugIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

	private AudioManager mAudioManager;

	private final IBinder mpsBinder = new MusicPlayerServiceBinder();

	@Override
	public void onCreate() {
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
		// Not reference counted, so the single release in onDestroy clears the lock however many
		// times it was acquired.
		mWakeLock.setReferenceCounted(false);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mTeleManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

		setPhoneStateListener(PhoneStateListener.LISTEN_CALL_STATE);

		registerReceiver(mPlugStateChangeReceiver, mPlugIntentFilter);

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_PLAY.equals(action)) {
				// The play action toggles: playing pauses, paused resumes, and any other state
				// starts playback from the current index.
				if(getPlayerState() == PlayerState.PLAYING) pause(PlayerState.PAUSED);
				else if(getPlayerState() == PlayerState.PAUSED) resume();
				else play();
			} else if(ACTION_PAUSE.equals(action)) {
				pause(PlayerState.PAUSED);
			} else if(ACTION_NEXT.equals(action)) {
				playNext();
			} else if(ACTION_PREV.equals(action)) {
				playPrev();
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed; it then gets a
		// null intent, which the check above ignores.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mpsBinder;
	}

	/**
	 * Requires setPlayList to have run first. It copies the playlist's volumes into both progress
	 * and applied arrays, restarts from the first track, and turns play time from seconds into
	 * milliseconds; e.g. 1800 becomes 1,800,000 ms.
	 */
	public void initService() {
		int value = mPlayListItem.getBgmVolume();
		setBGMVolumeProgress(value);
		setBGMVolume(value);

		// 効果音の音量の初期化
		final int seSize = mPlayListItem.getSe().size();
		mSEVolumeProgress = new int[seSize];
		mSEVolume = new int[seSize];
		for(int i = 0; i < mPlayListItem.getSe().size(); i++) {
			setSEVolumeProgress(i, mPlayListItem.getSe().get(i).getVolume());
			setSEVolume(i, mPlayListItem.getSe().get(i).getVolume());
		}

		resetCurrentMusicIndex();

		// Only a fresh service moves to STOPED; a paused or playing state is left as it is.
		if(getPlayerState() == PlayerState.NOT_INIT) setPlayerState(PlayerState.STOPED);

		initPlayTime(mPlayListItem.getPlayTime() * 1000);
	}

	@Override
	public void onDestroy() {
		if(mBGMPlayer != null) {
			mBGMPlayer.release();
			mBGMPlayer = null;
		}

		controlSEPlayer("RELEASE");

		removeNotificationPlayer();

		mWakeLock.release();
		
		if(mAudioManager != null) mAudioManager.abandonAudioFocus(mAudioFocusListener);

		setPhoneStateListener(PhoneStateListener.LISTEN_NONE);
		
		unregisterReceiver(mPlugStateChangeReceiver);

		stopPlayerTimer();
		stopFadeOut();
		setPlayerState(PlayerState.NOT_INIT);

		super.onDestroy();
	}

	MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}
	};

	private void setPhoneStateListener(int listener) {
		if(mTeleManager != null) {
			mTeleManager.listen(phoneStateListener, listener);
		}
	}
	
	/**
	 * A headset-plug broadcast with a positive "state" extra means plugged. Playback pauses only
	 * on an unplug after a plug has been seen, so the first sticky unplugged broadcast at
	 * registration does nothing.
	 */
	private BroadcastReceiver mPlugStateChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				boolean nowPluged = false;
				if(intent.getIntExtra("state", 0) > 0) nowPluged = true;

				if(nowPluged) mNowPlugged = true;
				else if(mNowPlugged && !nowPluged) {
					if(getPlayerState() == PlayerState.PLAYING) pause(PlayerState.PAUSED);
				}
			}
		}
	};

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch(state) {
				case TelephonyManager.CALL_STATE_RINGING:
					// PAUSED_FROM_EVENT marks the pause as automatic, so only such pauses are
					// resumed when the call ends; a pause made by the user stays paused.
					if(getPlayerState() == PlayerState.PLAYING) pause(PlayerState.PAUSED_FROM_EVENT);
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					if(getPlayerState() == PlayerState.PAUSED_FROM_EVENT) resume();
					break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * オーディオフォーカスの変化処理
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch(focusChange) {
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					if(getPlayerState() == PlayerState.PLAYING) {
						// Ducking sets each audible stream to level 1, which applies 1 / 1.5 × 0.1
						// ≈ 0.067, while the progress values keep the user's level for
						// restoreVolume on AUDIOFOCUS_GAIN.
						if(getBGMVolumeProgress() > 0) setBGMVolume(1);

						int se_count = mPlayListItem.getSe().size();
						for(int i = 0; i < se_count; i++) {
							if(getSEVolumeProgress(i) > 0) setSEVolume(i, 1);
						}
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					if(getPlayerState() == PlayerState.PLAYING) pause(PlayerState.PAUSED_FROM_EVENT);

					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					if(getPlayerState() == PlayerState.PLAYING) pause(PlayerState.PAUSED_FROM_EVENT);

					break;
				case AudioManager.AUDIOFOCUS_GAIN:
					if(getPlayerState() == PlayerState.PLAYING) {
						restoreVolume();
					} else if(getPlayerState() == PlayerState.PAUSED_FROM_EVENT) {
						resume();
					}
					break;
			}
		}
	};

	/**
	 * Rebuilds the background player for the current index each time. If the index is past the end
	 * of the track list, resId stays 0 and only the sound effects start.
	 */
	public void play() {

		mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		int resId = 0;
		if(mPlayListItem.getBgm().size() > mCurrentMusicIndex)
			resId = mPlayListItem.getBgm().get(mCurrentMusicIndex).getId();

		if(resId > 0) {
			if(mBGMPlayer != null) {
				mBGMPlayer.stop();
				mBGMPlayer.release();
				mBGMPlayer = null;
			}

			int initCounter = 0;
			try {
				mBGMPlayer = MediaPlayer.create(this, resId);
			} catch(Resources.NotFoundException e) {
				resId =
						getResources().getIdentifier(mPlayListItem.getBgm().get(mCurrentMusicIndex).getFileName(),
								"raw", getPackageName());
				mBGMPlayer = MediaPlayer.create(this, resId);
			}

			// MediaPlayer.create returns null on failure, so it is retried up to ten more times;
			// playback goes on without background audio if all fail.
			while(mBGMPlayer == null) {
				if(initCounter == 10) break;
				mBGMPlayer = MediaPlayer.create(this, resId);
				initCounter++;
			}

			if(mBGMPlayer != null) {
				mBGMPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
				mBGMPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Track completion advances through playNext, so it is subject to the same
						// 600 ms debounce as a button press.
						playNext();
					}
				});
				setBGMPlayerVolume();
				mBGMPlayer.start();
			}
		}

		// Sound-effect players are rebuilt only from STOPED; after a pause the existing players
		// are just restarted.
		if(mPlayState == PlayerState.STOPED) {
			InitSEPlayer(mPlayListItem.getSe());
		}

		controlSEPlayer("START");

		mPlayState = PlayerState.PLAYING;

		startPlayTimer();

		startNotification();
	}

	private void updateNotification() {
		final Intent play = new Intent(ACTION_PLAY, null, this, MusicPlayerService.class);
		final Intent prev = new Intent(ACTION_PREV, null, this, MusicPlayerService.class);
		final Intent next = new Intent(ACTION_NEXT, null, this, MusicPlayerService.class);
		final Intent pause = new Intent(ACTION_PAUSE, null, this, MusicPlayerService.class);

		// The current time as request code, with FLAG_CANCEL_CURRENT, makes a new set of pending
		// intents on every update so the buttons always fire the current actions.
		final int requstCode = (int) System.currentTimeMillis();

		PendingIntent playPendingIntent = PendingIntent.getService(this, requstCode, play, PendingIntent.FLAG_CANCEL_CURRENT);
		PendingIntent prevPendingIntnet = PendingIntent.getService(this, requstCode, prev, PendingIntent.FLAG_CANCEL_CURRENT);
		PendingIntent nextPendingIntnet = PendingIntent.getService(this, requstCode, next, PendingIntent.FLAG_CANCEL_CURRENT);
		PendingIntent pausePendingIntent = PendingIntent.getService(this, requstCode, pause, PendingIntent.FLAG_CANCEL_CURRENT);

		final Bitmap launcherIcon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ic_lanuncher);

		final Intent notificationIntent = new Intent(this, PlayActivity.class);
		notificationIntent.setFlags(0
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent clickPendingIntent = PendingIntent
				.getActivity(this, requstCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getString(R.string.app_name))
				.setContentText(getCurrentBGMTitle())
				.setLargeIcon(launcherIcon)
				.setSmallIcon(R.drawable.ic_notification_small)
				.setShowWhen(false)
				.setContentIntent(clickPendingIntent);
		builder.addAction(new NotificationCompat.Action(R.drawable.tab1_prev, "", prevPendingIntnet));
		// The middle button shows pause while playing and play otherwise, so pause and stop must
		// call updateNotification after changing the state.
		builder.addAction(getPlayerState() == PlayerState.PLAYING ?
				new NotificationCompat.Action(R.drawable.tab1_pause, "", pausePendingIntent) :
				new NotificationCompat.Action(R.drawable.tab1_play, "", playPendingIntent));
		builder.addAction(new NotificationCompat.Action(R.drawable.tab1_next, "", nextPendingIntnet));
		builder.setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
				.setShowActionsInCompactView(0, 1, 2));

		Notification notification = builder.build();
		
		NotificationManagerCompat nm = NotificationManagerCompat.from(this);
		nm.notify(NOTIFICATION_ID, notification);
		
		// startForeground is called once until stop or onDestroy clears the flag; later updates
		// only re-post through notify under the same id.
		if(!mIsForeground) {
	        mIsForeground = true;
	        startForeground(NOTIFICATION_ID, notification);
	    }
	}
	
	private void startNotification() {
		updateNotification();
	}

	public void removeNotificationPlayer() {
		// Clearing the flag makes the next updateNotification call startForeground again.
		stopForeground(true);
		mIsForeground = false;
	}

	/**
	 * play already starts the timer and posts the notification; the later startPlayTimer is a
	 * no-op while a tick is queued, and updateNotification re-posts after the title broadcast.
	 */
	public void playPrev() {
		setMusicIndex("prev");

		play();

		Intent intent = new Intent();
		intent.setAction("com.renravo.sleepapp.UPDATE_BGM_TITLE");

		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getApplicationContext());
		lbm.sendBroadcast(intent);

		startPlayTimer();
		updateNotification();
	}

	public void playNext() {
		long currentMillis = SystemClock.uptimeMillis();
		long elapsedMillis = currentMillis - mLastClickTime;
		// The time is recorded even when the call is ignored, so presses every 500 ms are all
		// dropped after the first; only a gap over 600 ms lets one through.
		mLastClickTime = currentMillis;

		if(elapsedMillis > MIN_CLICK_INTERVAL) {
			setMusicIndex("next");

			play();

			Intent intent = new Intent();
			intent.setAction("com.renravo.sleepapp.UPDATE_BGM_TITLE");

			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.getApplicationContext());
			lbm.sendBroadcast(intent);

			startPlayTimer();
			updateNotification();
		}
	}

	public void pause(PlayerState state) {
		// The state is set first so the notification built at the end shows the play button.
		// Fade-out values are not reset here, so a later fade carries on from the lowered level.
		mPlayState = state;

		if(mBGMPlayer != null) {
			if(mBGMPlayer.isPlaying()) mBGMPlayer.pause();
		}

		controlSEPlayer("PAUSE");

		stopFadeOut();

		updateNotification();
	}

	public void stop() {
		mPlayState = PlayerState.STOPED;

		if(mBGMPlayer != null) mBGMPlayer.stop();
		controlSEPlayer("STOP");

		removeNotificationPlayer();

		// Broadcasts the remaining time, then resets it to the full play time for the next run.
		stopPlayerTimer();

		stopFadeOut();
	}

	public void resume() {

		mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		mPlayState = PlayerState.PLAYING;

		if(mBGMPlayer != null) mBGMPlayer.start();

		controlSEPlayer("START");

		startPlayTimer();
		
		updateNotification();
	}

	public void restartSoundEffect() {
		InitSEPlayer(mPlayListItem.getSe());
		controlSEPlayer("START");
	}

	public int getBGMVolumeProgress() {
		return mBGMVolumeProgress;
	}

	public void setBGMVolumeProgress(int value) {
		mBGMVolumeProgress = value;
	}

	public void setBGMVolume(int value) {
		mBGMVolume = value;
		setBGMPlayerVolume();
	}

	public void setBGMPlayerVolume() {
		// Maps the 0–15 level to 0.0–1.0: 15 gives 15 / 1.5 × 0.1 = 1.0, 6 gives 0.4.
		float volume = ((float) mBGMVolume / 1.5f) * 0.1f;
		if(mBGMPlayer != null) mBGMPlayer.setVolume(volume, volume);
	}
	
	/**
	 * Takes a raw 0.0–1.0 volume; the fade-out uses it so its steps bypass the stored levels.
	 */
	public void setBGMPlayerVolume(float volume) {
		if(mBGMPlayer != null) mBGMPlayer.setVolume(volume, volume);
	}

	/**
	 * Silences the players without touching the stored levels, so restoreVolume or setBGMVolume
	 * brings the sound back.
	 */
	public void setMute(SoundType soundType) {
		if(soundType == SoundType.BGM) {
			if(mBGMPlayer != null) mBGMPlayer.setVolume(0f, 0f);
		} else if(soundType == SoundType.SE) {
			for(int i = 0; i < mMultipleSEPlayer.length; i++) {
				if(mMultipleSEPlayer[i] != null) {
					mMultipleSEPlayer[i].setVolume(0f, 0f);
				}
			}
		}
	}

	public int getSEVolumeProgress(int position) {
		return mSEVolumeProgress[position];
	}

	public void setSEVolumeProgress(int position, int value) {
		mSEVolumeProgress[position] = value;
	}

	public void setSEVolume(int position, int value) {
		mSEVolume[position] = value;
		setSEPlayerVolume();
	}

	public void setSEPlayerVolume() {
		for(int i = 0; i < mMultipleSEPlayer.length; i++) {
			if(mMultipleSEPlayer[i] != null && mMultipleSEPlayer[i].isInitialized()) {
				float volume = ((float) mSEVolume[i] / 1.5f) * 0.1f;
				mMultipleSEPlayer[i].setVolume(volume, volume);
			}
		}
	}

	public void setSEPlayerVolume(int position, float volume) {
		if(mMultipleSEPlayer[position] != null && mMultipleSEPlayer[position].isInitialized()) {
			mMultipleSEPlayer[position].setVolume(volume, volume);
		}
	}

	/**
	 * Reapplies the user's chosen levels to both applied arrays, undoing ducking or muting.
	 */
	public void restoreVolume() {
		setBGMVolume(mBGMVolumeProgress);
		for(int i = 0; i < mSEVolumeProgress.length; i++) {
			setSEVolume(i, mSEVolumeProgress[i]);
		}
		setSEPlayerVolume();
	}

	public PlayerState getPlayerState() {
		return mPlayState;
	}

	public void setPlayerState(PlayerState state) {
		mPlayState = state;
	}

	public void setShuffleMode(boolean isShuffleView) {
		mIsShuffle = isShuffleView;
	}

	public boolean getShuffleMode() {
		return mIsShuffle;
	}

	public void setMusicIndex(String arrow) {
		final int bgmSize = mPlayListItem.getBgm().size();

		// Random order is used only when shuffle is on and the playlist plays all tracks;
		// otherwise next and prev step through the list.
		if(getShuffleMode() && mPlayListItem.isPlayAll()) {
			// 1曲以下では別の曲を選べないので現在の曲のまま
			if(bgmSize > 1) {
				int buf;
				do {
					buf = getRandomIndex();
				} while(buf == mCurrentMusicIndex);
				mCurrentMusicIndex = buf;
			}
		} else {
			if("next".equals(arrow)) {
				mCurrentMusicIndex = (mCurrentMusicIndex + 1) % bgmSize;
			} else {
				// Java's remainder keeps the sign, so going back from index 0 gives -1, which is
				// clamped; e.g. with 4 tracks, 2 goes to 1 and 0 stays at 0 rather than wrapping
				// to 3.
				mCurrentMusicIndex = (mCurrentMusicIndex - 1) % bgmSize;
				if(mCurrentMusicIndex < 0) mCurrentMusicIndex = 0;
			}
		}
	}

	public int getRandomIndex() {
		Random r = new Random();
		final int bgmSize = mPlayListItem.getBgm().size();
		// Adding a random offset in 0..bgmSize-1 and taking the remainder gives any index with
		// equal chance; e.g. current 2, size 4, offset 3 gives 1.
		return (mCurrentMusicIndex + r.nextInt(bgmSize)) % bgmSize;
	}

	public void setPlayList(PlayListItem item) {
		mPlayListItem = item;

		// While playing, the current sound-effect players keep running; the new list's effects are
		// built on the next play from STOPED or by restartSoundEffect.
		if(getPlayerState() != PlayerState.PLAYING) InitSEPlayer(mPlayListItem.getSe());
	}

	/**
	 * Releases any previous players and reallocates both volume arrays to the new list's size,
	 * discarding levels set on the old players.
	 */
	private void InitSEPlayer(ArrayList<Music> item) {
		final int seSize = item.size();

		if(mMultipleSEPlayer != null) {
			for(int i = 0; i < mMultipleSEPlayer.length; i++) {
				if(mMultipleSEPlayer[i] != null) {
					mMultipleSEPlayer[i].stop();
					mMultipleSEPlayer[i].release();
					mMultipleSEPlayer[i] = null;
				}
			}
		}

		mMultipleSEPlayer = new IMediaPlayer[seSize];
		mSEVolume = new int[seSize];
		mSEVolumeProgress = new int[seSize];

		for(int i = 0; i < seSize; i++) {
			mMultipleSEPlayer[i] = PlayerFactory.createPlayer(this.getApplicationContext());
			try {
				// The same resource is set as current and next source. Errors are swallowed, which
				// leaves that player uninitialized, so volume and control calls skip it.
				mMultipleSEPlayer[i].setDataSource(Uri.parse(RES_PREFIX + item.get(i).getId()).toString());
				mMultipleSEPlayer[i].setNextDataSource(Uri.parse(RES_PREFIX + item.get(i).getId()).toString());
			} catch(IllegalArgumentException e) {
			} catch(SecurityException e) {
			} catch(IllegalStateException e) {
			} catch(IOException ioe) {
			}

			mSEVolume[i] = item.get(i).getVolume();
			mSEVolumeProgress[i] = item.get(i).getVolume();
		}

		setSEPlayerVolume();
	}

	/**
	 * START, PAUSE and STOP reach only initialized players; RELEASE also frees uninitialized ones
	 * and nulls each slot while keeping the array and its length.
	 */
	private void controlSEPlayer(String command) {
		if(mMultipleSEPlayer != null) {
			for(int i = 0; i < mMultipleSEPlayer.length; i++) {
				if(mMultipleSEPlayer[i] != null) {
					switch(command) {
						case "START":
							if(mMultipleSEPlayer[i].isInitialized()) mMultipleSEPlayer[i].start();
							break;
						case "PAUSE":
							if(mMultipleSEPlayer[i].isInitialized()) mMultipleSEPlayer[i].pause();
							break;
						case "STOP":
							if(mMultipleSEPlayer[i].isInitialized()) mMultipleSEPlayer[i].stop();
							break;
						case "RELEASE":
							if(mMultipleSEPlayer[i] != null) {
								mMultipleSEPlayer[i].release();
								mMultipleSEPlayer[i] = null;
							}
							break;
					}
				}
			}
		}
	}

	public String getCurrentBGMTitle() {
		return mPlayListItem.getBgm().get(mCurrentMusicIndex).getTitle();
	}

	public class MusicPlayerServiceBinder extends Binder {
		public MusicPlayerService getService() {
			return MusicPlayerService.this;
		}
	}

	public void resetCurrentMusicIndex() {
		mCurrentMusicIndex = 0;
	}

	private float bgmVolume = 0.0f;
	private float[] seVolume = null;
	private float mBGMSteps = 0.0f;
	private float[] mSESteps = null;
	private Handler mFadeOutHander;
	/**
	 * Runs every 60 ms once started, lowering each volume by its step; it keeps going until
	 * stopFadeOut removes it, which the play timer does when time runs out.
	 */
	private Runnable fadeOut = new Runnable() {
		@Override
		public void run() {
			int se_count = mPlayListItem.getSe().size();
			bgmVolume -= mBGMSteps;
			setBGMPlayerVolume(bgmVolume);
			for(int i = 0; i < se_count; i++) {
				seVolume[i] -= mSESteps[i];
				setSEPlayerVolume(i, seVolume[i]);
			}
			mFadeOutHander.postDelayed(fadeOut, 60);
		}
	};

	/**
	 * Clears the saved starting volumes so the next fade starts again from the user's levels.
	 */
	private void resetFadeOut() {
		bgmVolume = 0.0f;
		seVolume = null;
		mBGMSteps = 0.0f;
		mSESteps = null;
	}

	private void startFadeOut() {
		// 1 ～ 15 → 0.0 ～ 1.0
		if(bgmVolume == 0.0f) bgmVolume = ((float) getBGMVolumeProgress() / 1.5f) * 0.1f;

		int se_count = mPlayListItem.getSe().size();
		// 初回実行時にだけ行う
		if(seVolume == null) {
			seVolume = new float[se_count];
			mSESteps = new float[se_count];
			for(int i = 0; i < se_count; i++) {
				seVolume[i] = ((float) getSEVolumeProgress(i) / 1.5f) * 0.1f;
			}
		}

		// The remaining time is divided by 80 in long arithmetic to get the step count; e.g. 5000
		// ms gives 62 steps, so 1.0 falls by about 0.016 per 60 ms tick and reaches zero after
		// about 3.7 s.
		mBGMSteps = (bgmVolume / (float) (getCurrentPlayTime() / 80));
		for(int i = 0; i < se_count; i++) {
			mSESteps[i] = (seVolume[i] / (float) (getCurrentPlayTime() / 80));
		}

		// A non-null handler also marks the fade as running; the play timer checks that to start
		// it only once.
		mFadeOutHander = new Handler();
		mFadeOutHander.post(fadeOut);
	}

	private void stopFadeOut() {
		if(mFadeOutHander != null) {
			mFadeOutHander.removeCallbacks(fadeOut);
			mFadeOutHander = null;
		}
	}

	public void initPlayTime(long time) {
		mPlayTime = time;
		mCurrentPlayTime = time;
	}

	public long getPlayTime() {
		return mPlayTime;
	}
	
	public long getCurrentPlayTime() {
		return mCurrentPlayTime;
	}

	private Runnable playTimer = new Runnable() {
		@Override
		public void run() {
			// Without a play time the counter shows elapsed time; with one it shows remaining
			// time, fades in the last 5 s, and stops at zero.
			if(mPlayTimerHandler != null && getPlayerState() == PlayerState.PLAYING) {
				if(mPlayListItem.getPlayTime() == 0) { // 再生時間指定なし -> 経過時間
					mCurrentPlayTime += 1000;
				} else { // 再生時間指定あり -> 残り時間
					mCurrentPlayTime -= 1000;
					if(mCurrentPlayTime <= 5000) {
						if(mFadeOutHander == null) startFadeOut();
					}
					if(mCurrentPlayTime <= 0) {
						stopFadeOut();
						resetFadeOut();
						// stop resets the remaining time to the full play time, and the return
						// leaves the timer unscheduled.
						stop();
						return;
					}
				}

				// Cleared before rescheduling, since startPlayTimer queues a new tick only when
				// the flag is false.
				isTimerRunning = false;

				startPlayTimer();
			} else {
				isTimerRunning = false;
				mPlayTimerHandler.removeCallbacks(playTimer);
				stopFadeOut();
			}
		}
	};

	private void startPlayTimer() {
		if(!isTimerRunning) {
			// 現在の再生時間をすぐに通知
			timerUpdate();
			mPlayTimerHandler.postDelayed(playTimer, 1 * 1000);
			isTimerRunning = true;
		}
	}

	private void stopPlayerTimer() {
		timerUpdate();
		mPlayTimerHandler.removeCallbacks(playTimer);
		isTimerRunning = false;
		
		mCurrentPlayTime = mPlayTime;
	}

	private void timerUpdate() {
		Intent i = new Intent(BROADCAST_TIMER_UPDATE);
		// The value is elapsed or remaining milliseconds, depending on whether the playlist sets a
		// play time.
		i.putExtra("com.renravo.sleepapp.CURRENT_PLAYTIME", mCurrentPlayTime);
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
		lbm.sendBroadcast(i);
	}
}
