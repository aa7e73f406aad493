/*
 * Models a three-button remote on the mesh. It flags itself as an RCU that needs home control and
 * cannot be a mesh entry point, and it exposes only mesh network, group and update properties. It
 * supplies localized names, one drawable for both icon and cover, and a ZigbeeMeshController.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class ERCU_3groups_Zm extends ZigbeeMeshDevice {

    public final static String MODEL_NAME = "ERCU-3groups-Zm";
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x2c};

    {
        requiresHomeControl = true;
        isRCU = true;
        isEligibleAsMeshEntryPoint = false;
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_ota");
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getFriendlyName(Context c) {
        // The " 3 buttons" suffix is a fixed literal placed after the localized remote name, so it
        // reads the same in every locale.
        return c.getString(R.string.eglo_zigbee_remote) + " 3 buttons";
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.eglo_rcu_connect_z);
    }

    @Override
    public DeviceController openController(Device device) {
        return new ZigbeeMeshController(device);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_remote_3_buttons;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.ic_remote_3_buttons;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public Device getNewDevice() {
        // Returns null rather than a Device, unlike the light models, so callers get no new record
        // for this model from here.
        return null;
    }
}
