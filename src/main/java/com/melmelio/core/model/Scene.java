/*
 * Plain data for one scene, with a white group and a color group of fields. The two factories set
 * lightMode and zero whichever group is unused.
 */
package com.melmelio.core.model;

public class Scene
{
    public int index;
    public int powerState;
    /**
     * 0 if white mode, 1 if color mode.
     */
    public int lightMode;

    // white
    public int whiteTemperature;
    public int whiteBrightness;

    //color
    public int color;
    public int colorBrightness;

    /**
     * Creates a new white scene.
     */
    public static Scene fromWhiteTemperature(int index, int powerState, int whiteTemperature, int whiteBrightness)
    {
        // For example, fromWhiteTemperature(2, 1, 300, 80) gives lightMode 0, with color and
        // colorBrightness both 0.
        return new Scene(index, powerState, 0, whiteTemperature, whiteBrightness, 0, 0);
    }

    /**
     * Creates a new color scene.
     */
    public static Scene fromColor(int index, int powerState, int color, int colorBrightness)
    {
        // Mirrors the white factory: lightMode becomes 1, and both white fields become 0.
        return new Scene(index, powerState, 1, 0, 0, color, colorBrightness);
    }

    public Scene(int index, int powerState, int lightMode, int whiteTemperature, int whiteBrightness, int color, int colorBrightness)
    {
        this.index = index;
        this.powerState = powerState;
        this.lightMode = lightMode;
        this.whiteTemperature = whiteTemperature;
        this.whiteBrightness = whiteBrightness;
        this.color = color;
        this.colorBrightness = colorBrightness;
    }
}
