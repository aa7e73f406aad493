/*
 * Common base for Wi-Fi actuator descriptors. Its constructor sets the Bluefi, isGatewareDevice
 * and internet-access flags, blocks reset from the app, and seeds power_state and friendly_name,
 * which subclasses extend.
 */
package com.melmelio.core.model.devices.connect_wifi;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;

public abstract class Actuator extends ConnectWifiDevice {

    public static final String L4HDeviceType= "L4HActuator";

    public Actuator(){
        this.isActuator = true;
        this.isBluefiDevice = true;
        this.isGatewareDevice = true;
        this.doNeedInternetAccess = true;
        this.canBeResetFromApp = false;
        properties.add("power_state");
        properties.add("friendly_name");
    }

    /**
     * Each actuator is driven through a new BluefiController built for the given device.
     */
    @Override
    public DeviceController openController(Device device) {
        return new BluefiController(device);
    }
    @Override
    public String getL4HDeviceType() {
        return L4HDeviceType;
    }
}
