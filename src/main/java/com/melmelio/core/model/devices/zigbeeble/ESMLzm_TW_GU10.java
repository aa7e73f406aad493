/*
 * Provides a tunable-white mesh light on the ZigbeeMeshLightWhite base. It shares its
 * friendly-name string with EGLO_ZM_TW but has its own model name and product id, and it supplies
 * a ZigbeeMeshController and new Device records.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class ESMLzm_TW_GU10 extends ZigbeeMeshLightWhite {
    public final static String MODEL_NAME = "ESMLzm-TW-GU10";
    /**
     * 0x3e is 62, which fits in a signed byte, so the cast has no effect on the stored value.
     */
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x3e};

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_tw);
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
