/*
 * Repeats wifi scans on a java.util.Timer by having each run start a scan and then schedule a
 * fresh copy of itself. All copies share the first task, head, whose monitor guards the cancelled
 * flag and whose nextScanTask holds the pending copy. Cancelling any copy sets the flag on head,
 * so the chain stops at the next run. Scan results are not read here; they arrive through the wifi
 * scan broadcast.
 */
package com.melmelio.core.wifi;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.common.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiScanTask extends TimerTask {
    /**
     * Milliseconds between runs; it is read each time a copy is scheduled, so a change affects the
     * next copy scheduled.
     */
    public static int DELAY_BETWEEN_WIFI_SCAN = 5000;

    Activity context;
    WifiManager wifiManager;
    Timer taskTimer;
    TargetWifiFoundListener listener;
    WifiScanTask nextScanTask;
    /**
     * Copies get this overwritten with the first task, so every link in the chain reads and writes
     * one shared flag and pending-task slot.
     */
    private WifiScanTask head = this;
    private boolean cancelled;

    /**
     * Cancelling also cancels the pending copy, which the first task keeps in nextScanTask.
     */
    @Override
    public boolean cancel() {
        // Holding head's monitor makes setting the flag and the check in run exclusive: either run
        // sees the flag and schedules nothing, or its copy is already in head.nextScanTask when
        // cancel looks. Only head's nextScanTask is ever set, so the pending copy is cancelled
        // only when cancel is called on head.
        synchronized (head) {
            head.cancelled = true;
            if (nextScanTask != null) {
                nextScanTask.cancel();
            }
        }
        return super.cancel();
    }

    public WifiScanTask(Activity context, WifiManager wifiManager, Timer taskTimer,
            TargetWifiFoundListener listener) {
        this.context = context;
        this.wifiManager = wifiManager;
        this.taskTimer = taskTimer;
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.i(getClass().getName(), "run() wifiManager.startScan() ... ");
        wifiManager.startScan();
        // Chain the next scan so scanning repeats until cancelled
        synchronized (head) {
            // The check comes after startScan, so a run already under way still scans once but
            // schedules no successor.
            if (head.cancelled) {
                return;
            }
            // A TimerTask instance can be scheduled only once, so each repeat needs a new object;
            // storing it on head is what lets head's cancel reach it.
            head.nextScanTask = new WifiScanTask(context, wifiManager, taskTimer, listener);
            head.nextScanTask.head = head;
            taskTimer.schedule(head.nextScanTask, WifiScanTask.DELAY_BETWEEN_WIFI_SCAN);
        }
    }

    private void getScanResults(final List<ScanResult> scanResults) {
        if (scanResults.isEmpty()) {
            Log.i(getClass().getName(), "SCAN RESULTS IT'S EMPTY");
            return;
        }
        Log.i(getClass().getName(), "GOT SCAN RESULTS " + scanResults);

        for (ScanResult scanResult : scanResults) {
            Log.d(getClass().getName(), scanResult.SSID);
            if (InternetUtils.isAwoxDeviceAccessPoint(scanResult.SSID)) {
                Log.i(getClass().getName(),
                        "getScanResults() Found AwoX AP " + scanResult.SSID + " => onTargetFound()...");
                listener.onTargetFound(scanResult);
            }
        }

    }
}
