/*
 * Supplies fixed identity data for one white mesh light model: a product id, a model string that
 * differs from the class name, drawables and two resource-based names. getNewDevice stamps the
 * model string onto a new Device, and openController creates a MeshController for whichever Device
 * it is given.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EOutdoor_francari extends MeshLightWhite {

    /**
     * 0x8A is 138, which is above 127, so the cast is required and the stored value is -118.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x8A};
    public static final String MODEL_NAME = "EFrancari-C";

    public EOutdoor_francari() {
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_francari;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_francari;
    }


    @Override
    public String getCommercialName(Context context) {
        // The commercial and friendly names read two different string resources, so they show
        // different text.
        return context.getString(R.string.eglo_outdoor_francari);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_outdoor);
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
        // The Device is given this constant, not the class name, so its model string is the one
        // getModelName returns.
        Device dev = new Device();
        dev.setModelName(MODEL_NAME);
        return dev;
    }


    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
