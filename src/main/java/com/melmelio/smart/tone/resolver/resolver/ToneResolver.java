/*
 * A contract for finding the most frequent colours of a bitmap as pairs of Pixel and pixel count.
 * Setters return the resolver so they can be chained before a resolve call. resolveAsync reports
 * through the success or failure listener, and resolveSync returns the list directly.
 */
package com.melmelio.smart.tone.resolver.resolver;

import android.graphics.Bitmap;

import com.melmelio.smart.tone.resolver.resolver.interceptors.PixelInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.ToneProcessor;

import java.util.List;
import java.util.Map;

/**
 * Finds the main tones of a bitmap, each with its number of pixels, most frequent first.
 */
public interface ToneResolver {

    interface OnSuccess {
        /**
         * Each entry pairs a colour with its count. The bitmap passed back is the one that was
         * resolved.
         */
        void onColorsAvailable(Bitmap bitmap, List<Map.Entry<Pixel, Integer>> colors);
    }

    interface OnFailure {
        void onFailure(Bitmap bitmap);
    }

    ToneResolver setColorNumber(int nb);

    ToneResolver setOnSuccessListener(OnSuccess listener);

    ToneResolver setOnFailureListener(OnFailure listener);

    ToneResolver addInterceptor(PixelInterceptor interceptor);

    ToneResolver setPostProcessor(ToneProcessor processor);

    void resolveAsync(Bitmap bm);

    List<Map.Entry<Pixel, Integer>> resolveSync(Bitmap bm);

    void cancel();
}
