/*
 * Supplies fixed identity data for one white mesh light model: a two-byte product id, a model
 * string, drawables, and names resolved from string resources. getNewDevice creates a Device
 * carrying that model string, and openController wraps a given Device in a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class BulbFilamentG80 extends MeshLightWhite {

    /**
     * Both bytes are within the signed byte range, so no cast is needed. getProductId returns this
     * array directly.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x6F};
    public static final String MODEL_NAME = "ESMLFm-w6-G80";

    public BulbFilamentG80() {
    }

    @Override
    public String getFriendlyName(Context context) {
        // The friendly name uses a string shared with other bulb models, while the commercial name
        // uses a model-specific string.
        return context.getString(R.string.eglo_bulb);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_bulb_g80);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_g80;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_g80;
    }

    @Override
    public Device getNewDevice() {
        // Only the model name is filled in, and it matches what getModelName returns.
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
