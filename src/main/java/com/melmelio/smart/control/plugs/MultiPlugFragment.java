/*
 * Builds one switch per device controller in a scrolling list and keeps each switch in step with
 * its outlet's "power_state". mSwitches maps each controller to its switch. Writes go out only on
 * user taps. Reads are requested on create and on connect, and every read or change callback sets
 * the switch from the reported value.
 */
package com.melmelio.smart.control.plugs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.SwitchCompat;

import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.DeviceControlFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Control page of a multi-socket plug ("multi_device"): one on/off switch per outlet, that is per
 * controller of the item. Each switch writes "power_state" to its own outlet and follows what the
 * outlet reports.
 */
public class MultiPlugFragment extends DeviceControlFragment {

    /**
     * Keyed by the controllers from getControllers and rebuilt on each onCreateView.
     */
    private final Map<DeviceController, SwitchCompat> mSwitches = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout outlets = new LinearLayout(getActivity());
        outlets.setOrientation(LinearLayout.VERTICAL);
        // Cleared so a recreated view does not keep the switches of an earlier view.
        mSwitches.clear();
        for (final DeviceController controller : getControllers()) {
            SwitchCompat outlet = new SwitchCompat(getActivity());
            // A controller with no device gets an empty label.
            outlet.setText(controller.getDevice() != null ? controller.getDevice().friendlyName : "");
            outlet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // isPressed tells a user tap apart from the setChecked calls in onRead, so
                    // reported states are not written back to the outlet.
                    if (button.isPressed()) {
                        controller.write("power_state", isChecked ? 1 : 0);
                    }
                }
            });
            outlets.addView(outlet);
            mSwitches.put(controller, outlet);
            // Only connected controllers are read here; the others are read in onConnected.
            if (controller.isConnected()) {
                controller.read("power_state");
            }
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(outlets);
        return scroll;
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        controller.read("power_state");
    }

    @Override
    public void onRead(DeviceController controller, String characteristic, Object... values) {
        super.onRead(controller, characteristic, values);
        SwitchCompat outlet = mSwitches.get(controller);
        if (outlet != null && "power_state".equals(characteristic) && values.length > 0) {
            // Only an Integer equal to 1 counts as on; for example 0, a Long 1 or a Boolean true
            // leave the switch off.
            outlet.setChecked(Integer.valueOf(1).equals(values[0]));
        }
    }

    @Override
    public void onChange(DeviceController controller, String characteristic, Object... values) {
        // Change notifications take the same path as reads, including the characteristic and
        // length checks.
        onRead(controller, characteristic, values);
    }
}
