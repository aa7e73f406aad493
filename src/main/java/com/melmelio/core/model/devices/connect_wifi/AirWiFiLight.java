/*
 * Descriptor for a colour Wi-Fi light, model SMLw-c9, built on Actuator and therefore driven
 * through a BluefiController. It adds a legacy product id string and sets doRequireInternetAccess
 * in addition to the doNeedInternetAccess flag that Actuator sets. It lists the same colour,
 * sequence and scheduling properties as WifiLight_ESMLw_Ceiling.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class AirWiFiLight extends Actuator {

    public static final String MODEL_NAME = "SMLw-c9";

    /**
     * Returned as a string by getLegacyProductId and kept alongside MODEL_NAME as a second
     * identifier for this model.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0441";

    public AirWiFiLight() {
        doRequireInternetAccess = true;
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("scenes");
        properties.add("color_sequence_colors");
        properties.add("color_sequence_preset");
        properties.add("color_sequence_color_duration");
        properties.add("color_sequence_fade_duration");
        properties.add("timer");
        properties.add("dawn_simulator");
        properties.add("presence_simulator");
        properties.add("nightlight");
        properties.add("program");
    }

    /**
     * Reuses ActuatorBulb's display name string, and the icon and cover below are the same as
     * well.
     */
    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_smartact_bulb);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_light;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_light;
    }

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
