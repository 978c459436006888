/*
 * Holds the play list items read by PlayListDao, either the saved list or the default one. init
 * must run after construction to give each item's music its ids, titles and SE volumes from the
 * master music lists. Both init and setAllBGM reload mMusicList, which the id, music and seq
 * lookups search. Those lookups therefore use whichever sound type was loaded last. Items marked
 * play-all get every BGM track for premium users, and otherwise only the tracks whose seq is in
 * the free list from AppConfig. add, modify and remove change mPlayListItem by item id.
 */
package com.renravo.sweetsleep.controller;

import android.content.Context;

import com.renravo.sweetsleep.AppConfig;
import com.renravo.sweetsleep.MyAppApplication;
import com.renravo.sweetsleep.data.PlayListDao;
import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.model.PlayListItem;
import com.renravo.sweetsleep.model.SoundType;

import java.io.IOException;
import java.util.ArrayList;

public class PlayList {

    private ArrayList<PlayListItem> mPlayListItem;
    /**
     * The master list of the sound type loaded most recently. It stays null until init runs on a
     * non-empty list or setAllBGM runs.
     */
    private ArrayList<Music> mMusicList;
    private PlayListDao playListDao;

    private Context mContext;

    public PlayList(Context c) throws IOException{
        this.mContext = c;
        playListDao = new PlayListDao(mContext);
        this.mPlayListItem = playListDao.getPlayList();
        // The DAO returns null when the file cannot be read.
        if (mPlayListItem == null) throw new IOException("play list could not be read");
    }

    public PlayList(Context c, Boolean isLoadDefault) throws IOException{
        this.mContext = c;
        playListDao = new PlayListDao(mContext);
        if (isLoadDefault) {
            this.mPlayListItem = playListDao.getDefaultPlayList();
        } else {
            this.mPlayListItem = playListDao.getPlayList();
        }
        if (mPlayListItem == null) throw new IOException("play list could not be read");
    }

    public void init() {
        // An empty play list skips every lookup, so mMusicList stays null.
        if (mPlayListItem.size()!=0) {

            PlayListDao musicDAO = new PlayListDao(mContext);

            // BGM
            mMusicList = musicDAO.getMusicList(SoundType.BGM);
            for(PlayListItem ps: mPlayListItem) {

                if (ps.isPlayAll()) {
                    if (MyAppApplication.isPremium()) {
                        ps.setBgm(mMusicList);
                    } else {
                        ArrayList<Music> freeMusicList = new ArrayList<>();
                        // Entries are matched by their seq value, not by their position in the BGM
                        // list.
                        for (int seq : AppConfig.getInstance().FREE_BGM_LIST) {
                            freeMusicList.add(getMusicBySeq(seq));
                        }
                        ps.setBgm(freeMusicList);
                    }
                }

                if(ps.getBgm()!=null && ps.getBgm().size()>0) {
                    for(Music music: ps.getBgm()) {
                        // The file name links a stored entry to the master list. A name that is
                        // not found gets id 0.
                        music.setId(getMusicId(music.getFileName()));
                        // A name missing from the master list keeps its stored title.
                        Music known = getMusic(music.getId());
                        if (known != null) music.setTitle(known.getTitle());
                    }
                }
            }

            // SE
            mMusicList = musicDAO.getMusicList(SoundType.SE);
            for(PlayListItem ps: mPlayListItem) {
                if(ps.getSe()!=null && ps.getSe().size()>0) {
                    for(Music music: ps.getSe()) {
                        music.setId(getMusicId(music.getFileName()));
                        Music known = getMusic(music.getId());
                        if (known != null) {
                            music.setTitle(known.getTitle());
                            music.setIconType(known.getIconType());
                        }
                        // Every SE in an item takes that item's single SE volume.
                        music.setVolume(ps.getSeVolume());
                    }
                }
            }
        }
    }

