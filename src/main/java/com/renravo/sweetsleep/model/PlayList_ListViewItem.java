/*
 * Immutable row model for a playlist list view: a layout type, an item type string, a title, a
 * text value, an explanation and a seek bar value, all set once in the constructor and only read
 * afterwards.
 */
package com.renravo.sweetsleep.model;

public class PlayList_ListViewItem {
    private String mItemType;
    private String mTitle;
    private String mTextView;
    private String mExplain;
    /**
     * Boxed, but the constructor takes a primitive float, so rows built here never hold null.
     */
    private Float mSeekBar;
    private int mLayoutType;

    public PlayList_ListViewItem(
            final int aType, final String type, final String title, final String textView, final String explain, final float seekbar
    ) {
        mLayoutType = aType;
        mItemType = type;
        mTitle = title;
        mTextView = textView;
        mExplain = explain;
        mSeekBar = seekbar;
    }

    public int getLayoutType() {
        return mLayoutType;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTextView() {
        return mTextView;
    }

    public String getExplain() {
        return mExplain;
    }

    public Float getSeekBar() {
        return mSeekBar;
    }
}
