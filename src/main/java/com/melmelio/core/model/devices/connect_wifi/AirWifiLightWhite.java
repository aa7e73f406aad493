/*
 * Descriptor for a white Wi-Fi light, model SMLw-w9w, built on Actuator, so it is controlled
 * through a BluefiController and creates BluefiDevice instances. On top of Actuator's properties
 * it adds only white brightness, white temperature and scenes, plus a legacy product id.
 */
package com.melmelio.core.model.devices.connect_wifi;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class AirWifiLightWhite extends Actuator {
    public static final String MODEL_NAME = "SMLw-w9w";

    public static final String LEGACY_PRODUCT_ID = "0x0440";

    public AirWifiLightWhite() {
        this.doRequireInternetAccess = true;
        properties.add("power_state");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("scenes");
    }

    /**
     * Shares ActuatorBulb's display name, icon and cover, so only MODEL_NAME and LEGACY_PRODUCT_ID
     * differ from the colour bulbs.
     */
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
