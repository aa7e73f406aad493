/*
 * Fills the fragment's four annotated TextView fields from the inflated layout and fails if any id
 * is missing or holds a different view type. unbind nulls those fields and clears its target, so a
 * second call throws IllegalStateException.
 */
package com.melmelio.smart.control.plugs;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConsumptionMeshFragment_ViewBinding implements Unbinder {
    private ConsumptionMeshFragment target;

    @UiThread
    public ConsumptionMeshFragment_ViewBinding(ConsumptionMeshFragment target, View source) {
        this.target = target;

        // The quoted string names the field in the error raised when the view cannot be found.
        target.mAnnualConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.annual_consumption_label, "field 'mAnnualConsumptionLabel'", TextView.class);
        target.annualConsumptionValue = Utils.findRequiredViewAsType(source, R.id.annual_consumption_value, "field 'annualConsumptionValue'", TextView.class);
        target.averageDailyUsageDurationLabel = Utils.findRequiredViewAsType(source, R.id.average_daily_usage_duration_label, "field 'averageDailyUsageDurationLabel'", TextView.class);
        target.averageKWHCostLabel = Utils.findRequiredViewAsType(source, R.id.average_kwh_cost_label, "field 'averageKWHCostLabel'", TextView.class);

    }

    @Override
    @CallSuper
    public void unbind() {
        ConsumptionMeshFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mAnnualConsumptionLabel = null;
        target.annualConsumptionValue = null;
        target.averageDailyUsageDurationLabel = null;
        target.averageKWHCostLabel = null;
    }
}
