/*
 * Counts how often each distinct pixel color occurs in a bitmap, skipping pixels that a registered
 * interceptor rejects, and orders the colors from most to least frequent, optionally reshaped by a
 * post-processor. Setters return this so configuration can be chained. resolveSync does the work
 * on the calling thread and returns the full list. resolveAsync runs it in an AsyncTask and
 * reports the top mColorNumber entries, or the failure, through the listeners. Both entry points
 * first cancel any pending async task, and any exception during processing yields null.
 */
package com.melmelio.smart.tone.resolver.resolver;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.melmelio.smart.tone.resolver.resolver.interceptors.PixelInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.ToneProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class PixelizedImageResolver implements ToneResolver
{
    /**
     * Default number of top colors handed to the success listener.
     */
    public static final int DEFAULT_COLOR_NUMBER = 5;

    private OnSuccess mSuccessListener;
    private OnFailure mFailureListener;

    private List<PixelInterceptor> mInterceptors = new ArrayList<PixelInterceptor>();

    private ToneProcessor mPostProcessor;

    /**
     * Only the most recently started task is kept, and cancel() clears it.
     */
    private AsyncResolver mAsyncResolver;

    private int mColorNumber = DEFAULT_COLOR_NUMBER;

    @Override
    public ToneResolver setColorNumber(int nb)
    {
        mColorNumber = nb;
        return this;
    }

    @Override
    public ToneResolver setOnSuccessListener(OnSuccess listener)
    {
        mSuccessListener = listener;
        return this;
    }

    @Override
    public ToneResolver setOnFailureListener(OnFailure listener)
    {
        mFailureListener = listener;
        return this;
    }

    @Override
    public ToneResolver addInterceptor(PixelInterceptor interceptor)
    {
        mInterceptors.add(interceptor);
        return this;
    }

    @Override
    public ToneResolver setPostProcessor(ToneProcessor processor)
    {
        mPostProcessor = processor;
        return this;
    }

    @Override
    public void resolveAsync(Bitmap bm)
    {
        // cancel last processing
        cancel();
        // start new processing
        mAsyncResolver = new AsyncResolver(bm);
        // AsyncTask.execute must be called from the main thread, and each task object runs only
        // once, which is why a new AsyncResolver is created per call.
        mAsyncResolver.execute();
    }

    @Override
    public List<Entry<Pixel, Integer>> resolveSync(Bitmap bm)
    {
        // cancel last processing
        cancel();
        // start new processing
        List<Entry<Pixel, Integer>> colors = processBitmap(bm);
        // return null if processing fail
        if(colors == null)
        {
            return null;
        }

        // Unlike the async path, the list is not trimmed to mColorNumber.
        return colors;
    }

    @Override
    public void cancel()
    {
        if(mAsyncResolver != null)
        {
            // A cancelled AsyncTask skips onPostExecute, so a superseded task never reaches the
            // listeners.
            mAsyncResolver.cancel(true);
            mAsyncResolver = null;
        }
    }

    public boolean isIntercepted(Pixel p)
    {
        // Interceptors are asked in the order they were added; the first one returning false
        // excludes the pixel. With no interceptors, no pixel is excluded.
        for(PixelInterceptor i : mInterceptors)
        {
            if(!i.onPixel(p))
            {
                return true;
            }
        }
        return false;
    }

    private List<Entry<Pixel, Integer>> processBitmap(Bitmap bm)
    {
        List<Entry<Pixel, Integer>> colors = null;
        try
        {
            // retrieve width and height once for all
            final int width = bm.getWidth();
            final int height = bm.getHeight();

            // colors represented as integer ARGB 8 bits per channel
            final int[] colorsARGB = new int[width * height];

            final Map<Pixel, Integer> colorsMap = new HashMap<Pixel, Integer>();

            // decompose pixels
            bm.getPixels(colorsARGB, 0, width, 0, 0, width, height);
            // getPixels filled the array row by row with a stride of width, so each pixel is
            // visited exactly once.
            for(int color : colorsARGB)
            {
                // this is for latter rgb comparison
                Pixel pixel = new Pixel(color);
                // filter if pixel is not intercepted
                if(!isIntercepted(pixel))
                {
                    // count each occurrence in the map
                    Integer count = colorsMap.get(pixel);
                    if(count == null)
                    {
                        count = 0;
                    }
                    // Pre-increment stores the updated count, so a color's first occurrence is
                    // stored as 1.
                    colorsMap.put(pixel, ++count);
                }
            }

            // For counts {A=5, B=9} the result is [B=9, A=5].
            colors = sortByValues(colorsMap);
            // process tones if post processor is defined
            if(mPostProcessor != null)
            {
                colors = mPostProcessor.process(colors);
            }
        }
        catch(Exception e)
        {
            // Any exception, such as a null bitmap, is printed and turns the result into null,
            // which both entry points treat as failure.
            e.printStackTrace();
            colors = null;
        }
        return colors;
    }

    public List<Entry<Pixel, Integer>> sortByValues(Map<Pixel, Integer> map)
    {
        // Sorting a copy of the entries leaves the map untouched; Collections.sort is stable, so
        // equal counts keep the map's iteration order.
        List<Entry<Pixel, Integer>> list = new LinkedList<Entry<Pixel, Integer>>(map.entrySet());
        Collections.sort(list, new Comparator<Entry<Pixel, Integer>>()
        {
            @Override
            public int compare(final Entry<Pixel, Integer> o1, final Entry<Pixel, Integer> o2)
            {
                // Comparing o2 against o1 gives descending order by count.
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });
        return list;
    }

    private class AsyncResolver extends AsyncTask<Void, Void, List<Entry<Pixel, Integer>>>
    {
        /**
         * The same bitmap is passed back to whichever listener is called.
         */
        private Bitmap mBitmap;

        public AsyncResolver(Bitmap bitmap)
        {
            mBitmap = bitmap;
        }

        /**
         * Runs on a worker thread, so interceptors and the post-processor run off the main thread.
         */
        @Override
        protected List<Entry<Pixel, Integer>> doInBackground(Void... unused)
        {
            // do processing in background
            return processBitmap(mBitmap);
        }

        /**
         * Runs on the main thread. The success list is a subList view: with mColorNumber 5, 12
         * colors yield the first 5 and 3 colors yield all 3.
         */
        @Override
        protected void onPostExecute(List<Entry<Pixel, Integer>> colors)
        {
            // on failure
            if(colors == null)
            {
                if(mFailureListener != null)
                {
                    mFailureListener.onFailure(mBitmap);
                }
            }
            else if(mSuccessListener != null)
            {
                // cut the array to only keep n colors
                mSuccessListener.onColorsAvailable(
                        mBitmap,
                        colors.subList(0, Math.min(mColorNumber, colors.size())));
            }
        }
    }
}
