/*
 * Registers one MeshLightColor model by returning constants: name, product ID, generic RGB
 * drawables, localized names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ECeiling_24W_square extends MeshLightColor
{
    /**
     * The model string uses hyphens while the class name uses underscores; code that matches by
     * name must use this constant.
     */
    public static final String MODEL_NAME = "ECeiling-24W-square";
    /**
     * 0xa8 is 168, over the byte limit, so the cast stores 168 - 256 = -88 with the same bits.
     */
    public static final byte[] PRODUCT_ID = {0x00, (byte) 0xa8};

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_rgb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_rgb;
    }

    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.ECeiling_24W_square);
    }

    @Override
    public String getFriendlyName(Context context)
    {
        return context.getString(R.string.eglo_ceiling);
    }

    @Override
    public DeviceController openController(Device device)
    {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId()
    {
        return PRODUCT_ID;
    }

    /**
     * Sets only the model name on the new Device.
     */
    @Override
    public Device getNewDevice()
    {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName()
    {
        return MODEL_NAME;
    }
}
