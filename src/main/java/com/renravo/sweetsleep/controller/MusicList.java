/*
 * Loads the Music entries of one sound type through PlayListDao when constructed, then serves
 * titles, entries and position lookups. For BGM the title array gets an extra first entry for
 * playing everything. A position in that array is therefore one higher than the same track's index
 * in the list. For SE the two positions match.
 */
package com.renravo.sweetsleep.controller;

import android.content.Context;

import com.renravo.sweetsleep.R;
import com.renravo.sweetsleep.data.PlayListDao;
import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.model.SoundType;

import java.util.ArrayList;

public class MusicList {

    private ArrayList<Music> mMusicList;
    private SoundType mSoundType;
    private Context mContext;

    public MusicList(Context context, SoundType type) {

        PlayListDao playListDao = new PlayListDao(context);
        mMusicList = playListDao.getMusicList(type);
        mSoundType = type;
        mContext = context;
    }

    public String[] getTitles() {

        String[] arrMusicListTitle = null;

        if (SoundType.BGM == mSoundType) {
            // BGMの場合はすべて再生を先頭に追加する
            arrMusicListTitle = new String[mMusicList.size() + 1];
            arrMusicListTitle[0] = mContext.getResources().getString(R.string.activity_text_playAll);
            for(int i = 0; i < mMusicList.size(); i++) {
                arrMusicListTitle[i+1] = mMusicList.get(i).getTitle();
            }
        } else if (SoundType.SE == mSoundType){
            arrMusicListTitle = new String[mMusicList.size()];
            for(int i = 0; i < mMusicList.size(); i++) {
                arrMusicListTitle[i] = mMusicList.get(i).getTitle();
            }
        }
        // For a type other than BGM or SE, the result stays null.
        return arrMusicListTitle;
    }

    public Music get(int id) {
        // The argument is a list position, not a Music id.
        return mMusicList.get(id);
    }

    public ArrayList<Music> getAll() {
        return mMusicList;
    }

    public String getTitle(int id) {
        return mMusicList.get(id).getTitle();
    }

    public int getIndexByFileName(String fileName) {

        int size = mMusicList.size();
        for (int i = 0; i < size; i++) {
            // File names are compared ignoring case. The first match wins, and -1 means no entry
            // matched.
            if (mMusicList.get(i).getFileName().equalsIgnoreCase(fileName)) {
                return i;
            }
        }
        return -1;
    }
}
