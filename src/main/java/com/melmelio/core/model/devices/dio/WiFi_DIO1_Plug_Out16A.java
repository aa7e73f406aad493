package com.melmelio.core.model.devices.dio;

/**
 * DiO Wi-Fi outdoor plug, 16 A, Schuko socket (see Wifi_DIO1_Plug).
 */
public class WiFi_DIO1_Plug_Out16A extends Wifi_DIO1_Plug {

    public static String MODEL_NAME = "Plug-WIFI-DIO1-Out16A";

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
