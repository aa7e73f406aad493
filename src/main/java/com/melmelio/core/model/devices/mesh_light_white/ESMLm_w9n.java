/*
 * Describes a brightness-only mesh bulb model: a fixed white temperature chosen at construction, a
 * two-byte product id, the model name, drawables, localized names, and factories for a blank
 * Device and a MeshController. Apart from the inherited temperature field, no state is kept.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

/**
 * EGLO neutral white mesh bulb, 9 W E27: brightness only, at the middle of the white scale.
 */
public class ESMLm_w9n extends MeshLightWhiteFixedTemperature {

    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x4A};
    public static final String MODEL_NAME = "ESMLm-w9n";

    public ESMLm_w9n() {
        // Assigned in the constructor so each instance holds the value from creation on; the field
        // is inherited from MeshLightWhiteFixedTemperature.
        fixedWhiteTemperature = 50;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_white_mesh;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_white_mesh;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_smart_light_white_neutral_mesh_9w);
    }

    @Override
    public String getFriendlyName(Context context) {
        // The friendly name is the shared bulb string, while the commercial name above names this
        // exact model.
        return context.getString(R.string.eglo_bulb);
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
