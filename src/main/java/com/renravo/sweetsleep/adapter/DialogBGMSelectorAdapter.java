/*
 * Adapts a list of Music entries into rows of a single-choice dialog for background music. When a
 * row is first inflated, its child views are cached as keyed tags. getView then fills in the
 * title. For non-premium users it also greys out and locks any entry whose one-based position is
 * not in the free list.
 */
package com.renravo.sweetsleep.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renravo.sweetsleep.AppConfig;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.model.Music;

import java.util.ArrayList;

public class DialogBGMSelectorAdapter extends ArrayAdapter<Music> {
	private Context mContext;
	private int layoutResourceId;
	/**
	 * This is the same list handed to ArrayAdapter, and getItem and getView read it directly by
	 * index.
	 */
	private ArrayList<Music> mMusic;
	
	
	public DialogBGMSelectorAdapter(Context context, int layoutResourceId, ArrayList<Music> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		mContext = context;
		mMusic = data;
	}
	
	@Override
	public Music getItem(int i) {
		return mMusic.get(i);
	}

	public ArrayList<Music> getItems() {
		return mMusic;
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		if(row == null) {
			LayoutInflater inflater = ((LayoutInflater)mContext.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE));
			row = inflater.inflate(layoutResourceId, parent, false);
			// Each child view is stored as a tag keyed by its own id, so a recycled row skips the
			// lookups. The icon and seek bar tags are cached but not read here.
			row.setTag(R.id.textViewItem, row.findViewById(R.id.textViewItem));
			row.setTag(R.id.ivItemIcon, row.findViewById(R.id.ivItemIcon));
			row.setTag(R.id.ivLock, row.findViewById(R.id.ivLock));
			row.setTag(R.id.sbDialogVolume, row.findViewById(R.id.sbDialogVolume));
		}

		Music item = mMusic.get(position);
		TextView textViewTitle = (TextView)row.getTag(R.id.textViewItem);
		ImageView imageViewLock = (ImageView)row.getTag(R.id.ivLock);

		textViewTitle.setText(item.getTitle());

		if( !MyAppApplication.isPremium()) {
			// The radio button is looked up on every call rather than cached, and it is only
			// changed for non-premium users.
			RadioButton checkBox = (RadioButton) row.findViewById(R.id.check);
			// The free list holds one-based numbers, so position 0 is checked as 1.
			if( AppConfig.getInstance().FREE_BGM_LIST.contains( position + 1 )) {
				textViewTitle.setTextColor(Color.argb(255, 99, 99, 99));

				checkBox.setVisibility(View.VISIBLE);
				imageViewLock.setVisibility(View.GONE);


			} else {
				textViewTitle.setTextColor(Color.argb(255, 157, 155, 154));

				checkBox.setVisibility(View.INVISIBLE);
				imageViewLock.setVisibility(View.VISIBLE);
			}
		}

		return row;
	}
}
