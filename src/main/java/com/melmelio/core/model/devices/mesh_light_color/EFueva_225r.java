/*
 * Describes one MeshLightColor model with fixed values: model name, product ID, round-surface
 * drawables, localized names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EFueva_225r extends MeshLightColor
{
    public static final String MODEL_NAME = "EFueva_225r";
    /**
     * Low byte 0x3f (63) fits a signed byte, so no cast is needed.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x3f};

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_surface_round;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_surface_round;
    }

    /**
     * Both names come from string resources through the given Context, so they follow its locale.
     */
    @Override
    public String getFriendlyName(Context context)
    {
        return context.getString(R.string.eglo_surface);
    }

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
     * Only MODEL_NAME is set on the returned Device, keeping it in step with getModelName.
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
