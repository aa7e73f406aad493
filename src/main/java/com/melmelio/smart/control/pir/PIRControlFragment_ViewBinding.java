/*
 * Looks up by id the five views PIRControlFragment uses inside the given root view, assigns them
 * to its fields, and clears those fields again on unbind.
 */
package com.melmelio.smart.control.pir;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class PIRControlFragment_ViewBinding implements Unbinder {
  private PIRControlFragment target;

  @UiThread
  public PIRControlFragment_ViewBinding(PIRControlFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is not of the requested
    // class, and the quoted field name goes into that error.
    target.luminosityTresholdLayout = Utils.findRequiredViewAsType(source, R.id.luminosity_treshold_layout, "field 'luminosityTresholdLayout'", RelativeLayout.class);
    target.nightlightModeLayout = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_layout, "field 'nightlightModeLayout'", RelativeLayout.class);
    target.nightlightModeActiveSwitch = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_switch, "field 'nightlightModeActiveSwitch'", SwitchCompat.class);
    target.motionSensorModeLayout = Utils.findRequiredViewAsType(source, R.id.motion_sensor_mode_layout, "field 'motionSensorModeLayout'", RelativeLayout.class);
    target.motionSensorModeActiveSwitch = Utils.findRequiredViewAsType(source, R.id.motion_sensor_mode_switch, "field 'motionSensorModeActiveSwitch'", SwitchCompat.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PIRControlFragment target = this.target;
    // An instance can unbind only once, because a second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment's view fields are null, so its switch listeners and updateGUI must
    // not run until it binds again.
    target.luminosityTresholdLayout = null;
    target.nightlightModeLayout = null;
    target.nightlightModeActiveSwitch = null;
    target.motionSensorModeLayout = null;
    target.motionSensorModeActiveSwitch = null;
  }
}
