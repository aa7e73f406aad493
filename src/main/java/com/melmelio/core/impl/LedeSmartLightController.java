/*
 * Drives a Bluetooth LE light by encoding each attribute write as a framed packet and writing it
 * to a single GATT characteristic. The last written value of every attribute is kept in a local
 * SQLite row keyed by hardware address. readInternal answers from that row, not from the light.
 * connectInternal loads the row, or creates it, before any read or write can use it, and
 * disconnectInternal closes the database and drops the row. onServicesDiscovered chooses between
 * two service and characteristic pairs. On and off timers are stored as absolute times and only
 * applied to the power state when power_state is read.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.common.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class LedeSmartLightController extends BluetoothGattController {

	/**
	 * Milliseconds between sending a packet and reporting the write through onWrite; the callback
	 * is posted after this delay whether or not the light acknowledged anything.
	 */
	private static final long WRITE_DELAY = 200;

	/**
	 * Main-thread handler used only to post the delayed onWrite callbacks.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Look for the proper GATT service UUID only when the device is connected */
	private boolean mUsVersion = false;
	
	/**
	 * Open from connectInternal until disconnectInternal, and null outside that window.
	 */
	private InfosDbHelper mHelper;
	/**
	 * In-memory copy of this light's row; every write changes it and then persists it with
	 * updateInfo, and readInternal reports from it.
	 */
	private Info mInfo;
	
	public LedeSmartLightController(Device device) {
		super(device);
	}
	
	@Override
	public void connectInternal() {
		// The parent connection logic runs first; the database is prepared after it.
		super.connectInternal();
		// Open database
		if (mHelper == null) {
			mHelper = new InfosDbHelper(mContext);
			String[] args = new String[] { mDevice.hardwareAddress };
			// LIKE with the address as the only argument; queryInfo keeps just the first matching
			// row.
			mInfo = mHelper.queryInfo(InfosContract.Infos.ADDRESS + " LIKE ?", args);
			if (mInfo == null) {
		        // create default
		        mInfo = new Info(mDevice.hardwareAddress, 1,0,0,0,11,11,11,0xffffffff,8);
			    if (mHelper != null) {
				    mHelper.insertInfo(mInfo);
			    }
			    else {
			        disconnect();
			        this.onDisconnected(22);
			    }
			}
		}
	}
	
	@Override
	public void disconnectInternal() {
		super.disconnectInternal();
		// Clearing mInfo makes readInternal log and return until the next connect reloads the row.
		if (mHelper != null) {
			mHelper.close();
			mHelper = null;
			mInfo = null;
		}
	}
	
	/**
	 * Subscriptions are accepted but change nothing; listeners only hear about values through
	 * onRead and onWrite.
	 */
	@Override
	public void subscribeInternal(final String attribute) {
	}

	@Override
	public void unsubscribeInternal(final String attribute) {
	}

	@Override
	public void writeInternal(final String attribute, final Object... values) {
		// Without a GATT manager nothing is stored or sent, and onWrite is never called.
		if (mAwoXGattManager == null) {
			return;
		}

		// Each branch saves the new value to mInfo and the database before sending the packet.
		// values[0] must be an Integer, otherwise the int cast throws ClassCastException.
		if ("power_state".equals(attribute)) {
			final int state = (int) values[0];
			mInfo.lightState = state;
			mHelper.updateInfo(mInfo);
			writeCharacteristic(Protocol.getPowerStateValue(state));
		} else if ("light_mode".equals(attribute)) {
			final int mode = (int) values[0];
			mInfo.lightMode = mode;
			mHelper.updateInfo(mInfo);
			// Mode 1 sends the color 0xffffffff with the color flag; any other mode sends color 0,
			// which getColorValue marks with the white flag.
			writeCharacteristic(Protocol.getColorValue(mode == 1 ? 0xffffffff : 0));
		} else if ("timer_on_delay".equals(attribute)) {
			final int delay = (int) values[0];
			if (delay > 0) {
				// The relative delay in milliseconds becomes an absolute time so readInternal can
				// report what remains; example: a delay of 90000 at 10:00:30 stores 10:02:00 and
				// sends minute 2, hour 10, dropping the seconds.
				mInfo.alarmOn = System.currentTimeMillis() + delay;
				mHelper.updateInfo(mInfo);
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(mInfo.alarmOn);
				writeCharacteristic(Protocol.getAlarmValue(1, calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY)));
			} else {
				// A zero or negative delay cancels the alarm: the stored time is cleared and
				// minute and hour -1 are sent, each cast to a byte.
				mInfo.alarmOn = 0;
				mHelper.updateInfo(mInfo);
				writeCharacteristic(Protocol.getAlarmValue(1, -1, -1));
			}
		} else if ("timer_off_delay".equals(attribute)) {
			final int delay = (int) values[0];
			if (delay > 0) {
				mInfo.alarmOff = System.currentTimeMillis() + delay;
				mHelper.updateInfo(mInfo);
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(mInfo.alarmOff);
				// Action 0 marks this as the off alarm; getAlarmValue encodes it as flag 2.
				writeCharacteristic(Protocol.getAlarmValue(0, calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY)));
			} else {
				mInfo.alarmOff = 0;
				mHelper.updateInfo(mInfo);
				writeCharacteristic(Protocol.getAlarmValue(0, -1, -1));
			}
		} else if ("white_brightness".equals(attribute)) {
			final int percentage = (int) values[0];
			// The conversion uses bounds 2 and 11, the same bounds readInternal uses to convert
			// back, so the stored value is in device units, not percent.
			final int brightness = MathUtils.percentageToValue(percentage, 2, 11);
			mInfo.whiteBrightness = brightness;
			mHelper.updateInfo(mInfo);
			// White and color brightness are stored separately but sent with the same brightness
			// command.
			writeCharacteristic(Protocol.getBrightnessValue(brightness));
		} else if ("white_temperature".equals(attribute)) {
			final int percentage = (int) values[0];
			final int temperature = MathUtils.percentageToValue(percentage, 2, 11);
			mInfo.lightMode = 0;
			mInfo.whiteTemperature = temperature;
			mHelper.updateInfo(mInfo);
			// Two packets in this order: first color 0, which getColorValue marks with the white
			// flag, then the temperature.
			writeCharacteristic(Protocol.getColorValue(0));
			writeCharacteristic(Protocol.getTemperatureValue(temperature));
		} else if ("color_brightness".equals(attribute)) {
			final int percentage = (int) values[0];
			final int brightness = MathUtils.percentageToValue(percentage, 2, 11);
			mInfo.colorBrightness = brightness;
			mHelper.updateInfo(mInfo);
			writeCharacteristic(Protocol.getBrightnessValue(brightness));
		} else if ("color".equals(attribute)) {
			final int color = (int) values[0];
			// Setting a color or a sequence preset switches the stored mode to 1.
			mInfo.lightMode = 1;
			mInfo.color = color;
			mHelper.updateInfo(mInfo);
			writeCharacteristic(Protocol.getColorValue(color));
		} else if ("color_sequence_preset".equals(attribute)) {
			final int preset = (int) values[0];
			mInfo.lightMode = 1;
			mInfo.colorSequence = preset;
			mHelper.updateInfo(mInfo);
			writeCharacteristic(Protocol.getColorSequenceValue(preset));
		} else {
			// Unknown attributes return here, so no onWrite is posted for them.
			return;
		}

		// onWrite receives the caller's original values, for example the percentage rather than
		// the converted device value.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onWrite(attribute, values);
			}
		}, WRITE_DELAY);
	}

	@Override
	public void readInternal(final String attribute) {
		if (mAwoXGattManager == null) {
			return;
		}

		if (mInfo == null) {
			Log.e(this.getClass().getName(), "readInternal() mInfo is null for device : " + getDevice());
			return;
		}

		if ("power_state".equals(attribute)) {
			// Any alarm whose time has passed is applied to lightState, and cleared, before the
			// state is reported.
			updateLightStateFromAlarm();
			onRead(attribute, mInfo.lightState);
		} else if ("light_mode".equals(attribute)) {
			onRead(attribute, mInfo.lightMode);
		} else if ("timer_on_delay".equals(attribute)) {
			// Remaining time in milliseconds, clamped to 0 for a past or cleared alarm; example:
			// alarmOn 60000 ms ahead reports 60000, and alarmOn 0 reports 0.
			final long delay = mInfo.alarmOn - System.currentTimeMillis();
			onRead(attribute, (int) (delay > 0 ? delay : 0));
		} else if ("timer_off_delay".equals(attribute)) {
			final long delay = mInfo.alarmOff - System.currentTimeMillis();
			onRead(attribute, (int) (delay > 0 ? delay : 0));
		} else if ("white_brightness".equals(attribute)) {
			// Converts the stored device value back to a percentage with the same bounds 2 and 11
			// used on write.
			final int percentage = MathUtils.valueToPercentage(mInfo.whiteBrightness, 2, 11);
			onRead(attribute, percentage);
		} else if ("white_temperature".equals(attribute)) {
			final int percentage = MathUtils.valueToPercentage(mInfo.whiteTemperature, 2, 11);
			onRead(attribute, percentage);
		} else if ("color_brightness".equals(attribute)) {
			final int percentage = MathUtils.valueToPercentage(mInfo.colorBrightness, 2, 11);
			onRead(attribute, percentage);
		} else if ("color".equals(attribute)) {
			onRead(attribute, mInfo.color);
		} else if ("color_sequence_preset".equals(attribute)) {
			onRead(attribute, mInfo.colorSequence);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int st) {
		super.onServicesDiscovered(gatt, st);
		// Discovery callbacks for any other Bluetooth device are ignored.
		if (!mBluetoothDevice.equals(gatt.getDevice())) {
			return;
		}

		if (st != BluetoothGatt.GATT_SUCCESS) {
			return;
		}

		// Check if the remote device is a US version
		List<BluetoothGattService> services = gatt.getServices();
		if (services != null) {
			for (BluetoothGattService service : services) {
				String serviceUuid = service.getUuid().toString();
				// mUsVersion is only ever set to true, so once the US service is seen, every later
				// packet from this controller goes to the US pair.
				if (Protocol.SERVICE_LEDE_US.equals(serviceUuid)) {
					mUsVersion = true;
				}
			}
		}
	}

	// Set of Utils method

	private void writeCharacteristic(final byte[] value) {
	    // mUsVersion selects both the service and the characteristic, so the two always come from
	    // the same pair.
	    mAwoXGattManager.writeCharacteristic(
				mBluetoothDevice,
	            mUsVersion ? Protocol.SERVICE_LEDE_US : Protocol.SERVICE_LEDE,
	            mUsVersion ? Protocol.CHARACTERISTIC_LEDE_US : Protocol.CHARACTERISTIC_LEDE,
				value
				);
	}

	private void updateLightStateFromAlarm() {
		final long time = System.currentTimeMillis();
		// The alarm with the later timestamp is checked last, so its state wins when both have
		// passed; example: alarmOff 1000, alarmOn 2000, now 3000 sets the state to 0 and then to
		// 1.
		if (mInfo.alarmOn >= mInfo.alarmOff) {
			checkAlarmOff(time);
			checkAlarmOn(time);
		} else {
			checkAlarmOn(time);
			checkAlarmOff(time);
		}
	}

	private void checkAlarmOn(long time) {
		if (time >= mInfo.alarmOn) {
			// An alarm time of 0 means no alarm, so a cleared alarm never changes the state.
			if (mInfo.alarmOn > 0) {
				mInfo.lightState = 1;
				mInfo.alarmOn = 0;
				mHelper.updateInfo(mInfo);
			}
		}
	}

	private void checkAlarmOff(long time) {
		if (time >= mInfo.alarmOff) {
			if (mInfo.alarmOff > 0) {
				mInfo.lightState = 0;
				mInfo.alarmOff = 0;
				mHelper.updateInfo(mInfo);
			}
		}
	}
	
	/**
	 * Column names shared by the table definition, the ContentValues writes and the cursor reads,
	 * so all three must stay in step.
	 */
	static class InfosContract {
	
		static class Infos {
			static final String TABLE_NAME = "infos";
	
			static final String ADDRESS = "address";
			static final String LIGHT_STATE = "lightState";
			static final String LIGHT_MODE = "lightMode";
			static final String ALARM_ON = "alarmOn";
			static final String ALARM_OFF = "alarmOff";
			static final String WHITE_BRIGHTNESS = "whiteBrightness";
			static final String WHITE_TEMPERATURE = "whiteTemperature";
			static final String COLOR_BRIGHTNESS = "colorBrightness";
			static final String COLOR = "color";
			static final String COLOR_SEQUENCE = "colorSequence";
		}
	}

	/**
	 * One light's stored state, one field per table column.
	 */
	private static class Info {
		String address;
		int lightState;
		int lightMode;
		long alarmOn;
		long alarmOff;
		int whiteBrightness;
		int whiteTemperature;
		int colorBrightness;
		int color;
		int colorSequence;

		public Info(String address, int lightState, int lightMode, long alarmOn,
				long alarmOff, int whiteBrightness, int whiteTemperature,
				int colorBrightness, int color, int colorSequence) {
			this.address = address;
			this.lightState = lightState;
			this.lightMode = lightMode;
			this.alarmOn = alarmOn;
			this.alarmOff = alarmOff;
			this.whiteBrightness = whiteBrightness;
			this.whiteTemperature = whiteTemperature;
			this.colorBrightness = colorBrightness;
			this.color = color;
			this.colorSequence = colorSequence;
		}
		/**
		 * Reads the row the cursor is on; every column named here must be in the query projection,
		 * which queryInfo supplies.
		 */
		public Info(Cursor data) {
			address = data.getString(data
					.getColumnIndex(InfosContract.Infos.ADDRESS));
			lightState = data.getInt(data
					.getColumnIndex(InfosContract.Infos.LIGHT_STATE));
			lightMode = data.getInt(data
					.getColumnIndex(InfosContract.Infos.LIGHT_MODE));
			alarmOn = data.getLong(data
					.getColumnIndex(InfosContract.Infos.ALARM_ON));
			alarmOff = data.getLong(data
					.getColumnIndex(InfosContract.Infos.ALARM_OFF));
			whiteBrightness = data.getInt(data
					.getColumnIndex(InfosContract.Infos.WHITE_BRIGHTNESS));
			whiteTemperature = data.getInt(data
					.getColumnIndex(InfosContract.Infos.WHITE_TEMPERATURE));
			colorBrightness = data.getInt(data
					.getColumnIndex(InfosContract.Infos.COLOR_BRIGHTNESS));
			color = data.getInt(data
					.getColumnIndex(InfosContract.Infos.COLOR));
			colorSequence = data.getInt(data
					.getColumnIndex(InfosContract.Infos.COLOR_SEQUENCE));
		}
	}

	
	/**
	 * Builds packets in the form start byte, fixed header, command, parameter length, parameters,
	 * random byte, checksum, stop byte.
	 */
	protected static class Protocol {

	    static final String SERVICE_LEDE = "0000fff0-0000-1000-8000-00805f9b34fb";
	    static final String CHARACTERISTIC_LEDE = "0000fff1-0000-1000-8000-00805f9b34fb";
		
		// For US version :
		static final String SERVICE_LEDE_US = "cc628075-6974-4c8f-bd39-c75d7795d032";
		static final String CHARACTERISTIC_LEDE_US = "c50c5daa-5b93-440e-a76f-c035275e60c5";

		/**
		 * Copied after the start byte of every packet, and covered by the checksum.
		 */
		private static final byte[] PACKET_HEADER = new byte[]{10, (byte)252, (byte)58, (byte)134, (byte)1};
		private static final byte PACKET_START = (byte)170;
		private static final byte PACKET_STOP = (byte)13;

		private static final byte COMMAND_POWER_STATE = (byte)10;
		private static final byte COMMAND_COLOR_SEQUENCE = (byte)11;
		private static final byte COMMAND_BRIGHTNESS = (byte)12;
		private static final byte COMMAND_COLOR = (byte)13;
		private static final byte COMMAND_TEMPERATURE = (byte)14;
		private static final byte COMMAND_ALARM = (byte)16;

		/**
		 * Supplies the random byte placed before the checksum in every packet.
		 */
		private static Random sRandom = new Random();

		/**
		 * Any state other than 1 is encoded as 0.
		 */
		static byte[] getPowerStateValue(int state) {
			ByteBuffer buffer = ByteBuffer.allocate(1);
			buffer.put(state == 1 ? (byte) 1 : (byte) 0);
			return getValue(COMMAND_POWER_STATE, buffer.array());
		}

		static byte[] getAlarmValue(int action, int minute, int hour) {
			// Nine parameter bytes: 1, 0, an action flag, the current second, minute and hour, a
			// 0, then the alarm minute and hour.
			ByteBuffer buffer = ByteBuffer.allocate(1 + 3 + 3 + 1 + 1);
			buffer.put((byte) 1);
			buffer.put((byte) 0);
			// Action 1 is encoded as 1 and any other action as 2.
			buffer.put(action == 1 ? (byte) 1 : (byte) 2);

			Calendar nowTime = Calendar.getInstance();
			buffer.put((byte) nowTime.get(Calendar.SECOND));
			buffer.put((byte) nowTime.get(Calendar.MINUTE));
			buffer.put((byte) nowTime.get(Calendar.HOUR_OF_DAY));
			buffer.put((byte) 0);

			buffer.put((byte) minute);
			buffer.put((byte) hour);

			return getValue(COMMAND_ALARM, buffer.array());
		}

		static byte[] getBrightnessValue(int brightness) {
			ByteBuffer buffer = ByteBuffer.allocate(1);
			buffer.put((byte) brightness);
			return getValue(COMMAND_BRIGHTNESS, buffer.array());
		}

		static byte[] getTemperatureValue(int temperature) {
			ByteBuffer buffer = ByteBuffer.allocate(1);
			buffer.put((byte) temperature);
			return getValue(COMMAND_TEMPERATURE, buffer.array());
		}

		static byte[] getColorValue(int color) {
			ByteBuffer buffer = ByteBuffer.allocate(3 + 3);
			// Color 0 gets flag 2 and any other value flag 1; the red, green and blue bytes
			// follow, alpha is dropped, and two zero bytes pad the parameters to six.
			buffer.put(color == 0 ? (byte) 2 : (byte) 1);
			buffer.put((byte) Color.red(color));
			buffer.put((byte) Color.green(color));
			buffer.put((byte) Color.blue(color));
			buffer.put((byte) 0);
			buffer.put((byte) 0);
			return getValue(COMMAND_COLOR, buffer.array());
		}

		static byte[] getColorSequenceValue(int preset) {
			ByteBuffer buffer = ByteBuffer.allocate(1);
			buffer.put((byte) preset);
			return getValue(COMMAND_COLOR_SEQUENCE, buffer.array());
		}

		/**
		 * Create value to write in the characteristic.
		 * 
		 * @param command
		 *            the command.
		 * @param params
		 *            the params of the command.
		 * @return the value.
		 */
		private static byte[] getValue(byte command, byte[] params) {
			// Total size is params.length + 11; example: a power packet with one parameter byte is
			// 12 bytes.
			ByteBuffer buffer = ByteBuffer.allocate(1 + 5 + 1 + 1 + params.length + 1 + 1 + 1);

			buffer.put(PACKET_START);

			buffer.put(PACKET_HEADER);
			buffer.put(command);
			buffer.put((byte) params.length);
			buffer.put(params);
			// nextInt(0xff) gives 0 to 254, so this byte changes from packet to packet and is
			// included in the checksum.
			buffer.put((byte) sRandom.nextInt(0xff));
			// With capacity minus 2 as the exclusive end, the sum covers every byte from the
			// header through the random byte and skips the start byte; the result is written right
			// before the stop byte.
			buffer.put(checksum(buffer.array(), 1, buffer.capacity() - 2));

			buffer.put(PACKET_STOP);

			return buffer.array();
		}

		/**
		 * Add the elements values using an unsigned 8 bits sum.
		 * 
		 * @param bytes
		 *            the array of bytes used for the sum.
		 * @param start
		 *            the inclusive start index.
		 * @param end
		 *            the exclusive end index.
		 * @return the sum of elements plus 0x55, truncated to a byte.
		 */
		private static byte checksum(byte[] bytes, int start, int end) {
			int sum = 0;
			for (int index = start; index < end; index++) {
				byte b = bytes[index];
				// Truncating after each addition keeps the sum to one byte; example: 0x80 plus
				// 0x80 wraps to 0 and ends as 0x55, while 1, 2, 3 gives 0x5B.
				sum = (byte) (sum + b);
			}
			sum += 0x55;

			return (byte) sum;
		}
	}

	/**
	 * Owns the local database file that holds one row per light.
	 */
	private static class InfosDbHelper extends SQLiteOpenHelper {

		private static final String SQL_CREATE_LEDES =
			    "CREATE TABLE " + InfosContract.Infos.TABLE_NAME + " (" +
			    InfosContract.Infos.ADDRESS + " TEXT," +
			    InfosContract.Infos.LIGHT_STATE + " INTEGER," +
			    InfosContract.Infos.LIGHT_MODE + " INTEGER," +
			    InfosContract.Infos.ALARM_ON + " INTEGER," +
			    InfosContract.Infos.ALARM_OFF + " INTEGER," +
			    InfosContract.Infos.WHITE_BRIGHTNESS + " INTEGER," +
			    InfosContract.Infos.WHITE_TEMPERATURE + " INTEGER," +
			    InfosContract.Infos.COLOR_BRIGHTNESS + " INTEGER," +
			    InfosContract.Infos.COLOR + " INTEGER," +
			    InfosContract.Infos.COLOR_SEQUENCE + " INTEGER" +
			    " )";
		
		private static final String SQL_DELETE_LEDES =
			    "DROP TABLE IF EXISTS " + InfosContract.Infos.TABLE_NAME;
		
		static final String DATABASE_NAME = "infos.db";
		static final int DATABASE_VERSION = 1;
		
		InfosDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_LEDES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only one version so far
			db.execSQL(SQL_DELETE_LEDES);
			// Recreating after the drop leaves the table empty, so every light gets its default
			// row again on its next connect.
			onCreate(db);
		}
		
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only one version so far
			onUpgrade(db, oldVersion, newVersion);
		}

		/**
		 * Adds a row without checking for an existing address; connectInternal calls it only after
		 * queryInfo found none.
		 */
		long insertInfo(Info info) {
			ContentValues values = new ContentValues();
			values.put(InfosContract.Infos.ADDRESS, info.address);
			values.put(InfosContract.Infos.LIGHT_STATE, info.lightState);
			values.put(InfosContract.Infos.LIGHT_MODE, info.lightMode);
			values.put(InfosContract.Infos.ALARM_ON, info.alarmOn);
			values.put(InfosContract.Infos.ALARM_OFF, info.alarmOff);
			values.put(InfosContract.Infos.WHITE_BRIGHTNESS, info.whiteBrightness);
			values.put(InfosContract.Infos.WHITE_TEMPERATURE, info.whiteTemperature);
			values.put(InfosContract.Infos.COLOR_BRIGHTNESS, info.colorBrightness);
			values.put(InfosContract.Infos.COLOR, info.color);
			values.put(InfosContract.Infos.COLOR_SEQUENCE, info.colorSequence);
			SQLiteDatabase database = getWritableDatabase();
			return database.insert(InfosContract.Infos.TABLE_NAME, null, values);
		}

		/**
		 * Rewrites every row whose address matches exactly and returns how many changed, which is
		 * 0 when the row is missing.
		 */
		int updateInfo(Info info) {
			ContentValues values = new ContentValues();
			values.put(InfosContract.Infos.ADDRESS, info.address);
			values.put(InfosContract.Infos.LIGHT_STATE, info.lightState);
			values.put(InfosContract.Infos.LIGHT_MODE, info.lightMode);
			values.put(InfosContract.Infos.ALARM_ON, info.alarmOn);
			values.put(InfosContract.Infos.ALARM_OFF, info.alarmOff);
			values.put(InfosContract.Infos.WHITE_BRIGHTNESS, info.whiteBrightness);
			values.put(InfosContract.Infos.WHITE_TEMPERATURE, info.whiteTemperature);
			values.put(InfosContract.Infos.COLOR_BRIGHTNESS, info.colorBrightness);
			values.put(InfosContract.Infos.COLOR, info.color);
			values.put(InfosContract.Infos.COLOR_SEQUENCE, info.colorSequence);
			String whereClause = InfosContract.Infos.ADDRESS + "=?";
			String[] whereArgs = new String[] { String.valueOf(info.address) };
			SQLiteDatabase database = getWritableDatabase();
			return database.update(InfosContract.Infos.TABLE_NAME, values, whereClause, whereArgs);
		}

		/**
		 * Returns the first matching row, or null when none matches, the database is not open, or
		 * an IllegalStateException is thrown.
		 */
		Info queryInfo(String sel, String[] args) {
			String[] projection = { InfosContract.Infos.ADDRESS,
					InfosContract.Infos.LIGHT_STATE,
					InfosContract.Infos.LIGHT_MODE,
					InfosContract.Infos.ALARM_ON,
					InfosContract.Infos.ALARM_OFF,
					InfosContract.Infos.WHITE_BRIGHTNESS,
					InfosContract.Infos.WHITE_TEMPERATURE,
					InfosContract.Infos.COLOR_BRIGHTNESS,
					InfosContract.Infos.COLOR,
					InfosContract.Infos.COLOR_SEQUENCE };

			Info result = null;

			try {
				SQLiteDatabase database = getReadableDatabase();
				if (database.isOpen()) {
					Cursor cursor = database.query(InfosContract.Infos.TABLE_NAME,
							projection, sel, args, null, null, null);
					if (cursor.moveToFirst()) {
						result = new Info(cursor);
					}
					cursor.close();
				}
			}
			catch (IllegalStateException e) {}
			
			return result;
		}
	}
}
