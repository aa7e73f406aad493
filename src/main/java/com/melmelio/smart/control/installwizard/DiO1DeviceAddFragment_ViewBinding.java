/*
 * Connects a fragment's four LinearLayout fields to views in an inflated layout and later
 * disconnects them. The constructor fills the target's fields from the source view, and unbind
 * clears them again. Unbind must come after construction and may run only once.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DiO1DeviceAddFragment_ViewBinding implements Unbinder {
  private DiO1DeviceAddFragment target;

  @UiThread
  public DiO1DeviceAddFragment_ViewBinding(DiO1DeviceAddFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is not a LinearLayout, so
    // the layout must contain all four views.
    target.add_light_using_qr_code = Utils.findRequiredViewAsType(source, R.id.add_light_using_qr_code, "field 'add_light_using_qr_code'", LinearLayout.class);
    target.add_light_dio1_color_color = Utils.findRequiredViewAsType(source, R.id.add_light_dio1_color_color, "field 'add_light_dio1_color_color'", LinearLayout.class);
    target.add_light_dio1_color_white = Utils.findRequiredViewAsType(source, R.id.add_light_dio1_color_white, "field 'add_light_dio1_color_white'", LinearLayout.class);
    target.add_plug_dio1 = Utils.findRequiredViewAsType(source, R.id.add_plug_dio1, "field 'add_plug_dio1'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DiO1DeviceAddFragment target = this.target;
    // A second unbind fails here because the first one already nulled the stored target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.add_light_using_qr_code = null;
    target.add_light_dio1_color_color = null;
    target.add_light_dio1_color_white = null;
    target.add_plug_dio1 = null;
  }
}
