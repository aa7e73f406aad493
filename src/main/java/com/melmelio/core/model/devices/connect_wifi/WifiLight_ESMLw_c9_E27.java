/*
 * Describes the c9 E27 Wi-Fi bulb model. The constructor fills inherited flags and sixteen
 * property keys, and the overrides return model name, controller, localized names, c9 drawables
 * and a legacy code. getNewDevice copies MODEL_NAME into each fresh Device, the value getModelName
 * also returns, so the two stay in step.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_c9_E27 extends ConnectWifiDevice {

    /**
     * Static and mutable; read afresh by getModelName and getNewDevice.
     */
    public static String MODEL_NAME = "ESMLw-c9-E27";
    /**
     * Final code that overrides the superclass value in getLegacyProductId.
     */
    public static final String LEGACY_PRODUCT_ID = "0x0443";

    /**
     * Sets inherited state once per instance at construction.
     */
    public WifiLight_ESMLw_c9_E27() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // Sixteen capability keys, the same list as the sibling Wi-Fi models.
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
        // Returns a new controller bound to the given device on each call.
        return new ESPTouchController(device);
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        // Nothing but the model name is set here.
        device.setModelName(MODEL_NAME);

        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getCommercialName(Context context) {
        // Shares the commercial-name resource with the ESMLw models.
        return context.getString(R.string.eglo_connect_wifi_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_bulb_wifi_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_connect_wifi_c9;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_connect_wifi_c9;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }
}
