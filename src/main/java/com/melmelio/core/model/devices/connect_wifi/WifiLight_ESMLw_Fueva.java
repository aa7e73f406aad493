/*
 * Descriptor for a Wi-Fi light, model ESMLw-Fueva, that mirrors WifiLight_ESMLw_Ceiling in flags,
 * properties, controller and resources; only MODEL_NAME and the friendly name string differ. It
 * builds on ConnectWifiDevice, so isHomeControlCompatible stays false, and it drives the light
 * through an ESPTouchController.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_Fueva extends ConnectWifiDevice {

    /**
     * Read at call time by getNewDevice and getModelName, so because it is non-final, a
     * reassignment would change the tag on devices created afterwards.
     */
    public static String MODEL_NAME = "ESMLw-Fueva";

    public WifiLight_ESMLw_Fueva(){
        this.isWifiESPDevice = true;
        this.isGatewareDevice = true;
        this.doRequireInternetAccess = true;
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
     * A new ESPTouchController is created for each device passed in.
     */
    @Override
    public DeviceController openController(Device device) {
        return new ESPTouchController(device);
    }

    /**
     * Builds a plain Device rather than a BluefiDevice and tags it with MODEL_NAME.
     */
    @Override
    public Device getNewDevice() {
        Device device =  new Device();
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
        return context.getString(R.string.eglo_fueva_wifi_friendly_name);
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
