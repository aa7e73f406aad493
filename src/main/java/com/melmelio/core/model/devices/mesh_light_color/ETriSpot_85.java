/*
 * Supplies fixed identity data for one mesh colour-light model: a two-byte product id, a model
 * string, icon and cover drawables, and display names read from string resources. getNewDevice
 * creates a Device stamped with the model string, and openController wraps a given Device in a new
 * MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ETriSpot_85 extends MeshLightColor {

    /**
     * getProductId returns this array itself. Both bytes are within Java's signed byte range, so
     * the literal needs no cast.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x51};
    public static final String MODEL_NAME = "ETriSpot_85";

    public ETriSpot_85() {
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_spot_120w;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_spot_120w;
    }

    @Override
    public String getCommercialName(Context context) {
        // The commercial and friendly names resolve to the same string resource, so in any locale
        // both show the same text.
        return context.getString(R.string.eglo_spot);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_spot);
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
        // The only field set on the new Device is its model name, which is the same constant
        // getModelName reports.
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
