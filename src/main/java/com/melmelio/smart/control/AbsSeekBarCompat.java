/*
 * Tints a seek bar's thumb and progress per API level: Lollipop and later get the tint list
 * itself, Jelly Bean up to Lollipop get a SRC_IN color filter in the list's default color, and
 * older releases are left unchanged.
 */
package com.melmelio.smart.control;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.widget.AbsSeekBar;

public class AbsSeekBarCompat {

    public static void setThumbTintList(AbsSeekBar seekBar, ColorStateList colors) {
        // Before Lollipop, state colors such as pressed or disabled are lost and only the default
        // color is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            seekBar.setThumbTintList(colors);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            seekBar.getThumb().setColorFilter(colors.getDefaultColor(), PorterDuff.Mode.SRC_IN);
    }

    public static void setProgressTintList(AbsSeekBar seekBar, ColorStateList colors) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            seekBar.setProgressTintList(colors);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Drawable progressDrawable = seekBar.getProgressDrawable();
            if (progressDrawable instanceof LayerDrawable) {
                // Filters only the progress layer, so the background and secondary layers keep
                // their colors; without such a layer the whole drawable is filtered.
                Drawable progress = ((LayerDrawable) progressDrawable).findDrawableByLayerId(android.R.id.progress);
                if (progress != null)
                    progressDrawable = progress;
            }
            progressDrawable.setColorFilter(colors.getDefaultColor(), PorterDuff.Mode.SRC_IN);
        }
    }
}
