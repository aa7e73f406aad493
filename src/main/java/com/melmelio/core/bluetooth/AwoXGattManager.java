/*
 * Keeps one BluetoothGatt per device in mGatts, opened or reused by connect() with this object as
 * its callback, and looked up by device for every later call. Enqueue methods send an operation at
 * once only when the queue was empty; otherwise they just append it. Each read, write or
 * descriptor-write completion pops the head and sends the next head. performCharacteristic() drops
 * any head that cannot be sent and moves on to the next. Every touch of mQueue happens under this
 * object's monitor. Writes to the OTA characteristics can be throttled with a sleep or switched to
 * write-without-response.
 */
package com.melmelio.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.ProtocolTelink;
import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.smart.control.common.Log;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Single BluetoothGattCallback shared by every connection. Events go to the Callback registered
 * under the device's BLE address. Reads, writes and notification changes for all devices pass
 * through one FIFO queue: the head is the operation in flight and is removed when its
 * completion event arrives or its device disconnects or is closed, so the queue code keeps at
 * most one outstanding.
 */
public class AwoXGattManager extends BluetoothGattCallback {
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_ or
     * DISABLE_NOTIFICATION_VALUE to it switches the peripheral's notifications on or off.
     */
    private final static UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created by the first getInstance() call and returned by every later one.
     */
    private static AwoXGattManager sInstance;

    private Context mContext;
    /**
     * One Callback per address string; registering again for the same address replaces the earlier
     * entry.
     */
    private final ConcurrentHashMap<String, Callback> callbacksByBLEAddress;
    /**
     * getBluetoothGatt() scans this list while connect() and close() change it, and the
     * copy-on-write list lets both happen from different threads without a lock.
     */
    private CopyOnWriteArrayList<BluetoothGatt> mGatts;
    /**
     * Head is the operation in flight; the rest wait. Read and changed only inside synchronized
     * methods or synchronized (this) blocks.
     */
    private LinkedList<BluetoothGattOperation> mQueue;

    /**
     * When true, writes to either OTA characteristic use WRITE_TYPE_NO_RESPONSE; all other writes
     * always use WRITE_TYPE_DEFAULT.
     */
    boolean isFastOTAMode = false;
    /**
     * Milliseconds slept before sending any queued operation on the Telink OTA characteristic; 0
     * or less means no sleep.
     */
    long sleepDelayOTAWrite = 0;

    private AwoXGattManager(Context context) {
        this.mContext = context;
        callbacksByBLEAddress = new ConcurrentHashMap<>();
        mGatts = new CopyOnWriteArrayList<>();
        mQueue = new LinkedList<>();
    }

