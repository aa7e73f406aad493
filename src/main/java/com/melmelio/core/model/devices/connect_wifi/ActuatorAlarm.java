/*
 * Concrete actuator descriptor for model SAct-A-FR that adds only display resources and a device
 * factory. Its properties and BluefiController come unchanged from Actuator.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class ActuatorAlarm extends Actuator {
    public static final String MODEL_NAME = "SAct-A-FR";

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_smartact_alarm);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_alarm;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_alarm;
    }

    /**
     * Creates a BluefiDevice rather than a plain Device, and stamps it with the same MODEL_NAME
     * that getModelName returns.
     */
    @Override
    public Device getNewDevice() {
        Device device =  new BluefiDevice();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
