package com.melmelio.core.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The byte, checksum, address and percentage rules that the device protocols rest on.
 */
public class ProtocolHelpersTest {

    @Test
    public void bitFieldsAreNumberedFromTheLowBitAndKeepTheirNeighbours() {
        // ProtocolTelink's schedule: the minute's low 2 bits in bits 6-7 of one byte, its next
        // 4 bits in bits 0-3 of the next, beside the start-off flag and the hour
        byte[] data = new byte[]{(byte) 0xFF, (byte) 0xFF};
        data[0] = ByteUtils.setBitInByte(data[0], 0, false);
        data[0] = ByteUtils.setValueFromBitToBit(data[0], 1, 5, 21, 0);
        data[0] = ByteUtils.setValueFromBitToBit(data[0], 6, 2, 45, 0);
        data[1] = ByteUtils.setValueFromBitToBit(data[1], 0, 4, 45, 2);

        assertEquals((byte) 0x6A, data[0]);
        assertEquals((byte) 0xFB, data[1]);
        assertFalse(ByteUtils.getBitInByte(data[0], 0));
        assertEquals(21, ByteUtils.getValueFromBitToBit(data[0], 1, 5));
        assertEquals(45, ByteUtils.getValueFromBitToBit(data[0], 6, 2) + (ByteUtils.getValueFromBitToBit(data[1], 0, 4) << 2));
        // a product id with bit 4 cleared (DeviceDescriptor)
        assertEquals((byte) 0x21, ByteUtils.setBitInByte((byte) 0x31, 4, false));
    }

    @Test
    public void colorsArePackedAsRedGreenBlueTriplets() {
        ArrayList<Integer> colors = new ArrayList<>(Arrays.asList(0xFF112233, 0xFFA0B0C0));
        byte[] bytes = ByteUtils.colorsToBytes(colors);
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33, (byte) 0xA0, (byte) 0xB0, (byte) 0xC0}, bytes);
        assertEquals(colors, ByteUtils.bytesToColors(bytes));
    }

    @Test
    public void otaPacketsCarryTheModbusCrcLowByteFirst() {
        byte[] packet = Arrays.copyOf("123456789".getBytes(StandardCharsets.US_ASCII), 11);
        assertEquals(0x4B37, ByteUtils.crc16(Arrays.copyOf(packet, 9)));
        ByteUtils.fillCrc(packet, 0x4B37);
        assertArrayEquals(new byte[]{0x37, 0x4B}, Arrays.copyOfRange(packet, 9, 11));
    }

    @Test
    public void socketStreamIsCutAtHeadersAndFramesAreChecked() {
        byte[] header = {0x55, 0x55, 0x55, (byte) 0xD5};
        byte[] stream = {0x01, 0x55, 0x55, 0x55, (byte) 0xD5, 0x0A, 0x55, 0x55, 0x55, (byte) 0xD5, 0x0B, 0x0C};
        byte[][] frames = ByteUtils.split(stream, header);
        assertEquals(2, frames.length);
        assertArrayEquals(new byte[]{0x55, 0x55, 0x55, (byte) 0xD5, 0x0A}, frames[0]);
        assertArrayEquals(new byte[]{0x55, 0x55, 0x55, (byte) 0xD5, 0x0B, 0x0C}, frames[1]);

        // only the given range counts, and a changed byte in it changes the checksum
        byte[] frame = {0x7F, 0x03, 0x10, 0x20, 0x30, 0x7F};
        short crc = Checksum.crc16(frame, (short) 1, (short) 4);
        assertEquals(crc, Checksum.crc16(new byte[]{0x03, 0x10, 0x20, 0x30}, (short) 0, (short) 4));
        frame[3] = 0x21;
        assertNotEquals(crc, Checksum.crc16(frame, (short) 1, (short) 4));
    }

    @Test
    public void addressesRoundTripAndEveryFormOfOneAddressGivesOneUuid() {
        byte[] bytes = HardwareUtils.getAddress("A4:C1:38:0A:0B:0C");
        assertArrayEquals(new byte[]{(byte) 0xA4, (byte) 0xC1, 0x38, 0x0A, 0x0B, 0x0C}, bytes);
        bytes[5]++;
        assertEquals("A4:C1:38:0A:0B:0D", HardwareUtils.getAddress(bytes));
        assertEquals("A4:C1:38:0A:0B:0C", HardwareUtils.getMACAddressInStandardFormat("A4C1380A0B0C"));

        // scanned whole, stored in lower case, or reported by a mesh node as ":38:0A:0B:0C"
        String uuid = HardwareUtils.getUuid("A4:C1:38:0A:0B:0C");
        assertEquals(uuid, HardwareUtils.getUuid("a4:c1:38:0a:0b:0c"));
        assertEquals(uuid, HardwareUtils.getUuid(":38:0A:0B:0C"));
        assertNotEquals(uuid, HardwareUtils.getUuid("A4:C1:38:0A:0B:0D"));

        assertEquals(HardwareUtils.getMeshId("A4:C1:38:0A:0B:0C"), HardwareUtils.getMeshId("A4C1380A0B0C"));
        for (String mac : new String[]{"A4:C1:38:0A:0B:0C", "A4:C1:38:0A:7F:FF", "A4:C1:38:0A:00:00", "A4:C1:38:0A:FF:FF"}) {
            int meshId = HardwareUtils.getMeshId(mac);
            assertTrue(mac + " -> " + meshId, meshId >= 1 && meshId <= 0x7FFE);
        }
    }

    @Test
    public void percentagesMapOntoDeviceRangesBothWays() {
        // a light's 1..10 steps read back as a percentage and written again stay the same
        for (int value = 1; value <= 10; value++) {
            assertEquals(value, MathUtils.percentageToValue(MathUtils.valueToPercentage(value, 1, 10), 1, 10));
        }
        // a percentage written to a finer range reads back the same (white brightness 1..0x7F)
        for (int percent = 0; percent <= 100; percent++) {
            assertEquals(percent, MathUtils.valueToPercentage(MathUtils.percentageToValue(percent, 1, 0x7F), 1, 0x7F));
        }
        // a range given from slow to fast (DiffuserFragment)
        assertEquals(3000, MathUtils.percentageToValue(0, 3000, 500));
        assertEquals(500, MathUtils.percentageToValue(100, 3000, 500));
        assertEquals(50, MathUtils.valueToPercentage(1750, 3000, 500));
    }
}
