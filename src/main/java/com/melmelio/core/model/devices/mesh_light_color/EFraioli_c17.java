/*
 * Describes one MeshLightColor model with constants: a hyphenated model name, product ID,
 * drawables, fixed English names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EFraioli_c17 extends MeshLightColor
{
    public static final String MODEL_NAME = "EFraioli-c17";
    /**
     * 0x78 is 120, within the signed byte range, so no cast is needed.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x78};
    public static final String FRIENDLY_NAME = "EFraioli";
    public static final String COMMERCIAL_NAME = "EGLO Fraioli";

    @Override
    public int getIconResource() {
        return R.drawable.ic_fraioli;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_fraioli;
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
     * Only the model name is set on the new Device, tying it back to this class.
     */
    @Override
    public Device getNewDevice()
    {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    /**
     * Returns a fixed constant; the Context argument is unused, so the name is not looked up in
     * string resources and does not vary by locale.
     */
    @Override
    public String getCommercialName(Context context)
    {
        return COMMERCIAL_NAME;
    }

    @Override
    public String getFriendlyName(Context context)
    {
        return FRIENDLY_NAME;
    }

    @Override
    public String getModelName()
    {
        return MODEL_NAME;
    }
}
