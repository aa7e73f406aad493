/*
 * Describes a DIO1 Wi-Fi light model. Unlike the ESMLw descriptors it extends DeviceDescriptor
 * directly and sets isWifiDIO1Device rather than isWifiESPDevice, yet it still opens an
 * ESPTouchController. The constructor sets the flags and sixteen property keys, and getNewDevice
 * stamps MODEL_NAME, the same static getModelName returns. It does not override
 * getLegacyProductId, so the DeviceDescriptor value applies.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

public class Wifi_DIO1_Light extends DeviceDescriptor {

    /**
     * Static and not final; both getModelName and getNewDevice read its current value.
     */
    public static String MODEL_NAME = "Light-WIFI-DIO1";

    /**
     * Writes fields inherited from DeviceDescriptor for this instance.
     */
    public Wifi_DIO1_Light() {
        isWifiDIO1Device = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // Same sixteen keys as the ESMLw models, in the same order.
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
    public Device getNewDevice() {
        Device device = new Device();
        // Only the model name is set on the new Device.
        device.setModelName(MODEL_NAME);

        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public DeviceController openController(Device device) {
        // A new controller is built for the given device on each call.
        return new ESPTouchController(device);
    }

    @Override
    public String getCommercialName(Context context) {
        // Uses its own DIO1 string resources, resolved through the Context's locale.
        return context.getString(R.string.eglo_wifi_dio1_bulb_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_wifi_dio1_bulb_friendly_name);
    }

    @Override
    public int getIconResource() {
        // Icon and cover come from different drawable families.
        return R.drawable.ic_smart_light_color_mesh_globe;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color_mesh_e14;
    }
}
