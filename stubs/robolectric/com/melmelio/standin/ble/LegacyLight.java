package com.melmelio.standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth light of the range before the mesh, reached by a direct GATT link: the
 * colour bulb (model SML_c9) or the aroma light with its diffuser (AL-Bc7), as the app's
 * AwoxSmartLightController speaks to it:
 * - advertises its model name with the vendor manufacturer data (60 01, MAC least significant byte
 *   first, firmware at 10-12, power bit at 13);
 * - light service: power (1 byte, notified), light mode (0 white, 1 colour), the on and off timers
 *   (int32 LE, ms from now; read back as the time left) and their fade durations (int32 LE, ms);
 * - white service: brightness (2..127), temperature (0..127); colour service: brightness
 *   (2..100), colour (R G B), sequence colours (R G B each) and its colour and fade durations;
 *   writing a temperature puts the light in white mode, writing a colour in colour mode;
 * - fan service (AL-Bc7 only): speed (0..5), start timer (int32 LE delay, then the speed 1..5 it
 *   starts at) and stop timer (int32 LE).
 * A timer that runs out switches the light on or off (the fan to its speed or off) and clears.
 */
public class LegacyLight extends BlePeripheral {

    public static final UUID LIGHT = UUID.fromString("33160fb9-5b27-4e70-b0f8-ff411e3ae078");
    public static final UUID POWER = UUID.fromString("217887f8-0af2-4002-9c05-24c9ecf71600");
    public static final UUID MODE = UUID.fromString("9e926da7-cffa-47f5-8d4b-7e82aff1a02a");
    public static final UUID TIMER_ON = UUID.fromString("3c454b07-eb5a-48b1-88a9-56dcd7ade76d");
    public static final UUID TIMER_OFF = UUID.fromString("9a42cd96-e436-4e4c-9098-c6583018d5a3");
    public static final UUID FADE_ON = UUID.fromString("d86b5f61-f715-4e11-ad86-7bd6755fc7aa");
    public static final UUID FADE_OFF = UUID.fromString("bf5cfb87-34dd-4739-9edb-d7383de3b18c");
    public static final UUID WHITE = UUID.fromString("fff6fe25-469d-42bc-9179-b3a093f19032");
    public static final UUID WHITE_BRIGHTNESS = UUID.fromString("d8da934c-3d8f-4bdf-9230-f61295b69570");
    public static final UUID WHITE_TEMPERATURE = UUID.fromString("5b430c99-cb06-4c66-be2c-b538acfd1961");
    public static final UUID COLOR = UUID.fromString("b882e31b-5096-43d1-90a9-edbf95073337");
    public static final UUID COLOR_BRIGHTNESS = UUID.fromString("1c537b0a-4eaa-4e19-b98c-eaaa5bcd9bc9");
    public static final UUID RGB = UUID.fromString("74532143-fff1-460d-8e8a-370f934d40be");
    public static final UUID SEQUENCE = UUID.fromString("7ff06071-bc5c-4ff9-9b92-ce321979e75c");
    public static final UUID SEQUENCE_COLOR_DURATION = UUID.fromString("4bf6470e-b562-4e6b-8132-233a83a6d304");
    public static final UUID SEQUENCE_FADE_DURATION = UUID.fromString("dbdbee3d-a12d-42ef-910b-16bf138d663d");
    public static final UUID FAN = UUID.fromString("869ad934-a7ac-49b8-8f86-2bfaf81f4f4b");
    public static final UUID FAN_SPEED = UUID.fromString("2be85bf5-9b4f-4b15-a19b-9d5a87efbb0e");
    public static final UUID FAN_TIMER_ON = UUID.fromString("b19caffc-27d2-4ed3-8822-d7974b591d78");
    public static final UUID FAN_TIMER_OFF = UUID.fromString("963c939d-1b3b-4201-bd21-c1314c2bffa1");

