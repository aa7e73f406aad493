/*
 * Holds the fixed data for one colour mesh globe model, namely drawables, localized names, product
 * id and model string, and opens a MeshController for a device of that model.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

/**
 * Keria colour mesh globe bulb, 13 W E27, "s" hardware revision.
 */
public class KSMLm_c13gs extends MeshLightColor {

    /**
     * This id and MODEL_NAME are the only values that differ from KSMLm_c13g and KSMLm_c13gi.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x48};
    public static final String MODEL_NAME = "KSMLm-c13gs";

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_color_mesh_globe_keria;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color_mesh_globe_keria;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.keria_smart_light_color_mesh_13w_globe);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.keria_smart_light);
    }

    @Override
    public DeviceController openController(Device device) {
        // Returns a new controller per call, so two calls for the same device give two separate
        // MeshController objects.
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        // A fresh Device per call, tagged with MODEL_NAME.
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
