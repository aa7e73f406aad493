/*
 * Describes a mesh colour light identical to EGLO_RGB_TW in drawables, strings and controller,
 * kept as a separate MeshLightColor subclass so that getProductId and getNewDevice report its own
 * id and name.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

/**
 * IPSU variant of EGLO_RGB_TW: same resources and names, own product id and model name.
 */
public class EGLO_RGB_TW_IPSU extends MeshLightColor {

    /**
     * 0xA9 is 169, beyond the byte range, so the cast stores -87; the id differs from
     * EGLO_RGB_TW's only in the second byte.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xA9};
    public static final String MODEL_NAME = "EGLO-RGB-TW-IPSU";

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_rgb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_rgb;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_rgb_tw);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_rgb_tw);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    /**
     * Writes MODEL_NAME directly, so devices created here are named "EGLO-RGB-TW-IPSU" whatever a
     * subclass returns from getModelName.
     */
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
