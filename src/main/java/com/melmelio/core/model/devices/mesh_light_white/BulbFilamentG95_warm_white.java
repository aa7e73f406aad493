/*
 * Supplies fixed identity data for one mesh light on the fixed-temperature base class. The
 * constructor sets the inherited fixedWhiteTemperature, and the other methods return a product id,
 * a model string, drawables and resource-based names. getNewDevice and openController produce a
 * stamped Device and a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class BulbFilamentG95_warm_white extends MeshLightWhiteFixedTemperature {

    /**
     * 0x95 is 149, which is above 127, so the cast is required and the array holds -107.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte)0x95};
    public static final String MODEL_NAME = "ESMLFm-w6w-G95";

    public BulbFilamentG95_warm_white() {
        // The inherited field is assigned at construction, so every instance starts with 100.
        fixedWhiteTemperature = 100;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_bulb);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_bulb_g95);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public int getIconResource() {
        // These drawables differ from the plain G95 model, while both names below reuse that
        // model's strings.
        return R.mipmap.ic_g95_4s_53;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_g95_4s_53;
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
