/*
 * Process-wide holder for one Volley request queue and an ImageLoader that shares it. The first
 * call to getInstance builds both, and later calls return the same pair.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader per process, for the profile photos.
 */
public class VolleyManager {
    private static VolleyManager sInstance;

    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private VolleyManager(Context context) {
        // The application context is kept rather than the caller's, so a singleton that outlives
        // any activity never holds an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // Up to 20 images are kept in memory.
            private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

            @Override
            public Bitmap getBitmap(String url) {
                // A null result is a cache miss, and ImageLoader then fetches the image through
                // the queue.
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized, so two threads making the first call at once cannot build two queues.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyManager(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
