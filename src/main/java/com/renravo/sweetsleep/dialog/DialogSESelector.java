/*
 * The constructor builds the dialog and shows it at once, over a ListView of every SE from
 * MusicList. The ListView's own multiple-choice state holds the checks, and a PreviewPlayer,
 * shared with the adapter, plays the checked sounds while the dialog is open. For free users,
 * tapping a row outside FREE_SE_LIST undoes its check and opens PremiumUpgradeActivity. Confirm
 * sends the checked positions and volumes as a local broadcast under one of two actions. Confirm,
 * cancel and back all go through release.
 */
package com.renravo.sweetsleep.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renravo.sweetsleep.AppConfig;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.activity.PlayActivity;
import com.renravo.sweetsleep.activity.PremiumUpgradeActivity;
import com.renravo.sweetsleep.adapter.DialogSESelectorAdapter;
import com.renravo.sweetsleep.controller.MusicList;
import com.renravo.sweetsleep.controller.PreviewPlayer;
import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.model.SoundType;

import java.util.ArrayList;

/**
 * A multiple-choice SE picker. Each checked sound is previewed together with the others, at the
 * volume of its own bar.
 */
public class DialogSESelector {

	Context mContext;
	PreviewPlayer mSePlayer;
	ListView lvSelectMusic;
	ArrayList<Music> mMusicList;
	DialogSESelectorAdapter mAdapter;
	AlertDialog adSelectMusic;

	public DialogSESelector(Context context, Activity activity, ArrayList<Integer> seqs, PlayListItem item, final boolean isDetail) {
		mContext = context;
		// This list's order defines the positions used for checks, for FREE_SE_LIST and in the
		// broadcast.
		mMusicList = new MusicList(mContext, SoundType.SE).getAll();
		mSePlayer = new PreviewPlayer(mContext);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mAdapter = new DialogSESelectorAdapter(mContext, R.layout.dialog_listview_selectmusic_item_check, mMusicList, seqs, item, mSePlayer);

		View dialogView = inflater.inflate(R.layout.dialog_listview_selectmusic, null);
		lvSelectMusic = (ListView) dialogView.findViewById(R.id.listView1);
		lvSelectMusic.setAdapter(mAdapter);
		// Without this, focusable children such as a row's volume bar would keep row clicks from
		// reaching the item click listener.
		lvSelectMusic.setItemsCanFocus(false);
		lvSelectMusic.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The item's sounds start checked, with their volumes on the list's Music objects.
		for (Music se : item.getSe()) {
			// Matching is by seq, not position. A sound of the item that is missing from the list
			// is ignored.
			for (int i = 0; i < mMusicList.size(); i++) {
				if (mMusicList.get(i).getSeq() == se.getSeq()) {
					mMusicList.get(i).setVolume(se.getVolume());
					lvSelectMusic.setItemChecked(i, true);
				}
			}
		}
		lvSelectMusic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView has already toggled this row's check when the listener runs, so
				// isItemChecked gives the new state.
				Music music = mMusicList.get(position);
				// FREE_SE_LIST holds one-based positions, as in DialogSESelectorAdapter.
				if (!MyAppApplication.isPremium() && !AppConfig.getInstance().FREE_SE_LIST.contains(position + 1)) {
					// This undoes the toggle the list just made, so a locked sound never stays
					// checked.
					lvSelectMusic.setItemChecked(position, false);
					Intent upgradeIntent = new Intent(mContext, PremiumUpgradeActivity.class);
					// NEW_TASK is required because mContext may not be an Activity.
					upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(upgradeIntent);
				} else if (lvSelectMusic.isItemChecked(position)) {
					// The adapter tracks sounds by seq, while the player tracks them by raw
					// resource id.
					mAdapter.addSelectedPosition(music.getSeq());
					mSePlayer.add(music.getId());
					// The whole list is passed, so each previewed sound takes the volume stored on
					// its own Music.
					mSePlayer.setVolume(mMusicList);
					// The service SE is muted while previewing. restoreVolume is called on confirm,
					// cancel and back.
					if (PlayActivity.mpService != null)
						PlayActivity.mpService.setMute(SoundType.SE);
					mSePlayer.play();
				} else {
					mAdapter.removeSelectedPosition(music.getSeq());
					mSePlayer.remove(music.getId());
				}
				// Redraws the rows so each volume bar follows its check.
				mAdapter.notifyDataSetChanged();
			}
		});

		adSelectMusic = new AlertDialog.Builder(activity)
		.setView(dialogView)
		.setTitle(R.string.activity_setting_item_title_se)
		.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Preview playback is released and the service volume restored before the selection is
			// broadcast.
			release();

			// Positions in the SE list and their volumes, parallel and in list order.
			ArrayList<Integer> checkedItems = new ArrayList<Integer>();
			ArrayList<Integer> checkedItemsVolume = new ArrayList<Integer>();
			for (int i = 0; i < mMusicList.size(); i++) {
				if (lvSelectMusic.isItemChecked(i)) {
					// For example, checked rows 0 and 3 with volumes 50 and 80 send [0, 3] and
					// [50, 80]. These are list positions, not seqs.
					checkedItems.add(i);
					checkedItemsVolume.add(mMusicList.get(i).getVolume());
				}
			}

			Intent updateIntent = new Intent();
			LocalBroadcastManager lm = null;
			// isDetail picks both the action and the context for LocalBroadcastManager, so only
			// receivers of the matching action get the selection.
			if (isDetail) {
				updateIntent.setAction("com.renravo.sleepapp.SELECTED_DETAIL_SE");
				lm = LocalBroadcastManager.getInstance(mContext);
			} else {
				updateIntent.setAction("com.renravo.sleepapp.SELECTED_SE");
				lm = LocalBroadcastManager.getInstance(activity);
			}
			updateIntent.putIntegerArrayListExtra("com.renravo.sleepapp.SELECTED_SE_ITEMS", checkedItems);
			updateIntent.putIntegerArrayListExtra("com.renravo.sleepapp.SELECTED_SE_ITEMS_VOLUME", checkedItemsVolume);
			lm.sendBroadcast(updateIntent);
		}})
		.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			release();
		}})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			release();
		}})
		.setCancelable(true)
		.show();
	}

	/**
	 * This returns false when no dialog was built.
	 */
	public boolean isShowing() {
		if (adSelectMusic != null) {
			return adSelectMusic.isShowing();
		}
		return false;
	}

	/**
	 * When PlayActivity holds no service, only the preview player is released.
	 */
	private void release() {
		mSePlayer.release();
		if (PlayActivity.mpService != null)
			PlayActivity.mpService.restoreVolume();
	}
}
