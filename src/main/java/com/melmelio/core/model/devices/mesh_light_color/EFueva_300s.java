/*
 * Returns fixed data for one MeshLightColor model: model name, product ID, square-surface
 * drawables, localized names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EFueva_300s extends MeshLightColor
{
    public static final String MODEL_NAME = "EFueva_300s";
    /**
     * 0x42 is 66, within the signed byte range, so no cast is needed.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x42};

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_surface_square;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_surface_square;
    }

    @Override
    public String getFriendlyName(Context context)
    {
        return context.getString(R.string.eglo_surface);
    }

    /**
     * Fetched from string resources through the Context, so the result depends on that Context's
     * locale.
     */
    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_surface_square);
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
     * The returned Device has only its model name set, equal to getModelName.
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
