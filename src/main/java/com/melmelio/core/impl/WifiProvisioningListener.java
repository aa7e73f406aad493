/*
 * Callbacks a Wi-Fi provisioning flow uses to report rescue-mode setup, the network list, joining
 * a network, step progress, reachability, errors, the end of access point scanning and the start
 * and end of discovery.
 */
package com.melmelio.core.impl;

public interface WifiProvisioningListener {
    void initRescueMode(String aiplaySsid, String secureKey);
    void onWifiListUpdated();
    void onWifiNetworkInfosRequested();
    void onConnectionToWifiNetwork(String networkSsid, String secureKey);
    void onWifiProvisioningError(String error);
    void onCurrentStepUpdate(int currentStep);
    void onDeviceReachable();
    void onStopScanningWifiAPS();

    void discoveryStarted();
    void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS discoveryStatus, String errorMessage);
}
