package com.melmelio.standin.ble;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth-mesh light or plug with the device settings that the app's settings
 * screen writes through TelinkMeshController, on top of what TelinkMeshDevice does:
 * - 0xD0 EE 17 b: plug LED on (bit 0) or off; 0xD0 EE 1D b: power-loss recovery (1 = off);
 * applied to itself or, relayed, to the other stand-ins of this kind in its mesh;
 * - 0xEA 10 1C: answers 0xD8 [1C, recovery] (TelinkMeshDevice answers 0xEA 10 13 with the LED).
 */
public class TelinkSettingsDevice extends TelinkMeshDevice {

    public int powerLossRecovery = 1;

    public TelinkSettingsDevice(String mac, byte[] productId, boolean isLight, String meshName, String password, int meshAddress) {
        super(mac, productId, isLight, meshName, password, meshAddress);
    }

    /** A colour mesh light (SMLm-c9) with firmware 2.6.0, the first with power-loss recovery. */
    public static TelinkSettingsDevice light(String mac, String meshName, String password, int meshAddress) {
        TelinkSettingsDevice light = new TelinkSettingsDevice(mac, new byte[]{0x00, 0x13}, true, meshName, password, meshAddress);
        light.firmware = new byte[]{2, 6, 0};
        return light;
    }

    /** A mesh plug (ESMP-Bm10-FR). */
    public static TelinkSettingsDevice plug(String mac, String meshName, String password, int meshAddress) {
        return new TelinkSettingsDevice(mac, new byte[]{0x00, 0x62}, false, meshName, password, meshAddress);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (COMMAND.equals(characteristic) && sessionKey != null && value.length == 20) {
            byte[] frame = value.clone();
            int dst = -1;
            if (TelinkAes.openCommand(sessionKey, TelinkAes.reverse(macBytes()), frame)) {
                dst = (frame[5] & 0xff) | (frame[6] & 0xff) << 8;
            }
            // the node the phone is connected to relays to the others of its mesh
            for (BlePeripheral device : BleAir.devices()) {
                if (device instanceof TelinkSettingsDevice) {
                    TelinkSettingsDevice node = (TelinkSettingsDevice) device;
                    boolean sameMesh = node.getName().equals(getName()) && node.password.equals(password);
                    if (dst == 0 ? node == this : sameMesh && (dst == node.meshAddress || dst == 0xFFFF)) {
                        node.setting(this, frame[7] & 0xff, Arrays.copyOfRange(frame, 10, 20));
                    }
                }
            }
        }
        super.onWrite(characteristic, value);
    }

    /** Applies a setting command that reached this node through the entry point. */
    private void setting(TelinkSettingsDevice entry, int opcode, byte[] p) {
        if (opcode == 0xD0 && (p[0] & 0xff) == 0xEE && p[1] == 0x17) {
            plugLed = (p[2] & 1) == 1;
        } else if (opcode == 0xD0 && (p[0] & 0xff) == 0xEE && p[1] == 0x1D) {
            powerLossRecovery = p[2];
        } else if (opcode == 0xEA && p[1] == 0x1C) {
            entry.send(meshAddress, 0xD8, new byte[]{0x1C, (byte) powerLossRecovery});
        }
    }
}
