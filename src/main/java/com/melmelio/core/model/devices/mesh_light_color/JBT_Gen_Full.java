/*
 * Supplies fixed identity data for a mesh colour-light model whose model string, not its class
 * name, identifies it. It returns a product id, drawables and resource-based names. getNewDevice
 * stamps that string onto a fresh Device, and openController wraps a given Device in a new
 * MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class JBT_Gen_Full extends MeshLightColor {

    /**
     * 0x99 is 153, which is above the signed byte maximum of 127. The cast is therefore required,
     * and the array actually stores -103.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x99};
    /**
     * This string differs from the class name. getNewDevice and getModelName both use this
     * constant and never the class name.
     */
    public static final String MODEL_NAME = "EGLO-RGB-TW";

    public JBT_Gen_Full() {
    }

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
        // Every call builds a new MeshController for the given device, and nothing is cached or
        // reused here.
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
