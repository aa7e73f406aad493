/*
 * Gives the CLP variant of the colour mesh light its own model name and product id and turns
 * requiresHomeControl on for every instance. It keeps the same friendly name and controller type
 * as EBF_RGB_Zm.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EBF_RGB_Zm_CLP extends ZigbeeMeshLightColor {
    public static final String MODEL_NAME = "EBF-RGB-Zm-CLP";
    public static final byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0xb2};

    {
        // This initializer block runs after the ZigbeeMeshLightColor constructor, so this true
        // value replaces any default that constructor set.
        requiresHomeControl = true;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_backlight_frontlight);
    }

    @Override
    public DeviceController openController(Device device) {
        return new ZigbeeMeshController(device);
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
