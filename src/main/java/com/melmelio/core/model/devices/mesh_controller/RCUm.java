/*
 * Describes a mesh remote model set up like ERCUm: RCU flag, no mesh entry point, the three mesh
 * keys, a MeshController and the shared rcu drawables. It differs in its generic remote-control
 * strings, its PRODUCT_ID of 0x00 0x20, and in writing MODEL_NAME directly in getNewDevice rather
 * than through getModelName.
 */
package com.melmelio.core.model.devices.mesh_controller;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

/**
 * Mesh remote control. Like the other switches it is no mesh entry point and only carries the
 * mesh keys; the lights it drives are paired to it through the mesh groups.
 */
public class RCUm extends MeshDevice {

    /**
     * getProductId returns this same array instance, so writing into the returned array would
     * change it for every caller.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x20};
    public static final String MODEL_NAME = "RCUm";

    public RCUm() {
        isRCU = true;
        // Cleared for each mesh controller in this package: RCUm, ERCUm and EPIRm.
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
        return context.getString(R.string.remote_control_commercial);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.remote_control);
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
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
