/*
 * Supplies fixed identity data for one white mesh light model: a two-byte product id, a model
 * string, generic drawables and a single resource-based name. getNewDevice creates a Device tagged
 * with the model string, and openController wraps a given Device in a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EGLO_Dimmable extends MeshLightWhite {

    /**
     * 0x98 is 152, which is above 127, so the cast is required and the array holds -104.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x98};
    public static final String MODEL_NAME = "EGLO-Dimmable";

    public EGLO_Dimmable() {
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
        // The commercial and friendly names read the same string resource, so both always display
        // the same text.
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
        // Only the model name is set on the Device, and it matches getModelName.
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
