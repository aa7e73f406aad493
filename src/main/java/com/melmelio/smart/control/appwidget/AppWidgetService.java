/*
 * Switches devices chosen for an app widget on or off. Each start request turns off the manager's
 * auto-connect, reads the widget id and target power state, rewrites that state to controllers
 * already collected, and runs a BLE and gateway scan that is stopped 15 seconds after the latest
 * request. Devices found in the scan that are listed in the widget's saved set are connected, and
 * power_state is written once they connect, or through an already connected mesh entry point. Two
 * seconds after the scanner reports the scan finished, the service stops itself. On destroy it
 * disconnects its controllers, resets the manager and turns auto-connect back on.
 */
package com.melmelio.smart.control.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceListenerService;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppWidgetService extends DeviceListenerService implements DeviceScanner.OnScanListener {

    public static final String EXTRA_POWER_STATE = "power_state";
    /**
     * Milliseconds between the latest start request and stopping the scan. The timer is reset on
     * every request, so repeated taps extend the scan.
     */
    private static final long SCAN_DELAY = 15000;
    /**
     * Grace period, in milliseconds, between the end of the scan and stopSelf, which leaves time
     * for pending writes.
     */
    private static final long WRITE_DELAY = 2000;
    private final Handler mHandler = new Handler();
    private DeviceScanner mScanner;
    private int mAppWidgetId;
    /**
     * Defaults to 1 when the intent has no power_state extra. A null intent keeps the values from
     * the previous request.
     */
    private int mPowerState;
    /**
     * Stays null until the first onStartCommand creates it. onScan, contains and onDestroy all
     * rely on that having happened.
     */
    private ArrayList<DeviceController> mControllers;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Disable the auto connect feature if there is no scan in progress
        if(mScanner == null || !mScanner.isScanning()){
            DeviceManager.getInstance().disableAutoConnect();
        }

        if (intent != null) {
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            mPowerState = intent.getIntExtra(EXTRA_POWER_STATE, 1);
        }

        if (mControllers != null) {
            for (DeviceController controller : mControllers) {
                // For example, a TelinkMeshController with mesh enabled gets writeMesh false and
                // writeGroup true. It is written through the manager's controller for its device,
                // even if it is not connected itself.
                final boolean writeMesh = !(controller instanceof TelinkMeshController) || !DeviceManager.getInstance().isMeshEnabled();
                final boolean writeGroup = controller instanceof TelinkMeshController &&  DeviceManager.getInstance().isMeshEnabled();
                if (controller.isConnected() && isEnabled(controller.getDevice()) && writeMesh) {
                    controller.write("power_state", mPowerState);
                }else
                if (isEnabled(controller.getDevice()) && writeGroup) {
                    DeviceManager.getInstance().getController(controller.getDevice(),false).write("power_state", mPowerState);
                }
            }
        } else {
            mControllers = new ArrayList<>();
        }

        // A scan already running is left alone, so only one scan session is active at a time.
        if(mScanner == null || !mScanner.isScanning()){
            mScanner = DeviceScanner.getInstance();
            mScanner.registerOnScanListener(this);
            mScanner.startScan(new ArrayList<String>() {{
                add("BLE_SCANNER");
                add("GATEWARE_SCANNER");
            }});
        }

        // Also cancels a pending stopSelf posted by onScanFinished, so a new request keeps the
        // service alive for a fresh scan window.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanner.stopScan(new ArrayList<String>() {{
                    add("BLE_SCANNER");
                    add("GATEWARE_SCANNER");
                }});
            }
        }, SCAN_DELAY);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (DeviceController controller : mControllers) {
            if (controller.isConnecting() || controller.isConnected()) {
                controller.unregisterDeviceListener(this);
                controller.disconnect();
            }
        }

        // Reset comes before auto-connect is re-enabled, so auto-connect starts from a cleared
        // manager.
        DeviceManager.getInstance().reset();

        //enable the auto connect again
        DeviceManager.getInstance().enableAutoConnect();
        mHandler.removeCallbacksAndMessages(null);
        mScanner.unregisterOnScanListener(this);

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
        // Stopping is delayed rather than immediate, so writes issued in the last callbacks can
        // complete.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, WRITE_DELAY);
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {

        // Skips devices already tracked or not selected for this widget, so each device is
        // connected at most once per service run.
        if (!contains(device) && isEnabled(device)) {
            final DeviceController controller = DeviceManager.getInstance().getController(device, false);
            if (!controller.isConnected() && !controller.isConnecting()) {
                // Mesh devices share one entry point. If that entry point is connected, the write
                // goes through it without a new connection. If there is no entry point, this
                // controller connects and becomes it. If an entry point exists but is still
                // connecting, the device is only recorded and gets written in onConnected.
                if(DeviceManager.getInstance().isMeshEnabled() && DeviceUtils.isMeshDevice(device)){
                     if(DeviceManager.getInstance().isMeshEnabled() && DeviceUtils.isMeshDevice(device)){
                        mControllers.add(controller);
                         TelinkMeshController entryPoint = DeviceManager.getInstance().getConnectedController();
                         if(entryPoint != null &&entryPoint.isConnected()){
                             DeviceManager.getInstance().getController(device,false).write("power_state", mPowerState);
                         }else
                         if(entryPoint == null) {
                             controller.registerDeviceListener(this);
                             controller.connect();
                             DeviceManager.getInstance().setConnectedController((TelinkMeshController)controller);
                         }
                    }
                }else {
                    mControllers.add(controller);
                    controller.registerDeviceListener(this);
                    controller.connect();
                }
            }
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        if (isEnabled(controller.getDevice())) {
            // When the mesh entry point connects, every mesh controller collected so far receives
            // the current power state.
            if(DeviceManager.getInstance().isMeshEnabled() && DeviceUtils.isMeshDevice(controller.getDevice())){
                for (DeviceController meshController :mControllers ) {
                    if(meshController instanceof  TelinkMeshController)
                        DeviceManager.getInstance().getController(meshController.getDevice(),false).write("power_state", mPowerState);
                }
            }else {
                controller.write("power_state", mPowerState);
            }
        }
    }

    private boolean contains(Device device) {
        boolean contains = false;
        for (DeviceController controller : mControllers) {
            if (device.equals(controller.getDevice())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Reads the widget's saved UUID set from preferences under the key "<widgetId>_devices", for
     * example "7_devices" for widget 7. It returns false when the widget id is invalid or the UUID
     * is absent.
     */
    private boolean isEnabled(Device device) {
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            SharedPreferences preferences = getSharedPreferences(AppWidgetActivity.PREFS_NAME, 0);
            Set<String> enabled = preferences.getStringSet(String.format(Locale.getDefault(), "%d_devices", mAppWidgetId), new HashSet<String>());
            for (String uuid : enabled) {
                if (uuid.equals(device.uuid)) {
                    return true;
                }
            }
        }
        return false;
    }
}
