package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

/**
 * Generic ZigBee mesh light: DeviceDescriptor answers with this descriptor for any product id in
 * the ZigBee range (first byte 0x20) that no model claims.
 */
public class GENLzm extends ZigbeeMeshLightColor {
    public final static String MODEL_NAME = "GENLzm";
    /**
     * Only the first byte is compared by the fallback; the second is one no model uses.
     */
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x00};

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.generic_light_mesh);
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
