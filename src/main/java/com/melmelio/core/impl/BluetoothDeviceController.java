/*
 * Resolves the device model's BLE address to an Android BluetoothDevice through the default
 * adapter, and keeps it together with its hardware address bytes in reverse order for subclasses
 * and callers.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.HardwareUtils;

public abstract class BluetoothDeviceController extends DeviceController {

	protected BluetoothDevice mBluetoothDevice;
	/**
	 * Recomputed only when a non-null device is set, so setting null leaves the previous address
	 * bytes in place.
	 */
	byte[] reversedHardwareAddress;

	BluetoothDeviceController(Device device) {
		super(device);
		final BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(SingletonApplication.INSTANCE.getApplicationContext());
		if (device.getBleAddress() != null && adapter != null) {
			setBluetoothDevice(adapter.getRemoteDevice(device.getBleAddress()));
		} else {
			setBluetoothDevice(null);
		}
	}

	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}

	/**
	 * True only when the resolved device's address equals the model's BLE address;
	 * mBluetoothDevice must be non-null here.
	 */
	public boolean isDirectConnection() {
		return mBluetoothDevice.getAddress().equals(getDevice().getBleAddress());
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		mBluetoothDevice = bluetoothDevice;
		if (mBluetoothDevice != null) {
			reversedHardwareAddress = ByteUtils.reverse(HardwareUtils.getAddress(mBluetoothDevice.getAddress()));
		}
	}

	public byte[] getReversedHardwareAddress() {
		return reversedHardwareAddress;
	}
}
