/*
 * Drives an over-the-air firmware update of one mesh device as a started Android service that
 * reports its state by broadcast. onStartCommand connects the device controller when needed.
 * onConnected then waits seven seconds and calls initUpdate, which loads the firmware bytes and,
 * in fast mode, writes a flash-erase packet and polls the OTA characteristic. Once
 * onReadOTASuccess sees the erase finish, it calls startUpdate. From then on each write callback
 * in onWrite broadcasts progress and sends the next packet, except that every eighth callback
 * reads the characteristic instead, and the stream resumes from onReadOTASuccess. The shared flags
 * waitForEraseDone and waitForFinalCheck tell the read callback which phase it is answering.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.smart.control.MainFragmentDevices;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smartlightz.SmartLightZ;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * OTA for ZigBeeMesh devices.
 */
public class ZigBeeMeshOTAService extends android.app.Service implements DeviceController.DeviceListener, ZigbeeMeshController.ReadOTAListener {
    /**
     * Intent extra keys read by onStartCommand: the device parcel and the raw firmware resource
     * id, where -1 asks for a lookup in the assets.
     */
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_FILE_RES_ID = "FIRMWARE_RES_ID";

    /**
     * Values compared against byte 1 of an OTA characteristic read during fast mode; 0 lets the
     * packet stream resume and 2 aborts the update.
     */
    public static int READ_STATUS_OK = 0;
    public static int READ_STATUS_ERROR = 2;

    /**
     * Values of byte 0 of the characteristic read while waiting for the flash erase; only the done
     * value starts sending packets.
     */
    public static int ERASE_STATUS_FLASH_ERASE_RUNNING = 1;
    public static int ERASE_STATUS_FLASH_ERASE_DONE = 2;

    /**
     * Result codes for byte 1 of a read in slow mode; only the success value is tested, and any
     * other value aborts.
     */
    public static int TELINK_FAST_FWUPDATE_RESULT_SUCCESS = 0;
    public static int TELINK_FAST_FWUPDATE_RESULT_CRC_FAILED = 1;
    public static int TELINK_FAST_FWUPDATE_RESULT_MISSING_PART = 2;
    public static int TELINK_FAST_FWUPDATE_RESULT_FW_TOO_BIG = 3;
    public static int TELINK_FAST_FWUPDATE_RESULT_WRONG_STATE = 4;
    public static int TELINK_FAST_FWUPDATE_RESULT_WRITE_FAILED = 5;

    /**
     * With both flags on, initUpdate uses the fast characteristic and starts with erase-then-poll;
     * otherwise the first packet is written at once.
     */
    public static boolean USE_FAST_OTA_CHARAC = true;
    public static boolean SEND_TRIGGER_ERASE_FLAG = true;

    // for polling ota status, delay between read for erase flash.
    // IMPORTANT : this delay has to match with firmware update feedback frequency. 3 seconds seems good.
    public static final int DURATION_BETWEEN_READ_ERASE_STATUS = 3000;

    // for polling ota status, delay after sending erase command before reading.
    // IMPORTANT : To avoid waiting DURATION_BETWEEN_READ_ERASE_STATUS before first read (by polling timer).
    public static final int INITIAL_WAIT_FOR_ERASE = 5000;

    /**
     * Broadcast action used by notify, equal to the full class name, so receivers must filter on
     * it.
     */
    public static final String FILTER = ZigBeeMeshOTAService.class.getName();

    /**
     * Count of whole 16-byte chunks in the firmware, set by initUpdate; sendOTAPacket starts the
     * final check when the written index reaches it.
     */
    int firmwareLengthFactor;
    private byte[] firmwareAsBytesArray;
    /**
     * Both start at -1 so that the first computed progress, even 0, differs from mProgressSent and
     * is broadcast.
     */
    private int mProgress = -1;
    private int mProgressSent = -1;

    /**
     * Index of the next packet that getNextPacket will build; each create method advances it by
     * one.
     */
    private int mPacketIndex;
    private int mResId;
    private ZigbeeMeshController mDeviceController;
    private Device mDevice;
    /**
     * Set once the check packet has been built, after which sendOTAPacket writes nothing more.
     */
    private boolean mLastPacketSent = false;
    private CountDownTimer mCountDownTimer;

