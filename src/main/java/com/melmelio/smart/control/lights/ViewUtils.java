package com.melmelio.smart.control.lights;

import android.view.View;

import com.melmelio.smart.control.R;

/**
 * Per-view write throttle that keeps the last write time in the view's tag_time tag.
 */
class ViewUtils {

    private static final long WRITE_DELAY = 200;
    final static long READ_GATEWARE_DELAY = 1500;
    final static long READ_DELAY = 400;

    /**
     * Returns true at most once per 200 ms and then stamps now: with a stamp of 1000, a call at
     * 1150 is refused and leaves the stamp, while one at 1250 passes. An unset tag counts as 0.
     */
    static boolean canWriteProperty(final View v) {
        final Object t = v.getTag(R.id.tag_time);
        long time = t == null ? 0 : (Long) t;
        final long now = System.currentTimeMillis();
        boolean res = false;
        if (now - time > WRITE_DELAY) {
            res = true;
            v.setTag(R.id.tag_time, now);
        }
        return res;
    }

    static void setTime(final View v, final long time) {
        v.setTag(R.id.tag_time, time);
    }

    static long getTime(final View v) {
        final Object t = v.getTag(R.id.tag_time);
        return t == null ? 0 : (Long) t;
    }
}
