/*
 * Describes one MeshLightColor model with fixed values: model name, product ID, drawables,
 * localized names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ECeil_G80 extends MeshLightColor
{
    public static final String MODEL_NAME = "ECeil_G80";
    /**
     * The cast is required because 0x88 is 136, above the byte maximum of 127; the stored value is
     * 136 - 256 = -120, with the bit pattern 0x88 unchanged.
     */
    public static final byte[] PRODUCT_ID = {0x00, (byte) 0x88};

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_300;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_ceiling_300;
    }

    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_ceil_g80);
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
     * The fresh Device gets only MODEL_NAME, the same constant getModelName returns.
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
