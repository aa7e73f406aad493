/*
 * Supplies fixed identity data for one white mesh light model: a product id, a model string,
 * drawables, and names taken from string resources. getNewDevice stamps the model string onto a
 * fresh Device, and openController hands a given Device to a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class BulbFilamentA60 extends MeshLightWhite {

    /**
     * Both bytes fit the signed byte range, so unlike the warm-white variant this literal needs no
     * cast.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x73};
    public static final String MODEL_NAME = "ESMLFm-w6-A60";

    public BulbFilamentA60() {
    }

    @Override
    public String getFriendlyName(Context context) {
        // The friendly name comes from a string shared with other bulb shapes, while the
        // commercial name below uses a shape-specific string, so the two usually differ.
        return context.getString(R.string.eglo_bulb);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_bulb_a60);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_a60;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_a60;
    }

    @Override
    public Device getNewDevice() {
        // Only the model name is set, so the new Device carries exactly the string getModelName
        // returns.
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
