/*
 * Provides a dimmable mesh light on the fixed-temperature white base that pins
 * fixedWhiteTemperature to 100. It overrides neither getFriendlyName nor getCommercialName, so it
 * keeps whatever names its base classes return.
 */
package com.melmelio.core.model.devices.zigbeeble;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class ESMLFzm_w6_Dimmable extends ZigbeeMeshLightWhiteFixedTemperature {
    /**
     * This string, not the class name, is what getNewDevice writes onto new Device records, and
     * the two differ.
     */
    public final static String MODEL_NAME = "ESMLFzm-w6-Dimm";
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0xa7};

    {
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
    public String getModelName() {
        return MODEL_NAME;
    }
}
