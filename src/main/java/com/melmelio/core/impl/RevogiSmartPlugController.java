/*
 * Drives a smart plug over Bluetooth LE by turning property writes and reads into command frames,
 * sending them one at a time from a queue, and decoding the notification frames that come back.
 * writeInternal and readInternal build frames with Protocol.getValue and hand them to addToQueue.
 * process sends the queue head in 20-byte chunks and arms a one-second timeout. A complete reply
 * gathered in onCharacteristicChanged cancels that timeout, moves the queue on and is parsed into
 * onRead calls. While isUpdate is set, firmware-update writes skip the queue and notifications are
 * passed on raw.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.Hour;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.UUID;

public class RevogiSmartPlugController extends BluetoothGattController {

    /**
     * Milliseconds the queue head may wait for a reply before it is dropped and the next packet is
     * sent.
     */
    private static final int NOTIFICATION_DELAY = 1000;

    /**
     * Milliseconds between queuing a write and reporting it through onWrite, whether or not the
     * plug has answered.
     */
    private static final long WRITE_DELAY = 200; // ms

    /**
     * Timeout fallback: if no complete reply cancels it first, drops the packet at the head of the
     * queue and sends the next one, so one unanswered command cannot stall the queue.
     */
    private Runnable mRemoveElementRunnable = new Runnable() {
        @Override
        public void run() {
            mQueue.poll();
            process();
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * When true, the two update properties in writeInternal write straight to the GATT
     * characteristics and every notification is forwarded unparsed.
     */
    public boolean isUpdate = false;

    /**
     * Notification fragments of the frame being received; they are joined once their total length
     * reaches the frame length.
     */
    private LinkedList<byte[]> mPacket = new LinkedList<>();
    /**
     * Outgoing frames; the head is the one in flight, and it stays there until a reply or the
     * timeout removes it.
     */
    private LinkedList<byte[]> mQueue = new LinkedList<>();

    private static class Protocol {

        // When writing
        protected static final byte COMMAND_PLUG_TIME = 0x01;
        protected static final byte COMMAND_FRIENDLY_NAME = 0x02;
        protected static final byte COMMAND_POWER_STATE = 0x03;
        protected static final byte COMMAND_SET_SCHEDULE = 0x06;
        protected static final byte COMMAND_FACTORY_RESET = 0x0F;
        protected static final byte COMMAND_SET_LED_STATE = 0x0F;
        protected static final byte COMMAND_POWER_CONSUMPTION_HOURLY = 0x0A;
        protected static final byte COMMAND_POWER_CONSUMPTION_DAILY = 0x0B;
        protected static final byte COMMAND_GET_SCHEDULE = 0x07;
        protected static final byte COMMAND_GET_LED_STATE = 0x10;
        protected static final byte PACKET_ID = 0x00;
        protected static final byte PACKET_START = 0x0F;
        protected static final byte[] PACKET_END = new byte[]{(byte) 0xFF, (byte) 0xFF};

        // When notification
        private static final byte COMMAND_POWER_CONSUMPTION = 0x04;


        static final String CHARACTERISTIC_REVOGI = "0000fff3-0000-1000-8000-00805f9b34fb";
        static final String CHARACTERISTIC_REVOGI_VERSION = "0000fff1-0000-1000-8000-00805f9b34fb";

        // To receive the notification
        static final String CHARACTERISTIC_NOTIFICATION = "0000fff4-0000-1000-8000-00805f9b34fb";

        static final String SERVICE_REVOGI = "0000fff0-0000-1000-8000-00805f9b34fb";

        /**
         * Encodes one 22-byte schedule slot: byte 0 is 1 for a used slot, bytes 1 to 16 the name,
         * byte 17 a day mask in bits 0 to 6 with bit 7 for active, then on hour and minute and off
         * hour and minute, with 0xFF 0xFF for a missing time. A null rule leaves all 22 bytes
         * zero, which marks the slot unused. Example: active with days 0 and 2 gives byte 17 =
         * 0x80 | 0x01 | 0x04 = 0x85.
         */
        private static byte[] getRuleValue(AutoActivationRule rule) {
            byte[] data = new byte[22];
            if (rule != null) {
                data[0] = 1;
                System.arraycopy(ByteUtils.toByteArray(rule.name, 16), 0, data, 1, 16);
                for (int d = 0; d < 7; d++) {
                    data[17] |= rule.daysOfWeek[d] ? (1 << d) : 0x00;
                }
                data[17] |= rule.active ? (byte) 0x80 : 0x00;
                if (rule.hourOn != null) {
                    data[18] = (byte) rule.hourOn.hourOfDay;
                    data[19] = (byte) rule.hourOn.minute;
                } else {
                    data[18] = (byte) 0xFF;
                    data[19] = (byte) 0xFF;
                }
                if (rule.hourOff != null) {
                    data[20] = (byte) rule.hourOff.hourOfDay;
                    data[21] = (byte) rule.hourOff.minute;
                } else {
                    data[20] = (byte) 0xFF;
                    data[21] = (byte) 0xFF;
                }
            }
            return data;
        }

        /**
         * Reverse of getRuleValue; returns null for a slot whose first byte is zero.
         */
        private static AutoActivationRule getRule(byte[] data) {
            AutoActivationRule rule = null;
            if (data[0] != 0) {
                rule = new AutoActivationRule();
                rule.active = (data[17] & 0x80) == 0x80;
                rule.name = getName(data, 1, 17);
                rule.daysOfWeek = new boolean[7];
                for (int d = 0; d < 7; d++) {
                    rule.daysOfWeek[d] = (data[17] & (1 << d)) != 0;
                }
                Hour hour = new Hour();
                hour.hourOfDay = data[18];
                hour.minute = data[19];
                // The casts to byte make the 0xFF check independent of sign extension; if either
                // the hour or the minute byte is 0xFF the time is treated as absent.
                if (((byte) hour.hourOfDay != ((byte) 0xFF)) && ((byte) hour.minute != ((byte) 0xFF))) {
                    rule.hourOn = hour;
                }
                hour = new Hour();
                hour.hourOfDay = data[20];
                hour.minute = data[21];
                if (((byte) hour.hourOfDay != ((byte) 0xFF)) && ((byte) hour.minute != ((byte) 0xFF))) {
                    rule.hourOff = hour;
                }
            }
            return rule;
        }

        /**
         * Copies non-zero bytes one by one as chars, so the zero padding of a fixed-width name is
         * dropped.
         */
        private static String getName(byte[] data, int start, int end) {
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                if (data[i] != 0) {
                    builder.append((char) data[i]);
                }
            }
            return builder.toString();
        }

        /**
         * Frame layout is start byte, length (3 + data length), command, packet id, data,
         * checksum, then two 0xFF bytes, 7 + n bytes in all. Example: command 0x03 with data {1,
         * 0, 0} gives 0F 06 03 00 01 00 00 05 FF FF, where the checksum is 0x03 + 1 + 1.
         */
        static byte[] getValue(byte command, byte[] data) {
            ByteBuffer buffer = ByteBuffer.allocate(7 + data.length);
            buffer.put(PACKET_START); // PACKET_START : 0x0F
            buffer.put((byte) (3 + data.length)); // Packet Length
            buffer.put(command); // CMD
            buffer.put(PACKET_ID); // Packet ID
            buffer.put(data); // Data
            // Checksum starts at command + 1 and adds every data byte, wrapping within a byte.
            byte checksum = (byte) (command + 1);
            for (byte element : data) {
                checksum += element;
            }
            buffer.put((byte) (checksum & 0xFF));
            buffer.put(PACKET_END);
            return buffer.array();
        }

        static byte getCommand(byte[] packet) {
            return packet[2];
        }

        /**
         * Takes the bytes between the 4-byte header and the 3-byte tail; a 10-byte frame yields
         * the 3 bytes at indexes 4 to 6.
         */
        static byte[] getData(byte[] packet) {
            ByteBuffer buffer = ByteBuffer.allocate(packet.length - 7);
            for (int d = 0; d < buffer.capacity(); d++) {
                buffer.put(packet[d + 4]);
            }
            return buffer.array();
        }

    }

    public RevogiSmartPlugController(Device device) {
        super(device);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Turns on notifications from the reply characteristic; without them no frame ever reaches
        // onCharacteristicChanged and each queued packet waits out the full timeout.
        mAwoXGattManager.setCharacteristicNotification(mBluetoothDevice, Protocol.SERVICE_REVOGI, Protocol.CHARACTERISTIC_NOTIFICATION, true, true);
    }

    @Override
    public void disconnectInternal() {
        super.disconnectInternal();

        // Cancels the pending timeout and drops queued frames so nothing more is sent after the
        // link goes down.
        mHandler.removeCallbacks(mRemoveElementRunnable);
        mQueue.clear();
    }

    @Override
    public void subscribeInternal(String property) {
    }

    @Override
    public void unsubscribeInternal(String property) {
    }

    @Override
    public void writeInternal(final String property, final Object... values) {
        if (mAwoXGattManager == null) {
            return;
        }

        // Update data goes straight out, bypassing the frame format and the queue; these branches
        // apply only while isUpdate is set.
        if(isUpdate && "revogi_pre_post_update".equals(property)) {
            writeOta((byte[]) values[0], false);
            return;
        } else if(isUpdate && "revogi_update".equals(property)) {
            writeOta((byte[]) values[0], true);
            return;
        }

        byte[] packet = null;
        if ("power_state".equals(property)) {
            int value = (Integer) values[0];
            packet = Protocol.getValue(Protocol.COMMAND_POWER_STATE, new byte[]{(byte) value, (byte) 0x00, (byte) 0x00});
        } else if ("plug_led".equals(property)) {
            boolean enableLED = (Boolean) values[0];
            packet = Protocol.getValue(Protocol.COMMAND_SET_LED_STATE, new byte[]{(byte) 0x01, (byte) (enableLED ? 0x01 : 0x00), (byte) 0x00});
        } else if ("time".equals(property)) {

            long millis = (Long) values[0];
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);

            int second = c.get(Calendar.SECOND);
            int minute = c.get(Calendar.MINUTE);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Calendar months count from 0, so 1 is added to send 1 to 12.
            int month = c.get(Calendar.MONTH) - 0 + 1;
            int year = c.get(Calendar.YEAR);

            // Year goes high byte first, then low byte, followed by four zero bytes.
            packet = Protocol.getValue(Protocol.COMMAND_PLUG_TIME, new byte[]{(byte) (second),
                    (byte) (minute),
                    (byte) (hour),
                    (byte) (day),
                    (byte) (month),
                    (byte) ((year & 0xFF00) >> 8),
                    (byte) (year & 0xFF),
                    0x00,
                    0x00,
                    0x00,
                    0x00});
        } else if ("plug_schedule".equals(property)) {
            // Always sends five 22-byte slots (110 data bytes); slots past the list size are
            // all-zero, and rules beyond the fifth are not sent.
            ArrayList<AutoActivationRule> rules = cast(values[0]);
            ByteBuffer buffer = ByteBuffer.allocate(22 * 5);

            for (int i = 0; i < 5; i++) {
                if (i < rules.size()) {
                    buffer.put(Protocol.getRuleValue(rules.get(i)));
                } else {
                    buffer.put(Protocol.getRuleValue(null));
                }
            }
            packet = Protocol.getValue(Protocol.COMMAND_SET_SCHEDULE, buffer.array());
        } else if ("friendly_name".equals(property)) {
            packet = Protocol.getValue(Protocol.COMMAND_FRIENDLY_NAME, ByteUtils.toByteArray((String) values[0], 20));
        } else if ("revogi_factory_reset".equals(property)) {
            packet = Protocol.getValue(Protocol.COMMAND_FACTORY_RESET, new byte[]{0, 0, 0});
        } else {
            return;
        }

        // Identical frames already waiting are not queued again.
        addToQueue(packet);

        // onWrite is reported after WRITE_DELAY with the caller's property and values, not with
        // any reply from the plug.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onWrite(property, values);
            }
        }, WRITE_DELAY);
    }

    /**
     * With no-response set, the bytes go to the fff1 characteristic; otherwise to fff3 with a
     * normal acknowledged write.
     */
    private void writeOta(byte[] packet, boolean isWriteNoResponse) {
        BluetoothGatt bluetoothGatt = mAwoXGattManager.getBluetoothGatt(getBluetoothDevice());
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGattCharacteristic c = null;
        if(isWriteNoResponse) {
            c = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            c = service.getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }
        c.setValue(packet);
        bluetoothGatt.writeCharacteristic(c);
    }

    @Override
    public void readInternal(String property) {
        if (mAwoXGattManager == null) {
            return;
        }

        byte[] packet = null;
        // power_state and power_consumption_mesh send the same command; its single reply reports
        // both properties.
        if ("power_state".equals(property)) {
            packet = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION, new byte[]{(byte) 0x00, (byte) 0x00});
        } else if ("power_consumption_hourly".equals(property)) {
            packet = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION_HOURLY, new byte[]{(byte) 0x00, (byte) 0x00});
        } else if ("power_consumption_daily".equals(property)) {
            packet = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION_DAILY, new byte[]{(byte) 0x00, (byte) 0x00});
        } else if ("power_consumption_mesh".equals(property)) {
            packet = Protocol.getValue(Protocol.COMMAND_POWER_CONSUMPTION, new byte[]{(byte) 0x00, (byte) 0x00});
        } else if ("plug_schedule".equals(property)) {
            packet = Protocol.getValue(Protocol.COMMAND_GET_SCHEDULE, new byte[]{(byte) 0x00, (byte) 0x00});
        } else if ("plug_led".equals(property)) {
            packet = Protocol.getValue(Protocol.COMMAND_GET_LED_STATE, new byte[]{(byte) 0x00, (byte) 0x00});
        } else if ("revogi_read".equals(property)) {
            // The version read goes directly to the GATT manager, leaves packet null and so is not
            // queued; the result arrives in onCharacteristicRead.
            readCharacteristic(mBluetoothDevice, Protocol.SERVICE_REVOGI, Protocol.CHARACTERISTIC_REVOGI_VERSION);
        } else {
            return;
        }

        if (packet != null) {
            addToQueue(packet);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        // Notifications for other devices sharing the same GATT callback are ignored.
        if (!mBluetoothDevice.equals(gatt.getDevice())) {
            return;
        }

        if(isUpdate) {
            onChange(null, characteristic.getValue());
            return;
        }

        final String serviceUUID = characteristic.getService().getUuid().toString();
        final String characteristicUUID = characteristic.getUuid().toString();
        final byte[] value = characteristic.getValue();


        if (serviceUUID.equals(Protocol.SERVICE_REVOGI) && characteristicUUID.equals(Protocol.CHARACTERISTIC_NOTIFICATION)) {

            if (value == null || value.length == 0) {
                return;
            }

            int totalLength = 0;
            mPacket.add(value);

            // A frame must begin with the start byte; anything else is treated as a stray fragment
            // and the collected bytes are discarded.
            if (mPacket.get(0).length >= 2 && mPacket.get(0)[0] == Protocol.PACKET_START) {
                // The length byte is unsigned and counts 3 + n, while the whole frame is 7 + n.
                int packetLength = (mPacket.get(0)[1] & 0xFF) + 4;
                for (int i = 0; i < mPacket.size(); i++) {
                    totalLength += mPacket.get(i).length;
                }

                // The frame counts as complete once the collected bytes reach the full frame
                // length given by the length byte.
                if (totalLength >= packetLength) {

                    // forced to receive the packet
                    mHandler.removeCallbacks(mRemoveElementRunnable);
                    // Removing the answered head and calling process sends the next queued frame
                    // at once instead of after the timeout.
                    mQueue.poll();
                    process();

                    ByteBuffer buffer = ByteBuffer.allocate(totalLength);
                    for (int i = 0; i < mPacket.size(); i++) {
                        buffer.put(mPacket.get(i));
                    }
                    onCharacteristicChanged(buffer.array());

                    // Cleared only after a complete frame, so fragments keep piling up across
                    // notifications until the length is reached.
                    mPacket.clear();
                }

            } else {
                mPacket.clear();
            }
        }

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Reports every write callback with a null property and the bytes written, including each
        // 20-byte chunk.
        onWrite(null, characteristic.getValue());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        final String uuid = characteristic.getUuid().toString();
        if (uuid.equals(Protocol.CHARACTERISTIC_REVOGI_VERSION)) {
            onRead("revogi_read", characteristic.getValue());
        }

    }

    /**
     * Queues the frame unless an equal frame is already waiting; when it becomes the only entry
     * nothing is in flight, so it is sent at once. Otherwise it waits until a reply or the timeout
     * advances the queue.
     */
    private void addToQueue(byte[] packet) {

        boolean isInQueue = false;
        for (byte[] element : mQueue) {
            isInQueue = Arrays.equals(element, packet);
            if (isInQueue) {
                break;
            }
        }
        if (!isInQueue) {
            mQueue.add(packet);

            if (mQueue.size() == 1) {
                process(packet);
            }
        }
    }

    /**
     * Sends the current head; null entries are removed and skipped until a real frame or an empty
     * queue is reached.
     */
    private void process() {
        if (!mQueue.isEmpty()) {
            byte[] packet = mQueue.getFirst();
            if(packet != null) {
                process(packet);
            } else {
                mQueue.remove();
                process();
            }
        }
    }

    private void process(byte[] packet) {
        if(packet != null) {
            // Arms the timeout before writing, so a frame that never gets a reply is still dropped
            // after NOTIFICATION_DELAY.
            mHandler.postDelayed(mRemoveElementRunnable, NOTIFICATION_DELAY);
            writeCharacteristic(mBluetoothDevice, Protocol.SERVICE_REVOGI, Protocol.CHARACTERISTIC_REVOGI, packet);
        }
    }

    private void writeCharacteristic(BluetoothDevice bluetoothDevice, String serviceUUID, String characteristicUUID, byte[] packet) {
        if (packet != null) {
            ByteBuffer buffer = ByteBuffer.wrap(packet);
            // Splits the frame into writes of at most 20 bytes; a 117-byte schedule frame becomes
            // five 20-byte chunks and one of 17.
            while (buffer.remaining() > 0) {

                final int size = buffer.remaining() > 20 ? 20 : buffer.remaining();
                final byte[] partial = new byte[size];

                buffer.get(partial, 0, size);
                mAwoXGattManager.writeCharacteristic(bluetoothDevice, serviceUUID, characteristicUUID, partial, true);
            }
        }
    }

    private void readCharacteristic(BluetoothDevice bluetoothDevice, String serviceUUID, String characteristicUUID) {
        mAwoXGattManager.readCharacteristic(bluetoothDevice, serviceUUID, characteristicUUID);
    }

    private void onCharacteristicChanged(byte[] packet) {

        // Seven bytes is the size of a frame with no data, so anything shorter cannot be parsed.
        if (packet == null || packet.length < 7) {
            return;
        }

        final byte command = Protocol.getCommand(packet);
        final byte[] data = Protocol.getData(packet);

        if (command == Protocol.COMMAND_POWER_CONSUMPTION) {

            if (data.length < 6) {
                return;
            }
            int on = data[0] != 0 ? 1 : 0;
            // Bytes 2 to 5 of the data are read as one big-endian int, the ByteBuffer default
            // order.
            int active = ByteBuffer.wrap(data, 2, 4).getInt();
            onRead("power_state", on);
            onRead("power_consumption_mesh", active);
        } else if (command == Protocol.COMMAND_POWER_CONSUMPTION_HOURLY) {

            ArrayList<Integer> hours = new ArrayList<>();
            ByteBuffer buffer = ByteBuffer.wrap(data);

            // Each reading is a big-endian 2-byte value; a trailing odd byte is ignored.
            while (buffer.remaining() >= 2) {
                hours.add((int) buffer.getShort());
            }
            onRead("power_consumption_hourly", hours);

        } else if (command == Protocol.COMMAND_POWER_CONSUMPTION_DAILY) {
            ArrayList<Integer> days = new ArrayList<>();
            ByteBuffer buffer = ByteBuffer.wrap(data);

            // Each reading is a big-endian 4-byte int; leftover bytes fewer than four are ignored.
            while (buffer.remaining() >= 4) {
                days.add(buffer.getInt());
            }
            onRead("power_consumption_daily", days);
        } else if (command == Protocol.COMMAND_GET_SCHEDULE) {
            ArrayList<AutoActivationRule> rules = new ArrayList<>();
            // Reads up to five 22-byte slots, stopping early if the data is shorter; unused slots
            // decode to null and are left out, so the list holds only used rules.
            for (int i = 0; i < 5 && (i + 1) * 22 <= data.length; i++) {
                ByteBuffer buffer = ByteBuffer.allocate(22);
                buffer.put(data, i * 22, 22);

                AutoActivationRule rule = Protocol.getRule(buffer.array());
                if (rule != null) {
                    rules.add(rule);
                }
            }
            onRead("plug_schedule", rules);
        } else if (command == Protocol.COMMAND_GET_LED_STATE) {
            if (data.length < 1) {
                return;
            }
            // Only a first data byte of exactly 1 counts as LED on.
            onRead("plug_led", data[0] == 0x01);
        }
    }
}
