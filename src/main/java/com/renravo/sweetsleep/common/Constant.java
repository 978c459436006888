/*
 * Holds a public string constant naming a broadcast action for disabling free play.
 */
package com.renravo.sweetsleep.common;

public class Constant {

    /////////////////////////////////////////////////////////////////////////////////////////
    //
    // Broadcast
    //
    /////////////////////////////////////////////////////////////////////////////////////////
    public static final String BROADCAST_DISABLE_FREE_PLAY = "com.renravo.sweetsleep.broadcast.disable_free_play";

}
