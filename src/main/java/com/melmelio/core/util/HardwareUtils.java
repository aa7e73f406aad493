package com.melmelio.core.util;

import java.util.Locale;
import java.util.UUID;

/**
 * set of useful functions about hardware (MAC) addresses, written "AA:BB:CC:DD:EE:FF"
 */
public class HardwareUtils {

    /**
     * @return the bytes of the address, first byte first
     */
    public static byte[] getAddress(String address) {
        String hex = getHexDigits(address);
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String getAddress(byte[] address) {
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * @param address "AABBCCDDEEFF"
     * @return "AA:BB:CC:DD:EE:FF"
     */
    public static String getMACAddressInStandardFormat(String address) {
        return getAddress(getAddress(address));
    }

    /**
     * The uuid of a device, made from the last 4 bytes of its hardware address: a mesh node
     * reports only those (TelinkMeshController.onMeshDeviceDiscovered), and it must get the same
     * uuid as when it is scanned with its whole address.
     */
    public static String getUuid(String address) {
        if (address == null) {
            return null;
        }
        String hex = getHexDigits(address);
        hex = hex.substring(Math.max(0, hex.length() - 8));
        return UUID.nameUUIDFromBytes(hex.getBytes()).toString();
    }

    /**
     * @return a mesh address (1 to 0x7FFE) made from the last 2 bytes of the hardware address
     */
    public static int getMeshId(String address) {
        String hex = getHexDigits(address);
        int meshId = Integer.parseInt(hex.substring(Math.max(0, hex.length() - 4)), 16) & 0x7fff;
        return meshId == 0 || meshId == 0x7fff ? 1 : meshId;
    }

    private static String getHexDigits(String address) {
        return address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }
}
