package com.melmelio.standin.ble;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device side of the Telink light-mesh cipher, for the stand-in devices. The phone side is the
 * app's ProtocolTelink over the CryptoUtil-lib stand-in; this one is written apart with
 * javax.crypto, so that a slip on either side shows in a test.
 * att(k, m) = reverse(AES-128-ECB(reverse(k), reverse(m))), one 16-byte block.
 * Commands (phone to device): nonce = revMac[0..3] 01 seq[0..2], payload from byte 5, MIC at 3-4.
 * Notifications (device to phone): nonce = revMac[0..2] frame[0..4], payload from byte 7, MIC at 5-6.
 */
public final class TelinkAes {

    private TelinkAes() {
    }

    public static byte[] att(byte[] key, byte[] in, boolean decrypt) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(reverse(block(key)), "AES"));
            return reverse(cipher.doFinal(reverse(block(in))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] att(byte[] key, byte[] in) {
        return att(key, in, false);
    }

    /** Decrypts a command frame in place; false when its MIC does not match. */
    public static boolean openCommand(byte[] key, byte[] revMac, byte[] frame) {
        byte[] nonce = new byte[8];
        System.arraycopy(revMac, 0, nonce, 0, 4);
        nonce[4] = 1;
        System.arraycopy(frame, 0, nonce, 5, 3);
        stream(key, nonce, frame, 5);
        byte[] mic = mic(key, nonce, frame, 5);
        return frame[3] == mic[0] && frame[4] == mic[1];
    }

    /** Encrypts a notification frame in place (MIC first, then the key stream). */
    public static void sealNotification(byte[] key, byte[] revMac, byte[] frame) {
        byte[] nonce = new byte[8];
        System.arraycopy(revMac, 0, nonce, 0, 3);
        System.arraycopy(frame, 0, nonce, 3, 5);
        byte[] mic = mic(key, nonce, frame, 7);
        frame[5] = mic[0];
        frame[6] = mic[1];
        stream(key, nonce, frame, 7);
    }

    private static byte[] mic(byte[] key, byte[] nonce, byte[] frame, int off) {
        byte[] b = new byte[16];
        System.arraycopy(nonce, 0, b, 0, 8);
        b[8] = (byte) (frame.length - off);
        b = att(key, b);
        for (int i = off; i < frame.length; i += 16) {
            for (int j = 0; j < 16 && i + j < frame.length; j++) {
                b[j] ^= frame[i + j];
            }
            b = att(key, b);
        }
        return b;
    }

    private static void stream(byte[] key, byte[] nonce, byte[] frame, int off) {
        for (int i = off; i < frame.length; i += 16) {
            byte[] e = new byte[16];
            e[0] = (byte) ((i - off) / 16);
            System.arraycopy(nonce, 0, e, 1, 8);
            e = att(key, e);
            for (int j = 0; j < 16 && i + j < frame.length; j++) {
                frame[i + j] ^= e[j];
            }
        }
    }

    public static byte[] block(byte[] in) {
        byte[] out = new byte[16];
        System.arraycopy(in, 0, out, 0, Math.min(16, in.length));
        return out;
    }

    public static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    public static byte[] reverse(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[in.length - 1 - i];
        }
        return out;
    }
}
