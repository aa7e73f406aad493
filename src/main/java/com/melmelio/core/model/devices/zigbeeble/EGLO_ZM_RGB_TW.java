/*
 * Provides an RGB tunable-white mesh light on the colour light base with no extra flags. It
 * contributes its model name, product id, localized friendly name, a ZigbeeMeshController per
 * Device and new Device records.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EGLO_ZM_RGB_TW extends ZigbeeMeshLightColor {
    public final static String MODEL_NAME = "EGLO-ZM-RGB-TW";
    /**
     * 0x96 is 150, which is over 127, so the cast stores it as the signed byte -106. The leading
     * 0x20 fits without a cast.
     */
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x96};

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_rgb_tw);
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
