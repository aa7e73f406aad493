/*
 * Supplies fixed identity data for one white mesh light model: a product id, a model string,
 * drawables and names from string resources. Its drawables and names are the same as
 * EDoubleWhite's, so only the product id and the model string tell the two models apart.
 * getNewDevice and openController create a stamped Device and a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EDoubleWhite_IPSU extends MeshLightWhite {

    /**
     * 0xAD is 173, which is above 127, so the cast is required and the stored byte is -83.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0xAD};
    public static final String MODEL_NAME = "EDoubleWhite-ipsu";

    public EDoubleWhite_IPSU() {
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_tunable_white;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_tunable_white;
    }

    @Override
    public String getCommercialName(Context context) {
        // The commercial and friendly names share one string resource and show the same text.
        return context.getString(R.string.eglo_tunable_white);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_tunable_white);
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
        // The new Device gets only this class's model string, the same one getModelName reports.
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
