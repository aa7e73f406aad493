/*
 * Models a wall-switch remote on the mesh. It flags itself as an RCU that needs home control and
 * is not a mesh entry point, and it lists only mesh network, group and update properties. It
 * supplies a localized name, one drawable for icon and cover, a ZigbeeMeshController, and new
 * Device records.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class ERCU_WS_ZM extends ZigbeeMeshDevice {

    public final static String MODEL_NAME = "ERCU-WS-Zm";
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x2d};

    {
        // Assigned after ZigbeeMeshDevice's constructor, so these flags replace its defaults on
        // every instance.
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
        return c.getString(R.string.eglo_smart_switch);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_device_wall_switch;
    }

    @Override
    public int getCoverResource() {
        // Icon and cover both resolve to the same wall-switch drawable.
        return R.drawable.ic_device_wall_switch;
    }

    @Override
    public DeviceController openController(Device device) {
        return new ZigbeeMeshController(device);
    }

    @Override
    public Device getNewDevice() {
        // Unlike ERCU_ZM and ERCU_3groups_Zm, which return null here, this remote yields a fresh
        // Device stamped with its model name.
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
