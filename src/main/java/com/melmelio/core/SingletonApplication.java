package com.melmelio.core;

import android.content.Context;
import android.util.DisplayMetrics;

public enum  SingletonApplication {
    INSTANCE;
    private Context applicationContext;
    private static int width;
    private static int height;
    private static float density;

    public void init(final Context context) {
        // Keeps the application context, so no activity is held by the singleton.
        this.applicationContext = context.getApplicationContext();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        density = metrics.density;

        // Metrics may come in portrait or landscape orientation
        // => compare width and height so width is always the smaller side
        width = w < h ? w : h;
        height = h > w ? h : w;

        // Descriptors read the context kept above; every lookup by model name needs the map.
        com.melmelio.core.model.devices.DeviceDescriptor.initDescriptorMap();
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }

    /**
     * The static getters return 0 until init has run.
     */
    public static float getDensity() {
        return density;
    }

    public static int getHeight() {
        return height;
    }

    public static int getWidth() {
        return width;
    }
}
