/*
 * Motion sensor descriptor, model SSns-M, built on Sensor. It has no constructor of its own, so it
 * keeps the generic on and off labels that Sensor loads.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class SensorMotion extends Sensor {

    public static final String MODEL_NAME = "SSns-M";
    public static final String LEGACY_PRODUCT_ID = "0x0422";

    @Override
    public String getLabelForState(boolean state) {
        String result = sensorInactivatedLabel;
        if (state){
            result =  sensorActivatedLabel;
        }
        return result;
    }
    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.sensor_smartsens_motion);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_sensor_motion;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_sensor_motion;
    }

    /**
     * Each call builds a new BluefiDevice and stamps it with MODEL_NAME.
     */
    @Override
    public Device getNewDevice() {
        Device device =  new BluefiDevice();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
