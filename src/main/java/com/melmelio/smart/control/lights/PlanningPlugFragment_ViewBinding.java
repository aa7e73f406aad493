/*
 * Attaches PlanningPlugFragment's apply_to_group_text field to its TextView when the constructor
 * runs, and detaches it in unbind(), which may run just once.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PlanningPlugFragment_ViewBinding implements Unbinder {
  private PlanningPlugFragment target;

  @UiThread
  public PlanningPlugFragment_ViewBinding(PlanningPlugFragment target, View source) {
    this.target = target;

    target.apply_to_group_text = Utils.findRequiredViewAsType(source, R.id.apply_to_group_text, "field 'apply_to_group_text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlanningPlugFragment target = this.target;
    // This throws on a repeated unbind(), because target was set to null by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.apply_to_group_text = null;
  }
}
