/*
 * Models a motion-sensor mesh device. It marks itself as a sensor that is not eligible as a mesh
 * entry point, and it lists mesh membership, update, PIR setting and luminosity properties. It
 * also supplies names, drawables, a ZigbeeMeshController per Device, and new Device records tagged
 * with the model name.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EPIR_Zm extends ZigbeeMeshDevice {

    public final static String MODEL_NAME = "EPIR-Zm";
    /**
     * 0x58 is 88, which already fits in a signed byte, so the cast leaves the value unchanged.
     */
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0x58};

    {
        // These run after ZigbeeMeshDevice's constructor and replace its defaults for every
        // instance. Unlike the light models, no power, brightness or colour properties are added.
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
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_pir_sensor);
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.eglo_sensor_connect_z);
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
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public DeviceController openController(Device device) {
        return new ZigbeeMeshController(device);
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
