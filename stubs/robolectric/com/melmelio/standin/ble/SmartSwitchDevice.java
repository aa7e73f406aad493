package com.melmelio.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth (non-mesh) remote switch: the "Smart Pebble" (model SMS-M) or the
 * wall switch (SCH-D), as the app's AwoxSmartSwitchController speaks to it:
 * - advertises its model name with the short vendor manufacturer data that ManufacturerSpecificData
 *   reads (vendor 60 01, MAC least significant byte first, product id, firmware, battery at 18);
 * - GATT service 002d6643-...: paired lights (002d0001/0002, 8 slots of 6 address bytes),
 *   7 preset lists (002d0003..0009: count, then r g b temperature brightness each), the action
 *   bindings (002d000a, one byte per action, 1 = disabled) and the command characteristic
 *   (002d000c);
 * - commands: 13 = home mesh credentials (name at 1..8, password at 9..16), 15 = mesh group
 *   (big-endian at 1..2), 14 = save the current settings, 1 = end of pairing (save, then reboot:
 *   the link drops), 2 = discard the changes (reboot), 3 = reboot into its bootloader (the link
 *   drops and the device comes back at its address + 1 as a Nordic DFU target, NordicDfuBootloader,
 *   while it advertises at its own address with the DFU service added; once that has taken and
 *   activated an image, the switch runs it and advertises as a plain switch with its version),
 *   4 = factory reset.
 * A value written and not saved is lost at the next reboot, as on the device.
 */
public class SmartSwitchDevice extends BlePeripheral {

    private static final String BASE = "-2d65-6369-7672-6553586f7741";
    public static final UUID SERVICE = UUID.fromString("002d6643" + BASE);
    public static final UUID GROUP_1 = UUID.fromString("002d0001" + BASE);
    public static final UUID GROUP_2 = UUID.fromString("002d0002" + BASE);
    public static final UUID BINDING = UUID.fromString("002d000a" + BASE);
    public static final UUID COMMAND = UUID.fromString("002d000c" + BASE);
    /** Nordic legacy DFU service, exposed while the device runs its bootloader. */
    public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");

    public byte[] firmware = {1, 4, 0};
    public int battery = 90;

    /** The settings the device keeps (saved) and the ones being edited over the link. */
    private final Settings saved = new Settings();
    private Settings edited = new Settings();
    /** Commands written to the command characteristic, first byte each, in order. */
    public final List<Integer> commands = new ArrayList<>();
    public boolean inBootloader;
    /** The bootloader the last command 3 started, at this address + 1. */
    public NordicDfuBootloader bootloader;

    public SmartSwitchDevice(String mac, String model) {
        super(mac, model);
        BluetoothGattService service = addService(SERVICE);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        addCharacteristic(service, GROUP_1, rw);
        addCharacteristic(service, GROUP_2, rw);
        for (int i = 3; i <= 9; i++) {
            addCharacteristic(service, preset(i - 2), rw);
        }
        addCharacteristic(service, BINDING, rw);
        addCharacteristic(service, COMMAND, rw);
    }

    /** A Smart Pebble (SMS-M). */
    public static SmartSwitchDevice pebble(String mac) {
        return new SmartSwitchDevice(mac, "SMS-M");
    }

    public static UUID preset(int index) {
        return UUID.fromString(String.format("002d%04x", index + 2) + BASE);
    }

    /** The name lights take when the user links them to this switch (its mesh of one): P-/S- and the last 3 MAC bytes. */
    public String pairingMeshName() {
        return ("SMS-M".equals(name) ? "P-" : "S-") + mac.replace(":", "").substring(6);
    }

    public String meshName() {
        return saved.meshName;
    }

    public String meshPassword() {
        return saved.meshPassword;
    }

    public int meshGroup() {
        return saved.meshGroup;
    }

