/*
 * Puts both touch handling and touch interception behind a swipe flag and the view's enabled
 * state. When either one is off, both methods return false, so the pager neither takes gestures
 * from its children nor scrolls.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off (setSwipeEnabled, or setEnabled(false)); pages then change only through setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    private boolean mSwipeEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The && stops at the first false check, so super sees the event only when swiping is on
        // and the view is enabled.
        return mSwipeEnabled && isEnabled() && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mSwipeEnabled && isEnabled() && super.onInterceptTouchEvent(event);
    }
}
