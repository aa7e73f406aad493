package com.melmelio.smart.tone.resolver.resolver.processors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

import java.util.List;
import java.util.Map;

/**
 * SimilarToneRemover builds a new list and leaves its input list unchanged.
 */
public interface ToneProcessor {

    /**
     *
     * @param tones tones to process
     * @return the same tones region, but processed
     */
    List<Map.Entry<Pixel, Integer>> process(List<Map.Entry<Pixel, Integer>> tones);
}
