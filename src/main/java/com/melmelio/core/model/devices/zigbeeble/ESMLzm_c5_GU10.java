/*
 * Provides a colour mesh light on the ZigbeeMeshLightColor base. It uses the shared RGB
 * tunable-white name string, its own model name and product id, a ZigbeeMeshController per Device,
 * and new Device records.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class ESMLzm_c5_GU10 extends ZigbeeMeshLightColor {
    public final static String MODEL_NAME = "ESMLzm-c5-GU10";
    /**
     * 0x3c is 60, which is within the signed byte range, so it needs no cast.
     */
    public final static byte[] PRODUCT_ID = new byte[]{0x20, 0x3c};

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
