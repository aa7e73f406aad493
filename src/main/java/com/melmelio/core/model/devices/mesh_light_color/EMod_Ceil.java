/*
 * Describes one MeshLightColor model with constant overrides: model name, product ID, drawables,
 * localized names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EMod_Ceil extends MeshLightColor
{
    public static final String MODEL_NAME = "EMod_Ceil";
    /**
     * 0x27 is 39, within the byte range, so no cast is needed.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x27};

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_ceiling_385;
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_385;
    }

    @Override
    public String getFriendlyName(Context context)
    {
        return context.getString(R.string.eglo_ceiling);
    }

    /**
     * Resolved through the Context's string resources, so the text follows that Context's locale.
     */
    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_downlight_mesh);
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
     * Creates a Device holding only MODEL_NAME, matching getModelName.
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
