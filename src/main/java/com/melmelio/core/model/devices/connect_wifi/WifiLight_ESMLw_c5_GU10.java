/*
 * Describes the GU10 Wi-Fi bulb model. It sets inherited flags and sixteen property keys at
 * construction, and its overrides give the model name, a controller, localized names, GU10
 * drawables and a legacy code. getNewDevice and getModelName both read MODEL_NAME, so created
 * devices match the name the descriptor reports.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_c5_GU10 extends ConnectWifiDevice {

    /**
     * Not final, so any reassignment changes both getModelName and getNewDevice for all instances.
     */
    public static String MODEL_NAME = "ESMLw-c5-GU10";
    /**
     * Returned by getLegacyProductId; final, so fixed after class loading.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0445";

    /**
     * All values land in inherited fields when the descriptor is created.
     */
    public WifiLight_ESMLw_c5_GU10() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // The same sixteen keys as the other Wi-Fi models here.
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
    public DeviceController openController(Device device) {
        // Not cached: every call yields its own controller for the device passed in.
        return new ESPTouchController(device);
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        // Other Device fields keep their constructor defaults.
        device.setModelName(MODEL_NAME);

        return device;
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
        // Resolved per call through the given Context and its locale.
        return context.getString(R.string.eglo_bulb_wifi_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_connect_wifi_gu10;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_connect_wifi_gu10;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
