/*
 * Finds four TextViews of ConsumptionHistoryMeshFragment in a source view by resource id and
 * assigns them straight into the fragment's fields, then sets those fields to null again on
 * unbind. Each lookup is required and typed, so a missing view or a view of the wrong type fails
 * while the binding is built.
 */
package com.melmelio.smart.control.plugs;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class ConsumptionHistoryMeshFragment_ViewBinding implements Unbinder {
  private ConsumptionHistoryMeshFragment target;

  @UiThread
  public ConsumptionHistoryMeshFragment_ViewBinding(ConsumptionHistoryMeshFragment target,
      View source) {
    this.target = target;

    target.averageKWHCostLabel = Utils.findRequiredViewAsType(source, R.id.average_kwh_cost_label, "field 'averageKWHCostLabel'", TextView.class);
    target.buttonEnergy = Utils.findRequiredViewAsType(source, R.id.button_energy, "field 'buttonEnergy'", TextView.class);
    target.buttonCost = Utils.findRequiredViewAsType(source, R.id.button_cost, "field 'buttonCost'", TextView.class);
    target.mTotalConsumptionLabel = Utils.findRequiredViewAsType(source, R.id.total_consumption_label, "field 'mTotalConsumptionLabel'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConsumptionHistoryMeshFragment target = this.target;
    // Unbinding works only once: target is nulled below, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.averageKWHCostLabel = null;
    target.buttonEnergy = null;
    target.buttonCost = null;
    target.mTotalConsumptionLabel = null;
  }
}
