/*
 * Describes one MeshLightColor model with constants: model name, product ID, drawables, hard-coded
 * names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ELedPlus extends MeshLightColor
{
    public static final String MODEL_NAME = "ELedPlus";
    /**
     * 0xA3 is 163, above the byte maximum, so the cast stores 163 - 256 = -93 while keeping the
     * bits 0xA3.
     */
    public static final byte[] PRODUCT_ID = {0x00, (byte) 0xA3};
    public static final String FRIENDLY_NAME = "ELedPlus";
    public static final String COMMERCIAL_NAME = "EGLOLed Plus";

    @Override
    public int getIconResource() {
        return R.drawable.ic_led_plus;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_connect_ledplus;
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
     * Only MODEL_NAME is set, linking the new Device back to this class.
     */
    @Override
    public Device getNewDevice()
    {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    /**
     * Context is ignored; a fixed string is returned, so it does not change with locale.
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
