package com.melmelio.bluetooth.le;

import android.bluetooth.BluetoothDevice;

/**
 * One scan hit as handed to ScanCallbackCompat, whichever scanner path produced it.
 */
public class ScanResultCompat {

	private final BluetoothDevice mDevice;
	private final byte[] mScanRecord;
	private final int mRssi;

	/**
	 * Keeps the caller's array as is; no copy is made. The scan record may be null.
	 */
	public ScanResultCompat(BluetoothDevice device, byte[] scanRecord, int rssi) {
		mDevice = device;
		mScanRecord = scanRecord;
		mRssi = rssi;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public byte[] getScanRecord() {
		return mScanRecord;
	}

	public int getRssi() {
		return mRssi;
	}
}
