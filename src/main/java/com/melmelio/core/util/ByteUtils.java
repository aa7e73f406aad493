package com.melmelio.core.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * set of useful functions about bytes. Bits are numbered from the least significant one (bit 0).
 */
public class ByteUtils {

    /**
     * @return the bitCount bits of b from startBit, e.g. (0b1011_0100, 2, 3) gives 0b101
     */
    public static int getValueFromBitToBit(byte b, int startBit, int bitCount) {
        return ((b & 0xff) >> startBit) & ((1 << bitCount) - 1);
    }

    /**
     * Puts bits [valueStartBit, valueStartBit + bitCount) of value into b from startBit; the other
     * bits of b are kept.
     */
    public static byte setValueFromBitToBit(byte b, int startBit, int bitCount, int value, int valueStartBit) {
        int mask = ((1 << bitCount) - 1) << startBit;
        int bits = ((value >> valueStartBit) << startBit) & mask;
        return (byte) ((b & ~mask) | bits);
    }

    public static boolean getBitInByte(byte b, int bit) {
        return ((b >> bit) & 1) != 0;
    }

    public static byte setBitInByte(byte b, int bit, boolean on) {
        return (byte) (on ? b | (1 << bit) : b & ~(1 << bit));
    }

    public static int byteToUnsignedInt(byte b) {
        return b & 0xff;
    }

    /**
     * @return the two bytes as an unsigned value, b0 being the high byte
     */
    public static int bytesToInt(byte b0, byte b1) {
        return ((b0 & 0xff) << 8) | (b1 & 0xff);
    }

    /**
     * @return up to 4 bytes, most significant first, as an int
     */
    public static int bytesToInt(byte[] bytes) {
        return bytesToInt(ByteOrder.BIG_ENDIAN, bytes);
    }

    /**
     * @return up to 4 bytes in the given order as an int
     */
    public static int bytesToInt(ByteOrder order, byte[] bytes) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            int index = order == ByteOrder.BIG_ENDIAN ? i : bytes.length - 1 - i;
            value = (value << 8) | (bytes[index] & 0xff);
        }
        return value;
    }

    public static short bytesToShort(ByteOrder order, byte[] bytes) {
        return (short) bytesToInt(order, bytes);
    }

    public static byte[] intToBytes(ByteOrder order, int value) {
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }

    public static byte[] shortToBytes(ByteOrder order, short value) {
        return ByteBuffer.allocate(2).order(order).putShort(value).array();
    }

    /**
     * @param rgb red, green and blue bytes
     * @return the opaque ARGB color
     */
    public static int bytesToColor(byte[] rgb) {
        return 0xff000000 | ((rgb[0] & 0xff) << 16) | ((rgb[1] & 0xff) << 8) | (rgb[2] & 0xff);
    }

    public static byte[] colorToBytes(int color) {
        return new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color};
    }

    /**
     * @return the colors of a sequence, 3 bytes (red, green, blue) each
     */
    public static ArrayList<Integer> bytesToColors(byte[] bytes) {
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (int i = 0; i + 3 <= bytes.length; i += 3) {
            colors.add(bytesToColor(Arrays.copyOfRange(bytes, i, i + 3)));
        }
        return colors;
    }

    public static byte[] colorsToBytes(ArrayList<Integer> colors) {
        byte[] bytes = new byte[3 * colors.size()];
        for (int i = 0; i < colors.size(); i++) {
            System.arraycopy(colorToBytes(colors.get(i)), 0, bytes, 3 * i, 3);
        }
        return bytes;
    }

    /**
     * CRC-16 (polynomial 0xA001 reflected, initial value 0xFFFF) of the whole packet, as used by
     * the OTA packets.
     */
    public static int crc16(byte[] packet) {
        int crc = 0xffff;
        for (byte b : packet) {
            crc ^= b & 0xff;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Writes the crc into the last two bytes of the packet, low byte first.
     */
    public static void fillCrc(byte[] packet, int crc) {
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
    }

    /**
     * @return a new array with the bytes in reverse order
     */
    public static byte[] reverse(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    /**
     * @return a XOR b, as long as the longer one, the shorter being padded with zeros
     */
    public static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[Math.max(a.length, b.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((i < a.length ? a[i] : 0) ^ (i < b.length ? b[i] : 0));
        }
        return result;
    }

    /**
     * @return the UTF-8 bytes of s, cut or padded with zeros to length
     */
    public static byte[] toByteArray(String s, int length) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), length);
    }

    /**
     * Cuts a stream at each occurrence of header; each part starts with the header. Bytes before
     * the first header are dropped.
     */
    public static byte[][] split(byte[] buffer, byte[] header) {
        List<Integer> starts = new ArrayList<Integer>();
        for (int i = 0; i + header.length <= buffer.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(buffer, i, i + header.length), header)) {
                starts.add(i);
                i += header.length - 1;
            }
        }
        byte[][] parts = new byte[starts.size()][];
        for (int i = 0; i < starts.size(); i++) {
            int end = i + 1 < starts.size() ? starts.get(i + 1) : buffer.length;
            parts[i] = Arrays.copyOfRange(buffer, starts.get(i), end);
        }
        return parts;
    }

    public static String getByteAsHexString(byte b) {
        return String.format(Locale.US, "%02X", b & 0xff);
    }

    public static String getBytesArrayAsString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(getByteAsHexString(b));
        }
        return sb.toString();
    }

    public static String getShortAsBytesToString(short value) {
        return getBytesArrayAsString(shortToBytes(ByteOrder.BIG_ENDIAN, value));
    }

    public static String getIntAsBytesToString(int value) {
        return getBytesArrayAsString(intToBytes(ByteOrder.BIG_ENDIAN, value));
    }

    /**
     * @return the 8 bits of b, bit 7 first
     */
    public static String getValueBitToBit(byte b) {
        StringBuilder sb = new StringBuilder();
        for (int bit = 7; bit >= 0; bit--) {
            sb.append(getBitInByte(b, bit) ? '1' : '0');
        }
        return sb.toString();
    }
}
