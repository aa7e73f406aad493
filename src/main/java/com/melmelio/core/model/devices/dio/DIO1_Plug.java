/*
 * Describes the DiO plug reached through a bridge. It differs from DIO1_Light_White only in its
 * drawables, friendly name and property keys, and shares the same flags, the DIO1Controller and
 * the commercial name string. getNewDevice stamps new Devices with MODEL_NAME, the value
 * getModelName returns.
 */
package com.melmelio.core.model.devices.dio;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

/**
 * DiO plug, reached over 433 MHz through a DiO bridge (paired as "plug dio1"): on and off only.
 */
public class DIO1_Plug extends DeviceDescriptor {

    public static String MODEL_NAME = "Plug-DIO1";

    /**
     * The flags match DIO1_Light_White; plug_power_control replaces white_brightness as the second
     * key.
     */
    public DIO1_Plug() {
        isDIO1Device = true;
        isBridgeRequired = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;
        properties.add("power_state");
        properties.add("plug_power_control");
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_plug_nobranding;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_plug_nobranding;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.dio_connect_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_plug);
    }

    @Override
    public DeviceController openController(Device device) {
        return new DIO1Controller(device);
    }

    @Override
    public Device getNewDevice() {
        // Reads the constant directly, not getModelName, so the name written here is fixed to this
        // class.
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
