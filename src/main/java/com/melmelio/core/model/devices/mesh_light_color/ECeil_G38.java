/*
 * Describes one MeshLightColor model through constant overrides: its name, a two-byte product ID,
 * drawables, string resources and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ECeil_G38 extends MeshLightColor
{
    public static final String MODEL_NAME = "ECeil_G38";
    /**
     * Low byte 0x36 (54) fits a signed byte, so no cast is needed; the high byte stays zero.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x36};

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

    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_ceiling_mesh_385mm);
    }

    /**
     * Each call builds a fresh MeshController around the given Device; nothing is cached here.
     */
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
     * Only the model name is filled in, which links the stored Device back to this class through
     * MODEL_NAME.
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
