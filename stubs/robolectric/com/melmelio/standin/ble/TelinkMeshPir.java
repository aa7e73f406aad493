package com.melmelio.standin.ble;

import java.util.Arrays;

/**
 * Stand-in for a Bluetooth-mesh motion and light sensor (EGLO PIR, EPIRm, product id 0x0058), a
 * Telink mesh node as TelinkMeshDevice is, which keeps the 9 settings bytes the app's
 * TelinkMeshController writes with 0xF7 [00, settings] and answers the user-notify reads (0xEA
 * [relay, param]) with 0xD8: param 0x11 = [11, settings], param 0x12 = [12, luminosity].
 * Settings bytes: 0 = nightlight mode (bits 0-1), motion mode (2-3), sensitivity (4-7);
 * 1 = timeout; 2-4 nightlight scene; 5-7 motion scene; 8 = motion on (bit 0), nightlight on
 * (bit 1), luminosity threshold (bits 2-4).
 */
public class TelinkMeshPir extends TelinkMeshDevice {

    public byte[] settings = {0x05, 30, 64, 64, 0, 100, 64, 0, 0x0B};
    public int luminosity = 40;

    public TelinkMeshPir(String mac, String meshName, String password, int meshAddress) {
        super(mac, new byte[]{0x00, 0x58}, false, meshName, password, meshAddress);
    }

    @Override
    protected boolean onCommand(TelinkMeshDevice entry, int opcode, byte[] params) {
        if (opcode == 0xF7 && params[0] == 0x00) {
            settings = Arrays.copyOfRange(params, 1, 10);
            return true;
        } else if (opcode == 0xEA && params.length > 1 && params[1] == 0x11) {
            byte[] data = new byte[10];
            data[0] = 0x11;
            System.arraycopy(settings, 0, data, 1, 9);
            entry.send(meshAddress, 0xD8, data);
            return true;
        } else if (opcode == 0xEA && params.length > 1 && params[1] == 0x12) {
            entry.send(meshAddress, 0xD8, new byte[]{0x12, (byte) luminosity});
            return true;
        }
        return false;
    }
}