    /** The saved paired light addresses. */
    public List<String> pairedLights() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i + 6 <= saved.group1.length; i += 6) {
            byte[] slot = Arrays.copyOfRange(saved.group1, i, i + 6);
            if (!Arrays.equals(slot, new byte[6])) {
                StringBuilder address = new StringBuilder();
                for (byte b : slot) {
                    address.append(address.length() == 0 ? "" : ":").append(String.format("%02X", b));
                }
                out.add(address.toString());
            }
        }
        return out;
    }

    public byte[] savedBinding() {
        return saved.binding.clone();
    }

    public byte[] savedPresets(int index) {
        return saved.presets[index - 1].clone();
    }

    /** The user sets a preset on the device itself (long press), saved at once. */
    public void storePreset(int index, byte[] value) {
        saved.presets[index - 1] = value.clone();
        edited = saved.copy();
    }

    @Override
    protected byte[] manufacturerData() {
        byte[] data = offMeshData(firmware);
        data[18] = (byte) battery;
        return data;
    }

    /** In its bootloader it also lists the DFU service (AD type 0x07, least significant byte first). */
    @Override
    public byte[] scanRecord() {
        byte[] record = super.scanRecord();
        if (!inBootloader) {
            return record;
        }
        return ByteBuffer.allocate(record.length + 18).order(ByteOrder.LITTLE_ENDIAN).put(record).put((byte) 17).put((byte) 0x07)
                .putLong(DFU_SERVICE.getLeastSignificantBits()).putLong(DFU_SERVICE.getMostSignificantBits()).array();
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (GROUP_1.equals(uuid)) {
            return edited.group1.clone();
        } else if (GROUP_2.equals(uuid)) {
            return edited.group2.clone();
        } else if (BINDING.equals(uuid)) {
            return edited.binding.clone();
        }
        for (int i = 1; i <= 7; i++) {
            if (preset(i).equals(uuid)) {
                return edited.presets[i - 1].clone();
            }
        }
        return super.onRead(characteristic);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (GROUP_1.equals(characteristic)) {
            edited.group1 = value.clone();
        } else if (GROUP_2.equals(characteristic)) {
            edited.group2 = value.clone();
        } else if (BINDING.equals(characteristic)) {
            edited.binding = value.clone();
        } else if (COMMAND.equals(characteristic) && value.length > 0) {
            command(value);
        } else {
            for (int i = 1; i <= 7; i++) {
                if (preset(i).equals(characteristic)) {
                    edited.presets[i - 1] = value.clone();
                }
            }
        }
    }

    @Override
    protected void onDisconnected() {
        edited = saved.copy();
    }

    private void command(byte[] value) {
        int command = value[0] & 0xff;
        commands.add(command);
        switch (command) {
            case 13:
                edited.meshName = text(value, 1);
                edited.meshPassword = text(value, 9);
                break;
            case 15:
                edited.meshGroup = (value[1] & 0xff) << 8 | (value[2] & 0xff);
                break;
            case 14:
                saved.set(edited);
                break;
            case 1:
                saved.set(edited);
                main.postDelayed(this::dropLink, 100);
                break;
            case 2:
                main.postDelayed(this::dropLink, 100);
                break;
            case 3:
                enterBootloader();
                main.postDelayed(this::dropLink, 100);
                break;
            case 4:
                saved.set(new Settings());
                main.postDelayed(this::dropLink, 100);
                break;
            default:
                break;
        }
    }

    /** Reboots into its bootloader (command 3; an update that stopped half-way leaves it there). */
    public void enterBootloader() {
        inBootloader = true;
        bootloader = BleAir.add(new NordicDfuBootloader(this));
    }

    /** The bootloader restarts the switch on the image it activated (null: the one it had). */
    void leaveBootloader(byte[] image) {
        inBootloader = false;
        bootloader.answering = false;
        if (image != null) {
            firmware = imageVersion(image, firmware);
        }
    }

    private static String text(byte[] value, int from) {
        int end = from;
        while (end < Math.min(from + 8, value.length) && value[end] != 0) {
            end++;
        }
        return new String(value, from, end - from, StandardCharsets.UTF_8);
    }

    /** What the device keeps in its memory. */
    private static final class Settings {
        String meshName = "";
        String meshPassword = "";
        int meshGroup;
        byte[] group1 = new byte[48];
        byte[] group2 = new byte[48];
        /** One byte per action slot, 0 = enabled (the device's defaults). */
        byte[] binding = new byte[16];
        byte[][] presets = new byte[7][];

        Settings() {
            for (int i = 0; i < 7; i++) {
                presets[i] = new byte[]{0};
            }
        }

        Settings copy() {
            Settings copy = new Settings();
            copy.set(this);
            return copy;
        }

        void set(Settings other) {
            meshName = other.meshName;
            meshPassword = other.meshPassword;
            meshGroup = other.meshGroup;
            group1 = other.group1.clone();
            group2 = other.group2.clone();
            binding = other.binding.clone();
            for (int i = 0; i < 7; i++) {
                presets[i] = other.presets[i].clone();
            }
        }
    }
}
