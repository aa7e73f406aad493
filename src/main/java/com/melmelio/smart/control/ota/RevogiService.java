/*
 * Uploads a firmware image from a raw resource to a device through its DeviceController and
 * reports progress by broadcast. onStartCommand connects if needed and arms a 30-second timeout.
 * startUpdate then reads the image and sends a time-stamped sync command. Each onChange reply
 * advances a sync, flush and start handshake, after which onWrite sends the image in 20-byte
 * packets and stopUpdate sends a closing command carrying the image checksum. The closing reply
 * reports completion, and a disconnect or timeout before updateEnded reports an abort.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.RevogiSmartPlugController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class RevogiService extends Service implements DeviceController.DeviceListener {
    private static final long CONNECTION_DELAY = 3000;

    public static final String FILTER = RevogiService.class.getName();
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_FILE_RES_ID = "FIRMWARE_RES_ID";

    /**
     * Sent as the STATE extra by notify. Only PROGRESS_IN_PROGRESS also carries a PROGRESS
     * percentage from 0 to 100.
     */
    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_ABORTED = -3;
    public static final int PROGRESS_IN_PROGRESS = -4;
    public static final int PROGRESS_COMPLETED = -5;

    private DeviceController mDeviceController;
    private byte[] mFirmware;
    private CountDownTimer mCountDownTimer;
    /**
     * Raw resource id of the firmware image, or 0 when the intent lacks EXTRA_FILE_RES_ID.
     */
    private int resId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Device device = intent.getParcelableExtra(EXTRA_DEVICE);
        resId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);

        // The manager's controller is kept if already connected. Otherwise it is replaced by a
        // freshly opened one, and startUpdate waits for onConnected.
        mDeviceController = DeviceManager.getInstance().getController(device, false);

        if (!mDeviceController.isConnected()) {
            notify(PROGRESS_CONNECTING);
            mDeviceController = device.openController();
            mDeviceController.registerDeviceListener(this);
            mDeviceController.connect();

            // Unless onConnected cancels this timer within 30 seconds, onFinish reports an abort
            // through onDisconnected.
            mCountDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            }.start();

        } else
        {
            // This timer is cancelled only when the flush reply reaches onChange, so a stalled
            // sync or flush ends in an abort.
            mCountDownTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    onDisconnected(mDeviceController);
                }
            }.start();

            startUpdate();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            mDeviceController.disconnect();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startUpdate() {
        Log.e(this, "Launching sync command");
        notify(PROGRESS_STARTING);

        readFirmware();
        ((RevogiSmartPlugController)mDeviceController).isUpdate = true;
        // Registration for the already-connected path, where onStartCommand registered nothing.
        mDeviceController.registerDeviceListener(this);
        launchSync = true;

        Calendar cal = Calendar.getInstance();
        // Bytes 4 to 8 hold the second, minute, hour, day and month; the month gets +1 because
        // Calendar months start at 0. Bytes 9 and 10 hold the year's high and low byte, and byte
        // 13 holds the checksum computed below.
        byte cmd[] = new byte[]{0x0F, 0x0C, 0x01, 0x00, (byte)cal.get(Calendar.SECOND), (byte)cal.get(Calendar.MINUTE), (byte)cal.get(Calendar.HOUR_OF_DAY), (byte)cal.get(Calendar.DAY_OF_MONTH), (byte)(cal.get(Calendar.MONTH) + 1), (byte)(cal.get(Calendar.YEAR) / 256), (byte)(cal.get(Calendar.YEAR) % 256), (byte)0x00, (byte)0x00, (byte)0x00, (byte)0xFF, (byte)0xFF};

        // The sum starts at 1 and adds bytes 2 to 12 as signed values. Only the low 8 bits are
        // kept, so a sum of 0x1A3 stores 0xA3.
        int sum = 1;
        for (int i = 2; i < 13; i++) sum += cmd[i];
        cmd[13] = (byte)(0x00FF & sum);

        mDeviceController.write("revogi_pre_post_update", cmd);
    }

    private int currentPacket = 0;
    private int nbPackets = 0;
    /**
     * Counts packets rounded up: a 45-byte image gives 45 / 20 = 2, and the remainder of 5 adds a
     * third packet.
     */
    private void readFirmware()
    {
        try {
            // Get the asset
            InputStream stream = getApplicationContext().getResources().openRawResource(resId);

            int size = stream.available();
            mFirmware = new byte[size];
            nbPackets = size / 20;

            if(size % 20 != 0)
                nbPackets++;

            // Read the file
            stream.read(mFirmware);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Each byte is added as an unsigned 0 to 255 value, starting from 1, and the low 16 bits
        // are kept for stopUpdate.
        int sum = 1;
        for(Byte b : mFirmware)
            sum += b & 0x00FF;

        checkSum = 0x0000FFFF & sum;
    }

    /**
     * Reads the address from mDeviceController, so that field must already be set.
     */
    protected void notify(int state, int... extras) {
        Intent intent = new Intent(FILTER);
        intent.putExtra("DEVICE_ADDRESS", mDeviceController.getDevice().hardwareAddress);
        intent.putExtra("STATE", state);
        if (extras.length > 0) {
            intent.putExtra("PROGRESS", extras[0]);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onConnected(DeviceController device) {
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped if the link dropped during the delay.
                if (mDeviceController != null && mDeviceController.isConnected()) {
                    startUpdate();
                }
            }
        }, CONNECTION_DELAY);
    }

    @Override
    public void onDisconnected(DeviceController device, int... error) {
        // Report an abort unless the update has ended
        if (mFirmware == null || !updateEnded) {
            notify(PROGRESS_ABORTED);
        }
    }

    @Override
    public void onRead(DeviceController device, String property, Object... values) {

    }

    @Override
    public void onWrite(DeviceController device, String property, Object... values) {

        // Short pause between two packets
        try {
            Thread.sleep(12);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(!updateEnded) {
            if (canStartUpdate) {
                mCountDownTimer.cancel();

                // Envoi du prochain packet
                if (currentPacket == nbPackets - 1) {
                    byte val[] = new byte[mFirmware.length - currentPacket * 20];

                    for (int j = 0; j < mFirmware.length - currentPacket * 20; j++)
                        val[j] = (byte) (0x00FF & mFirmware[currentPacket * 20 + j]);

                    mDeviceController.write("revogi_update", val);
                } else {
                    byte val[] = new byte[20];

                    for (int j = 0; j < 20; j++) {
                        val[j] = (byte) (0x00FF & mFirmware[currentPacket * 20 + j]);
                    }

                    mDeviceController.write("revogi_update", val);
                }

                currentPacket++;
                // Tops out at 99 until stopUpdate reports 100; with 3 packets the steps are 33, 66
                // and 99.
                int progress = (currentPacket * 99) / nbPackets;
                notify(PROGRESS_IN_PROGRESS, progress);
            }

            // Becomes true in the same call that queues the last packet. stopUpdate then sets
            // updateEnded, so later write callbacks send nothing.
            if (currentPacket >= nbPackets) {
                stopUpdate();
            }
        }
    }

    private int checkSum;
    /**
     * Splits the firmware checksum into a high byte and a low byte, so 0x1234 gives 0x12 then
     * 0x34.
     */
    private void stopUpdate()
    {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        byte check1 = (byte)((checkSum >> 8) & 0x000000FF);
        byte check2 = (byte)(checkSum & 0x000000FF);
        byte cmd[] = new byte[]{0x0F, 0x06, (byte)0xFF, 0x00, 0x02, check1, check2, 0x00, (byte)0xFF, (byte)0xFF};

        int sum = 1;
        // Same scheme as the sync checksum, taken over bytes 2 to 6 and stored at byte 7.
        for (int i = 2; i < 7; i++) sum += cmd[i];
        cmd[7] = (byte)(0x00FF & sum);

        notify(PROGRESS_IN_PROGRESS, 100);
        updateEnded = true;

        printValue(cmd);
        mDeviceController.write("revogi_pre_post_update", cmd);
    }

    /**
     * Handshake stage flags. onChange tests them in this order, and each reply moves one stage
     * forward.
     */
    private boolean updateEnded = false;
    private boolean launchSync = false;
    private boolean launchFlushCmd = false;
    private boolean launchStartUpdate = false;
    private boolean canStartUpdate = false;
    @Override
    public void onChange(DeviceController device, String property, Object... values) {

        if(launchSync) {
            printValue((byte[]) values[0]);

            launchSync = false;
            launchFlushCmd = true;
            Log.e(this, "Launching flush command");

            // The flush command differs from the start command below only in byte 4 and its
            // checksum byte.
            mDeviceController.write("revogi_pre_post_update", new byte[]{0x0F, 0x06, (byte)0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xFF, (byte)0xFF});
        } else if(launchFlushCmd) {
            printValue((byte[]) values[0]);

            launchFlushCmd = false;
            mCountDownTimer.cancel();
            Log.e(this, "Launch start command");
            launchStartUpdate = true;

            mDeviceController.write("revogi_pre_post_update", new byte[]{0x0F, 0x06, (byte)0xFF, 0x00, 0x01, 0x00, 0x00, 0x01, (byte)0xFF, (byte)0xFF});
        } else if(launchStartUpdate) {
            printValue((byte[]) values[0]);

            launchStartUpdate = false;
            canStartUpdate = true;
            // Sends the first packet directly; each later packet follows from the onWrite callback
            // of the previous write.
            onWrite(null, null);
        } else if(updateEnded) {
            printValue((byte[]) values[0]);
            ((RevogiSmartPlugController)mDeviceController).isUpdate = false;
            // The closing reply takes the controller out of update mode.
            notify(PROGRESS_COMPLETED);
        }

    }

    /**
     * Formats each byte as hex without leading zeros, so 0x0F prints as f, and returns the logged
     * text.
     */
    private String printValue(byte[] value)
    {
        String mess = "";
        for(byte b : value)
            mess += String.format("%x", b) + " ";

        Log.e(this, " - Getting command : %s", mess);
        return mess;
    }
}
