/*
 * Builds, encrypts and parses the byte frames of a mesh light protocol, and packs light schedules
 * and scenes into their bit-level records. Pairing uses getPairValue to build the request from the
 * mesh name, password and an 8-byte random value. getSessionKey then derives a 16-byte key from
 * the same credentials and both random values, and encryptValue and decryptValue apply that key
 * with the reversed MAC address. getValue assembles a 20-byte command frame stamped with a
 * sequence counter shared by all callers, and getCommand and getData read the command id and
 * payload back out of a frame in that layout. The schedule and scene methods convert between model
 * objects and packed records (9 bytes for schedules, 3 for scene settings), with each encoder
 * writing the bit layout its decoder reads.
 */
package com.melmelio.core.impl;

import com.melmelio.core.crypto.TelinkNative;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

import static com.melmelio.core.util.ByteUtils.getValueFromBitToBit;
import static com.melmelio.core.util.ByteUtils.setBitInByte;
import static com.melmelio.core.util.ByteUtils.setValueFromBitToBit;

/**
 * Used only through static methods; the one field the code changes is sSequenceNumber, which every
 * caller of getValue shares.
 */
public class ProtocolTelink {

    /**
     * Each UUID string is kept together with its parsed UUID; the strings differ only in the last
     * hex digit, 0 for the service and 1 to 4 for the status, command, OTA and pair
     * characteristics.
     */
    public static final String SERVICE_TELINK = "00010203-0405-0607-0809-0a0b0c0d1910";
    public static final UUID SERVICE_TELINK_UUID = UUID.fromString(SERVICE_TELINK);
    public static final String CHARACTERISTIC_MESH_LIGHT_STATUS = "00010203-0405-0607-0809-0a0b0c0d1911";
    public static final UUID CHARACTERISTIC_MESH_LIGHT_STATUS_UUID = UUID.fromString(CHARACTERISTIC_MESH_LIGHT_STATUS);
    public static final String CHARACTERISTIC_MESH_LIGHT_COMMAND = "00010203-0405-0607-0809-0a0b0c0d1912";
    public static final UUID CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID = UUID.fromString(CHARACTERISTIC_MESH_LIGHT_COMMAND);
    public static final String CHARACTERISTIC_MESH_LIGHT_OTA = "00010203-0405-0607-0809-0a0b0c0d1913";
    public static final UUID CHARACTERISTIC_MESH_LIGHT_OTA_UUID = UUID.fromString(CHARACTERISTIC_MESH_LIGHT_OTA);
    public static final String CHARACTERISTIC_MESH_LIGHT_PAIR = "00010203-0405-0607-0809-0a0b0c0d1914";
    public static final UUID CHARACTERISTIC_MESH_LIGHT_PAIR_UUID = UUID.fromString(CHARACTERISTIC_MESH_LIGHT_PAIR);


    /**
     * Raw ranges on the device side; MathUtils.percentageToValue and valueToPercentage convert
     * between these and the percentages held in the model objects, so white and color brightness
     * use different raw scales for the same percentage.
     */
    public static final int WHITE_BRIGHTNESS_MIN = 1;
    public static final int WHITE_BRIGHTNESS_MAX = 127;
    public static final int WHITE_TEMPERATURE_MIN = 0;
    public static final int WHITE_TEMPERATURE_MAX = 127;
    public static final int COLOR_BRIGHTNESS_MIN = 10;
    public static final int COLOR_BRIGHTNESS_MAX = 100;

    /**
     * Values used in pairing exchanges; getPairValue puts OPCODE_ENCODE_REQUEST in byte 0 of the
     * frame it builds.
     */
    public static final byte MESH_CREDENTIALS_REJECTED_BY_DEVICE = 0x0E;
    public static final byte OPCODE_PAIR_NETWORK_NAME = 0x04;
    public static final byte OPCODE_PAIR_PASSWORD = 0x05;
    public static final byte OPCODE_PAIR_LTK = 0x06;
    public static final byte OPCODE_AWOX_MESH_ONBOARDING_SUCCESS = 0x07;
    public static final byte OPCODE_ENCODE_REQUEST = 0x0C;
    public static final byte OPCODE_AWOX_MESH_PAIRING_SUCCESS = 0x0D;

    /**
     * Command ids are passed to getValue as telinkCommandId and land in byte 7 of the frame, where
     * getCommand reads them back; several requests have a separate id for the reply.
     */
    public static final byte COMMAND_MISC_2 = (byte)0xF7;
    public static final byte EXTENDED_COMMAND_RESCUE_PEBBLE = 0x01;
    public static final byte EXTENDED_COMMAND_SET_ALL_GROUPS = 0x12;

    public static final byte COMMAND_KICK_OUT = (byte)0xE3;

    public static final byte COMMAND_GET_SCENES_SENT = (byte)0xC0;
    public static final byte COMMAND_GET_SCENES_RECEIVED = (byte)0xC1;
    public static final byte COMMAND_GET_PIR_SETTINGS = 0x11;
    public static final byte COMMAND_SET_PIR_SETTINGS = 0x00;
    public static final byte COMMAND_GET_PIR_CURRENT_LUMINOSITY = 0x12;

    public static final byte COMMAND_GET_PLUG_MESH_CURRENT_DATA = 0x13;
    public static final byte COMMAND_GET_PLUG_MESH_CONSUMPTION_HOURLY = 0x14;
    public static final byte COMMAND_GET_PLUG_MESH_CONSUMPTION_DAILY = 0x15;
    public static final byte COMMAND_GET_PLUG_MESH_SCHEDULE = 0x16;
    public static final byte COMMAND_STORE_SCENE = (byte)0xFF;
    public static final byte COMMAND_LOAD_SCENE = (byte)0xEF;
    public static final byte COMMAND_SET_COLOR_SEQUENCE_PRESET = (byte)0xC8;
    public static final byte COMMAND_SET_COLOR_SEQUENCE_FADE_DURATION = (byte)0xF6;
    public static final byte COMMAND_SET_COLOR_SEQUENCE_COLOR_DURATION = (byte)0xF5;
    public static final byte COMMAND_SET_CANDLE_MODE = (byte)0xC9;

