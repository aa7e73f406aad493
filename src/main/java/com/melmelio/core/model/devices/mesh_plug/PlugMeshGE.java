/*
 * Describes one mesh plug model. The constructor clears one flag and registers property keys on
 * top of what MeshDevice sets up, and the overrides return fixed resources, the model constant and
 * a two-byte product id. New devices are plain Device records stamped with MODEL_NAME and
 * controlled through a MeshController wrapping the given Device. getLegacyProductId is not
 * overridden here, so the MeshDevice version applies.
 */
package com.melmelio.core.model.devices.mesh_plug;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

public class PlugMeshGE extends MeshDevice {

    public static final String MODEL_NAME = "ESMP-Bm10-GE";

    /**
     * High byte first: (99 >> 8) & 255 = 0, then 99 & 255 = 99 (0x63, which fits a Java byte
     * unchanged).
     */
    @SuppressWarnings("PointlessBitwiseExpression")
    public static final byte[] PRODUCT_ID = new byte[]{
            (byte)((99 >> 8) & 255),
            (byte)((99 >> 0) & 255)
    };

    public PlugMeshGE() {
        super();

        // This runs after super(), so it replaces any value MeshDevice gave this flag; no other
        // flag is touched.
        this.isHomeControlCompatible = false;

        // Keys go into the properties collection inherited from MeshDevice, which must exist once
        // super() returns.
        this.properties.add("power_state");
        this.properties.add("mesh_network");
        this.properties.add("mesh_groups");
        this.properties.add("mesh_address");
        this.properties.add("rescue_pebble");
        this.properties.add("mesh_ota");
        this.properties.add("plug_led");
        this.properties.add("time");
        this.properties.add("power_consumption_mesh");
        this.properties.add("power_consumption_history_mesh");
        this.properties.add("power_consumption_hourly");
        this.properties.add("power_consumption_daily");
        this.properties.add("plug_mesh_schedule");
        this.properties.add("presence_simulator");
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_ge;
    }

    /**
     * Both names are string resources resolved through the given Context, so they follow its
     * locale.
     */
    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_plug_mesh);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.commercial_name_eglo_plug);
    }

    @Override
    public DeviceController openController(Device device) {
        return new MeshController(device);
    }

    /**
     * Returns the shared static array, not a copy, so callers must treat it as read-only.
     */
    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    /**
     * Each call returns a new plain Device, stamped with the same MODEL_NAME that getModelName
     * reports.
     */
    @Override
    public Device getNewDevice() {
        Device device = new Device();

        device.setModelName(MODEL_NAME);

        return device;
    }
}
