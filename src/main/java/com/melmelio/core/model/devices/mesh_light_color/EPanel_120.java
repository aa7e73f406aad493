/*
 * Provides the constant description of one MeshLightColor model: model name, product ID, panel
 * drawables, localized names and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_120 extends MeshLightColor
{
    public static final String MODEL_NAME = "EPanel_120";
    /**
     * 0x30 is 48, which fits a signed byte without a cast.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x30};

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_panel_30x120;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_panel_30x120;
    }

    /**
     * Looked up via the Context, so the commercial and friendly names both depend on its resources
     * and locale.
     */
    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_panel_color_mesh_120);
    }

    @Override
    public String getFriendlyName(Context context)
    {
        return context.getString(R.string.eglo_panel);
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
     * The returned Device has only MODEL_NAME set, the same value getModelName returns.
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
