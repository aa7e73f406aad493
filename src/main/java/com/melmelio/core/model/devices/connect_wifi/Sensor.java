/*
 * Common base for Wi-Fi sensor descriptors. It sets the Bluefi, sensor, rules and internet flags,
 * blocks reset from the app, and loads generic on and off labels that subclasses may overwrite and
 * that getLabelForState returns.
 */
package com.melmelio.core.model.devices.connect_wifi;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;

public abstract class Sensor extends ConnectWifiDevice {

    public static final String L4HDeviceType= "L4HSensor";
    public static String MODEL_NAME_PREFIX = "SSns";

    /**
     * Set by this constructor and possibly replaced by a subclass constructor, which runs
     * afterwards.
     */
    public String sensorActivatedLabel;
    public String sensorInactivatedLabel;

    public Sensor(){
        this.isBluefiDevice = true;
        this.isGatewareDevice = true;
        this.isSensor = true;
        this.doNeedInternetAccess = true;
        this.rulesSupported = true;
        this.canBeResetFromApp = false;
        // Reads the inherited context field, so that field must be non-null when any sensor
        // descriptor is constructed.
        sensorActivatedLabel = context.getResources().getString(R.string.sensor_on_label);
        sensorInactivatedLabel = context.getResources().getString(R.string.sensor_off_label);

        properties.add("friendly_name");
    }

    public abstract String getLabelForState(boolean state);

    @Override
    public DeviceController openController(Device device) {
        return new BluefiController(device);
    }

    @Override
    public String getL4HDeviceType() {
        return L4HDeviceType;
    }
}
