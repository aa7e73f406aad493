/*
 * Connects named properties of a smart light (power, timers, white and color channels, color
 * sequences, fan, battery and firmware image) to BLE GATT characteristics. Outgoing calls look up
 * the property's service and characteristic UUID pair in a table and pass it to the inherited GATT
 * manager; writes are first turned into bytes by getValue. Incoming GATT callbacks are dropped
 * unless they come from this controller's device. The rest are mapped back to a property name by
 * reverse lookup, decoded by getValues, and forwarded to onRead, onWrite or onChange. Encoding and
 * decoding pass the same min/max bounds to MathUtils, so both directions use one scale per
 * property.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Pair;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class AwoxSmartLightController extends BluetoothGattController {

    /**
     * Maps each property name to its (service UUID, characteristic UUID) pair. It is filled in the
     * constructor and only read after that. The UUID strings are lowercase, the form
     * UUID.toString() produces, which is what lets getProperty match callback UUIDs with plain
     * equals. No two entries share a pair, so the reverse lookup finds at most one name.
     */
    private final HashMap<String, Pair<String, String>> mMap = new HashMap<>();

    /**
     * Registers the twenty property names the controller accepts. Any other name is silently
     * ignored by the read, write and subscribe methods. Characteristics left out of the table,
     * such as the *_MAX ones, reach the callbacks with a null property name.
     */
    public AwoxSmartLightController(Device device) {
        super(device);
        mMap.put("power_state", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_LIGHT_STATE));
        mMap.put("light_mode", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_LIGHT_MODE));
        mMap.put("timer_on_delay", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_ON_DELAY));
        mMap.put("timer_off_delay", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_OFF_DELAY));
        mMap.put("timer_on_fade_duration", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_ON_FADE_DURATION));
        mMap.put("timer_off_fade_duration", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_OFF_FADE_DURATION));
        mMap.put("white_brightness", Pair.create(Protocol.SERVICE_WHITE_CONTROL, Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS));
        mMap.put("white_temperature", Pair.create(Protocol.SERVICE_WHITE_CONTROL, Protocol.CHARACTERISTIC_WHITE_TEMPERATURE));
        mMap.put("color_brightness", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS));
        mMap.put("color", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR));
        mMap.put("color_sequence_colors", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE));
        mMap.put("color_sequence_color_duration", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE_COLOR_DURATION));
        mMap.put("color_sequence_fade_duration", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE_FADE_DURATION));
        mMap.put("fan_speed", Pair.create(Protocol.SERVICE_FAN_CONTROL, Protocol.CHARACTERISTIC_FAN_SPEED));
        mMap.put("fan_timer_on_delay", Pair.create(Protocol.SERVICE_FAN_CONTROL, Protocol.CHARACTERISTIC_FAN_TIMER_ON_DELAY));
        mMap.put("fan_timer_off_delay", Pair.create(Protocol.SERVICE_FAN_CONTROL, Protocol.CHARACTERISTIC_FAN_TIMER_OFF_DELAY));
        mMap.put("battery_level", Pair.create(Protocol.SERVICE_BATTERY_CONTROL, Protocol.CHARACTERISTIC_BATTERY_LEVEL));
        mMap.put("oad_image_set_identify", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_IDENTIFY));
        mMap.put("oad_image_block", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_BLOCK));
        mMap.put("ota_image_start_upgrade", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_START_UPGRADE));
    }

    /**
     * Encodes values with getValue and writes the bytes to the property's characteristic. It does
     * nothing when no GATT manager is attached or the name is not registered. The values array
     * must hold the types and count that getValue's branch expects, for example two Integers for
     * fan_timer_on_delay. Otherwise a cast, unboxing or index exception is thrown from here.
     */
    @Override
    public void writeInternal(String property, Object[] values) {
        if (mAwoXGattManager == null) {
            return;
        }
        if (mMap.containsKey(property)) {
            byte[] value = getValue(property, values);
            mAwoXGattManager.writeCharacteristic(mBluetoothDevice, mMap.get(property).first, mMap.get(property).second, value);
        }
    }

    /**
     * Asks for a read of the property's characteristic. The value does not come back from this
     * call; it arrives later through onCharacteristicRead, which decodes it and reports it via
     * onRead.
     */
    @Override
    public void readInternal(String property) {
        if (mAwoXGattManager == null) {
            return;
        }
        if (mMap.containsKey(property)) {
            mAwoXGattManager.readCharacteristic(mBluetoothDevice, mMap.get(property).first, mMap.get(property).second);
        }
    }

    /**
     * Turns on notifications for the property. Later changes arrive through
     * onCharacteristicChanged and are reported via onChange. It uses the same null-manager and
     * unknown-name guards as the other entry points.
     */
    @Override
    public void subscribeInternal(String property) {
        if (mAwoXGattManager == null) {
            return;
        }
        if (mMap.containsKey(property)) {
            mAwoXGattManager.setCharacteristicNotification(mBluetoothDevice, mMap.get(property).first, mMap.get(property).second, true);
        }
    }

    /**
     * Mirrors subscribeInternal, passing false to turn notifications off for the same service and
     * characteristic pair.
     */
    @Override
    public void unsubscribeInternal(String property) {
        if (mAwoXGattManager == null) {
            return;
        }
        if (mMap.containsKey(property)) {
            mAwoXGattManager.setCharacteristicNotification(mBluetoothDevice, mMap.get(property).first, mMap.get(property).second, false);
        }
    }

    /**
     * Handles a finished read. The superclass sees every callback first. This method then drops
     * callbacks whose gatt belongs to another device, and any read that failed, so onRead only
     * gets successful results for this device.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        // UUIDs become strings so they can be matched against the lowercase constants. A
        // characteristic that is not in mMap gives a null property name, and one that getValues
        // does not know gives null values; both are still passed to onRead.
        String service = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        onRead(getProperty(service, uuid), getValues(service, uuid, value));
    }

    /**
     * Follows the same flow as onCharacteristicRead for a finished write and reports through
     * onWrite. It decodes whatever value the characteristic object holds. A percentage property is
     * therefore reported as recomputed from the stored byte, not as the number the caller passed.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }

        String service = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        onWrite(getProperty(service, uuid), getValues(service, uuid, value));
    }

    /**
     * Handles notifications. This callback has no status argument, so only the device check runs
     * before the value is decoded and passed to onChange.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        String service = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        onChange(getProperty(service, uuid), getValues(service, uuid, value));
    }


    /**
     * Finds the property name for a (service, characteristic) pair by scanning mMap entry by
     * entry. It returns null when the pair is not registered. That is the case for the *_MAX
     * characteristics, which getValues can still decode.
     */
    private String getProperty(String service, String characteristic) {
        for (final Map.Entry<String, Pair<String, String>> entry : mMap.entrySet()) {
            final String property = entry.getKey();
            final Pair<String, String> pair = entry.getValue();
            if (pair.first.equals(service) && pair.second.equals(characteristic)) {
                return property;
            }
        }
        return null;
    }

    /**
     * Raw range for white brightness is 0x02 to 0x7F (2 to 127). The same bounds go to MathUtils
     * when a read byte becomes a percentage and when a percentage becomes the byte to write.
     */
    private static final int WHITE_BRIGHTNESS_MAX = 0x7F;

    private static final int WHITE_BRIGHTNESS_MIN = 0x02;

    /**
     * White temperature uses 0x00 to 0x7F (0 to 127), so unlike brightness its lowest raw value is
     * zero.
     */
    private static final int WHITE_TEMPERATURE_MAX = 0x7F;

    private static final int WHITE_TEMPERATURE_MIN = 0x00;

    /**
     * Color brightness tops out at 0x64 (100), below the white channels' 0x7F, and shares their
     * lower bound of 2.
     */
    private static final int COLOR_BRIGHTNESS_MAX = 0x64;

    private static final int COLOR_BRIGHTNESS_MIN = 0x02;

    /**
     * Plain fan_speed uses 0 to 5. The fan timer payload uses FAN_SPEED_MIN + 1 as its lower bound
     * instead, giving a 1 to 5 scale.
     */
    private static final int FAN_SPEED_MAX = 0x05;

    private static final int FAN_SPEED_MIN = 0x00;

    /**
     * Decodes a raw characteristic value into the Object[] given to onRead, onWrite and onChange.
     * It picks a branch first by service UUID, then by characteristic UUID. Single-byte properties
     * read only value[0], so extra bytes are ignored and an empty array throws. Pairs that match
     * no branch return null.
     */
    private Object[] getValues(String service, String characteristic, byte[] value) {
        Object[] out = null;
        if (Protocol.SERVICE_LIGHT_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_LIGHT_STATE.equals(characteristic)) {
                // Masking with 0xFF reads the byte as unsigned. A raw byte 0xC8 is -56 as a Java
                // byte but becomes 200 here.
                out = new Object[]{ (int) (value[0] & 0xFF)};
            } else if (Protocol.CHARACTERISTIC_LIGHT_MODE.equals(characteristic)) {
                out = new Object[]{ (int) (value[0] & 0xFF)};
            } else if (Protocol.CHARACTERISTIC_TIMER_ON_DELAY.equals(characteristic)) {
                // Timer and duration values are decoded by ByteUtils as little-endian integers
                // from the whole array the device sent.
                out = new Object[]{ ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            } else if (Protocol.CHARACTERISTIC_TIMER_OFF_DELAY.equals(characteristic)) {
                out = new Object[]{ ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            } else if (Protocol.CHARACTERISTIC_TIMER_ON_FADE_DURATION.equals(characteristic)) {
                out = new Object[]{ ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            } else if (Protocol.CHARACTERISTIC_TIMER_OFF_FADE_DURATION.equals(characteristic)) {
                out = new Object[]{ ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            }
        } else if (Protocol.SERVICE_WHITE_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS.equals(characteristic)) {
                // Converts the raw byte to a percentage on the 2 to 127 scale. The *_MAX
                // characteristic just below is returned as the raw unsigned byte instead.
                out = new Object[]{ MathUtils.valueToPercentage((value[0] & 0xFF), WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX)};
            } else if (Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS_MAX.equals(characteristic)) {
                out = new Object[]{ (int) (value[0] & 0xFF)};
            } else if (Protocol.CHARACTERISTIC_WHITE_TEMPERATURE.equals(characteristic)) {
                out = new Object[]{ MathUtils.valueToPercentage((value[0] & 0xFF), WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX)};
            } else if (Protocol.CHARACTERISTIC_WHITE_TEMPERATURE_MAX.equals(characteristic)) {
                out = new Object[]{ (int) (value[0] & 0xFF)};
            }
        } else if (Protocol.SERVICE_COLOR_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS.equals(characteristic)) {
                out = new Object[]{ MathUtils.valueToPercentage((value[0] & 0xFF), COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX)};
            } else if (Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS_MAX.equals(characteristic)){
                out = new Object[]{ (int) (value[0] & 0xFF)};
            } else if (Protocol.CHARACTERISTIC_COLOR.equals(characteristic)) {
                // The byte layout of colors belongs to ByteUtils. The full list decoded from a
                // sequence payload is wrapped as the only element of the result.
                out = new Object[]{ ByteUtils.bytesToColor(value)};
            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE.equals(characteristic)) {
                out = new Object[]{ ByteUtils.bytesToColors(value)};
            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE_COLOR_DURATION.equals(characteristic)) {
                out = new Object[]{ ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE_FADE_DURATION.equals(characteristic)) {
                out = new Object[]{ ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            }
        } else if (Protocol.SERVICE_FAN_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_FAN_SPEED.equals(characteristic)) {
                out = new Object[]{ MathUtils.valueToPercentage((value[0] & 0xFF), FAN_SPEED_MIN, FAN_SPEED_MAX)};
            } else if (Protocol.CHARACTERISTIC_FAN_SPEED_MAX.equals(characteristic)) {
                out = new Object[]{ (int) (value[0] & 0xFF)};
            } else if (Protocol.CHARACTERISTIC_FAN_TIMER_ON_DELAY.equals(characteristic)) {
                // 4 bytes of delay (little endian) followed by one byte of fan speed
                byte[] minute = new byte[4];
                // The first four bytes are copied into their own array before decoding, because
                // the fifth byte is the speed and must not enter the integer. A payload shorter
                // than five bytes throws an index exception here or on the value[4] read.
                System.arraycopy(value, 0, minute, 0, minute.length);
                int time = ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, minute);
                // The speed byte is scaled on 1 to 5, matching the encoding in getValue. The
                // result has two elements, delay first and percentage second.
                int percent = MathUtils.valueToPercentage((value[4] & 0xFF), FAN_SPEED_MIN + 1, FAN_SPEED_MAX);
                out = new Object[]{ time, percent};
            } else if (Protocol.CHARACTERISTIC_FAN_TIMER_OFF_DELAY.equals(characteristic)) {
                out = new Object[]{ ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            }
        } else if (Protocol.SERVICE_BATTERY_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_BATTERY_LEVEL.equals(characteristic)) {
                // Battery level is returned as the raw unsigned byte, with no percentage scaling.
                out = new Object[]{ (int) (value[0] & 0xFF)};
            }
        } else if (Protocol.SERVICE_OAD_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_OAD_IMAGE_IDENTIFY.equals(characteristic)) {
                // Firmware image characteristics return the received byte array as is, with no
                // decoding.
                out = new Object[]{ value};
            } else if (Protocol.CHARACTERISTIC_OAD_IMAGE_BLOCK.equals(characteristic)) {
                out = new Object[]{ value};
            } else if (Protocol.CHARACTERISTIC_OAD_IMAGE_START_UPGRADE.equals(characteristic)) {
                out = new Object[]{ value};
            }
        }
        return out;
    }

    /**
     * Encodes caller values into the byte array to write, reversing getValues for the properties
     * it has a branch for. It returns null for any other name.
     */
    private byte[] getValue(String property, Object[] values) {
        byte[] out = null;
        if ("power_state".equals(property)) {
            // The (byte) cast keeps only the low eight bits, so values above 255 wrap: 300 is sent
            // as 44 (300 - 256).
            out = new byte[]{ (byte) ((Integer) values[0]).intValue()};
        } else if ("light_mode".equals(property)) {
            out = new byte[]{ (byte) ((Integer) values[0]).intValue()};
        } else if ("timer_on_delay".equals(property)) {
            int time = ((Integer) values[0]).intValue();
            // ByteUtils writes delays and durations in little-endian order, the same order
            // getValues uses to read them back.
            out = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, time);
        } else if ("timer_off_delay".equals(property)) {
            int time = ((Integer) values[0]).intValue();
            out = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, time);
        } else if ("timer_on_fade_duration".equals(property)) {
            int time = ((Integer) values[0]).intValue();
            out = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, time);
        } else if ("timer_off_fade_duration".equals(property)) {
            int time = ((Integer) values[0]).intValue();
            out = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, time);
        } else if ("white_brightness".equals(property)) {
            // The percentage is mapped onto the 2 to 127 scale before the cast. 127 is the largest
            // positive value a Java byte holds, so every value on the scale keeps its sign.
            out = new byte[]{ (byte) MathUtils.percentageToValue((int) values[0], WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX)};
        } else if ("white_temperature".equals(property)) {
            out = new byte[]{ (byte) MathUtils.percentageToValue((int) values[0], WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX)};
        } else if ("color_brightness".equals(property)) {
            out = new byte[]{ (byte) MathUtils.percentageToValue((int) values[0], COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX)};
        } else if ("color".equals(property)) {
            // The color is given as one int and ByteUtils splits it into the bytes the device
            // expects.
            out = ByteUtils.colorToBytes(((Integer) values[0]).intValue());
        } else if ("color_sequence_colors".equals(property)) {
            out = ByteUtils.colorsToBytes(cast(values[0]));
        } else if ("color_sequence_color_duration".equals(property)) {
            int time = ((Integer) values[0]).intValue();
            out = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, time);
        } else if ("color_sequence_fade_duration".equals(property)) {
            int time = ((Integer) values[0]).intValue();
            out = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, time);
        } else if ("fan_speed".equals(property)) {
            // Plain fan speed is encoded on the 0 to 5 scale, unlike the 1 to 5 scale of the timer
            // payload below.
            out = new byte[]{ (byte) MathUtils.percentageToValue((int) values[0], FAN_SPEED_MIN, FAN_SPEED_MAX)};
        } else if ("fan_timer_on_delay".equals(property)) {
            int time = ((Integer) values[0]).intValue();
            int percent = ((Integer) values[1]).intValue();
            // Builds the five-byte layout that getValues parses. Bytes 0 to 3 get the first four
            // bytes of the little-endian delay, and byte 4 gets the speed on the 1 to 5 scale.
            out = new byte[5];
            System.arraycopy(ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, time), 0, out, 0, 4);
            out[4] = (byte) MathUtils.percentageToValue(percent, FAN_SPEED_MIN + 1, FAN_SPEED_MAX);
        } else if ("fan_timer_off_delay".equals(property)) {
            int time = ((Integer) values[0]).intValue();
            out = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, time);
        } else if ("oad_image_set_identify".equals(property)) {
            // Firmware image properties expect a byte[] in values[0], and that same array object
            // is written without encoding.
            out = (byte[]) values[0];
        } else if ("oad_image_block".equals(property)) {
            out = (byte[]) values[0];
        } else if ("ota_image_start_upgrade".equals(property)) {
            out = (byte[]) values[0];
        }
        return out;
    }

    /**
     * Holds the service and characteristic UUID strings in the lowercase form UUID.toString()
     * produces, so callbacks can compare them with equals.
     */
    private static class Protocol {

        static final String SERVICE_LIGHT_CONTROL = "33160fb9-5b27-4e70-b0f8-ff411e3ae078";
        static final String CHARACTERISTIC_LIGHT_STATE = "217887f8-0af2-4002-9c05-24c9ecf71600";
        static final String CHARACTERISTIC_LIGHT_MODE = "9e926da7-cffa-47f5-8d4b-7e82aff1a02a";
        static final String CHARACTERISTIC_TIMER_ON_DELAY = "3c454b07-eb5a-48b1-88a9-56dcd7ade76d";
        static final String CHARACTERISTIC_TIMER_OFF_DELAY = "9a42cd96-e436-4e4c-9098-c6583018d5a3";
        static final String CHARACTERISTIC_TIMER_ON_FADE_DURATION = "d86b5f61-f715-4e11-ad86-7bd6755fc7aa";
        static final String CHARACTERISTIC_TIMER_OFF_FADE_DURATION = "bf5cfb87-34dd-4739-9edb-d7383de3b18c";

        static final String SERVICE_WHITE_CONTROL = "fff6fe25-469d-42bc-9179-b3a093f19032";
        static final String CHARACTERISTIC_WHITE_BRIGHTNESS = "d8da934c-3d8f-4bdf-9230-f61295b69570";
        static final String CHARACTERISTIC_WHITE_BRIGHTNESS_MAX = "dece189d-40f8-47bf-90d9-0e160b53bc6e";
        static final String CHARACTERISTIC_WHITE_TEMPERATURE = "5b430c99-cb06-4c66-be2c-b538acfd1961";
        static final String CHARACTERISTIC_WHITE_TEMPERATURE_MAX = "01468bea-fa0f-4587-8726-e606f5bcf6ed";

        static final String SERVICE_COLOR_CONTROL = "b882e31b-5096-43d1-90a9-edbf95073337";
        static final String CHARACTERISTIC_COLOR_BRIGHTNESS = "1c537b0a-4eaa-4e19-b98c-eaaa5bcd9bc9";
        static final String CHARACTERISTIC_COLOR_BRIGHTNESS_MAX = "96aa63e2-78a5-4452-bc30-06d827bb17df";
        static final String CHARACTERISTIC_COLOR_MODE = "6b1108bb-5ac3-4927-af4f-a11c8802b1a2";
        static final String CHARACTERISTIC_COLOR = "74532143-fff1-460d-8e8a-370f934d40be";
        static final String CHARACTERISTIC_COLOR_SEQUENCE = "7ff06071-bc5c-4ff9-9b92-ce321979e75c";
        static final String CHARACTERISTIC_COLOR_SEQUENCE_COLOR_DURATION = "4bf6470e-b562-4e6b-8132-233a83a6d304";
        static final String CHARACTERISTIC_COLOR_SEQUENCE_FADE_DURATION = "dbdbee3d-a12d-42ef-910b-16bf138d663d";

        static final String SERVICE_FAN_CONTROL = "869ad934-a7ac-49b8-8f86-2bfaf81f4f4b";
        static final String CHARACTERISTIC_FAN_SPEED = "2be85bf5-9b4f-4b15-a19b-9d5a87efbb0e";
        static final String CHARACTERISTIC_FAN_SPEED_MAX = "44d085eb-58eb-4aec-9c83-846524dba04c";
        static final String CHARACTERISTIC_FAN_TIMER_ON_DELAY = "b19caffc-27d2-4ed3-8822-d7974b591d78";
        static final String CHARACTERISTIC_FAN_TIMER_OFF_DELAY = "963c939d-1b3b-4201-bd21-c1314c2bffa1";

        /**
         * These two use the standard Bluetooth base UUID form, ending in
         * 0000-1000-8000-00805f9b34fb.
         */
        static final String SERVICE_BATTERY_CONTROL = "0000180f-0000-1000-8000-00805f9b34fb";
        static final String CHARACTERISTIC_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

        static final String CHARACTERISTIC_BLINK_DURATION = "fa2739fc-88ef-4e64-8edc-dfc62c55106b";
        static final String CHARACTERISTIC_BLINK_PERIOD = "928ae0f2-e5e9-4788-a1ab-ec4515e44a72";
        static final String CHARACTERISTIC_BLINK_DUTY_CYCLE = "27efa8ec-a2cd-47a9-9d33-35d4f56311e0";

        /**
         * The three firmware image characteristics sit under this one service, which mMap uses for
         * oad_image_set_identify, oad_image_block and ota_image_start_upgrade.
         */
        static final String SERVICE_OAD_CONTROL = "f000ffc0-0451-4000-b000-000000000000";
        static final String CHARACTERISTIC_OAD_IMAGE_IDENTIFY = "f000ffc1-0451-4000-b000-000000000000";
        static final String CHARACTERISTIC_OAD_IMAGE_BLOCK = "f000ffc2-0451-4000-b000-000000000000";
        static final String CHARACTERISTIC_OAD_IMAGE_START_UPGRADE = "f000ffc3-0451-4000-b000-000000000000";
    }
}
