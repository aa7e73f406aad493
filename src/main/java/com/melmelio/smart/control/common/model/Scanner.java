package com.melmelio.smart.control.common.model;

/**
 * A source of scanned items. DeviceScanner holds one per kind (e.g. "BLE_SCANNER",
 * "GATEWARE_SCANNER") and starts and stops them by name; each hands what it finds to onScan.
 *
 * @param <T> the kind of item found
 */
public interface Scanner<T> {

    /**
     * @return true if scanning started
     */
    boolean startScan();

    /**
     * @return true if scanning stopped
     */
    boolean stopScan();

    /**
     * Whether the scan keeps running (restarting when needed) until stopScan.
     */
    void setKeepScanning(boolean keepScanning);

    void onScan(T item);
}
