/*
 * Supplies fixed identity data for one mesh light on the fixed-temperature base class. Its
 * constructor assigns the inherited fixedWhiteTemperature, and its other methods return a product
 * id, a model string, drawables and resource-based names. getNewDevice and openController give a
 * stamped Device and a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class BulbFilamentST64_warm_white extends MeshLightWhiteFixedTemperature {

    /**
     * 0x94 is 148, which is above 127, so the cast is required and the stored byte is -108.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x94};
    public static final String MODEL_NAME = "ESMLFm-w6w-ST64";

    public BulbFilamentST64_warm_white() {
        // Because the inherited field is set in the constructor, each instance holds 100 from
        // creation onward.
        fixedWhiteTemperature = 100;
    }

    @Override
    public String getFriendlyName(Context context) {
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
        // These drawables differ from the plain ST64 model, while the name strings below are the
        // same as that model's.
        return R.mipmap.ic_st64_4s_53;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_st64_4s_53;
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
