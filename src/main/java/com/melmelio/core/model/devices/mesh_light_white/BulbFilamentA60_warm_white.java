/*
 * Supplies fixed identity data for one mesh light built on the fixed-temperature base class. Its
 * constructor sets the inherited fixedWhiteTemperature, and its other methods return a product id,
 * a model string, drawables and resource-based names. getNewDevice and openController create a
 * Device and a MeshController as the sibling models do.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class BulbFilamentA60_warm_white extends MeshLightWhiteFixedTemperature {

    /**
     * 0x93 is 147, which is above 127, so the cast is required and the stored byte is -109.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x93};
    public static final String MODEL_NAME = "ESMLFm-w6w-A60";

    public BulbFilamentA60_warm_white() {
        // The inherited field is assigned in the constructor, so each instance holds 100 from
        // construction onward.
        fixedWhiteTemperature = 100;
    }

    @Override
    public String getFriendlyName(Context context) {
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
        // These drawables differ from the plain A60 model, while both names below use the same
        // strings as that model.
        return R.mipmap.ic_a60_4s_53;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_a60_4s_53;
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
