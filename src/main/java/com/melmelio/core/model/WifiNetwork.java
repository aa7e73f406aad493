/*
 * Holds a Wi-Fi network's SSID, authentication string and signal strength, with equality and
 * hashing based on the SSID alone.
 */
package com.melmelio.core.model;

public class WifiNetwork {

    public static String OPEN_AUTH_STRING = "open";

    String auth;
    int RSSI;
    public String         SSID;

    public WifiNetwork(String ssid, String auth, int rssi) {
        SSID = ssid;
        this.auth = auth;
        // Stores the magnitude, so an RSSI of -67 is kept as 67.
        RSSI = Math.abs(rssi);
    }

    /**
     * Exact, case-sensitive match against the shared open marker.
     */
    public boolean isOpen() { return auth.equals(OPEN_AUTH_STRING); }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof WifiNetwork)) return false;
        String otherSSID = ((WifiNetwork) other).SSID;
        // Auth and RSSI are ignored, so two entries with the same SSID but different signal
        // strengths are equal.
        return SSID == null ? otherSSID == null : SSID.equals(otherSSID);
    }

    @Override
    public int hashCode() {
        return SSID.hashCode();
    }

    public String getSSID() {
        return SSID;
    }

    public String getAuth() {
        return auth;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setSSID(String ssid) { SSID = ssid; }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }
}
