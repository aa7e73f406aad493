/*
 * Supplies constant metadata for one MeshLightColor model: a hyphenated model name, product ID,
 * drawables, hard-coded names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EFrattina_c18 extends MeshLightColor
{
    public static final String MODEL_NAME = "EFrattina-c18";
    /**
     * 0x79 is 121, within the byte range, so the literal needs no cast.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x79};
    public static final String FRIENDLY_NAME = "EFrattina";
    public static final String COMMERCIAL_NAME = "EGLO Frattina";

    @Override
    public int getIconResource() {
        return R.drawable.ic_fratina;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_fratina;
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
     * Fills in only MODEL_NAME, the value getModelName also returns.
     */
    @Override
    public Device getNewDevice()
    {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    /**
     * Ignores the Context and returns COMMERCIAL_NAME as is, so every locale sees the same text;
     * getFriendlyName below does the same with FRIENDLY_NAME.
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
