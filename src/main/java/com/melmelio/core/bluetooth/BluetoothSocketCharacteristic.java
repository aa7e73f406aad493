/*
 * Packs a service id, characteristic id and operation byte plus a payload into one byte message,
 * and parses such messages back, with the three header bytes always first.
 */
package com.melmelio.core.bluetooth;

public class BluetoothSocketCharacteristic {

    public final byte serviceId;
    public final byte characteristicId;
    public final byte operation;
    public final byte[] value;

    BluetoothSocketCharacteristic(byte serviceId, byte characteristicId, byte operation, byte[] value) {
        this.serviceId = serviceId;
        this.characteristicId = characteristicId;
        this.operation = operation;
        this.value = value;
    }

    /**
     * Returns null for null input or input shorter than 3 bytes, and exactly 3 bytes give an empty
     * value.
     */
    static BluetoothSocketCharacteristic fromBytes(byte[] bytes) {
        BluetoothSocketCharacteristic characteristic = null;
        if (bytes != null && bytes.length >= 3) {
            byte serviceId = bytes[0];
            byte characteristicId = bytes[1];
            byte operation = bytes[2];
            byte[] value = new byte[bytes.length - 3];
            // For example, a 5-byte input yields a 2-byte value taken from indexes 3 and 4.
            System.arraycopy(bytes, 3, value, 0, value.length);
            characteristic = new BluetoothSocketCharacteristic(serviceId, characteristicId, operation, value);
        }
        return characteristic;
    }

    /**
     * Mirrors fromBytes, so a 2-byte value produces a 5-byte array.
     */
    byte[] getBytes() {
        byte[] bytes = new byte[3 + value.length];
        bytes[0] = serviceId;
        bytes[1] = characteristicId;
        bytes[2] = operation;
        System.arraycopy(value, 0, bytes, 3, value.length);
        return bytes;
    }

}
