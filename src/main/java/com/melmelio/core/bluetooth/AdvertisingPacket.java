/*
 * Parses a raw BLE advertisement scan record into its length-type-data structures, keyed by type,
 * using the standard advertising type codes declared below. from() returns one structure. For
 * manufacturer data, it rewrites a vendor payload of 29 or more bytes into a fixed 29-byte layout.
 * The static helpers read a 16-bit mesh id and a provision-state byte at fixed offsets of
 * manufacturer data. Because the map is keyed by type, only one structure per type survives
 * parsing.
 */
package com.melmelio.core.bluetooth;

import android.util.Log;

import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.FirmwareUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class AdvertisingPacket {
    public static final byte TYPE_FLAGS = 0x01;
    public static final byte TYPE_INCOMPLETE_LIST_16_SERVICE_CLASS_UUIDS = 0x02;
    public static final byte TYPE_COMPLETE_LIST_16_SERVICE_CLASS_UUIDS = 0x03;
    public static final byte TYPE_INCOMPLETE_LIST_32_SERVICE_CLASS_UUIDS = 0x04;
    public static final byte TYPE_COMPLETE_LIST_32_SERVICE_CLASS_UUIDS = 0x05;
    public static final byte TYPE_INCOMPLETE_LIST_128_SERVICE_CLASS_UUIDS = 0x06;
    public static final byte TYPE_COMPLETE_LIST_128_SERVICE_CLASS_UUIDS = 0x07;
    public static final byte TYPE_LIST_16_SERVICE_SOLICITATION_UUIDS = 0x14;
    public static final byte TYPE_LIST_128_SERVICE_SOLICITATION_UUIDS = 0x15;
    public static final byte TYPE_LIST_32_SERVICE_SOLICITATION_UUIDS = 0x1F;

    public static final byte TYPE_SHORT_LOCAL_NAME = 0x08;
    public static final byte TYPE_COMPLETE_LOCAL_NAME = 0x09;

    public static final byte TYPE_TX_POWER_LEVEL = 0x0A;
    public static final byte TYPE_CLASS_OF_DEVICE = 0x0D;
    public static final byte TYPE_SIMPLE_PAIRING_HASH_C = 0x0E;
    public static final byte TYPE_SIMPLE_PAIRING_HASH_C_192 = TYPE_SIMPLE_PAIRING_HASH_C;

    public static final byte TYPE_SIMPLE_RANDOMIZER_R = 0x0F;
    public static final byte TYPE_SIMPLE_RANDOMIZER_R_192 = TYPE_SIMPLE_RANDOMIZER_R;

    public static final byte TYPE_DEVICE_ID = 0x10;
    public static final byte TYPE_SECURITY_MANAGER_TK_VALUE = TYPE_DEVICE_ID;

    public static final byte TYPE_SECURITY_MANAGER_OUT_OF_BAND_FLAGS = 0x11;

    public static final byte TYPE_SLAVE_CONNECTION_INTERVAL_RANGE = 0x12;
    public static final byte TYPE_SERVICE_DATA = 0x16;
    public static final byte TYPE_SERVICE_DATA_16_UUID = TYPE_SERVICE_DATA;

    public static final byte TYPE_SERVICE_DATA_32_UUID = 0x20;

    public static final byte TYPE_SERVICE_DATA_128_UUID = 0x21;

    public static final byte TYPE_PUBLIC_TARGET_ADDRESS = 0x17;
    public static final byte TYPE_RANDOM_TARGET_ADDRESS = 0x18;
    public static final byte TYPE_APPERANCE = 0x19;
    public static final byte TYPE_ADVERTISING_INTERVAL = 0x1a;
    public static final byte TYPE_LE_DEVICE_ADDRESS = 0x1b;
    public static final byte TYPE_LE_ROLE = 0x1c;

    public static final byte TYPE_SIMPLE_PAIRING_HASH_C_256 = 0x1d;

    public static final byte TYPE_SIMPLE_PAIRING_RANDOMIZER_R_256 = 0x1e;

    public static final byte TYPE_3D_INFORMATION_DATA = 0x3D;
    public static final byte TYPE_MANUFACTURER_SPECIFIC_DATA = (byte)0xFF;

    public static final byte TYPE_LE_SECURE_CONNECTIONS_CONFIRMATION_VALUE = 0x22;
    public static final byte TYPE_LE_SECURE_CONNECTIONS_RANDOM_VALUE = 0x23;


    /**
     * Two-byte vendor id that from() requires at the start of manufacturer payloads of 29 or more
     * bytes.
     */
    public static final byte[] AWOX_VENDOR_BLE_ID = new byte[] {(byte) 0x60, (byte) 0x01};
    public static final byte[] APPLE_VENDOR_BLE_ID = new byte[] {(byte) 0x4c, (byte) 0x00};

    /**
     * length is the structure's length byte as read and counts the type byte, so data holds length
     * - 1 bytes.
     */
    public byte length;
    public byte type;
    public byte[] data;

    private AdvertisingPacket(byte length, byte type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    /**
     * Walks the record as consecutive structures of one length byte, one type byte and length - 1
     * data bytes. Example: bytes 02 01 06 03 09 41 42 00 give type 0x01 with data {06} at i = 0,
     * then type 0x09 with data {41 42} at i = 3, and the zero length at i = 7 ends the walk. A
     * later structure of a type already present replaces it, except for the manufacturer-data rule
     * below.
     */
    public static Map<Byte, AdvertisingPacket> getPacketMap(byte[] scanRecord) {
        Map<Byte, AdvertisingPacket> map = new HashMap<>();

        int i = 0;
        while (i < scanRecord.length) {
            byte length = scanRecord[i];
            // A zero length byte marks the padding after the last structure.
            if (length == 0) break;
            // Lengths above 127 arrive negative because byte is signed. They are logged and
            // reported to Crashlytics, and parsing stops with whatever was already collected.
            if (length < 0) {
                byte length_BACKUP = length;
                String scanRecord_BACKUP = ByteUtils.getBytesArrayAsString(scanRecord);
                int i_BACKUP = i;

                Log.e("AdvertisingPacket", "getPacketMap() Negative scan record length : length = " + length + " i = " + i + " scanRecord = " + scanRecord_BACKUP);
                FirebaseCrashlytics.getInstance().log("AdvertisingPacket.getPacketMap() length = " + length_BACKUP + " i = " + i_BACKUP + " scanRecord = " + scanRecord_BACKUP);
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_negativeArraySizeException"));
                break;
            }
            // The structure's last byte sits at index i + length, which must lie inside the array;
            // a structure running past the end stops parsing and is not kept.
            if (i + length < scanRecord.length) {
                byte type = scanRecord[i + 1];

                boolean hasToPut2Map = true;
                if (type == TYPE_MANUFACTURER_SPECIFIC_DATA) {
                    AdvertisingPacket packet = map.get(type);
                    // When manufacturer data repeats, an earlier entry with strictly more bytes is
                    // kept; an earlier entry of equal or smaller size is replaced.
                    if (packet != null && packet.data.length > (length - 1)) {
                        hasToPut2Map = false;
                    }
                }

                if (hasToPut2Map) {
                    byte[] data = new byte[length - 1];
                    System.arraycopy(scanRecord, i + 2, data, 0, data.length);

                    map.put(type, new AdvertisingPacket(length, type, data));
                }
                // Together with the i++ below, this skips the length byte plus length more bytes,
                // landing on the next length byte.
                i += length;
            } else {
                break;
            }
            i++;
        }

        return map;
    }


    /**
     * Returns a packet only for the complete local name, the complete 128-bit service UUID list
     * and manufacturer data. Any other type, or a type absent from the record, gives null.
     */
    public static AdvertisingPacket from(byte[] scanRecord, byte type) {
        AdvertisingPacket packet = getPacketMap(scanRecord).get(type);
        if (packet == null) return null;

        if (type == AdvertisingPacket.TYPE_COMPLETE_LOCAL_NAME) return packet;
        if (type == AdvertisingPacket.TYPE_COMPLETE_LIST_128_SERVICE_CLASS_UUIDS) return packet;

        if (type == AdvertisingPacket.TYPE_MANUFACTURER_SPECIFIC_DATA) {
            // Payloads under 29 bytes come back unchanged. Longer ones must start with
            // AWOX_VENDOR_BLE_ID, or null is returned, and are then rebuilt into a new 29-byte
            // array, so any bytes past index 28 are dropped.
            if (packet.data.length < 29) {
                return packet;
            } else if (packet.data[0] != AWOX_VENDOR_BLE_ID[0] || packet.data[1] != AWOX_VENDOR_BLE_ID[1]) {
                return null;
            } else {
                byte[] temp = new byte[29];

                // Resulting layout of temp: bytes 0-1 are the vendor id, 2-5 come from data[4..7],
                // 6-7 are the two fixed bytes, 8-9 come from data[2..3], 10-12 come from
                // data[8..10], and 13-28 come from data[13..28].
                System.arraycopy(packet.data, 0, temp, 0, 2);
                /*
                 * Keep PAN_ID [4]
                 */
                System.arraycopy(packet.data, 4, temp, 2, 4);
                /*
                 * Insert device ID
                 */
                temp[6] = (byte) 193;
                temp[7] = (byte) 164;
                /*
                 * Copy Mac Address
                 */
                System.arraycopy(packet.data, 2, temp, 8, 2);
                System.arraycopy(packet.data, 8, temp, 10, 3);
                /*
                 * keep version [13:16]
                 */
                System.arraycopy(packet.data, 13, temp, 13, 16);
                // The packet was parsed freshly by this call, so replacing its data affects only
                // the returned object.
                packet.data = temp;
            }

            return packet;
        }


        Log.e("AdvertisingPacket", "type not handled : " + type);
        return null;
    }

    /**
     * Reads the mesh id little-endian from raw manufacturer bytes 11 (low) and 12 (high): 0x34 at
     * 11 and 0x12 at 12 give 0x1234. As a short, values above 0x7FFF come out negative, and 0 is
     * also returned when manufacturer data is absent or has 12 bytes or fewer.
     */
    public static short getMeshId(byte[] scanRecord) {
        Map<Byte, AdvertisingPacket> packetMap = getPacketMap(scanRecord);

        AdvertisingPacket packet = packetMap.get(AdvertisingPacket.TYPE_MANUFACTURER_SPECIFIC_DATA);

        if (packet != null) {
            if (packet.data.length > 12) {
                return (short)(((packet.data[12] & 0xff) << 8) | (packet.data[11] & 0xff));
            }
        }

        return 0;
    }

    /**
     * Same read on a packet already in hand. The offsets apply to the packet as passed, so a
     * packet rewritten by from() is read in its new layout.
     */
    public static short getMeshIdFromManufacturerData(AdvertisingPacket packet) {
        if (packet != null) {
            if (packet.data.length > 12) {
                return (short)(((packet.data[12] & 0xff) << 8) | (packet.data[11] & 0xff));
            }
        }

        return 0;
    }

    /**
     * Picks the byte by device kind and firmware. A Zigbee switch uses index 15. Otherwise index
     * 20 is used when isFirmwareVersionLeftHigherThanRight ranks 2.0.27 above version, and index
     * 21 in all other cases. A null or too short packet gives 0.
     */
    public static byte getProvisionStateFromManufacturerData(AdvertisingPacket packet, String version, boolean isZigbeeSwitch) {
        if(isZigbeeSwitch){
            if (packet != null && packet.data.length >= 16) {
                return packet.data[15];
            }
        } else if (FirmwareUtils.isFirmwareVersionLeftHigherThanRight("2.0.27", version)) {
            if (packet != null) {
                if (packet.data.length >= 21) {
                    return packet.data[20];
                }
            }
        } else {
            if (packet != null) {
                if (packet.data.length >= 22) {
                    return packet.data[21];
                }
            }
        }
        return 0;
    }


    /**
     * Renders only the data bytes, not length or type.
     */
    public String toString() {
        return ByteUtils.getBytesArrayAsString(this.data);
    }
}
