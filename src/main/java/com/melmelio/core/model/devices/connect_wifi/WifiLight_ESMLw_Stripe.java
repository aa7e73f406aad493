/*
 * Describes the Wi-Fi strip light model. Its capability flags and sixteen property keys match the
 * panel model, and only the model name, the friendly-name string and the drawables are its own.
 * getNewDevice stamps MODEL_NAME onto a fresh Device, and getModelName returns that same static.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_Stripe extends ConnectWifiDevice {

    /**
     * Read by both getModelName and getNewDevice; not final, so reassigning it changes both
     * results for all instances.
     */
    public static String MODEL_NAME = "ESMLw-Stripe";

    /**
     * Sets inherited fields per instance; the class does not override getLegacyProductId, so the
     * value from ConnectWifiDevice applies.
     */
    public WifiLight_ESMLw_Stripe() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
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

    @Override
    public DeviceController openController(Device device) {
        // Every call returns a separate controller for the given device.
        return new ESPTouchController(device);
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        // No other Device field is touched here.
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
        // Looked up through the Context, so the caller's locale picks the text.
        return context.getString(R.string.eglo_stripe_wifi_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_rgb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_rgb;
    }
}
