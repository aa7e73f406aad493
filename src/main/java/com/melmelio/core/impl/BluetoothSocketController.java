/*
 * Socket-based transport for controllers: connectInternal creates one BluetoothSocketManager for
 * the device, registers this as its listener and connects, while disconnectInternal unregisters,
 * closes and nulls it so the next connect builds a fresh one. Socket connect and disconnect events
 * for mBluetoothDevice are forwarded to the base onConnected and onDisconnected(-1); events for
 * other remote devices are ignored.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothSocket;

import com.melmelio.core.bluetooth.BluetoothSocketCharacteristic;
import com.melmelio.core.bluetooth.BluetoothSocketManager;
import com.melmelio.core.model.Device;

import java.io.IOException;

abstract class BluetoothSocketController extends BluetoothDeviceController implements BluetoothSocketManager.BluetoothSocketListener {

	BluetoothSocketManager mBluetoothSocketManager;

	BluetoothSocketController(Device device) {
		super(device);
	}

	@Override
	public void connectInternal() {
		// A non-null manager means a connection is already under way or open, so a second call
		// does nothing.
		if (mBluetoothSocketManager != null) {
			return;
		}
		try {
			mBluetoothSocketManager = new BluetoothSocketManager(mContext, mBluetoothDevice);
			mBluetoothSocketManager.registerBluetoothSocketListener(this);
			mBluetoothSocketManager.connect();
		} catch (IOException e) {
			onDisconnected(-1);
		}
	}

	@Override
	public void disconnectInternal() {
		if (mBluetoothSocketManager != null) {
			mBluetoothSocketManager.unregisterBluetoothSocketListener(this);
			mBluetoothSocketManager.close();
			mBluetoothSocketManager = null;
		}
	}

	@Override
	public void onConnected(BluetoothSocket bluetoothSocket) {
		if (!mBluetoothDevice.equals(bluetoothSocket.getRemoteDevice())) {
			return;
		}
		onConnected();
	}

	@Override
	public void onCharacteristicRead(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic characteristic) {

	}

	@Override
	public void onCharacteristicWrite(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic characteristic) {

	}

	@Override
	public void onDisconnected(BluetoothSocket bluetoothSocket) {
		if (!mBluetoothDevice.equals(bluetoothSocket.getRemoteDevice())) {
			return;
		}
		onDisconnected(-1);
	}
}
