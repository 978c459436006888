/*
 * Adapts Music entries into rows of a multi-select sound-effect dialog, each with a title, icon,
 * lock image, check box and volume seek bar. The caller's selection list holds Music seq values
 * and is edited through addSelectedPosition and removeSelectedPosition. getView enables a row's
 * seek bar only when that row's seq is in the list. Dragging a bar writes the volume into the
 * shared Music list and pushes the whole list to the preview player, and playback starts again
 * when the drag ends if the player is idle.
 */
package com.renravo.sweetsleep.adapter;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renravo.sweetsleep.AppConfig;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.controller.CustomSeekBar;
import com.renravo.sweetsleep.controller.PreviewPlayer;
import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.util.CommonUtil;

import java.util.ArrayList;

public class DialogSESelectorAdapter extends ArrayAdapter<Music> {
	private Context mContext;
	private AudioManager audioManager = null;
	private int layoutResourceId;
	private ArrayList<Music> mMusic;
	/**
	 * This list is held by reference from the caller. Its entries are compared with Music.getSeq,
	 * not with list indexes.
	 */
	private ArrayList<Integer> mSelectedPosition;
	private PreviewPlayer mSePlayer;

	public DialogSESelectorAdapter(Context context, int layoutResourceId, 
			ArrayList<Music> data, 
			ArrayList<Integer> selectedPosition, 
			PlayListItem item, 
			PreviewPlayer sePlayer ) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		mContext = context;
		mMusic = data;
		mSelectedPosition = selectedPosition;
		mSePlayer = sePlayer;
	}

	@Override
	public Music getItem(int i) {
		return mMusic.get(i);
	}

	public ArrayList<Music> getItems() {
		return mMusic;
	}

	public void addSelectedPosition(int seq){
		mSelectedPosition.add( seq );
	}

	public void removeSelectedPosition(int seq){
		// Removes only the first entry equal to seq, and an absent seq leaves the list unchanged.
		// Removal goes by index i, so the int argument is never treated as a value to remove.
		for(int i=0; i<mSelectedPosition.size();i++){
			if( mSelectedPosition.get(i).intValue() == seq){
				mSelectedPosition.remove(i);
				break;
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if(row == null) {
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE));
			row = inflater.inflate(layoutResourceId, parent, false);
			row.setTag(R.id.textViewItem, row.findViewById(R.id.textViewItem));
			row.setTag(R.id.ivItemIcon, row.findViewById(R.id.ivItemIcon));
			row.setTag(R.id.ivLock, row.findViewById(R.id.ivLock));
			row.setTag(R.id.sbDialogVolume, row.findViewById(R.id.sbDialogVolume));
		}

		Music item = mMusic.get(position);
		TextView textViewTitle = (TextView)row.getTag(R.id.textViewItem);
		ImageView imageViewIcon = (ImageView)row.getTag(R.id.ivItemIcon);
		ImageView imageViewLock = (ImageView)row.getTag(R.id.ivLock);
		CustomSeekBar dialogVolume =(CustomSeekBar)row.getTag(R.id.sbDialogVolume);

		textViewTitle.setText(item.getTitle());

		if(dialogVolume != null ){
			// The bar's maximum is the music stream's maximum volume, so progress maps directly
			// onto stream volume steps. The bar starts disabled and is enabled below only for
			// selected rows.
			audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			int maxValue = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			dialogVolume.setMax( maxValue );
			dialogVolume.setEnabled(false);
			// A new listener is attached on every call, so a recycled row's bar writes to the
			// Music at its current position.
			dialogVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(mSePlayer != null && !mSePlayer.isPlaying()) {
						mSePlayer.play();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {									
					// Stores the volume on this row's Music, then sends the whole list so the
					// player can apply each entry's volume.
					mMusic.get(position).setVolume( progress );					
					
					if( mSePlayer != null ) {
						mSePlayer.setVolume( mMusic );						
					}					
				}
			});	

			// This runs after the listener is attached, so any change in progress here also
			// triggers onProgressChanged with the stored volume.
			dialogVolume.setProgress(mMusic.get(position).getVolume());
			
			if( mSelectedPosition != null ) {
				for( int i=0;i<mSelectedPosition.size();i++){
					if( mSelectedPosition.get(i).intValue() == mMusic.get(position).getSeq()) {
						dialogVolume.setEnabled(true);
						break;
					}
				}
			}
		}


		if(imageViewIcon != null ){
			imageViewIcon.setImageResource(CommonUtil.getIconResourceId(item.getIconType()));
		}
		
				
		if( !MyAppApplication.isPremium()) {
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.check);
			// Uses one-based numbers like the BGM list, so position 3 is checked as 4. Locked rows
			// hide both the check box and the volume bar.
			if( AppConfig.getInstance().FREE_SE_LIST.contains( position + 1 )) {
				textViewTitle.setTextColor(Color.argb(255, 99, 99, 99));

				checkBox.setVisibility(View.VISIBLE);
				imageViewLock.setVisibility(View.GONE);
				dialogVolume.setVisibility(View.VISIBLE);

			} else {
				textViewTitle.setTextColor(Color.argb(255, 157, 155, 154));

				checkBox.setVisibility(View.GONE);
				imageViewLock.setVisibility(View.VISIBLE);
				dialogVolume.setVisibility(View.GONE);

			}

		}

		return row;
	}
}
