/*
 * Runs the main player screen and drives a bound MusicPlayerService. It loads a saved or chosen
 * play list item and shows its countdown, BGM title and first three sound effects. Play, pause,
 * skip, shuffle, volume, timer, BGM and SE choices edit the shared mPlayListItem, which goes to
 * the service through setPlayList whenever mpService is connected. Local broadcasts from the
 * selector dialogs and the service's timer feed the same item and the display. The item and
 * shuffle mode are written to shared preferences on pause and read back when the screen is built
 * again.
 */
package com.renravo.sweetsleep.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.reflect.TypeToken;
import com.renravo.sweetsleep.AppRater;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.controller.BackPressCloseHandler;
import com.renravo.sweetsleep.controller.MusicList;
import com.renravo.sweetsleep.controller.PlayList;
import com.renravo.sweetsleep.controller.PlayTime;
import com.renravo.sweetsleep.dialog.DialogBGMSelector;
import com.renravo.sweetsleep.dialog.DialogSESelector;
import com.renravo.sweetsleep.helper.AdmobHelper;
import com.renravo.sweetsleep.helper.ImageHelper;
import com.renravo.sweetsleep.helper.RenravoIABHelper;
import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.model.PlayerState;
import com.renravo.sweetsleep.model.SoundType;
import com.renravo.sweetsleep.services.MusicPlayerService;
import com.renravo.sweetsleep.util.CommonUtil;
import com.renravo.sweetsleep.util.json.JSONSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * onCreate fixes the order: premium setup, layout, ads, receiver registration, building the
 * screen, binding, then starting the service; onDestroy undoes the receiver, binding and service
 * in that order.
 */
public class PlayActivity extends Activity {
    /**
     * Static and public, so every instance of this activity sees the same reference; it is set in
     * onServiceConnected and cleared in onServiceDisconnected, and most calls below check it for
     * null first.
     */
    public static MusicPlayerService mpService;

    private Activity mCurrentActivity;
    private BroadcastReceiver broadcastReceiver;

    private Context mContext;
    private BackPressCloseHandler mBackPressCloseHandler;

    private AudioManager mAudioManager;
    /**
     * Remaining play time in milliseconds that mDisplay renders. initPlayTime sets it from the
     * item's seconds times 1000, and the service's timer broadcasts overwrite it on each tick.
     */
    private long mCurrentPlayTime = 0;

    /**
     * Id handed to PlayList.getPlayListItem when the saved item is not used; it keeps its initial
     * value until a list selection broadcast supplies one.
     */
    private int mSelectedPlayListId = -1;
    /**
     * True from onServiceConnected until onServiceDisconnected. It keeps doBindService from
     * binding twice and decides whether changes to the item are pushed to the service.
     */
    private boolean mIsMusicServiceBound = false;

    /**
     * Set once a list arrives by broadcast. From then on initPlayList ignores the saved item and
     * loads the chosen list; nothing here sets it back to false.
     */
    private boolean mIsSelectedList = false;
    public InterstitialAd mInterstitialAd;

    private ImageButton btnSetVolume;
    private ImageButton btnPlay;
    private ImageButton btnSetTime;
    private ImageButton btnSetBGM;
    private ImageButton btnSetSE;
    private ImageButton btnPlayNext;
    private ImageButton btnPlayPrev;
    private ImageButton btnSetShuffle;
    private TextView playTimerTextView;
    private TextView playBgmTextView;
    private TextView playSeTextView1;
    private TextView playSeTextView2;
    private TextView playSeTextView3;
    private ImageView playSeImageView1;
    private ImageView playSeImageView2;
    private ImageView playSeImageView3;
    /**
     * Loaded in onCreate before any control exists, because every button click starts this
     * animation on the tapped view.
     */
    private Animation animAlpha;

    /**
     * Start values for the custom time picker. Nothing here assigns them, so they stay 0, and the
     * picker is moved to 1:30 right after it is built anyway.
     */
    private int mHour;
    private int mMinute;
    private TimePickerDialog mTimePickerDialog;

    private DialogBGMSelector bgmSelector;
    private DialogSESelector seSelector;

    /**
     * The item the whole screen edits: BGM list or play-all flag, sound effects with their
     * volumes, BGM volume and play time in seconds. initPlayList replaces it, and controls and
     * broadcasts change it in place.
     */
    private PlayListItem mPlayListItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animAlpha = AnimationUtils.loadAnimation(this, R.anim.anim_alpha);

        // Any exception from setting up the billing helper is caught and dropped, so the screen
        // still opens without it.
        initPremium();
        setContentView(R.layout.activity_play);
        // setAd looks up the banner view by id, so it has to come after setContentView; before
        // that, findViewById would find nothing.
        setAd();

