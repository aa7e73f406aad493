/*
 * Provides a tunable-white mesh light on the ZigbeeMeshLightWhite base. It supplies localized
 * friendly and commercial names, its model name and product id, a ZigbeeMeshController per Device,
 * and new Device records.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class ESMLFzm_w6_TW extends ZigbeeMeshLightWhite {

    public final static String MODEL_NAME = "ESMLFzm-w6-TW";
    /**
     * 0xa6 is 166, which is above 127, so the cast stores it as the signed byte -90.
     */
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0xa6};

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_filament_tw);
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.eglo_filament_connect_z);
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
