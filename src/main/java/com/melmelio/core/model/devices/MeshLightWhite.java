/*
 * Declares the capabilities of a white mesh light with adjustable temperature, adding property
 * names to the descriptor that the MeshDevice constructor has already registered.
 */
package com.melmelio.core.model.devices;

public abstract class MeshLightWhite extends MeshDevice {

    public MeshLightWhite(){
        // Keeps white_temperature, which MeshLightWhiteFixedTemperature leaves out, but has no
        // colour or light_mode entries.
        properties.add("power_state");
        properties.add("white_brightness");
        properties.add("white_temperature");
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
