package com.melmelio.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth-mesh (Telink light mesh) light or plug, as the app's
 * TelinkMeshController, ProtocolTelink and BluetoothScanner speak to it:
 * - advertises its mesh name (or "unpaired") with the 29-byte manufacturer data that
 *   AdvertisingPacket / ManufacturerSpecificData read (vendor 60 01, product id, MAC, firmware,
 *   mesh address, power bit);
 * - GATT service ...1910 with STATUS ...1911 (notify), COMMAND ...1912, OTA ...1913, PAIR ...1914;
 * - login on PAIR: 0C R_app proof -> 0D R_dev when the proof matches its own mesh name and
 *   password, 0E otherwise; session key = att(name ^ password, R_app R_dev);
 * - new credentials on PAIR (04 name, 05 password, 06 long term key, then a read gives 07);
 * - encrypted 20-byte commands on COMMAND, applied to its own state when addressed to it (its
 *   mesh address, 0 when it is the connected node, 0xFFFF or one of its groups), and to the other stand-ins of the same mesh,
 *   as a mesh relays them: power, light mode, white brightness / temperature, colour and colour
 *   brightness, groups, mesh address, time, status and group requests, kick-out, colour sequence
 *   preset (C8), its colour and fade durations (F5, F6, int LE), candle mode (C9);
 * - schedule records (DE, the 9 bytes of ProtocolTelink.getDataForSchedule), kept by their first
 *   byte (type in bits 0-2, slot in bits 3-7), one per slot;
 * - user-notify reads (EA [relay, what, slot]) answered with D8 [what, ...]: 01/02 the sequence
 *   durations, 07 the timer, dawn simulator, nightlight or program record of the slot, 08 the
 *   presence simulator, 16 the plug program of the slot (an empty slot: type 0, or a plug program
 *   off with no times), 13 the plug's current power in tenths of a watt (the load while on) and
 *   its LED, 14/15 its hourly (tenths of Wh) and daily (2 Wh) history in buckets of four, newest
 *   first, as if the load had been drawn all along;
 * - encrypted notifications on STATUS: the status reply (DB), the online/state notify (DC) after
 *   each change and at login for every node of its mesh, groups (D4), time (E9), address (E1);
 * - a firmware image on OTA, as MeshOTAService writes it: 20-byte packets [index LE16, 16 image
 *   bytes, CRC], indexes counting from 0, then a 4-byte end packet [index LE16, CRC]; at the end,
 *   with every index in order, the device keeps the image (otaImage, the last packet's 0xFF fill
 *   included), reboots (the link drops) and advertises the version the image names.
 */
public class TelinkMeshDevice extends BlePeripheral {

    public static final UUID SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
    public static final UUID STATUS = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1911");
    public static final UUID COMMAND = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    public static final UUID OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1913");
    public static final UUID PAIR = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1914");

    public static final String UNPAIRED = "unpaired";
    public static final String DEFAULT_PASSWORD = "1234";

    /** Product id as the app's descriptors write it, high byte first. */
    public final byte[] productId;
    public final boolean isLight;
    public String password;
    public int meshAddress;
    public byte[] firmware = {2, 1, 0};

    // state the app's commands change
    public int power = 1;
    /** 0 white, 1 colour. */
    public int lightMode;
    public int whiteBrightness = 127;
    public int whiteTemperature = 64;
    public int colorBrightness = 100;
    public int red = 255;
    public int green = 255;
    public int blue = 255;
    public final List<Integer> groups = new ArrayList<>();
    public long time;
    /** Colour sequence: the preset code, its colour and fade durations in ms; candle mode. */
    public int sequencePreset;
    public int sequenceColorDuration;
    public int sequenceFadeDuration;
    public boolean candle;
    /** Schedule records as the app wrote them, by their first byte (type and slot). */
    public final Map<Integer, byte[]> schedules = new HashMap<>();
    /** A plug's load in watts, set by a test; drawn while the plug is on. */
    public int load;
    /** A plug's LED (TelinkSettingsDevice switches it). */
    public boolean plugLed = true;
    /** Opcodes of the commands this device accepted (decrypted, MIC checked), in order. */
    public final List<Integer> commands = new ArrayList<>();

    protected byte[] sessionKey;
    protected final BluetoothGattService service;
    private byte[] pairAnswer = {0};
    private String newName;
    private String newPassword;
    private int sequence;

