/*
 * Descriptor base for dimmable mesh lights with a fixed white temperature. Its property keys are
 * the tunable-white set without white_temperature. It overrides both the friendly and commercial
 * names with filament string resources and uses the generic dimmable drawables.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.R;

public abstract class ZigbeeMeshLightWhiteFixedTemperature extends ZigbeeMeshDevice {
    public ZigbeeMeshLightWhiteFixedTemperature() {
        super();

        properties.add("power_state");
        properties.add("white_brightness");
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
    public String getFriendlyName(Context context) {
    	return context.getString(R.string.eglo_zigbee_filament_dim);
    }

    /**
     * Overrides the commercial name inherited from ZigbeeMeshDevice.
     */
    @Override
    public String getCommercialName(Context context) {
    	return context.getString(R.string.eglo_filament_connect_z);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_dimmable;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_dimmable;
    }
}
