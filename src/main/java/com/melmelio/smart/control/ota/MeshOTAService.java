/*
 * Runs a packet-by-packet firmware update on a Telink mesh device as a started service.
 * onStartCommand either begins at once over an existing direct connection, or opens a controller
 * and connects with a 15 s timeout. In that case onConnected waits 7 s before startUpdate.
 * startUpdate loads the image and writes packet 0. Each onWrite echo of a packet index then
 * triggers sendOTAPacket, which writes the next packet built from the shared mIndex cursor.
 * Progress and outcome go out as broadcasts with the FILTER action carrying negative state codes.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MainFragmentDevices;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smartledrx.SmartLEDRx;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MeshOTAService extends Service implements DeviceController.DeviceListener, TelinkMeshController.ReadOTAListener {


	public final static String EXTRA_DEVICE = "DEVICE";
	public final static String EXTRA_FILE_RES_ID = "FIRMWARE_RES_ID";
	public final static String FILTER = MeshOTAService.class.getName();

	/**
	 * Wait after onConnected before startUpdate runs; the link is rechecked when it expires.
	 */
	private static final long CONNECTION_DELAY = 7000;
	private static final int NO_READ = -1;
	/**
	 * Write pacing applied to the controller during the update; onDisconnected and onDestroy set
	 * it back to 0.
	 */
	private static final int SLEEP_DELAY_BETWEEN_WRITE = 50;

	private TelinkMeshController mDeviceController;
	private CountDownTimer mCountDownTimer;
	private Device mDevice;
	private byte[] mFirmware;
	private int mResId;
	/**
	 * Index of the next packet to build, advanced by every create*Packet call. With a 40-byte
	 * image it goes 0 and 1 (full words), 2 (partial word), 3 (check) and ends at 4, which is
	 * 40/16+2.
	 */
	private int mIndex;
	private boolean mLastPacketSent = false;
	private int mProgress = NO_READ;
	/**
	 * Last broadcast progress bucket (progress/5), so progress is broadcast only when it crosses a
	 * 5% step.
	 */
	private int mProgressModulo5 = 0;
	/**
	 * Count of full 16-byte words; an echoed index equal to this marks the update as complete.
	 */
	int firmwareLengthFactor;
	long startUpdateTimestamp;
	long writeTimestamp;
	long onWriteTimestamp;
	long totalWriteCycleDuration;
	float averageWriteCycleDuration;
	int countWriteOnWriteCycle;
	/**
	 * onStartCommand sets this to -1. iterationCount starts at 0 and is only incremented or reset
	 * to 0, so the read-back branch in onWrite is then never taken.
	 */
	int ITERATION_COUNT_BETWEEN_READ = 10;
	int iterationCount = 0;
	/**
	 * Last echoed packet index, reused by onReadOTASuccess.
	 */
	int index;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		final Device d = intent.getParcelableExtra(EXTRA_DEVICE);
		mResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
		mDevice = d;

		mDeviceController = (TelinkMeshController) DeviceManager.getInstance().getController(d, false);
		ITERATION_COUNT_BETWEEN_READ = -1;
		mDeviceController.setSleepDelayOTAWrite(SLEEP_DELAY_BETWEEN_WRITE);

		// Only an already direct connection starts the update immediately. A missing link or one
		// routed through the mesh gets a freshly opened controller.
		if (!mDeviceController.isConnected()) {
			notify(-1);
			mDeviceController = (TelinkMeshController) d.openController();
			mDeviceController.registerDeviceListener(this);
			mDeviceController.connect();
			// Unless onConnected cancels it, this fires after 15 s and reports a disconnection,
			// which broadcasts state -3.
			mCountDownTimer = new CountDownTimer(15000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					onDisconnected(mDeviceController);
				}
			}.start();
		} else if (mDeviceController.isDirectConnection()) {
			mDeviceController.registerDeviceListener(this);
			startUpdate();
		} else {
			notify(-1);
			mDeviceController = (TelinkMeshController) d.openController();
			mDeviceController.registerDeviceListener(this);
			mDeviceController.connect();
			mCountDownTimer = new CountDownTimer(15000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					onDisconnected(mDeviceController);
				}
			}.start();
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDeviceController != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Undoes the high priority requested in startUpdate before the listener is dropped
				// and the link is closed.
				mDeviceController.resetConnectionPriority();
			}
			mDeviceController.setSleepDelayOTAWrite(0);
			mDeviceController.unregisterDeviceListener(this);
			mDeviceController.disconnect();
		}
	}

	public void startUpdate() {
		notify(-2);
		mIndex = 0;
		mLastPacketSent = false;
		mDeviceController.setReadOTAListener(this);
		// A resId of -1 means the image is chosen at runtime. If that fails, the devices screen is
		// opened and no packet is written.
		if (mResId == -1) { //Firmware to download dynamically
			if (!loadFirmware()) {
				Log.e(this, "Firmware not loaded for hardware " + mDevice);
				Intent notifyIntent = new Intent(this, MainActivity.class);
				notifyIntent.putExtra("fragment", MainFragmentDevices.class.getName());
				notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(notifyIntent);
				return;
			}
		} else { //Firmware to download from ressources
			readFirmware();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mDeviceController.requestConnectionPriorityHigh();
		}
		firmwareLengthFactor = mFirmware.length / 16;
		startUpdateTimestamp = System.currentTimeMillis();
		writeTimestamp = System.currentTimeMillis();
		// Only packet 0 goes through write with the "mesh_ota" key; onWrite reacts to that key and
		// sends every later packet via writeOta.
		mDeviceController.write("mesh_ota", getNextPacket());

	}

	private void readFirmware() {
		try {
			final Context context = getApplicationContext();
			final Resources res = context.getResources();
			final InputStream inputStream = res.openRawResource(mResId);
			// available() is taken as the full size of the raw resource, which is then read in a
			// single call.
			byte[] buffer = new byte[inputStream.available()];
			mFirmware = buffer;
			inputStream.read(buffer);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean loadFirmware() {
		try {

			// The two product-id bytes are combined into the device type passed to SmartLEDRx.
			final int DEVICE_TYPE = ByteUtils.bytesToInt(mDevice.productId[0], mDevice.productId[1]);


			String fwVerChar = OtaUtils.getFirmwareVersionAdvertised(mDevice);
			// The advertised value is preferred, and the stored database value is used as a
			// fallback; the same holds for the hardware version below.
			if (fwVerChar == null) {
				fwVerChar = DevicesDbHelper.getFirmwareVersionOfDevice(mDevice.uuid);
			}

			String hwVer = OtaUtils.getHardwareVersionAdvertised(mDevice);

			if (hwVer == null) {
				hwVer = DevicesDbHelper.getHardwareVersionOfDevice(mDevice.uuid);
				if (OtaUtils.isRCUDevice(mDevice) && fwVerChar != null) {
					// The first three dotted parts are joined as digits. "1.1.2" gives 112, which
					// maps to hardware "1.0", and "1.2.3" gives 123, which maps to "2.0". Any
					// other value keeps the database version, and at least three parts are
					// expected.
					String[] fwVerCharArray = fwVerChar.split("\\.");
					int fwVer = Integer.parseInt(fwVerCharArray[0] + fwVerCharArray[1] + fwVerCharArray[2]);
					if (fwVer <= 112) {
						hwVer = "1.0";
					} else if (fwVer == 123) {
						hwVer = "2.0";
					}
				}
			}

			final InputStream inputStream = SmartLEDRx.getFwUpdate(getAssets(), DEVICE_TYPE, fwVerChar, hwVer);
			if (inputStream == null) {
				// A missing image is recorded to Crashlytics as a non-fatal exception and reported
				// as a load failure.
				FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_FIRMWARE_UPDATE_NULL"));
				return false;
			}
			final byte[] buffer = new byte[inputStream.available()];
			mFirmware = buffer;
			inputStream.read(buffer);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private byte[] getNextPacket() {
		byte[] packet;

		// Take a length L with n = L/16. Indices below n get full words, index n gets the partial
		// tail, and n+1 gets the check packet. When L is an exact multiple of 16, the check packet
		// comes at index n instead, because L == mIndex*16.
		if (mIndex == mFirmware.length / 16 + 1
				|| mFirmware.length == mIndex * 16) {
			packet = createCheckUpgradePacket();
			mLastPacketSent = true;
		} else if (mIndex == mFirmware.length / 16) {
			packet = createLastUpgradePacket();
		} else {
			packet = createNextUpgradePacket(mIndex);
		}

		return packet;
	}

	/**
	 * Gives 16 bytes of firmware, from word number $index
	 */
	private byte[] getFirmwareDataFromIndex(int index) {
		byte[] packet = new byte[16];
		// Valid only for index < L/16; otherwise the 16-byte copy would run past the image.
		System.arraycopy(mFirmware, index * 16, packet, 0, packet.length);
		return packet;
	}

	/**
	 * Creates 20-bytes packet for standard OTA.
	 *
	 * @param index : the n-th packet of the firmware (starting at 0)
	 */
	private byte[] createNextUpgradePacket(int index) {

		byte[] firmwareData = getFirmwareDataFromIndex(index);

		byte[] packet = new byte[20];

		// The layout is a two-byte little-endian index, 16 data bytes and two CRC bytes; for
		// example, index 300 gives 0x2C, 0x01. crc16 runs over the whole array, including the
		// still-zero tail.
		packet[0] = ((byte) (index % 256));
		packet[1] = ((byte) (index / 256));
		System.arraycopy(firmwareData, 0, packet, 2, firmwareData.length);
		ByteUtils.fillCrc(packet, ByteUtils.crc16(packet));

		mIndex++;

		return packet;
	}


	/**
	 * Creates 20-bytes packet for last OTA cycle.
	 */
	private byte[] createLastUpgradePacket() {

		byte[] packet = new byte[20];
		// The 0xFF fill pads the data bytes that the short tail leaves unused; for L=40, 8 bytes
		// are copied from offset 32.
		Arrays.fill(packet, (byte) 0xFF);

		packet[0] = ((byte) (mIndex % 256));
		packet[1] = ((byte) (mIndex / 256));
		System.arraycopy(mFirmware, mFirmware.length - (mFirmware.length % 16), packet, 2, mFirmware.length % 16);
		ByteUtils.fillCrc(packet, ByteUtils.crc16(packet));

		mIndex++;

		return packet;
	}

	/**
	 * Creates 4-bytes packet for update check
	 */
	private byte[] createCheckUpgradePacket() {
		// Carries only the index and CRC, telling the device that no more data follows.
		byte[] packet = new byte[4];
		Arrays.fill(packet, (byte) 0xFF);
		packet[0] = ((byte) (mIndex % 256));
		packet[1] = ((byte) (mIndex / 256));
		ByteUtils.fillCrc(packet, ByteUtils.crc16(packet));
		mIndex++;

		return packet;
	}

	/**
	 * Notify listeners about state changed and
	 * progress update.
	 *
	 * @param state new state
	 */
	protected void notify(final int state, final int... args) {
		// mDevice must already be set, which onStartCommand does before any notify call.
		final Device d = mDevice;
		// Notify the service listeners
		final Intent broadcast = new Intent(FILTER);
		broadcast.putExtra("DEVICE_ADDRESS", d.hardwareAddress);
		broadcast.putExtra("STATE", state);
		if (args.length > 0) { //If progress available
			broadcast.putExtra("PROGRESS", args[0]);
		}
		sendBroadcast(broadcast);
	}

	@Override
	public void onConnected(final DeviceController controller) {

		if (mCountDownTimer != null)
			mCountDownTimer.cancel();
		// Runs on the main thread after CONNECTION_DELAY and checks the link again, since it may
		// have dropped while waiting.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mDeviceController != null && mDeviceController.isConnected()) {
					startUpdate();
				}
			}
		}, CONNECTION_DELAY);
	}

	@Override
	public void onDisconnected(final DeviceController controller, final int... errors) {
		Log.e(getClass().getName(), "onDisconnected() device = " + mDevice);
		if (errors != null && errors.length > 0) {
			// An error code of -11 shows the factory_reset string as a toast.
			if (errors[0] == -11) {
				Toast.makeText(getApplicationContext(), R.string.factory_reset, Toast.LENGTH_LONG).show();
			}
		}
		if (mDeviceController != null) {
			mDeviceController.setSleepDelayOTAWrite(0);
		}
		// mIndex reaches L/16+2 only after the check packet following a partial tail has been
		// built, for example 4 when L=40.
		if (mFirmware == null || mIndex != (mFirmware.length / 16 + 2)) { //Don't send error when OTA is completed
			notify(-3);
		}
	}

	@Override
	public void onWrite(DeviceController controller, String key, Object... parameters) {

		if (key.equals("mesh_ota")) {
			final byte[] data = (byte[]) parameters[0];
			// The echoed index is read little-endian from the first two bytes, so 0x2C, 0x01 gives
			// 300.
			final int ota_idx = (data[1] & 0xFF) * 256 + (data[0] & 0xFF);
			index = ota_idx;
			// Read one time every X iteration
			if (iterationCount == ITERATION_COUNT_BETWEEN_READ) {
				// We ask the remote to return his index if the iteration count is OK
				mDeviceController.readOtaCharacteristic();
				// We reset this counter after each read
				iterationCount = 0;
			} else {
				// For L=40 the divisor is 3, so echo 1 gives 33%, which is bucket 6, and a
				// broadcast is sent; echo 0 stays in bucket 0 and sends nothing.
				mProgress = ota_idx * 100 / (mFirmware.length / 16 + 1);
				int mProgressTemp = mProgress / 5;
				if (mProgressTemp != mProgressModulo5) {
					mProgressModulo5 = mProgressTemp;
					notify(-4, mProgress);
				}
				// Sent after the progress, so that the completed state (-5) is the last one shown.
				sendOTAPacket(ota_idx);
			}
		}
	}


	@Override
	public void onChange(DeviceController controller, String key, Object... parameters) {
	}

	@Override
	public void onRead(DeviceController controller, String key, Object... parameters) {
	}

	private void sendOTAPacket(int ota_idx) {
		// Once the check packet is out, further echoes write nothing but still reach the
		// completion test.
		if (!mLastPacketSent) {
			writeTimestamp = System.currentTimeMillis();
			mDeviceController.writeOta(getNextPacket());
			iterationCount++;
		}

		// Update successful.
		if (ota_idx == firmwareLengthFactor) {
			long timeOTAtook = (System.currentTimeMillis() - startUpdateTimestamp) / 1000;
			long timeOTAtookSec = (timeOTAtook % 60);
			long timeOTAtookMin = (timeOTAtook / 60);
			MeshOTAService.this.mDeviceController.unregisterDeviceListener(MeshOTAService.this);
			notify(-5);
		}
	}

	@Override
	public void onReadOTASuccess() {
		// Resumes the chain from the last echoed index after a read-back of the OTA
		// characteristic.
		sendOTAPacket(index);
	}

	@Override
	public void onMtuChanged(int mtu, int status) {

	}
}
