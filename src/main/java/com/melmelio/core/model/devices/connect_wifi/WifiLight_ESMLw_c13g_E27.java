/*
 * Describes one E27 Wi-Fi bulb model. The constructor sets inherited flags and sixteen property
 * keys. The overrides return the model name, a legacy product code, a controller, localized names
 * and bulb drawables. getNewDevice and getModelName share MODEL_NAME, so devices it creates report
 * the same model this descriptor names.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_c13g_E27 extends ConnectWifiDevice {

    /**
     * Final, unlike MODEL_NAME below, so it cannot be reassigned at run time.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0444";
    /**
     * Static and mutable; getModelName and getNewDevice both read its current value.
     */
    public static String MODEL_NAME = "ESMLw-c13g-E27";

    /**
     * All state lives in fields inherited from ConnectWifiDevice and is set when the descriptor is
     * created.
     */
    public WifiLight_ESMLw_c13g_E27() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // The same sixteen keys, in the same order, as the other Wi-Fi models shown.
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

    @Override
    public String getLegacyProductId() {
        // Replaces the superclass value with this model's code.
        return LEGACY_PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        // A fresh controller per call, bound to the given device.
        return new ESPTouchController(device);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getCommercialName(Context context) {
        // Uses the commercial-name resource shared by the ESMLw models.
        return context.getString(R.string.eglo_connect_wifi_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_bulb_wifi_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_connect_wifi_c13;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_connect_wifi_c13;
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        // Only the model name is set on the new Device.
        device.setModelName(MODEL_NAME);

        return device;
    }
}
