/*
 * Describes a colour light model that, unlike the mesh descriptors, does not override getProductId
 * and opens an AwoxSmartLightController. Its constructor lists the fourteen property keys the
 * model supports; the getters supply the colour-light icon, cover and names, and getNewDevice
 * creates a Device named SML_c9.
 */
package com.melmelio.core.model.devices.legacy;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.AwoxSmartLightController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

/**
 * Colour bulb of the range before the mesh: a direct GATT connection, no product id, driven by
 * AwoxSmartLightController. The properties are the ones Device gives the model without a
 * descriptor.
 */
public class SML_c9 extends DeviceDescriptor {

    /**
     * Final, unlike the DIO1 model names, so the string returned by getModelName and written by
     * getNewDevice cannot be reassigned at run time.
     */
    public static final String MODEL_NAME = "SML_c9";

    /**
     * Only keys are declared here and no DeviceDescriptor flag is changed; the timer,
     * colour-sequence and disco keys set this model apart from the DIO1 light, which adds just
     * power_state and white_brightness.
     */
    public SML_c9() {
        properties.add("power_state");
        properties.add("timer_on_delay");
        properties.add("timer_off_delay");
        properties.add("timer_on_fade_duration");
        properties.add("timer_off_fade_duration");
        properties.add("light_mode");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("color_sequence_colors");
        properties.add("color_sequence_color_duration");
        properties.add("color_sequence_fade_duration");
        properties.add("set_disco_mode");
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
        return context.getString(R.string.smart_light_color);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_light);
    }

    @Override
    public DeviceController openController(Device device) {
        return new AwoxSmartLightController(device);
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
