/*
 * Renders play list entries as rows showing a title, the background music title joined with any
 * sound effect titles, and a play time. It also keeps a map of checked row positions for
 * selection. Each row's settings button serializes its PlayListItem to JSON and starts the detail
 * activity for a result. The context passed in must be an Activity, because both inflation and the
 * activity launch cast to it.
 */
package com.renravo.sweetsleep.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.activity.PlayListDetailActivity;
import com.renravo.sweetsleep.controller.PlayList;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.util.json.JSONSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PlayListAdapter extends ArrayAdapter<PlayListItem>{
	private Context mContext;
	/**
	 * Maps positions to checked flags, and a position missing from the map reads as unchecked.
	 */
	private HashMap<Integer, Boolean> mSelection = new HashMap<>();
	private PlayList mPlayList;
	private Animation animAlpha;	

	public PlayListAdapter(Context context, int resource,
			int textViewResourceId, ArrayList<PlayListItem> items, PlayList playList) {
		super(context, resource, textViewResourceId, items);
		mContext = context;
		mPlayList = playList;
	}

	public PlayListAdapter(Context context, ArrayList<PlayListItem> objects, PlayList playList) {
		super(context, 0, objects);
		mContext = context;
		mPlayList = playList;
	}

	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		return result == null ? false : result;
	}

	/**
	 * Returns the map's live key view, which also includes positions stored as false.
	 * clearSelection swaps in a new map, so a set obtained earlier keeps the old keys.
	 */
	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		mSelection = new HashMap<Integer, Boolean>();
		notifyDataSetChanged();
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.play_list_item, null);
		}
		
		// The animation is loaded once and shared by every row's button.
		if( animAlpha == null ) {
			animAlpha = AnimationUtils.loadAnimation(mContext, R.anim.anim_alpha);
		}
		
		PlayListItem item = getItem(position);
		String bgmTitle = "";

		TextView textViewTitle = (TextView) convertView.findViewById( R.id.play_list_item_settingTitleTextView );
		if( !item.getTitle().isEmpty() ) {
			textViewTitle.setText( item.getTitle() );
		} else {
			// Untitled items fall back to a fixed label followed by the zero-based position, so
			// the third row ends in 2.
			textViewTitle.setText( "재생 목록 "+position );
		}

		if( item.isPlayAll() ){
			bgmTitle = mContext.getString( R.string.activity_text_playAll );
		} else {
			bgmTitle = item.getBgmTitle();				
		}

		TextView textViewMusiceTitle = (TextView) convertView.findViewById( R.id.play_list_item_musicTitleTextView );
		// Sound effect titles are fetched from the PlayList by item id. When there are any, they
		// follow the music title after a comma, so Rain and Wind become Rain,Wind.
		String seTitle = mPlayList.getSoundEffecTitles(item.getId());

		if( !seTitle.isEmpty() ) {
			textViewMusiceTitle.setText( bgmTitle+","+seTitle );
		} else {
			textViewMusiceTitle.setText( bgmTitle );
		}

		TextView textViewPlayTimeTitle = (TextView) convertView.findViewById( R.id.play_list_item_play_time );

		//0일경우는 반복 재생에 해당한다
		if("0".equals(item.getPlayTimeText())){
			textViewPlayTimeTitle.setText( mContext.getResources().getString( R.string.activity_loop_playBack ));
		} else {
			// Any other value is shown as minutes, for example 30 followed by the minute string.
			textViewPlayTimeTitle.setText( item.getPlayTimeText()+mContext.getResources().getString( R.string.activity_minute ));
		}

		final ImageButton itemButton = (ImageButton)convertView.findViewById(R.id.btnSetting);
		// The position is stored on the button and read back at click time, so the handler uses
		// the row's latest position even after the view is recycled.
		itemButton.setTag(position);
		itemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.startAnimation(animAlpha);
				
				final int pos = (int)v.getTag();	     
				PlayListItem item = getItem(pos);
				String json = new JSONSerializer().serialize( item  );				
				Intent i = new Intent( getContext(), PlayListDetailActivity.class );
				// The item travels as a JSON string under this extra key, and request code 0 sends
				// the result back to the hosting activity's onActivityResult.
				i.putExtra( "com.renravo.sleepapp.playlist_item_json", json );
				((Activity)mContext).startActivityForResult( i , 0);
			}
		});
		return convertView;
	}
}
