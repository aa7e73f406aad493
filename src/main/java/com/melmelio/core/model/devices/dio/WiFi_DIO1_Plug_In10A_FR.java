package com.melmelio.core.model.devices.dio;

/**
 * DiO Wi-Fi indoor plug, 10 A, French socket (see Wifi_DIO1_Plug).
 */
public class WiFi_DIO1_Plug_In10A_FR extends WiFi_DIO1_Plug_FR {

    public static String MODEL_NAME = "Plug-WIFI-DIO1-In10A-FR";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