    public static final byte COMMAND_MISC = (byte)0xD0;
    public static final byte COMMAND_SET_MESH_ADDRESS_SENT = (byte)0xE0;
    public static final byte COMMAND_SET_MESH_ADDRESS_RECEIVED = (byte)0xE1;
    public static final byte COMMAND_GET_STATUS_SENT = (byte)0xDA;
    public static final byte COMMAND_GET_STATUS_RECEIVED = (byte)0xDB;
    public static final byte COMMAND_SET_LIGHT_MODE = (byte)0x33;
    public static final byte COMMAND_SET_POWER_STATE = (byte)0xd0;
    public static final byte COMMAND_SET_TIME = (byte)0xE4;
    public static final byte COMMAND_GET_TIME_SENT = (byte)0xE8;
    public static final byte COMMAND_GET_TIME_RECEIVED = (byte)0xE9;
    public static final byte COMMAND_GET_USER_NOTIFY_SENT = (byte)0xEA;
    public static final byte COMMAND_GET_USER_NOTIFY_RECEIVED = (byte)0xD8;
    public static final byte COMMAND_SET_ALARM = (byte)0xE5;
    public static final byte COMMAND_GET_ALARMS_SENT = (byte)0xE6;
    public static final byte COMMAND_GET_ALARMS_RECEIVED = (byte)0xE7;
    public static final byte COMMAND_GET_DEVICE_ADDRESS = (byte)0xEB;
    public static final byte COMMAND_GET_POWER_LOSS = (byte)0x1C;
    public static final byte COMMAND_SET_POWER_LOSS = (byte)0x1D;

    public static final byte COMMAND_SET_GROUP = (byte)0xD7;
    public static final byte COMMAND_GET_GROUPS_SENT = (byte)0xDD;
    public static final byte COMMAND_GET_GROUP_RECEIVED = (byte)0xD4;

    public static final byte COMMAND_NOTIFICATION_RECEIVED = (byte)0xDC;

    public static final byte PARAM_USER_NOTIFY_DEVICE_ADDRESS = 0x00;
    public static final byte PARAM_USER_NOTIFY_SEQUENCE_COLOR_DURATION = 0x01;
    public static final byte PARAM_USER_NOTIFY_SEQUENCE_TRANSITION_DURATION = 0x02;
    public static final byte PARAM_USER_NOTIFY_SIMPLE_SCHEDULE = 0x07;
    public static final byte PARAM_USER_NOTIFY_DAILY_SCHEDULE = 0x08;
    public static final byte PARAMETER_EXTENDED_COMMANDS = (byte)0xEE;
    public static final byte COMMAND_SET_SCHEDULE = (byte)0xde;

    public static final byte COMMAND_SET_COLOR_BRIGHTNESS = (byte)0xf2;
    public static final byte COMMAND_SET_LED_STATE = 0x17;
    public static final byte COMMAND_SET_DISCO_MODE = 0x1b;

    public static final byte RELAY_TIMES = 0x10;

    /**
     * The TYPE_ values match the 3-bit type codes in byte 0 of a schedule record as handled by
     * getScheduleFromData and getDataForSchedule, and INDEX_NIGHTLIGHT and INDEX_PROGRAM equal the
     * function values 8 and 15 used there.
     */
    public static final int INDEX_PRESENCE_SIMULATOR = 0;
    public static final int INDEX_TIMER = 0;
    public static final int INDEX_DAWN_SIMULATOR = 1;
    public static final int INDEX_NIGHTLIGHT = 8;
    public static final int INDEX_PROGRAM = 15;

    public static final int TYPE_NIGHTLIGHT = 1;
    public static final byte TYPE_DAWN_SIMULATOR = 2;
    public static final int TYPE_TIMER = 3;
    public static final int TYPE_PLUG_MESH_SCHEDULE = 4;
    public static final int TYPE_PRESENCE_SIMULATOR = 6;

    /**
     * Source address, written as bytes 3 and 4 of every frame from getValue; always zero.
     */
    private static final byte[] SRC = new byte[]{0x00, 0x00};

    public static final byte COMMAND_SET_COLOR = (byte)0xE2;
    public static final byte COMMAND_SET_WHITE_BRIGHTNESS = (byte)0xF1;
    public static final byte COMMAND_SET_WHITE_TEMPERATURE = (byte)0xF0;
    public static final byte COMMAND_PLUG_RESET_SEQUENCE = 0x1c;

    /**
     * getValue increments it before use, so the first frame after class load carries 1; only its
     * low 24 bits reach the frame.
     */
    private static int sSequenceNumber;

    /**
     * Encrypt bytes and reverse the result
     * @param key Array of bytes to use to encrypt
     * @param content Content to encrypt
     * @return Encrypted content, reversed
     */
    public static byte[] encrypt_reversed(byte[] key, byte[] content) {
        // The whole cipher output is reversed, so callers that need the native byte order reverse
        // it again, as getPairValue and getSessionKey do.
        return ByteUtils.reverse(encrypt(key, content));
    }

    /**
     * Encrypt bytes with AES 128
     * @param key Key used to encrypt
     * @param content Content to encrypt
     * @return Encrypted array of bytes
     */
    public static byte[] encrypt(byte[] key, byte[] content) {
        return TelinkNative.aes_att_encryption(key, content);
    }

    /**
     * Decrypt the content using the key
     * @param key Key to use to decrypt
     * @param content Content to decrypt
     * @return Decrypted array of bytes
     */
    public static byte[] decrypt(byte[] key, byte[] content) {
        return TelinkNative.aes_att_decryption(key, content);
    }

    /**
     * Creates the pairing value to send before all command
     * @param name Bytes array containing mesh name
     * @param password Bytes array containing mesh password
     * @param random_number_to_send A 8 bytes(64bits) array used as a random way to encrypt the content.
     * @return Pairing value to send
     */
    public static byte[] getPairValue(byte[] name, byte[] password, byte[] random_number_to_send) {

        // Pads the 8-byte random value with zeros to a 16-byte AES key; an input longer than 16
        // bytes is cut to 16.
        byte[] rand_16 = Arrays.copyOf(random_number_to_send, 16);

        // Name XOR password is the plaintext here, and the random value acts as the key.
        byte[] hash = ByteUtils.xor(name, password);

        byte[] encryptedHash = encrypt_reversed(rand_16, hash);

        // Layout: byte 0 is opcode 0x0C, bytes 1 to 8 the random value, bytes 9 to 16 the first 8
        // bytes of the cipher text. Reversing encryptedHash cancels the reversal inside
        // encrypt_reversed, so those 8 bytes are in the native output order.
        byte[] pairValue = new byte[17];
        pairValue[0] = OPCODE_ENCODE_REQUEST;
        // random_number_to_send must be 8 bytes. With 9 to 16 bytes, its tail is overwritten by
        // the next copy. With more than 16, this copy throws IndexOutOfBoundsException.
        System.arraycopy(random_number_to_send, 0, pairValue, 1, random_number_to_send.length);
        System.arraycopy(ByteUtils.reverse(encryptedHash), 0, pairValue, 9, 8);

        return pairValue;
    }

