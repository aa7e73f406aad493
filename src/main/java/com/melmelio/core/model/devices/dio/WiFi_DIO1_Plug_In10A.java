package com.melmelio.core.model.devices.dio;

/**
 * DiO Wi-Fi indoor plug, 10 A, Schuko socket (see Wifi_DIO1_Plug).
 */
public class WiFi_DIO1_Plug_In10A extends Wifi_DIO1_Plug {

    public static String MODEL_NAME = "Plug-WIFI-DIO1-In10A";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
