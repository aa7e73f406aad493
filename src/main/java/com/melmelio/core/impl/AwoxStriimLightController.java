/*
 * Controls an AwoX Strìim Light over a Bluetooth socket by mapping named properties onto frames of
 * service id, characteristic id, operation byte and payload, sent through the inherited
 * BluetoothSocketManager. writeInternal encodes a value and sends a SET frame, and readInternal
 * sends a GET frame with an empty payload; neither returns a value. Results arrive later through
 * the socket listener: onCharacteristicWrite decodes SET frames into onWrite, and
 * onCharacteristicRead decodes REPORT frames into onRead, each mirroring the encoding used by
 * writeInternal. Writes and reads do nothing while the socket manager is null, and subscriptions
 * are ignored.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothSocket;

import com.melmelio.core.bluetooth.BluetoothSocketCharacteristic;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * The {@link com.melmelio.core.DeviceController} implementation for the AwoX Strìim Light brand devices.
 */
public class AwoxStriimLightController extends BluetoothSocketController {

	/**
	 * Device-side level ranges passed as bounds to MathUtils; the same pair is used when encoding
	 * writes and when decoding echoed or reported values, so changing one bound changes both
	 * directions.
	 */
	private static final int WHITE_BRIGHTNESS_MIN = 1;
	private static final int WHITE_BRIGHTNESS_MAX = 10;

	/**
	 * Unlike the two brightness ranges, the temperature range starts at 0.
	 */
	private static final int WHITE_TEMPERATURE_MIN = 0;
	private static final int WHITE_TEMPERATURE_MAX = 10;

	private static final int COLOR_BRIGHTNESS_MIN = 1;
	private static final int COLOR_BRIGHTNESS_MAX = 10;

	public AwoxStriimLightController(Device device) {
		super(device);
	}

	/**
	 * Subscriptions are accepted and ignored; nothing is registered with the socket manager.
	 */
	@Override
	protected void subscribeInternal(String property) {
		// Not supported.
	}

	@Override
	protected void unsubscribeInternal(String property) {
		// Not supported.
	}

