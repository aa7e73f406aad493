/*
 * Holds one on/off time rule with a per-day repeat flag array, and formats its times for display.
 */
package com.melmelio.core.model;

import com.melmelio.core.util.Hour;

public class AutoActivationRule {
    public String name;
    public Hour hourOn;
    public Hour hourOff;
    public boolean[] daysOfWeek;
    public boolean active;
    /**
     * day is a direct index into daysOfWeek, so it must lie within the array, which the
     * no-argument constructor leaves null.
     */
    public boolean isRepeat(int day) {
        return daysOfWeek[day];
    }
    public void setRepeat(int day, boolean repeat) {
        daysOfWeek[day] = repeat;
    }
    public AutoActivationRule(){

    }
    public AutoActivationRule(String name, Hour hourOn, Hour hourOff, boolean[] daysOfWeek,
                              boolean active){
        this.name = name;
        this.hourOn = hourOn;
        this.hourOff = hourOff;
        this.daysOfWeek = daysOfWeek;
        this.active = active;
    }

    /**
     * Returns the on or off time as zero-padded HH:MM, e.g. hour 7 minute 5 gives "07:05"; returns
     * an empty string when the chosen time is null.
     */
    public String showHour(boolean showHourOn) {
        String formatHourStr = "";
        if((showHourOn && hourOn != null)|| (!showHourOn && hourOff != null)){
            int displayHour = showHourOn ? hourOn.hourOfDay: hourOff.hourOfDay;
            int displayMin = showHourOn? hourOn.minute : hourOff.minute;
            String hourStr = displayHour < 10 ? "0" + displayHour : ""+ displayHour;
            formatHourStr = hourStr + ":";
            formatHourStr += displayMin < 10 ? "0" + displayMin : "" + displayMin;
        }
        return formatHourStr;
    }

    /**
     * True as soon as any day is flagged; an empty array gives false.
     */
    public boolean isRecursive(){
        for(boolean day : daysOfWeek){
            if(day){
                return true;
            }
        }
        return false;
    }
}
