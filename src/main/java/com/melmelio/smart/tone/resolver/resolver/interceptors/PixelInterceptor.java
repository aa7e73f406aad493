/*
 * Single-method contract: given a Pixel, return a boolean verdict.
 */
package com.melmelio.smart.tone.resolver.resolver.interceptors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

public interface PixelInterceptor {
    boolean onPixel(Pixel pixel);
}
