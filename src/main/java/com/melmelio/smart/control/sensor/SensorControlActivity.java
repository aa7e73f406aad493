/*
 * Runs the control screen for one sensor device: it takes the device from the launch intent, gets
 * its controller, hosts a SensorSwitchesFragment in frameLayout and forwards connect, disconnect,
 * read, write and change callbacks to that fragment. The link follows the visible lifecycle:
 * onResume registers this activity as listener and either connects or, if already connected, reads
 * "pir_settings"; onPause unregisters and disconnects. After connecting it reads the PIR settings,
 * and reads and subscribes to power state and battery level when the device lists them.
 */
package com.melmelio.smart.control.sensor;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceListenerActivity;
import com.melmelio.smart.control.R;

import java.util.ArrayList;

public class SensorControlActivity extends DeviceListenerActivity {

    public static final int LAYOUT_ID = R.layout.activity_sensor_control;

    public static final String EXTRA_DEVICE = "device";

    /**
     * Returned by onRegisterScanner; it has no entries.
     */
    private static final String[] SCANNERS = new String[]{
    };

    private Device device;
    private DeviceController deviceController;

    private SensorSwitchesFragment fragment;
    private SensorViewModel sensorViewModel;

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        device = getIntent().getParcelableExtra(EXTRA_DEVICE);
        // onResume and onPause use this controller without null checks.
        deviceController = DeviceManager.getInstance().getController(device, false);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment, so it is reused
        // instead of adding a second copy.
        fragment = (SensorSwitchesFragment) fm.findFragmentById(R.id.frameLayout);
        if (fragment == null) {
            fragment = new SensorSwitchesFragment();

            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.frameLayout, this.fragment);
            ft.commit();
        }

        setupActionBar(getSupportActionBar());

        // Scoped to this activity, so it is the same instance SensorSwitchesFragment gets through
        // requireActivity().
        sensorViewModel = new ViewModelProvider(this).get(SensorViewModel.class);
    }

    private void setupActionBar(ActionBar ab) {
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.eglo_pir);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceController.registerDeviceListener(this);
        // When not yet connected, the settings read is left to onConnected; otherwise it is issued
        // here at once.
        if (!deviceController.isConnected()) {
            deviceController.connect();
            notify(this, "PROGRESS_MESSAGE");
        } else {
            deviceController.read("pir_settings");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        notify(this, "SUCCEED_MESSAGE");
        deviceController.unregisterDeviceListener(this);
        deviceController.disconnect();

    }

    public Device getDevice() {
        return device;
    }

    public DeviceController getDeviceController() {
        return deviceController;
    }

    @Override
    public void onConnected(DeviceController controller) {

        controller.read("pir_settings");

        fragment.onConnected(controller);
        notify(this, "SUCCEED_MESSAGE");

        // Optional properties are read and subscribed only when the device advertises them, so
        // sensors without them skip both calls.
        ArrayList<String> properties = controller.getDevice().getProperties();
        if (properties.contains("power_state")) {
            controller.read("power_state");
            controller.subscribe("power_state");
        }
        if (properties.contains("battery_level")) {
            controller.read("battery_level");
            controller.subscribe("battery_level");
        }
    }

    @Override
    public void onDisconnected(DeviceController controller, int... states) {
        fragment.onDisconnected(controller);

        // A disconnect while the controller is still connected or reconnecting keeps the screen
        // open; only a full drop shows the toast and closes it.
        if (!deviceController.isConnected() && !deviceController.isConnecting()) {
            Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
            finish();
        }


    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... values) {
        fragment.onWrite(controller, property, values);
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        fragment.onRead(controller, property, values);
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... values) {
        fragment.onChange(controller, property, values);
        if ("battery_level".equals(property)) {
            // Battery changes also rebuild the options menu; other properties go only to the
            // fragment.
            supportInvalidateOptionsMenu();
        }
    }

    private void write(String property, Object... values) {
        deviceController.write(property, values);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
