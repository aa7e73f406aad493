/*
 * Thins a list of (Pixel, Integer) tones by dropping any tone within mJnd of a tone already kept.
 * The input order decides which of two close tones survives.
 */
package com.melmelio.smart.tone.resolver.resolver.processors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SimilarToneRemover implements ToneProcessor {
    /** default just noticeable difference */
    public static final int DEFAULT_JND = 150;

    private int mJnd;

    public SimilarToneRemover() {
        mJnd = DEFAULT_JND;
    }

    public SimilarToneRemover(int jnd) {
        mJnd = jnd;
    }

    private boolean similarToneExists(List<Map.Entry<Pixel, Integer>> list, Pixel pixel) {
        for (Map.Entry<Pixel, Integer> existingTone : list) {
            // The test is strict, so two tones whose distance exactly equals mJnd are both kept.
            if (existingTone.getKey().distanceFrom(pixel) < mJnd) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<Map.Entry<Pixel, Integer>> process(List<Map.Entry<Pixel, Integer>> tones) {
        List<Map.Entry<Pixel, Integer>> result = new LinkedList<>();

        // Example with jnd 150: A is kept, B at distance 100 from A is dropped, and C at 200 from
        // A is kept, giving [A, C]. Empty input yields an empty list.
        for (Map.Entry<Pixel, Integer> tone : tones) {
            if (!similarToneExists(result, tone.getKey())) {
                result.add(tone);
            }
        }

        return result;
    }
}
