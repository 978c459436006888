/*
 * Loads an ordered map from integer keys to display texts through PlayListDao and serves both a
 * text lookup and key and value arrays. Because LinkedHashMap keeps insertion order, the two
 * arrays line up position by position.
 */
package com.renravo.sweetsleep.controller;

import android.content.Context;

import com.renravo.sweetsleep.data.PlayListDao;

import java.util.LinkedHashMap;

public class PlayTime {

    LinkedHashMap<Integer, String> mPlayTimes;

    public PlayTime (Context context) {

        PlayListDao playListDao = new PlayListDao(context);
        this.mPlayTimes = playListDao.getPlayTimeList();
    }

    public String getPlayTimeText(int id) {
        // The id must be a key of the map.
        return mPlayTimes.get(id).toString();
    }


    public Integer[] getPlayTimeKeys() {
        return mPlayTimes.keySet().toArray(new Integer[0]);
    }

    public CharSequence[] getPlayTimeValues() {
        return mPlayTimes.values().toArray(new CharSequence[0]);
    }
}
