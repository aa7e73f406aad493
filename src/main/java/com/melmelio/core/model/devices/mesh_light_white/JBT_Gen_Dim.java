/*
 * Describes a generic brightness-only mesh light model: a fixed white temperature set at
 * construction, a two-byte product id, its model name, the generic dimmable drawables and names,
 * and factories for a blank Device and a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

/**
 * Generic dimmable light of the JBT_Gen family (see JBT_Gen_Full): brightness only.
 */
public class JBT_Gen_Dim extends MeshLightWhiteFixedTemperature {

    public static final byte[] PRODUCT_ID = new byte[]{0x00, (byte) 0x9B};
    public static final String MODEL_NAME = "JBT-Gen-Dim-1";

    public JBT_Gen_Dim() {
        // Set in the constructor to the same value ESMLm_w9w uses, so every instance carries it
        // from creation.
        fixedWhiteTemperature = 100;
    }

    @Override
    public int getIconResource() {
        // Generic dimmable drawables, unlike the tunable-white ones of its sibling JBT_Gen_CCT.
        return R.drawable.ic_generic_dimmable;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_dimmable;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_dimmable);
    }

    @Override
    public String getFriendlyName(Context context) {
        // Same string resource as the commercial name, resolved in the Context's locale.
        return context.getString(R.string.eglo_dimmable);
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
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
