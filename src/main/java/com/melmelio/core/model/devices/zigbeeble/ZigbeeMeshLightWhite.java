/*
 * Descriptor base for tunable-white mesh lights. It has power, white brightness and temperature,
 * mesh, OTA, power-loss and scene keys plus the sequence key, but no light_mode, color_brightness
 * or color. Icon and cover use the generic tunable-white drawables.
 */
package com.melmelio.core.model.devices.zigbeeble;

import com.melmelio.core.R;

public abstract class ZigbeeMeshLightWhite extends ZigbeeMeshDevice {

    public ZigbeeMeshLightWhite() {
        super();

        properties.add("power_state");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("rescue_pebble");
        properties.add("mesh_ota");
        properties.add("color_current sequence_sequence_id");
        properties.add("power_loss_recovery");
        properties.add("scenes");
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_tunable_white;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_tunable_white;
    }
}
