/*
 * Stand-in for speedviewlib's DeluxeSpeedView (com.github.anastr:speedviewlib, not served by a
 * registry), with only the members the app's PowerConsumptionMeter and its callers use: a gauge
 * whose arc runs clockwise over 270 degrees from minSpeed to maxSpeed, with tick labels, a needle
 * at the speed given to setSpeedAt and the speed text (getSpeedText) and unit under the centre.
 * The range, tick count and unit come from the layout attributes sv_minSpeed, sv_maxSpeed,
 * sv_tickNumber and sv_unit when the app declares them; otherwise they are 0, 100, 5 and none.
 */
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.anastr.speedviewlib.util.OnPrintTickLabel;

import java.util.Locale;

/**
 * A gauge drawn entirely in onDraw: it fits a square inside the padding, strokes a grey 270-degree
 * arc clockwise from 135 degrees plus a coloured arc up to the speed, then places tick labels,
 * needle and speed text through degreeAt, which maps minSpeed to maxSpeed linearly onto that sweep
 * (with 0 to 100, speed 50 gives 135 + 135 = 270 degrees, straight up on the canvas). Setters only
 * store the value and invalidate.
 */
public class DeluxeSpeedView extends View {

    public static final byte INTEGER_FORMAT = 0;
    public static final byte FLOAT_FORMAT = 1;

    private static final float START_DEGREE = 135f;
    private static final float SWEEP_DEGREE = 270f;

    protected byte speedTextFormat = FLOAT_FORMAT;
    protected Locale locale = Locale.getDefault();

    private float minSpeed = 0f;
    private float maxSpeed = 100f;
    private int tickNumber = 5;
    private String unit = "";
    private float speed = 0f;
    private float speedometerWidth;
    private int tickPadding;
    private boolean tickRotation = true;
    private OnPrintTickLabel onPrintTickLabel;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public DeluxeSpeedView(Context context) {
        this(context, null);
    }

    public DeluxeSpeedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeluxeSpeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        speedometerWidth = dpTOpx(30f);
        arcPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        needlePaint.setColor(Color.RED);
        needlePaint.setStrokeWidth(dpTOpx(3f));
        readAttributes(context, attrs);
    }

    /**
     * Reads the speedviewlib layout attributes by name, so that an app without them still builds.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        String[] names = {"sv_minSpeed", "sv_maxSpeed", "sv_tickNumber", "sv_unit"};
        for (int i = 0; i < names.length; i++) {
            // Looked up by name in the app's package, whereas the library declares these
            // attributes itself; an attribute the app does not declare resolves to id 0 and its
            // default stays.
            int id = context.getResources().getIdentifier(names[i], "attr", context.getPackageName());
            if (id == 0) {
                continue;
            }
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{id});
            if (a.hasValue(0)) {
                switch (i) {
                    case 0: minSpeed = a.getFloat(0, minSpeed); break;
                    case 1: maxSpeed = a.getFloat(0, maxSpeed); break;
                    case 2: tickNumber = a.getInt(0, tickNumber); break;
                    default: unit = a.getString(0); break;
                }
            }
            a.recycle();
        }
    }

    public float dpTOpx(float dp) {
        return dp * getContext().getResources().getDisplayMetrics().density;
    }

    public void setTickRotation(boolean tickRotation) {
        this.tickRotation = tickRotation;
        invalidate();
    }

    public void setTickPadding(int tickPadding) {
        this.tickPadding = tickPadding;
        invalidate();
    }

    public void setSpeedometerWidth(float speedometerWidth) {
        this.speedometerWidth = speedometerWidth;
        invalidate();
    }

    public void setOnPrintTickLabel(OnPrintTickLabel onPrintTickLabel) {
        this.onPrintTickLabel = onPrintTickLabel;
        invalidate();
    }

    /**
     * Moves the needle to the speed at once, kept within minSpeed and maxSpeed.
     */
    public void setSpeedAt(float speed) {
        // The library's gauge trembles around the set speed by default; this stub draws the needle
        // fixed at the clamped speed.
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
        invalidate();
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeedTextFormat(byte speedTextFormat) {
        this.speedTextFormat = speedTextFormat;
        invalidate();
    }

    protected String getSpeedText() {
        return speedTextFormat == FLOAT_FORMAT ? String.format(locale, "%.1f", speed)
                : String.format(locale, "%d", (int) speed);
    }

    private float degreeAt(float value) {
        float range = maxSpeed - minSpeed;
        return START_DEGREE + (range == 0 ? 0 : (value - minSpeed) / range * SWEEP_DEGREE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float radius = size / 2f - speedometerWidth / 2f;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // arc: the whole range in grey, the part up to the speed in colour
        arcPaint.setStrokeWidth(speedometerWidth);
        arcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(arcRect, START_DEGREE, SWEEP_DEGREE, false, arcPaint);
        arcPaint.setColor(Color.rgb(0x00, 0x96, 0x88));
        canvas.drawArc(arcRect, START_DEGREE, degreeAt(speed) - START_DEGREE, false, arcPaint);

        // tick labels, inside the arc
        textPaint.setTextSize(size / 16f);
        float labelRadius = radius - speedometerWidth / 2f - tickPadding;
        for (int i = 0; i < tickNumber; i++) {
            float tick = tickNumber == 1 ? minSpeed : minSpeed + (maxSpeed - minSpeed) * i / (tickNumber - 1);
            String label = onPrintTickLabel != null ? onPrintTickLabel.getTickLabel(i, (int) tick)
                    : String.format(locale, "%d", (int) tick);
            if (label == null) {
                continue;
            }
            double angle = Math.toRadians(degreeAt(tick));
            float x = cx + (float) (labelRadius * Math.cos(angle));
            float y = cy + (float) (labelRadius * Math.sin(angle)) - (textPaint.ascent() + textPaint.descent()) / 2f;
            if (tickRotation) {
                canvas.save();
                canvas.rotate(degreeAt(tick) + 90f, x, y);
                canvas.drawText(label, x, y, textPaint);
                canvas.restore();
            } else {
                canvas.drawText(label, x, y, textPaint);
            }
        }

        // needle
        double needleAngle = Math.toRadians(degreeAt(speed));
        float needleLength = radius - speedometerWidth / 2f;
        canvas.drawLine(cx, cy, cx + (float) (needleLength * Math.cos(needleAngle)),
                cy + (float) (needleLength * Math.sin(needleAngle)), needlePaint);
        canvas.drawCircle(cx, cy, dpTOpx(6f), needlePaint);

        // speed text and unit under the centre
        textPaint.setTextSize(size / 8f);
        canvas.drawText(getSpeedText(), cx, cy + radius * 0.6f, textPaint);
        if (unit != null && unit.length() > 0) {
            textPaint.setTextSize(size / 16f);
            canvas.drawText(unit, cx, cy + radius * 0.6f + size / 12f, textPaint);
        }
    }
}
