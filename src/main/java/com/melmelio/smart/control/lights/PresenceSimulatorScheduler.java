/*
 * Draws a 24-slot day schedule as two concentric rings and lets the user toggle hours by touching
 * and dragging around them. The boolean array mSchedule holds one slot per hour, with slot 0
 * starting at twelve o'clock and the slots running clockwise. onDraw groups the set slots into
 * runs with getRangesFromSchedule and paints each run as an arc on the inner ring. onDraw also
 * computes the center, radii and stroke that contains and selectedHour read, so touches map to
 * slots only after the view has drawn once. When a drag ends, the array is handed to the fragment
 * given through setFragmentForCallback.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.R;

public class PresenceSimulatorScheduler extends View
{
    /**
     * Bounding square of the inner ring, reused on each draw as the oval for the schedule arcs.
     */
    private RectF mRect;
    private Paint mCircles = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mArc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mLines = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Geometry recomputed on every draw from the current width; the touch tests read these cached
     * values.
     */
    private int mCenterX;
    private int mCenterY;
    private int mRadius1;
    private int mRadius2;
    private int mStroke;

    private Fragment mFragment;

    /**
     * True only between a down inside the rings and the following up or cancel.
     */
    private boolean mTracking;
    /**
     * Slot under the finger at the last handled event.
     */
    private int     mCurrentIndex;
    /**
     * Drag direction: 0 until the finger first leaves the starting slot, then 1 for clockwise or
     * -1 for counterclockwise.
     */
    private int     mClockwise;
    /**
     * Value the current drag writes, which is the opposite of the touched slot's state at the down
     * event.
     */
    private boolean mActivate;
    /**
     * Index 0 covers the 15 degrees clockwise from twelve o'clock.
     */
    private boolean[] mSchedule;

    public PresenceSimulatorScheduler(Context context)
    {
        super(context);
        init();
    }

    public PresenceSimulatorScheduler(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PresenceSimulatorScheduler(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        mRect = new RectF();
        mSchedule = new boolean[]{ false, false, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false,
        false, false, false, false, false, false, false, false };
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int width = getWidth();
        mCenterX = getWidth() / 2;
        mCenterY = getHeight() / 2;
        // Example: width 720 gives stroke 60, outer radius 330 and inner radius 265, so the outer
        // ring's outer edge meets the view edge and a 5 pixel gap separates the two rings (295 to
        // 300).
        mStroke = width > 600 ? width / 12 : width / 10;
        mRadius1 = width / 2 - mStroke - 5 - mStroke / 2;
        mRadius2 = width / 2 - mStroke / 2;
        mRect.set(mCenterX - mRadius1, mCenterY - mRadius1, mCenterX + mRadius1, mCenterY + mRadius1);

        mCircles.setColor(Color.BLACK);
        mCircles.setStrokeWidth(mStroke);
        mCircles.setStyle(Paint.Style.STROKE);

        mArc.setColor(ContextCompat.getColor(getContext(), R.color.flavor_main_color));
        mArc.setStrokeWidth(mStroke);
        mArc.setStyle(Paint.Style.STROKE);

        mLines.setColor(Color.GRAY);
        mLines.setStrokeWidth(3);
        mLines.setStyle(Paint.Style.STROKE);

        mText.setColor(Color.WHITE);
        mText.setTextSize(24);
        mText.setTextAlign(Paint.Align.CENTER);

        canvas.drawCircle(mCenterX, mCenterY, mRadius1, mCircles);
        canvas.drawCircle(mCenterX, mCenterY, mRadius2, mCircles);

        SparseIntArray ranges = getRangesFromSchedule(mSchedule);

        for (int i=0; i<ranges.size(); i++)
        {
            // Android measures angles clockwise from three o'clock, so 270 puts slot 0 at twelve
            // o'clock and each slot adds 15 degrees; a run starting at 3 with length 2 is drawn
            // from 315 with a 30 degree sweep. For counterclockwise activation or clockwise
            // clearing, the same arc is drawn from its end with a negative sweep.
            if ((mClockwise == -1 && mActivate) || (mClockwise == 1 && !mActivate))
                canvas.drawArc(mRect, 270 + (ranges.keyAt(i) + ranges.valueAt(i)) * 15, -ranges.valueAt(i) * 15, false, mArc);
            else
                canvas.drawArc(mRect, 270 + ranges.keyAt(i) * 15, ranges.valueAt(i) * 15, false, mArc);
        }

        // For each hour this draws a tick across the inner ring at a slot boundary and a shorter
        // half-hour tick over the ring's outer half. It also draws the label i + 1 on the outer
        // ring where slot i ends (i = 0 sits at -75 degrees), with the baseline lowered by half
        // the 24 pixel text size.
        for (int i=0; i<24; i++)
        {
            canvas.drawLine(mCenterX + (mRadius1 + 5 - mStroke / 2) * (float) Math.cos(Math.PI * i / 12), mCenterY + (mRadius1 + 5 - mStroke / 2) * (float) Math.sin(Math.PI * i / 12), mCenterX + (mRadius1 - 5 + mStroke / 2) * (float) Math.cos(Math.PI * i / 12), mCenterY + (mRadius1 - 5 + mStroke / 2) * (float) Math.sin(Math.PI * i / 12), mLines);
            canvas.drawLine(mCenterX + (mRadius1 + 5) * (float) Math.cos(Math.PI * (2 * i + 1) / 24), mCenterY + (mRadius1 + 5) * (float) Math.sin(Math.PI * (2 * i + 1) / 24), mCenterX + (mRadius1 - 5 + mStroke / 2) * (float) Math.cos(Math.PI * (2 * i + 1) / 24), mCenterY + (mRadius1 - 5 + mStroke / 2) * (float) Math.sin(Math.PI * (2 * i + 1) / 24), mLines);
            canvas.drawText(String.valueOf(i + 1), mCenterX + (float) mRadius2 * (float) Math.cos(Math.PI * (i - 5) / 12), mCenterY + 12 + (float) mRadius2 * (float) Math.sin(Math.PI * (i - 5) / 12), mText);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Only a down within the band from the inner ring's inner edge to the outer ring's
                // outer edge starts a drag, yet every event is consumed because the method returns
                // true.
                if (contains(x, y))
                {
                    setPressed(true);
                    mTracking = true;
                    mCurrentIndex = selectedHour(x, y);
                    // The touched slot flips, and its new value is what the rest of the drag
                    // paints.
                    mActivate = !mSchedule[mCurrentIndex];
                    mClockwise = 0;
                    mSchedule[mCurrentIndex] = mActivate;
                    invalidate();

                    ViewParent parent = getParent();
                    if (parent != null)
                    {
                        // Keeps scrolling parents from taking over the drag.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mTracking)
                {
                    int index = selectedHour(x, y);

                    // Nothing happens while the finger stays within the same slot.
                    if (index != mCurrentIndex)
                    {
                        // On a clockwise drag, moving forward paints the entered slot and moving
                        // back sets the slot just left to the opposite of mActivate. The checks on
                        // 0 and 23 treat crossing twelve o'clock as a one-step move rather than a
                        // jump of 23.
                        if (mClockwise == 1)
                        {
                            // Stepping back across twelve o'clock, from 0 to 23, clears slot 0.
                            if (index == 23 && mCurrentIndex == 0)
                            {
                                mCurrentIndex = index;
                                mSchedule[0] = !mActivate;
                            }
                            else if (index < mCurrentIndex && !(index == 0 && mCurrentIndex == 23))
                            {
                                mCurrentIndex = index;
                                mSchedule[index + 1] = !mActivate;
                            }
                            else
                            {
                                mCurrentIndex = index;
                                mSchedule[index] = mActivate;
                            }
                            invalidate();
                        }
                        else if (mClockwise == -1)
                        {
                            // Mirrors the clockwise case: stepping back from 23 to 0 clears slot
                            // 23, and a higher index clears the slot just left.
                            if (index == 0 && mCurrentIndex == 23)
                            {
                                mCurrentIndex = index;
                                mSchedule[23] = !mActivate;
                            }
                            else if (index > mCurrentIndex && !(index == 23 && mCurrentIndex == 0))
                            {
                                mCurrentIndex = index;
                                mSchedule[index - 1] = !mActivate;
                            }
                            else
                            {
                                mCurrentIndex = index;
                                mSchedule[index] = mActivate;
                            }
                            invalidate();
                        }
                        else
                        {
                            // The first slot change fixes the direction. Because && binds tighter
                            // than ||, 23 to 0 counts as clockwise, 0 to 23 as counterclockwise,
                            // and otherwise a larger index means clockwise.
                            mClockwise = (index == 0 && mCurrentIndex == 23) || !(index == 23 && mCurrentIndex == 0) && index > mCurrentIndex ? 1 : -1;
                            mCurrentIndex = index;
                            mSchedule[index] = mActivate;
                            invalidate();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // The result goes to mFragment, which must have been set and must implement
                // OnSchedulerChangeListener, or the cast or call throws.
                if (mTracking)
                {
                    setPressed(false);
                    mTracking = false;
                    ((OnSchedulerChangeListener) mFragment).onSchedulerChange(mSchedule);
                    invalidate();

                    ViewParent parent = getParent();
                    if (parent != null)
                    {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
        }

        return true;
    }

    private boolean contains(float x, float y)
    {
        // Squared distances avoid a square root; the band runs from radius1 - stroke/2 to radius2
        // + stroke/2, which is 235 to 360 for a 720 wide view.
        boolean inside  = Math.pow(x - mCenterX, 2) + Math.pow(y - mCenterY, 2) >= Math.pow(mRadius1 - mStroke / 2, 2);
        boolean outside = Math.pow(x - mCenterX, 2) + Math.pow(y - mCenterY, 2) <= Math.pow(mRadius2 + mStroke / 2, 2);

        return inside && outside;
    }

    private int selectedHour(float x, float y)
    {
        // On screen coordinates, where y grows downward, atan2 gives degrees clockwise from three
        // o'clock.
        double angle = Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX));

        if (angle < 0)
        {
            angle += 360;
        }

        // Adding 90 puts 0 at twelve o'clock. A point straight above the center gives -90, then
        // 270, then 0, which is slot 0; a point to the right gives 90, which is slot 6. The result
        // lies in 0 to 23.
        angle = (angle + 90) % 360;

        // each hour covers 15 degrees
        return (int) (angle / 15);
    }

    public boolean setSchedule(boolean[] schedule)
    {
        // Only arrays of 24 slots are accepted, and the array is kept by reference, so later drags
        // write into the caller's array.
        if (schedule.length == mSchedule.length)
        {
            mSchedule = schedule;
            invalidate();
            return true;
        }
        else
            return false;
    }

    public void setFragmentForCallback(Fragment fragment)
    {
        mFragment = fragment;
    }

    /**
     * Collects each run of consecutive set slots, wrapping past slot 23, as start index mapped to
     * length. A run starts after an unset slot followed by a set one and ends at the first set
     * slot followed by an unset one. Example: slots 22, 23, 0 and 1 set give the single entry 22
     * mapped to 4.
     */
    private SparseIntArray getRangesFromSchedule(boolean[] schedule)
    {
        SparseIntArray ranges = new SparseIntArray();

        for (int i=0; i<schedule.length; i++)
        {
            if (!schedule[i] && schedule[(i + 1) % schedule.length])
            {
                for (int j=1; j<schedule.length; j++)
                {
                    if (schedule[(i + j) % schedule.length] && !schedule[(i + j + 1) % schedule.length])
                    {
                        ranges.put((i + 1) % schedule.length, j);
                        break;
                    }
                }
            }
        }

        // With every slot set there is no unset-to-set edge, so the whole day becomes one run from
        // 0 with length 24; with no slot set the result stays empty.
        if (ranges.size() == 0 && schedule[0])
            ranges.put(0, schedule.length);

        return ranges;
    }

    /**
     * Receives the schedule array when a drag ends or is canceled.
     */
    interface OnSchedulerChangeListener
    {
        void onSchedulerChange(boolean[] schedule);
    }
}
