/*
 * Defines one MeshLightColor model by constants: model name, product ID, round-surface drawables,
 * localized names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EFueva_300r extends MeshLightColor
{
    public static final String MODEL_NAME = "EFueva_300r";
    /**
     * 0x41 is 65, which fits a signed byte without a cast.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x41};

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_surface_round;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_surface_round;
    }

    @Override
    public String getFriendlyName(Context context)
    {
        return context.getString(R.string.eglo_surface);
    }

    /**
     * The string is looked up through the given Context, so it follows that Context's locale.
     */
    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_surface_round);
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
     * Sets only MODEL_NAME on the fresh Device, matching getModelName.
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
