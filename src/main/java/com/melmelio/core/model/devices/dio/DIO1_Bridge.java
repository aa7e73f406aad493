/*
 * Describes the DiO Wi-Fi bridge model. Its flags mark it as a DiO device, as the DiO Wi-Fi
 * bridge, as a gateware device and as a device that needs internet access. It supplies its icon,
 * cover and names, and builds new Device objects tagged with its model name.
 */
package com.melmelio.core.model.devices.dio;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

/**
 * Wi-Fi bridge that carries the DiO 433 MHz devices. Its DIO1Controller holds the bridge's gateware
 * device, through which the DiO devices are paired, unpaired and driven.
 */
public class DIO1_Bridge extends DeviceDescriptor {

    /**
     * getModelName and every device from getNewDevice carry this same string.
     */
    public static String MODEL_NAME = "Bridge-DIO1";

    public DIO1_Bridge() {
        isDIO1Device = true;
        isDIO1WifiBridge = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_plug_bridge_usb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_plug_bridge_usb;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.dio_connect_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        // The friendly name is the same string as the commercial name.
        return context.getString(R.string.dio_connect_commercial_name);
    }

    @Override
    public DeviceController openController(Device device) {
        return new DIO1Controller(device);
    }

    @Override
    public Device getNewDevice() {
        // Only the model name is set here; every other Device field keeps its default.
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
