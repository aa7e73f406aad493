/*
 * Dawn-simulation schedule holding start and end times, whether the light ends on, a duration, and
 * the inherited days, mode, scene and brightness. getInstanceFromJSON builds an instance from a
 * schedule object whose description sits under "d". encodeDescriptionAsJSON writes that
 * description back with the same keys. deepClone gives an independent copy for editing, and
 * getDefaultDawnSimulator supplies starting values.
 */
package com.melmelio.core.model.schedules;

import android.graphics.Color;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.Hour;

import org.json.JSONException;
import org.json.JSONObject;

public class DawnSimulator extends Schedule implements StartAndEndTime {
    public static String GATEWARE_SCHEDULE_TYPE = "dawn";

    public Hour startTime;
    public Hour endTime;
    public boolean endOn;
    public int dawnDuration;

    public DawnSimulator(boolean enabled, Hour startTime, Hour endTime, boolean endOn, int dawnDuration, boolean[] daysOfWeek, int mode, Object scene, int brightness) {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.endTime = endTime;
        this.endOn = endOn;
        this.dawnDuration = dawnDuration;
    }

    /**
     * Times and days are copied into new objects, so both times must be non-null and the day array
     * needs seven entries. The scene copy follows mode: 0 keeps the same reference, 1 copies the
     * three-float array, and 2 builds a new Sequence from the same colors and preset plus both
     * durations. Any other mode leaves the clone's scene null.
     */
    public DawnSimulator deepClone() {
        Hour startTime = new Hour(this.startTime.hourOfDay, this.startTime.minute);
        Hour endTime = new Hour(this.endTime.hourOfDay, this.endTime.minute);
        boolean[] daysOfWeek = new boolean[] { this.daysOfWeek[0], this.daysOfWeek[1], this.daysOfWeek[2], this.daysOfWeek[3], this.daysOfWeek[4], this.daysOfWeek[5], this.daysOfWeek[6] };

        Object scene = null;
        switch(mode) {
            case 0:
                scene = this.scene; // copy not needed
                break;
            case 1:
                scene = new float[]{ ((float[]) this.scene)[0], ((float[]) this.scene)[1], ((float[]) this.scene)[2] };
                break;
            case 2:
                scene = new Sequence(((Sequence) this.scene).colors, ((Sequence) this.scene).preset);
                ((Sequence)scene).fadeDuration = ((Sequence) this.scene).fadeDuration;
                ((Sequence)scene).colorDuration = ((Sequence) this.scene).colorDuration;
                break;
        }

        return new DawnSimulator(this.enabled, startTime, endTime, this.endOn, this.dawnDuration, daysOfWeek, this.mode, scene, this.brightness);
    }

    /**
     * Defaults are enabled, 08:00 for both times, ends on, duration 30, no days selected and
     * brightness 25. With colorMode the result is mode 1 with white as an HSV array. Otherwise it
     * is mode 0 with the white temperature as an Integer scene, or 50 when -1 is passed.
     */
    public static DawnSimulator getDefaultDawnSimulator(boolean colorMode, int fixedWhiteTemperature) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.WHITE, hsv);

        return new DawnSimulator(true, new Hour(8, 0), new Hour(8, 0), true, 30,
                new boolean[]{ false, false, false, false, false, false, false }, // off by default
                colorMode? 1: 0,
                colorMode? hsv: (fixedWhiteTemperature==-1? 50: fixedWhiteTemperature),
                25
        );
    }

    @Override
    public JSONObject encodeDescriptionAsJSON() {
        JSONObject descriptionAsJSON = new JSONObject();
        try {
            // Times are zero-padded to HH:MM, e.g. 8:05 becomes "08:05", the form
            // getInstanceFromJSON slices apart. A JSONException is only printed, so the caller may
            // get a partly filled object.
            descriptionAsJSON.put("start", String.format("%02d", startTime.hourOfDay)+":"+String.format("%02d", startTime.minute));
            descriptionAsJSON.put("stop", String.format("%02d", endTime.hourOfDay)+":"+String.format("%02d", endTime.minute));
            descriptionAsJSON.put("stopOnOff", this.endOn);
            descriptionAsJSON.put("duration", this.dawnDuration);
            descriptionAsJSON.put("weekDays", getStringFromBooleans(daysOfWeek));
            descriptionAsJSON.put("targetState", getTargetState());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return descriptionAsJSON;
    }

    public static DawnSimulator getInstanceFromJSON(JSONObject scheduleAsJSON) {
        // A schedule of type "empty" decodes to null. The "d" object must be present because its
        // fields are read without a null check.
        if ("empty".equals(scheduleAsJSON.optString("type"))) {
            return null;
        }

        boolean enabled = scheduleAsJSON.optBoolean("enabled");

        // handling days
        JSONObject descriptionAsJSON = scheduleAsJSON.optJSONObject("d");
        String weekDaysAsString = descriptionAsJSON.optString("weekDays");
        // A missing weekDays value means no days selected.
        weekDaysAsString = weekDaysAsString.equals("")? "0000000": weekDaysAsString;
        boolean[] daysOfWeek = getBooleansFromString(weekDaysAsString);

        // handling start time
        int startHour = 0;
        int startMinute = 0;
        String dawnStartTimeAsString = descriptionAsJSON.optString("start");
        if(!dawnStartTimeAsString.equals("")) {
            // Expects HH:MM, with characters 0–1 as the hour and 3–4 as the minute, so "07:30"
            // gives 7 and 30. A shorter string or non-digits throw, and a missing value leaves
            // 00:00.
            String hourAsString = dawnStartTimeAsString.substring(0, 2);
            String minuteAsString = dawnStartTimeAsString.substring(3, 5);
            startHour = Integer.valueOf(hourAsString);
            startMinute = Integer.valueOf(minuteAsString);
        }
        Hour startTime = new Hour(startHour, startMinute);

        // handling end time
        int endHour = 0;
        int endMinute = 0;
        String dawnEndTimeAsString = descriptionAsJSON.optString("stop");
        if(!dawnEndTimeAsString.equals("")) {
            String hourAsString = dawnEndTimeAsString.substring(0, 2);
            String minuteAsString = dawnEndTimeAsString.substring(3, 5);
            endHour = Integer.valueOf(hourAsString);
            endMinute = Integer.valueOf(minuteAsString);
        }
        Hour endTime = new Hour(endHour, endMinute);


        boolean endOn = descriptionAsJSON.optBoolean("stopOnOff");

        // handling dawn duration
        int dawnDuration = descriptionAsJSON.optInt("duration");

        // Without a targetState, the schedule decodes as mode 0 with scene 100 and brightness 100.
        int mode = 0;
        Object scene = 100;
        int brightness = 100;
        JSONObject targetStateAsJSON = descriptionAsJSON.optJSONObject("targetState");
        if(targetStateAsJSON != null) {
            // handling mode
            mode = getModeIdFromName(targetStateAsJSON.optString("mode"));

            // handling scene & brightness
            Object[] brightnessAndScene = getSceneFromJSON(targetStateAsJSON);
            // getSceneFromJSON puts brightness at index 0, which must be an Integer for this cast,
            // and the scene at index 1.
            brightness = (int) brightnessAndScene[0];
            scene = brightnessAndScene[1];
        }

        return new DawnSimulator(enabled, startTime, endTime, endOn, dawnDuration, daysOfWeek, mode, scene, brightness);
    }

    @Override
    public Hour getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(Hour startTime) {
        this.startTime = startTime;
    }

    @Override
    public Hour getEndTime() {
        return endTime;
    }

    @Override
    public void setEndTime(Hour endTime) {
        this.endTime = endTime;
    }
}
