/*
 * Supplies fixed identity data for one white mesh light model: a product id, a model string,
 * drawables and two names from string resources. getNewDevice stamps the model string onto a new
 * Device, and openController creates a MeshController for a given Device.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class ECeiling_white extends MeshLightWhite {

    /**
     * 0x83 is 131, which is above the signed byte maximum of 127, so the cast is required and the
     * stored value is -125.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x83};
    public static final String MODEL_NAME = "ECeiling-w";

    public ECeiling_white() {
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_300;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_ceiling_300;
    }

    @Override
    public String getCommercialName(Context context) {
        // The commercial and friendly names come from two different string resources, so they show
        // different text.
        return context.getString(R.string.eglo_ceiling_white_round);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_panel);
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
        // Only the model name is set on the new Device, and it equals what getModelName returns.
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
