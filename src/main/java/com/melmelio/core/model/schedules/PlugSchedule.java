/*
 * On/off schedule for a plug, holding switch-on and switch-off times, whether each action is
 * enabled, an index taken from the "id" field, and the inherited days. It passes mode -1, a null
 * scene and brightness -1 to Schedule, and its description has no targetState. getInstanceFromJSON
 * and encodeDescriptionAsJSON share the switchOn, switchOff, onEnabled, offEnabled and weekDays
 * keys.
 */
package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PlugSchedule extends Schedule {
    public int index;
    public Hour startTime, stopTime;
    public boolean startOn, stopOn;

    public PlugSchedule(boolean enabled, Hour startTime, Hour stopTime, boolean[] daysOfWeek, int index, boolean startOn, boolean stopOn) {
        super(enabled, daysOfWeek, -1, null, -1);
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.index = index;
        this.startOn = startOn;
        this.stopOn = stopOn;
    }

    public PlugSchedule deepClone() {
        // Unlike the light schedules, null times are allowed here and stay null in the clone. The
        // day array still needs seven entries.
        Hour startTime = this.startTime != null? new Hour(this.startTime.hourOfDay, this.startTime.minute): null;
        Hour stopTime = this.stopTime != null? new Hour(this.stopTime.hourOfDay, this.stopTime.minute): null;
        boolean[] daysOfWeek = new boolean[] { this.daysOfWeek[0], this.daysOfWeek[1], this.daysOfWeek[2], this.daysOfWeek[3], this.daysOfWeek[4], this.daysOfWeek[5], this.daysOfWeek[6] };

        return new PlugSchedule(this.enabled, startTime, stopTime, daysOfWeek, this.index, this.startOn, this.stopOn);
    }

    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject descriptionAsJSON = new JSONObject();
        try {
            // A null time is written as "00:00"; otherwise it is zero-padded HH:MM, e.g. 7:05
            // becomes "07:05". A JSONException is only printed, so the returned object may be
            // incomplete.
            descriptionAsJSON.put("switchOn", startTime != null? String.format("%02d", startTime.hourOfDay) + ":" + String.format("%02d", startTime.minute): "00:00");
            descriptionAsJSON.put("switchOff", stopTime != null? String.format("%02d", stopTime.hourOfDay) + ":" + String.format("%02d", stopTime.minute): "00:00");
            descriptionAsJSON.put("onEnabled", this.startOn);
            descriptionAsJSON.put("offEnabled", this.stopOn);
            descriptionAsJSON.put("weekDays", getStringFromBooleans(this.daysOfWeek));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return descriptionAsJSON;
    }

    public static PlugSchedule getInstanceFromJSON(JSONObject scheduleAsJSON) {
        // Type "empty" decodes to null. A missing "d" object throws when weekDays is read.
        if ("empty".equals(scheduleAsJSON.optString("type"))) {
            return null;
        }

        boolean enabled = scheduleAsJSON.optBoolean("enabled");

        // A missing id gives index 0.
        int index = scheduleAsJSON.optInt("id");

        // handling days
        JSONObject descriptionAsJSON = scheduleAsJSON.optJSONObject("d");
        String weekDaysAsString = descriptionAsJSON.optString("weekDays");
        weekDaysAsString = weekDaysAsString.equals("")? "0000000": weekDaysAsString;
        boolean[] daysOfWeek = getBooleansFromString(weekDaysAsString);

        // handling start time
        int startHour = 0;
        int startMinute = 0;
        String switchOnAsString = descriptionAsJSON.optString("switchOn");
        if(!switchOnAsString.equals("")) {
            // Reads HH:MM at fixed offsets, so "18:45" gives 18 and 45. Absent values give 00:00,
            // so decoded times are never null even though encoding and cloning accept null.
            String hourAsString = switchOnAsString.substring(0, 2);
            String minuteAsString = switchOnAsString.substring(3, 5);
            startHour = Integer.valueOf(hourAsString);
            startMinute = Integer.valueOf(minuteAsString);
        }
        Hour startTime = new Hour(startHour, startMinute);

        // handling stop time
        int stopHour = 0;
        int stopMinute = 0;
        String switchOffAsString = descriptionAsJSON.optString("switchOff");
        if(!switchOffAsString.equals("")) {
            String hourAsString = switchOffAsString.substring(0, 2);
            String minuteAsString = switchOffAsString.substring(3, 5);
            stopHour = Integer.valueOf(hourAsString);
            stopMinute = Integer.valueOf(minuteAsString);
        }
        Hour stopTime = new Hour(stopHour, stopMinute);

        // handling on
        boolean startOn = descriptionAsJSON.optBoolean("onEnabled");

        // handling off
        boolean stopOn = descriptionAsJSON.optBoolean("offEnabled");

        // Absent onEnabled or offEnabled flags have decoded as false.
        return new PlugSchedule(enabled, startTime, stopTime, daysOfWeek, index, startOn, stopOn);
    }

    @Override
    public String toString() {
        // Times are appended through Hour's own toString, and the days print as a bracketed list
        // via Arrays.toString.
        return " index = " + index +
                " Start time = " + startTime +
                " startOn = " + startOn +
                " Stop time = " + stopTime +
                " stopOn = " + stopOn +
                " enabled = " + enabled +
                " daysOfWeek = " + Arrays.toString(daysOfWeek);
    }
}
