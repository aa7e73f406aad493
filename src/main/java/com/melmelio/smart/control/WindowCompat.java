package com.melmelio.smart.control;

import android.os.Build;
import android.view.Window;

/**
 * Status bar colour of a window. Before Lollipop a window has no status bar colour: reads give 0
 * and writes do nothing.
 */
public class WindowCompat {

    public static int getStatusBarColor(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return window.getStatusBarColor();
        return 0;
    }

    public static void setStatusBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(color);
    }
}
