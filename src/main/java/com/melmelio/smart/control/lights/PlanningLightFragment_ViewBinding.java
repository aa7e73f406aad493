/*
 * Binds the fragment's apply_to_group_text field to its TextView in an inflated layout and clears
 * it again; the constructor does the lookup and unbind() undoes it, which may happen only once for
 * each binding object.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PlanningLightFragment_ViewBinding implements Unbinder {
  private PlanningLightFragment target;

  @UiThread
  public PlanningLightFragment_ViewBinding(PlanningLightFragment target, View source) {
    this.target = target;

    target.apply_to_group_text = Utils.findRequiredViewAsType(source, R.id.apply_to_group_text, "field 'apply_to_group_text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlanningLightFragment target = this.target;
    // A second unbind() fails fast here because the first one already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.apply_to_group_text = null;
  }
}
