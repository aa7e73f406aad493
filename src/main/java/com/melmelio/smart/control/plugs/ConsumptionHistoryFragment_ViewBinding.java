/*
 * Binds four TextViews of ConsumptionHistoryFragment's layout to its fields in the constructor and
 * nulls the same four in unbind, which throws if called a second time.
 */
package com.melmelio.smart.control.plugs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConsumptionHistoryFragment_ViewBinding implements Unbinder {
  private ConsumptionHistoryFragment target;

  public ConsumptionHistoryFragment_ViewBinding(ConsumptionHistoryFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent under source or the view is not a TextView, and that
    // includes the two button ids.
    target.averageKWHCostLabel = Utils.findRequiredViewAsType(source, R.id.average_kwh_cost_label, "field 'averageKWHCostLabel'", TextView.class);
    target.buttonEnergy = Utils.findRequiredViewAsType(source, R.id.button_energy, "field 'buttonEnergy'", TextView.class);
    target.buttonCost = Utils.findRequiredViewAsType(source, R.id.button_cost, "field 'buttonCost'", TextView.class);
    target.mTotalConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.total_consumption_label, "field 'mTotalConsumptionLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    ConsumptionHistoryFragment target = this.target;
    // The target field doubles as the flag that shows the binding was cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.averageKWHCostLabel = null;
    target.buttonEnergy = null;
    target.buttonCost = null;
    target.mTotalConsumptionLabel = null;
  }
}
