package com.melmelio.core.util;

/**
 * Checksum of the socket frames
 */
public class Checksum {

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of length bytes of data from offset.
     */
    public static short crc16(byte[] data, short offset, short length) {
        int crc = 0xffff;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return (short) crc;
    }
}