    /**
     * Creates the session key used to encrypt then decrypt data
     * @param name Bytes array containing mesh name
     * @param password Bytes array containing mesh password
     * @param random_number_sent A 8 bytes(64bits) array sent to be encrypted
     * @param random_number_received A 8 bytes(64bits) array received from encoded string
     * @return session key
     */
    public static byte[] getSessionKey(byte[] name, byte[] password, byte[] random_number_sent, byte[] random_number_received) {
        // The plaintext is the two random values joined: sent in bytes 0 to 7, received in bytes 8
        // to 15. A longer sent value is partly overwritten, and a received value over 8 bytes
        // throws.
        byte[] sessionKey = new byte[16];
        System.arraycopy(random_number_sent, 0, sessionKey, 0, random_number_sent.length);
        System.arraycopy(random_number_received, 0, sessionKey, 8, random_number_received.length);

        // The roles are swapped compared with getPairValue: name XOR password is the key and the
        // joined random values are the content. The final reverse cancels the one inside
        // encrypt_reversed, so the session key is the native cipher output as is.
        byte[] rand16 = encrypt_reversed(ByteUtils.xor(name, password), sessionKey);

        return ByteUtils.reverse(rand16);
    }

    /**
     * Encrypt data using TMesh algorithm
     * @param macAddressAsReversedBytesArray The MAC address as byte array but reversed e.g. { 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 }
     * @param sessionKey The session key returned by getSessionKey
     * @param data Data to encrypt
     * @return Encoded DATA
     */
    static byte[] encrypt_tmesh(byte[] macAddressAsReversedBytesArray, byte[] sessionKey, byte[] data) {
        // The native method takes the key first and the address second, the opposite order to this
        // method's parameters.
        return TelinkNative.encrypt_tmesh(sessionKey, macAddressAsReversedBytesArray, data);
    }

    static byte[] decrypt_tmesh(byte[] macAddressAsReversedBytesArray, byte[] sessionKey, byte[] data) {
        return TelinkNative.decrypt_tmesh(sessionKey, macAddressAsReversedBytesArray, data);
    }

    /**
     * Encrypts a command frame built by getValue for the device with the given reversed MAC
     * address.
     */
    public static byte[] encryptValue(byte[] macAddressAsReversedBytesArray, byte[] sessionKey, byte[] value) {
        return encrypt_tmesh(macAddressAsReversedBytesArray, sessionKey, value);
    }

    /**
     * Same as above, with the MAC address as a string, e.g. "A4:C1:38:11:22:33".
     */
    public static byte[] encryptValue(String macAddress, byte[] sessionKey, byte[] value) {
        // HardwareUtils turns the colon-separated string into address bytes, and reversing them
        // gives the form the byte-array overload expects.
        return encrypt_tmesh(ByteUtils.reverse(HardwareUtils.getAddress(macAddress)), sessionKey, value);
    }

    /**
     * Decrypts a notification of the device with the given MAC address. Null when the frame
     * does not check out.
     */
    public static byte[] decryptValue(String macAddress, byte[] sessionKey, byte[] value) {
        // Derives the address bytes the same way as the string form of encryptValue, so both
        // directions must be given the same MAC string for the same device.
        return decrypt_tmesh(ByteUtils.reverse(HardwareUtils.getAddress(macAddress)), sessionKey, value);
    }

    /**
     * Encrypts one 16-byte block with the session key, as the PAIR opcodes 4 and 5 carry it:
     * the same bytes as the reversed encrypt result written by the Telink mesh credentials.
     */
    public static byte[] encrypt_new(byte[] key, byte[] content) {
        return encrypt_reversed(key, content);
    }

    /**
     * Reverses encrypt_new.
     */
    public static byte[] decrypt_new(byte[] key, byte[] content) {
        // Flipping the bytes back first restores the native cipher order before the native
        // decryption runs.
        return decrypt(key, ByteUtils.reverse(content));
    }

    /**
     * Generates a full command
     * @param dst The device mesh address
     * @param prefix The command prefix (like light mode to 0x33)
     * @param command The raw command
     * @return A command in accept format.
     */
    public static byte[] getValue(short dst, byte prefix, byte[] command) {
        // The short is written low byte first, so mesh address 0x1234 becomes {0x34, 0x12}.
        byte[] newDst = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(dst).array();
        return getValue(newDst, prefix, command);
    }

    /**
     * Two fixed bytes written right after the command id, at frame offsets 8 and 9.
     */
    private static byte[] vendor = new byte[]{0x60, 0x01};

