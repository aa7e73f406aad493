/*
 * Describes the Wi-Fi panel light model to the rest of the app. The constructor fills inherited
 * capability flags and property keys, and the overrides hand back its model name, a controller,
 * localized names and drawables. getNewDevice and getModelName both read MODEL_NAME, so a new
 * Device carries the same name this descriptor reports.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_Panel extends ConnectWifiDevice {

    /**
     * Static and not final, so a change made anywhere affects every instance, getModelName and
     * getNewDevice alike.
     */
    public static String MODEL_NAME = "ESMLw-Panel";
    public static final String LEGACY_PRODUCT_ID = "0x0447";

    /**
     * Flags and keys go into fields inherited from ConnectWifiDevice, so each new descriptor
     * instance starts with all of them set.
     */
    public WifiLight_ESMLw_Panel() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // Sixteen keys in all, from power and colour through sequences, timers, simulators and
        // programs.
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
        // A new controller is built on each call and bound to the given device; nothing is cached
        // here.
        return new ESPTouchController(device);
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        // Only the model name is set; every other Device field keeps its constructor default.
        device.setModelName(MODEL_NAME);

        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getCommercialName(Context context) {
        // Resolved through the Context, so the text follows the current locale.
        return context.getString(R.string.eglo_connect_wifi_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_panel_wifi_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_rgb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_rgb;
    }

    @Override
    public String getLegacyProductId() {
        // Overrides the superclass value with this model's own code.
        return LEGACY_PRODUCT_ID;
    }
}
