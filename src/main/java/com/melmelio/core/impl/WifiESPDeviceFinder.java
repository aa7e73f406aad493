/*
 * Contract for an object that can begin discovery of ESP devices over Wi-Fi.
 */
package com.melmelio.core.impl;

public interface WifiESPDeviceFinder {
    void startWifiESPDiscoveryProcess();
}
