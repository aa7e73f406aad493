/*
 * Binds the views of ConsumptionCurrentFragment's layout to its fields and releases them again.
 * The constructor looks up each view by id inside source and assigns it to the matching target
 * field, and unbind nulls those same fields, so both lists must change together when a view is
 * added or removed. unbind works once per binding; a second call throws.
 */
package com.melmelio.smart.control.plugs;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConsumptionCurrentFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the binding as cleared.
   */
  private ConsumptionCurrentFragment target;

  public ConsumptionCurrentFragment_ViewBinding(ConsumptionCurrentFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent under source or the view is not of the
    // given class, and the description string names the field in that error.
    target.mAnnualConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.annual_consumption_label, "field 'mAnnualConsumptionLabel'", TextView.class);
    target.annualConsumptionValue = Utils.findRequiredViewAsType(source, R.id.annual_consumption_value, "field 'annualConsumptionValue'", TextView.class);
    target.averageDailyUsageDurationLabel = Utils.findRequiredViewAsType(source, R.id.average_daily_usage_duration_label, "field 'averageDailyUsageDurationLabel'", TextView.class);
    target.averageKWHCostLabel = Utils.findRequiredViewAsType(source, R.id.average_kwh_cost_label, "field 'averageKWHCostLabel'", TextView.class);
    target.consumptionLayout = Utils.findRequiredViewAsType(source, R.id.current_consumption_layout, "field 'consumptionLayout'", LinearLayout.class);
    // The power, shutter and debug sections are all bound as required, so the layout must contain
    // every one of these ids.
    target.power_state_layout = Utils.findRequiredViewAsType(source,R.id.power_state_layout,"field 'power_state_layout'",LinearLayout.class);
    target.shutter_state_layout = Utils.findRequiredViewAsType(source,R.id.shutter_state_layout, "field 'shutter_state_layout'", LinearLayout.class);
    target.mPowerState = Utils.findRequiredViewAsType(source, R.id.power_state, "field 'mPowerState'", ImageButton.class);
    target.up_button = Utils.findRequiredViewAsType(source,R.id.up_button, "field 'up_button'", ImageButton.class);
    target.down_button = Utils.findRequiredViewAsType(source,R.id.down_button, "field 'down_button'", ImageButton.class);
    target.stop_button = Utils.findRequiredViewAsType(source,R.id.stop_button, "field 'stop_button'", ImageButton.class);
    target.mPowerStateLabel = Utils.findRequiredViewAsType(source, R.id.power_state_label, "field 'mPowerStateLabel'", TextView.class);
    target.debug_layout_reset_sequence = Utils.findRequiredViewAsType(source, R.id.debug_layout_reset_sequence, "field 'debug_layout_reset_sequence'", LinearLayout.class);
    target.resetSequenceMesh = Utils.findRequiredViewAsType(source, R.id.reset_sequence_mesh, "field 'resetSequenceMesh'", Button.class);
    target.resetSequenceWifi = Utils.findRequiredViewAsType(source, R.id.reset_sequence_wifi, "field 'resetSequenceWifi'", Button.class);
  }

  @Override
  public void unbind() {
    ConsumptionCurrentFragment target = this.target;
    // A second call throws because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls all fifteen bound fields so the fragment no longer holds references to these views
    // after unbind.
    target.mAnnualConsumptionLabel = null;
    target.annualConsumptionValue = null;
    target.averageDailyUsageDurationLabel = null;
    target.averageKWHCostLabel = null;
    target.consumptionLayout = null;
    target.power_state_layout = null;
    target.shutter_state_layout = null;
    target.mPowerState = null;
	target.up_button = null;
    target.down_button = null;
    target.stop_button = null;
    target.mPowerStateLabel = null;
    target.debug_layout_reset_sequence = null;
    target.resetSequenceMesh = null;
    target.resetSequenceWifi = null;
  }
}
