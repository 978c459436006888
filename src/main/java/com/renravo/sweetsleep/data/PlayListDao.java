/*
 * Loads and stores the app's play list and its sound catalogues as JSON, using FileIO for storage
 * and JSONSerializer for conversion. The file names come from string resources read in the
 * constructor. A play list saved in storage takes precedence over the preset copy in assets.
 * getDefaultPlayList reads the preset directly, and resetPlayList copies it over the saved file.
 * getMusicList reads the background-music or sound-effect catalogue from assets and fills in each
 * entry's raw resource id from its file name; getPlayTimeList pairs two resource arrays into an
 * ordered map.
 */
package com.renravo.sweetsleep.data;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.model.SoundType;
import com.renravo.sweetsleep.util.file.FileIO;
import com.renravo.sweetsleep.util.json.JSONSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PlayListDao {
	
	private Context mContext;
	/**
	 * These names live in string resources, so renaming a file means editing the resources rather
	 * than this class.
	 */
	private String PLAY_LIST_FILENAME;
	private String PRESET_PLAY_LIST_FILENAME;
	private String BGM_LIST_FILENAME;
	private String SE_LIST_FILENAME;
	
	public PlayListDao(Context c) {
		
		this.mContext = c;
		this.PLAY_LIST_FILENAME = mContext.getString(R.string.play_list_filename);
		this.PRESET_PLAY_LIST_FILENAME = mContext.getString(R.string.preset_play_list_filename);
		this.BGM_LIST_FILENAME = mContext.getString(R.string.bgm_list_filename);
		this.SE_LIST_FILENAME = mContext.getString(R.string.se_list_filename);
	}
	
	// getPlayList
	public ArrayList<PlayListItem> getPlayList() {

		JSONSerializer json = new JSONSerializer();
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// PlayListItem objects rather than untyped maps.
		Type type = new TypeToken<ArrayList<PlayListItem>>(){}.getType();
		String jsonString;
		FileIO file = new FileIO(mContext);
		
		// 기존에 저장된 파일이 있으면 그것을 리턴하고,
		if (file.isExists(PLAY_LIST_FILENAME)) {
			jsonString = file.load(PLAY_LIST_FILENAME);
		} else {	// 없으면 assets 에 있는 기본파일을 불러옴
			jsonString = file.loadFromAssets(PRESET_PLAY_LIST_FILENAME);
		}
		
		return json.deserialize(jsonString, type);
	}
	
	// getDefaultPlayList
	public ArrayList<PlayListItem> getDefaultPlayList() {
		JSONSerializer json = new JSONSerializer();
		Type type = new TypeToken<ArrayList<PlayListItem>>(){}.getType();
		FileIO file = new FileIO(mContext);
		String jsonString = file.loadFromAssets(PRESET_PLAY_LIST_FILENAME);
		return json.deserialize(jsonString, type);
	}
	
	// resetPlayList
	public void resetPlayList() {
		FileIO file = new FileIO(mContext);
		String jsonString = file.loadFromAssets(PRESET_PLAY_LIST_FILENAME);
		// The preset text is written unchanged, so the next getPlayList returns the preset
		// contents.
		file.save(jsonString, PLAY_LIST_FILENAME);
	}
	
	//savePlayList
	public void savePlayList(ArrayList<PlayListItem> playList) {
		JSONSerializer json = new JSONSerializer();
		FileIO file = new FileIO(mContext);
		file.save(json.serialize(playList), PLAY_LIST_FILENAME);
	}
	
	// getMusicList
	public ArrayList<Music> getMusicList(SoundType type) {
		
		JSONSerializer json = new JSONSerializer();
		String filename;
		// Any value other than BGM, null included, selects the sound-effect catalogue.
		if (SoundType.BGM == type)
			filename = BGM_LIST_FILENAME;
		else 
			filename = SE_LIST_FILENAME;
		FileIO file = new FileIO(mContext);
		
		Type listType = new TypeToken<ArrayList<Music>>(){}.getType();
		ArrayList<Music> musicList = json.deserialize(file.loadFromAssets(filename), listType);
		for (int i=0;i<musicList.size(); i++) {
			// getIdentifier looks the file name up as a raw resource in this package; it returns 0
			// when no resource has that name, and that 0 is stored as the id.
			musicList.get(i).setId(
					mContext.getResources().getIdentifier(
							musicList.get(i).getFileName(),
							"raw",
							mContext.getPackageName()));
		}
		
		return musicList;
	}
	
	/**
	 * 플레이 타임 리스트를 리턴한다.
	 */
	public LinkedHashMap<Integer, String> getPlayTimeList() {
		// Keys and names are matched by index, and the map keeps resource order. A repeated key
		// keeps its first position but takes the later name, and a names array shorter than the
		// keys array throws during the loop.
		int[] list_id = mContext.getResources().getIntArray(R.array.playtimes_keys);
		String[] list_name = mContext.getResources().getStringArray(R.array.playtimes_values);
		LinkedHashMap<Integer, String> playTimeList = new LinkedHashMap<Integer, String>();
		int size = list_id.length;
		for(int i=0;i<size;i++) {
			playTimeList.put(list_id[i], list_name[i]);
		}
		return playTimeList;
	}
}
