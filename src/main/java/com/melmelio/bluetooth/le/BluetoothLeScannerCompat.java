/*
 * Wraps Bluetooth LE scanning in one process-wide instance, using BluetoothLeScanner on API 21 and
 * above and BluetoothAdapter.startLeScan on API 18 to 20, and does nothing below 18 or without an
 * adapter. Each platform callback turns results into ScanResultCompat and forwards them to the
 * caller's ScanCallbackCompat. Two maps keyed by that caller callback keep the platform callback
 * so stopScan can hand the same instance back to the platform.
 */
package com.melmelio.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLeScannerCompat {

	private static BluetoothLeScannerCompat sInstance = null;

	/**
	 * The adapter given on the first call is kept for good; later arguments are ignored.
	 */
	public static synchronized BluetoothLeScannerCompat getBluetoothLeScanner(BluetoothAdapter adapter) {
		if (null == sInstance) {
			sInstance = new BluetoothLeScannerCompat(adapter);
		}
		return sInstance;
	}

	private BluetoothAdapter mAdapter;

	private BluetoothLeScannerCompat(BluetoothAdapter adapter) {
		mAdapter = adapter;

		mScanCallback = new HashMap<ScanCallbackCompat, ScanCallback>();
		mLeScanCallback = new HashMap<ScanCallbackCompat, BluetoothAdapter.LeScanCallback>();


	}

	private Map<ScanCallbackCompat, ScanCallback> mScanCallback;
	private Map<ScanCallbackCompat, BluetoothAdapter.LeScanCallback> mLeScanCallback;

	public void startScan(final ScanCallbackCompat callback) {
		startScan(new ScanSettingsCompat.Builder().build(), callback);
	}

	public void startScan(final ScanSettingsCompat scanSettings, final ScanCallbackCompat callback) {
		if (null != mAdapter) {
			if (Build.VERSION.SDK_INT >= 21) { //LOLLIPOP
						BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
						// With no scanner available nothing is started or recorded.
						if (null != scanner) {
							// Removing then re-putting reuses an existing wrapper when the same
							// callback starts again, keeping one map entry per callback.
							ScanCallback scanLEallback = mScanCallback.remove(callback);

					if (null == scanLEallback) {

						scanLEallback = new ScanCallback() {
							@Override
							public void onScanResult(int callbackType, ScanResult result) {
								BluetoothDevice device = result.getDevice();
								// The raw record is null when the result carries no scan record.
								byte[] scanRecord = null == result.getScanRecord() ? null : result.getScanRecord().getBytes();
								int rssi = result.getRssi();
                                        callback.onScanResult(new ScanResultCompat(device, scanRecord, rssi));
							};
						};
					}
					mScanCallback.put(callback, scanLEallback);

					// Settings are never null here, because on API 21 and above the Builder always
					// builds a ScanSettings.
					scanner.startScan(awoxFilterList, scanSettings.getScanSettings(), scanLEallback);


				}
            } else if (Build.VERSION.SDK_INT >= 18) { //JELLY_BEAN_MR2
				BluetoothAdapter.LeScanCallback scanLEallback = mLeScanCallback.remove(callback);

				if (null == scanLEallback) {

					scanLEallback = new BluetoothAdapter.LeScanCallback() {

						@Override
						public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                   callback.onScanResult(new ScanResultCompat(device, scanRecord, rssi));

						}
					};
				}
				mLeScanCallback.put(callback, scanLEallback);
				mAdapter.startLeScan(scanLEallback);
			}
		}
	}

    List<ScanFilter> awoxFilterList;
    private ScanFilter awoxFilter;

    public void stopScan(ScanCallbackCompat callback) {
		if (null != mAdapter) {
			if (Build.VERSION.SDK_INT >= 21) { //LOLLIPOP
						BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
						if (null != scanner) {
							// Removing the entry makes a repeated stop, or a stop for an unknown
							// callback, a no-op.
							ScanCallback scanLEallback = mScanCallback.remove(callback);
					if (null != scanLEallback) {
						scanner.stopScan(scanLEallback);
					}

				}
			} else if (Build.VERSION.SDK_INT >= 18) { //JELLY_BEAN_MR2
				BluetoothAdapter.LeScanCallback scanLEallback = mLeScanCallback.remove(callback);

				if (null != scanLEallback) {
					mAdapter.stopLeScan(scanLEallback);
				}
			}
		}
	}
}
