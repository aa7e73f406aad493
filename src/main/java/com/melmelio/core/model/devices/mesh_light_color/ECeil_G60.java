/*
 * Gives the app constant facts about one MeshLightColor model: name, product ID, drawables,
 * localized names, and a MeshController for the device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ECeil_G60 extends MeshLightColor
{
    public static final String MODEL_NAME = "ECeil_G60";
    /**
     * Product ID bytes are zero then 0x69 (105), below the signed byte limit of 127, so no cast is
     * needed.
     */
    public static final byte[] PRODUCT_ID = {0x00, 0x69};

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_ceiling_300;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_ceiling_300;
    }

    /**
     * Looked up through the caller's Context, so the text follows that Context's resources and
     * locale.
     */
    @Override
    public String getCommercialName(Context context)
    {
        return context.getString(R.string.eglo_ceiling_mesh_600mm);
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
     * Returns a Device whose only set field is MODEL_NAME, keeping it consistent with
     * getModelName.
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
