/*
 * Provides constant data for one MeshLightColor model: name, product ID, drawables, a single
 * localized name string, and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ECeiling_30 extends MeshLightColor
{
    public static final String MODEL_NAME = "ECeiling_30";
    /**
     * 25*3 is the compile-time constant 75 (0x4B), which fits a signed byte, so the array literal
     * needs no cast.
     */
    public static final byte[] PRODUCT_ID = {0x00, 25*3};

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_30;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_ceiling_30;
    }

    /**
     * Commercial and friendly names resolve to the same string resource.
     */
    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_ceiling);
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
     * The Device starts with just MODEL_NAME set, matching getModelName.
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
