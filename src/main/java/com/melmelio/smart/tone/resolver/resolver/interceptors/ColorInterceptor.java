/*
 * Flags a pixel whose Pixel.distanceFrom distance to a fixed reference Pixel exceeds a threshold.
 * Each of the three shorter constructors ends in the last one, with a default threshold of 3.
 */
package com.melmelio.smart.tone.resolver.resolver.interceptors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

public class ColorInterceptor implements PixelInterceptor {
    private static final int DEFAULT_JND = 3;

    private Pixel mPixel;
    private int mJnd;

    public ColorInterceptor(int red, int green, int blue) {
        this(new Pixel(red, green, blue));
    }

    public ColorInterceptor(int pixel) {
        this(new Pixel(pixel));
    }

    public ColorInterceptor(Pixel pixel) {
        this(pixel, DEFAULT_JND);
    }

    public ColorInterceptor(Pixel pixel, int jnd) {
        mPixel = pixel;
        mJnd = jnd;
    }

    @Override
    public boolean onPixel(Pixel pixel) {
        // The test is strictly greater, so a distance equal to mJnd (3 by default) returns false.
        return (mPixel.distanceFrom(pixel) > mJnd);
    }
}
