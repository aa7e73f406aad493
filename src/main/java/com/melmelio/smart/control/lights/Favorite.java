/*
 * Holds one saved light setting: white with a temperature and brightness, or color with an RGB
 * value and brightness, as chosen by lightMode (0 white, 1 color). The two factories build unsaved
 * entries with id -1 and zero out the other mode's fields. compareTo puts color favorites before
 * white ones. Whites are ordered by falling temperature, and colors are ordered by
 * ColorUtils.compare.
 */
package com.melmelio.smart.control.lights;

import com.melmelio.core.util.ColorUtils;

/**
 * Simple data class to store favorites
 */
public class Favorite implements Comparable<Favorite> {

    public long id;
    public String uuid;
    public String name;
    public int lightMode;
    public int whiteTemperature;
    public int whiteBrightness;
    public int color;
    public int colorBrightness;

    public static Favorite fromWhiteTemperature(String uuid, String name, int whiteTemperature, int brightness) {
        return new Favorite(-1, uuid, name, 0, whiteTemperature, brightness, 0, 0);
    }

    public static Favorite fromColor(String uuid, String name, int color, int brightness) {
        return new Favorite(-1, uuid, name, 1, 0, 0, color, brightness);
    }

    public Favorite(long id, String uuid, String name, int lightMode, int whiteTemperature, int whiteBrightness, int color, int colorBrightness) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.lightMode = lightMode;
        this.whiteTemperature = whiteTemperature;
        this.whiteBrightness = whiteBrightness;
        this.color = color;
        this.colorBrightness = colorBrightness;
    }

    @Override
    public int compareTo(Favorite another) {
        // light mode 0 is white, 1 is color
        if (lightMode == 0) {
            if (another.lightMode == 0) {
                // Descending temperature. For example, this 2700 against another 6500 gives 3800,
                // so 2700 sorts after 6500.
                return another.whiteTemperature - whiteTemperature;
            } else if (another.lightMode == 1) {
                return 1; // this > another
            }
        } else if (lightMode == 1) {
            if (another.lightMode == 0) {
                return -1; // this < another
            } else if (another.lightMode == 1) {
                return ColorUtils.compare(color, another.color);
            }
        }
        // Reached for any lightMode other than 0 or 1, which then counts as equal to everything.
        return 0;
    }
}