    /**
     * Frame layout: a 3-byte sequence number (low byte first), 2-byte source, 2-byte destination,
     * 1-byte command id, 2-byte vendor value, then the payload from offset 10 to the end of the 20
     * bytes. A payload shorter than 10 bytes leaves trailing zeros, a longer one throws
     * BufferOverflowException, and dst must be 2 bytes for the offsets to hold.
     */
    static byte[] getValue(byte[] dst, byte telinkCommandId, byte[] command) {
        // Incremented before use: for example, 0x0102FF becomes 0x010300 and is sent as 00 03 01.
        // Bits above 24 stay in the field but are not sent.
        sSequenceNumber = (sSequenceNumber + 1);
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)(sSequenceNumber & 0xff));
        buffer.put((byte)((sSequenceNumber >> 8) & 0xff));
        buffer.put((byte)((sSequenceNumber >> 16) & 0xff));
        buffer.put(SRC);
        buffer.put(dst);
        buffer.put(telinkCommandId);
        buffer.put(vendor);
        buffer.put(command);

        return buffer.array();
    }

    /**
     * Offset 7 is where getValue puts the command id, so a frame in that layout is expected; fewer
     * than 8 bytes throws.
     */
    public static byte getCommand(byte[] data) {
        return data[7];
    }

    /**
     * Returns everything after the 10-byte header: a 20-byte frame yields 10 bytes, and a frame
     * shorter than 10 bytes throws NegativeArraySizeException.
     */
    public static byte[] getData(byte[] data) {
        byte[] commandData = new byte[data.length - 10];
        System.arraycopy(data, 10, commandData, 0, commandData.length);
        return commandData;
    }

    /**
     * Decodes one schedule record; byte 0 holds a 3-bit type in bits 0 to 2 and a 5-bit function
     * in bits 3 to 7. Type 4 gives a PlugSchedule. Type 3 gives a ScheduleTimer, type 1 a
     * Nightlight or Program for function 8 or 15, type 2 a DawnSimulator and type 6 a
     * PresenceSimulator. Type 0 gives the function as an Integer, and every other combination
     * gives null.
     */
    public static Object getScheduleFromData(byte[] data) {
        int type = 0;
        int function = 0;
        boolean[] daysOfWeek = {false, false, false, false, false, false, false};
        boolean enabled = false;
        Hour startTime = new Hour(0, 0);
        int delay = -1;
        int mode = -1;
        Object settings = null;
        int brightness = 0;
        boolean turnOn = true;
        int timeout = 0;
        int timer = 0;
        Hour endTime = new Hour(0, 0);
        int dawnDelay = 0;
        boolean stayTurnedOn = true;
        boolean[] daysWithPresence = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
        boolean randomSchedule = false;

        // The read calls take a byte, a first bit and a bit count, as the split fields below show.
        type = ByteUtils.getValueFromBitToBit(data[0], 0, 3);
        function = ByteUtils.getValueFromBitToBit(data[0], 3, 5);

        // Plug records use their own time layout, so they are handed off before any field below is
        // read.
        if (type == 4) {
            return getMeshScheduleFromData(data);
        } else if (type == 3) {
            // Timer record: bit 0 set means enabled, the opposite sense to the other types, and
            // bit 2 set means turn off. The timeout is in bytes 2 and 3 and the timer in bytes 4
            // and 5, both low byte first, so 0x2C, 0x01 gives 300.
            enabled = ByteUtils.getBitInByte(data[1], 0);
            turnOn = !ByteUtils.getBitInByte(data[1], 2);
            timeout = ByteUtils.getValueFromBitToBit(data[2], 0, 8) + (ByteUtils.getValueFromBitToBit(data[3], 0, 8) << 8);
            timer = ByteUtils.getValueFromBitToBit(data[4], 0, 8) + (ByteUtils.getValueFromBitToBit(data[5], 0, 8) << 8);
        } else if (type != 0) {
            // Bits 0 to 6 of byte 1 are the seven day flags, in daysOfWeek order.
            daysOfWeek[0] = ByteUtils.getBitInByte(data[1], 0);
            daysOfWeek[1] = ByteUtils.getBitInByte(data[1], 1);
            daysOfWeek[2] = ByteUtils.getBitInByte(data[1], 2);
            daysOfWeek[3] = ByteUtils.getBitInByte(data[1], 3);
            daysOfWeek[4] = ByteUtils.getBitInByte(data[1], 4);
            daysOfWeek[5] = ByteUtils.getBitInByte(data[1], 5);
            daysOfWeek[6] = ByteUtils.getBitInByte(data[1], 6);

            // Bit 7 is a disabled flag, so a cleared bit means enabled.
            enabled = !ByteUtils.getBitInByte(data[1], 7);

            if (type == 1) {
                // Hour is in bits 1 to 5 of byte 2. The minute's low two bits are bits 6 and 7 of
                // byte 2, and its high four bits are the low nibble of byte 3. For 07:45 (45 =
                // 0b101101), byte 2 is 0x4E and byte 3's low nibble is 0xB.
                int startHour = ByteUtils.getValueFromBitToBit(data[2], 1, 5);
                int startMinute = ByteUtils.getValueFromBitToBit(data[2], 6, 2) + (ByteUtils.getValueFromBitToBit(data[3], 0, 4) << 2);

                startTime = new Hour(startHour, startMinute);

                // Only nightlights carry a 12-bit duration, the high nibble of byte 3 plus byte 4
                // shifted left by 4, which delayToHour turns into an end time; other type 1
                // records end at their start time.
                if (function == 8) {
                    int delayNightlight = ByteUtils.getValueFromBitToBit(data[3], 4, 4) + (ByteUtils.getValueFromBitToBit(data[4], 0, 8) << 4);
                    endTime = DateUtils.delayToHour(startTime, delayNightlight);
                } else {
                    endTime = DateUtils.delayToHour(startTime, 0);
                }

                // For type 1 the mode sits in bits 2 and 3 of byte 5; it selects how bytes 6 to 8
                // are read below.
                mode = ByteUtils.getValueFromBitToBit(data[5], 2, 2);

                // For programs, bit 0 of byte 5 set means the program turns the light off.
                if (function == 15) {
                    turnOn = !ByteUtils.getBitInByte(data[5], 0);
                } else {
                    turnOn = true;
                }
            } else if (type == 2) {
                // Dawn record: the stored time is when the dawn begins. The 11-bit delay is the
                // high nibble of byte 3 plus bits 0 to 6 of byte 4, and bit 7 of byte 4 is
                // stayTurnedOn. Byte 5 holds the mode in bits 0 and 1 and the dawn duration in
                // bits 2 to 7.
                int startHour = ByteUtils.getValueFromBitToBit(data[2], 1, 5);
                int startMinute = ByteUtils.getValueFromBitToBit(data[2], 6, 2) + (ByteUtils.getValueFromBitToBit(data[3], 0, 4) << 2);

                Hour newStartTime = new Hour(startHour, startMinute);
                delay = ByteUtils.getValueFromBitToBit(data[3], 4, 4) + (ByteUtils.getValueFromBitToBit(data[4], 0, 7) << 4);
                stayTurnedOn = ByteUtils.getBitInByte(data[4], 7);
                mode = ByteUtils.getValueFromBitToBit(data[5], 0, 2);
                int dawnDuration = ByteUtils.getValueFromBitToBit(data[5], 2, 6);

                dawnDelay = dawnDuration;

                // The returned start is moved forward by the dawn duration to the end of the dawn.
                // The end is delay minus dawnDuration after that, so in total it lies delay after
                // the stored time.
                startTime = DateUtils.delayToHour(newStartTime, dawnDuration);
                endTime = DateUtils.delayToHour(startTime, delay - dawnDuration);
            } else if (type == 6) {
                // Presence record: bit 5 of byte 2 is the random flag and bits 6 and 7 are the
                // mode. Bytes 3 to 5 hold 24 flags, with bit j of byte 3+i going to
                // daysWithPresence[i*8+j].
                randomSchedule = ByteUtils.getBitInByte(data[2], 5);
                mode = ByteUtils.getValueFromBitToBit(data[2], 6, 2);

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 8; j++) {
                        daysWithPresence[i*8+j] = ByteUtils.getBitInByte(data[i + 3], j);
                    }
                }
            }
        }

        // Bytes 6 to 8 are read only when a mode was read; timers and records that set no mode
        // keep mode -1 and settings null. Modes 1 and 2 read byte 8, so data then needs at least 9
        // bytes.
        if (mode == 0) {
            // White mode: brightness comes from raw 1 to 127 and color temperature from raw 0 to
            // 127, both as percentages; the temperature is returned boxed as an Integer.
            brightness = MathUtils.valueToPercentage(data[6] & 0xff, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX);
            settings = MathUtils.valueToPercentage(data[7] & 0xff, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX);
        } else if (mode == 1) {
            // Color mode gives {hue, saturation, 1}. Hue has 9 bits (bit 7 of byte 7 as its lowest
            // bit plus byte 8 shifted left by 1, range 0 to 511), and saturation is the low 7 bits
            // divided by 100. For example, byte 7 = 0xB2 and byte 8 = 0x5A give hue 181 and
            // saturation 0.5.
            brightness = MathUtils.valueToPercentage(data[6] & 0xff, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);
            // RGB COLOR MODE
            int saturation = ByteUtils.getValueFromBitToBit(data[7], 0, 7);
            settings = new float[]{ByteUtils.getValueFromBitToBit(data[7], 7, 1) + (ByteUtils.getValueFromBitToBit(data[8], 0, 8) << 1), saturation / 100f, 1};
        } else if (mode == 2) {
            brightness = MathUtils.valueToPercentage(data[6] & 0xff, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);
            // COLOR SEQUENCE
            int colorPreset = ByteUtils.getValueFromBitToBit(data[7], 0, 4);
            Sequence sequence;

            switch (colorPreset) {
                case 1: sequence = new Sequence(Sequence.COLOR_SEQUENCE_RED, 0x01); break;
                case 2: sequence = new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 0x04); break;
                case 3: sequence = new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 0x02); break;
                case 4: sequence = new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 0x06); break;
                case 5: sequence = new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 0x03); break;
                case 6: sequence = new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 0x05); break;
                case 0: sequence = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 0x0C); break;
                default: sequence = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 0x0C); break;
            }

            // Fade duration has 5 bits (the high nibble of byte 7, plus bit 0 of byte 8 as bit 4),
            // and color duration has 7 bits from the rest of byte 8. Both count in steps of 100,
            // so the maximums are 3100 and 12700.
            sequence.fadeDuration = (ByteUtils.getValueFromBitToBit(data[7], 4, 4) + (ByteUtils.getValueFromBitToBit(data[8], 0, 1) << 4)) * 100;
            sequence.colorDuration = ByteUtils.getValueFromBitToBit(data[8], 1, 7) * 100;

            settings = sequence;
        }

        if (type != 0 && type != 4) { // Type != 0 means we have data
            if (type == 3) {
                // Timer
                if (timer == 0) {
                    timer = timeout;
                    enabled = false;
                }
                return new ScheduleTimer(enabled, timeout, daysOfWeek, turnOn, timer);
            } else if (type == 1) {
                if (function == 8) { // Nightlight
                    return new Nightlight(enabled, startTime, endTime, daysOfWeek, mode, settings, brightness);
                } else if (function == 15) { // Program
                    return new Program(enabled, startTime, daysOfWeek, turnOn, mode, settings, brightness);
                }
            } else if (type == 2) {  // Dawn Simulator
                return new DawnSimulator(enabled, startTime, endTime, stayTurnedOn, dawnDelay, daysOfWeek, mode, settings, brightness);
            } else if (type == 6) {  // Presence Simulator
                return new PresenceSimulator(enabled, daysWithPresence, randomSchedule, daysOfWeek, mode, settings, brightness);
            }
            // Type 1 with a function other than 8 or 15, and types 5 and 7, decode to null.
            return null;
        }

        // Type 0: only the slot index is returned
        return function;
    }

    /**
     * Byte 1 is read as in the other types (day flags in bits 0 to 6, bit 7 disables), and the
     * slot index comes from bits 3 to 7 of byte 0. Start hour is bits 0 to 4 of byte 2, and start
     * minute is bits 5 to 7 of byte 2 with bits 0 to 2 of byte 3 above them. Stop hour is bits 3
     * to 7 of byte 3 and stop minute bits 0 to 5 of byte 4, so at least 5 bytes are needed.
     */
    public static PlugSchedule getMeshScheduleFromData(byte[] data) {
        boolean[] daysOfWeek = {false, false, false, false, false, false, false};
        boolean enabled = false;
        Hour startTime = new Hour(0, 0);
        Hour stopTime = new Hour(0, 0);
        int type = 0;
        int index = 0;
        boolean startOn = true;
        boolean stopOn = true;

        type = ByteUtils.getValueFromBitToBit(data[0], 0, 3);
        index = ByteUtils.getValueFromBitToBit(data[0], 3, 5);

        daysOfWeek[0] = ByteUtils.getBitInByte(data[1], 0);
        daysOfWeek[1] = ByteUtils.getBitInByte(data[1], 1);
        daysOfWeek[2] = ByteUtils.getBitInByte(data[1], 2);
        daysOfWeek[3] = ByteUtils.getBitInByte(data[1], 3);
        daysOfWeek[4] = ByteUtils.getBitInByte(data[1], 4);
        daysOfWeek[5] = ByteUtils.getBitInByte(data[1], 5);
        daysOfWeek[6] = ByteUtils.getBitInByte(data[1], 6);

        enabled = !ByteUtils.getBitInByte(data[1], 7);

        int startHour = ByteUtils.getValueFromBitToBit(data[2], 0, 5);
        int startMinute = ByteUtils.getValueFromBitToBit(data[2], 5, 3) + (ByteUtils.getValueFromBitToBit(data[3], 0, 3) << 3);

        startTime = new Hour(startHour, startMinute);

        // All-ones fields (hour 31, minute 63) mark an unused time; getDataForSchedule writes
        // exactly this pattern when startOn or stopOn is false, and the Hour is still built from
        // those raw values.
        if (startHour == 31 && startMinute == 63) {
            startOn = false;
        }

        int stopHour = ByteUtils.getValueFromBitToBit(data[3], 3, 5);
        int stopMinute = ByteUtils.getValueFromBitToBit(data[4], 0, 6);

        stopTime = new Hour(stopHour, stopMinute);

        if (stopHour == 31 && stopMinute == 63) {
            stopOn = false;
        }

        // Start and stop both reading 00:00 clears both flags, the same result as an empty record.
        if (startHour == 0 && startMinute == 0 && stopHour == 0 && stopMinute == 0) {
            startOn = false;
            stopOn = false;
        }

        return new PlugSchedule(enabled, startTime, stopTime, daysOfWeek, index, startOn, stopOn);
    }

    /**
     * Encodes a schedule model into the 9-byte record that getScheduleFromData and
     * getMeshScheduleFromData read. An object that is neither a ScheduleTimer nor a Schedule
     * throws ClassCastException, and null throws NullPointerException. A Schedule not matched
     * below keeps type 0 and function 0.
     */
    static byte[] getDataForSchedule(Object o) {
        byte[] data = {0, 0, 0, 0, 0, 0, 0, 0, 0};
        int type = 0;
        int function = 0;
        boolean[] daysOfWeek = {false, false, false, false, false, false, false};
        boolean enabled = false;
        Hour startTime = new Hour(0, 0);
        Hour stopTime = new Hour(0, 0);
        int delay = 0;
        int dawnDelay = 0;
        int mode = -1;
        Object settings = null;
        int brightness = 0;
        boolean turnOn = true;
        boolean startOff = true;
        boolean stayTurnedOn = true;
        boolean startForPlug = true;
        boolean stopForPlug = true;
        boolean randomSchedule = false;
        boolean[] daysWithPresence = {false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
        int timeout = 0;

        // Timers get no mode here, so bytes 6 to 8 stay zero for them.
        if (o instanceof ScheduleTimer) {
            ScheduleTimer schedule = (ScheduleTimer) o;
            type = 3;
            enabled = schedule.enabled;
            turnOn = schedule.turnOn;
            timeout = schedule.timeout;
        } else {
            Schedule schedule = (Schedule) o;
            daysOfWeek = schedule.daysOfWeek;
            enabled = schedule.enabled;

            mode = schedule.mode;
            brightness = schedule.brightness;
            settings = schedule.scene;

            if (o instanceof Nightlight) {
                Nightlight newSchedule = (Nightlight) o;
                type = 1;
                function = 8;
                startTime = newSchedule.startTime;
                // The nightlight duration is the gap from start to end as DateUtils.delay computes
                // it, stored later in 12 bits.
                delay = DateUtils.delay(startTime, newSchedule.endTime);
            } else if (o instanceof DawnSimulator) {
                DawnSimulator newSchedule = (DawnSimulator) o;
                type = 2;
                function = 1;

                // The model's start is when the dawn ends, while the record stores when it begins,
                // dawnDuration earlier; getScheduleFromData adds that duration back.
                Hour finalSchedule = new Hour(newSchedule.startTime.hourOfDay, newSchedule.startTime.minute);
                stayTurnedOn = newSchedule.endOn;
                dawnDelay = newSchedule.dawnDuration;

                startTime = DateUtils.delayToHour(finalSchedule, -dawnDelay);

                // With stayTurnedOn the delay equals the dawn duration, so the decoder yields an
                // end equal to the start; otherwise the delay spans from the dawn's beginning to
                // the model's end.
                if (stayTurnedOn) {
                    delay = dawnDelay;
                } else {
                    delay = DateUtils.delay(startTime, newSchedule.endTime);
                }
            } else if (o instanceof PresenceSimulator) {
                PresenceSimulator newSchedule = (PresenceSimulator) o;
                type = 6;
                daysWithPresence = newSchedule.schedule;
                randomSchedule = newSchedule.randomSchedule;
            } else if (o instanceof Program) {
                Program newSchedule = (Program) o;
                type = 1;
                function = 15;

                startTime = newSchedule.startTime;

                turnOn = newSchedule.turnOn;
                // startOff goes into bit 0 of byte 2; it stays true for nightlights, dawn records
                // and programs that turn on.
                startOff = !turnOn;
            } else if (o instanceof ScheduleTimer) {
                ScheduleTimer newSchedule = (ScheduleTimer) o;
                type = 3;

                turnOn = newSchedule.turnOn;
                startOff = !turnOn;
                delay = newSchedule.timeout;
            } else if (o instanceof PlugSchedule) {
                PlugSchedule newSchedule = (PlugSchedule) o;
                type = 4;
                function = newSchedule.index;
                startForPlug = newSchedule.startOn;
                stopForPlug = newSchedule.stopOn;

                // A null plug time keeps the 00:00 default.
                if (newSchedule.startTime != null) {
                    startTime = newSchedule.startTime;
                }

                if (newSchedule.stopTime != null) {
                    stopTime = newSchedule.stopTime;
                }
            }
        }

        // The type goes in bits 0 to 2 and the function is shifted into bits 3 to 7, so plug index
        // 3 gives 0x1C; a function above 31 loses its high bits in the byte cast.
        data[0] = (byte) (type + ((byte) (function << 3)));

        // Timer record: bit 0 is enabled, bit 1 is always set, and bit 2 is set for turning off.
        // setValueFromBitToBit takes the byte, the first bit, the bit count, the value and the
        // value bit to start from, so timeout 300 (0x012C) writes 0x2C, 0x01. Bytes 4 and 5 get
        // the same timeout, so the decoder sees a nonzero timer and keeps the record enabled.
        if (type == 3) {
            data[1] = setBitInByte(data[1], 0, enabled);
            data[1] = setBitInByte(data[1], 1, true);
            data[1] = setBitInByte(data[1], 2, !turnOn);

            data[2] = setValueFromBitToBit(data[2], 0, 8, timeout, 0);
            data[3] = setValueFromBitToBit(data[3], 0, 8, timeout, 8);

            data[4] = setValueFromBitToBit(data[4], 0, 8, timeout, 0);
            data[5] = setValueFromBitToBit(data[5], 0, 8, timeout, 8);
        } else {
            data[1] = setBitInByte(data[1], 0, daysOfWeek[0]);
            data[1] = setBitInByte(data[1], 1, daysOfWeek[1]);
            data[1] = setBitInByte(data[1], 2, daysOfWeek[2]);
            data[1] = setBitInByte(data[1], 3, daysOfWeek[3]);
            data[1] = setBitInByte(data[1], 4, daysOfWeek[4]);
            data[1] = setBitInByte(data[1], 5, daysOfWeek[5]);
            data[1] = setBitInByte(data[1], 6, daysOfWeek[6]);

            // Written inverted, as the decoders expect: bit 7 set means disabled.
            data[1] = setBitInByte(data[1], 7, !enabled);

            // Start time and 12-bit delay use the split layout getScheduleFromData reads: delay
            // 0x1A5 puts 5 in the high nibble of byte 3 and 0x1A in byte 4.
            if (type == 1) {
                data[2] = setBitInByte(data[2], 0, startOff);
                data[2] = setValueFromBitToBit(data[2], 1, 5, startTime.hourOfDay, 0);
                data[2] = setValueFromBitToBit(data[2], 6, 2, startTime.minute, 0);
                data[3] = setValueFromBitToBit(data[3], 0, 4, startTime.minute, 2);
                data[3] = setValueFromBitToBit(data[3], 4, 4, delay, 0);
                data[4] = setValueFromBitToBit(data[4], 0, 8, delay, 4);
                // Mode goes to bits 2 and 3 of byte 5; for programs, bit 0 is then set when turnOn
                // is false.
                data[5] = setValueFromBitToBit(data[5], 2, 2, mode, 0);

                if (function == 15) {
                    data[5] = setBitInByte(data[5], 0, !turnOn);
                }
            } else if (type == 2) {
                data[2] = setBitInByte(data[2], 0, startOff);
                data[2] = setValueFromBitToBit(data[2], 1, 5, startTime.hourOfDay, 0);
                data[2] = setValueFromBitToBit(data[2], 6, 2, startTime.minute, 0);
                data[3] = setValueFromBitToBit(data[3], 0, 4, startTime.minute, 2);
                data[3] = setValueFromBitToBit(data[3], 4, 4, delay, 0);
                data[4] = setValueFromBitToBit(data[4], 0, 8, delay, 4);
                // This overwrites the delay's bit 11 written just above, so the decoder sees only
                // 11 bits of delay plus the stayTurnedOn flag.
                data[4] = setBitInByte(data[4], 7, stayTurnedOn);
                data[5] = setValueFromBitToBit(data[5], 0, 2, mode, 0);
                // The dawn duration has bits 2 to 7 of byte 5, room for 0 to 63.
                data[5] = setValueFromBitToBit(data[5], 2, 6, dawnDelay, 0);
            } else if (type == 6) { // Presence Simulator
                // Mirrors the presence decoder: random flag in bit 5 and mode in bits 6 and 7 of
                // byte 2, then 24 flags over bytes 3 to 5; newSchedule.schedule must hold at least
                // 24 entries.
                data[2] = setBitInByte(data[2], 5, randomSchedule);
                data[2] = setValueFromBitToBit(data[2], 6, 2, mode, 0);

                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 8; j++) {
                        data[i + 3] = setBitInByte(data[i + 3], j, daysWithPresence[i*8+j]);
                    }
                }
            } else if (type == 4) { // Plug
                // An unused plug start or stop is written as all ones across its 11 bits (hour 31,
                // minute 63), which getMeshScheduleFromData reads back as startOn or stopOn false.
                if (startForPlug) {
                    data[2] = setValueFromBitToBit(data[2], 0, 5, startTime.hourOfDay, 0);
                    data[2] = setValueFromBitToBit(data[2], 5, 3, startTime.minute, 0);
                    data[3] = setValueFromBitToBit(data[3], 0, 3, startTime.minute, 3);
                } else {
                    data[2] = setBitInByte(data[2], 0, true);
                    data[2] = setBitInByte(data[2], 1, true);
                    data[2] = setBitInByte(data[2], 2, true);
                    data[2] = setBitInByte(data[2], 3, true);
                    data[2] = setBitInByte(data[2], 4, true);
                    data[2] = setBitInByte(data[2], 5, true);
                    data[2] = setBitInByte(data[2], 6, true);
                    data[2] = setBitInByte(data[2], 7, true);
                    data[3] = setBitInByte(data[3], 0, true);
                    data[3] = setBitInByte(data[3], 1, true);
                    data[3] = setBitInByte(data[3], 2, true);
                }
                if (stopForPlug) {
                    data[3] = setValueFromBitToBit(data[3], 3, 5, stopTime.hourOfDay, 0);
                    data[4] = setValueFromBitToBit(data[4], 0, 6, stopTime.minute, 0);
                } else {
                    data[3] = setBitInByte(data[3], 3, true);
                    data[3] = setBitInByte(data[3], 4, true);
                    data[3] = setBitInByte(data[3], 5, true);
                    data[3] = setBitInByte(data[3], 6, true);
                    data[3] = setBitInByte(data[3], 7, true);
                    data[4] = setBitInByte(data[4], 0, true);
                    data[4] = setBitInByte(data[4], 1, true);
                    data[4] = setBitInByte(data[4], 2, true);
                    data[4] = setBitInByte(data[4], 3, true);
                    data[4] = setBitInByte(data[4], 4, true);
                    data[4] = setBitInByte(data[4], 5, true);
                }
            }
        }

        // Bytes 6 to 8 are packed exactly as encodeSceneConfigIntoBytes packs its three bytes; in
        // mode 0 settings must be an Integer, and null or another type throws.
        if (mode == 0) {
            data[6] = (byte) MathUtils.percentageToValue(brightness, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX);
            data[7] = (byte) MathUtils.percentageToValue((int) settings, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX);
        } else if (mode == 1) {
            data[6] = (byte) MathUtils.percentageToValue(brightness, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);
            // Hue is truncated to an int and split: its lowest bit goes in bit 7 of byte 7 and
            // bits 1 to 8 in byte 8. Saturation is the fraction times 100 in bits 0 to 6. Hue 181
            // with saturation 0.5 gives 0xB2 and 0x5A.
            int hue = (int) (((float[]) settings)[0]);
            int saturation = (int) (((float[]) settings)[1] * 100);
            data[7] = setValueFromBitToBit(data[7], 0, 7, saturation, 0);
            data[7] = setValueFromBitToBit(data[7], 7, 1, hue, 0);
            data[8] = setValueFromBitToBit(data[8], 0, 8, hue, 1);
        } else if (mode == 2) {
            data[6] = (byte) MathUtils.percentageToValue(brightness, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);

            Sequence sequence = (Sequence) settings;

            // The inverse of the decoder's preset switch, from Sequence code back to the 4-bit
            // slot: code 0x04 gives slot 2, which decodes to the yellow sequence with code 0x04
            // again. Codes 0x0C, 0x0E and unknown values all become slot 0.
            int presetValue = sequence.preset;
            switch (presetValue) {
                case 0x01: presetValue = 1; break;
                case 0x02: presetValue = 3; break;
                case 0x04: presetValue = 2; break;
                case 0x0C: presetValue = 0; break;
                case 0x03: presetValue = 5; break;
                case 0x06: presetValue = 4; break;
                case 0x05: presetValue = 6; break;
                case 0x0E: presetValue = 0; break;
                default: presetValue = 0; break;
            }

            data[7] = setValueFromBitToBit(data[7], 0, 4, presetValue, 0);
            // Durations are stored in units of 100 and truncated, so a fade of 1550 is written as
            // 15 and reads back as 1500; the fade's fifth bit goes to bit 0 of byte 8.
            data[7] = setValueFromBitToBit(data[7], 4, 4, sequence.fadeDuration / 100, 0);

            data[8] = setValueFromBitToBit(data[8], 0, 1, sequence.fadeDuration / 100, 4);
            data[8] = setValueFromBitToBit(data[8], 1, 7, sequence.colorDuration / 100, 0);
        }
        return data;
    }

    /**
     * Decodes three scene bytes laid out like bytes 6 to 8 of a schedule record. Unlike
     * getScheduleFromData, white mode reads only bits 0 to 6 of each byte. Modes outside 0 to 2
     * give brightness -1 and a null scene.
     */
    public static SceneConfig decodeSceneConfig(int mode, byte data6, byte data7, byte data8) {
        Object scene = null;
        int brightness = -1;

        if (mode == 0) {
            brightness = MathUtils.valueToPercentage(getValueFromBitToBit(data6,0,7) & 0xff, WHITE_BRIGHTNESS_MIN,
                    WHITE_BRIGHTNESS_MAX);
            scene = MathUtils.valueToPercentage(getValueFromBitToBit(data7,0,7) & 0xff, WHITE_TEMPERATURE_MIN,
                    WHITE_TEMPERATURE_MAX);

        } else if (mode == 1) {
            brightness = MathUtils.valueToPercentage(data6 & 0xff, COLOR_BRIGHTNESS_MIN,
                    COLOR_BRIGHTNESS_MAX);
            // RGB COLOR MODE
            int saturation = getValueFromBitToBit(data7,0,7);
            scene = new float[]{getValueFromBitToBit(data7,7,1) + (getValueFromBitToBit(data8,0,8) << 1),
                    saturation / 100f, 1};

        } else if (mode == 2) {
            brightness = MathUtils.valueToPercentage(data6 & 0xff, COLOR_BRIGHTNESS_MIN,
                    COLOR_BRIGHTNESS_MAX);
            // COLOR SEQUENCE
            int colorPreset = getValueFromBitToBit(data7,0,4);
            Sequence sequence;

            switch (colorPreset) {
                case 1: sequence = new Sequence(Sequence.COLOR_SEQUENCE_RED, 0x01); break;
                case 2: sequence = new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 0x04); break;
                case 3: sequence = new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 0x02); break;
                case 4: sequence = new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 0x06); break;
                case 5: sequence = new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 0x03); break;
                case 6: sequence = new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 0x05); break;
                case 0: sequence = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 0x0C); break;
                default: sequence = new Sequence(Sequence.COLOR_SEQUENCE_ALL, 0x0C); break;
            }

            sequence.fadeDuration = (getValueFromBitToBit(data7, 4, 4) + (getValueFromBitToBit(data8, 0, 1) << 4)) * 100;
            sequence.colorDuration = getValueFromBitToBit(data8,1,7) * 100;

            scene = sequence;
        }

        SceneConfig config = new SceneConfig();
        config.modeType = mode;
        config.brightness = brightness;
        config.scene = scene;

        return config;
    }

    /**
     * Encoding counterpart of decodeSceneConfig; the result is always 3 bytes, left all zero for a
     * mode outside 0 to 2. The scene's type must match the mode: an Integer for 0, a float[] of at
     * least two values for 1, a Sequence for 2.
     */
    public static byte[] encodeSceneConfigIntoBytes(int mode, int brightness, Object scene) {
        byte[] data = new byte[3];

        if (mode == 0) {
            data[0] = (byte) MathUtils.percentageToValue(brightness, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX);
            data[1] = (byte) MathUtils.percentageToValue((int) scene, WHITE_TEMPERATURE_MIN,
                    WHITE_TEMPERATURE_MAX);

        } else if (mode == 1) {
            data[0] = (byte) MathUtils.percentageToValue(brightness, COLOR_BRIGHTNESS_MIN,
                    COLOR_BRIGHTNESS_MAX);

            int hue = (int) (((float[]) scene)[0]);
            int saturation = (int) (((float[]) scene)[1] * 100);

            data[1] = ByteUtils.setValueFromBitToBit(data[1], 0, 7, saturation, 0);
            data[1] = ByteUtils.setValueFromBitToBit(data[1], 7, 1, hue, 0);
            data[2] = ByteUtils.setValueFromBitToBit(data[2], 0, 8, hue, 1);

        } else if (mode == 2) {
            // COLOR SEQUENCE
            data[0] = (byte) MathUtils.percentageToValue(brightness, COLOR_BRIGHTNESS_MIN,
                    COLOR_BRIGHTNESS_MAX);

            Sequence sequence = (Sequence) scene;

            int presetValue = sequence.preset;
            switch (presetValue) {
                case 0x01: presetValue = 1; break;
                case 0x02: presetValue = 3; break;
                case 0x04: presetValue = 2; break;
                case 0x0C: presetValue = 0; break;
                case 0x03: presetValue = 5; break;
                case 0x06: presetValue = 4; break;
                case 0x05: presetValue = 6; break;
                case 0x0E: presetValue = 0; break;
                default: presetValue = 0; break;
            }

            data[1] = setValueFromBitToBit(data[1], 0, 4, presetValue, 0);
            data[1] = setValueFromBitToBit(data[1], 4, 4, sequence.fadeDuration / 100, 0);

            data[2] = setValueFromBitToBit(data[2], 0, 1, sequence.fadeDuration / 100, 4);
            data[2] = setValueFromBitToBit(data[2], 1, 7, sequence.colorDuration / 100, 0);
        }

        return data;
    }

    /**
     * Holds decodeSceneConfig's result: the mode, the brightness percentage and a mode-dependent
     * scene (Integer, float[] or Sequence).
     */
    public static class SceneConfig {
        public int modeType;
        public int brightness;
        public Object scene;

        @Override
        public String toString() {
            String sceneString = "";
            // Arrays.toString prints the hue and saturation values, where String.valueOf on the
            // array would print only its type and identity hash.
            if (scene instanceof float[]) {
                sceneString = Arrays.toString(((float[]) scene));
            } else {
                sceneString = String.valueOf(scene);
            }

            return "SceneConfig{" +
                    "modeType=" + modeType +
                    ", brightness=" + brightness +
                    ", scene=" + sceneString +
                    '}';
        }
    }
}
