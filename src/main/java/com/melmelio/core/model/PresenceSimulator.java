/*
 * Holds a presence-simulation setting on top of the shared Schedule fields. It adds a 24-slot
 * on/off pattern and a random-schedule flag. deepClone copies both arrays element by element and
 * rebuilds the scene according to mode. getDefaultPresenceSimulator returns a disabled value with
 * a preset slot pattern in color or white mode.
 */
package com.melmelio.core.model;

import android.graphics.Color;

public class PresenceSimulator extends Schedule
{
    /**
     * Flags at indices 0 to 23. deepClone reads exactly these 24, so the array needs at least 24
     * entries.
     */
    public boolean schedule[];
    public boolean randomSchedule;

    /**
     *
     * @param enabled, schedule, randomSchedule, daysOfWeek, mode, scene, brightness
     */
    public PresenceSimulator(boolean enabled, boolean[] schedule, boolean randomSchedule, boolean[] daysOfWeek, int mode, Object scene, int brightness)
    {
        super(enabled, daysOfWeek, mode, scene, brightness);
        this.schedule = schedule;
        this.randomSchedule = randomSchedule;
    }

    /**
     * Builds new arrays rather than reusing the references, so editing the copy's slots or days
     * leaves this object unchanged. The array literals fix the copied lengths at 24 and 7.
     */
    public PresenceSimulator deepClone()
    {
        boolean cloneSchedule[] =
                {
                        this.schedule[0],
                        this.schedule[1],
                        this.schedule[2],
                        this.schedule[3],
                        this.schedule[4],
                        this.schedule[5],
                        this.schedule[6],
                        this.schedule[7],
                        this.schedule[8],
                        this.schedule[9],
                        this.schedule[10],
                        this.schedule[11],
                        this.schedule[12],
                        this.schedule[13],
                        this.schedule[14],
                        this.schedule[15],
                        this.schedule[16],
                        this.schedule[17],
                        this.schedule[18],
                        this.schedule[19],
                        this.schedule[20],
                        this.schedule[21],
                        this.schedule[22],
                        this.schedule[23]
                };

        // Seven day flags are copied. A shorter array throws here, and any entries beyond index 6
        // are dropped.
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
        // Mode decides the cast. White keeps the Integer, and color copies three floats. Sequence
        // creates a new Sequence over the same colors list and then copies the two durations,
        // since the constructor sets its own. For other modes scene stays null.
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

        return new PresenceSimulator(enabled, cloneSchedule, randomSchedule, cloneDaysOfWeek, mode, scene, brightness);
    }

    /**
     * The default pattern sets slots 6 through 10 and 18 through 22, with all other slots false.
     * It also has randomSchedule off, no days and brightness 25. The scene is white's HSV in color
     * mode. In white mode it is an Integer, 50 if fixedWhite is -1, e.g. (false, -1) gives 50.
     */
    public static PresenceSimulator getDefaultPresenceSimulator(boolean isColor, int fixedWhite)
    {
        float[] defaultHSV = new float[3];
        Color.colorToHSV(Color.WHITE, defaultHSV);

        return new PresenceSimulator(
                false,
                new boolean[]{false, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, false, false, true, true, true, true, true, false},
                false,
                new boolean[]{false, false, false, false, false, false, false},
                isColor ? SCHEDULE_MODE_COLOR : SCHEDULE_MODE_WHITE,
                isColor ? defaultHSV : (fixedWhite ==-1 ? 50 : fixedWhite),
                25);
    }
}
