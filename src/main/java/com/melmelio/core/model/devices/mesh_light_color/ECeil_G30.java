/*
 * Supplies the fixed description of one MeshLightColor model: model name, two-byte product ID,
 * drawables, localized names and a MeshController bound to the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ECeil_G30 extends MeshLightColor
{
    public static final String MODEL_NAME = "ECeil_G30";
    /**
     * High byte is zero and the low byte identifies the model; getProductId returns this same
     * array instance on every call, not a copy.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x35};

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_ceiling_300;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_300;
    }

    @Override
    public String getFriendlyName(Context context)
    {
        return context.getString(R.string.eglo_ceiling);
    }

    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_ceiling_mesh_385mm);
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
     * The new Device has only its model name set, so it carries MODEL_NAME, the same string
     * getModelName reports.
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
