/*
 * Supplies fixed identity data for one mesh light on the fixed-temperature base class. The
 * constructor assigns the inherited fixedWhiteTemperature, and the display names come from string
 * constants rather than resources. getNewDevice stamps the model string onto a new Device, and
 * openController wraps a given Device in a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class ELedPlus_Dimm extends MeshLightWhiteFixedTemperature {

    /**
     * 0xA5 is 165, which is above 127, so the cast is required and the stored byte is -91.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA5};

    /**
     * These names are literals and are not read from resources, so the name getters ignore their
     * Context argument and return the same text in every locale.
     */
    public static final String FRIENDLY_NAME = "ELedPlus Dimmable";
    public static final String COMMERCIAL_NAME = "EGLOLed Plus Dimmable";
    public static final String MODEL_NAME = "ELedPlus-Dimm";

    public ELedPlus_Dimm() {
        // The inherited field is assigned at construction, so every instance holds 100 from
        // creation onward.
        fixedWhiteTemperature = 100;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_led_plus;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_connect_ledplus;
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        // Only the model name is set, and it is the same constant getModelName returns.
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }

    @Override
    public String getCommercialName(Context context) {
        return COMMERCIAL_NAME;
    }

    @Override
    public String getFriendlyName(Context context) {
        return FRIENDLY_NAME;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
