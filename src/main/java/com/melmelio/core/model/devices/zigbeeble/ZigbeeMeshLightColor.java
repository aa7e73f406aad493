/*
 * Descriptor base for color-capable mesh lights. After the parent registers the product id, it
 * appends property keys for power, white and color settings, mesh membership and addressing, OTA,
 * power-loss recovery and scenes. It also supplies the generic RGB icon and cover drawables.
 */
package com.melmelio.core.model.devices.zigbeeble;

import com.melmelio.core.R;

public abstract class ZigbeeMeshLightColor extends ZigbeeMeshDevice {
    public ZigbeeMeshLightColor() {
        super();

        properties.add("power_state");
        properties.add("light_mode");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("rescue_pebble");
        properties.add("mesh_ota");
        properties.add("power_loss_recovery");
        properties.add("scenes");
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_generic_rgb;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_generic_rgb;
    }
}
