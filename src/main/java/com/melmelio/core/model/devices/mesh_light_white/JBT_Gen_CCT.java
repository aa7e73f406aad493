/*
 * Describes a generic tunable-white mesh light model: its two-byte product id and model name, the
 * generic tunable-white drawables and names, and factories for a blank Device and a
 * MeshController. Every method returns a constant or a fresh object.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

/**
 * Generic tunable white light of the JBT_Gen family (see JBT_Gen_Full).
 */
public class JBT_Gen_CCT extends MeshLightWhite {

    /**
     * JBT_Gen_Dim uses the next value, 0x9B, in the same second byte.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x9A};
    public static final String MODEL_NAME = "JBT-Gen-CCT-1";

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_tunable_white;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_tunable_white;
    }

    @Override
    public String getCommercialName(Context context) {
        // Commercial and friendly names resolve to the same string resource through the Context,
        // so both follow its locale.
        return context.getString(R.string.eglo_tunable_white);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_tunable_white);
    }

    @Override
    public DeviceController openController(Device device) {
        // A new controller per call, wrapping the device passed in.
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
