/*
 * Supplies constant metadata for one MeshLightColor model: model name, product ID, drawables,
 * fixed names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ELedRelax extends MeshLightColor
{
    public static final String MODEL_NAME = "ELedRelax";
    /**
     * 0xA1 is 161, too large for a signed byte, so the cast stores 161 - 256 = -95 with bit
     * pattern 0xA1.
     */
    public static final byte[] PRODUCT_ID = {0x00, (byte) 0xA1};
    public static final String FRIENDLY_NAME = "ELedRelax";
    public static final String COMMERCIAL_NAME = "EGLOLed Relax";

    @Override
    public int getIconResource() {
        return R.drawable.ic_led_relax600;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_led_relax600;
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
     * The new Device gets only MODEL_NAME, the value getModelName reports.
     */
    @Override
    public Device getNewDevice()
    {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    /**
     * Returns a constant without using the Context, so the name is the same in every locale.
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
