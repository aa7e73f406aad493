/*
 * Supplies everything the app asks about one colour mesh light model: its model name, a two-byte
 * product id, a localized friendly name, a ZigbeeMeshController for a given Device, and fresh
 * Device records stamped with the model name.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EBF_RGB_Zm extends ZigbeeMeshLightColor {

    public final static String MODEL_NAME = "EBF-RGB-Zm";
    /**
     * The (byte) cast is needed because 0xb0 is 176, above the signed byte maximum of 127, so it
     * is stored as -80.
     */
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0xb0};

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_backlight_frontlight);
    }

    @Override
    public DeviceController openController(Device device) {
        return new ZigbeeMeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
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
