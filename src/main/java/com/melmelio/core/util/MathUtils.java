package com.melmelio.core.util;

import java.text.DecimalFormat;

/**
 * set of useful functions about numbers
 */
public class MathUtils {

    public static DecimalFormat twoDecimalsFormat = new DecimalFormat("0.##");

    /**
     * Maps a percentage (0 to 100) onto [min, max] (min may be above max), rounded to the nearest
     * value. Over at most 100 steps, a value read back through valueToPercentage then written
     * again gives the same value.
     */
    public static int percentageToValue(int percent, int min, int max) {
        return min + Math.round(percent * (max - min) / 100f);
    }

    /**
     * Maps a value of [min, max] onto a percentage (0 to 100), rounded to the nearest one.
     */
    public static int valueToPercentage(int value, int min, int max) {
        return Math.round((value - min) * 100f / (max - min));
    }

    /**
     * Maps the progress of a seek bar (0 to 100) onto [min, max].
     */
    public static int progressToValue(int progress, int min, int max) {
        return (int) (min + (long) progress * (max - min) / 100);
    }

    public static int valueToProgress(int value, int min, int max) {
        return (int) ((long) (value - min) * 100 / (max - min));
    }

    public static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    public static String getFloatAsString(float value, DecimalFormat format) {
        return format.format(value);
    }
}
