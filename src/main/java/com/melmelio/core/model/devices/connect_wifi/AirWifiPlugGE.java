/*
 * Descriptor for the Wi-Fi smart plug variant with model SAct-P-CE, identical to AirWifiPlugFR in
 * flags, properties and display name. Only MODEL_NAME, LEGACY_PRODUCT_ID and the GE icon and cover
 * differ.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class AirWifiPlugGE extends Actuator {

    public static final String MODEL_NAME = "SAct-P-CE";
    public static final String LEGACY_PRODUCT_ID = "0x0403";

    /**
     * Inherits power_state and friendly_name from Actuator, and sets rulesSupported, which
     * Actuator itself does not set.
     */
    public AirWifiPlugGE() {
        this.doRequireInternetAccess = true;
        this.rulesSupported = true;
        properties.add("power_consumption_mesh");
        properties.add("presence_simulator");
        properties.add("power_consumption_history_mesh");
        properties.add("plug_led");
        properties.add("plug_mesh_schedule");
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_plug_wifi);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_plug_sensor_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_plug_sensor_ge;
    }

    /**
     * Each call creates a new BluefiDevice tagged SAct-P-CE, the same string that getModelName
     * returns.
     */
    @Override
    public Device getNewDevice() {
        Device device =  new BluefiDevice();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
