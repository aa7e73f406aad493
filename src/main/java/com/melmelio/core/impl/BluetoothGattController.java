/*
 * Runs a GATT connection through the AwoXGattManager in a fixed order: connectInternal registers
 * this controller as the callback and starts the connection, onConnectionStateChange starts
 * service discovery guarded by a watchdog on a main-looper handler, and onServicesDiscovered
 * cancels the watchdog and reports onConnected or tears down. Each failure branch in these
 * callbacks, and the watchdog, calls disconnectInternal before onDisconnected. The characteristic
 * callbacks are empty here.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.AwoXGattManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;

@SuppressWarnings({"MissingPermission", "unused"})
public abstract class BluetoothGattController extends BluetoothDeviceController implements AwoXGattManager.Callback {
	public static final int GATT_CONN_TIMEOUT = 8;

	// Watchdog delays in milliseconds from a successful connection until services must be
	// discovered; mesh devices get 8000 instead of 20000.
	private static final int DISCOVERED_TIMEOUT = 20000;//20sec
	private static final int MESH_TIMEOUT = 8000;

	protected AwoXGattManager mAwoXGattManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// Fires on the main looper if discovery has not finished within the delay, disconnecting and
	// reporting status -1; a later connected or discovered callback removes it first.
	private Runnable disconnectOnTimeout = new Runnable() {
		@Override
		public void run() {
			Log.e("BluetoothGattController", "Failed to discover service !!!!! hardwareAddress = " + mBluetoothDevice.getAddress());
			disconnectInternal();
			onDisconnected(-1);
		}
	};

	protected BluetoothGattController(Device device) {
		super(device);
	}

	@Override
	public synchronized void connectInternal() {
		// The callback is registered before connect so the first state change reaches
		// onConnectionStateChange.
		mAwoXGattManager = AwoXGattManager.getInstance(mContext);
		// Register callback.
		mAwoXGattManager.registerCallback(this);
		// Try to connect.
		if (!mAwoXGattManager.connect(mBluetoothDevice)) {
			// A false return is treated as a failed start: the manager's handle for this device is
			// closed and disconnected, and no onDisconnected is reported from here.
			Log.e(getClass().getName(), "connectInternal()  bluetoothGattManager.connect() returned false => possible DeadObjectException : " + mBluetoothDevice);
			mAwoXGattManager.close(mBluetoothDevice);
			mAwoXGattManager.disconnect(mBluetoothDevice);
		}
	}


	@Override
	public synchronized void disconnectInternal() {

		// Sets mConnected false but does not report onDisconnected; each caller in this class
		// follows it with onDisconnected itself.
		if (mAwoXGattManager != null && mBluetoothDevice != null) {
			if (DeviceScanner.getInstance().getBleScanner() != null) {
				DeviceScanner.getInstance().getBleScanner().removeScanFromMap(mBluetoothDevice.getAddress());
			}
			mAwoXGattManager.disconnect(mBluetoothDevice);
			mConnected = false;
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
		// do nothing
	}

	@Override
	public void onCharacteristicNotification(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
		// do nothing
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
		// do nothing
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
		// do nothing
	}

	@Override
	public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
		if (null != mBluetoothDevice && bluetoothGatt.getDevice().equals(mBluetoothDevice)) {
			// On a successful connection any watchdog still pending from an earlier attempt is
			// cleared first, so only the new one can fire.
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				// We are connected successfully to the GATT server.
				// Discover services.
				mHandler.removeCallbacksAndMessages(null);
				int timeOut = DISCOVERED_TIMEOUT;
				if (DeviceUtils.isMeshDevice(mDevice))
					timeOut = MESH_TIMEOUT;
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The watchdog is posted before discovery starts, so its delay covers the whole
				// discovery; the failure branches below, including status 22, share the same
				// disconnect-then-report path.
				mHandler.postDelayed(disconnectOnTimeout, timeOut);
				if (mAwoXGattManager == null) return;
				mAwoXGattManager.discoverServices(mBluetoothDevice);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				// BluetoothGatt.STATE_DISCONNECTED
				onDisconnected(status);
			} else if (status == GATT_CONN_TIMEOUT) {
				Log.e("BluetoothGattController", "GATT_CONN_TIMEOUT ! hardwareAddress = " + mBluetoothDevice.getAddress());
				disconnectInternal();
				onDisconnected(status);
			} else if (status == 22) {
				// GATT_CONN_TERMINATE_LOCAL_HOST
				Log.e("BluetoothGattController", "onConnectionStateChange() status = GATT_CONN_TERMINATE_LOCAL_HOST !");
				disconnectInternal();
				onDisconnected(status);
			} else {
				disconnectInternal();
				onDisconnected(status);
			}
			// Runs after whichever branch above, so any transition to disconnected also closes the
			// manager's GATT handle for this device, whatever the status.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mAwoXGattManager.close(mBluetoothDevice);
			}
		} else {
			Log.e(this, "onConnectionStateChange() mBluetoothDevice (" + (mBluetoothDevice != null ? mBluetoothDevice.getAddress() : null) + ") NOT EQUALS gatt.getDevice() (" + bluetoothGatt.getDevice() + ")");
		}
	}

	// Closes a GATT handle left over from a previous attempt before a new connection is made.
	@Override
	protected void prepareConnect() {
		if (mAwoXGattManager != null && mBluetoothDevice != null) {
			mAwoXGattManager.close(mBluetoothDevice);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
		// A null device is first resolved from the model's BLE address so the equality check below
		// can match.
		if (mBluetoothDevice == null) {
			updateBluetoothDevice();
		}
		if (!bluetoothGatt.getDevice().equals(mBluetoothDevice)) return;
		// Services discovered.
		// Remove all handler.
		mHandler.removeCallbacksAndMessages(null);
		if (status == BluetoothGatt.GATT_SUCCESS) {
			onConnected();
		} else {
			disconnectInternal();
			onDisconnected(status);
		}
	}

	public void updateBluetoothDevice() {
		if (getDevice().getBleAddress() == null) {
			Log.e(getClass().getName(), "updateBluetoothDevice() BLE address is null  current mBluetoothDevice :" + mBluetoothDevice);
			return;
		}
		// Re-resolves through the adapter only when no device is held or the model's BLE address
		// has changed; otherwise the existing instance is kept.
		if (mBluetoothDevice == null || !mBluetoothDevice.getAddress().equals(getDevice().getBleAddress())) {
			final BluetoothAdapter bluetoothAdapter = BluetoothManagerCompat.getAdapter(mContext);
			BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(getDevice().getBleAddress());
			setBluetoothDevice(bluetoothDevice);
		}
	}

	/**
	 * Requests a high priority connection from the remote device, if a GATT connection exists.
	 *
	 * @see BluetoothGatt#CONNECTION_PRIORITY_HIGH
	 */
	public void requestConnectionPriorityHigh() {
		if (mAwoXGattManager != null) {
			BluetoothGatt bluetoothGatt = mAwoXGattManager.getBluetoothGatt(getBluetoothDevice());
			if (bluetoothGatt != null) {
				bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
			}
		}
	}

	// Switches back to balanced priority; does nothing without a manager or an open GATT for this
	// device.
	public void resetConnectionPriority() {
		if (mAwoXGattManager != null) {
			BluetoothGatt bluetoothGatt = mAwoXGattManager.getBluetoothGatt(getBluetoothDevice());
			if (bluetoothGatt != null) {
				bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
			}
		}
	}
}
