package com.melmelio.core.model;

import com.melmelio.core.util.Hour;

public class Alarm  {

    public int type;     // type of the alarm
    public int action;
    public Hour hour; // the hour at which the alarm should trigger
    public int index;     // alarm index
    public int fadeDuration; // fade duration
    public boolean enabled; // enable or disable the alarm
    public boolean[] daysOfWeek; // scheduled days of week


    /**
     * daysOfWeek is stored as the caller's array, not a copy, so later changes to that array show
     * up in this alarm.
     */
    public Alarm(int index, boolean enabled, int action, Hour hour, int fadeDuration, int type, boolean[] daysOfWeek) {
        this.index = index;
        this.enabled = enabled;
        this.action = action;
        this.hour = hour;
        this.fadeDuration = fadeDuration;
        this.type = type;
        this.daysOfWeek = daysOfWeek;
    }
}
