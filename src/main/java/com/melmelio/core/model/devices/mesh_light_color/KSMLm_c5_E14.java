/*
 * Describes one colour mesh candle model with an E14 base: it returns drawables, localized names,
 * a two-byte product id and a model string, and builds Device and MeshController objects for it.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

/**
 * Keria colour mesh candle bulb, 5 W E14.
 */
public class KSMLm_c5_E14 extends MeshLightColor {

    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x3B};
    public static final String MODEL_NAME = "KSMLm-c5-E14";

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_color_mesh_e14;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color_mesh_e14;
    }

    @Override
    public String getCommercialName(Context context) {
        // Icon, cover and commercial name are the same resources SMLm_c5_E14 uses; besides the id
        // and model string, only the friendly name below differs between the two.
        return context.getString(R.string.smart_light_color_mesh_5w_e14);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.keria_smart_light);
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
        // Sets the model name from the same constant getModelName returns, keeping the two in
        // agreement.
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
