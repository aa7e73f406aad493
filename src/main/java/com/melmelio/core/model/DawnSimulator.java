/*
 * Holds one dawn-simulation setting on top of the shared Schedule fields: a start and end Hour, an
 * end-on flag and a duration. deepClone builds a copy whose Hours, day flags and mode-dependent
 * scene are new objects. getDefaultDawnSimulator builds a disabled starting value in color or
 * white mode.
 */
package com.melmelio.core.model;

import android.graphics.Color;

import com.melmelio.core.util.Hour;

public class DawnSimulator extends Schedule
{
    public Hour startTime;
    public Hour endTime;
    public boolean endOn;
    public int dawnDuration;

    /**
     * @param enabled, startTime, endTime, endOn, dawnDuration, daysOfWeek, mode, scene, brightness
     */
    public DawnSimulator(boolean enabled, Hour startTime, Hour endTime, boolean endOn, int dawnDuration, boolean[] daysOfWeek, int mode, Object scene, int brightness)
    {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.startTime = startTime;
        this.endTime = endTime;
        this.endOn = endOn;
        this.dawnDuration = dawnDuration;
    }

    /**
     * Copies field by field, so the copy shares no Hour or day array with this object. Both Hours
     * must be non-null. daysOfWeek must hold at least seven entries, and only indices 0 to 6 are
     * copied.
     */
    public DawnSimulator deepClone()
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
        // The scene's runtime type follows mode. White reuses the immutable Integer. Color copies
        // the first three floats. Sequence builds a new Sequence but passes it the same colors
        // list, then copies both durations back, because the constructor resets them. Any other
        // mode leaves scene null.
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

        return new DawnSimulator(enabled, cloneStartTime, cloneEndTime, endOn, dawnDuration, cloneDaysOfWeek, mode, scene, brightness);
    }

    /**
     * Returns a disabled setting from 8:00 to 8:00 with no days selected and brightness 25. With
     * isColor true the scene is the HSV of white (saturation 0, value 1). Otherwise the scene is
     * an Integer: 50 when fixedWhite is -1, else fixedWhite itself, so (false, 40) gives white
     * mode with scene 40.
     */
    public static DawnSimulator getDefaultDawnSimulator(boolean isColor, int fixedWhite)
    {
        float[] defaultHSV = new float[3];
        Color.colorToHSV(Color.WHITE, defaultHSV);

        return new DawnSimulator(
                false,
                new Hour(8,0),
                new Hour(8,0),
                true,
                30,
                new boolean[]{false, false, false, false, false, false, false},
                isColor ? SCHEDULE_MODE_COLOR : SCHEDULE_MODE_WHITE,
                isColor ? defaultHSV : (fixedWhite ==-1 ? 50 : fixedWhite),
                25);
    }
}
