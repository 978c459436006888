/*
 * Playback control contract: start, stop, pause, resume, set volume, release resources.
 */
package com.renravo.sweetsleep.interfaces;

public interface Player {

    public void play();

    public void stop();

    public void pause();

    public void resume();

    public void setVolume(float vol);

    public void release();
}
