/*
 * Keeps everything from Wifi_DIO1_Plug except the icon, cover and model name; the FR sub-models
 * extend it to inherit those drawables.
 */
package com.melmelio.core.model.devices.dio;

import com.melmelio.core.R;

/**
 * DiO Wi-Fi plug with a French socket (see Wifi_DIO1_Plug).
 */
public class WiFi_DIO1_Plug_FR extends Wifi_DIO1_Plug {

    public static String MODEL_NAME = "Plug-WIFI-DIO1-FR";

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_plug;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_plug;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
