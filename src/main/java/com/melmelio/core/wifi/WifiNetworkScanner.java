/*
 * Receives wifi broadcasts, reads the scan results the manager holds, and hands the listener the
 * first result whose SSID begins with the listener's prefix. A listener that needs every matching
 * network, not only the first in the list, will not get them from this receiver.
 */
package com.melmelio.core.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.melmelio.smart.control.common.Log;

import java.util.List;

/**
 * Broadcast receiver for wifi scan results. Notifies the listener of the first
 * network whose SSID starts with the target prefix.
 */
public class WifiNetworkScanner extends BroadcastReceiver {
    // the wifi manager
    WifiManager wifiManager;
    /**
     * Supplies the prefix and receives the match; it must be non-null, since every result
     * dereferences it.
     */
    TargetWifiFoundListener listener;

    public WifiNetworkScanner(WifiManager wifiManager, TargetWifiFoundListener listener) {
        this.wifiManager = wifiManager;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions this receiver may be registered for are ignored.
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            List<ScanResult> results = wifiManager.getScanResults();
            for (ScanResult result : results) {
                Log.d(getClass().getName(), "Wifi found : " + result.SSID + " " + result.capabilities);
                // The prefix is asked of the listener again for each result rather than read once
                // per broadcast.
                if (result.SSID.startsWith(listener.getTargetSSIDPrefix())) {
                    listener.onTargetFound(result);
                    // Returning ends the loop, so at most one match is reported per broadcast even
                    // when several SSIDs share the prefix.
                    return;
                }
            }
        }
    }

}