    /**
     * Only the first call's context is used, and only its application context is kept, so the
     * singleton does not hold an Activity; later arguments are ignored.
     */
    public static AwoXGattManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AwoXGattManager(context.getApplicationContext());
        }
        return sInstance;
    }


    /**
     * The callback must also be a DeviceController, or the cast throws ClassCastException. A
     * device with no BLE address is only logged and gets no events.
     */
    public void registerCallback(AwoXGattManager.Callback callback) {
        DeviceController controller = (DeviceController) callback;
        if (controller.getDevice().getBleAddress() == null) {
            Log.e(getClass().getName(), "registerCallback() BLE address is null => Cannot register callback for device " + controller.getDevice());
            return;
        }
        callbacksByBLEAddress.put(controller.getDevice().getBleAddress(), callback);
    }

    /**
     * Removes whatever callback is stored under the device's address, even if a different callback
     * registered it.
     */
    public void unregisterCallback(AwoXGattManager.Callback callback) {
        DeviceController controller = (DeviceController) callback;
        if (controller.getDevice().getBleAddress() == null) {
            Log.w(getClass().getName(), "unregisterCallback() BLE address is null for " + controller.getDevice());
            return;
        }
        callbacksByBLEAddress.remove(controller.getDevice().getBleAddress());
    }

    /**
     * Linear scan that returns the first entry whose device equals the argument. Returns null for
     * a device never connected through connect() or already closed.
     */
    public BluetoothGatt getBluetoothGatt(BluetoothDevice device) {
        if (device == null) {
            Log.e(this, "getBluetoothGatt() device parameter is null !");
            return null;
        }

        for (int i = 0; i < mGatts.size(); i++) {
            BluetoothGatt gatt = mGatts.get(i);
            if (gatt != null && device.equals(gatt.getDevice())) {
                return gatt;
            }
        }

        return null;
    }

    /**
     * Clears the GATT cache of the device through the hidden BluetoothGatt.refresh() method.
     */
    public boolean refreshDeviceCache(BluetoothDevice device) {
        // With no known gatt, bluetoothGatt is null and getClass() throws a NullPointerException,
        // which is caught, so the method returns false. refresh() is looked up by reflection at
        // run time.
        try {
            BluetoothGatt bluetoothGatt = getBluetoothGatt(device);
            Method method = bluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (method != null) {
                boolean result = ((Boolean) method.invoke(bluetoothGatt, new Object[0])).booleanValue();
                return result;
            }
        } catch (Exception e) {
            Log.e(this, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * true means the request was issued, not that the link is up. A known gatt is reconnected in
     * place. Otherwise a new gatt is stored in mGatts so that queued operations and later calls
     * can find it.
     */
    public boolean connect(BluetoothDevice device) {
        if (device == null) {
            Log.e(this.getClass().getName(), "connect() device is null ");
            return false;
        }

        // stop discovery before connecting
        BluetoothManagerCompat.getAdapter(mContext).cancelDiscovery();

        BluetoothGatt gatt = getBluetoothGatt(device);

        if (gatt != null) {
            return gatt.connect();
        } else {
            // Connect to GATT server
            /*
             * The connection will be established asynchronously and notified via onConnectionStateChange(BluetoothGatt, int, int).
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // TRANSPORT_LE asks for an LE link on API 23+. autoConnect false makes a direct
                // connection attempt.
                gatt = device.connectGatt(mContext, false, this, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(mContext, false, this);
            }

            if (gatt != null) {
                return mGatts.add(gatt);
            } else {
                return false;
            }
        }
    }

    /**
     * false when the device has no gatt or Android refuses the request; results arrive through
     * onServicesDiscovered().
     */
    public boolean discoverServices(BluetoothDevice device) {
        BluetoothGatt gatt = getBluetoothGatt(device);
        return (gatt != null && gatt.discoverServices());
    }


    /**
     * The gatt stays in mGatts so connect() can reuse it. The queue head is dropped later, when
     * the STATE_DISCONNECTED event arrives.
     */
    public void disconnect(BluetoothDevice device) {
        BluetoothGatt gatt = getBluetoothGatt(device);
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * After close, the gatt is gone from mGatts, and the next connect() call creates a new one.
     */
    public void close(BluetoothDevice device) {
        BluetoothGatt gatt = getBluetoothGatt(device);
        if (gatt != null) {
            try {
                gatt.close();
                mGatts.remove(gatt);
                // Only this device's pending operations are dropped; if its operation was in
                // flight, the next waiting operation is sent.
                synchronized (this) {
                    if (BluetoothGattOperation.removeDeviceOperations(mQueue, device)) {
                        performCharacteristic();
                    }
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
                return;
            }
        }
    }



    /**
     * Passes isCancellable false, so a read equal to one already queued is refused.
     */
    public boolean readCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid) {
        return readCharacteristic(device, serviceUuid, characteristicUuid, false);
    }

    /**
     * An operation equal to a queued one (same device, UUIDs, value and type) is refused with
     * false unless isCancellable is true. Example: with an empty queue, read R is added and sent
     * at once. With queue [R], a different read S is appended, true is returned, and S is sent
     * when onCharacteristicRead() pops R.
     */
    @Deprecated // consider using UUID version
    public synchronized boolean readCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, boolean isCancellable) {
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid);

        if (!mQueue.contains(operation) || isCancellable) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else {
                // If sending fails, performCharacteristic() removes the operation again. With
                // [operation] the only entry, the result is false and nothing stays queued.
                if (mQueue.add(operation))
                    return performCharacteristic();
            }
        }
        return false;

    }
    /**
     * Same queuing rules as the String overload; the UUIDs are used as given, with no parsing.
     */
    public synchronized boolean readCharacteristic(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean isCancellable) {
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid);
        if (!mQueue.contains(operation) || isCancellable) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else {
                if (mQueue.add(operation))
                    return performCharacteristic();
            }
        }
        return false;
    }
    /**
     * Passes isCancelable false, so an identical pending write is refused.
     */
    @Deprecated // consider using UUID version
    public boolean writeCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value) {
        return writeCharacteristic(device, serviceUuid, characteristicUuid, value, false);
    }

    /**
     * value is compared by content. Two writes of {1,2} to the same characteristic count as
     * duplicates, while {1,2} and {1,3} are both queued.
     */
    @Deprecated // consider using UUID version
    public synchronized boolean writeCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value, boolean isCancelable) {
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, value);

        if (!mQueue.contains(operation) || isCancelable) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else {
                if (mQueue.add(operation))
                    return performCharacteristic();
            }
        }
        return false;

    }
    /**
     * Same rules as the String overload. The array is held by reference until the write is sent.
     */
    public synchronized boolean writeCharacteristic(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, boolean isCancelable) {
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, value);

        if (!mQueue.contains(operation) || isCancelable) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else {
                if (mQueue.add(operation))
                    return performCharacteristic();
            }
        }
        return false;

    }

    /**
     * Delegates with isCancelable false.
     */
    @Deprecated
    public boolean setCharacteristicNotification(BluetoothDevice device, String serviceUuid, String characteristicUuid, boolean enabled) {
        return setCharacteristicNotification(device, serviceUuid, characteristicUuid, enabled, false);
    }
    /**
     * Delegates with isCancelable false.
     */
    public boolean setCharacteristicNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean enable) {
        return setCharacteristicNotification(device, serviceUuid, characteristicUuid, enable, false);
    }
    /**
     * Enable and disable have different types, so both can sit in the queue for one
     * characteristic; only a repeat of the same request is refused.
     */
    @Deprecated
    public synchronized boolean setCharacteristicNotification(BluetoothDevice device, String serviceUuid, String characteristicUuid, boolean enabled, boolean isCancelable) {
        int type = enabled ? BluetoothGattOperation.ENABLE_NOTIFICATION : BluetoothGattOperation.DISABLE_NOTIFICATION;

        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, null, type);

        if (!mQueue.contains(operation) || isCancelable) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else {
                if (mQueue.add(operation))
                    return performCharacteristic();
            }
        }
        return false;

    }
    /**
     * Same queuing rules as the other enqueue methods, with a null value and the type taken from
     * enabled.
     */
    public synchronized boolean setCharacteristicNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean enabled, boolean isCancelable) {
        int type = enabled ? BluetoothGattOperation.ENABLE_NOTIFICATION : BluetoothGattOperation.DISABLE_NOTIFICATION;

        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, null, type);

        if (!mQueue.contains(operation) || isCancelable) {
            if (!mQueue.isEmpty()) {
                return mQueue.add(operation);
            } else {
                if (mQueue.add(operation))
                    return performCharacteristic();
            }
        }
        return false;

    }
    // ------- methods called when Bluetooth GATT services returns events ---------------------------------------------------------

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A disconnect drops this device's in-flight operation, whose completion will not arrive.
        Callback callback = callbacksByBLEAddress.get(gatt.getDevice().getAddress());
        if (callback != null) {
            callback.onConnectionStateChange(gatt, status, newState);
        } else {
            Log.e(this.getClass().getName(), "onConnectionStateChange() callback not found for device " + gatt.getDevice());
        }
        // Only the head is removed, and only when it belongs to this device. That device's
        // operations further back stay queued until close() purges them or their send fails.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            synchronized (this) {
                if (!mQueue.isEmpty() && gatt.getDevice().equals(mQueue.getFirst().device)) {
                    mQueue.removeFirst();
                    // The new head may target any device.
                    performCharacteristic();
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Forwarded only; discovery is not a queued operation, so the queue is left as it is.
        Callback callback = callbacksByBLEAddress.get(gatt.getDevice().getAddress());
        if (callback != null) {
            callback.onServicesDiscovered(gatt, status);
        } else {
            Log.e(this.getClass().getName(), "onServicesDiscovered() callback not found for device " + gatt);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Callback callback = callbacksByBLEAddress.get(gatt.getDevice().getAddress());
        if (callback != null) {
            callback.onCharacteristicRead(gatt, characteristic, status);
        } else {
            Log.e(this.getClass().getName(), "onCharacteristicRead() callback not found for device " + gatt);
        }

        // send the next waiting operation
        synchronized (this) {
            try {
                // Assumes this completion belongs to the queue head. The queue may already be
                // empty.
                mQueue.removeFirst();
            } catch (NoSuchElementException e) {
                // no pending operation
            }
            // Sends the new head; with an empty queue it simply returns false.
            performCharacteristic();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Callback callback = callbacksByBLEAddress.get(gatt.getDevice().getAddress());
        if (callback != null) {
            callback.onCharacteristicWrite(gatt, characteristic, status);
        } else {
            Log.e(this.getClass().getName(), "onCharacteristicWrite() callback not found for device " + gatt);
        }

        // send the next waiting operation
        synchronized (this) {
            try {
                // Same pop-and-advance step as onCharacteristicRead().
                mQueue.removeFirst();
            } catch (NoSuchElementException e) {
                // no pending operation
            }
            performCharacteristic();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications do not complete a queued operation, so the queue is not touched.
        Callback callback = callbacksByBLEAddress.get(gatt.getDevice().getAddress());
        if (callback != null) {
            callback.onCharacteristicChanged(gatt, characteristic);
        } else {
            Log.e(this.getClass().getName(), "onCharacteristicChanged() callback not found for device " + gatt);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // A descriptor write ends an ENABLE_ or DISABLE_NOTIFICATION operation and reaches the
        // device callback as onCharacteristicNotification().
        Callback callback = callbacksByBLEAddress.get(gatt.getDevice().getAddress());
        if (callback != null) {
            callback.onCharacteristicNotification(gatt, descriptor, status);
        } else {
            Log.e(this.getClass().getName(), "onDescriptorWrite() callback not found for device " + gatt);
        }

        // send the next waiting operation
        synchronized (this) {
            try {
                mQueue.removeFirst();
            } catch (NoSuchElementException e) {
                // no pending operation
            }
            performCharacteristic();
        }
    }


    /**
     * Tries heads until one is accepted or the queue is empty. Example: with queue [A, B, C], A
     * fails because its service is missing, so A is removed and B is tried. If B is accepted the
     * result is true, and the queue is [B, C] with B in flight. The sleep runs while this monitor
     * is held, so enqueue calls on other threads wait for it.
     */
    private synchronized boolean performCharacteristic() {
        // take the next operation from the list
        try {

            BluetoothGattOperation operation = mQueue.getFirst();
            // use it, without removing it from the list
            // if something goes wrong it is removed, otherwise at the next callback the 1st element is removed automatically

            if(ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_OTA_UUID.equals(operation.getCharacteristic_UUID()) && sleepDelayOTAWrite>0) {
                // wait the configured delay before each OTA write
                Thread.sleep(sleepDelayOTAWrite);
            }
            // The head stays queued after a successful send; the matching completion event removes
            // it.
            boolean result = performCharacteristic(operation);
            if (!result) {
                mQueue.removeFirst(); // if failed to send the operation, remove it and retry the next one
                // Recursion depth grows by one per failed head, at most the queue length.
                result = performCharacteristic();
            }
            return result;

        } catch (NoSuchElementException e) {
            // no pending operation
            return false;
        } catch (Exception e) {
            // Any other exception, such as an interrupted sleep, drops the head and moves on to
            // the next operation.
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that Thread.sleep cleared.
                Thread.currentThread().interrupt();
            }
            Log.e(this, "performCharacteristic() failed: " + e);
            // At this point the queue is not empty, because getFirst() succeeded before any
            // exception other than NoSuchElementException could be thrown.
            mQueue.removeFirst();
            return performCharacteristic();
        }

    }

    /**
     * Returns true only when Android accepted the request; a missing gatt, service, characteristic
     * or descriptor, or a refused call, gives false.
     */
    private synchronized boolean performCharacteristic(BluetoothGattOperation operation) {

        if (operation == null)
            return false;

        BluetoothDevice device = operation.device;
        BluetoothGatt bluetoothGatt = getBluetoothGatt(device);

        if (bluetoothGatt != null) {

            // getService() returns null until service discovery has completed, so operations
            // queued before onServicesDiscovered() are dropped here.
            BluetoothGattService service = bluetoothGatt.getService(operation.getService_UUID());
            if (service == null)
                return false;

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(operation.getCharacteristic_UUID());
            if (characteristic == null)
                return false;

            // set the value to send if needed (for write operation)
            if (operation.type == BluetoothGattOperation.WRITE_CHARACTERISTIC) {

                // Both the Telink and the Zigbee-mesh OTA characteristics follow isFastOTAMode;
                // the write type is set again on every write because the characteristic object is
                // shared.
                if (ProtocolTelink.CHARACTERISTIC_MESH_LIGHT_OTA_UUID.equals(operation.getCharacteristic_UUID())
                        || ProtocolZigbeeMesh.CHARACTERISTIC_MESH_LIGHT_FAST_OTA_UUID.equals(operation.getCharacteristic_UUID())) {
                    if (isFastOTAMode) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }
                } else {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                }

                // The value is set right before each write, since queued writes to one
                // characteristic share the same object.
                characteristic.setValue(operation.value);
                return bluetoothGatt.writeCharacteristic(characteristic);
            }

            // send the instruction
            if (operation.type == BluetoothGattOperation.READ_CHARACTERISTIC) {
                return bluetoothGatt.readCharacteristic(characteristic); // onCharacteristicRead() called when data is received

            } else if (operation.type == BluetoothGattOperation.ENABLE_NOTIFICATION) { // first  : setCharacteristicNotification(), second:  writeDescriptor()
                // The local enable lets Android deliver onCharacteristicChanged(); the descriptor
                // write then tells the peripheral to send notifications. If the descriptor is
                // missing the result is false, but the local setting is already on.
                if (bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        return bluetoothGatt.writeDescriptor(descriptor); // call onDescriptorWrite()
                    }
                }
            } else if (operation.type == BluetoothGattOperation.DISABLE_NOTIFICATION) { // first  : setCharacteristicNotification(), second:  writeDescriptor()
                // Same two steps as for enabling, with false and DISABLE_NOTIFICATION_VALUE.
                if (bluetoothGatt.setCharacteristicNotification(characteristic, false)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        return bluetoothGatt.writeDescriptor(descriptor); // call onDescriptorWrite()
                    }
                }
            }

        }
        // Reached for an unknown type, a refused notification change or a missing descriptor; the
        // caller then drops the head.
        return false;
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Forwarded only; the MTU exchange is not queued.
        Callback callback = callbacksByBLEAddress.get(gatt.getDevice().getAddress());
        if (callback != null) {
            callback.onMtuChanged(mtu, status);
        } else {
            Log.e(this.getClass().getName(), "onMtuChanged() callback not found for device " + gatt);
        }
    }
    // ---------------------------------------------------------------

    public interface Callback {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

        void onServicesDiscovered(BluetoothGatt gatt, int status);

        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        /**
         * Called for every descriptor write completion on the device, with the descriptor and
         * status from Android.
         */
        void onCharacteristicNotification(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

        /**
         * No gatt is passed, so the implementation relies on the device it registered for.
         */
        void onMtuChanged(int mtu, int status);
    }

    /**
     * Takes effect on the next OTA write that performCharacteristic() sends.
     */
    public void setFastOTAMode(boolean fastOTAMode) {
        isFastOTAMode = fastOTAMode;
    }

    public boolean isFastOTAMode() {
        return isFastOTAMode;
    }

    /**
     * The delay is applied inside performCharacteristic() while its lock is held, so it holds back
     * queue progress for every device.
     */
    public void setSleepDelayOTAWrite(long sleepDelayOTAWrite){
        this.sleepDelayOTAWrite = sleepDelayOTAWrite;
    }



}
