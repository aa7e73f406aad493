/*
 * Supplies fixed identity data for one white mesh light model, returning a product id, a model
 * string, drawables and resource-based names. getNewDevice seeds a Device with the model string,
 * and openController creates a MeshController for whichever Device it is given.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class BulbFilamentG95 extends MeshLightWhite {

    /**
     * Both bytes fit the signed byte range, so this literal needs no cast.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x75};
    public static final String MODEL_NAME = "ESMLFm-w6-G95";

    public BulbFilamentG95() {
    }

    @Override
    public String getFriendlyName(Context context) {
        // The friendly name comes from a shared string, and the commercial name from a
        // model-specific one, so the two can differ.
        return context.getString(R.string.eglo_bulb);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_bulb_g95);
    }

    @Override
    public DeviceController openController(Device device) {
        // A new MeshController is created on every call, and none is kept by this class.
        return new MeshController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_g95;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_g95;
    }

    @Override
    public Device getNewDevice() {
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
