/*
 * Gives the CLP tunable-white mesh light its own model name, product id and localized name on the
 * white light base. It turns requiresHomeControl on and uses a ZigbeeMeshController per Device.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EGLO_ZM_TW_CLP extends ZigbeeMeshLightWhite {

    public final static String MODEL_NAME = "EGLO-ZM-TW-CLP";
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0xa4};

    {
        // The initializer runs after ZigbeeMeshLightWhite's constructor, so this assignment
        // overrides that base class's value for each instance.
        requiresHomeControl = true;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_zigbee_tunable_white);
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
