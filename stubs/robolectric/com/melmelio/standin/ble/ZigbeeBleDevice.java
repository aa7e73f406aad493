package com.melmelio.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a ZigBee-over-BLE ("ZM") device (light or PIR sensor) as the app's
 * ZigbeeMeshController, ProtocolZigbeeMesh and its clusters speak to it. It shares the Telink
 * side of TelinkMeshDevice: the GATT service, the login on PAIR (0C -> 0D / 0E) and the new mesh
 * name and password (04, 05, then a read gives 07). What differs:
 * - advertising: firmware 2.0.34, BLE module hardware 1.1 (bytes 19-20) and the ZigBee provision
 *   state (00 none, 60 ours, A0 another network) in byte 21 of the manufacturer data; PIR
 *   battery in byte 16;
 * - commands on COMMAND: byte 0 clear (00 ZigBee cluster, 01 ZigBee group, 02 vendor BLE), bytes
 *   1..16 one block under the session key (encrypt_new), the rest clear; the plain text is
 *   type, CRC-8 (reflected, poly 0x6C, over length and payload), length, payload. A frame whose CRC
 *   does not match is dropped. Vendor commands handled: 03 provision network, 04 network key (then
 *   the device is on the ZigBee network and notifies 83), 0A status, 01 kick out, 11/12 PIR
 *   settings set/get, 13 luminosity. ZigBee cluster 0006 (on/off) is applied;
 * - notifications on STATUS: byte 0 clear type, bytes 1..16 one block under the session key
 *   (decrypt_new reverses it), the rest clear: 80 status, 03/04 acknowledgements, 83 provisioned,
 *   12 PIR settings, 13 luminosity;
 * - firmware update on FAST_OTA ...1915 (ZigBeeMeshOTAService): the first write is the erase
 *   command, then packets of index (2 bytes, low first), 16 image bytes and a CRC, ending with a
 *   4-byte check packet that completes the image. A read gives the flash state (2 erased) and
 *   the result of the writes so far (0 ok, 2 a packet missing).
 */
public class ZigbeeBleDevice extends TelinkMeshDevice {

    public static final int NOT_PROVISIONED = 0x00;
    public static final int PROVISIONED = 0x60;
    public static final int OTHER_NETWORK = 0xA0;
    public static final UUID FAST_OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1915");

    public int provisionState = NOT_PROVISIONED;
    /** What the provision-network command set: channel, PAN id, extended PAN id, room and remote groups. */
    public int channel;
    public byte[] panId;
    public byte[] extendedPanId;
    public int roomGroup;
    public int remoteGroup;
    public byte[] networkKey;
    /** PIR settings as AwoxSensorSettingsSet encodes them (9 bytes), and the measured light level. */
    public byte[] pirSettings = new byte[9];
    public int luminosity = 3;
    public int battery = 90;
    /** Vendor command ids (type 02) and cluster ids (types 00/01) this device accepted, in order. */
    public final List<Integer> zigbeeCommands = new ArrayList<>();
    /** The firmware image the last completed update wrote, tail padding included. */
    public byte[] image;
    private ByteArrayOutputStream flash;
    private int otaResult;

