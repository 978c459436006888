/*
 * Player lifecycle states, each with a string label; PAUSED_FROM_EVENT's label reads
 * PAUSE_FROM_EVENT.
 */
package com.renravo.sweetsleep.model;

public enum PlayerState {
    NOT_INIT("NOT_INIT"),
    PLAYING("PLAYING"),
    STOPED("STOPED"),
    PAUSED("PAUSED"),
    PAUSED_FROM_EVENT("PAUSE_FROM_EVENT");

    private String name;
    private PlayerState(String name) {
        this.name = name;
    }
}
