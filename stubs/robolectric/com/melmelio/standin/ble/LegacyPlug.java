package com.melmelio.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth plug of the range before the mesh (model SMP-B16-FR), reached by a
 * direct GATT link, as the app's RevogiSmartPlugController and RevogiOTAService speak to it:
 * - advertises its model name; its manufacturer data holds only its firmware (major, then
 *   minor * 10 + patch);
 * - service fff0: the app writes command frames on fff3 (in pieces of up to 20 bytes),
 *   0F, length (3 + n), command, 00, n data bytes, checksum (command + 1 + data), FF FF; the
 *   plug answers the commands it knows with one frame of the same form on fff4 (notified, in
 *   pieces of up to 20 bytes): 01 clock (s, min, h, day, month, year high, low), 03 power and
 *   06 calendar (5 slots of 22 bytes, kept as written) with their command and a 00, 07 calendar
 *   read with the 5 slots, 04 power and current read with on, 0, power in mW big-endian;
 * - update (after a clock frame): frames of command FF with data 00 (flush: forget any image),
 *   01 (start) and 02 csHi csLo (end, with the image's checksum: 1 + its bytes), the image in
 *   pieces on fff1 (write without response) between start and end; each FF frame is answered
 *   with FF, its step and 00 (01 for an end whose checksum fails); a matching image is taken;
 * - a read of fff1 gives the firmware.
 */
public class LegacyPlug extends BlePeripheral {

    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID IMAGE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final String MODEL_NAME = "SMP-B16-FR";

    /** Firmware major, minor, patch. */
    public byte[] firmware = {1, 2, 0};
    public int power = 1;
    /** What the plugged-in appliance draws while the plug is on, in mW. */
    public int loadMilliwatts;
    /** The plug's clock as last set: s, min, h, day, month, year. */
    public int[] clock;
    /** The 5 calendar slots of 22 bytes as the app wrote them. */
    public byte[] calendar = new byte[110];
    /** The last image taken by an update, null before. */
    public byte[] image;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public LegacyPlug(String mac) {
        super(mac, MODEL_NAME);
        BluetoothGattService service = addService(SERVICE);
        addCharacteristic(service, IMAGE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(service, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        addCharacteristic(service, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The firmware as the app shows it, e.g. "1.2.0". */
    public String version() {
        return firmware[0] + "." + firmware[1] + "." + firmware[2];
    }

    @Override
    protected byte[] manufacturerData() {
        return new byte[]{firmware[0], (byte) (firmware[1] * 10 + firmware[2])};
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
        if (IMAGE.equals(characteristic.getUuid())) {
            return firmware.clone();
        }
        return super.onRead(characteristic);
    }

    @Override
    protected void onDisconnected() {
        frame.reset();
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (IMAGE.equals(characteristic)) {
            received.write(value, 0, value.length);
            return;
        }
        if (!COMMAND.equals(characteristic)) {
            return;
        }
        if (frame.size() == 0 && (value.length < 2 || value[0] != 0x0F)) {
            return;
        }
        frame.write(value, 0, value.length);
        byte[] packet = frame.toByteArray();
        // a frame is complete with its length (3 + n) plus header, checksum and end: n + 7 bytes
        if (packet.length < (packet[1] & 0xff) + 4) {
            return;
        }
        frame.reset();
        handle(packet[2], Arrays.copyOfRange(packet, 4, (packet[1] & 0xff) + 1));
    }

    private void handle(byte command, byte[] data) {
        switch (command) {
            case 0x01:
                clock = new int[]{data[0], data[1], data[2], data[3], data[4], (data[5] & 0xff) << 8 | (data[6] & 0xff)};
                answer(command, new byte[]{0});
                break;
            case 0x03:
                power = data[0] & 1;
                answer(command, new byte[]{0});
                break;
            case 0x04:
                int milliwatts = power == 1 ? loadMilliwatts : 0;
                answer(command, new byte[]{(byte) power, 0, (byte) (milliwatts >> 24), (byte) (milliwatts >> 16),
                        (byte) (milliwatts >> 8), (byte) milliwatts});
                break;
            case 0x06:
                calendar = Arrays.copyOf(data, 110);
                answer(command, new byte[]{0});
                break;
            case 0x07:
                answer(command, calendar);
                break;
            case (byte) 0xFF:
                update(data);
                break;
            default:
                break;
        }
    }

    /** The update frames: 00 flush (forget any image), 01 start, 02 end with the image's checksum. */
    private void update(byte[] data) {
        if (data[0] == 0x00 || data[0] == 0x01) {
            received.reset();
            answer((byte) 0xFF, new byte[]{data[0], 0});
        } else if (data[0] == 0x02) {
            byte[] got = received.toByteArray();
            int checksum = 1;
            for (byte b : got) {
                checksum += b & 0xff;
            }
            boolean valid = (checksum & 0xffff) == ((data[1] & 0xff) << 8 | (data[2] & 0xff));
            answer((byte) 0xFF, new byte[]{0x02, (byte) (valid ? 0 : 1)});
            if (valid) {
                image = got;
            }
        }
    }

    /** Sends a frame 0F, 3 + n, command, 00, data, checksum, FF FF, in notifications of up to 20 bytes. */
    private void answer(byte command, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0F);
        out.write(3 + data.length);
        out.write(command);
        out.write(0);
        out.write(data, 0, data.length);
        int checksum = command + 1;
        for (byte b : data) {
            checksum += b;
        }
        out.write(checksum);
        out.write(0xFF);
        out.write(0xFF);
        byte[] packet = out.toByteArray();
        for (int i = 0; i < packet.length; i += 20) {
            notify(NOTIFY, Arrays.copyOfRange(packet, i, Math.min(packet.length, i + 20)));
        }
    }
}
