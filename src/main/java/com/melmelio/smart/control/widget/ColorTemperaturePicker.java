/*
 * Draws a hue/saturation disc inside a ring that runs from WARM to COLD, and turns touches on
 * either part into a colour or a temperature. onSizeChanged derives the centre, ring width and
 * disc radius, updateShaders builds the paints from them, and onDraw places the thumb from the
 * current value. On ACTION_DOWN, onTouchEvent records in mTracking which part was hit. pick then
 * converts each touch position and hands it to changeColor or changeTemperature, which store the
 * value, redraw and notify the listener with fromUser true. The public setters use the same two
 * methods with fromUser false.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour on a hue/saturation disc or a white temperature on the ring around it.
 * Temperatures are percentages, 0 the warmest and 100 the coldest, laid clockwise from the top of
 * the ring. Picking a colour clears the temperature (-1) and picking a temperature clears the
 * colour (0), so the getters tell which one was picked last.
 */
public class ColorTemperaturePicker extends View {

    /**
     * Gets every value change, from setters and touches alike. A touch gesture is bracketed by
     * start and stop calls, which come only for a gesture that began on an enabled disc or ring.
     */
    public interface OnColorTemperatureChangeListener {
        void onColorChanged(ColorTemperaturePicker picker, int color, boolean fromUser);

        void onTemperatureChanged(ColorTemperaturePicker picker, int temperature, boolean fromUser);

        void onStartTrackingTouch(ColorTemperaturePicker picker);

        void onStopTrackingTouch(ColorTemperaturePicker picker);
    }

    private static final int WARM = 0xFFFFA54F;
    private static final int COLD = 0xFFD6E6FF;

    private OnColorTemperatureChangeListener mListener;
    private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean mColorEnabled = true;
    private boolean mTemperatureEnabled = true;
    /**
     * -1 makes the ring a free gradient. Any other value paints the ring in that one colour, and
     * every ring touch picks that value.
     */
    private int mFixedTemperature = -1;
    private boolean mThumbShown = true;

    /**
     * 0 stands for no colour. Colours picked on the disc have full alpha and full value, so they
     * never equal 0.
     */
    private int mColor = 0;
    private int mTemperature = -1;

    /**
     * These are set in onSizeChanged. Until then they are 0, and updateShaders returns early.
     */
    private float mCenterX, mCenterY, mDiscRadius, mRingWidth;
    // Which part the current touch started in: 1 disc, 2 ring, 0 none.
    private int mTracking;

    public ColorTemperaturePicker(Context context) {
        super(context);
        init();
    }

    public ColorTemperaturePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorTemperaturePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mRingPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setStyle(Paint.Style.STROKE);
        mThumbPaint.setColor(Color.WHITE);
        mThumbPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * The colour shown for a white temperature percentage (0 warm, 100 cold).
     */
    public static int getColor(int temperature) {
        // The percentage is clamped to 0..100, and each RGB channel is interpolated linearly
        // between WARM and COLD and rounded. For example, 50 lands halfway on each channel, and
        // -20 gives WARM. The result is fully opaque.
        float t = Math.max(0, Math.min(100, temperature)) / 100f;
        int r = Math.round(Color.red(WARM) + (Color.red(COLD) - Color.red(WARM)) * t);
        int g = Math.round(Color.green(WARM) + (Color.green(COLD) - Color.green(WARM)) * t);
        int b = Math.round(Color.blue(WARM) + (Color.blue(COLD) - Color.blue(WARM)) * t);
        return Color.rgb(r, g, b);
    }

    public void setOnColorTemperatureChangeListener(OnColorTemperatureChangeListener listener) {
        mListener = listener;
    }

    public void setColorEnabled(boolean enabled) {
        mColorEnabled = enabled;
        invalidate();
    }

    /**
     * @param fixedTemperature the only temperature the light has, or -1 when it can be changed
     */
    public void setTemperatureEnabled(boolean enabled, int fixedTemperature) {
        mTemperatureEnabled = enabled;
        mFixedTemperature = fixedTemperature;
        // The shaders are rebuilt because the fixed temperature decides whether the ring is a
        // gradient or a single colour.
        updateShaders();
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        changeColor(color, false);
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int temperature) {
        changeTemperature(temperature, false);
    }

    public void addThumb() {
        mThumbShown = true;
        invalidate();
    }

    public void removeThumb() {
        mThumbShown = false;
        invalidate();
    }

    private void changeColor(int color, boolean fromUser) {
        // Picking a colour drops the temperature to -1, so onDraw and the getters see only the
        // colour. The listener is called even when the value is unchanged.
        mColor = color;
        mTemperature = -1;
        invalidate();
        if (mListener != null) {
            mListener.onColorChanged(this, color, fromUser);
        }
    }

