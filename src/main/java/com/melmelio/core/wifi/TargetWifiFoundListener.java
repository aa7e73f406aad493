/*
 * Callback pair for wifi scanning: the SSID prefix to match, and where a match goes.
 */
package com.melmelio.core.wifi;

import android.net.wifi.ScanResult;

public interface TargetWifiFoundListener {
    void onTargetFound(ScanResult result);

    String getTargetSSIDPrefix();
}
