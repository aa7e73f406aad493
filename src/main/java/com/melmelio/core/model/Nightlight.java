/*
 * Holds one nightlight setting: a start and end Hour on top of the shared Schedule fields.
 * deepClone returns a copy with new Hours, a new day array and a scene rebuilt according to mode.
 * getDefaultNightlight supplies a disabled value in color or white mode.
 */
package com.melmelio.core.model;

import android.graphics.Color;

import com.melmelio.core.util.Hour;

public class Nightlight extends Schedule
{
    public Hour startTime;
    public Hour endTime;

    /**
     *
     * @param enabled, startTime, endTime, daysOfWeek, mode, scene, brightness
     */
    public Nightlight(boolean enabled, Hour startTime, Hour endTime, boolean[] daysOfWeek, int mode, Object scene, int brightness)
    {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Both Hours must be non-null, and daysOfWeek needs at least seven entries. Only the first
     * seven entries are copied.
     */
    public Nightlight deepClone()
    {
        Hour cloneStartTime = new Hour(this.startTime.hourOfDay, this.startTime.minute);
        Hour cloneEndTime = new Hour(this.endTime.hourOfDay, this.endTime.minute);

        boolean cloneDaysOfWeek[] =
                {
                        this.daysOfWeek[0],
                        this.daysOfWeek[1],
                        this.daysOfWeek[2],
                        this.daysOfWeek[3],
                        this.daysOfWeek[4],
                        this.daysOfWeek[5],
                        this.daysOfWeek[6]
                };

        Object scene = null;
        // White reuses the immutable Integer, and color copies three floats. Sequence makes a new
        // Sequence that shares the original colors list, then restores fadeDuration and
        // colorDuration, which the constructor would otherwise reset to flash and the standard
        // duration. An unknown mode yields a null scene.
        switch (this.mode)
        {
            case Schedule.SCHEDULE_MODE_WHITE:
                scene = this.scene;
                break;
            case Schedule.SCHEDULE_MODE_COLOR:
                scene = new float[]
                        {
                                ((float[]) this.scene)[0],
                                ((float[]) this.scene)[1],
                                ((float[]) this.scene)[2]
                        };
                break;
            case Schedule.SCHEDULE_MODE_SEQUENCE:
                scene = new Sequence(((Sequence) this.scene).colors, ((Sequence) this.scene).preset);
                ((Sequence) scene).fadeDuration = ((Sequence) this.scene).fadeDuration;
                ((Sequence) scene).colorDuration = ((Sequence) this.scene).colorDuration;
                break;
        }

        return new Nightlight(enabled, cloneStartTime, cloneEndTime, cloneDaysOfWeek, mode, scene, brightness);
    }

    /**
     * Defaults run from 20:00 to 8:00 with no days chosen and brightness 25. Color mode stores
     * white as HSV (saturation 0, value 1). White mode stores an Integer, where -1 becomes 50 and
     * any other fixedWhite is kept, e.g. (false, 70) gives 70.
     */
    public static Nightlight getDefaultNightlight(boolean isColor, int fixedWhite)
    {
        float[] defaultHSV = new float[3];
        Color.colorToHSV(Color.WHITE, defaultHSV);

        return new Nightlight(
                false,
                new Hour(20,0),
                new Hour(8,0),
                new boolean[]{false, false, false, false, false, false, false},
                isColor ? SCHEDULE_MODE_COLOR : SCHEDULE_MODE_WHITE,
                isColor ? defaultHSV : (fixedWhite ==-1 ? 50 : fixedWhite),
                25);
    }
}
