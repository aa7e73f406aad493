/*
 * Declares the capabilities of a white mesh light without temperature control, adding property
 * names to the descriptor that MeshDevice has already registered by product id.
 */
package com.melmelio.core.model.devices;

public abstract class MeshLightWhiteFixedTemperature extends MeshDevice {

    public MeshLightWhiteFixedTemperature(){
        // Same list as MeshLightWhite minus white_temperature, so brightness is the only light
        // setting exposed.
        properties.add("power_state");
        properties.add("white_brightness");
        properties.add("time");
        properties.add("alarms");
        properties.add("timer");
        properties.add("nightlight");
        properties.add("dawn_simulator");
        properties.add("presence_simulator");
        properties.add("program");
        properties.add("scenes");
        properties.add("mesh_network");
        properties.add("mesh_groups");
        properties.add("mesh_address");
        properties.add("rescue_pebble");
        properties.add("mesh_ota");
        properties.add("set_disco_mode");
        properties.add("set_candle_mode");
        properties.add("color_current sequence_sequence_id");
        properties.add("power_loss_recovery");
    }
}
