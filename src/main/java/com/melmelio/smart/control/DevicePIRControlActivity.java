/*
 * Hosts a PIR control fragment for the single device passed in the launching intent and relays
 * that device controller's callbacks to it. onCreate resolves the device and its controller and
 * adds the fragment; onResume registers listeners and either connects or reads the PIR settings
 * straight away; onPause undoes that registration and disconnects. On connection it reads and
 * subscribes to the optional power and battery properties, and it forwards read, write and change
 * events to the fragment. It finishes itself when a disconnect leaves the controller neither
 * connected nor connecting.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.pir.PIRControlFragment;

import java.util.ArrayList;

public class DevicePIRControlActivity extends DeviceListenerActivity {

    public static final int LAYOUT_ID = R.layout.activity_pir_control;
    public static final String EXTRA_DEVICE = "device";
    private Device device;
    private DeviceController deviceController;
    private PIRControlFragment fragment;

    /**
     * Registered in onResume and unregistered in onPause, so it is only attached while the
     * activity is resumed.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        device = (Device) getIntent().getParcelableExtra(EXTRA_DEVICE);

        deviceController = DeviceManager.getInstance().getController(device, false);

        // The fragment must exist before onResume, because every controller callback below calls
        // into it.
        fragment = new PIRControlFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.frameLayout, fragment);
        fragmentTransaction.commit();

        setupActionBar(getSupportActionBar());
    }

    private void setupActionBar(ActionBar ab) {
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.eglo_pir);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(MainApplication.class.getName()));
        deviceController.registerDeviceListener(this);
        // If the controller is already connected, onConnected will not fire again, so pir_settings
        // is read here instead. Otherwise the read happens in onConnected, which also posts the
        // success message that follows this progress message.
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

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        // Posts the same success message as onConnected, so the progress message from onResume is
        // also answered when the activity pauses before a connection completes.
        notify(this, "SUCCEED_MESSAGE");
        deviceController.unregisterDeviceListener(this);
        deviceController.disconnect();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_pir_control);
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{
                "GATEWARE_SCANNER"
        };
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

        // Properties are read and subscribed only when the device lists them. For example, a
        // device without battery_level gets no battery subscription.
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
    public void onDisconnected(DeviceController controller, int... status) {
        fragment.onDisconnected(controller);

        // This checks the field's controller rather than the callback argument. The screen closes
        // only when that controller is neither connected nor connecting, so a drop that is already
        // reconnecting leaves it open.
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

        // A battery_level change forces the options menu to be rebuilt.
        if ("battery_level".equals(property)) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Sends the write through the controller this activity holds for its device.
     */
    private void write(String property, Object... values) {
        deviceController.write(property, values);
    }
}
