/*
 * Base for the schedule kinds. It holds an enabled flag, day flags, a mode constant, brightness,
 * and a scene whose runtime type must match the mode.
 */
package com.melmelio.core.model;

abstract public class Schedule
{
    // mode
    public static final int SCHEDULE_MODE_WHITE = 0;
    public static final int SCHEDULE_MODE_COLOR = 1;
    public static final int SCHEDULE_MODE_SEQUENCE = 2;

    public boolean enabled;
    public boolean[] daysOfWeek;
    public int mode;
    // Integer, float[] or Sequence
    public Object scene;
    public int brightness;

    /**
     * Package-private, so only classes in this package can extend Schedule. The arrays and scene
     * are stored without copying.
     */
    Schedule(boolean enabled, boolean[] daysOfWeek, int mode, Object scene, int brightness)
    {
        this.enabled = enabled;
        this.daysOfWeek = daysOfWeek;
        this.mode = mode;
        this.scene = scene;
        this.brightness = brightness;
    }
}
