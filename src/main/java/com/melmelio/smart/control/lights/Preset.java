/*
 * Holds an integer id and orders presets by ascending id.
 */
package com.melmelio.smart.control.lights;

public class Preset implements Comparable<Preset>
{
    public int id;

    public Preset(int id)
    {
        this.id = id;
    }

    @Override
    public int compareTo(Preset another)
    {
		return id - another.id;
    }
}
