/*
 * Describes the placeholder entry for DiO products. Unlike DIO1_Light_White and DIO1_Plug it sets
 * only the DIO1 and mock flags and adds no property keys, and both name getters return the same
 * add-product string. It still opens a DIO1Controller and creates Devices named with MODEL_NAME
 * like the other DIO1 descriptors.
 */
package com.melmelio.core.model.devices.dio;

import android.content.Context;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

/**
 * Placeholder listed by the scanner while a DiO bridge is connected: choosing it starts the
 * wizard in which the user picks the DiO product to pair (DiO1DeviceAddFragment).
 */
public class DIO1_Mock_Device extends DeviceDescriptor {

    public static String MODEL_NAME = "Mock-DIO1";

    /**
     * No bridge, gateway or internet flag is set here and the properties collection is left
     * untouched.
     */
    public DIO1_Mock_Device() {
        isDIO1Device = true;
        isMockDiO1Device = true;
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_chacon_dio_switch;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_chacon_dio_switch;
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.add_dio1_product);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.add_dio1_product);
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
