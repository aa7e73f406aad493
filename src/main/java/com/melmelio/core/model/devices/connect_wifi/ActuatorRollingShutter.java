/*
 * Descriptor for a rolling shutter, model CERSwd-3B. It extends ConnectWifiDevice directly rather
 * than Actuator, so it gets none of Actuator's Bluefi flags or default properties. It sets
 * isDIO1Device and isWifiESPDevice, is driven through ESPTouchController, and creates plain Device
 * objects.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class ActuatorRollingShutter extends ConnectWifiDevice {
    public static final String MODEL_NAME = "CERSwd-3B";

    /**
     * isHomeControlCompatible stays false from ConnectWifiDevice, and movement_linear takes the
     * place of the power_state entry that the wall switch uses.
     */
    public ActuatorRollingShutter() {
        this.isDIO1Device = true;
        this.isWifiESPDevice = true;
        this.isGatewareDevice = true;
        this.doRequireInternetAccess = true;
        properties.add("movement_linear");
        properties.add("plug_power_control");
        properties.add("presence_simulator");
        properties.add("plug_mesh_schedule");
    }

    @Override
    public Device getNewDevice() {
        Device device =  new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_rolling_shutter);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.dio_connect_commercial_name);
    }

    @Override
    public DeviceController openController(Device device) {
        return new ESPTouchController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_chacon_dio_shutter;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_chacon_dio_shutter;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
