/*
 * Sets up the CLP RGB tunable-white mesh light on the colour light base. It forces
 * requiresHomeControl on and provides its model name, product id 0x20 0xa2, a localized name, a
 * ZigbeeMeshController per Device and new Device records.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EGLO_ZM_RGBTW_CLP extends ZigbeeMeshLightColor {

    public final static String MODEL_NAME = "EGLO-ZM-RGBTW-CLP";
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0xa2};

    {
        // Assigned in the initializer, which runs after ZigbeeMeshLightColor's constructor, so
        // this true value wins over any default set there.
        requiresHomeControl = true;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_zigbee_rgb_tunable_white);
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
