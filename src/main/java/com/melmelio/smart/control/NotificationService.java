/*
 * Blinks lights to signal an incoming call or SMS. Each start tears down any earlier run, reads
 * type, count and delay from the intent, and runs a BLE and gateway scan that restarts whenever it
 * finishes. Each newly found device whose database row enables the matching notification gets a
 * controller, which is connected and whose power, light mode and brightness are read into a
 * DeviceInfo. The Runnable toggles those lights every delay until the count reaches zero, then
 * stops the service. onDestroy writes the saved values back and disconnects one delay later.
 */
package com.melmelio.smart.control;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationService extends DeviceListenerService implements DeviceScanner.OnScanListener, Runnable {

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_COUNT = "count";

    public static final String EXTRA_DELAY = "delay";
    public static final int TYPE_INCOMING_CALL = 1;
    public static final int TYPE_INCOMING_SMS = 2;
    private final Handler mHandler = new Handler();
    private DeviceScanner mScanner;
    /**
     * Maps each opened controller to the state captured before blinking; its keys drive blinking,
     * restoring and the duplicate check.
     */
    private HashMap<DeviceController, DeviceInfo> mControllers;

    private HomeDbHelper mHelper;

    /**
     * mType picks the database column that gates a device, mCount is the number of toggles left,
     * and mDelay is the milliseconds between toggles.
     */
    private int mType;
    private int mCount;
    private int mDelay;

    @Override
    public void onCreate() {
        super.onCreate();

        mHelper = new HomeDbHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start cancels pending blink steps and releases the earlier run's controllers
        // before the map is replaced, so old controllers stop listening; the blink count starts
        // over.
        if (mScanner != null && mControllers != null) {
            mHandler.removeCallbacksAndMessages(null);
            for (DeviceController controller : mControllers.keySet()) {
                controller.unregisterDeviceListener(this);
                controller.disconnect();
            }
            mScanner.unregisterOnScanListener(this);
        }

        // With a null intent the previous values are kept; on a new instance they are all zero, so
        // the first run call stops the service.
        if (intent != null) {
            mType = intent.getIntExtra(EXTRA_TYPE, TYPE_INCOMING_SMS);
            // The defaults give 10 toggles 500 ms apart, about five seconds of blinking.
            mCount = intent.getIntExtra(EXTRA_COUNT, 10); // 10 times
            mDelay = intent.getIntExtra(EXTRA_DELAY, 500); // 500 ms
        }

        mScanner = DeviceScanner.getInstance();
        mControllers = new HashMap<DeviceController, DeviceInfo>();

        // Auto-connect stays off until onDestroy turns it back on.
        DeviceManager.getInstance().disableAutoConnect();
        mScanner.registerOnScanListener(this);
        mScanner.startScan(new ArrayList<String>() {
            {
                add("BLE_SCANNER");
                add("GATEWARE_SCANNER");
            }
        });
        // The first toggle waits one delay, giving connected devices time to report their state.
        mHandler.postDelayed(this, mDelay);

        // Gateway devices the scanner already holds go through the same onScan path, without
        // waiting for a scan callback.
        checkOnGatewareLightAdded();

        return super.onStartCommand(intent, flags, startId);
    }

    private void checkOnGatewareLightAdded() {
        List<Device> devices = mScanner.getGatewareDevicesConverted();

        for (Device device : devices) {
            onScan(mScanner, device);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mHandler.removeCallbacksAndMessages(null);
        for (final DeviceController controller : mControllers.keySet()) {
            DeviceInfo info = mControllers.get(controller);

            // Restore the state read before blinking
            if (!(controller instanceof TelinkMeshController) && info != null && info.brightness != -1) {
                // Mode 0 is white and 1 is color; any other mode restores no brightness.
                if (info.lightMode == 0) {
                    controller.write("white_brightness", info.brightness);
                } else if (info.lightMode == 1) {
                    controller.write("color_brightness", info.brightness);
                }
            }

            // Power is written after brightness, so a light that was off ends up off again.
            if (info != null && info.powerState != -1) {
                controller.write("power_state", info.powerState);
            }
            // Disconnecting is deferred by one delay, which leaves time for the restoring writes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    controller.unregisterDeviceListener(NotificationService.this);
                    controller.disconnect();
                }
            }, mDelay);
        }
        mScanner.unregisterOnScanListener(this);
        mHelper.close();

        DeviceManager.getInstance().enableAutoConnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
        // Restarting the scan keeps picking up devices for as long as the service runs.
        mScanner.startScan(new ArrayList<String>() {
            {
                add("BLE_SCANNER");
                add("GATEWARE_SCANNER");
            }
        });
    }

    @Override
    public void onScan(DeviceScanner scanner, final Device device) {
        // contains stops a second controller opening for the same device; isEnabled checks the
        // database flag for the current type.
        if (!contains(device) && isEnabled(device)) {

            final DeviceController controller;
            // Gateway devices reuse the manager's controller; the others open their own.
            if (DeviceUtils.isGatewareDevice(device)) {
                controller = DeviceManager.getInstance().getController(device, false);
            } else {
                controller = device.openController();
            }
            mControllers.put(controller, new DeviceInfo());
            controller.registerDeviceListener(this);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    controller.connect();
                }
            });
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        // Mesh controllers blink by power, so only power is read; for the others the light-mode
        // reply then triggers the matching brightness read.
        controller.read("power_state");
        if (!(controller instanceof TelinkMeshController)) {
            controller.read("light_mode");
        }
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... params) {
        // Each value is kept only when its field is still -1, so values reported during blinking
        // never replace the state to restore.
        if ("power_state".equals(property)) {
            int powerState = (Integer) params[0];
            DeviceInfo info = mControllers.get(controller);

            if (info != null && info.powerState == -1) {
                info.powerState = powerState;
            }
        } else if ("light_mode".equals(property)) {
            int lightMode = (Integer) params[0];
            DeviceInfo info = mControllers.get(controller);

            if (info != null && info.lightMode == -1) {
                info.lightMode = lightMode;
                if (lightMode == 0) {
                    controller.read("white_brightness");
                } else if (lightMode == 1) {
                    controller.read("color_brightness");
                }
            }
        } else if ("white_brightness".equals(property)) {
            DeviceInfo info = mControllers.get(controller);

            if (info != null) {
                // A white brightness reply also marks the light as white mode.
                info.lightMode = 0;
                if (info.brightness == -1) {
                    info.brightness = (Integer) params[0];
                }
            }
        } else if ("color_brightness".equals(property)) {
            DeviceInfo info = mControllers.get(controller);

            if (info != null && info.brightness == -1) {
                info.brightness = (Integer) params[0];
            }
        }
    }

    @Override
    public void run() {
        // Parity sets the level: with count 10 the write is 0, with 9 it is 100, and so on until
        // count 1 writes 100; at count 0 the service stops.
        if (mCount > 0) {

            for (DeviceController controller : mControllers.keySet()) {
                DeviceInfo info = mControllers.get(controller);

                // A controller whose needed state has not been read yet is skipped for this step.
                if (controller instanceof TelinkMeshController) {
                    if (info != null && info.powerState != -1) {
                        controller.write("power_state", mCount % 2 == 0 ? 0 : 1);
                    }
                } else {
                    if (info != null && info.brightness != -1) {
                        if (info.lightMode == 0) {
                            controller.write("white_brightness", mCount % 2 == 0 ? 0 : 100);
                        } else if (info.lightMode == 1) {
                            controller.write("color_brightness", mCount % 2 == 0 ? 0 : 100);
                        }
                    }
                }
            }
            mCount--;
            mHandler.postDelayed(this, mDelay);
        } else {
            stopSelf();
        }
    }

    /**
     * A linear search that matches each controller's device against the given one.
     */
    private boolean contains(Device device) {
        for (DeviceController controller : mControllers.keySet()) {
            if (device.equals(controller.getDevice())) {
                return true;
            }
        }
        return false;
    }

    private boolean isEnabled(Device device) {
        String[] projection = {};
        // Any type other than incoming call checks the incomingSms column; the uuid is passed as
        // the LIKE pattern.
        String selection = "uuid LIKE ? AND " + (mType == TYPE_INCOMING_CALL ? "incomingCall" : "incomingSms") + " != 0";
        String[] selectionArgs = {device.uuid};
        Cursor cursor = mHelper.query("devices", projection, selection, selectionArgs, null);
        // The device is enabled only if at least one matching row exists.
        boolean enable = cursor.moveToFirst();
        cursor.close();
        return enable;
    }

    /**
     * -1 means not read yet; blinking and restoring skip any field still at -1.
     */
    private class DeviceInfo {
        int powerState = -1;
        int lightMode = -1;
        int brightness = -1;
    }
}
