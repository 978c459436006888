/*
 * Mutable data holder for one alarm: an id, a time value, a day string, a vibrate flag and the
 * Music to play. It has only getters and setters, with no validation or defaults.
 */
package com.renravo.sweetsleep.model;

import java.util.UUID;

public class Alarm {
    private UUID id;
    private long alarmTime;
    /**
     * Kept as a free-form string; nothing here checks its format or combines it with alarmTime.
     */
    private String alarmDay;
    private boolean isVibrate;
    private Music alarmMusic;


    public UUID getId() {
        return id;
    }
    public void setId(UUID id) {
        this.id = id;
    }
    public long getAlarmTime() {
        return alarmTime;
    }
    public void setAlarmTime(long alarmTime) {
        this.alarmTime = alarmTime;
    }
    public String getAlarmDay() {
        return alarmDay;
    }
    public void setAlarmDay(String alarmDay) {
        this.alarmDay = alarmDay;
    }
    public boolean isVibrate() {
        return isVibrate;
    }
    public void setVibrate(boolean isVibrate) {
        this.isVibrate = isVibrate;
    }
    public Music getAlarmMusic() {
        return alarmMusic;
    }
    public void setAlarmMusic(Music alarmMusic) {
        this.alarmMusic = alarmMusic;
    }
}
