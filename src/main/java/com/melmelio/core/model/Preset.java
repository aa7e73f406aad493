package com.melmelio.core.model;

/**
 * One favourite stored in a smart switch: an RGB colour, a white temperature and a brightness.
 * A colour preset carries temperature -1.
 */
public class Preset {

    public int color;
    public int temperature;
    public int brightness;

    public Preset(int color, int temperature, int brightness) {
        this.color = color;
        this.temperature = temperature;
        this.brightness = brightness;
    }
}
