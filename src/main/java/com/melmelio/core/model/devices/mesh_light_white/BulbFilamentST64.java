/*
 * Supplies fixed identity data for one white mesh light model: a two-byte product id, a model
 * string, drawables and names from string resources. getNewDevice creates a Device with that model
 * string, and openController wraps a given Device in a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class BulbFilamentST64 extends MeshLightWhite {

    /**
     * Both bytes fit the signed byte range, so no cast is needed. The array is returned directly
     * by getProductId.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x71};
    public static final String MODEL_NAME = "ESMLFm-w6-ST64";

    public BulbFilamentST64() {
    }

    @Override
    public String getFriendlyName(Context context) {
        // The friendly name is shared with other bulb models, while the commercial name is
        // specific to this shape.
        return context.getString(R.string.eglo_bulb);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_bulb_st64);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_st64;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_st64;
    }

    @Override
    public Device getNewDevice() {
        // Only the model name is set, so the Device carries the same string getModelName reports.
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
