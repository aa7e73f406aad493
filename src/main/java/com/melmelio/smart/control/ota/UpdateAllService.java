/*
 * Updates a list of devices one after another by starting the matching OTA service for each device
 * and waiting for its broadcasts. startNextUpdate picks the next scanned device, chooses a service
 * by device type and passes it the device and a firmware resource id. When the receiver gets a
 * completed or aborted state, it waits 2 s and calls startNextUpdate again on the main thread. The
 * start and end of the whole run are broadcast on FILTER under NOTIF_PROGRESS, and onDestroy stops
 * the child service and any pending step.
 */
package com.melmelio.smart.control.ota;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateAllService extends Service {

    public final static String FILTER = UpdateAllService.class.getName();

    public static final String EXTRA_DEVICES = "DEVICES";

    public static final String NOTIF_PROGRESS = "PROGRESS";

    public static final String PROGRESS_STARTED = "PROGRESS_STARTED";

    public static final String PROGRESS_FINISHED = "PROGRESS_FINISHED";

    private List<Device> mDevices;

    /**
     * Index in mDevices where the next search for a device begins.
     */
    private int mCount;

    /**
     * Intent of the child service now running, kept so it can be stopped before the next device or
     * on destroy.
     */
    private Intent mService;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Timer mTimer = new Timer();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent intent1 = new Intent(FILTER);
        intent1.putExtra(NOTIF_PROGRESS, PROGRESS_STARTED);
        sendBroadcast(intent1);

        // The same receiver handles progress broadcasts from all three OTA services.
        registerReceiver(mOTAEventsReceiver, new IntentFilter(MeshOTAService.FILTER));
        registerReceiver(mOTAEventsReceiver, new IntentFilter(RevogiOTAService.FILTER));
        registerReceiver(mOTAEventsReceiver, new IntentFilter(ZigBeeMeshOTAService.FILTER));

        mCount = 0;
        mDevices = (List<Device>) intent.getSerializableExtra(EXTRA_DEVICES);
        startNextUpdate();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mOTAEventsReceiver);
        mTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);

        if (mService != null) {
            stopService(mService);
        }
    }

    private BroadcastReceiver mOTAEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("STATE", 0);
            // Only the two end states move on to the next device, and they are matched against
            // RevogiOTAService's values for every service.
            if (progress == RevogiOTAService.PROGRESS_COMPLETED || progress == RevogiOTAService.PROGRESS_ABORTED) {
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startNextUpdate();
                            }
                        });
                    }
                };
                // The 2 s pause runs on a Timer thread, which then starts the next update on the
                // main thread.
                mTimer.schedule(timerTask, 2000);
            }
        }
    };

    /**
     * Stops the previous child service before choosing the next device.
     */
    private void startNextUpdate() {
        if (mService != null) {
            stopService(mService);
        }
        // When no scanned device remains, the run is reported as finished and the service stops
        // itself.
        Device device = getNextAvailableDevice();
        if (device == null) {
            Intent intent1 = new Intent(FILTER);
            intent1.putExtra(NOTIF_PROGRESS, PROGRESS_FINISHED);
            sendBroadcast(intent1);
            stopSelf();
        } else {
            if (device.isZigbeeMesh()) {
                mService = new Intent(this, ZigBeeMeshOTAService.class);
            } else if (device.isMesh()) {
                mService = new Intent(this, MeshOTAService.class);
            } else if (DeviceUtils.isPlugLegacy(device.modelName)) {
                mService = new Intent(this, RevogiOTAService.class);
            } else {
                // Devices of no supported type are skipped.
                mService = null;
                mCount++;
                startNextUpdate();
                return;
            }
            FirmwareInfoRawResource firmwareInfoRawResource = FirmwareInfoRawResource.get(this, device);
            mService.putExtra(RevogiOTAService.EXTRA_DEVICE, device);
            // Every service type gets its extras under RevogiOTAService's keys, with -1 when no
            // firmware resource is found.
            mService.putExtra(RevogiOTAService.EXTRA_FILE_RES_ID, firmwareInfoRawResource != null ? firmwareInfoRawResource.resId : -1);
            startService(mService);
            // Moves past this device: with A unscanned and B and C scanned, the first call starts
            // B (mCount 1 to 2) and the next one starts C.
            mCount++;
        }
    }

    /**
     * Returns the first scanned device at or after mCount and sets mCount to its index; unscanned
     * devices are passed over, and null means none remain.
     */
    private Device getNextAvailableDevice() {
        Device device = null;
        for (int i = mCount; i < mDevices.size(); i++) {
            device = mDevices.get(i);
            if (device.isScanned()) {
                mCount = i;
                break;
            }
            device = null;
        }
        return device;
    }

}
