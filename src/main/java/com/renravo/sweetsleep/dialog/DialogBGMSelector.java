/*
 * Shows a single-choice dialog of background tracks, plays a preview of each pick through a
 * BGMPlayer of its own, and reports the confirmed choice by local broadcast. A click is stored in
 * the mClicked_ fields. When interstitial ads apply and one is loaded, the ad is shown first, and
 * its close listener replays the stored click through setItemClick. setItemClick stops the preview
 * and sends non-premium users to the upgrade screen for tracks outside FREE_BGM_LIST; otherwise it
 * mutes the service's background music and plays the chosen track. Confirming, the cancel button
 * and dismissal each release the preview player and ask the playback service, when it exists, to
 * restore its volume.
 */
package com.renravo.sweetsleep.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.renravo.sweetsleep.AppConfig;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.activity.PremiumUpgradeActivity;
import com.renravo.sweetsleep.adapter.DialogBGMSelectorAdapter;
import com.renravo.sweetsleep.controller.BGMPlayer;
import com.renravo.sweetsleep.controller.MusicList;
import com.renravo.sweetsleep.helper.AdmobHelper;
import com.renravo.sweetsleep.model.SoundType;

public class DialogBGMSelector {
	
	
	Context mContext;
	/**
	 * One interstitial is reused; it is loaded here and loaded again after each close.
	 */
	InterstitialAd mInterstitialAd;
	BGMPlayer mBGMPlayer;
	ListView lvSelectMusic;
	/**
	 * A ListView position, header included, that setItemClick checks again when a locked track is
	 * refused.
	 */
	int lastCheckedIndex;
	AlertDialog adSelectMusic;
	/**
	 * The last click is kept so the ad's close listener can handle it once the ad is gone.
	 */
	AdapterView<?> mClicked_parent;
	View mClicked_view;
	int mClicked_position;
	long mClicked_id;
	int mPosition;
	
