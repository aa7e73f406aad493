/*
 * Describes a mesh remote model and is the parent of ERCU_Wm. The constructor sets the RCU flag,
 * clears mesh entry point eligibility and adds three mesh keys; the getters give the shared rcu
 * icon and cover with EGLO-specific strings, and openController returns a MeshController.
 */
package com.melmelio.core.model.devices.mesh_controller;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

/**
 * EGLO mesh remote control; the mesh twin of ERCU_ZM (0x2028).
 */
public class ERCUm extends MeshDevice {

    /**
     * Hidden, not overridden, by ERCU_Wm.PRODUCT_ID, which is why the subclass also overrides
     * getProductId.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x28};
    public static final String MODEL_NAME = "ERCUm";

    public ERCUm() {
        isRCU = true;
        isEligibleAsMeshEntryPoint = false;
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_ota");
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
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_smart_rcu);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_rcu);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        // Goes through getModelName so that ERCU_Wm devices are named "ERCU-Wm", not "ERCUm".
        device.setModelName(getModelName());
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
