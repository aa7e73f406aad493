/*
 * Describes one DiO light model: the constructor sets flags and property keys inherited from
 * DeviceDescriptor, the getters give the white-light icon, cover and localized names,
 * openController wraps a Device in a DIO1Controller, and getNewDevice creates a Device stamped
 * with this model's name.
 */
package com.melmelio.core.model.devices.dio;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

/**
 * DiO white light, reached over 433 MHz through a DiO bridge (paired as "light dio1").
 */
public class DIO1_Light_White extends DeviceDescriptor {

    /**
     * Both getNewDevice and getModelName read this field, so changing it here changes what both
     * report.
     */
    public static String MODEL_NAME = "Light-White-DIO1";

    /**
     * The model's traits are set as inherited fields rather than overridden methods; this light
     * declares only the on/off and white brightness keys.
     */
    public DIO1_Light_White() {
        isDIO1Device = true;
        isBridgeRequired = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;
        properties.add("power_state");
        properties.add("white_brightness");
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_white;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_white;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.dio_connect_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_light_white);
    }

    @Override
    public DeviceController openController(Device device) {
        return new DIO1Controller(device);
    }

    @Override
    public Device getNewDevice() {
        // Each call returns a fresh Device; only its model name is set here.
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
