/*
 * Holds one mesh schedule entry: start and stop Hours with their on flags, an index and the day
 * flags. It fills the shared mode, scene and brightness with -1, null and -1. deepClone returns a
 * copy with new Hour objects and a new seven-entry day array.
 */
package com.melmelio.core.model;

import com.melmelio.core.util.Hour;

public class MeshSchedule extends Schedule
{

    public Hour startTime;
    public Hour stopTime;
    public int index;
    public boolean startOn;
    public boolean stopOn;

    public MeshSchedule(boolean enabled, Hour startTime, Hour stopTime, boolean[] daysOfWeek, int index, boolean startOn, boolean stopOn)
    {
        super(enabled, daysOfWeek, -1, null, -1);
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.index = index;
        this.startOn = startOn;
        this.stopOn = stopOn;
    }

    public MeshSchedule deepClone()
    {
        // Either Hour may be null here. A null Hour stays null in the copy instead of causing a
        // dereference, unlike the other schedule classes.
        Hour cloneStartTime = null;
        if (startTime != null)
        {
            cloneStartTime = new Hour(this.startTime.hourOfDay, this.startTime.minute);
        }
        Hour cloneStopTime = null;
        if (stopTime != null)
        {
            cloneStopTime = new Hour(this.stopTime.hourOfDay, this.stopTime.minute);
        }

        // Needs at least seven day flags, and copies only the first seven.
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


        return new MeshSchedule(enabled, cloneStartTime, cloneStopTime, cloneDaysOfWeek, index, startOn, stopOn);
    }
}
