/*
 * Describes one plug-bridge model to the rest of the app. The constructor fills in the capability
 * flags and property keys inherited from MeshDevice, and every override answers with a fixed
 * constant, a resource or a new object. Devices of this model are created as BluefiDevice records
 * stamped with MODEL_NAME, and they are driven through a BluefiController built around the Device
 * passed in.
 */
package com.melmelio.core.model.devices.mesh_plug;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

public class PlugBridgeGEb extends MeshDevice {

    public static final String MODEL_NAME = "SMPWBm10GEb";

    /**
     * This is a two-byte big-endian id. The first element is the high byte, (157 >> 8) & 255 = 0,
     * and the second is the low byte, 157 & 255 = 157 (0x9D, which a Java byte holds as -99); the
     * shift by zero is what the warning suppression covers.
     */
    @SuppressWarnings("PointlessBitwiseExpression")
    public static final byte[] PRODUCT_ID = new byte[]{
            (byte)((157 >> 8) & 255),
            (byte)((157 >> 0) & 255)
    };

    /**
     * This id is kept as a text string, separate from the byte-array PRODUCT_ID.
     */
    public static final String LEGACY_PRODUCT_ID = "0x040a";

    public PlugBridgeGEb() {
        super();

        // These assignments run after super(), so they replace whatever MeshDevice set for the
        // same flags.
        this.isBluefiDevice = true;
        this.isGatewareDevice = true;
        this.isActuator = true;
        this.doNeedInternetAccess = true;
        this.canBeResetFromApp = false;
        this.isBluefiBridge = true;
        this.isHomeControlCompatible = false;

        // Keys are appended to the properties collection inherited from MeshDevice, which must
        // already exist once super() returns.
        this.properties.add("friendly_name");
        this.properties.add("power_state");
        this.properties.add("plidge_power_consumption");
        this.properties.add("power_consumption_mesh");
        this.properties.add("power_consumption_history_mesh");
        this.properties.add("plug_mesh_schedule");
        this.properties.add("power_consumption_hourly");
        this.properties.add("power_consumption_daily");
        this.properties.add("time");
        this.properties.add("presence_simulator");
    }

    /**
     * Both name lookups resolve string resources through the given Context, so the text follows
     * its locale and the Context must be non-null.
     */
    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.plug_bridge_wifi);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.commercial_name_eglo_plug_plus);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug_plus_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug_plus_ge;
    }

    @Override
    public DeviceController openController(Device device) {
        return new BluefiController(device);
    }

    /**
     * Returns the shared static array itself, so callers must not write into it.
     */
    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    /**
     * Each call builds a fresh BluefiDevice rather than a plain Device, stamped with the same
     * MODEL_NAME that getModelName returns.
     */
    @Override
    public Device getNewDevice() {
        Device device = new BluefiDevice();

        device.setModelName(MODEL_NAME);

        return device;
    }
}
