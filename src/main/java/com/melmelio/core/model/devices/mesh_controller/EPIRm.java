/*
 * Describes a mesh sensor model: the constructor flags it as a sensor that cannot act as mesh
 * entry point and adds the mesh keys plus three pir_* keys, openController wraps the Device in a
 * MeshController, and getProductId returns the two-byte PRODUCT_ID. getNewDevice writes MODEL_NAME
 * directly, so unlike ERCUm a subclass overriding getModelName would not change it.
 */
package com.melmelio.core.model.devices.mesh_controller;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

/**
 * EGLO mesh motion and light sensor; the mesh twin of EPIR_Zm (0x2058).
 * DeviceDescriptor.isEGLOSensor compares scanned ids with PRODUCT_ID.
 */
public class EPIRm extends MeshDevice {

    /**
     * Two bytes, 0x00 then 0x58; getProductId hands out this array itself, not a copy, so callers
     * must not write into it.
     */
    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x58};
    public static final String MODEL_NAME = "EPIRm";

    /**
     * The three mesh keys match those of RCUm and ERCUm.
     */
    public EPIRm() {
        isSensor = true;
        isEligibleAsMeshEntryPoint = false;
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_ota");
        properties.add("pir_settings");
        properties.add("pir_settings_set");
        properties.add("pir_current_luminosity");
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_eglo_pir;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_blem_pir_sensor;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.eglo_pir);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.eglo_pir);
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
