/*
 * Describes the base DiO Wi-Fi plug and is the parent of each WiFi_DIO1_Plug_* class here, which
 * change only the model name and, for the French ones, the drawables. Unlike the bridged DIO1
 * descriptors it sets isWifiDIO1Device instead of isDIO1Device and isBridgeRequired, and opens an
 * ESPTouchController.
 */
package com.melmelio.core.model.devices.dio;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

/**
 * DiO Wi-Fi plug, set up and driven like Wifi_DIO1_Light through ESPTouchController: on and off,
 * presence simulation and the plug schedules.
 */
public class Wifi_DIO1_Plug extends DeviceDescriptor {

    public static String MODEL_NAME = "Plug-WIFI-DIO1";

    public Wifi_DIO1_Plug() {
        isWifiDIO1Device = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;
        properties.add("power_state");
        properties.add("plug_power_control");
        properties.add("presence_simulator");
        properties.add("plug_mesh_schedule");
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_ge;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.dio_connect_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_plug_wifi);
    }

    @Override
    public DeviceController openController(Device device) {
        return new ESPTouchController(device);
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        // Calls getModelName instead of reading MODEL_NAME because static fields are hidden, not
        // overridden: for a WiFi_DIO1_Plug_Out16A_FR this writes "Plug-WIFI-DIO1-Out16A-FR",
        // whereas MODEL_NAME here would give "Plug-WIFI-DIO1".
        device.setModelName(getModelName());
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