	// mPosition 0 은 헤더뷰라서 1을 빼야 실제 배열번호로 인식된다.
	/**
	 * 생성자
	 */
	public DialogBGMSelector(Context context, int position, Activity activity, boolean isDetail) {
		mContext = context;
		mInterstitialAd = new InterstitialAd(mContext);
		mInterstitialAd.setAdUnitId(mContext.getString(R.string.interstitial_ad_unit_id));
		mInterstitialAd.setAdListener(new AdListener() {
        	@Override
        	public void onAdClosed() {
        		// 전면 광고도 성공적으로 종료되었음을 활성시킴.
        		AdmobHelper.setAdClosed(mContext);
			    // 종료 후 다른 광고 불러오기
        		mInterstitialAd.loadAd(AdmobHelper.requestNewInterstitial());
        		// 이벤트 다시 호출
        		setItemClick(mClicked_parent, mClicked_view, mClicked_position, mClicked_id);
        	}
		});
		// The first ad is requested at construction, so a click made before it loads skips the ad.
		mInterstitialAd.loadAd(AdmobHelper.requestNewInterstitial());
		
		MusicList listSelectMusic = new MusicList(mContext, SoundType.BGM);
		
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The preview player is ready before the dialog shows and plays at half volume.
		mBGMPlayer = new BGMPlayer(mContext);
		mBGMPlayer.setMusicList(listSelectMusic.getAll());
		mBGMPlayer.initPlayer();
		mBGMPlayer.setVolume(0.5f);
		
		DialogBGMSelectorAdapter adapter = new DialogBGMSelectorAdapter(mContext, R.layout.dialog_listview_selectmusic_item_radio, listSelectMusic.getAll());
		
		View dialogView = inflater.inflate(R.layout.dialog_listview_selectmusic, null);
		lvSelectMusic = (ListView) dialogView.findViewById(R.id.listView1);
		View header = inflater.inflate(R.layout.dialog_listview_item_header, lvSelectMusic, false);
		lvSelectMusic.addHeaderView(header);
		lvSelectMusic.setAdapter(adapter);
		lvSelectMusic.setItemsCanFocus(false);
		lvSelectMusic.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The incoming position is a ListView position, so it counts the header row.
		lvSelectMusic.setItemChecked(position, true);
		lastCheckedIndex = position;
		lvSelectMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mClicked_parent = parent;
				mClicked_view = view;
				mClicked_position = position;
				mClicked_id = id;
				mPosition = position;
				// 프리미엄 버전이 아닐 경우만 광고 처리한다.
				if( AdmobHelper.isShowInterstitialAds(mContext) && mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
				} else {
					setItemClick(mClicked_parent, mClicked_view, mClicked_position, mClicked_id);
				}
			}
			
		});
		
		adSelectMusic = new AlertDialog.Builder(activity)
		.setView(dialogView)
		.setTitle(R.string.activity_setting_item_title_bgm)
		.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// In single-choice mode this holds the checked row, and the broadcast carries its
			// ListView position, header included.
			SparseBooleanArray checkedPositions = lvSelectMusic.getCheckedItemPositions();

			if (mBGMPlayer != null) {
				mBGMPlayer.release();
				if (PlayActivity.mpService != null)
					PlayActivity.mpService.restoreVolume();
			}
			
			if (checkedPositions != null) {
				Intent updateIntent = new Intent();
				LocalBroadcastManager lm = null;
				// isDetail selects both the action name and whether the broadcast manager is taken
				// from the context or from the activity.
				if (isDetail) {
					updateIntent.setAction("com.renravo.sleepapp.SELECTED_DETAIL_BGM");
					lm = LocalBroadcastManager.getInstance(mContext);
				} else {
					updateIntent.setAction("com.renravo.sleepapp.SELECTED_BGM");
					lm = LocalBroadcastManager.getInstance(activity);
				}
				updateIntent.putExtra("com.renravo.sleepapp.SELECTED_BGM_ITEM", checkedPositions.keyAt(0));
				lm.sendBroadcast(updateIntent);
			}
		}})
		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (mBGMPlayer != null) {
				mBGMPlayer.release();
				if (PlayActivity.mpService != null)
					PlayActivity.mpService.restoreVolume();
			}
		}})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (mBGMPlayer != null) {
				mBGMPlayer.release();
			}
			if (PlayActivity.mpService != null)
				PlayActivity.mpService.restoreVolume();
		}})
		.setCancelable(true)
		.show();
	}
	
	public void cancel() {
		if (adSelectMusic != null) {
			adSelectMusic.cancel();
		}
	}
	public boolean isShowing() {
		if (adSelectMusic != null) {
			return adSelectMusic.isShowing();
		}
		return false;
	}
	
	private void setItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 재생 리스트 중지
		if (mBGMPlayer != null)
			mBGMPlayer.stop();

		// Position 0 is the header and never counts as locked, and FREE_BGM_LIST is matched
		// against ListView positions. For example, a non-premium user who taps position 5, not in
		// the list, sees the previous check restored and the upgrade screen opened.
		if (!MyAppApplication.isPremium() && position > 0 && !AppConfig.getInstance().FREE_BGM_LIST.contains(position)) {
			// 재생하지 않음
			lvSelectMusic.setItemChecked(position, false);
			lvSelectMusic.setItemChecked(lastCheckedIndex, true);
			Intent playListIntent = new Intent(mContext, PremiumUpgradeActivity.class);
    		// The new-task flag lets the upgrade screen start even when mContext is not an
    		// activity.
    		playListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		mContext.startActivity(playListIntent);
    		if (PlayActivity.mpService != null)
    			PlayActivity.mpService.restoreVolume();
		}
		else {
			// A header tap only stops the preview.
			if (position > 0) {
				if (PlayActivity.mpService != null)
					PlayActivity.mpService.setMute(SoundType.BGM);
				lastCheckedIndex = position;
				// The header shifts adapter indices by one, so position 3 plays track index 2.
				mBGMPlayer.play(position-1);
			}
		}
	}
}
