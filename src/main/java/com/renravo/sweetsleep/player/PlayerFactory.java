/*
 * Creates IMediaPlayer instances, each a new LoopMediaPlayer.
 */
package com.renravo.sweetsleep.player;

import android.content.Context;

public class PlayerFactory {

    public static IMediaPlayer createPlayer(Context context) {
        return new LoopMediaPlayer(context);
    }
}
