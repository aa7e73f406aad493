/*
 * Receives scan hits; the instance also identifies the scan to stop.
 */
package com.melmelio.bluetooth.le;

public abstract class ScanCallbackCompat {



	public abstract void onScanResult(ScanResultCompat result);

}
