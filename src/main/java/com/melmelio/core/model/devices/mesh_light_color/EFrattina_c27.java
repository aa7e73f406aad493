/*
 * Gives one MeshLightColor model its constant data: a hyphenated model name, product ID,
 * drawables, hard-coded names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EFrattina_c27 extends MeshLightColor
{
    public static final String MODEL_NAME = "EFrattina-c27";
    /**
     * 0x7a is 122, still under the byte maximum of 127, so no cast is needed.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x7a};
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
     * The new Device carries only MODEL_NAME, matching getModelName.
     */
    @Override
    public Device getNewDevice()
    {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    /**
     * Context is unused here; the commercial and friendly names are plain constants, not
     * resources, so they are the same in every locale.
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
