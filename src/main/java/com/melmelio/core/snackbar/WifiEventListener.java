package com.melmelio.core.snackbar;

/**
 * Wifi state callbacks; WifiBroadcastListener only ever invokes onWifiDisconnected.
 */
public interface WifiEventListener {

    /**
     * Called when the user connects to an AWOX device accesspoint
     * @param ssid the ssid of the device accesspoint
     */
    void onConnectionToAwoxAccessPoint(String ssid);

    /**
     * called when the user connects to a wifi network
     */
    void onConnectionToWifi(String ssid);

    /**
     * called when the user loses wifi connection
     */
    void onWifiDisconnected();
}
