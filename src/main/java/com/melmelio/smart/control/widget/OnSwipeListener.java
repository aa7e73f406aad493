package com.melmelio.smart.control.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.GestureDetectorCompat;

public abstract class OnSwipeListener implements View.OnTouchListener
{
    /**
     * One detector per listener; it routes every event to mSwipeGestureListener, which this
     * listener also points at the touched view.
     */
    private GestureDetectorCompat gestureDetector;
    
    public OnSwipeListener(final Context context)
    {
        gestureDetector = new GestureDetectorCompat(context, mSwipeGestureListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        ViewParent parentView = v.getParent();
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // Asks the parent not to intercept from the first down event on, so a scrolling parent
            // cannot take the gesture before a fling is seen.
            parentView.requestDisallowInterceptTouchEvent(true);
        }
        // Set before the event is passed on, so onFling reports the view this gesture started on
        // even when one listener serves several views.
        mSwipeGestureListener.setOwner(v);
        return gestureDetector.onTouchEvent(event);
    }

    public abstract boolean onSwipe(View owner, OnSwipeGestureListener.Direction direction);

    /**
     * Its result is what onTouch returns for ACTION_DOWN; returning false may stop the rest of the
     * gesture reaching this listener, so no swipe is reported.
     */
    public abstract boolean onDown(MotionEvent event);

    public abstract static class OnSwipeGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        private View mViewOwner;
        
        public enum Direction
        {
            up,
            down,
            left,
            right;

            public static Direction fromAngle(double angle)
            {
                // Bounds include the start and exclude the end: 45 gives up, 135 gives left, 315
                // gives right. Anything 135 up to 225 falls through to left.
                if (inRange(angle, 45, 135))
                {
                    return up;
                }
                else if (inRange(angle, 0, 45) || inRange(angle, 315, 360))
                {
                    return right;
                }
                else if (inRange(angle, 225, 315))
                {
                    return down;
                }
                else
                {
                    return left;
                }
            }

            /**
             * helper method for making easier to read the if statements
             * @param angle
             * @param init
             * @param end
             * @return true if angle is between init (include) and end (exclude)
             */
            private static boolean inRange(double angle, float init, float end)
            {
                return (angle >= init) && (angle < end);
            }
        }

        public void setOwner(View owner)
        {
            mViewOwner = owner;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
            Direction direction =  getDirection(event1.getX(), event1.getY(), event2.getX(), event2.getY());
            // Only the start and end points count; velocity and distance are ignored, so any fling
            // gives a direction.
            return onSwipe(mViewOwner, direction);
        }

        public  Direction getDirection(float x1, float y1, float x2, float y2)
        {
            double angle = getAngle(x1, y1, x2, y2);
            return Direction.fromAngle(angle);
        }

        /**
         *
         * @param x1 the x position of the first touch
         * @param y1 the y position of the first touch
         * @param x2 the x position of the second touch
         * @param y2  the y position of the second touch
         * @return the angle in degrees of the movement from the first to the second touch
         */
        public double getAngle(float x1, float y1, float x2, float y2)
        {
            // y1 - y2 flips screen y, which grows downward, so up is positive. Adding PI and then
            // 180 more degrees is a full turn, which puts atan2 into [0, 360). Rightward: 0 + 180
            // + 180 = 360, % 360 = 0. Upward: 90 + 360 = 450, % 360 = 90.
            double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
            return (rad * 180 / Math.PI + 180) % 360;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        public abstract boolean onSwipe(View owner, Direction direction);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the detector
     * is built.
     */
    private OnSwipeGestureListener mSwipeGestureListener = new OnSwipeGestureListener() {
        @Override
        public boolean onSwipe(View owner, Direction direction) {
            return OnSwipeListener.this.onSwipe(owner, direction);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return OnSwipeListener.this.onDown(event);
        }
    };
}
