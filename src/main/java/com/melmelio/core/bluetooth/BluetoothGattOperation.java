/*
 * Describes one queued GATT request for AwoXGattManager: target device, service and characteristic
 * UUIDs, optional bytes and a kind code. Value equality over these lets the manager spot
 * duplicates with LinkedList.contains(), and removeDeviceOperations() purges one device's entries
 * when its connection is closed.
 */
package com.melmelio.core.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

class BluetoothGattOperation {

    /**
     * Kind codes kept in type; performCharacteristic() dispatches on them and returns false for
     * any other value, so the operation is dropped.
     */
    static final int WRITE_CHARACTERISTIC = 0;
    static final int READ_CHARACTERISTIC = 1;
    static final int ENABLE_NOTIFICATION = 2;
    static final int DISABLE_NOTIFICATION = 3;

    BluetoothDevice device;
    UUID service_UUID;
    UUID characteristic_UUID;

    String serviceUuid;
    String characteristicUuid;
    /**
     * null for reads and notification changes; compared by content in equals() and hashCode().
     */
    byte[] value;
    int type;

    /**
     * The array is stored by reference, so changing it before the send alters what is written.
     */
    BluetoothGattOperation(BluetoothDevice device, UUID service_UUID, UUID characteristic_UUID, byte[] value, int type) {
        this.device = device;
        this.service_UUID = service_UUID;
        this.characteristic_UUID = characteristic_UUID;
        this.value = value;
        this.type = type;
    }

    BluetoothGattOperation(BluetoothDevice device, UUID service_UUID, UUID characteristic_UUID) {
        this(device, service_UUID, characteristic_UUID, null, READ_CHARACTERISTIC);
    }

    BluetoothGattOperation(BluetoothDevice device, UUID service_UUID, UUID characteristic_UUID, byte[] value) {
        this(device, service_UUID, characteristic_UUID, value, WRITE_CHARACTERISTIC);
    }

    /**
     * UUID.fromString() throws IllegalArgumentException on a malformed string, and the exception
     * propagates to the enqueue caller before anything is queued.
     */
    @Deprecated
    BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value, int type) {
        this(device,UUID.fromString(serviceUuid),UUID.fromString(characteristicUuid),value,type);
    }

    @Deprecated
    BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid) {
        this(device,UUID.fromString(serviceUuid),UUID.fromString(characteristicUuid),null, READ_CHARACTERISTIC);
    }

    @Deprecated
    BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value) {
        this(device,serviceUuid,characteristicUuid,value, WRITE_CHARACTERISTIC);
    }

    /**
     * All five of device, service UUID, characteristic UUID, value bytes and type must match.
     * Example: two writes of {1,2} to one characteristic are equal, while a read and a write of
     * the same characteristic are not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BluetoothGattOperation)) {
            return false;
        }
        BluetoothGattOperation that = (BluetoothGattOperation) o;
        return !((device != null ? !device.equals(that.device) : that.device != null) ||
                (getService_UUID() != null ? !getService_UUID().equals(that.getService_UUID()) : that.getService_UUID() != null) ||
                (getCharacteristic_UUID() != null ? !getCharacteristic_UUID().equals(that.getCharacteristic_UUID()) : that.getCharacteristic_UUID() != null) ||
                !Arrays.equals(value, that.value) ||
                type != that.type);
    }

    /**
     * Uses the same fields as equals(), with arrays by content, so equal operations hash alike.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (device == null ? 0 : device.hashCode());
        result = 31 * result + (getService_UUID() == null ? 0 : getService_UUID().hashCode());
        result = 31 * result + (getCharacteristic_UUID() == null ? 0 : getCharacteristic_UUID().hashCode());
        result = 31 * result + Arrays.hashCode(value);
        result = 31 * result + type;
        return result;
    }

    public UUID getService_UUID() {
        return service_UUID;
    }

    public UUID getCharacteristic_UUID() {
        return characteristic_UUID;
    }

    /**
     * Removes the device's operations from the queue and tells whether the head, the operation in
     * flight, was one of them.
     */
    static boolean removeDeviceOperations(LinkedList<BluetoothGattOperation> queue, BluetoothDevice device) {
        // The head is checked before removeIf() changes it. Example: queue [A1, B1, A2] with
        // device A returns true and leaves [B1]; [B1, A1] returns false and leaves [B1] still in
        // flight. device must not be null.
        boolean headRemoved = !queue.isEmpty() && device.equals(queue.getFirst().device);
        queue.removeIf(operation -> device.equals(operation.device));
        return headRemoved;
    }
}
