/*
 * Defines an RGB plus white mesh light that extends the generic mesh device directly instead of a
 * light base, so it declares its own capability list. That list covers power, light mode, separate
 * white and colour brightness, colour, mesh membership and updates, scenes, time and timers, and
 * several lighting programs. The class also supplies its own icon and cover drawables, a
 * ZigbeeMeshController per Device, and new Device records named after the model.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;

public class EGLO_ZM_RGB_W extends ZigbeeMeshDevice {
    public final static String MODEL_NAME = "EGLO-ZM-RGB-W";
    public final static byte[] PRODUCT_ID = new byte[]{0x20, (byte) 0xc0};

    {
        // Runs after ZigbeeMeshDevice's constructor on every instance, so properties must already
        // be non-null here. Each add places a capability name on the inherited collection, and the
        // flags replace the base class defaults.
        requiresHomeControl = true;
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("white_brightness");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("mesh_ota");
        properties.add("power_loss_recovery");
        properties.add("scenes");
        properties.add("time");
        properties.add("timer");
        properties.add("nightlight");
        properties.add("dawn_simulator");
        properties.add("presence_simulator");
        properties.add("program");
        properties.add("set_candle_mode");
        properties.add("color_sequence_colors");
        fixedWhiteTemperature = 100;
    }

    @Override
    public byte[] getProductId() {
        // Returns the static array itself rather than a copy, so every caller shares the same two
        // bytes.
        return PRODUCT_ID;
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.eglo_zigbee_rgb_w);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_rgb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_rgb;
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
