/*
 * Draws a horizontal row of dots, one per page of the linked pager, with the current page's dot
 * opaque and the rest translucent. init turns the dp-sized radius and padding into pixels.
 * onMeasure and onDraw both give each dot a cell of diameter plus padding on either side, so the
 * measured width fits the row exactly. Until setupWithViewPager is called, zero dots are measured
 * and drawn; the layout editor previews three dots with the second one selected.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PagerCircleStrip extends View
{
    private final static int CIRCLE_COLOR_ACTIVATED = 0xffffffff;
    private final static int CIRCLE_COLOR_DEFAULT = 0x4dffffff;
    private final static int CIRCLE_RADIUS = 4;
    private final static int CIRCLE_PADDING = 4;

    private CustomViewPager mViewPager;

    private float mCircleRadius;
    private float mCirclePadding;

    private Paint mCirclePaint;

    public PagerCircleStrip(Context c)
    {
        super(c);
        init(c);
    }

    public PagerCircleStrip(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        init(c);
    }

    public PagerCircleStrip(Context c, AttributeSet attrs, int defStyle)
    {
        super(c, attrs, defStyle);
        init(c);
    }

    private void init(Context c)
    {
        // get metrics to compute size from dpi
        float densityMultiplier = c.getResources().getDisplayMetrics().density;

        // Radius and padding are in dp and get scaled to pixels; at density 2.0 the radius becomes
        // 8 px and the padding 8 px, so each dot cell is 2*8 + 2*8 = 32 px.
        mCircleRadius = densityMultiplier * CIRCLE_RADIUS;
        mCirclePadding = densityMultiplier * CIRCLE_PADDING;

        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);
    }

    public void setupWithViewPager(CustomViewPager viewPager)
    {
        // link viewpager to strip
        mViewPager = viewPager;

        // Only requests a redraw, so the dots pick up the new pager's page count and current item.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // compute width and height to make circles always horizontally align
        // center in parent layout
        int nbCircles;
        // The editor preview has no pager, so a fixed count of three gives the view a visible
        // size.
        if(isInEditMode())
        {
            nbCircles = 3;
        }
        else
        {
            if(mViewPager == null)
            {
                nbCircles = 0;
            }
            else
            {
                nbCircles = mViewPager.getAdapter()
                        .getCount();
            }
        }

        // The cell is truncated to int before multiplying; with density 2.0 and 3 pages the
        // desired width is 3 * 32 = 96 px plus left and right padding.
        int width = nbCircles * (int) (2 * mCircleRadius + 2 * mCirclePadding) + getPaddingLeft()
                + getPaddingRight();
        int height = getPaddingTop() + (int) (2 * mCircleRadius + 2 * mCirclePadding)
                + getPaddingBottom();

        // resolveSize keeps the desired size unless the parent's spec fixes it or caps it lower.
        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        int nbCircles;
        int selected;
        if(isInEditMode())
        {
            nbCircles = 3;
            selected = 1;
        }
        else
        {
            if(mViewPager == null)
            {
                nbCircles = 0;
                selected = 0;
            }
            else
            {
                nbCircles = mViewPager.getAdapter()
                        .getCount();
                selected = mViewPager.getCurrentItem();
            }
        }

        // Same cell width as onMeasure, so the drawn row matches the measured width.
        float circleRadare = 2 * mCircleRadius + 2 * mCirclePadding;
        float totalWidth = nbCircles * circleRadare;
        float step = circleRadare;

        // center canvas into parent window
        canvas.save();
        // Moving the origin to the view's center lets the row sit symmetrically around it at any
        // view size; the save and restore pair undoes this after drawing.
        canvas.translate(getWidth() / 2, getHeight() / 2);

        // draw a circle centered at center
        for(int i = 0; i < nbCircles; i++)
        {
            mCirclePaint.setColor(i == selected ? CIRCLE_COLOR_ACTIVATED : CIRCLE_COLOR_DEFAULT);
            // The row's left edge is at -totalWidth/2, and each dot sits half a cell into its own
            // cell; with 3 dots of 32 px the centers fall at -32, 0 and 32.
            float shiftX = i * step - (totalWidth / 2) + (circleRadare / 2);
            canvas.drawCircle(shiftX, 0, mCircleRadius, mCirclePaint);
        }

        canvas.restore();
    }

}
