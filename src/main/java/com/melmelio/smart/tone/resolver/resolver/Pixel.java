package com.melmelio.smart.tone.resolver.resolver;

import android.graphics.Color;

/**
 * One ARGB colour of a bitmap. Two pixels are equal when their ARGB values are equal, so a pixel
 * can count the occurrences of its colour as a map key. The distance between two pixels is the
 * Euclidean distance of their red, green and blue channels (0 to about 441).
 */
public class Pixel {
    private final int mColor;

    public Pixel(int color) {
        mColor = color;
    }

    public Pixel(int red, int green, int blue) {
        this(Color.rgb(red, green, blue));
    }

    public int getColor() {
        return mColor;
    }

    public double distanceFrom(Pixel pixel) {
        int red = Color.red(mColor) - Color.red(pixel.mColor);
        int green = Color.green(mColor) - Color.green(pixel.mColor);
        int blue = Color.blue(mColor) - Color.blue(pixel.mColor);
        return Math.sqrt(red * red + green * green + blue * blue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pixel && ((Pixel) o).mColor == mColor;
    }

    @Override
    public int hashCode() {
        return mColor;
    }

    @Override
    public String toString() {
        return String.format("#%08X", mColor);
    }
}