    public byte[] firmware = {2, 0, 0};
    public volatile int power = 1;
    public volatile int lightMode;
    public volatile int whiteBrightness = 127;
    public volatile int whiteTemperature = 64;
    public volatile int colorBrightness = 100;
    /** The colour, 0xRRGGBB. */
    public volatile int color = 0xffffff;
    public List<Integer> sequence = new ArrayList<>();
    public int sequenceColorDuration;
    public int sequenceFadeDuration;
    public int fadeOn;
    public int fadeOff;
    public volatile int fanSpeed;
    /** The speed (1..5) the fan's start timer sets. */
    public int fanStartSpeed;
    /** When each timer runs out (wall clock, as the phone shows it), 0 when not set. */
    private long timerOnAt, timerOffAt, fanOnAt, fanOffAt;
    private final Runnable lightOn = () -> {
        timerOnAt = 0;
        switchTo(1);
    };
    private final Runnable lightOff = () -> {
        timerOffAt = 0;
        switchTo(0);
    };
    private final Runnable fanOn = () -> {
        fanOnAt = 0;
        fanSpeed = fanStartSpeed;
    };
    private final Runnable fanOff = () -> {
        fanOffAt = 0;
        fanSpeed = 0;
    };

    public LegacyLight(String mac, String model) {
        super(mac, model);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService light = addService(LIGHT);
        addCharacteristic(light, POWER, rw | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (UUID uuid : new UUID[]{MODE, TIMER_ON, TIMER_OFF, FADE_ON, FADE_OFF}) {
            addCharacteristic(light, uuid, rw);
        }
        BluetoothGattService white = addService(WHITE);
        addCharacteristic(white, WHITE_BRIGHTNESS, rw);
        addCharacteristic(white, WHITE_TEMPERATURE, rw);
        BluetoothGattService colour = addService(COLOR);
        for (UUID uuid : new UUID[]{COLOR_BRIGHTNESS, RGB, SEQUENCE, SEQUENCE_COLOR_DURATION, SEQUENCE_FADE_DURATION}) {
            addCharacteristic(colour, uuid, rw);
        }
        if ("AL-Bc7".equals(model)) {
            BluetoothGattService fan = addService(FAN);
            for (UUID uuid : new UUID[]{FAN_SPEED, FAN_TIMER_ON, FAN_TIMER_OFF}) {
                addCharacteristic(fan, uuid, rw);
            }
        }
    }

    /** A colour bulb (SML_c9). */
    public static LegacyLight bulb(String mac) {
        return new LegacyLight(mac, "SML_c9");
    }

    /** An aroma light with its diffuser (AL-Bc7). */
    public static LegacyLight aroma(String mac) {
        return new LegacyLight(mac, "AL-Bc7");
    }

    @Override
    protected byte[] manufacturerData() {
        byte[] data = offMeshData(firmware);
        data[13] = (byte) (power & 1);
        return data;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (value.length == 0) {
            return;
        }
        int first = value[0] & 0xff;
        if (POWER.equals(characteristic)) {
            power = first;
        } else if (MODE.equals(characteristic)) {
            lightMode = first;
        } else if (TIMER_ON.equals(characteristic)) {
            timerOnAt = start(int32(value, 0), lightOn);
        } else if (TIMER_OFF.equals(characteristic)) {
            timerOffAt = start(int32(value, 0), lightOff);
        } else if (FADE_ON.equals(characteristic)) {
            fadeOn = int32(value, 0);
        } else if (FADE_OFF.equals(characteristic)) {
            fadeOff = int32(value, 0);
        } else if (WHITE_BRIGHTNESS.equals(characteristic)) {
            whiteBrightness = first;
        } else if (WHITE_TEMPERATURE.equals(characteristic)) {
            whiteTemperature = first;
            lightMode = 0;
        } else if (COLOR_BRIGHTNESS.equals(characteristic)) {
            colorBrightness = first;
        } else if (RGB.equals(characteristic) && value.length >= 3) {
            color = (value[0] & 0xff) << 16 | (value[1] & 0xff) << 8 | (value[2] & 0xff);
            lightMode = 1;
        } else if (SEQUENCE.equals(characteristic)) {
            List<Integer> colours = new ArrayList<>();
            for (int i = 0; i + 3 <= value.length; i += 3) {
                colours.add((value[i] & 0xff) << 16 | (value[i + 1] & 0xff) << 8 | (value[i + 2] & 0xff));
            }
            sequence = colours;
        } else if (SEQUENCE_COLOR_DURATION.equals(characteristic)) {
            sequenceColorDuration = int32(value, 0);
        } else if (SEQUENCE_FADE_DURATION.equals(characteristic)) {
            sequenceFadeDuration = int32(value, 0);
        } else if (FAN_SPEED.equals(characteristic)) {
            fanSpeed = first;
        } else if (FAN_TIMER_ON.equals(characteristic) && value.length >= 5) {
            fanStartSpeed = value[4] & 0xff;
            fanOnAt = start(int32(value, 0), fanOn);
        } else if (FAN_TIMER_OFF.equals(characteristic)) {
            fanOffAt = start(int32(value, 0), fanOff);
        }
    }

    @Override
    protected byte[] onRead(BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (POWER.equals(uuid)) {
            return new byte[]{(byte) power};
        } else if (MODE.equals(uuid)) {
            return new byte[]{(byte) lightMode};
        } else if (TIMER_ON.equals(uuid)) {
            return le(left(timerOnAt));
        } else if (TIMER_OFF.equals(uuid)) {
            return le(left(timerOffAt));
        } else if (FADE_ON.equals(uuid)) {
            return le(fadeOn);
        } else if (FADE_OFF.equals(uuid)) {
            return le(fadeOff);
        } else if (WHITE_BRIGHTNESS.equals(uuid)) {
            return new byte[]{(byte) whiteBrightness};
        } else if (WHITE_TEMPERATURE.equals(uuid)) {
            return new byte[]{(byte) whiteTemperature};
        } else if (COLOR_BRIGHTNESS.equals(uuid)) {
            return new byte[]{(byte) colorBrightness};
        } else if (RGB.equals(uuid)) {
            return new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color};
        } else if (SEQUENCE.equals(uuid)) {
            byte[] out = new byte[3 * sequence.size()];
            for (int i = 0; i < sequence.size(); i++) {
                out[3 * i] = (byte) (sequence.get(i) >> 16);
                out[3 * i + 1] = (byte) (sequence.get(i) >> 8);
                out[3 * i + 2] = (byte) (int) sequence.get(i);
            }
            return out;
        } else if (SEQUENCE_COLOR_DURATION.equals(uuid)) {
            return le(sequenceColorDuration);
        } else if (SEQUENCE_FADE_DURATION.equals(uuid)) {
            return le(sequenceFadeDuration);
        } else if (FAN_SPEED.equals(uuid)) {
            return new byte[]{(byte) fanSpeed};
        } else if (FAN_TIMER_ON.equals(uuid)) {
            byte[] out = Arrays.copyOf(le(left(fanOnAt)), 5);
            out[4] = (byte) fanStartSpeed;
            return out;
        } else if (FAN_TIMER_OFF.equals(uuid)) {
            return le(left(fanOffAt));
        }
        return super.onRead(characteristic);
    }

    /** Time left (ms) before the timer runs out, 0 when none is set. */
    private static int left(long at) {
        return at == 0 ? 0 : (int) Math.max(0, at - System.currentTimeMillis());
    }

    public int timerOnLeft() {
        return left(timerOnAt);
    }

    public int fanTimerOnLeft() {
        return left(fanOnAt);
    }

    private void switchTo(int newPower) {
        power = newPower;
        notify(POWER, new byte[]{(byte) newPower});
    }

    /** Sets a timer running out in delay ms (none for 0), replacing the one it had. */
    private long start(int delay, Runnable fire) {
        main.removeCallbacks(fire);
        if (delay <= 0) {
            return 0;
        }
        main.postDelayed(fire, delay);
        return System.currentTimeMillis() + delay;
    }

    private static byte[] le(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }
}
