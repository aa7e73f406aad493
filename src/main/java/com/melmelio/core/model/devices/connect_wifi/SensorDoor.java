/*
 * Door sensor descriptor, model SSns-D. It replaces Sensor's generic labels with open and closed
 * labels and maps a boolean state to one of them.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class SensorDoor extends Sensor {

    public static final String MODEL_NAME = "SSns-D";
    public static final String LEGACY_PRODUCT_ID = "0x0420";

    /**
     * Runs after Sensor's constructor, so these assignments overwrite the generic on and off
     * labels loaded there.
     */
    public SensorDoor(){
        sensorActivatedLabel = context.getResources().getString(R.string.sensor_door_open_label);
        sensorInactivatedLabel = context.getResources().getString(R.string.sensor_door_closed_label);
    }

    @Override
    public String getLabelForState(boolean state) {
        String result =  sensorInactivatedLabel;
        if (state){
            result =  sensorActivatedLabel;
        }
        return result;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.sensor_smartsens_door);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_sensor_door;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_sensor_door;
    }

    /**
     * Creates a new BluefiDevice tagged SSns-D.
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