	/**
	 * Dispatches on the property name and sends one SET frame; unknown names send nothing. For
	 * every property except color_sequence_colors, values[0] must hold an Integer, otherwise the
	 * cast throws.
	 */
	@Override
	public void writeInternal(String property, Object... values) {
		// The manager is null before connectInternal and after disconnectInternal, so a write
		// while not connected is dropped silently.
		if (mBluetoothSocketManager == null) {
			return;
		}

		if ("power_state".equals(property)) {

			// The (byte) cast keeps only the low 8 bits, so 257 would be sent as 1; power state
			// and light mode are sent without any range mapping.
			int powerState = (int) values[0];

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_LIGHT_CONTROL,
					Protocol.CHARACTERISTIC_LIGHT_STATE,
					Protocol.OPERATION_SET,
					new byte[]{(byte) powerState});
		} else if ("light_mode".equals(property)) {

			int lightMode = (int) values[0];

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_LIGHT_CONTROL,
					Protocol.CHARACTERISTIC_LIGHT_MODE,
					Protocol.OPERATION_SET,
					new byte[]{(byte) lightMode});
		} else if ("timer_on_delay".equals(property)) {

			int timerOnDelay = (int) values[0];

			// Timer delays are encoded big-endian by ByteUtils.intToBytes, and both callbacks
			// decode them with the same byte order through bytesToInt.
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_LIGHT_CONTROL,
					Protocol.CHARACTERISTIC_TIMER_ON_DELAY,
					Protocol.OPERATION_SET,
					ByteUtils.intToBytes(ByteOrder.BIG_ENDIAN, timerOnDelay));
		} else if ("timer_off_delay".equals(property)) {

			int timerOffDelay = (int) values[0];

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_LIGHT_CONTROL,
					Protocol.CHARACTERISTIC_TIMER_OFF_DELAY,
					Protocol.OPERATION_SET,
					ByteUtils.intToBytes(ByteOrder.BIG_ENDIAN, timerOffDelay));
		} else if ("white_brightness".equals(property)) {

			int whiteBrightness = (int) values[0];

			// The percentage goes through MathUtils.percentageToValue with bounds 1 and 10 and the
			// result is cut to one byte; the callbacks apply valueToPercentage with the same
			// bounds.
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_WHITE_CONTROL,
					Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS,
					Protocol.OPERATION_SET,
					new byte[]{(byte) MathUtils.percentageToValue(whiteBrightness, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX)});
		} else if ("white_temperature".equals(property)) {

			int whiteTemperature = (int) values[0];

			// Temperature uses the 0 to 10 range, so its lowest device step is 0 rather than 1.
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_WHITE_CONTROL,
					Protocol.CHARACTERISTIC_WHITE_TEMPERATURE,
					Protocol.OPERATION_SET,
					new byte[]{(byte) MathUtils.percentageToValue(whiteTemperature, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX)});

		} else if ("color_brightness".equals(property)) {
			int colorBrightness = (int) values[0];
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_COLOR_CONTROL,
					Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS,
					Protocol.OPERATION_SET,
					new byte[]{(byte) MathUtils.percentageToValue(colorBrightness, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX)});
		} else if ("color".equals(property)) {
			int color = (int) values[0];
			// The packed int color is encoded by ByteUtils.colorToBytes, and the callbacks decode
			// it back with bytesToColor.
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_COLOR_CONTROL,
					Protocol.CHARACTERISTIC_COLOR,
					Protocol.OPERATION_SET,
					ByteUtils.colorToBytes(color));

		} else if ("color_sequence_colors".equals(property)) {

			// values[0] must be a list of Integer colors; the whole sequence goes out as a single
			// payload built by ByteUtils.colorsToBytes.
			ArrayList<Integer> colors = cast(values[0]);
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_COLOR_CONTROL,
					Protocol.CHARACTERISTIC_COLOR_SEQUENCE,
					Protocol.OPERATION_SET,
					ByteUtils.colorsToBytes(colors));
		} else if ("color_sequence_fade_duration".equals(property)) {

			int colorSequenceFadeDuration = (int) values[0];

			// The device only receives an on/off sequence mode, not a duration: any positive
			// duration sends 1, zero or negative sends 0. Decoding maps a non-zero byte back to
			// 8000, so writing 3000 is later reported as 8000.
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_COLOR_CONTROL,
					Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE,
					Protocol.OPERATION_SET,
					new byte[]{(byte) ((colorSequenceFadeDuration > 0) ? 1 : 0)});
		}

	}

	/**
	 * Each branch sends a GET frame with an empty payload to the matching characteristic. Nothing
	 * is returned here; in this class read values are published only when onCharacteristicRead
	 * decodes a REPORT frame. Unknown property names send nothing.
	 */
	@Override
	public void readInternal(String property) {
		if (mBluetoothSocketManager == null) {
			return;
		}

		if ("power_state".equals(property)) {
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_LIGHT_CONTROL,
					Protocol.CHARACTERISTIC_LIGHT_STATE,
					Protocol.OPERATION_GET,
					new byte[0]);
		} else if ("light_mode".equals(property)) {

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_LIGHT_CONTROL,
					Protocol.CHARACTERISTIC_LIGHT_MODE,
					Protocol.OPERATION_GET,
					new byte[0]);
		} else if ("timer_on_delay".equals(property)) {

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_LIGHT_CONTROL,
					Protocol.CHARACTERISTIC_TIMER_ON_DELAY,
					Protocol.OPERATION_GET,
					new byte[0]);

		} else if ("timer_off_delay".equals(property)) {

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_LIGHT_CONTROL,
					Protocol.CHARACTERISTIC_TIMER_OFF_DELAY,
					Protocol.OPERATION_GET,
					new byte[0]);
		} else if ("white_brightness".equals(property)) {

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_WHITE_CONTROL,
					Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS,
					Protocol.OPERATION_GET,
					new byte[0]);
		} else if ("white_temperature".equals(property)) {

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_WHITE_CONTROL,
					Protocol.CHARACTERISTIC_WHITE_TEMPERATURE,
					Protocol.OPERATION_GET,
					new byte[0]);

		} else if ("color_brightness".equals(property)) {
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_COLOR_CONTROL,
					Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS,
					Protocol.OPERATION_GET,
					new byte[0]);
		} else if ("color".equals(property)) {
			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_COLOR_CONTROL,
					Protocol.CHARACTERISTIC_COLOR,
					Protocol.OPERATION_GET,
					new byte[0]);

		} else if ("color_sequence_colors".equals(property)) {

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_COLOR_CONTROL,
					Protocol.CHARACTERISTIC_COLOR_SEQUENCE,
					Protocol.OPERATION_GET,
					new byte[0]);

		} else if ("color_sequence_fade_duration".equals(property)) {

			mBluetoothSocketManager.writeCharacteristic(
					Protocol.SERVICE_COLOR_CONTROL,
					Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE,
					Protocol.OPERATION_GET,
					new byte[0]);

		}

	}

	/**
	 * The base handler runs first; then frames from a remote device other than mBluetoothDevice,
	 * and any operation other than SET, are dropped, and the payload is decoded by service and
	 * characteristic id into onWrite.
	 */
	@Override
	public void onCharacteristicWrite(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic characteristic) {
		super.onCharacteristicWrite(bluetoothSocket, characteristic);

		if (!mBluetoothDevice.equals(bluetoothSocket.getRemoteDevice())) {
			return;
		}

		if (characteristic.operation != Protocol.OPERATION_SET) {
			return;
		}

		byte serviceId = characteristic.serviceId;
		byte characteristicId = characteristic.characteristicId;
		byte[] value = characteristic.value;

		// Characteristic ids repeat across services (1 is both the light state and the white
		// temperature maximum), so the service id must be matched before the characteristic id.
		if (serviceId == Protocol.SERVICE_LIGHT_CONTROL) {
			if (characteristicId == Protocol.CHARACTERISTIC_LIGHT_STATE) {
				// Masking with 0xff reads the byte as unsigned, so a raw byte of -1 is reported as
				// 255. The single-byte branches read value[0], so the payload must hold at least
				// one byte.
				onWrite("power_state", value[0] & 0xff);
			} else if (characteristicId == Protocol.CHARACTERISTIC_LIGHT_MODE) {
				onWrite("light_mode", value[0] & 0xff);
			} else if (characteristicId == Protocol.CHARACTERISTIC_TIMER_ON_DELAY) {
				onWrite("timer_on_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, value));
			} else if (characteristicId == Protocol.CHARACTERISTIC_TIMER_OFF_DELAY) {
				onWrite("timer_off_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, value));
			}
		} else if (serviceId == Protocol.SERVICE_WHITE_CONTROL) {
			if (characteristicId == Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS) {
				// Uses the same bounds as writeInternal, so a level written as a percentage is
				// reported back as a percentage.
				onWrite("white_brightness", MathUtils.valueToPercentage(value[0] & 0xff, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX));
			} else if (characteristicId == Protocol.CHARACTERISTIC_WHITE_TEMPERATURE) {
				onWrite("white_temperature", MathUtils.valueToPercentage(value[0] & 0xff, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX));
			}

		} else if (serviceId == Protocol.SERVICE_COLOR_CONTROL) {
			if (characteristicId == Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS) {

				onWrite("color_brightness", MathUtils.valueToPercentage(value[0] & 0xff, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX));
			} else if (characteristicId == Protocol.CHARACTERISTIC_COLOR) {
				onWrite("color", ByteUtils.bytesToColor(value));
			} else if (characteristicId == Protocol.CHARACTERISTIC_COLOR_SEQUENCE) {
				onWrite("color_sequence_colors", ByteUtils.bytesToColors(value));
			} else if (characteristicId == Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE) {

				// Any non-zero mode byte becomes a fixed 8000 and zero becomes 0; the duration
				// originally passed to writeInternal is not kept.
				boolean colorSequenceFadeDuration = value[0] != 0;

				onWrite("color_sequence_fade_duration", (colorSequenceFadeDuration ? 8000 : 0));
			}
		}
	}

	/**
	 * Same decoding as onCharacteristicWrite, but only REPORT frames are accepted and values are
	 * published through onRead; this is the only place in this class where read values surface.
	 */
	@Override
	public void onCharacteristicRead(BluetoothSocket bluetoothSocket, BluetoothSocketCharacteristic characteristic) {
		super.onCharacteristicRead(bluetoothSocket, characteristic);

		if (!mBluetoothDevice.equals(bluetoothSocket.getRemoteDevice())) {
			return;
		}
		// SET and GET frames are ignored here; only REPORT frames are decoded.
		if (characteristic.operation != Protocol.OPERATION_REPORT) {
			return;
		}

		byte serviceId = characteristic.serviceId;
		byte characteristicId = characteristic.characteristicId;
		byte[] value = characteristic.value;

		if (serviceId == Protocol.SERVICE_LIGHT_CONTROL) {
			if (characteristicId == Protocol.CHARACTERISTIC_LIGHT_STATE) {
				onRead("power_state", value[0] & 0xff);
			} else if (characteristicId == Protocol.CHARACTERISTIC_LIGHT_MODE) {
				onRead("light_mode", value[0] & 0xff);
			} else if (characteristicId == Protocol.CHARACTERISTIC_TIMER_ON_DELAY) {
				onRead("timer_on_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, value));
			} else if (characteristicId == Protocol.CHARACTERISTIC_TIMER_OFF_DELAY) {
				onRead("timer_off_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, value));
			}
		} else if (serviceId == Protocol.SERVICE_WHITE_CONTROL) {
			if (characteristicId == Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS) {
				onRead("white_brightness", MathUtils.valueToPercentage(value[0] & 0xff, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX));
			} else if (characteristicId == Protocol.CHARACTERISTIC_WHITE_TEMPERATURE) {
				onRead("white_temperature", MathUtils.valueToPercentage(value[0] & 0xff, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX));
			}

		} else if (serviceId == Protocol.SERVICE_COLOR_CONTROL) {
			if (characteristicId == Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS) {
				onRead("color_brightness", MathUtils.valueToPercentage(value[0] & 0xff, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX));
			} else if (characteristicId == Protocol.CHARACTERISTIC_COLOR) {
				onRead("color", ByteUtils.bytesToColor(value));
			} else if (characteristicId == Protocol.CHARACTERISTIC_COLOR_SEQUENCE) {
				onRead("color_sequence_colors", ByteUtils.bytesToColors(value));
			} else if (characteristicId == Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE) {
				boolean colorSequenceFadeDuration = value[0] != 0;
				onRead("color_sequence_fade_duration", (colorSequenceFadeDuration ? 8000 : 0));
			}
		}
	}

	/**
	 * Wire constants: service ids, characteristic ids that are unique only within their service,
	 * and the operation byte carried by each frame. Received bytes are compared as signed bytes,
	 * so SET and GET are stored through a (byte) cast.
	 */
	private static class Protocol {

		static final byte SERVICE_LIGHT_CONTROL = 1;
		static final byte CHARACTERISTIC_LIGHT_STATE = 1;
		static final byte CHARACTERISTIC_LIGHT_MODE = 2;
		static final byte CHARACTERISTIC_TIMER_ON_DELAY = 4;
		static final byte CHARACTERISTIC_TIMER_OFF_DELAY = 3;
		static final byte SERVICE_WHITE_CONTROL = 2;
		static final byte CHARACTERISTIC_WHITE_TEMPERATURE_MAX = 1;
		static final byte CHARACTERISTIC_WHITE_TEMPERATURE = 2;
		static final byte CHARACTERISTIC_WHITE_BRIGHTNESS_MAX = 3;
		static final byte CHARACTERISTIC_WHITE_BRIGHTNESS = 4;
		static final byte SERVICE_COLOR_CONTROL = 3;
		static final byte CHARACTERISTIC_COLOR_MODE = 1;
		static final byte CHARACTERISTIC_COLOR = 2;
		static final byte CHARACTERISTIC_COLOR_SEQUENCE = 3;
		static final byte CHARACTERISTIC_COLOR_BRIGHTNESS_MAX = 4;
		static final byte CHARACTERISTIC_COLOR_BRIGHTNESS = 5;
		static final byte CHARACTERISTIC_COLOR_SEQUENCE_MODE = 6;
		static final byte SERVICE_IDENTIFICATION = 4;
		static final byte CHARACTERISTIC_DEVICE_REFERENCE_NAME = 1;
		static final byte CHARACTERISTIC_HARDWARE_REVISION = 2;
		static final byte CHARACTERISTIC_SOFTWARE_REVISION = 3;
		static final byte CHARACTERISTIC_DEVICE_FRIENDLY_NAME = 4;
		static final byte SERVICE_TEST = 5;
		static final byte CHARACTERISTIC_LOOPBACK = 1;
		static final byte OPERATION_SET = (byte) 0xAA;
		static final byte OPERATION_GET = (byte) 0x55;
		static final byte OPERATION_REPORT = (byte) 0x00;

	}
}
