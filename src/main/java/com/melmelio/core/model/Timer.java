/*
 * Holds a timer's enabled and power-on flags plus a total and a remaining time. getDefaultTimer
 * returns a disabled power-on timer with both times set to 60.
 */
package com.melmelio.core.model;

public class Timer implements Cloneable
{
    /**
     * If true, the timer is enabled.
     */
    public boolean enabled;
    public boolean powerOn;
    public int time;
    public int remainingTime;

    public Timer(boolean enabled, boolean powerOn, int time, int remainingTime)
    {
        this.enabled = enabled;
        this.powerOn = powerOn;
        this.time = time;
        this.remainingTime = remainingTime;
    }

    /**
     * Object.clone copies every field. All four fields are primitives, so the copy changes
     * independently of the original.
     */
    public Timer clone()
    {
        Timer clone = null;
        try
        {
            clone = (Timer) super.clone();
        }
        catch(CloneNotSupportedException cnse)
        {

        }
        return clone;
    }

    public static Timer getDefaultTimer()
    {
        return new Timer(false, true, 60, 60);
    }
}
