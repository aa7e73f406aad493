/*
 * Describes another E27 Wi-Fi bulb model. It follows the same pattern as the other ESMLw
 * descriptors: flags and property keys are set in the constructor, and the overrides report model
 * name, legacy code, controller, localized names and drawables. getNewDevice writes MODEL_NAME
 * into each Device it creates, the same value getModelName returns.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_c14g_E27 extends ConnectWifiDevice {

    /**
     * Final, so this code is fixed once the class loads.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0444";
    /**
     * Not final; any reassignment changes what getModelName returns and what getNewDevice stamps.
     */
    public static String MODEL_NAME = "ESMLw-c14g-E27";

    /**
     * Writes inherited fields, so the flags and keys hold for each descriptor instance from
     * construction on.
     */
    public WifiLight_ESMLw_c14g_E27() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // Sixteen capability keys, matching the other Wi-Fi models in this package.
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
        return LEGACY_PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        // Creates a new controller each time it is asked, with no reuse between calls.
        return new ESPTouchController(device);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_connect_wifi_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        // Resolved through the Context, so it follows the active locale.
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
        // Every other Device field keeps its default from the constructor.
        device.setModelName(MODEL_NAME);

        return device;
    }
}
