package com.renravo.sweetsleep.model;

import java.io.Serializable;

/**
 * One BGM track or sound effect as listed in the JSON assets. The id is the raw resource id and is
 * resolved at run time from fileName.
 */
public class Music implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private int seq;
    private String title;
    private String fileName;
    private String iconType;
    private int volume;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
