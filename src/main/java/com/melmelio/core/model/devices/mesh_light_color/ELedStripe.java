/*
 * Gives the app fixed facts about one MeshLightColor model: model name, product ID, drawables,
 * hard-coded names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ELedStripe extends MeshLightColor
{
    public static final String MODEL_NAME = "ELedStripe";
    /**
     * 0xA2 is 162, above 127, so the cast is needed and stores 162 - 256 = -94, keeping the bits
     * 0xA2.
     */
    public static final byte[] PRODUCT_ID = {0x00, (byte) 0xA2};
    public static final String FRIENDLY_NAME = "ELedStripe";
    public static final String COMMERCIAL_NAME = "EGLOLed Stripe";

    @Override
    public int getIconResource() {
        return R.drawable.ic_led_stripe;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_led_stripe;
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
     * Only the model name is filled in on the returned Device.
     */
    @Override
    public Device getNewDevice()
    {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    /**
     * The Context parameter is not used; the constant text is returned the same for every locale.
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
