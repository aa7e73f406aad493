/*
 * Manages Bluetooth LE GATT connections for many devices through one app-wide instance, which is
 * also the GATT callback for every connection opened by connect(). Controllers register as
 * callbacks, one per device, and receive every GATT event for all devices. Read, write and
 * notification requests are queued. The queue head is issued to its device's BluetoothGatt, and
 * each read, write or descriptor-write completion pops the head and issues the next. Service
 * discovery must have finished before queued operations can start, because an operation whose
 * service or characteristic is not found fails and is dropped.
 */
package com.melmelio.core.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.common.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Single GATT callback shared by every connection; it forwards each event to all registered
 * callbacks. Reads, writes and notification changes for all devices go through one FIFO queue. The
 * next queued operation starts only when the callback for the head arrives or its device is closed.
 */
@TargetApi(18)
public class BluetoothGattManager extends BluetoothGattCallback {

    /**
     * Suppresses the lint warning for a static field that holds a Context; getInstance only ever
     * stores the application context here.
     */
    @SuppressLint("StaticFieldLeak")
    private static BluetoothGattManager sInstance;

    /**
     * Descriptor written with ENABLE_ or DISABLE_NOTIFICATION_VALUE after
     * setCharacteristicNotification has changed the local setting.
     */
    private static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every registered callback gets the events of every connection and must check
     * gatt.getDevice() itself; registerCallback also requires implementations to be
     * DeviceController instances.
     */
    public interface Callback {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        void onServicesDiscovered(BluetoothGatt gatt, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Called from onDescriptorWrite, so it reports the outcome of both enabling and disabling
         * notifications.
         */
        void onCharacteristicNotification(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    /**
     * Guarded by its own monitor, which is separate from the instance lock that guards mQueue.
     */
    private final ArrayList<Callback> mCallbacks;

    private Context mContext;

    /**
     * One BluetoothGatt per device opened through connect(), removed again by close();
     * getBluetoothGatt scans it linearly.
     */
    private ArrayList<BluetoothGatt> mGatts;

    /**
     * Pending operations in FIFO order; the head is the one in flight and stays until its
     * completion callback, a failed start or close() removes it. Guarded by the instance lock.
     */
    private LinkedList<BluetoothGattOperation> mQueue;

    /**
     * Lazy creation without synchronization; the application context is stored so the singleton
     * keeps no shorter-lived Context alive.
     */
    public static BluetoothGattManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothGattManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private BluetoothGattManager(Context context) {
        mContext = context;

        // Create the callbacks structure
        mCallbacks = new ArrayList<>();

        mGatts = new ArrayList<>();

        mQueue = new LinkedList<>();
    }

    /**
     * The callback must be a DeviceController, or the cast throws ClassCastException. A registered
     * callback for an equal device is replaced, so each device keeps at most one callback; the
     * break stops iteration right after the list is modified.
     */
    public void registerCallback(Callback callback) {
        final DeviceController controllerToAdd = (DeviceController) callback;

        synchronized (mCallbacks) {
            for (Object aMCallbacks : mCallbacks) {
                final DeviceController controller = (DeviceController) aMCallbacks;
                if (controller.getDevice().equals(controllerToAdd.getDevice())) {
                    mCallbacks.remove(aMCallbacks);
                    break;
                }
            }
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Matches by device equality and returns null for devices never connected or already closed;
     * device must be non-null because equals is called on it.
     */
    public BluetoothGatt getBluetoothGatt(BluetoothDevice device) {
        BluetoothGatt gatt;
        for (int i = 0; i < mGatts.size(); i++) {
            gatt = mGatts.get(i);
            if (gatt != null) {
                if (device.equals(gatt.getDevice()))
                    return gatt;
            }
        }

        return null;
    }

    /**
     * Invokes a public no-argument method named refresh, found by reflection, on the device's
     * gatt. An unknown device (null gatt), a missing method or a failed call is logged and gives
     * false.
     */
    public boolean refreshDeviceCache(BluetoothDevice device) {
        try {
            final BluetoothGatt localBluetoothGatt = getBluetoothGatt(device);
            final Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(localBluetoothGatt);
            }
        } catch (Exception localException) {
            com.melmelio.smart.control.common.Log.e(this, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Returns false for a null device or when connectGatt gives null. An existing gatt is reused
     * through gatt.connect(); otherwise a new one is opened with autoConnect false and this
     * manager as callback. True only means the request was accepted; the outcome arrives in
     * onConnectionStateChange.
     */
    public boolean connect(BluetoothDevice device) {
        boolean ret = false;

        if (device == null) {
            Log.e(getClass().getName(), "connect() device is null ");
        } else {
            BluetoothManagerCompat.getAdapter(mContext).cancelDiscovery();
            BluetoothGatt gatt = getBluetoothGatt(device);
            if (gatt != null) {
                ret = gatt.connect();
            } else {
                gatt = device.connectGatt(mContext, false, this);
                if (gatt != null)
                    ret = mGatts.add(gatt);
            }
        }

        return ret;
    }

    /**
     * False when the device has no gatt, otherwise whether discovery started; results arrive in
     * onServicesDiscovered.
     */
    public boolean discoverServices(BluetoothDevice device) {
        final BluetoothGatt gatt = getBluetoothGatt(device);
        return gatt != null && gatt.discoverServices();
    }

    /**
     * Keeps the gatt in mGatts, so a later connect() reuses it through gatt.connect().
     */
    public void disconnect(BluetoothDevice device) {
        final BluetoothGatt gatt = getBluetoothGatt(device);
        if (gatt != null)
            gatt.disconnect();
    }

    /**
     * A closed gatt is removed from mGatts, so a later connect() opens a fresh one.
     */
    public void close(BluetoothDevice device) {
        BluetoothGatt gatt = getBluetoothGatt(device);

        if (gatt != null) {
            try {
                gatt.close();
                mGatts.remove(gatt);
                // Only this device's pending operations are dropped; if its operation was in
                // flight, the next waiting operation is started.
                synchronized (this) {
                    if (BluetoothGattOperation.removeDeviceOperations(mQueue, device)) {
                        performCharacteristic();
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean readCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid) {
        return readCharacteristic(device, serviceUuid, characteristicUuid, false);
    }

    /**
     * An operation equal to one already queued is rejected with false unless force is set. If
     * others are queued it is appended and true is returned. On an empty queue it starts at once
     * and the start result is returned; for example, a read of an unknown service is removed again
     * and gives false.
     */
    public synchronized boolean readCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, boolean force) {
        final BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid);

        if (!mQueue.contains(operation) || force) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }
        return false;
    }

    public boolean writeCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value) {
        return writeCharacteristic(device, serviceUuid, characteristicUuid, value, false);
    }

    /**
     * Same queueing rules as reads; the value is applied to the characteristic only when the
     * operation reaches the head.
     */
    public synchronized boolean writeCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value, boolean force) {
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, value);

        if (!mQueue.contains(operation) || force) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }
        return false;
    }

    public boolean setCharacteristicNotification(BluetoothDevice device, String serviceUuid, String characteristicUuid, boolean enable) {
        return setCharacteristicNotification(device, serviceUuid, characteristicUuid, enable, false);
    }

    /**
     * Both directions are queued like reads and writes, so the descriptor write waits its turn
     * behind other operations.
     */
    public synchronized boolean setCharacteristicNotification(BluetoothDevice device,
                                                 String serviceUuid,
                                                 String characteristicUuid,
                                                 boolean enable,
                                                 boolean force) {
        final int type;

        if (enable) {
            type = BluetoothGattOperation.ENABLE_NOTIFICATION;
        } else {
            type = BluetoothGattOperation.DISABLE_NOTIFICATION;
        }

        final BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, null, type);

        if (!mQueue.contains(operation) || force) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }

        return false;
    }

    /**
     * Only forwarded; the queue is untouched, so operations queued for a device that disconnects
     * stay until close().
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (mCallbacks) {
            for (Callback callback : mCallbacks)
                callback.onConnectionStateChange(gatt, status, newState);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (mCallbacks) {
            for (Callback callback : mCallbacks)
                callback.onServicesDiscovered(gatt, status);
        }
    }

    /**
     * The head is popped whatever device or characteristic this result belongs to, which is
     * correct only because one operation is in flight at a time.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (mCallbacks) {
            for (Callback callback : mCallbacks)
                callback.onCharacteristicRead(gatt, characteristic, status);
        }
        // The head is removed only after the callbacks have been notified, then the next operation
        // starts. The queue may already be empty here.
        synchronized (this) {
            try {
                mQueue.removeFirst();
            } catch (NoSuchElementException e) {

            }
            performCharacteristic();
        }
    }

    /**
     * Writes without response advance the queue the same way, only when this callback arrives.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (mCallbacks) {
            for (Callback callback : mCallbacks) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
        }
        synchronized (this) {
            try {
                mQueue.removeFirst();
            } catch (NoSuchElementException e) {

            }
            performCharacteristic();
        }
    }

    /**
     * Notifications are not replies to queued operations, so the queue does not advance.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (mCallbacks) {
            for (Callback callback : mCallbacks)
                callback.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /**
     * Any descriptor write completion is reported as onCharacteristicNotification and pops the
     * head, like a read or write result.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized (mCallbacks) {
            for (Callback callback : mCallbacks) {
                callback.onCharacteristicNotification(gatt, descriptor, status);
            }
        }
        synchronized (this) {
            try {
                mQueue.removeFirst();
            } catch (NoSuchElementException e) {

            }
            performCharacteristic();
        }
    }

    /**
     * Callers must hold the instance lock, and every caller here does. An empty queue makes
     * getFirst throw NoSuchElementException, which gives false.
     */
    private boolean performCharacteristic() {
        boolean performed = false;

        try {
            final BluetoothGattOperation operation = mQueue.getFirst();
            // For three listed characteristics the thread sleeps 30 or 50 ms before issuing. The
            // lock is still held, so enqueuing calls and other callbacks wait.
            if (operation.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1911")
                    || operation.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1914")
                    || operation.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1913")) {
                if (operation.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1913")) {
                    Thread.sleep(30);
                } else {
                    Thread.sleep(50);
                }
            }

            performed = performCharacteristic(operation);

            // A failed start drops the head and recurses until one starts or the queue is empty;
            // for example, [A with unknown service, B valid] removes A, starts B and returns true.
            if (!performed) {
                mQueue.removeFirst();
                performed = performCharacteristic();
            }
        } catch (NoSuchElementException e) {
            performed = false;
        } catch (Exception e) {
            performed = false;
        }

        return performed;
    }

    /**
     * False when the operation is null, the device has no gatt, or the service or characteristic
     * is not found (as before discovery). Otherwise the result is whether Android accepted the
     * request.
     */
    private synchronized boolean performCharacteristic(final BluetoothGattOperation operation) {
        BluetoothGatt gatt;
        BluetoothGattService service;
        BluetoothGattCharacteristic ch;
        boolean result = false;

        if ((operation != null) && ((gatt = getBluetoothGatt(operation.device)) != null)
                && ((service = gatt.getService(UUID.fromString(operation.serviceUuid))) != null)
                && ((ch = service.getCharacteristic(UUID.fromString(operation.characteristicUuid))) != null)) {
            if (operation.type == BluetoothGattOperation.WRITE_CHARACTERISTIC) {
                // One listed characteristic is written without response; all others use the
                // default acknowledged write type.
                if (operation.characteristicUuid.equals("00010203-0405-0607-0809-0a0b0c0d1913")) {
                    ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                } else {
                    ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
                ch.setValue(operation.value);
                result = gatt.writeCharacteristic(ch);
            } else if (operation.type == BluetoothGattOperation.READ_CHARACTERISTIC) {
                result = gatt.readCharacteristic(ch);
            } else if (operation.type == BluetoothGattOperation.ENABLE_NOTIFICATION) {
                // The local setting is changed first. The descriptor is written only if that
                // succeeds and the descriptor exists; otherwise the result stays false and the
                // caller drops the operation.
                if (gatt.setCharacteristicNotification(ch, true)) {
                    final BluetoothGattDescriptor d = ch.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
                    if (d != null) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        result = gatt.writeDescriptor(d);
                    }
                }
            } else if (operation.type == BluetoothGattOperation.DISABLE_NOTIFICATION) {
                // Mirrors the enable branch, writing DISABLE_NOTIFICATION_VALUE instead.
                if (gatt.setCharacteristicNotification(ch, false)) {
                    final BluetoothGattDescriptor d = ch.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
                    if (d != null) {
                        d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        result = gatt.writeDescriptor(d);
                    }
                }
            }
        }

        return result;
    }
}
