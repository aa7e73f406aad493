/*
 * Describes one colour mesh bulb model: drawables and localized names for display, a two-byte
 * product id and model string, plus factories for a Device record and a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

/**
 * Colour mesh bulb, 9 W E27, "s" hardware revision of SMLm_c9.
 */
public class SMLm_c9s extends MeshLightColor {

    /**
     * Differs from SMLm_c9 and SMLm_c9i, and from SSMLm_c9 and SSMLm_c9i, only in this id and
     * MODEL_NAME.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x43};
    public static final String MODEL_NAME = "SMLm-c9s";

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_color_mesh;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color_mesh;
    }

    @Override
    public String getCommercialName(Context context) {
        // The string is resolved through the Context on each call, following its current locale; a
        // null context throws NullPointerException.
        return context.getString(R.string.smart_light_color_mesh_9w);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_light_mesh);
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
        // Only the model name is set.
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
