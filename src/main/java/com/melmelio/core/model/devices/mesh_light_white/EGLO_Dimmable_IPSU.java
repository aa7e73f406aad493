/*
 * Supplies fixed identity data for one white mesh light model: a product id, a model string,
 * drawables and resource-based names. The drawables and names are the same as EGLO_Dimmable's, so
 * the product id and the model string are what separate the two. getNewDevice and openController
 * create a tagged Device and a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EGLO_Dimmable_IPSU extends MeshLightWhite {

    /**
     * 0xAB is 171, which exceeds the signed byte maximum, so the cast is required and the stored
     * value is -85.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xAB};
    public static final String MODEL_NAME = "EGLO-Dimmable-IPSU";

    public EGLO_Dimmable_IPSU() {
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_dimmable;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_dimmable;
    }

    @Override
    public String getCommercialName(Context context) {
        // The commercial and friendly names share one string resource, so both show the same text.
        return context.getString(R.string.eglo_dimmable);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_dimmable);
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
        // Only the model name is set, so the Device carries the string getModelName returns.
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