    public TelinkMeshDevice(String mac, byte[] productId, boolean isLight, String meshName, String password, int meshAddress) {
        super(mac, meshName);
        this.productId = productId.clone();
        this.isLight = isLight;
        this.password = password;
        this.meshAddress = meshAddress;
        service = addService(SERVICE);
        int rwn = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        addCharacteristic(service, STATUS, rwn | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(service, COMMAND, rwn | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(service, OTA, rwn | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        addCharacteristic(service, PAIR, rwn);
    }

    /** A colour mesh light (SMLm-c9, product id 0x0013). */
    public static TelinkMeshDevice light(String mac, String meshName, String password, int meshAddress) {
        return new TelinkMeshDevice(mac, new byte[]{0x00, 0x13}, true, meshName, password, meshAddress);
    }

    /** A mesh plug (ESMP-Bm10-FR, product id 0x0062). */
    public static TelinkMeshDevice plug(String mac, String meshName, String password, int meshAddress) {
        return new TelinkMeshDevice(mac, new byte[]{0x00, 0x62}, false, meshName, password, meshAddress);
    }

    /** A mesh light of a product id the app has no model for: it takes it for a GENLm. */
    public static TelinkMeshDevice genericLight(String mac, String meshName, String password, int meshAddress) {
        return new TelinkMeshDevice(mac, new byte[]{0x00, 0x01}, true, meshName, password, meshAddress);
    }

    /** A device out of its box: "unpaired", password 1234. */
    public static TelinkMeshDevice newLight(String mac, int meshAddress) {
        return light(mac, UNPAIRED, DEFAULT_PASSWORD, meshAddress);
    }

    public boolean isLoggedIn() {
        return sessionKey != null && isConnected();
    }

    /**
     * Someone switches the device at the device itself: its power changes, its next
     * advertisement carries it, and the node of its mesh the phone is logged in to reports it.
     */
    public void press(int newPower) {
        power = newPower;
        for (TelinkMeshDevice node : mesh()) {
            if (node.isLoggedIn()) {
                reportState(node);
            }
        }
    }

    @Override
    protected byte[] manufacturerData() {
        byte[] mac6 = macBytes();
        byte[] data = new byte[29];
        data[0] = 0x60;
        data[1] = 0x01;
        data[2] = productId[1];
        data[3] = productId[0];
        data[4] = mac6[5];
        data[5] = mac6[4];
        data[6] = mac6[3];
        data[7] = mac6[2];
        System.arraycopy(firmware, 0, data, 8, 3);
        data[11] = (byte) meshAddress;
        data[12] = (byte) (meshAddress >> 8);
        data[13] = (byte) (power & 1);
        data[18] = 1;
        data[19] = 1;
        return data;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (PAIR.equals(characteristic)) {
            pair(value);
        } else if (OTA.equals(characteristic) && sessionKey != null && value.length >= 4) {
            ota(value);
        } else if (COMMAND.equals(characteristic) && sessionKey != null && value.length == 20) {
            byte[] frame = value.clone();
            if (TelinkAes.openCommand(sessionKey, TelinkAes.reverse(macBytes()), frame)) {
                int dst = (frame[5] & 0xff) | (frame[6] & 0xff) << 8;
                for (TelinkMeshDevice node : mesh()) {
                    // address 0 is the node the phone is connected to
                    if (dst == 0 ? node == this : node.isAddressedBy(dst)) {
                        node.apply(this, frame[7] & 0xff, Arrays.copyOfRange(frame, 10, 20));
                    }
                }
            }
        }
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
        if (PAIR.equals(characteristic.getUuid())) {
            if (sessionKey != null && newName != null && newPassword != null) {
                name = newName;
                password = newPassword;
                newName = newPassword = null;
                pairAnswer = new byte[]{0x07};
            }
            return pairAnswer.clone();
        }
        return super.onRead(characteristic);
    }

    @Override
    protected void onNotificationsEnabled(UUID characteristic) {
        if (STATUS.equals(characteristic) && sessionKey != null) {
            for (TelinkMeshDevice node : mesh()) {
                node.reportState(this);
            }
        }
    }

    @Override
    protected void onDisconnected() {
        sessionKey = null;
        pairAnswer = new byte[]{0};
    }

    private void pair(byte[] value) {
        if (value.length == 0) {
            return;
        }
        if (value[0] == 0x0C && value.length >= 17) {
            byte[] random = Arrays.copyOfRange(value, 1, 9);
            byte[] proof = TelinkAes.att(random, credentials());
            if (Arrays.equals(Arrays.copyOf(proof, 8), Arrays.copyOfRange(value, 9, 17))) {
                byte[] own = new byte[8];
                new SecureRandom().nextBytes(own);
                byte[] material = new byte[16];
                System.arraycopy(random, 0, material, 0, 8);
                System.arraycopy(own, 0, material, 8, 8);
                sessionKey = TelinkAes.att(credentials(), material);
                pairAnswer = new byte[9];
                pairAnswer[0] = 0x0D;
                System.arraycopy(own, 0, pairAnswer, 1, 8);
            } else {
                sessionKey = null;
                pairAnswer = new byte[]{0x0E};
            }
        } else if (sessionKey != null && value.length >= 17 && value[0] >= 0x04 && value[0] <= 0x06) {
            byte[] plain = TelinkAes.att(sessionKey, TelinkAes.reverse(Arrays.copyOfRange(value, 1, 17)), true);
            String text = new String(plain, StandardCharsets.UTF_8).replace("\0", "");
            if (value[0] == 0x04) {
                newName = text;
            } else if (value[0] == 0x05) {
                newPassword = text;
            }
        }
    }

    private byte[] credentials() {
        return TelinkAes.xor(TelinkAes.block(name.getBytes(StandardCharsets.UTF_8)),
                TelinkAes.block(password.getBytes(StandardCharsets.UTF_8)));
    }

    /** The stand-ins that share this device's mesh name and password, this one included. */
    private List<TelinkMeshDevice> mesh() {
        List<TelinkMeshDevice> nodes = new ArrayList<>();
        nodes.add(this);
        for (BlePeripheral device : BleAir.devices()) {
            if (device != this && device instanceof TelinkMeshDevice && !UNPAIRED.equals(name)
                    && name.equals(device.name) && password.equals(((TelinkMeshDevice) device).password)) {
                nodes.add((TelinkMeshDevice) device);
            }
        }
        return nodes;
    }

    private boolean isAddressedBy(int dst) {
        return dst == 0xFFFF || dst == meshAddress || (dst >= 0x8000 && groups.contains(dst & 0xFF));
    }

    /** Applies a command that reached this node through the entry point. */
    private void apply(TelinkMeshDevice entry, int opcode, byte[] p) {
        commands.add(opcode);
        if (onCommand(entry, opcode, p)) {
            return;
        }
        boolean changed = true;
        switch (opcode) {
            case 0xD0:
                if ((p[0] & 0xff) == 0xEE) {
                    changed = false;
                    if (p[1] == 0x12) {
                        groups.clear();
                        for (int i = 2; i < p.length && p[i] != 0; i++) {
                            groups.add(p[i] & 0xff);
                        }
                    }
                } else {
                    power = p[0] & 1;
                }
                break;
            case 0x33:
                lightMode = p[0] & 1;
                break;
            case 0xF1:
                whiteBrightness = p[0] & 0xff;
                lightMode = 0;
                break;
            case 0xF0:
                whiteTemperature = p[0] & 0xff;
                lightMode = 0;
                break;
            case 0xF2:
                colorBrightness = p[0] & 0xff;
                lightMode = 1;
                break;
            case 0xE2:
                red = p[1] & 0xff;
                green = p[2] & 0xff;
                blue = p[3] & 0xff;
                lightMode = 1;
                break;
            case 0xD7:
                Integer group = p[1] & 0xff;
                groups.remove(group);
                if (p[0] == 1) {
                    groups.add(group);
                }
                break;
            case 0xE0:
                meshAddress = (p[0] & 0xff) | (p[1] & 0xff) << 8;
                entry.send(meshAddress, 0xE1, new byte[]{p[0], p[1]});
                break;
            case 0xE3:
                name = UNPAIRED;
                password = DEFAULT_PASSWORD;
                groups.clear();
                break;
            case 0xE4:
                time = System.currentTimeMillis();
                changed = false;
                break;
            case 0xDA:
                entry.send(meshAddress, 0xDB, new byte[]{(byte) (power | lightMode << 1), (byte) whiteBrightness,
                        (byte) whiteTemperature, (byte) colorBrightness, (byte) red, (byte) green, (byte) blue});
                changed = false;
                break;
            case 0xC8:
                sequencePreset = p[0] & 0xff;
                candle = false;
                changed = false;
                break;
            case 0xC9:
                candle = true;
                changed = false;
                break;
            case 0xF5:
                sequenceColorDuration = int32(p, 0);
                changed = false;
                break;
            case 0xF6:
                sequenceFadeDuration = int32(p, 0);
                changed = false;
                break;
            case 0xDE:
                schedules.put(p[0] & 0xff, Arrays.copyOf(p, 9));
                changed = false;
                break;
            case 0xEA:
                userNotify(entry, p[1] & 0xff, p[2] & 0xff);
                changed = false;
                break;
            case 0xDD:
                byte[] ids = new byte[8];
                Arrays.fill(ids, (byte) 0xFF);
                for (int i = 0; i < groups.size() && i < 8; i++) {
                    ids[i] = (byte) (int) groups.get(i);
                }
                entry.send(meshAddress, 0xD4, ids);
                changed = false;
                break;
            default:
                changed = false;
        }
        if (changed) {
            reportState(entry);
        }
    }

    /** Answers a user-notify read with D8 [what, ...]; nothing for what it does not know. */
    private void userNotify(TelinkMeshDevice entry, int what, int slot) {
        ByteBuffer reply = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put((byte) what);
        if (what == 0x01 || what == 0x02) {
            reply.putInt(what == 0x01 ? sequenceColorDuration : sequenceFadeDuration);
        } else if (what == 0x07 || what == 0x08 || what == 0x16) {
            byte[] record = null;
            for (int type : what == 0x07 ? new int[]{1, 2, 3} : new int[]{what == 0x08 ? 6 : 4}) {
                record = record != null ? record : schedules.get(slot << 3 | type);
            }
            reply.put(record != null ? record : what == 0x16 ? new byte[]{(byte) (slot << 3 | 4), (byte) 0x80}
                    : new byte[]{(byte) (slot << 3)});
        } else if (what == 0x13) {
            reply.put(new byte[2]).putShort((short) (power * load * 10)).put((byte) (plugLed ? 1 : 0));
        } else if (what == 0x14 || what == 0x15) {
            reply.put((byte) slot);
            for (int i = 0; i < 4; i++) {
                reply.putShort((short) (what == 0x14 ? load * 10 : load * 12));
            }
        } else {
            return;
        }
        entry.send(meshAddress, 0xD8, reply.array());
    }

    /** A variant's own commands (opcode, 10 parameter bytes); true when handled here. */
    protected boolean onCommand(TelinkMeshDevice entry, int opcode, byte[] params) {
        return false;
    }

    /** The online/state notify (DC) for this node, sent through the entry point. */
    private void reportState(TelinkMeshDevice entry) {
        entry.send(meshAddress, 0xDC, new byte[]{(byte) meshAddress, 1, (byte) (power | lightMode << 1),
                (byte) whiteBrightness, (byte) whiteTemperature, (byte) colorBrightness,
                (byte) red, (byte) green, (byte) blue, (byte) (meshAddress >> 8)});
    }

    /** Encrypts and notifies a frame from the given source address on this device's link. */
    protected void send(int source, int opcode, byte[] data) {
        if (sessionKey == null) {
            return;
        }
        sequence++;
        byte[] frame = new byte[20];
        frame[0] = (byte) sequence;
        frame[1] = (byte) (sequence >> 8);
        frame[2] = (byte) (sequence >> 16);
        frame[3] = (byte) source;
        frame[4] = (byte) (source >> 8);
        frame[7] = (byte) opcode;
        frame[8] = 0x60;
        frame[9] = 0x01;
        System.arraycopy(data, 0, frame, 10, Math.min(10, data.length));
        TelinkAes.sealNotification(sessionKey, TelinkAes.reverse(macBytes()), frame);
        notify(STATUS, frame);
    }

    /** The image taken by the last firmware update, null before one. */
    public byte[] otaImage;
    private final java.io.ByteArrayOutputStream otaReceived = new java.io.ByteArrayOutputStream();
    private int otaNext;

    private void ota(byte[] value) {
        int index = (value[0] & 0xff) | (value[1] & 0xff) << 8;
        if (index == 0) {
            otaReceived.reset();
            otaNext = 0;
        }
        if (index != otaNext++) {
            otaNext = -1;
        } else if (value.length == 20) {
            otaReceived.write(value, 2, 16);
        } else if (value.length == 4) {
            otaImage = otaReceived.toByteArray();
            firmware = imageVersion(otaImage, firmware);
            main.postDelayed(this::dropLink, 100);
        }
    }

    protected byte[] macBytes() {
        String[] parts = mac.split(":");
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }
}
