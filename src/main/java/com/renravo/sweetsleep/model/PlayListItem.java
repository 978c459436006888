/*
 * Serializable settings for one playlist: a title, a play-all flag, a play time, a BGM list and an
 * SE list each with its own integer volume, and a checked flag. Beyond plain accessors it derives
 * three display strings: the play time divided by 60, the first BGM title, and all SE titles
 * joined by commas.
 */
package com.renravo.sweetsleep.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayListItem implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while this class's structure keeps matching
     * them.
     */
    private static final long serialVersionUID = 3391706176984584046L;

    private int id;
    private String title;
    private boolean isPlayAll = false;
    private int playTime = 0;

    private ArrayList<Music> bgm;
    /**
     * Defaults differ per list: BGM starts at 7, SE at 3; no range is enforced by the setters.
     */
    private int bgmVolume = 7;

    private ArrayList<Music> se;
    private int seVolume = 3;

    private boolean isChecked = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isPlayAll() {
        return isPlayAll;
    }

    public void setPlayAll(boolean isPlayAll) {
        this.isPlayAll = isPlayAll;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPlayTime() {
        return playTime;
    }

    /**
     * Integer division truncates: 150 gives "2", 59 gives "0", and zero or negative values give
     * "0".
     */
    public String getPlayTimeText() {
        return playTime > 0 ? Integer.toString(playTime / 60) : "0";
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public ArrayList<Music> getBgm() {
        return bgm;
    }

    public void setBgm(ArrayList<Music> bgm) {
        this.bgm = bgm;
    }

    public int getBgmVolume() {
        return bgmVolume;
    }

    public void setBgmVolume(int bgmVolume) {
        this.bgmVolume = bgmVolume;
    }

    public ArrayList<Music> getSe() {
        return se;
    }

    public void setSe(ArrayList<Music> se) {
        this.se = se;
    }


    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getBgmTitle() {
        // Only the first BGM entry is shown; a null or empty list yields an empty string.
        return bgm != null && bgm.size() > 0 ? bgm.get(0).getTitle() : "";
    }

    public String getSeTitle() {
        // Expects se to be non-null; each title is prefixed with a comma, so titles "a","b" build
        // ",a,b".
        String result = "";
        for (int i = 0; i < se.size(); i++) {
            result += "," + se.get(i).getTitle();
        }
        // Drops the leading comma, turning ",a,b" into "a,b"; an empty list stays "".
        if (result.length() > 0) {
            result = result.substring(1);
        }
        return result;
    }

    public int getSeVolume() {
        return seVolume;
    }

    public void setSeVolume(int seVolume) {
        this.seVolume = seVolume;
    }
}
