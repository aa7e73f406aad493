/*
 * Holds one program entry: a start Hour and a turn-on flag on top of the shared Schedule fields.
 * deepClone copies the Hour, the seven day flags and the mode-dependent scene into new objects.
 * getDefaultProgram builds a disabled value in color or white mode.
 */
package com.melmelio.core.model;

import android.graphics.Color;

import com.melmelio.core.util.Hour;

public class Program extends Schedule
{
    public Hour startTime;
    public boolean turnOn;

    /**
     *
     * @param enabled, startTime, daysOfWeek, turnOn, mode, scene, brightness
     */
    public Program(boolean enabled, Hour startTime, boolean[] daysOfWeek, boolean turnOn, int mode, Object scene, int brightness)
    {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.turnOn = turnOn;
    }

    /**
     * startTime must be non-null, and daysOfWeek must have at least seven entries. The copy gets a
     * new Hour and a new seven-entry array.
     */
    public Program deepClone()
    {
        Hour cloneStartTime = new Hour(this.startTime.hourOfDay, this.startTime.minute);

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
        // White shares the immutable Integer, and color duplicates three floats. Sequence builds a
        // new Sequence that still points at the same colors list and copies both durations after
        // construction. Modes outside the three constants give a null scene.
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

        return new Program(enabled, cloneStartTime, cloneDaysOfWeek, turnOn, mode, scene, brightness);
    }

    /**
     * Defaults to 12:00, no days, turnOn true and brightness 25. The scene is the HSV of white for
     * color, or an Integer for white: 50 when fixedWhite is -1, else the given value.
     */
    public static Program getDefaultProgram(boolean isColor, int fixedWhite)
    {
        float[] defaultHSV = new float[3];
        Color.colorToHSV(Color.WHITE, defaultHSV);

        return new Program(
                false,
                new Hour(12,0),
                new boolean[]{false, false, false, false, false, false, false},
                true,
                isColor ? SCHEDULE_MODE_COLOR : SCHEDULE_MODE_WHITE,
                isColor ? defaultHSV : (fixedWhite ==-1 ? 50 : fixedWhite),
                25);
    }
}
