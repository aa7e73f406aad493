/*
 * Holds a time of day in two public int fields with no range checks, and formats it as
 * hour:minute.
 */
package com.melmelio.core.util;

public class Hour {
    public int hourOfDay;
    public int minute;

    public Hour(){}

    public Hour(int hourOfDay, int minute){
        this.hourOfDay = hourOfDay;
        this.minute = minute;
    }

    @Override
    public String toString() {
        // The minute is zero-padded, so 9:05 prints as "9:05".
        return "" + hourOfDay + ":" + (minute < 10 ? "0" : "") + minute;
    }
}
