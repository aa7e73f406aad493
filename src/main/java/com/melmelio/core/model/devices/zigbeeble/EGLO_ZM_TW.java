/*
 * Provides a tunable-white mesh light on the ZigbeeMeshLightWhite base with no extra flags. It
 * contributes its model name, product id, localized friendly name, a ZigbeeMeshController per
 * Device and new Device records.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EGLO_ZM_TW extends ZigbeeMeshLightWhite {
    public final static String MODEL_NAME = "EGLO-ZM-TW";
    /**
     * 0x97 is 151, which is above 127, so the cast stores it as the signed byte -105.
     */
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x97};

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_tw);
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