    /**
     * Wait in milliseconds between onConnected and initUpdate.
     */
    private static final long CONNECTION_DELAY = 7000;

    // ------------- PERF TEST
    int ITERATION_COUNT_BETWEEN_READ = 8;
    /**
     * Counts packet writes since the last characteristic read; startUpdate sets it to 1 and
     * sendOTAPacket increments it, so onWrite reads after the eighth write.
     */
    int iterationCount = 1;
    long writeTimestamp;
    long onWriteTimestamp;
    float averageWriteCycleDuration;
    int countWriteOnWriteCycle;
    long totalWriteCycleDuration;
    long startUpdateTimestamp;
    /**
     * Index decoded from the last write callback; onReadOTASuccess passes it to sendOTAPacket to
     * resume the stream after a read.
     */
    int lastWriteindex;
    /**
     * Set when the last data write has been acknowledged, so the next read is treated as the final
     * firmware check and not as a resume signal.
     */
    boolean waitForFinalCheck = false;
    // ------------- End PERF TEST


    boolean waitForEraseDone = false; // activated after erase start command.
    /**
     * Repeating timer that reads the characteristic while the erase runs; cancelled when the erase
     * is done, on a read error, on disconnect and in onDestroy.
     */
    private Timer pollEraseStatusTimer;

    /**
     * Picks one of three start paths. A disconnected controller gets connected with a 15-second
     * timer that runs onDisconnected if it expires. A controller already connected directly starts
     * initUpdate at once, skipping the seven-second delay. A controller connected otherwise is
     * replaced by one opened from the device and connected the same way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Device device = intent.getParcelableExtra(EXTRA_DEVICE);
        // A missing extra gives 0, which takes the raw resource path in initUpdate, not the asset
        // lookup chosen by -1.
        mResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
        mDevice = device;

        // The returned controller is cast to the mesh type, so any other controller kind fails
        // here with a ClassCastException.
        mDeviceController = (ZigbeeMeshController) DeviceManager.getInstance().getController(device, true);

        // notify(-1) tells receivers a connection attempt has begun before the update proper.
        if (!mDeviceController.isConnected()) {
            notify(-1);
            mDeviceController.registerDeviceListener(this);
            mDeviceController.connect();
            // 15 sec : time to connect
            mCountDownTimer = new CountDownTimer(15 * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // not used
                }

                // Expiry without a connection is handled exactly like a dropped link, so receivers
                // get the failure state -3.
                public void onFinish() {
                    Log.w(getClass().getName(), "mCountDownTimer.onFinish()");
                    onDisconnected(mDeviceController);
                }
            }.start();

        } else if (mDeviceController.isDirectConnection()) {
            mDeviceController.registerDeviceListener(this);
            initUpdate();
        } else {
            notify(-1);
            // This new controller replaces the one from the manager, so listeners, onDestroy and
            // the update all act on the opened controller.
            mDeviceController = (ZigbeeMeshController) device.openController();
            mDeviceController.registerDeviceListener(this);
            mDeviceController.connect();
            // 15 sec : time to connect
            mCountDownTimer = new CountDownTimer(15 * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    // not used
                }

                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            }.start();
        }

        // The system will not recreate the service after killing it, so an interrupted update is
        // not resumed on its own.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flags and cancelling the poll timer ends the erase polling before the
        // controller is released.
        waitForEraseDone = false;
        waitForFinalCheck = false;
        if (pollEraseStatusTimer != null) {
            pollEraseStatusTimer.cancel();
        }
        Log.i(getClass().getName(), "onDestroy()");

        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(ZigBeeMeshOTAService.this);
            mDeviceController.disconnect();
            mDeviceController.cleanDeviceReferences();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mDeviceController.resetConnectionPriority();
            }
            mDeviceController.setFastOTAMode(false);

        }
        // Setting the field to null makes the polling task and the delayed start in onConnected
        // skip their work once the service is gone.
        mDeviceController = null;
    }

    /**
     * Must run on a connected controller. It fills firmwareAsBytesArray and resets the packet
     * counters, then either writes the erase packet and starts polling or goes straight to
     * startUpdate.
     */
    public void initUpdate() {

        // No raw resource given: look up the firmware update from the assets.
        if (mResId == -1) {
            // On failure it broadcasts -3 and opens the device list screen in a new task, and no
            // packets are sent.
            if (!loadFirmware()) {
                notify(-3);
                Log.e(this, "Firmware not loaded for hardware " + mDevice);
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("fragment", MainFragmentDevices.class.getName());
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                return;
            }
        } else {
            readFirmwareFromRawResource();
        }
        // Example: a 1000-byte image gives 62 whole chunks with 8 bytes left over.
        firmwareLengthFactor = firmwareAsBytesArray.length / 16;
        // -2 tells receivers the firmware is loaded and sending is about to begin.
        notify(-2);

        // ----------------------------------------------------
        // START UPDATE
        mPacketIndex = 0;
        mLastPacketSent = false;

        // Enable OTA Read
        mDeviceController.setReadOTAListener(this);

        // Request for high connection priority (cf. android doc : might drain battery)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDeviceController.requestConnectionPriorityHigh();
        }
        mDeviceController.setFastOTAMode(USE_FAST_OTA_CHARAC);
        if (USE_FAST_OTA_CHARAC) {
            Log.w(getClass().getName(), "initUpdate() Starting FAST OTA UPDATE ...");
        } else {
            Log.w(getClass().getName(), "initUpdate() Starting SLOW OTA UPDATE ...");
        }

