/*
 * Frames a payload for the socket link and parses such frames back. A frame is 4 header bytes, a
 * 2-byte big-endian size, one protocol byte, the payload and a 2-byte big-endian checksum over the
 * protocol byte plus the payload. The package-private constructor builds an outgoing frame that
 * getBytes() serializes. fromBytes() rebuilds a frame only if every field checks out.
 */
package com.melmelio.core.bluetooth;

import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.Checksum;

import java.nio.ByteOrder;
import java.util.Arrays;

class BluetoothSocketPacket {

    static final byte[] HEADER = new byte[] { 0x55, 0x55, 0x55, (byte) 0xD5 };
    private static final byte PROTOCOL = (byte) 0x03;

    private final byte[] header;
    private final byte[] size;
    private final byte protocol;
    final byte[] payload;
    private final byte[] checksum;

    /**
     * Keeps the payload reference as given. Example: a 5-byte payload gets size 5 + 3 = 8 and
     * serializes to 4 + 2 + 1 + 5 + 2 = 14 bytes.
     */
    BluetoothSocketPacket(byte[] payload) {
        this(HEADER, computeSize(payload), PROTOCOL, payload, computeChecksum(PROTOCOL, payload));
    }

    private BluetoothSocketPacket(byte[] header, byte[] size, byte protocol, byte[] payload, byte[] checksum) {
        this.header = header;
        this.size = size;
        this.protocol = protocol;
        this.payload = payload;
        this.checksum = checksum;
    }

    /**
     * Returns null on any mismatch instead of throwing. For the 14-byte frame above, the size
     * field must read 14 - 6 = 8, the payload is bytes 7 to 11, and bytes 12 and 13 must equal the
     * recomputed checksum.
     */
    static BluetoothSocketPacket fromBytes(byte[] rawBytes) {
        if (rawBytes == null) {
            return null;
        }
        if (rawBytes.length < 9) { // no room for header, size, protocol and checksum
            return null;
        }
        byte[] header = new byte[4];
        System.arraycopy(rawBytes, 0, header, 0, 4);
        if (!Arrays.equals(header, HEADER)) {
            return null;
        }
        byte[] size = new byte[2];
        System.arraycopy(rawBytes, 4, size, 0, 2);
        if (ByteUtils.bytesToShort(ByteOrder.BIG_ENDIAN, size) != (rawBytes.length - 6)) { // size is payload + protocol + checksum
            return null;
        }
        byte protocol = rawBytes[6];
        if (protocol != PROTOCOL) { // only PROTOCOL is supported
            return null;
        }
        byte[] payload = new byte[rawBytes.length - 9];
        System.arraycopy(rawBytes, 7, payload, 0, rawBytes.length - 9);
        byte[] checksum = new byte[2];
        System.arraycopy(rawBytes, rawBytes.length - 2, checksum, 0, 2);
        if (!Arrays.equals(checksum, computeChecksum(protocol, payload))) {
            return null;
        }
        return new BluetoothSocketPacket(header, size, protocol, payload, checksum);
    }

    byte[] getBytes() {
        byte [] bytes = new byte[header.length + size.length + 1 + payload.length + checksum.length];
        System.arraycopy(header, 0, bytes, 0, header.length);
        System.arraycopy(size, 0, bytes, header.length, size.length);
        bytes[header.length + size.length] = protocol;
        System.arraycopy(payload, 0, bytes, header.length + size.length + 1, payload.length);
        System.arraycopy(checksum, 0, bytes, header.length + size.length + 1 + payload.length, checksum.length);
        return bytes;
    }

    private static byte[] computeSize(byte[] payload) {
        return ByteUtils.shortToBytes(ByteOrder.BIG_ENDIAN, (short) (payload.length + 3)); // size is payload.length + PROTOCOL (1 byte) + CHECKSUM (2 bytes)
    }

    /**
     * The protocol byte is prefixed to the payload, so a frame whose protocol byte changed fails
     * the check even when its payload is intact.
     */
    private static byte[] computeChecksum(byte protocol, byte[] payload) {
        byte[] data = new byte[1 + payload.length];
        data[0] = protocol;
        System.arraycopy(payload, 0, data, 1, payload.length);
        short crc16 = Checksum.crc16(data, (short) 0, (short) data.length);
        return ByteUtils.shortToBytes(ByteOrder.BIG_ENDIAN, crc16);
    }
}
