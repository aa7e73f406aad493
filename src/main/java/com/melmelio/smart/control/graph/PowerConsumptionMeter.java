/*
 * A gauge view whose centre text shows a separately stored consumption figure, not the gauge's own
 * speed. Callers set that figure with setActualConsumption, and the library reads it back through
 * getSpeedText.
 */
package com.melmelio.smart.control.graph;

import android.content.Context;
import android.util.AttributeSet;

import com.github.anastr.speedviewlib.DeluxeSpeedView;

public class PowerConsumptionMeter extends DeluxeSpeedView {
    float actualConsumption = (float)0.0;

    public PowerConsumptionMeter(Context context) {
        super(context);
    }

    public PowerConsumptionMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PowerConsumptionMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getSpeedText() {
        // When speedTextFormat is 1, the value keeps one decimal, so 12.76 shows as "12.8".
        // Otherwise the int cast truncates toward zero, so 12.76 shows as "12".
        return speedTextFormat == 1 ? String.format(locale,
                "%.1f", actualConsumption) : String.format(
                locale, "%d", ((int)actualConsumption));
    }
    public float getActualConsumption() {
        return actualConsumption;
    }

    public void setActualConsumption(float actualConsumption) {
        this.actualConsumption = actualConsumption;
    }
}
