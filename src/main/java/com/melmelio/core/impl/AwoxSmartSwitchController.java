/*
 * Controls a Bluetooth LE switch by turning named properties into reads and writes of
 * characteristics in one custom GATT service. A read starts in readInternal and completes
 * asynchronously in onCharacteristicRead, which checks the device and characteristic and hands the
 * decoded value to onRead. A write is encoded in writeInternal and sent through the inherited GATT
 * manager; onCharacteristicWrite reports completion for only the group 1 and command
 * characteristics. The nested Protocol class holds the UUIDs, the command codes and the byte
 * formats used in both directions. Both paths share the inherited mBluetoothDevice and the GATT
 * manager field.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.Preset;
import com.melmelio.core.util.HardwareUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class AwoxSmartSwitchController extends BluetoothGattController {

    public AwoxSmartSwitchController(Device device) {
        super(device);
    }

    /**
     * Both subscribe hooks are empty, so no property is delivered by notification; values arrive
     * only after an explicit read.
     */
    @Override
    protected void subscribeInternal(String property) {
    }

    @Override
    protected void unsubscribeInternal(String property) {
    }

    /**
     * Returns false when the manager holds no GATT connection for this device, and true only when
     * the connected device exposes the service with the fixed UUID built from the two long halves
     * below.
     */
    public boolean isInDfuMode() {
        BluetoothGatt bluetoothGatt = mAwoXGattManager.getBluetoothGatt(mBluetoothDevice);
        return bluetoothGatt != null
                && bluetoothGatt.getService(new UUID(23296205844446L, 1523193452336828707L)) != null;
    }

    @Override
    protected void readInternal(String property) {
        // Without a manager there is nothing to read through, and a null property would make the
        // string switch throw, so both cases return early.
        if (mAwoXGattManager == null || property == null) {
            return;
        }
        // Each property name maps to one characteristic of the same service; unknown names fall
        // through and nothing is read. The result is not returned here but arrives later in
        // onCharacteristicRead.
        switch (property) {
            case "switch_group_1": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_1);
                break;
            }
            case "switch_group_2": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_2);
                break;
            }
            case "switch_preset_1": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_1);
                break;
            }
            case "switch_preset_2": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_2);
                break;
            }
            case "switch_preset_3": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_3);
                break;
            }
            case "switch_preset_4": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_4);
                break;
            }
            case "switch_preset_5": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_5);
                break;
            }
            case "switch_preset_6": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_6);
                break;
            }
            case "switch_preset_7": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_7);
                break;
            }
            case "switch_binding": {
                mAwoXGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_BINDING);
                break;
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // The base class still sees every callback, but values from any other device on the same
        // manager are not decoded here.
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }
        // UUID.toString yields lowercase hex, and the Protocol constants are written in lowercase,
        // so plain string equality matches them.
        final String service = characteristic.getService().getUuid().toString();
        final String characteristicUuid = characteristic.getUuid().toString();
        final byte[] value = characteristic.getValue();
        if (Protocol.UUID_SERVICE.equals(service)) {
            if (Protocol.UUID_CHARACTERISTIC_GROUP_1.equals(characteristicUuid)) {
                onRead("switch_group_1", Protocol.valueToGroup(value));
            } else if (Protocol.UUID_CHARACTERISTIC_GROUP_2.equals(characteristicUuid)) {
                onRead("switch_group_2", Protocol.valueToGroup(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_1.equals(characteristicUuid)) {
                onRead("switch_preset_1", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_2.equals(characteristicUuid)) {
                onRead("switch_preset_2", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_3.equals(characteristicUuid)) {
                onRead("switch_preset_3", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_4.equals(characteristicUuid)) {
                onRead("switch_preset_4", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_5.equals(characteristicUuid)) {
                onRead("switch_preset_5", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_6.equals(characteristicUuid)) {
                onRead("switch_preset_6", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_7.equals(characteristicUuid)) {
                onRead("switch_preset_7", Protocol.valueToPresets(value));
            } else if (Protocol.UUID_CHARACTERISTIC_BINDING.equals(characteristicUuid)) {
                // The binding bytes are exposed as unsigned ints from 0 to 255, one per byte.
                onRead("switch_binding", Protocol.valueToCommands(value));
            }
        }
    }

    @Override
    protected void writeInternal(String property, Object... arguments) {
        if (mAwoXGattManager == null) {
            return;
        }
        // arguments[0] must be the list type cast below for each property; another type throws
        // ClassCastException.
        if ("switch_group_1".equals(property)) {
            final byte[] value = Protocol.groupToValue((ArrayList<String>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_GROUP_1, value);
        } else if ("switch_group_2".equals(property)) {
            final byte[] value = Protocol.groupToValue((ArrayList<String>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_GROUP_2, value);
        } else if ("switch_preset_1".equals(property)) {
            final byte[] value = Protocol.presetsToValue((ArrayList<Preset>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_PRESET_1, value);
        } else if ("switch_preset_2".equals(property)) {
            final byte[] value = Protocol.presetsToValue((ArrayList<Preset>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_PRESET_2, value);
        } else if ("switch_preset_3".equals(property)) {
            final byte[] value = Protocol.presetsToValue((ArrayList<Preset>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_PRESET_3, value);
        } else if ("switch_preset_4".equals(property)) {
            final byte[] value = Protocol.presetsToValue((ArrayList<Preset>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_PRESET_4, value);
        } else if ("switch_preset_5".equals(property)) {
            final byte[] value = Protocol.presetsToValue((ArrayList<Preset>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_PRESET_5, value);
        } else if ("switch_preset_6".equals(property)) {
            final byte[] value = Protocol.presetsToValue((ArrayList<Preset>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_PRESET_6, value);
        } else if ("switch_preset_7".equals(property)) {
            final byte[] value = Protocol.presetsToValue((ArrayList<Preset>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_PRESET_7, value);
        } else if ("switch_binding".equals(property)) {
            final byte[] value = Protocol.commandsToValue((ArrayList<Integer>) arguments[0]);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC_BINDING, value);
        } else if ("switch_command".equals(property)) {
            // The command code is unboxed from arguments[0]; value is the one-byte payload used by
            // every command without extra fields.
            final int command = (int) arguments[0];
            final byte[] value = {(byte) command};

            switch (command) {
                case Protocol.SWITCH_CMD_SET_MESH_CREDENTIALS: {
                    // Credentials use a 17-byte frame: byte 0 is the command, bytes 1 to 8 the
                    // name and bytes 9 to 16 the password, each cut to 8 bytes and zero-filled.
                    // For example, the name "home" fills bytes 1 to 4 and leaves bytes 5 to 8 at
                    // zero.
                    final byte[] value2 = new byte[17];
                    value2[0] = (byte) command;
                    final String homeMeshName = (String) arguments[1];
                    final String homeMeshPwd = (String) arguments[2];
                    // getBytes uses the platform default charset, so the 8-byte limit counts
                    // encoded bytes, not characters.
                    System.arraycopy(homeMeshName.getBytes(), 0, value2, 1, Math.min(homeMeshName.getBytes().length, 8));
                    System.arraycopy(homeMeshPwd.getBytes(), 0, value2, 9, Math.min(homeMeshPwd.getBytes().length, 8));
                    mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                            Protocol.UUID_CHARACTERISTIC_COMMAND, value2);
                    break;
                }
                case Protocol.SWITCH_CMD_SET_MESH_GROUP: {
                    // The group id goes big-endian into bytes 1 and 2 of a 17-byte frame whose
                    // other bytes stay zero; for example 0x1234 gives 0x12 then 0x34. Only the low
                    // 16 bits of the int are sent.
                    final byte[] value2 = new byte[17];
                    value2[0] = (byte) command;
                    value2[1] = (byte) ((int) arguments[1] >> 8);
                    value2[2] = (byte) ((int) arguments[1] & 0xFF);
                    mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                            Protocol.UUID_CHARACTERISTIC_COMMAND, value2);
                    break;
                }
                default:
                    // Any other code, such as SWITCH_CMD_SAVE (14), is written as the single byte
                    // {14}.
                    mAwoXGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE,
                            Protocol.UUID_CHARACTERISTIC_COMMAND, value);
                    break;
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }
        final String service = characteristic.getService().getUuid().toString();
        final String characteristicUuid = characteristic.getUuid().toString();
        // Writes to group 2, the presets and the binding complete without an onWrite call; group 1
        // reports null, and the command reports the bytes the characteristic holds.
        if (Protocol.UUID_SERVICE.equals(service)) {
            if (Protocol.UUID_CHARACTERISTIC_GROUP_1.equals(characteristicUuid)) {
                onWrite("switch_group_1", new Object[]{null});
            } else if (Protocol.UUID_CHARACTERISTIC_COMMAND.equals(characteristicUuid)) {
                onWrite("switch_command", new Object[]{characteristic.getValue()});
            }
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // The device cache is refreshed only after the base class has handled the connection.
        refreshDeviceCache();
    }

    /**
     * The three helpers call writeInternal directly with the command code first, matching the
     * argument order that the switch_command branch reads.
     */
    public void setHomeMeshCredentials(String homeMeshName, String homeMeshPwd) {
        writeInternal("switch_command", Protocol.SWITCH_CMD_SET_MESH_CREDENTIALS, homeMeshName, homeMeshPwd);
    }

    public void setMeshGroup(int meshGroup) {
        writeInternal("switch_command", Protocol.SWITCH_CMD_SET_MESH_GROUP, meshGroup);
    }

    public void saveCurrent() {
        writeInternal("switch_command", Protocol.SWITCH_CMD_SAVE);
    }

    private void refreshDeviceCache() {
        mAwoXGattManager.refreshDeviceCache(mBluetoothDevice);
    }

    /**
     * Encodes and decodes the byte formats of each characteristic; the decoders feed
     * onCharacteristicRead and the encoders feed writeInternal.
     */
    public static class Protocol {

        /**
         * Command codes are written as byte 0 of the command characteristic.
         */
        private static final int SWITCH_CMD_SAVE = 14;
        public static final int SWITCH_CMD_SET_MESH_CREDENTIALS = 13;
        private static final int SWITCH_CMD_SET_MESH_GROUP = 15;

        private static final String UUID_SERVICE = "002d6643-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_GROUP_1 = "002d0001-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_GROUP_2 = "002d0002-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_1 = "002d0003-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_2 = "002d0004-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_3 = "002d0005-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_4 = "002d0006-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_5 = "002d0007-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_6 = "002d0008-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_7 = "002d0009-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_BINDING = "002d000a-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_COMMAND = "002d000c-2d65-6369-7672-6553586f7741";

        private static ArrayList<String> valueToGroup(byte[] value) {
            final ArrayList<String> group = new ArrayList<>();
            // The value is split into 6-byte address slots; leftover bytes past the last full slot
            // are ignored, so 50 bytes give 8 slots.
            for (int i = 0; i < value.length / 6; ++i) {
                final byte[] address = new byte[6];
                System.arraycopy(value, i * address.length, address, 0, address.length);
                boolean hasData = false;
                for (byte b : address) {
                    if (b != 0) {
                        hasData = true;
                    }
                }
                // Slots that are all zero are skipped, which drops the padding that groupToValue
                // adds, so a written group of 2 reads back as 2 entries.
                if (hasData) {
                    group.add(HardwareUtils.getAddress(address));
                }
            }
            return group;
        }

        private static byte[] groupToValue(ArrayList<String> group) {
            // Each address takes 6 bytes in list order, so 2 addresses fill bytes 0 to 11 and
            // padding to 48 adds 36 zero bytes; 9 addresses give 54 bytes and the ninth is cut
            // off.
            final byte[] value = new byte[6 * group.size()];
            for (int i = 0; i < group.size(); ++i) {
                final byte[] address = HardwareUtils.getAddress(group.get(i));
                System.arraycopy(address, 0, value, i * 6, 6);
            }
            // The value is always sent as exactly 48 bytes, zero-padded or truncated.
            if (value.length != 48) {
                return Arrays.copyOf(value, 48);
            }
            return value;
        }

        private static ArrayList<Preset> valueToPresets(byte[] value) {
            final ArrayList<Preset> presets = new ArrayList<>();
            if (value == null || value.length == 0) {
                return presets;
            }
            // Byte 0 is the stored count and each preset takes 5 bytes after it. The smaller of
            // the count and the whole records present is used, so an 11-byte value with count 3
            // yields 2 presets.
            final int count = Math.min(value[0], (value.length - 1) / 5);
            for (int i = 0; i < count; ++i) {
                final int r = value[i * 5 + 1] & 0xFF;
                final int g = value[i * 5 + 2] & 0xFF;
                final int b = value[i * 5 + 3] & 0xFF;
                final int t = value[i * 5 + 4] & 0xFF;
                final int l = value[i * 5 + 5] & 0xFF;
                // Color.rgb sets full alpha, so a decoded color is opaque whatever alpha was
                // written.
                final int color = Color.rgb(r, g, b);
                presets.add(new Preset(color, t, l));
            }
            return presets;
        }

        private static byte[] presetsToValue(ArrayList<Preset> presets) {
            // The layout is a count byte followed by 5 bytes per preset, so 2 presets take 11
            // bytes. The count is stored as a byte, so only its low 8 bits are kept.
            final byte[] value = new byte[presets.size() * 5 + 1];
            value[0] = (byte) presets.size();
            for (int i = 0; i < presets.size(); ++i) {
                final Preset preset = presets.get(i);
                value[i * 5 + 1] = (byte) Color.red(preset.color);
                value[i * 5 + 2] = (byte) Color.green(preset.color);
                value[i * 5 + 3] = (byte) Color.blue(preset.color);
                // Temperature and brightness keep only their low 8 bits, and the color loses its
                // alpha, since only its red, green and blue channels are written.
                value[i * 5 + 4] = (byte) preset.temperature;
                value[i * 5 + 5] = (byte) preset.brightness;
            }
            return value;
        }

        private static ArrayList<Integer> valueToCommands(byte[] value) {
            final ArrayList<Integer> commands = new ArrayList<>();
            for (byte v : value) {
                // Masking with 0xFF makes each byte read as 0 to 255 instead of a signed value.
                final int command = (int) v & 0xFF;
                commands.add(command);
            }
            return commands;
        }

        private static byte[] commandsToValue(ArrayList<Integer> commands) {
            final byte[] value = new byte[commands.size()];
            for (int i = 0; i < commands.size(); ++i) {
                // byteValue keeps the low 8 bits, so 200 is sent as the byte -56 and reads back as
                // 200 through valueToCommands, while 256 becomes 0.
                value[i] = commands.get(i).byteValue();
            }
            return value;
        }
    }
}
