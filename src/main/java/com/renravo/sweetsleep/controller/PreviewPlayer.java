/*
 * Plays several sounds together for preview, with one IMediaPlayer per music id, each built from a
 * resource URI under RES_PREFIX. mMusicIds and mPlayer are parallel lists: add and remove keep
 * index i in one matched to index i in the other, and setVolume(ArrayList) relies on that. add
 * ignores an id that is already present. play and stop touch only players that report themselves
 * initialized.
 */
package com.renravo.sweetsleep.controller;

import android.content.Context;
import android.net.Uri;

import com.renravo.sweetsleep.model.Music;
import com.renravo.sweetsleep.player.IMediaPlayer;
import com.renravo.sweetsleep.player.PlayerFactory;

import java.io.IOException;
import java.util.ArrayList;

public class PreviewPlayer {

    ArrayList<IMediaPlayer> mPlayer = new ArrayList<>();
    ArrayList<Integer> mMusicIds = new ArrayList<>();
    Context mContext;
    public static final String RES_PREFIX = "android.resource://com.renravo.sweetsleep/";

	public PreviewPlayer(Context context) {
		this.mContext = context;
	}

	public boolean isPlaying() {
		for(int i=0; i<mPlayer.size(); i++) {
			if(mPlayer.get(i)!=null && mPlayer.get(i).isPlaying()) {
				return true;
			}
		}
		return false;
	}

	public void add(int musicId) {
        boolean isAdded = false;
        for(int i=0; i<mMusicIds.size(); i++) {
            // The Integer is unboxed here, so ids are compared by value.
            if(mMusicIds.get(i)==musicId) {
                isAdded=true;
            }
        }

        if (!isAdded) {
            mMusicIds.add(musicId);
            IMediaPlayer player = PlayerFactory.createPlayer(mContext.getApplicationContext());
            // Even when setting the source throws, the player is still added below, so both lists
            // keep the same length.
            try {
                player.setDataSource(Uri.parse(RES_PREFIX + musicId).toString());
                player.setNextDataSource(Uri.parse(RES_PREFIX + musicId).toString());
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            }
            // New players start at half volume until setVolume is called.
            player.setVolume(0.5f, 0.5f);
            mPlayer.add(player);
        }
	}

    public void remove(int musicId) {
        for(int i=0; i<mMusicIds.size(); i++) {
            if(mMusicIds.get(i)==musicId) {
                // With an int argument, ArrayList.remove removes by index, not by value. The
                // player at the same index is released before it is dropped.
                mMusicIds.remove(i);
                mPlayer.get(i).release();
                mPlayer.remove(i);
                break;
            }
        }
    }

	public void play() {
		for(int i=0; i<mPlayer.size(); i++) {
			if(mPlayer.get(i)!=null && mPlayer.get(i).isInitialized()) {
				mPlayer.get(i).start();
			}
		}
	}

	public void stop() {
		for(int i=0; i<mPlayer.size(); i++) {
			if(mPlayer.get(i)!=null && mPlayer.get(i).isInitialized()) {
				mPlayer.get(i).stop();
			}
		}
	}

    public void setVolume(int progress) {
        // For example, progress 15 gives (15 / 1.5) × 0.1 = 1.0, which is full volume, and
        // progress 6 gives 0.4.
        float volume = ((float)progress / 1.5f) * 0.1f;
        for(int i=0; i<mPlayer.size(); i++) {
            if(mPlayer.get(i)!=null) {
                mPlayer.get(i).setVolume(volume, volume);
            }
        }
    }

    public void setVolume(ArrayList<Music> musicList) {

        for(int i=0; i<mPlayer.size(); i++) {
            if(mPlayer.get(i)!=null) {

                for(int j=0; j<musicList.size(); j++) {

                    // Only players whose id appears in the given list change volume, each on the
                    // same scale as above.
                    if(musicList.get(j).getId()==mMusicIds.get(i)) {
                        float volume = ((float) musicList.get(j).getVolume() / 1.5f) * 0.1f;
                        mPlayer.get(i).setVolume(volume, volume);
                    }
                }
            }
        }
    }

	public void release() {
		for(int i=0; i<mPlayer.size(); i++) {
			if(mPlayer.get(i)!=null) {
				// Released players stay in both lists.
				mPlayer.get(i).release();
			}
		}
	}
}