    public void setAllBGM(PlayListItem playListItem) {

        PlayListDao musicDAO = new PlayListDao(mContext);

        // BGM
        mMusicList = musicDAO.getMusicList(SoundType.BGM);

        if (playListItem.isPlayAll()) {
            if(MyAppApplication.isPremium()) {
                playListItem.setBgm(mMusicList);
            } else {
                ArrayList<Music> freeMusicList = new ArrayList<>();
                for(int seq:AppConfig.getInstance().FREE_BGM_LIST) {
                    freeMusicList.add(getMusicBySeq(seq));
                }
                playListItem.setBgm(freeMusicList);
            }
        }

        // Unlike init, only the ids are refreshed here. Titles keep whatever the item already
        // held.
        if(playListItem.getBgm()!=null && playListItem.getBgm().size()>0) {
            for(Music music: playListItem.getBgm()) {
                music.setId(getMusicId(music.getFileName()));
            }
        }
    }

    /**
     * A String argument selects this name lookup and an Integer selects the position lookup below.
     * Names are compared ignoring case, and 0 is returned when none matches.
     */
    public int getMusicId(String fileName) {

        for(Music music: mMusicList) {
            if (music.getFileName().equalsIgnoreCase(fileName)) {
                return music.getId();
            }
        }
        return 0;
    }

    /**
     * The argument is a list position. -1 is returned when the list is null or empty.
     */
    public int getMusicId(Integer id) {
        if (mMusicList != null && mMusicList.size() > 0) {
            return mMusicList.get(id).getId();
        }
        return -1;
    }

    /**
     * Returns the first entry whose id matches, or null.
     */
    public Music getMusic(Integer id) {

        for(Music music: mMusicList) {
            if (music.getId() == id) {
                return music;
            }
        }
        return null;
    }

    public Music getMusicBySeq(Integer seq) {

        for(Music music: mMusicList) {
            if (music.getSeq() == seq) {
                return music;
            }
        }
        return null;
    }

    public ArrayList<PlayListItem> getPlayList() {
        return this.mPlayListItem;
    }

    public PlayListItem getPlayListItem(int id) {

        // -1 selects the first item, which requires the list to be non-empty.
        if(id==-1) {
            return mPlayListItem.get(0);
        } else {
            for (PlayListItem ps : mPlayListItem) {
                if (ps.getId() == id) {
                    return ps;
                }
            }
        }
        return null;
    }

    public String getSoundEffecTitles(int id) {

        PlayListItem ps = getPlayListItem(id);
        // For example, SE titles Rain and Wind give "Rain, Wind". An unknown item, or one with no
        // SE list, gives an empty string.
        String info = "";

        if (ps!=null && ps.getSe()!=null) {

            int size = ps.getSe().size();
            for(int i = 0; i < size; i++) {
                info += ps.getSe().get(i).getTitle();
                if (i < size-1) {
                    info += ", ";
                }
            }

            return info;
        }
        return "";
    }

    public void add(PlayListItem playListItem) {

        // The new id is one more than the largest existing id, so an empty list starts at 1. For
        // example, ids 1, 4 and 2 give 5.
        int id = 0;
        for(PlayListItem ps:mPlayListItem) {
            if (id < ps.getId()) {
                id = ps.getId();
            }
        }
        playListItem.setId(id + 1);
        mPlayListItem.add(playListItem);
    }

    public void modify(PlayListItem playListItem) {

        int size = mPlayListItem.size();

        for(int i=0; i<size; i++) {
            if(mPlayListItem.get(i).getId()==playListItem.getId()) {
                // Each item with the same id is replaced in place, keeping its position.
                mPlayListItem.set(i, playListItem);
            }
        }
    }

    public void remove(int id) {
        for(int i=0; i<mPlayListItem.size(); i++) {
            if(mPlayListItem.get(i).getId()==id) {
                mPlayListItem.remove(i);
            }
        }
    }
}
