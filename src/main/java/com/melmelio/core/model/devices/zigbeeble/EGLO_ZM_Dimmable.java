/*
 * Provides a dimmable mesh light on the fixed-temperature white base. It pins
 * fixedWhiteTemperature to 100 and supplies the model name, the product id, localized friendly and
 * commercial names, a ZigbeeMeshController per Device, and new Device records tagged with the
 * model name.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EGLO_ZM_Dimmable extends ZigbeeMeshLightWhiteFixedTemperature {
    public final static String MODEL_NAME = "EGLO-ZM-Dimmable";
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x98};

    {
        // The block runs after the superclass constructor on every instance, so whatever
        // fixedWhiteTemperature value the base class assigned is replaced with 100.
        fixedWhiteTemperature = 100;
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
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_dimmable);
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.eglo_connect_z);
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
