/*
 * Describes a color sequence: a color list, a preset number, and fade and per-color durations. The
 * constructor always starts with a flash fade and COLOR_DURATION. Callers such as the schedule
 * deepClone methods set other durations afterwards.
 */
package com.melmelio.core.model;

import java.util.ArrayList;
import java.util.Arrays;

public class Sequence
{
    public static final int FADE_DURATION_FLASH = 0;
    public static final int FADE_DURATION_SMOOTH = 2000;

    public static final int COLOR_DURATION = 8000;

    /**
     * Each single-hue list has eight entries. Entries 0 to 2 repeat in reverse order after index
     * 3, followed by one distinct last value.
     */
    public static final ArrayList<Integer> COLOR_SEQUENCE_RED = new ArrayList<>(Arrays.asList(
            -65383,
            -65434,
            -65485,
            -65536,
            -65485,
            -65434,
            -65383,
            -65332));

    /**
     * These lists are public, static and mutable. A Sequence built from one keeps that reference,
     * so changing its contents affects every holder.
     */
    public static final ArrayList<Integer> COLOR_SEQUENCE_YELLOW = new ArrayList<>(Arrays.asList(
            -39424,
            -26368,
            -13312,
            -256,
            -13312,
            -26368,
            -39424,
            -52480));

    public static final ArrayList<Integer> COLOR_SEQUENCE_GREEN = new ArrayList<>(Arrays.asList(
            -6684928,
            -10027264,
            -13369600,
            -16711936,
            -13369600,
            -10027264,
            -6684928,
            -3342592));

    public static final ArrayList<Integer> COLOR_SEQUENCE_CYAN = new ArrayList<>(Arrays.asList(
            -16711834,
            -16711783,
            -16711732,
            -16711681,
            -16711732,
            -16711783,
            -16711834,
            -16711885));

    public static final ArrayList<Integer> COLOR_SEQUENCE_BLUE = new ArrayList<>(Arrays.asList(
            -16737793,
            -16750849,
            -16763905,
            -16776961,
            -16763905,
            -16750849,
            -16737793,
            -16724737));

    public static final ArrayList<Integer> COLOR_SEQUENCE_MAGENTA = new ArrayList<>(Arrays.asList(
            -10092289,
            -6749953,
            -3407617,
            -65281,
            -3407617,
            -6749953,
            -10092289,
            -13434625));

    /**
     * Seven entries, with no mirrored part.
     */
    public static final ArrayList<Integer> COLOR_SEQUENCE_ALL = new ArrayList<>(Arrays.asList(
            -65536,
            -256,
            -16711936,
            -16711681,
            -16776961,
            -65281,
            -1));

    public ArrayList<Integer> colors;
    public int preset;
    public int fadeDuration;
    public int colorDuration;

    /**
     * Keeps the given list reference rather than copying it. fadeDuration and colorDuration are
     * reset here whatever values the caller had.
     */
    public Sequence(ArrayList<Integer> colors, int preset)
    {
        this.colors = colors;
        this.preset = preset;
        this.fadeDuration = FADE_DURATION_FLASH;
        this.colorDuration = COLOR_DURATION;
    }
}
