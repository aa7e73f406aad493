/*
 * Holds the raw scan record bytes and returns that same array.
 */
package com.melmelio.bluetooth.le;

public class ScanRecordCompat {

	private final byte[] mBytes;

	ScanRecordCompat(byte[] bytes) {
		mBytes = bytes;
	}

	public byte[] getBytes() {
		return mBytes;
	}
}