        if (USE_FAST_OTA_CHARAC && SEND_TRIGGER_ERASE_FLAG) {// FAST OTA charac : need to trigger flash erase by sending start command.
            // start
            waitForEraseDone = true;
            // Because waitForEraseDone is set first, onWrite ignores the write callback for this
            // erase packet instead of treating it as a data packet.
            mDeviceController.writeOta(getStartErasePacket());

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Log.w(getClass().getName(), "run() read OTA characteristic...");
                    ZigbeeMeshController controller = mDeviceController;
                    if (controller != null)
                        controller.readOtaCharacteristic();
                }
            };
            pollEraseStatusTimer = new Timer();
            // The first read comes after 5 seconds and then every 3 seconds; each result is
            // handled by onReadOTASuccess, which calls startUpdate once the erase is reported
            // done.
            pollEraseStatusTimer.schedule(task, INITIAL_WAIT_FOR_ERASE, DURATION_BETWEEN_READ_ERASE_STATUS);
        } else {
            startUpdate();
        }
    }

    public void startUpdate() {
        startUpdateTimestamp = System.currentTimeMillis();
        writeTimestamp = System.currentTimeMillis();
        // Writes packet 0 through the generic write under the "mesh_ota" key; its callback in
        // onWrite then drives all later packets.
        mDeviceController.write("mesh_ota", getNextPacket());
        // Set after the first write so that packets 0 to 7 go out before the first periodic read.
        iterationCount = 1;
    }

    /**
     * Reads newest firmware version from resources
     */
    private void readFirmwareFromRawResource() {
        InputStream firmwareAsStream = null;
        try {
            firmwareAsStream = getApplicationContext().getResources().openRawResource(mResId);
            // The buffer is sized from available() and filled by one read call; an IOException is
            // only printed.
            firmwareAsBytesArray = new byte[firmwareAsStream.available()];
            firmwareAsStream.read(firmwareAsBytesArray);
            firmwareAsStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean loadFirmware(){
        try {
            if (mDevice.productId == null) {
                Log.e(getClass().getName(), "loadFirmware()", "Cannot load firmware with null productId. device = " + mDevice);
                return false;
            }
            // The first two productId bytes are combined into the number used to find the image in
            // the assets.
            int productId = ByteUtils.bytesToInt(mDevice.productId[0], mDevice.productId[1]);
            String firmwareVersion = OtaUtils.getFirmwareVersionAdvertised(mDevice);
            if (firmwareVersion == null) {
                // Versions advertised by the device win; stored database values are used only when
                // the advertisement lacks them.
                firmwareVersion = DevicesDbHelper.getFirmwareVersionOfDevice(mDevice.uuid); // from db
            }
            String hardwareVersion = OtaUtils.getHardwareVersionAdvertised(mDevice);
            if (hardwareVersion == null) {
                hardwareVersion = DevicesDbHelper.getHardwareVersionOfDevice(mDevice.uuid); // from db
                if (OtaUtils.isRCUDevice(mDevice) && firmwareVersion != null) {
                    String[] firmwareVersionElements = firmwareVersion.split("\\.");
                    // The three dot-separated parts are joined as digits. So "1.1.2" gives 112 and
                    // maps to hardware "1.0", "1.2.3" gives 123 and maps to "2.0", and any other
                    // value keeps the database version.
                    int fwVersionIntegerValue = Integer.parseInt(firmwareVersionElements[0] + firmwareVersionElements[1] + firmwareVersionElements[2]);
                    // for remote control devices, hardware version is not part of mesh advertising, we have to use hardcoded mapping..
                    if (fwVersionIntegerValue <= 112) {
                        hardwareVersion = "1.0";
                    } else if (fwVersionIntegerValue == 123) {
                        hardwareVersion = "2.0";
                    }
                }

            }
            // Product id and both versions together select the image; a null stream is logged with
            // all three and counts as not found.
            InputStream fwUpdateAsStream = SmartLightZ.getFwUpdate(getAssets(), productId, firmwareVersion, hardwareVersion);
            if (fwUpdateAsStream == null) {
                Log.e(getClass().getName(), "loadFirmware()", "Firmware update not found for productId = " + productId + " hardwareVersion = " + hardwareVersion + " firmwareVersion = " + firmwareVersion);
                return false;
            }
            // Read the same way as a raw resource, with one read into a buffer sized by
            // available(); any IOException falls through to return false.
            firmwareAsBytesArray = new byte[fwUpdateAsStream.available()];
            fwUpdateAsStream.read(firmwareAsBytesArray);
            fwUpdateAsStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Gets next packet
     *
     * @return next packet
     */
    private byte[] getNextPacket() {

        byte[] packet;
        // Chooses the packet from mPacketIndex. With 1000 bytes, indexes 0 to 61 carry full
        // chunks, 62 carries the 8 leftover bytes and 63 (62 + 1) is the check packet. With 1024
        // bytes there is no leftover, so index 64 already satisfies the second test and becomes
        // the check packet.
        if (mPacketIndex == (firmwareAsBytesArray.length / 16) + 1 || firmwareAsBytesArray.length == mPacketIndex * 16) {

            packet = createCheckUpgradePacket();
            mLastPacketSent = true;
        } else if (mPacketIndex == firmwareAsBytesArray.length / 16) {
            packet = createLastUpgradePacket();
        } else {
            packet = createNextUpgradePacket(mPacketIndex);
        }

        return packet;
    }

    private byte[] getStartErasePacket() {

        // Example: a 100000-byte image gives 100000 / 4096 = 24, plus 2, so 26 sectors; the cast
        // keeps only the low 8 bits of the count.
        int sectorToEraseCount = firmwareAsBytesArray.length / 4096 + 2;
        byte[] startErasePacket = new byte[20];
        // byte 2 holds the number of flash sectors to erase
        startErasePacket[2] = (byte) (sectorToEraseCount);
        Log.w(getClass().getName(), " getEmptyPacket()" + " firmware length = " + firmwareAsBytesArray.length + " => sectorToEraseCount = " + sectorToEraseCount + " => startErasePacket : " + ByteUtils.getBytesArrayAsString(startErasePacket));

        return startErasePacket;

    }

    /**
     * Gets firmware data from packet
     *
     * @param packetIndex requested packet
     * @return sixteen bytes of data
     */
    private byte[] getFirmwareDataFromIndex(int packetIndex) {
        byte[] data = new byte[16];
        // Copies the 16 bytes starting at packetIndex * 16, so packetIndex must address a whole
        // chunk or arraycopy throws.
        System.arraycopy(firmwareAsBytesArray, packetIndex * 16, data, 0, data.length);
        return data;
    }


    private byte[] createNextUpgradePacket(int packetIndex) {
        byte[] data = getFirmwareDataFromIndex(packetIndex);

        byte[] nextPacket = new byte[20];

        // The index goes little-endian into bytes 0 and 1; for example, 300 becomes 44 and 1. Only
        // its low 16 bits fit.
        nextPacket[0] = (byte) (packetIndex % 256);
        nextPacket[1] = (byte) (packetIndex / 256);


        System.arraycopy(data, 0, nextPacket, 2, data.length);
        // The CRC is computed over all 20 bytes, including the trailing bytes, which are still
        // zero at this point, and is then written into the packet by fillCrc.
        int crc = ByteUtils.crc16(nextPacket);
        ByteUtils.fillCrc(nextPacket, crc);

        mPacketIndex++;

        return nextPacket;
    }

    private byte[] createLastUpgradePacket() {
        byte[] lastPacket = new byte[20];

        // Pre-filling with 0xFF pads the chunk after the leftover bytes, and those 0xFF bytes are
        // also what the CRC covers there.
        Arrays.fill(lastPacket, (byte) 0xFF);
        lastPacket[0] = (byte) (mPacketIndex % 256);
        lastPacket[1] = (byte) (mPacketIndex / 256);
        // Copies the leftover bytes, length % 16, from the end of the image; with 1000 bytes that
        // is 8 bytes from offset 992.
        System.arraycopy(firmwareAsBytesArray, firmwareAsBytesArray.length - firmwareAsBytesArray.length % 16, lastPacket, 2, firmwareAsBytesArray.length % 16);
        int crc = ByteUtils.crc16(lastPacket);
        ByteUtils.fillCrc(lastPacket, crc);

        mPacketIndex++;

        return lastPacket;
    }


    private byte[] createCheckUpgradePacket() {

        // A short 4-byte packet that carries no firmware data: the index goes in bytes 0 and 1,
        // with 0xFF elsewhere before the CRC is filled in.
        byte[] checkPacket = new byte[4];
        Arrays.fill(checkPacket, (byte) 0xFF);

        checkPacket[0] = (byte) (mPacketIndex % 256);
        checkPacket[1] = (byte) (mPacketIndex / 256);

        int crc = ByteUtils.crc16(checkPacket);
        ByteUtils.fillCrc(checkPacket, crc);

        mPacketIndex++;

        return checkPacket;
    }

    /**
     * Broadcasts the state with the device's hardware address. States used here are -1 before
     * connecting, -2 firmware loaded, -3 failure or disconnect, -4 progress with a PROGRESS extra,
     * and -5 after the last data write.
     */
    protected void notify(int state, int... values) {
        Intent intent = new Intent(FILTER);
        intent.putExtra("DEVICE_ADDRESS", mDevice.hardwareAddress);
        intent.putExtra("STATE", state);
        if (values.length > 0) {
            intent.putExtra("PROGRESS", values[0]);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onConnected(DeviceController sender) {
        Log.i(getClass().getName(), "onConnected() connected to " + sender.getDevice());
        // Cancelling the 15-second timer keeps it from reporting a failure on a link that did come
        // up.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // Wait some delay after connection before starting the update
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-checked after the delay because the link can drop or the service can be
                // destroyed meanwhile.
                if (mDeviceController != null && mDeviceController.isConnected()) {
                    initUpdate();
                }
            }
        }, CONNECTION_DELAY);
    }

    @Override
    public void onDisconnected(DeviceController sender, int... reasons) {
        Log.w(getClass().getName(), "onDisconnected() device = " + mDevice);

        waitForEraseDone = false;
        waitForFinalCheck = false;
        if (pollEraseStatusTimer != null) {
            pollEraseStatusTimer.cancel();
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // Reason -11 shows the factory reset message before the failure is broadcast.
        if (reasons != null && reasons.length > 0 && reasons[0] == -11) {
            Toast.makeText(getApplicationContext(), R.string.factory_reset, Toast.LENGTH_LONG).show();
        }

        // With 1000 bytes, a finished update leaves mPacketIndex at 64, which is 62 + 2; any other
        // value is logged as an abort. This check only logs.
        if (firmwareAsBytesArray == null || mPacketIndex != (firmwareAsBytesArray.length / 16) + 2) {
            Log.e(getClass().getName(), "onDisconnected() PROGRESS_ABORTED mPacketIndex = " + mPacketIndex);
        }

        // Every disconnect, including the connect timeout, ends with the failure state.
        notify(-3);
    }

    @Override
    public void onChange(DeviceController sender, String uuid, Object... data) {
        // not used
    }

    @Override
    public void onRead(DeviceController sender, String uuid, Object... data) {
        // not used
    }

    @Override
    public void onWrite(DeviceController sender, String uuid, Object... data) {

        // While the erase runs, write callbacks, including the one for the erase packet, send
        // nothing further.
        if (waitForEraseDone) {// wait for erase before sending data.
            Log.w(getClass().getName(), "onWrite() waiting for erase done... ");
        } else if (uuid.equals("mesh_ota")) {

            // PERF TEST
            onWriteTimestamp = System.currentTimeMillis();
            long writeOnWriteCycleDuration = onWriteTimestamp - writeTimestamp;
            totalWriteCycleDuration += writeOnWriteCycleDuration;
            countWriteOnWriteCycle++;
            // Uses long division, so the average is in whole milliseconds before being stored as a
            // float.
            averageWriteCycleDuration = totalWriteCycleDuration / countWriteOnWriteCycle;

            // end PERF TEST

            byte[] otaPacket = (byte[]) data[0];
            int index;
            // Rebuilds the 16-bit index from bytes 0 and 1; the masks stop negative bytes from
            // sign-extending, so bytes 44 and 1 give 300.
            index = (((int) otaPacket[1]) & 0XFF) * 256 + (((int) otaPacket[0]) & 0XFF);
            lastWriteindex = index;

            // Every eighth write pauses the stream for a read; progress is not broadcast for this
            // callback, and sending resumes in onReadOTASuccess.
            if ( iterationCount == ITERATION_COUNT_BETWEEN_READ ) {
                mDeviceController.readOtaCharacteristic();
                iterationCount = 0; // reset for next cycle.
                return; // skip updating, waiting for read result.
            }

            // The divisor is the check packet's index, so progress reaches 100 on the check
            // packet. Example: 1000 bytes gives a divisor of 63, and index 31 gives 3100 / 63 = 49
            // percent.
            int rawProgress = index;
            // Kind of hack : nb packets returned by getNextPacket() is (firmwareAsBytesArray.length / 16) + 1 + 1 (check update packet)
            // => so total progress should be 100  at (firmwareAsBytesArray.length / 16) + 1 ...

            mProgress = (rawProgress * 100) / ((firmwareAsBytesArray.length / 16) + 1);

            Log.i(getClass().getName(), "onWrite() index = " + index + " mProgress = " + mProgress + "%% last writeOnWriteCycleDuration = " + writeOnWriteCycleDuration + " ms");

            // Only changes are broadcast, so several packets within the same percent produce one
            // notification.
            if (mProgress != mProgressSent) {

                notify(-4, mProgress);

                mProgressSent = mProgress;
            }

            // Sent after the progress, so that the completed state (-5) is the last one shown.
            sendOTAPacket(index);

        }
    }

    private void sendOTAPacket(int index){
        // send next packet
        if (!mLastPacketSent) {
            writeTimestamp = System.currentTimeMillis();
            mDeviceController.writeOta(getNextPacket());
            iterationCount++;
        }

        // Example: with 1000 bytes this fires on the callback for index 62, right after the check
        // packet has been written. It starts a final read, unregisters the device listener and
        // broadcasts -5.
        if (index == firmwareLengthFactor) {
            //  waitForFinalCheck to read OTA result (instead of notify ?) to check ota success (it seems last check is done based on CRC check of entire firmware written to flash and result is not given by notification but by a read).
            waitForFinalCheck = true;
            Log.w(getClass().getName(), "sendOTAPacket() index = " + index +" mLastPacketSent = "+mLastPacketSent+" DOING FINAL CHECK READ...");
            mDeviceController.readOtaCharacteristic();

            long updateDurationSeconds = (System.currentTimeMillis() - startUpdateTimestamp) / 1000;
            long durationSeconds = updateDurationSeconds % 60;
            long durationMinutes = updateDurationSeconds / 60;

            Log.w(getClass().getName(), "onWrite() OTA UPDATE COMPLETED IN " + durationMinutes+" min "+durationSeconds);
            Log.w(getClass().getName(),"          countWriteOnWriteCycle = "+countWriteOnWriteCycle+" averageWriteCycleDuration = "+averageWriteCycleDuration+" totalWriteCycleDuration = "+totalWriteCycleDuration);
            mDeviceController.unregisterDeviceListener(this);
            notify(-5);
        }
    }

    @Override
    public void onReadOTASuccess(byte[] values) {
        int lastWriteState;
        int lastWriteResult;
        Log.w(getClass().getName(), "onReadOTASuccess() mProgress = "+mProgress+" lastWriteindex = "+ lastWriteindex+" READ VALUES : " + ByteUtils.getBytesArrayAsString(values));

        // The read is interpreted by phase. It is an erase status while waitForEraseDone is set,
        // and the final check result once waitForFinalCheck is set. Otherwise it is the status of
        // the last periodic read in the packet stream.
        if (USE_FAST_OTA_CHARAC) {
            if (!waitForEraseDone) {
                if (waitForFinalCheck) {
                    byte firmwareUpdateReadResult = values[1];
                    // The final result is only logged; -5 has already been broadcast, so a failed
                    // check does not change the reported state.
                    if (firmwareUpdateReadResult == READ_STATUS_OK) {
                        Log.i(getClass().getName(), "onReadOTASuccess() READ_STATUS_OK => Final check OK !");
                    } else {
                        Log.e(getClass().getName(), "onReadOTASuccess() READ_STATUS_ERROR lastWriteResult = " + firmwareUpdateReadResult);
                    }
                } else {
                    lastWriteState = values[0];
                    lastWriteResult = values[1];

                    // Status 0 resumes the stream from the last written index; status 2 stops
                    // polling and broadcasts -3.
                    if (lastWriteResult == READ_STATUS_OK) {
                        sendOTAPacket(lastWriteindex);
                    } else if (lastWriteResult == READ_STATUS_ERROR) {
                        Log.e(getClass().getName(), "onReadOTASuccess() READ_STATUS_ERROR !");
                        pollEraseStatusTimer.cancel();
                        waitForEraseDone = false;
                        notify(-3);
                    } else {
                        // Any other status is only logged, and since no packet is sent the stream
                        // stays paused.
                        Log.e(getClass().getName(), "onReadOTASuccess() Unknown read error status : " + lastWriteResult + " lastWriteState = " + lastWriteState);
                    }
                }
            } else {
                // A running status leaves the timer polling, while done stops it, clears the flag
                // and starts packet 0. Any other value is ignored and polling continues.
                int eraseStatus = values[0];
                if (eraseStatus == ERASE_STATUS_FLASH_ERASE_RUNNING) {
                    Log.w(getClass().getName(), "onReadOTASuccess() ERASE_STATUS_FLASH_ERASE_RUNNING ! => Keep waiting...");
                } else if (eraseStatus == ERASE_STATUS_FLASH_ERASE_DONE) {
                    Log.i(getClass().getName(), "onReadOTASuccess() ERASE_STATUS_FLASH_ERASE_DONE ! => Start OTA update...");
                    pollEraseStatusTimer.cancel();
                    waitForEraseDone = false;
                    startUpdate();
                }

            }
        } else {
            // Slow mode has no erase phase: success resumes the stream and any other result ends
            // the update with -3.
            int firmwareUpdateReadResult = values[1];
            if (firmwareUpdateReadResult == TELINK_FAST_FWUPDATE_RESULT_SUCCESS) {
                sendOTAPacket(lastWriteindex);

            } else {
                Log.e(getClass().getName(), "onReadOTASuccess() OTA ERROR : " + firmwareUpdateReadResult);
                notify(-3);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through started intents.
        return null;
    }

    /**
     * MTU changes are ignored; packets built here stay at 20 bytes, or 4 for the check packet.
     */
    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
