package com.melmelio.core.util;

import android.graphics.Color;

/**
 * Color utilities
 */
public class ColorUtils {

    /**
     * Compare two colors by hue, then saturation, then brightness
     *
     * @param color1 first color to compare
     * @param color2 second color to compare
     * @return <0 when a <b - 0 when a = b - >0 when a > b
     */
    public static int compare(int color1, int color2) {
        float[] hsv1 = new float[3];
        float[] hsv2 = new float[3];
        Color.colorToHSV(color1, hsv1);
        Color.colorToHSV(color2, hsv2);
        // Brightness and saturation are scaled to 0-100 and rounded. Zero brightness forces
        // saturation 0, and zero saturation forces hue 361, so black and grays sort after every
        // real hue (0-360).
        int value1 = Math.round(hsv1[2] * 100);
        int saturation1 = Math.round((value1 != 0) ? hsv1[1] * 100 : 0);
        int hue1 = Math.round((saturation1 != 0) ? hsv1[0] : 361);
        int value2 = Math.round(hsv2[2] * 100);
        int saturation2 = Math.round((value2 != 0) ? hsv2[1] * 100 : 0);
        int hue2 = Math.round((saturation2 != 0) ? hsv2[0] : 361);
        // Ties on hue fall back to saturation, then brightness.
        int diff = hue1 - hue2;
        if (diff == 0) {
            diff = saturation1 - saturation2;
            if (diff == 0) {
                diff = value1 - value2;
            }
        }
        return diff;
    }

    /**
     * Convert to RGB
     *
     * @param f a float to convert to RGB
     * @return the converted RGB value
     */
    public static int to255(float f) {
        // Scales by 256 and clamps so 1.0 gives 255 instead of 256; 0.5 gives 128.
        return (int) Math.min(255, f * 256);
    }

    /**
     * Convert a value based on its hue to RGB
     *
     * @param p        a float value between 0.0 and 1.0
     * @param q        a float value between 0.0 and 1.0
     * @param hue      a float value which should be between 0.0 and 1.0
     * @return a float value which should be between 0.0 and 1.0
     */
    public static float hueToRgb(float p, float q, float hue) {
        float f = hue;
        // Wraps only once, so hue is expected within -1..2.
        if (f < 0) {
            f = f + 1;
        }
        if (f > 1) {
            f = f - 1;
        }
        if (f < 1f / 6f) {
            return p + (q - p) * 6 * f;
        } else if (f < 1f / 2f) {
            return q;
        } else if (f < 2f / 3f) {
            return p + (q - p) * (2f / 3f - f) * 6;
        } else {
            return p;
        }
    }

    /**
     * Convert the HSL color values to RGB
     *
     * @param h The hue of the color in the HSL representation
     * @param s The saturation of the color in the HSL representation
     * @param l The lightness of the color in the HSL representation
     * @return an array which contains the {@code R, G, B} values of the
     *         equivalent RGB representation.
     */
    public static int[] hslToRgb(float h, float s, float l) {
        float r, g, b;
        if (s == 0) {
            r = g = b = l; // achromatic
        } else {
            // q is the upper and p the lower bound of the channel; red and blue sample the hue a
            // third of the circle away from green. h is expected in 0..1.
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hueToRgb(p, q, h + 1f / 3f);
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - 1f / 3f);
        }
        return new int[]{to255(r), to255(g), to255(b)};
    }


    public static String getColorAsRGBHexString(int color){
        // Masks off alpha; 0xFF336699 becomes #336699.
        return (String.format("#%06X", (0xFFFFFF & color)));
    }
}
