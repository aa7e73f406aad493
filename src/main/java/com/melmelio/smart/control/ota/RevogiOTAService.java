/*
 * Runs a firmware update of one legacy plug over its device controller and reports progress as
 * broadcasts. onStartCommand connects the device if needed, waiting 3 s after onConnected, and
 * then calls startUpdate, which loads the raw firmware resource and sends a time-stamped sync
 * command. Each onChange reply then moves a flag chain through sync, flush and start. After that,
 * onWrite sends the firmware in 20-byte packets, one per write callback, and stopUpdate sends a
 * closing command that carries the firmware checksum. A 30 s CountDownTimer reports an abort if
 * the connection or handshake stalls, and the last onChange reports completion.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.RevogiSmartPlugController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class RevogiOTAService extends Service implements DeviceController.DeviceListener {

    /**
     * Action of every broadcast sent by notify, which UpdateAllService listens for.
     */
    public final static String FILTER = RevogiOTAService.class.getName();

    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_FILE_RES_ID = "FIRMWARE_RES_ID";

    private static final long CONNECTION_DELAY = 3000L;

    /**
     * These states go in the STATE extra and are negative, while the percentage sent in the
     * PROGRESS extra runs from 0 to 100.
     */
    public static final int PROGRESS_CONNECTING = -1;

    public static final int PROGRESS_STARTING = -2;

    public static final int PROGRESS_ABORTED = -3;

    public static final int PROGRESS_IN_PROGRESS = -4;

    public static final int PROGRESS_COMPLETED = -5;

    private int resId;

    /**
     * Whole firmware image, filled by readFirmware; packet n covers bytes n*20 up to n*20+19.
     */
    private byte[] mFirmware;

    private DeviceController mDeviceController;

    /**
     * Index of the next packet to send; once it reaches nbPackets the closing command is sent.
     */
    private int currentPacket = 0;

    /**
     * Packet count rounded up: 45 bytes give 2 full packets plus one of 5 bytes, so 3.
     */
    private int nbPackets = 0;

    /**
     * 16-bit firmware checksum computed by readFirmware and sent by stopUpdate.
     */
    private int checkSum;

    private boolean canStartUpdate = false;

    private boolean updateEnded = false;

    /**
     * At most one of these is true while a reply to the sync, flush or start command is awaited,
     * and onChange checks them in that order.
     */
    private boolean launchSync = false, launchFlushCmd = false, launchStartUpdate = false;

    /**
     * Watchdog that reports an abort after 30 s; it is cancelled on connection, on the flush reply
     * and on each packet.
     */
    private CountDownTimer mCountDownTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An existing controller for the device is reused; if it is not connected, a fresh one is
        // opened, listened to and connected, and startUpdate then runs from onConnected.
        Device device = intent.getParcelableExtra(EXTRA_DEVICE);
        resId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
        mDeviceController = DeviceManager.getInstance().getController(device, false);
        if (!mDeviceController.isConnected()) {
            // notify reads the device address from mDeviceController, so a controller must already
            // be set here.
            notify(PROGRESS_CONNECTING);
            mDeviceController = device.openController();
            mDeviceController.registerDeviceListener(this);
            mDeviceController.connect();

            // If no connection arrives within 30 s, onDisconnected reports the abort.
            mCountDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            }.start();
        } else {
            mCountDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // Clearing the flags makes any late reply to a handshake command fall through
                    // every branch in onChange.
                    launchSync = false;
                    launchFlushCmd = false;
                    launchStartUpdate = false;
                    onDisconnected(mDeviceController);
                }
            }.start();
            startUpdate();
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the listener and the link whether the update finished, aborted or never
        // started.
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            mDeviceController.disconnect();
        }
    }

    /**
     * Sends only the first handshake command; the rest of the update is driven by the onChange and
     * onWrite callbacks, and isUpdate stays set on the plug controller until completion is
     * reported.
     */
    public void startUpdate() {
        Log.e(this, "Launching sync command");
        notify(PROGRESS_STARTING);

        readFirmware();

        ((RevogiSmartPlugController) mDeviceController).isUpdate = true;
        mDeviceController.registerDeviceListener(this);

        launchSync = true;

        // The sync frame carries the current local time: second, minute, hour, day, month counted
        // from 1, then the year as a high byte and a low byte.
        Calendar cal = Calendar.getInstance();
        byte[] cmd = new byte[16];
        cmd[0] = (byte) 0x0F;
        cmd[1] = (byte) 0x0C;
        cmd[2] = (byte) 0x01;
        cmd[3] = (byte) 0x00;
        cmd[4] = (byte) cal.get(Calendar.SECOND);
        cmd[5] = (byte) cal.get(Calendar.MINUTE);
        cmd[6] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        cmd[7] = (byte) cal.get(Calendar.DATE);
        cmd[8] = (byte) (cal.get(Calendar.MONTH) + 1);
        cmd[9] = (byte) (cal.get(Calendar.YEAR) / 256);
        cmd[10] = (byte) (cal.get(Calendar.YEAR) % 256);
        cmd[11] = 0;
        cmd[12] = 0;
        cmd[13] = 0;
        cmd[14] = (byte) 0xFF;
        cmd[15] = (byte) 0xFF;

        // Checksum is 1 plus the signed values of bytes 2 to 12, cut to its low byte and stored in
        // cmd[13].
        int checkSum = 1;

        for (int i = 2; i < cmd.length - 3; i++) {
            checkSum += cmd[i];
        }

        cmd[13] = (byte) (checkSum & 0xFF);

        mDeviceController.write("revogi_pre_post_update", cmd);
    }

    /**
     * Reads the whole raw resource into mFirmware, sized by available(), and derives nbPackets and
     * checkSum from it.
     */
    private void readFirmware() {
        int lenght = 0;
        try {
            InputStream is = getApplicationContext().getResources().openRawResource(resId);
            lenght = is.available();
            mFirmware = new byte[lenght];
            nbPackets = lenght / 20;
            if (lenght % 20 != 0) {
                nbPackets++;
            }
            int off = 0;
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or the stream ends.
            while (off < lenght) {
                int n = is.read(mFirmware, off, lenght - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sum of the unsigned bytes plus 1, kept to its low 16 bits; for example, bytes 0xFF and
        // 0x01 give 1 + 255 + 1 = 257 = 0x0101.
        checkSum = 1;
        for (byte aMFirmware : mFirmware) {
            checkSum += Byte.valueOf(aMFirmware).intValue() & 0xFF;
        }
        checkSum = checkSum & 0xFFFF;
    }

    /**
     * Broadcasts an event on FILTER with the device address and STATE; only the first optional
     * param is sent, as PROGRESS.
     */
    protected void notify(int event, int... param) {
        Intent intent = new Intent(FILTER);
        intent.putExtra("DEVICE_ADDRESS", mDeviceController.getDevice().hardwareAddress);
        intent.putExtra("STATE", event);
        if (param.length > 0) {
            intent.putExtra("PROGRESS", param[0]);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        // Cancelling here stops the 30 s watchdog from reporting an abort after a successful
        // connection.
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();

        // Starts the update 3 s after connecting, and only if the controller is still connected by
        // then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDeviceController != null && mDeviceController.isConnected()) {
                    startUpdate();
                }
            }
        }, CONNECTION_DELAY);
    }

    @Override
    public void onDisconnected(DeviceController deviceController, int... param) {
        // An abort is reported unless the closing command has already been sent, so a disconnect
        // after updateEnded is silent.
        if (mFirmware == null || !updateEnded) {
            notify(PROGRESS_ABORTED);
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onRead(DeviceController deviceController, String capability, Object... params) {

    }

    /**
     * Each completed write sends the next packet, so packets go out strictly one after another,
     * each after a 12 ms sleep on the calling thread.
     */
    @Override
    public void onWrite(DeviceController deviceController, String capability, Object... params) {
        try {
            Thread.sleep(12);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Once the closing command has been sent, its own write callback must not send more data.
        if (updateEnded) {
            return;
        }
        if (canStartUpdate) {
            mCountDownTimer.cancel();
            byte[] command;
            // The last packet holds the remainder: with 45 bytes, packet index 2 gets 45 - 40 = 5
            // bytes.
            if (currentPacket == nbPackets - 1) {
                command = new byte[mFirmware.length - currentPacket * 20];
                for (int i = 0; i < mFirmware.length - currentPacket * 20; i++) {
                    command[i] = (byte) (mFirmware[currentPacket * 20 + i] & 0xFF);
                }
                mDeviceController.write("revogi_update", command);
            } else {
                command = new byte[20];
                for (int i = 0; i < 20; i++) {
                    command[i] = (byte) (mFirmware[currentPacket * 20 + i] & 0xFF);
                }
                mDeviceController.write("revogi_update", command);
            }
            currentPacket++;

            // Scaled to 99 so that only stopUpdate reports 100; with 3 packets the progress goes
            // 33, 66, 99.
            notify(PROGRESS_IN_PROGRESS, 99 * currentPacket / nbPackets);
        }
        if (currentPacket >= nbPackets) {
            stopUpdate();
        }
    }

    /**
     * Builds the closing command with the firmware checksum, high byte in cmd[5] and low byte in
     * cmd[6].
     */
    private void stopUpdate() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] cmd = new byte[10];
        cmd[0] = (byte) 0x0F;
        cmd[1] = (byte) 0x06;
        cmd[2] = (byte) 0xFF;
        cmd[3] = (byte) 0x00;
        cmd[4] = (byte) 0x02;
        cmd[5] = (byte) ((checkSum >> 8) & 0xFF);
        cmd[6] = (byte) (checkSum & 0xFF);
        cmd[7] = 0x00;
        cmd[8] = (byte) 0xFF;
        cmd[9] = (byte) 0xFF;

        // Same rule as the sync frame: 1 plus the signed bytes 2 to 6. For checkSum 0x1234 that is
        // 1 + (-1) + 0 + 2 + 0x12 + 0x34 = 72, so cmd[7] is 0x48.
        int cmdCheckSum = 1;

        for (int i = 2; i < cmd.length - 3; i++) {
            cmdCheckSum += cmd[i];
        }

        cmd[7] = (byte) (cmdCheckSum & 0xFF);

        notify(PROGRESS_IN_PROGRESS, 100);
        // Set before the write, so the write callback returns early and the next onChange is taken
        // as the completion reply.
        updateEnded = true;
        printValue(cmd);
        mDeviceController.write("revogi_pre_post_update", cmd);
    }

    /**
     * Each reply moves the handshake one step; params[0] must be the reply bytes, since printValue
     * casts it to byte[].
     */
    @Override
    public void onChange(DeviceController deviceController, String capability, Object... params) {
        if (launchSync) {
            printValue((byte[]) params[0]);

            launchSync = false;
            launchFlushCmd = true;

            Log.e(this, "Launching flush command");
            byte[] cmd = new byte[10];
            cmd[0] = (byte) 0x0F;
            cmd[1] = (byte) 0x06;
            cmd[2] = (byte) 0xFF;
            cmd[3] = (byte) 0x00;
            cmd[4] = (byte) 0x00;
            cmd[5] = (byte) 0x00;
            cmd[6] = (byte) 0x00;
            cmd[7] = (byte) 0x00;
            cmd[8] = (byte) 0xFF;
            cmd[9] = (byte) 0xFF;

            mDeviceController.write("revogi_pre_post_update", cmd);

        } else if (launchFlushCmd) {
            printValue((byte[]) params[0]);

            launchFlushCmd = false;

            // A reply to the flush command shows the device is answering, so the watchdog is
            // stopped here.
            mCountDownTimer.cancel();

            Log.e(this, "Launch start command");
            launchStartUpdate = true;
            byte[] cmd = new byte[10];
            cmd[0] = (byte) 0x0F;
            cmd[1] = (byte) 0x06;
            cmd[2] = (byte) 0xFF;
            cmd[3] = (byte) 0x00;
            cmd[4] = (byte) 0x01;
            cmd[5] = (byte) 0x00;
            cmd[6] = (byte) 0x00;
            cmd[7] = (byte) 0x01;
            cmd[8] = (byte) 0xFF;
            cmd[9] = (byte) 0xFF;

            mDeviceController.write("revogi_pre_post_update", cmd);
        } else if (launchStartUpdate) {
            printValue((byte[]) params[0]);

            launchStartUpdate = false;
            canStartUpdate = true;
            // Sends the first packet directly; every later packet follows from a write callback.
            onWrite(null, null);
        } else if (updateEnded) {
            printValue((byte[]) params[0]);
            ((RevogiSmartPlugController) mDeviceController).isUpdate = false;
            notify(PROGRESS_COMPLETED);
        }

    }

    /**
     * Logs the bytes as lowercase hex separated by spaces; a negative byte prints in two digits,
     * so -1 shows as ff.
     */
    private String printValue(byte[] cmd) {
        String value = "";
        for (byte b : cmd) {
            value += String.format("%x", Byte.valueOf(b)) + " ";
        }

        Log.e(this, " - Getting command : %s", value);
        return value;
    }

}
