package com.melmelio.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmelio.standin.ble.TelinkAes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The Telink packet rules: a command built and encrypted by the app (through the CryptoUtil-lib
 * stand-in) opens on the device side with its destination, opcode, vendor and parameters where
 * the devices read them, and a notification sealed by a device decrypts in the app; a frame
 * altered on the way is refused on both sides.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTelinkTest {

    private static final String MAC = "A4:C1:38:12:34:56";
    private static final byte[] REVERSED_MAC = {0x56, 0x34, 0x12, 0x38, (byte) 0xC1, (byte) 0xA4};
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Test
    public void commandEncodingRoundTrip() {
        byte[] plain = ProtocolTelink.getValue((short) 0x8005, ProtocolTelink.COMMAND_SET_COLOR, new byte[]{4, 10, 20, 30});
        byte[] sent = ProtocolTelink.encryptValue(MAC, KEY, plain);
        assertArrayEquals(sent, ProtocolTelink.encryptValue(REVERSED_MAC, KEY, plain));
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 5, 20), Arrays.copyOfRange(sent, 5, 20)));

        byte[] frame = sent.clone();
        assertTrue(TelinkAes.openCommand(KEY, REVERSED_MAC, frame));
        assertArrayEquals(new byte[]{0x05, (byte) 0x80, (byte) 0xE2, 0x60, 0x01, 4, 10, 20, 30},
                Arrays.copyOfRange(frame, 5, 14));

        byte[] altered = sent.clone();
        altered[12] ^= 1;
        assertFalse(TelinkAes.openCommand(KEY, REVERSED_MAC, altered));
    }

    @Test
    public void notificationDecodingRoundTrip() {
        byte[] frame = {1, 0, 0, 0x02, 0x00, 0, 0, (byte) 0xDB, 0x60, 0x01, 3, 64, 10, 100, (byte) 255, 0, 0, 0, 0, 0};
        byte[] sealed = frame.clone();
        TelinkAes.sealNotification(KEY, REVERSED_MAC, sealed);

        byte[] received = ProtocolTelink.decryptValue(MAC, KEY, sealed);
        assertArrayEquals(Arrays.copyOfRange(frame, 7, 20), Arrays.copyOfRange(received, 7, 20));
        assertEquals(ProtocolTelink.COMMAND_GET_STATUS_RECEIVED, ProtocolTelink.getCommand(received));
        assertEquals(3, ProtocolTelink.getData(received)[0]);

        sealed[15] ^= 1;
        assertNull(ProtocolTelink.decryptValue(MAC, KEY, sealed));
    }
}