    private void changeTemperature(int temperature, boolean fromUser) {
        mTemperature = temperature;
        // The reverse of changeColor: a temperature clears the colour to 0.
        mColor = 0;
        invalidate();
        if (mListener != null) {
            mListener.onTemperatureChanged(this, temperature, fromUser);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius fits the shorter side of the padded content box. For example, 300x300 with no
        // padding gives radius 150, ring width 30 and disc radius 150 - 37.5 = 112.5.
        float radius = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f;
        mCenterX = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight()) / 2f;
        mCenterY = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom()) / 2f;
        mRingWidth = radius / 5f;
        // The stroke is centred at disc radius + 0.75 ring width, so it spans disc + 0.25 to disc
        // + 1.25 ring widths. That leaves a quarter-width gap after the disc, and the outer edge
        // meets the radius.
        mDiscRadius = radius - mRingWidth * 1.25f;
        updateShaders();
    }

    private void updateShaders() {
        // Before a size is known, setTemperatureEnabled only stores its values; onSizeChanged
        // builds the shaders later.
        if (mDiscRadius <= 0) {
            return;
        }
        // The sweep goes clockwise on screen from 3 o'clock, so yellow (hue 60) sits 300 degrees
        // clockwise, which is 360 - 60.
        int[] hues = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        Shader sweep = new SweepGradient(mCenterX, mCenterY, hues, null);
        // A white centre fading to transparent white at the rim pulls saturation down toward the
        // middle. Composed over the sweep, saturation grows with distance from the centre, which
        // matches how pick reads it.
        Shader white = new RadialGradient(mCenterX, mCenterY, mDiscRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        mDiscPaint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));

        mRingPaint.setStrokeWidth(mRingWidth);
        if (mFixedTemperature != -1) {
            mRingPaint.setShader(null);
            mRingPaint.setColor(getColor(mFixedTemperature));
        } else {
            // The sweep starts at 3 o'clock; rotating it makes 0 % start at the top.
            SweepGradient ring = new SweepGradient(mCenterX, mCenterY, new int[]{WARM, COLD}, null);
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setRotate(-90, mCenterX, mCenterY);
            ring.setLocalMatrix(matrix);
            mRingPaint.setShader(ring);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This is the middle of the ring stroke, used both to draw the ring and to place its
        // thumb.
        float ringRadius = mDiscRadius + mRingWidth * 0.75f;
        if (mColorEnabled) {
            canvas.drawCircle(mCenterX, mCenterY, mDiscRadius, mDiscPaint);
        }
        if (mTemperatureEnabled) {
            canvas.drawCircle(mCenterX, mCenterY, ringRadius, mRingPaint);
        }
        if (!mThumbShown) {
            return;
        }
        // A thumb radius of half the ring width makes the thumb as wide as the ring stroke.
        float thumbRadius = mRingWidth / 2f;
        // After either change method runs, only one of mColor and mTemperature is set, so at most
        // one thumb is drawn. A thumb whose part is disabled is not drawn.
        if (mColor != 0 && mColorEnabled) {
            float[] hsv = new float[3];
            Color.colorToHSV(mColor, hsv);
            // Hue runs counter-clockwise on the disc, as the sweep above lays it out.
            double angle = Math.toRadians(-hsv[0]);
            // Saturation scales the distance from the centre, which is the inverse of pick.
            float r = hsv[1] * mDiscRadius;
            canvas.drawCircle(mCenterX + (float) (r * Math.cos(angle)), mCenterY + (float) (r * Math.sin(angle)), thumbRadius, mThumbPaint);
        } else if (mTemperature != -1 && mTemperatureEnabled) {
            // A fixed temperature overrides the stored one, so the thumb sits where that single
            // value lies.
            int temperature = mFixedTemperature != -1 ? mFixedTemperature : mTemperature;
            // Each percent is 3.6 degrees, and -90 moves 0 to the top. For example, 25 gives 0
            // degrees, the 3 o'clock point.
            double angle = Math.toRadians(temperature * 3.6 - 90);
            canvas.drawCircle(mCenterX + (float) (ringRadius * Math.cos(angle)), mCenterY + (float) (ringRadius * Math.sin(angle)), thumbRadius, mThumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float dx = event.getX() - mCenterX;
        float dy = event.getY() - mCenterY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The disc wins on its own edge. Anything beyond it, out to the outer radius of
                // the ring, counts as the ring, including the quarter-width gap.
                if (mColorEnabled && distance <= mDiscRadius) {
                    mTracking = 1;
                } else if (mTemperatureEnabled && distance > mDiscRadius && distance <= mDiscRadius + mRingWidth * 1.25f) {
                    mTracking = 2;
                } else {
                    mTracking = 0;
                    // Returning false on DOWN means the view gets no further events from this
                    // gesture, so MOVE and UP arrive only after a hit.
                    return false;
                }
                // Stops a scrolling parent from taking the drag away while the thumb follows the
                // finger.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                pick(dx, dy, distance);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move keeps the part chosen on DOWN. Dragging from the disc out past its edge
                // therefore stays a colour pick, with saturation capped at 1.
                pick(dx, dy, distance);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP or CANCEL commits the final position and ends tracking, and
                // onStopTrackingTouch is called only for a gesture that started.
                if (mTracking != 0) {
                    pick(dx, dy, distance);
                    mTracking = 0;
                    if (mListener != null) {
                        mListener.onStopTrackingTouch(this);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void pick(float dx, float dy, float distance) {
        if (mTracking == 1) {
            // Screen y grows downward, so atan2 runs clockwise. 360 minus it gives the hue. For
            // example, a touch straight above the centre gives atan2 = -90, and (360 + 90) % 360 =
            // 90.
            float hue = (float) ((360 - Math.toDegrees(Math.atan2(dy, dx))) % 360);
            float saturation = Math.min(1f, distance / mDiscRadius);
            changeColor(Color.HSVToColor(new float[]{hue, saturation, 1f}), true);
        } else if (mTracking == 2) {
            if (mFixedTemperature != -1) {
                changeTemperature(mFixedTemperature, true);
            } else {
                // Adding 90 measures from 12 o'clock, and adding 360 keeps the value positive
                // before the %. For example, a touch straight left gives 180 + 90 + 360 = 630 %
                // 360 = 270 degrees, which is 75. A point just left of the top rounds up to 100.
                double degrees = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
                changeTemperature((int) Math.round(degrees / 3.6), true);
            }
        }
    }
}
