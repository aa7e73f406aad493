/*
 * Models a mesh remote control that is flagged as an RCU and is not eligible as a mesh entry
 * point. It exposes mesh network, group and update properties along with localized names, distinct
 * icon and cover drawables, and a ZigbeeMeshController.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class ERCU_ZM extends ZigbeeMeshDevice {

    public final static String MODEL_NAME = "ERCU-Zm";
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x28};

    {
        // requiresHomeControl is not assigned here, so it keeps whatever ZigbeeMeshDevice gives
        // it, unlike ERCU_3groups_Zm and ERCU_WS_ZM.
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
        return c.getString(R.string.eglo_zigbee_remote);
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
        return R.drawable.ic_rcu;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_rcu;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public Device getNewDevice() {
        // Returns null instead of a Device, so callers of this method get no new record for this
        // model.
        return null;
    }
}