        mCurrentActivity = this;
        // This base context is used for PlayList and MusicList, for the asset typeface and to
        // start the service.
        mContext = getBaseContext();
        mAudioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
        mBackPressCloseHandler = new BackPressCloseHandler(this);
        // The receiver takes its LocalBroadcastManager from mCurrentActivity, so this must follow
        // the assignment above.
        setPlayBroadcastReceiver();

        // The item must exist before the bind call: binding is asynchronous and
        // onServiceConnected, which arrives later on the main thread, hands mPlayListItem to the
        // service.
        initialize();
        doBindService();
        // Binding with BIND_AUTO_CREATE already creates the service; starting it as well keeps it
        // running after an unbind, until stopService in onDestroy.
        startMusicService();

        AppRater.app_launched(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actions_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; anything else goes to the superclass and returns its
        // result.
        boolean bRet = true;

        Intent intent;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home action launches this same activity again.
                intent = new Intent(getBaseContext(), PlayActivity.class);
                startActivity(intent);
                break;
            case R.id.action_renravo_youtube:
                try {
                    Intent youtube = new Intent(Intent.ACTION_VIEW);
                    youtube.setData(Uri
                            .parse("http://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
                    // The YouTube and store intents both use SINGLE_TOP and CLEAR_TOP, and both
                    // fall back to a toast when no app can handle them.
                    youtube.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(youtube);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.msg_notfound_youtube, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.action_play_list:
                intent = new Intent(getBaseContext(), PlayListActivity.class);
                startActivity(intent);
                break;
            case R.id.action_review:
                Intent market = new Intent(Intent.ACTION_VIEW);
                market.setData(Uri.parse("market://details?id="
                        + getApplicationContext().getPackageName()));
                market.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Falls back to a toast when no app can open the store link.
                try {
                    startActivity(market);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, R.string.msg_notfound_market, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.action_send_opinion:
                Intent mail = new Intent(Intent.ACTION_VIEW);
                // The mailto URI carries the localized subject, an empty body and the recipient as
                // query parameters, put together as one string before parsing.
                String subject = "?subject="
                        + getResources().getText(
                        R.string.msg_send_feedback_subject);
                String body = "&body=";
                String data = "mailto:" + subject + body + "&to=feedback@mail.example";
                Uri uri = Uri.parse(data);
                mail.setData(uri);
                startActivity(mail);

                break;
            case R.id.action_setting:
                intent = new Intent(getBaseContext(), SettingActivity.class);
                startActivity(intent);
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    private void initPremium() {
        try {
            RenravoIABHelper iabHelper = new RenravoIABHelper(this);
            iabHelper.init();
        } catch (Exception e) {
        }
    }

    /**
     * Public entry that stores the premium flag in its own preference file, then reapplies the
     * play list and the ads. commit() writes synchronously, so the flag is stored before those
     * refreshes run.
     */
    public void setPremium(boolean value) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences("com.renravo.sweetsleep.pref_premium",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("prefIsPremium", value);
        editor.commit();
        updatePlayList();
        setAd();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds again if the connection was lost; while still bound this does nothing.
        doBindService();

        LinearLayout layout = (LinearLayout) findViewById(R.id.playLayout);
        // The background resource is looked up on every resume, not once in onCreate.
        layout.setBackgroundResource(ImageHelper.getBackgroundImage());

        //레벨업 했을 때
        if (MyAppApplication.isPremiumUpgraded()) {
            // premium 일때
            updatePlayList();
            // 광고 설정
            setAd();
        }

        // The service may have changed state while this screen was away, so the play button is
        // resynced from it.
        updatePlayUI();
    }

    /**
     * Maps the service state to the play button icon: pause for PLAYING and PAUSED_FROM_EVENT,
     * play for the rest. On STOPED it also copies the service's remaining time and redraws the
     * timer. While unbound nothing changes.
     */
    private void updatePlayUI() {
        if (mpService != null) {
            switch (mpService.getPlayerState()) {
                case NOT_INIT:
                    btnPlay.setImageResource(R.drawable.ic_play);
                    break;
                case PAUSED:
                    btnPlay.setImageResource(R.drawable.ic_play);
                    break;
                case PAUSED_FROM_EVENT:
                    btnPlay.setImageResource(R.drawable.tab1_pause);
                    break;
                case PLAYING:
                    btnPlay.setImageResource(R.drawable.tab1_pause);
                    break;
                case STOPED:
                    btnPlay.setImageResource(R.drawable.ic_play);

                    mCurrentPlayTime = mpService.getCurrentPlayTime();
                    playTimerTextView.post(mDisplay);
                    break;
                default:
                    btnPlay.setImageResource(R.drawable.ic_play);
                    break;
            }
        }
    }

    /**
     * Passes mPlayListItem through PlayList.setAllBGM, then hands it to the service if bound. An
     * IOException only prints a stack trace, and the service still receives the item.
     */
    private void updatePlayList() {
        try {
            PlayList playList = new PlayList(mContext);
            playList.setAllBGM(mPlayListItem);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mIsMusicServiceBound) {
            mpService.setPlayList(mPlayListItem);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the default state is saved here; the play state is kept through savePlayInfo in
        // onPause instead.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Saving before super means the item and shuffle mode are stored each time the screen
        // leaves the foreground, and onPause always comes before onDestroy.
        savePlayInfo();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unbinding comes before stopService, and playback ends when this activity is destroyed.
        // The receiver goes too, so a destroyed instance no longer reacts to the player.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        doUnbindService();
        stopService(new Intent(this, MusicPlayerService.class));
        super.onDestroy();
    }

    /**
     * Each call builds a new interstitial and starts loading it. When one closes, the listener
     * records the close through AdmobHelper and loads the next. The interstitial is set up
     * whatever the premium state; only the banner depends on it, loading for non-premium users and
     * hidden otherwise.
     */
    private void setAd() {
        mInterstitialAd = new InterstitialAd(getBaseContext());
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            // 관련 함수 onAdLeftApplication(), onAdOpened(), onAdLoaded(),
            // onAdFailedToLoad() 중 onAdClosed()만 구현한 것.
            public void onAdClosed() {
                AdmobHelper.setAdClosed(getBaseContext());
                mInterstitialAd.loadAd(AdmobHelper.requestNewInterstitial()); // 다시 전면
            }
        });
        mInterstitialAd.loadAd(AdmobHelper.requestNewInterstitial());

        AdView adView = (AdView) findViewById(R.id.adView);
        if (!MyAppApplication.isPremium()) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .build();
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    private void setPlayBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mCurrentActivity);

        // Five local actions come in: list chosen, BGM chosen, SE chosen, BGM title changed, and
        // the service's timer tick.
        filter.addAction("com.renravo.sleepapp.SELECTED_LIST");
        filter.addAction("com.renravo.sleepapp.SELECTED_BGM");
        filter.addAction("com.renravo.sleepapp.SELECTED_SE");
        filter.addAction("com.renravo.sleepapp.UPDATE_BGM_TITLE");
        filter.addAction("com.renravo.broadcast.TIMER_UPDATE");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras are read for each action; the title update case uses none of them.
                Bundle bundle = intent.getExtras();
                switch (intent.getAction()) {
                    case "com.renravo.sleepapp.SELECTED_LIST": {
                        // With this flag set, initialize builds the screen from the chosen list.
                        // Playback is stopped first, and a bound service gets the new item and is
                        // reinitialized.
                        mIsSelectedList = true;
                        mSelectedPlayListId = bundle.getInt("com.renravo.sleepapp.list_id");

                        stop();
                        initialize();

                        if (mIsMusicServiceBound) {
                            mpService.setPlayList(mPlayListItem);
                            mpService.initService();
                        }
                    }
                    break;
                    case "com.renravo.sleepapp.UPDATE_BGM_TITLE":
                        // The title comes from the service, so the label follows track changes the
                        // service makes on its own.
                        setDisplayBGMTitle(mpService.getCurrentBGMTitle());
                        break;
                    case "com.renravo.sleepapp.SELECTED_BGM": {
                        // Selector position 0 means play all; a position p of 1 or more picks
                        // bgmList.get(p - 1). For example, position 3 makes bgmList.get(2) the
                        // only BGM and turns play-all off.
                        int selectedBGM = bundle.getInt("com.renravo.sleepapp.SELECTED_BGM_ITEM");

                        MusicList bgmList = new MusicList(mContext, SoundType.BGM);
                        if (selectedBGM == 0) {
                            // For play-all, the label and the item's BGM list are left as they
                            // are; only the flag changes here.
                            mPlayListItem.setPlayAll(true);
                        } else {
                            Music music = bgmList.get(selectedBGM - 1);
                            playBgmTextView.setText(music.getTitle());

                            ArrayList<Music> bgmItems = new ArrayList<Music>();
                            bgmItems.add(music);
                            mPlayListItem.setBgm(bgmItems);
                            mPlayListItem.setPlayAll(false);
                        }

                        // Only while bound is the BGM list run through setAllBGM and pushed to the
                        // service; unbound, the change lives only in mPlayListItem.
                        if (mIsMusicServiceBound) {
                            try {
                                PlayList playList = new PlayList(mContext);
                                playList.setAllBGM(mPlayListItem);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            mpService.setPlayList(mPlayListItem);

                            // While playing, choosing a single BGM skips to it right away.
                            // Choosing play-all leaves the current track running. Otherwise the
                            // next Play starts the new list from its first track.
                            if (getPlayerState() == PlayerState.PLAYING) {
                                if (!mPlayListItem.isPlayAll()) {
                                    playNext();
                                }
                            } else {
                                // When not playing, the service's track index goes back to the
                                // start and playback is stopped.
                                mpService.resetCurrentMusicIndex();
                                stop();
                            }
                        }
                    }
                    break;
                    case "com.renravo.sleepapp.SELECTED_SE": {
                        // The two lists run in parallel: entry i of the volume list belongs to
                        // entry i of the SE list. Each chosen index is looked up directly in the
                        // SE MusicList, with no offset, unlike BGM. The item's SE list is then
                        // replaced as a whole.
                        final ArrayList<Integer> seList = bundle.getIntegerArrayList("com.renravo.sleepapp.SELECTED_SE_ITEMS");
                        final ArrayList<Integer> seListVolume = bundle.getIntegerArrayList("com.renravo.sleepapp.SELECTED_SE_ITEMS_VOLUME");

                        MusicList seMusicList = new MusicList(mContext, SoundType.SE);
                        ArrayList<Music> SEItems = new ArrayList<Music>();
                        for (int i = 0; i < seList.size(); i++) {
                            SEItems.add(seMusicList.get(seList.get(i)));
                            SEItems.get(i).setVolume(seListVolume.get(i));
                        }
                        mPlayListItem.setSe(SEItems);

                        setDisplaySETitle();

                        if (mIsMusicServiceBound) {
                            mpService.setPlayList(mPlayListItem);

                            // Effects restart at once only while playing; in any other state only
                            // the item is updated.
                            if (getPlayerState() == PlayerState.PLAYING) {
                                mpService.restartSoundEffect();
                            }
                        }
                    }
                    break;
                    case "com.renravo.broadcast.TIMER_UPDATE":
                        // Remaining time in milliseconds from the service. It is stored, then the
                        // redraw is posted to the timer view.
                        long playTime = bundle.getLong("com.renravo.sleepapp.CURRENT_PLAYTIME");
                        mCurrentPlayTime = playTime;

                        playTimerTextView.post(mDisplay);

                        // At zero or below the timer has run out. If a play time was set and the
                        // exit preference is on, the item is saved first, because killProcess ends
                        // the process at once and later lifecycle callbacks may never run.
                        // Otherwise only the play button is refreshed.
                        if (mCurrentPlayTime <= 0) {
                            if (mPlayListItem.getPlayTime() != 0 && IsExitApp()) {
                                savePlayInfo();
                                mCurrentActivity.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } else {
                                updatePlayUI();
                            }
                        }
                        break;
                }
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Scans the running services for MusicPlayerService by class name. On newer Android versions
     * getRunningServices lists only the caller's own services, which still includes this one.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (MusicPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startMusicService() {
        //start Service
        if (!isMyServiceRunning()) {
            Intent intent = new Intent(this, MusicPlayerService.class);
            mContext.startService(intent);
        }
    }

    private void doBindService() {
        // Binds whenever this instance is not bound yet, even to a service that is already
        // running. onResume calls this too, so a lost connection is bound again there.
        if (!mIsMusicServiceBound) {
            Intent intent = new Intent(this, MusicPlayerService.class);
            bindService(intent, musicServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void doUnbindService() {
        // Unbinding a connection that is not bound throws IllegalArgumentException, so the flag is
        // checked first.
        if (mIsMusicServiceBound) {
            unbindService(musicServiceConnection);
        }
    }

    /**
     * On connect, a service still in NOT_INIT gets the saved shuffle mode and the current item,
     * and initService prepares it. A service already past NOT_INIT keeps its own list and state,
     * for example when this activity is recreated while the service keeps playing.
     */
    private ServiceConnection musicServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder serv) {
            mpService = ((MusicPlayerService.MusicPlayerServiceBinder) serv).getService();
            mIsMusicServiceBound = true;

            if (getPlayerState() == PlayerState.NOT_INIT) {
                SharedPreferences pref = getApplicationContext()
                        .getSharedPreferences(
                                "com.renravo.sweetsleep.lastPlayInfo", Context.MODE_PRIVATE);
                // setShuffleMode does nothing while mpService is null, so it can only run after
                // the assignment above. Unsaved, the mode defaults to off.
                setShuffleMode(pref.getBoolean(
                        "shuffleMode", false));

                mpService.setPlayList(mPlayListItem);
                mpService.initService();
            }

        }

        // Android calls this only when the connection is lost unexpectedly, not after
        // unbindService. Clearing the flag lets onResume bind again.
        public void onServiceDisconnected(ComponentName className) {
            mpService = null;
            mIsMusicServiceBound = false;
        }
    };

    /**
     * Order matters: the item is loaded first, then the timer reads its play time, then the views
     * are found before any setDisplay call writes to them.
     */
    private void initialize() {
        initPlayList();
        initPlayTime();
        initPlayInfoText();

        initPlayerControls();
        setDisplayPlayTime();
        setDisplayBGMTitle(mPlayListItem.getBgmTitle());
        setDisplaySETitle();

        // post() runs the redraw on the text view's thread; initialize() also runs again while
        // the view is shown.
        playTimerTextView.post(mDisplay);
    }

    // 시간 설정
    private void initPlayTime() {
        // The item holds seconds and the timer runs in milliseconds; for example 5400 s becomes
        // 5,400,000 ms, shown as 01 : 30 : 00.
        mCurrentPlayTime = mPlayListItem.getPlayTime() * 1000;
        // While unbound only the local value changes; the service's timer is set only when it is
        // connected.
        if (mpService != null) {
            mpService.initPlayTime(mPlayListItem.getPlayTime() * 1000);
        }
    }

    // 플레이 리스트 설정
    private void initPlayList() {
        try {
            PlayList playList = new PlayList(mContext);

            // The saved item is used unless a list was chosen by broadcast.
            PlayListItem lastPlayListItem = loadPlayInfo();

            //    저장된 정보가 있으면 불러오기...
            if (mIsSelectedList == false && lastPlayListItem != null) {
                // 전체 재생이 아니면 저장된 BGM 확인
                if (lastPlayListItem.isPlayAll() == false) {
                    MusicList bgmList = new MusicList(mContext, SoundType.BGM);

                    // 저장된 BGM이 리스트에 없으면
                    // 전체 재생으로 다시 설정
                    if (bgmList.getIndexByFileName(lastPlayListItem.getBgm().get(0).getFileName()) == -1) {
                        lastPlayListItem.getBgm().clear();
                        ArrayList<Music> bgmItems = new ArrayList<Music>();
                        bgmItems.add(bgmList.get(1));
                        lastPlayListItem.setBgm(bgmItems);

                        lastPlayListItem.setPlayAll(true);
                    }
                }
                mPlayListItem = lastPlayListItem;
            } else {
                // If the stored play list is empty, a PlayList built with the true flag takes its
                // place before init, and the item for mSelectedPlayListId is then taken from it.
                if (playList.getPlayList().size() == 0) {
                    playList = new PlayList(mContext, true);
                }

                playList.init();
                mPlayListItem = playList.getPlayListItem(mSelectedPlayListId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 플레이 컨트롤 설정(화면에 보이는 컨트롤)
    private void initPlayerControls() {

        btnSetVolume = (ImageButton) findViewById(R.id.btnSetVolume);
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnSetTime = (ImageButton) findViewById(R.id.btnSetTime);
        btnSetBGM = (ImageButton) findViewById(R.id.btnSetBGM);
        btnSetSE = (ImageButton) findViewById(R.id.btnSetSE);
        btnPlayNext = (ImageButton) findViewById(R.id.btnPlayNext);
        btnPlayPrev = (ImageButton) findViewById(R.id.btnPlayPrev);
        btnSetShuffle = (ImageButton) findViewById(R.id.btnSetShuffle);

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animAlpha);
                // The tap follows the service state: paused states resume, playing pauses, stopped
                // plays, and NOT_INIT does nothing. While unbound, getPlayerState reports STOPED,
                // and play() then does nothing without a service.
                switch (getPlayerState()) {
                    case PAUSED_FROM_EVENT:
                    case PAUSED:
                        resume();
                        break;
                    case PLAYING:
                        pause();
                        break;
                    case STOPED:
                        play();
                        break;
                }
            }
        });
        btnPlayPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animAlpha);

                // Skipping works in PLAYING, PAUSED and STOPED; PAUSED_FROM_EVENT and NOT_INIT
                // ignore the tap. Next and previous behave the same way.
                switch (getPlayerState()) {
                    case PLAYING:
                    case PAUSED:
                    case STOPED:
                        playPrev();
                        break;
                }
            }

        });
        btnPlayNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(animAlpha);

                switch (getPlayerState()) {
                    case PLAYING:
                    case PAUSED:
                    case STOPED:
                        playNext();
                        break;
                }
            }
        });

        btnSetShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mpService != null) {
                    // The toggle reads the service's current mode, so it never drifts from the
                    // icon that setShuffleMode shows.
                    setShuffleMode(!mpService.getShuffleMode());
                }
            }
        });

        btnSetVolume.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(animAlpha);
                // The volumes live in the service, so nothing opens while unbound.
                if (mpService == null) return;

                final Dialog dialogVolume = new Dialog(PlayActivity.this);
                dialogVolume.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // tell the Dialog to use the dialog_set_volume.
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.dialog_set_volume,
                        (ViewGroup) findViewById(R.id.layoutDialog));
                // set the background transparent
                dialogVolume.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
                // remove the dim effect
                dialogVolume.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                // set the custom dialog layout
                dialogVolume.setContentView(layout);

                SeekBar sbBGMVolume = (SeekBar) layout.findViewById(R.id.bgmVolume);
                // Every slider runs from 0 to the music stream's max volume, so progress uses the
                // same steps as AudioManager's stream volume.
                sbBGMVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                sbBGMVolume.setProgress(mpService.getBGMVolumeProgress());
                sbBGMVolume.setOnSeekBarChangeListener(mOnSeek);

                LinearLayout layoutSEVolume1 = (LinearLayout) layout.findViewById(R.id.layoutSEVolume1);
                SeekBar sbSEVolume1 = (SeekBar) layout.findViewById(R.id.sbSEVolume1);
                ImageView ivSEVolume1 = (ImageView) layout.findViewById(R.id.ivSEVolume1);
                sbSEVolume1.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                sbSEVolume1.setOnSeekBarChangeListener(mOnSeek);

                LinearLayout layoutSEVolume2 = (LinearLayout) layout.findViewById(R.id.layoutSEVolume2);
                ImageView ivSEVolume2 = (ImageView) layout.findViewById(R.id.ivSEVolume2);
                SeekBar sbSEVolume2 = (SeekBar) layout.findViewById(R.id.sbSEVolume2);
                sbSEVolume2.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                sbSEVolume2.setOnSeekBarChangeListener(mOnSeek);

                LinearLayout layoutSEVolume3 = (LinearLayout) layout.findViewById(R.id.layoutSEVolume3);
                ImageView ivSEVolume3 = (ImageView) layout.findViewById(R.id.ivSEVolume3);
                SeekBar sbSEVolume3 = (SeekBar) layout.findViewById(R.id.sbSEVolume3);
                sbSEVolume3.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                sbSEVolume3.setOnSeekBarChangeListener(mOnSeek);

                // A slider row is filled for each of the first three effects only; item index i
                // matches service SE index i, and any later index falls through the switch.
                for (int i = 0; i < mPlayListItem.getSe().size(); i++) {
                    switch (i) {
                        case 0:
                            layoutSEVolume1.setVisibility(View.VISIBLE);
                            ivSEVolume1.setImageResource(CommonUtil.getIconResourceId(mPlayListItem.getSe().get(i).getIconType()));
                            sbSEVolume1.setProgress(mpService.getSEVolumeProgress(i));
                            break;
                        case 1:
                            layoutSEVolume2.setVisibility(View.VISIBLE);
                            ivSEVolume2.setImageResource(CommonUtil.getIconResourceId(mPlayListItem.getSe().get(i).getIconType()));
                            sbSEVolume2.setProgress(mpService.getSEVolumeProgress(i));
                            break;
                        case 2:
                            layoutSEVolume3.setVisibility(View.VISIBLE);
                            ivSEVolume3.setImageResource(CommonUtil.getIconResourceId(mPlayListItem.getSe().get(i).getIconType()));
                            sbSEVolume3.setProgress(mpService.getSEVolumeProgress(i));
                            break;
                    }
                }

                dialogVolume.show();
            }

        });

        btnSetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animAlpha);

                // The dialog lists PlayTime's labels. The key at the same position is the play
                // time in seconds, and a key of -1 opens a time picker instead.
                PlayTime playTime = new PlayTime(mContext);
                final Integer[] arrPlayTimeKeys = playTime.getPlayTimeKeys();
                CharSequence[] arrPlayTimeValues = playTime.getPlayTimeValues();

                new AlertDialog.Builder(PlayActivity.this)
                        .setTitle(R.string.activity_setting_title_playtime)
                        .setItems(arrPlayTimeValues,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (arrPlayTimeKeys[which] != -1) {
                                            mPlayListItem.setPlayTime(arrPlayTimeKeys[which]);
                                            initPlayTime();
                                            setDisplayPlayTime();
                                        } else {
                                            dialog.cancel();

                                            // The custom title's padding is given in dp and
                                            // converted with the screen density; for example 20 dp
                                            // becomes 60 px at density 3.
                                            float density = getBaseContext().getResources().getDisplayMetrics().density;

                                            TextView tvTimePickerTitle = new TextView(getApplicationContext());
                                            tvTimePickerTitle.setText(R.string.activity_setting_title_pick_playtime);
                                            tvTimePickerTitle.setPadding((int) (19 * density), (int) (20 * density), (int) (14 * density), (int) (20 * density));
                                            tvTimePickerTitle.setTextColor(Color.parseColor("#ff33b5e5"));
                                            tvTimePickerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

                                            mTimePickerDialog = new TimePickerDialog(PlayActivity.this,
                                                    TimePickerDialog.THEME_HOLO_LIGHT,
                                                    mTimeSetListener,
                                                    mHour, mMinute,
                                                    true);
                                            mTimePickerDialog.setTitle(R.string.activity_setting_title_pick_playtime);
                                            mTimePickerDialog.setCustomTitle(tvTimePickerTitle);
                                            // updateTime runs after construction, so the picker
                                            // always opens at 1:30 whatever mHour and mMinute
                                            // hold.
                                            mTimePickerDialog.updateTime(1, 30);
                                            mTimePickerDialog.show();
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .setCancelable(false).show();
            }
        });

        btnSetBGM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animAlpha);

                // Position 0 means play all; otherwise the first BGM's seq is preselected, the
                // same number the BGM broadcast later turns back into a list index.
                int selectedPosition = 0;
                if (mPlayListItem != null) {
                    if (mPlayListItem.isPlayAll()) {
                        selectedPosition = 0;
                    } else if (mPlayListItem.getBgm() != null && mPlayListItem.getBgm().size() > 0) {
                        selectedPosition = mPlayListItem.getBgm().get(0).getSeq();
                    }

                    // A new selector is built only when none exists or the last one is closed, so
                    // a second tap while one is showing creates nothing.
                    if (bgmSelector == null
                            || (bgmSelector != null && !bgmSelector.isShowing())) {
                        bgmSelector = new DialogBGMSelector(mContext, selectedPosition, PlayActivity.this, false);
                    }
                }
            }
        });

        btnSetSE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(animAlpha);

                // The SE selector gets the seq of every current effect, together with the item
                // itself.
                ArrayList<Integer> selectedPosition = new ArrayList<Integer>();
                if (mPlayListItem != null && mPlayListItem.getSe() != null) {
                    int length = mPlayListItem.getSe().size();

                    for (int i = 0; i < length; i++) {
                        selectedPosition.add(mPlayListItem.getSe().get(i).getSeq());
                    }

                    if (seSelector == null
                            || (seSelector != null && !seSelector.isShowing())) {
                        seSelector = new DialogSESelector(mContext,
                                PlayActivity.this, selectedPosition, mPlayListItem, false);
                    }
                }
            }
        });
    }

    /**
     * Finds the label views and applies the thin typeface from assets, which is loaded again each
     * time initialize runs.
     */
    private void initPlayInfoText() {

        playTimerTextView = (TextView) findViewById(R.id.playTimerTextView);
        playBgmTextView = (TextView) findViewById(R.id.playBgmTextView);
        playSeTextView1 = (TextView) findViewById(R.id.playSeTextView1);
        playSeTextView2 = (TextView) findViewById(R.id.playSeTextView2);
        playSeTextView3 = (TextView) findViewById(R.id.playSeTextView3);
        playSeImageView1 = (ImageView) findViewById(R.id.playSeImageView1);
        playSeImageView2 = (ImageView) findViewById(R.id.playSeImageView2);
        playSeImageView3 = (ImageView) findViewById(R.id.playSeImageView3);

        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "helevetica_neue_thin.otf");
        playTimerTextView.setTypeface(tf);
        playBgmTextView.setTypeface(tf);
        playSeTextView1.setTypeface(tf);
        playSeTextView2.setTypeface(tf);
        playSeTextView3.setTypeface(tf);
    }

    private void setDisplayPlayTime() {
        playTimerTextView.setText(getPlayTimeText());
    }

    private void setDisplayBGMTitle(String title) {
        playBgmTextView.setText(title);
    }

    /**
     * All three slots are cleared first, so slots beyond the current effect count end up empty;
     * for example, going from three effects to one leaves slots two and three blank and their
     * icons hidden.
     */
    private void setDisplaySETitle() {
        playSeTextView1.setText("");
        playSeTextView2.setText("");
        playSeTextView3.setText("");
        playSeImageView1.setVisibility(View.GONE);
        playSeImageView2.setVisibility(View.GONE);
        playSeImageView3.setVisibility(View.GONE);

        int len = mPlayListItem.getSe().size();
        for (int i = 0; i < len; i++) {
            Music se = mPlayListItem.getSe().get(i);

            switch (i) {
                case 0:
                    playSeTextView1.setText(se.getTitle());
                    playSeImageView1.setImageResource(CommonUtil.getIconResourceId(se.getIconType()));
                    playSeImageView1.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    playSeTextView2.setText(se.getTitle());
                    playSeImageView2.setImageResource(CommonUtil.getIconResourceId(se.getIconType()));
                    playSeImageView2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    playSeTextView3.setText(se.getTitle());
                    playSeImageView3.setImageResource(CommonUtil.getIconResourceId(se.getIconType()));
                    playSeImageView3.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds; for example 5,430,000 ms is 5430 s,
     * which is 1 h with 1830 s left, then 30 min with 30 s left, giving 01 : 30 : 30.
     */
    private String getPlayTimeText() {
        int timer = (int) (mCurrentPlayTime / 1000);
        int h = timer / 3600;
        timer %= 3600;
        int m = timer / 60;
        timer %= 60;
        return String.format("%02d : %02d : %02d", h, m, timer);
    }

    private boolean IsExitApp() {
        // Read from the default shared preferences, and false when the key was never set.
        return PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("prefExitApp", false);
    }

    /**
     * Stores the item as JSON under the lastPlayInfo key. The shuffle mode is written only while
     * bound; unbound, the previously stored mode stays. Public, and called from onPause and before
     * the timer ends the process.
     */
    public void savePlayInfo() {
        JSONSerializer json = new JSONSerializer();
        String strJson = json.serialize(mPlayListItem);

        // lastPlayInfo 저장
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(
                        "com.renravo.sweetsleep.lastPlayInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("lastPlayInfo", strJson);
        if (mpService != null) {
            editor.putBoolean("shuffleMode",
                    mpService.getShuffleMode());
        }
        editor.commit();
    }

    /**
     * Returns null when nothing was saved; otherwise deserializes through a TypeToken for
     * PlayListItem.
     */
    private PlayListItem loadPlayInfo() {
        PlayListItem playInfoItem = null;
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences(
                        "com.renravo.sweetsleep.lastPlayInfo", Context.MODE_PRIVATE);
        String strJson = pref.getString("lastPlayInfo", null);

        if (strJson != null) {
            JSONSerializer json = new JSONSerializer();
            Type type = new TypeToken<PlayListItem>() {
            }.getType();
            playInfoItem = json.deserialize(strJson, type);
        }
        return playInfoItem;
    }

    /**
     * Unbound is reported as STOPED, so callers treat a missing service as a stopped player.
     */
    private PlayerState getPlayerState() {
        if (mpService != null) {
            return mpService.getPlayerState();
        } else {
            return PlayerState.STOPED;
        }
    }

    /**
     * These helpers set the play button icon right away, without waiting for the service;
     * updatePlayUI later corrects it from the service's real state.
     */
    private void play() {
        if (mpService != null) {
            mpService.play();
            btnPlay.setImageResource(R.drawable.tab1_pause);
        }
    }

    private void playPrev() {
        if (mpService != null) {
            btnPlay.setImageResource(R.drawable.tab1_pause);
            mpService.playPrev();
        }
    }

    private void playNext() {
        if (mpService != null) {
            btnPlay.setImageResource(R.drawable.tab1_pause);
            mpService.playNext();
        }
    }

    private void pause() {
        if (mpService != null) {
            btnPlay.setImageResource(R.drawable.ic_play);
            // Passing PAUSED marks a user pause, which updatePlayUI shows with the play icon,
            // unlike PAUSED_FROM_EVENT.
            mpService.pause(PlayerState.PAUSED);
        }
    }

    private void resume() {
        if (mpService != null) {
            btnPlay.setImageResource(R.drawable.tab1_pause);
            mpService.resume();
        }
    }

    private void stop() {
        if (mpService != null) {
            btnPlay.setImageResource(R.drawable.ic_play);
            mpService.stop();
        }
    }

    /**
     * The icon comes from the mode the service reports after the call, not from the argument.
     */
    private void setShuffleMode(boolean isShuffle) {
        if (mpService != null) {
            mpService.setShuffleMode(isShuffle);

            if (mpService.getShuffleMode()) {
                btnSetShuffle.setImageResource(R.drawable.ic_shuffle);
            } else {
                btnSetShuffle.setImageResource(R.drawable.ic_shuffle_off);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Back presses go to the handler instead of the default, which would finish the activity
        // right away.
        mBackPressCloseHandler.onBackPressed();
    }

    // 남은 시간 표시
    private Runnable mDisplay = new Runnable() {
        @Override
        public void run() {
            playTimerTextView.setText(getPlayTimeText());
        }
    };

    /**
     * Turns the picked time into seconds, for example 1:30 gives 3600 + 1800 = 5400. It stores
     * that in the item, then resets the local and service timers and the label.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    int seconds = 0;

                    seconds += (hourOfDay * 60 * 60);
                    seconds += (minute * 60);

                    mPlayListItem.setPlayTime(seconds);
                    initPlayTime();
                    setDisplayPlayTime();
                }
            };

    // 볼륨 조절
    SeekBar.OnSeekBarChangeListener mOnSeek = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            int seIndex = 0;
            if (seekBar.getId() == R.id.bgmVolume) {
                if (mpService != null) {
                    mpService.setBGMVolumeProgress(progress);
                    mpService.setBGMVolume(progress);

                    mPlayListItem.setBgmVolume(progress);
                }
            } else {
                switch (seekBar.getId()) {
                    case R.id.sbSEVolume1:
                        seIndex = 0;
                        break;
                    case R.id.sbSEVolume2:
                        seIndex = 1;
                        break;
                    case R.id.sbSEVolume3:
                        seIndex = 2;
                        break;
                }
                if (mpService != null) {
                    mpService.setSEVolumeProgress(seIndex, progress);
                    mpService.setSEVolume(seIndex, progress);

                    // The SE index matches the item's SE list order, the same order the dialog
                    // rows use.
                    mPlayListItem.getSe().get(seIndex).setVolume(progress);
                }
            }
        }
    };
}
