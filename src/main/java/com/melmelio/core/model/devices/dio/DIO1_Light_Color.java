/*
 * Describes the DiO colour light model. Its flags mark it as a DiO device that needs a bridge, is
 * driven through gateware and needs internet access. Its property list names the six states it
 * offers: power, light mode, colour, colour brightness, white brightness and white temperature.
 * Its names, icon and cover come from resources, and new devices carry its model name.
 */
package com.melmelio.core.model.devices.dio;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

/**
 * DiO colour light, reached over 433 MHz through a DiO bridge: DIO1Controller pairs it as
 * "color light dio1" and drives it through the bridge's gateware.
 */
public class DIO1_Light_Color extends DeviceDescriptor {

    public static String MODEL_NAME = "Light-Color-DIO1";

    public DIO1_Light_Color() {
        isDIO1Device = true;
        // Unlike the bridge, isDIO1WifiBridge stays unset; this light depends on a bridge instead.
        isBridgeRequired = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;
        // Property keys are kept in the order added; colour and white each carry their own
        // brightness.
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_color;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.dio_connect_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        // Unlike the bridge, the friendly name differs from the commercial name.
        return context.getString(R.string.smart_light_color);
    }

    @Override
    public DeviceController openController(Device device) {
        return new DIO1Controller(device);
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