    public ZigbeeBleDevice(String mac, byte[] productId, boolean isLight, String meshName, String password, int meshAddress) {
        super(mac, productId, isLight, meshName, password, meshAddress);
        firmware = new byte[]{2, 0, 34};
        addCharacteristic(service, FAST_OTA, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    /** A ZigBee colour light out of its box (ESMLzm-c9, product id 0x2023). */
    public static ZigbeeBleDevice newLight(String mac, int meshAddress) {
        return new ZigbeeBleDevice(mac, new byte[]{0x20, 0x23}, true, UNPAIRED, DEFAULT_PASSWORD, meshAddress);
    }

    /** A ZigBee PIR sensor (EPIR-Zm, product id 0x2058) in the given mesh. */
    public static ZigbeeBleDevice pir(String mac, String meshName, String password, int meshAddress) {
        ZigbeeBleDevice pir = new ZigbeeBleDevice(mac, new byte[]{0x20, 0x58}, false, meshName, password, meshAddress);
        pir.provisionState = PROVISIONED;
        return pir;
    }

    @Override
    protected byte[] manufacturerData() {
        byte[] data = super.manufacturerData();
        data[13] = (byte) (provisionState == PROVISIONED ? 1 : 0);
        data[16] = (byte) battery;
        data[20] = 1;
        data[21] = (byte) provisionState;
        return data;
    }

    @Override
    protected void onNotificationsEnabled(UUID characteristic) {
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
        if (FAST_OTA.equals(characteristic.getUuid())) {
            return new byte[]{(byte) (flash != null ? 2 : 0), (byte) otaResult};
        }
        return super.onRead(characteristic);
    }

    private void ota(byte[] value) {
        if (flash == null) {
            flash = new ByteArrayOutputStream();
            otaResult = 0;
        } else if ((value[0] & 0xff | (value[1] & 0xff) << 8) != flash.size() / 16) {
            otaResult = 2;
        } else if (value.length == 20) {
            flash.write(value, 2, 16);
        } else {
            image = flash.toByteArray();
            flash = null;
        }
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (FAST_OTA.equals(characteristic)) {
            ota(value);
            return;
        }
        if (!COMMAND.equals(characteristic)) {
            super.onWrite(characteristic, value);
            return;
        }
        if (sessionKey == null || value.length < 17) {
            return;
        }
        byte[] plain = value.clone();
        byte[] block = TelinkAes.att(sessionKey, TelinkAes.reverse(Arrays.copyOfRange(value, 1, 17)), true);
        System.arraycopy(block, 0, plain, 1, 16);
        int length = plain[2] & 0xff;
        if (3 + length > plain.length || (crc(Arrays.copyOfRange(plain, 2, 3 + length)) & 0xff) != (plain[1] & 0xff)) {
            return;
        }
        byte[] p = Arrays.copyOfRange(plain, 3, 3 + length);
        if (plain[0] == 2) {
            vendor(p);
        } else if (plain[0] == 0 || plain[0] == 1) {
            cluster(p);
        }
    }

    private void vendor(byte[] p) {
        int command = p[0] & 0xff;
        zigbeeCommands.add(command);
        switch (command) {
            case 0x03:
                channel = p[1] & 0xff;
                panId = Arrays.copyOfRange(p, 2, 4);
                extendedPanId = Arrays.copyOfRange(p, 4, 12);
                roomGroup = (p[12] & 0xff) | (p[13] & 0xff) << 8;
                remoteGroup = (p[14] & 0xff) | (p[15] & 0xff) << 8;
                send(0x03, new byte[]{0});
                break;
            case 0x04:
                networkKey = Arrays.copyOfRange(p, 1, 17);
                send(0x04, new byte[]{0});
                if (panId != null) {
                    provisionState = PROVISIONED;
                    send(0x83, new byte[]{0});
                }
                break;
            case 0x0A:
                sendStatus();
                break;
            case 0x01:
                name = UNPAIRED;
                password = DEFAULT_PASSWORD;
                provisionState = NOT_PROVISIONED;
                networkKey = null;
                break;
            case 0x11:
                pirSettings = Arrays.copyOfRange(p, 1, 10);
                break;
            case 0x12:
                send(0x12, pirSettings);
                break;
            case 0x13:
                send(0x13, new byte[]{(byte) luminosity});
                break;
            default:
        }
    }

    /** len addrHi addrLo endpoint clusterLo clusterHi value... */
    private void cluster(byte[] p) {
        int address = (p[0] & 0xff) << 8 | (p[1] & 0xff);
        int clusterId = (p[3] & 0xff) | (p[4] & 0xff) << 8;
        if (address != meshAddress && address != 0xFFFF) {
            return;
        }
        zigbeeCommands.add(clusterId);
        if (clusterId == 0x0006) {
            power = p[5] & 1;
            sendStatus();
        }
    }

    private void sendStatus() {
        byte[] mac = macBytes();
        byte[] data = new byte[18];
        data[0] = (byte) meshAddress;
        data[1] = (byte) (meshAddress >> 8);
        data[7] = mac[5];
        data[8] = mac[4];
        data[9] = mac[3];
        data[10] = mac[2];
        data[12] = (byte) (power | lightMode << 1);
        data[13] = (byte) (2 + whiteBrightness * 2);
        data[14] = (byte) (whiteTemperature * 2);
        data[17] = (byte) provisionState;
        send(0x80, data);
    }

    /** Type byte clear, then one block under the session key, the rest clear. */
    private void send(int type, byte[] data) {
        if (sessionKey == null) {
            return;
        }
        byte[] frame = new byte[Math.max(20, data.length + 1)];
        frame[0] = (byte) type;
        System.arraycopy(data, 0, frame, 1, data.length);
        byte[] cipher = TelinkAes.reverse(TelinkAes.att(sessionKey, Arrays.copyOfRange(frame, 1, 17)));
        System.arraycopy(cipher, 0, frame, 1, 16);
        notify(STATUS, frame);
    }

    /** Reflected CRC-8, polynomial 0x6C, initial value 0. */
    static int crc(byte[] values) {
        int crc = 0;
        for (byte value : values) {
            crc ^= value & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x6c : crc >>> 1;
            }
        }
        return crc;
    }
}
