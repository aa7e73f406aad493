/*
 * Supplies fixed identity data for one white mesh light model. The display names come from string
 * constants rather than resources, and the drawables are the same as ELedPlus_Dimm's. getNewDevice
 * creates a Device stamped with the model string, and openController wraps a given Device in a new
 * MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class ELedPlus_TW extends MeshLightWhite {

    /**
     * 0xA4 is 164, which is above 127, so the cast is required and the array stores -92.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA4};

    /**
     * Because these names are literals, the name getters never use their Context and return the
     * same text in every locale.
     */
    public static final String FRIENDLY_NAME = "ELedPlus TW";
    public static final String COMMERCIAL_NAME = "EGLOLed Plus TW";
    public static final String MODEL_NAME = "ELedPlus-TW";

    public ELedPlus_TW() {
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
        // Only the model name is filled in, and it matches getModelName.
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
