package com.melmelio.core.model.devices.dio;

/**
 * DiO Wi-Fi plug with a Schuko (CE) socket (see Wifi_DIO1_Plug).
 */
public class WiFi_DIO1_Plug_CE extends Wifi_DIO1_Plug {

    public static String MODEL_NAME = "Plug-WIFI-DIO1-CE";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
