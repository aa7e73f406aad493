/*
 * Actuator descriptor for a colour-capable bulb, model SAct-C9-E27. It extends the base actuator
 * properties with light mode, colour and white controls, and it creates BluefiDevice instances.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class ActuatorBulb extends Actuator {
    public static final String MODEL_NAME = "SAct-C9-E27";

    public ActuatorBulb(){
        // Actuator's constructor runs first and has already added power_state, so this guard keeps
        // the name from being listed twice.
        if (!properties.contains("power_state")) {
            properties.add("power_state");
        }
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_smartact_bulb);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_light;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_light;
    }

    /**
     * Each call returns a fresh BluefiDevice tagged with MODEL_NAME.
     */
    @Override
    public Device getNewDevice() {
        Device device = new BluefiDevice();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
