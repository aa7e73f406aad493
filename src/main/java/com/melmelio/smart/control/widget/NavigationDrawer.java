package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Drawer panel that hands the system window insets to a callback instead of padding itself, so
 * the host can pad the header and the list separately.
 */
public class NavigationDrawer extends FrameLayout {

    public interface Callback {
        void fitSystemWindows(Rect insets);
    }

    private Callback mCallback;

    public NavigationDrawer(Context context) {
        super(context);
    }

    public NavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
        requestFitSystemWindows();
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        if (mCallback != null) {
            mCallback.fitSystemWindows(insets);
            return true;
        }
        return super.fitSystemWindows(insets);
    }
}
