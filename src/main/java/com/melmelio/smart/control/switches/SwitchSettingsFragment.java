/*
 * Base for the switch settings tabs. onActivityCreated takes the controller from the host
 * SwitchSettingsActivity and registers as its listener, and onDestroyView unregisters. Every
 * callback is empty, so subclasses override only the events they need.
 */
package com.melmelio.smart.control.switches;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceController;

public class SwitchSettingsFragment extends Fragment implements DeviceController.DeviceListener {
    protected DeviceController mDeviceController;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a SwitchSettingsActivity.
        SwitchSettingsActivity activity = (SwitchSettingsActivity) getActivity();
        mDeviceController = activity.getDeviceController();
        mDeviceController.registerDeviceListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDeviceController.unregisterDeviceListener(this);
    }

    // DeviceListener

    @Override
    public void onConnected(DeviceController controller) {
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {
    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... values) {
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... values) {
    }
}
