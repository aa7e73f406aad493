/*
 * Binds the switches layout's three row containers and two SwitchCompat views to fields of a
 * SensorSwitchesFragment, and unbind nulls them again; the binding can be cleared only once.
 */
package com.melmelio.smart.control.sensor;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class SensorSwitchesFragment_ViewBinding implements Unbinder {
    private SensorSwitchesFragment target;

    /**
     * Every id must exist in source with the listed type, or findRequiredViewAsType throws
     * IllegalStateException, so layout changes must keep these ids.
     */
    public SensorSwitchesFragment_ViewBinding(SensorSwitchesFragment target, View source) {
        this.target = target;

        target.luminosityTresholdLayout = Utils.findRequiredViewAsType(source, R.id.luminosity_treshold_layout, "field 'luminosityTresholdLayout'", RelativeLayout.class);
        target.nightlightModeLayout = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_layout, "field 'nightlightModeLayout'", RelativeLayout.class);
        target.nightlightModeActiveSwitch = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_switch, "field 'nightlightModeActiveSwitch'", SwitchCompat.class);
        target.motionSensorModeLayout = Utils.findRequiredViewAsType(source, R.id.motion_sensor_mode_layout, "field 'motionSensorModeLayout'", RelativeLayout.class);
        target.motionSensorModeActiveSwitch = Utils.findRequiredViewAsType(source, R.id.motion_sensor_mode_switch, "field 'motionSensorModeActiveSwitch'", SwitchCompat.class);
    }

    @Override
    public void unbind() {
        SensorSwitchesFragment target = this.target;
        // A second unbind throws instead of doing nothing; the target is cleared before the fields
        // so the binding stops referring to the fragment.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.luminosityTresholdLayout = null;
        target.nightlightModeLayout = null;
        target.nightlightModeActiveSwitch = null;
        target.motionSensorModeLayout = null;
        target.motionSensorModeActiveSwitch = null;
    }
}
