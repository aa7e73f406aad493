/*
 * Background job that applies one widget's on or off request to the devices saved for that widget.
 * onHandleWork reads the widget id and power state and loads that widget's device UUID set and
 * scan flags. It writes the state at once to devices whose controllers are already reachable, then
 * registers as scan listener, starts the gateware and/or BLE scan, and blocks for SCAN_DURATION
 * while results arrive in onScan. Devices that first need a connection get their write in
 * onConnected. Every controller used is kept in deviceToControllerMap, which onDestroy walks to
 * disconnect them before turning auto-connect back on.
 */
package com.melmelio.smart.control.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.PowerStatePreferences;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppWidgetJobService extends JobIntentService implements DeviceScanner.OnScanListener, DeviceController.DeviceListener {

    /**
     * JobIntentService needs the same job id on every enqueueWork call for this class.
     */
    static final int JOB_ID = 1002; // Must be unique for the application

    private static final long SCAN_DURATION = 10 * 1000; // 10s

    /**
     * Must equal AppWidget.EXTRA_POWER_STATE, since AppWidget's intents fill this extra.
     */
    public static final String EXTRA_POWER_STATE = "power_state";

    private int mAppWidgetId;
    private DeviceScanner mScanner;
    private int mPowerState;
    /**
     * Controllers touched during the job, keyed by device; onScan uses it to handle each device
     * only once, and onDestroy disconnects what it holds.
     */
    private HashMap<Device, DeviceController> deviceToControllerMap = new HashMap<>();

    /**
     * The Handler is created while the service is constructed, so its callbacks run on that
     * thread's looper, not on the worker thread that runs onHandleWork.
     */
    private final Handler mHandler = new Handler();
    SharedPreferences preferences;
    /**
     * UUIDs saved for the current widget, which isControllableFromWidget matches against.
     */
    Set<String> deviceUUIDsInWidget;

    boolean runBLEScan;
    boolean runGatewareScan;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AppWidgetJobService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Drops any stop callback left by earlier work, so it cannot end this job's scans early.
        mHandler.removeCallbacksAndMessages(null);

        if (intent != null) {
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            // A missing state defaults to 1, the "on" request.
            mPowerState = intent.getIntExtra(EXTRA_POWER_STATE, 1);
        }

        preferences = getSharedPreferences(AppWidgetActivity.PREFS_NAME, MODE_PRIVATE);

        deviceUUIDsInWidget = preferences.getStringSet(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_DEVICES, mAppWidgetId), new HashSet<String>());
        // Both flags default to true for a widget that was never saved, so both scans run.
        runBLEScan = preferences.getBoolean(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_RUN_BLE_SCAN, mAppWidgetId), true);
        runGatewareScan = preferences.getBoolean(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_RUN_GATEWARE_SCAN, mAppWidgetId), true);

        // Auto-connect is turned off only while mScanner is still unset, that is, on this
        // instance's first work item; onDestroy turns it back on.
        if (mScanner == null) {
            DeviceManager.getInstance().disableAutoConnect();
        }

        // Collect the controllers of the wifi-connected gateware devices
        for (Device device : DeviceScanner.getInstance().getGatewareDevicesConverted()) {
            // First pass: it keeps only gateware devices that belong to this widget and are Wi-Fi
            // devices whose controller reports a Wi-Fi connection. The cast assumes that such a
            // controller implements GatewareControllerInterface.
            if(!isControllableFromWidget(device)) continue;

            DeviceController controller = DeviceManager.getInstance().getController(device, false);
            if (device.isWifiDevice() && ((GatewareControllerInterface) controller).isWifiConnected()) {
                deviceToControllerMap.put(device, controller);
            }
        }

        for (DeviceController controller : deviceToControllerMap.values()) {
            if(!isControllableFromWidget(controller.getDevice())) {
                Log.e(this.getClass().getName(), "Device is not controllable from widget " + controller.getDevice());
                continue;
            }
            // Both flags are true exactly when this is a TelinkMeshController and mesh is enabled.
            // Such a controller therefore skips the direct write, even when connected, and goes to
            // the branch that writes through DeviceManager's controller.
            boolean isMeshController = controller instanceof TelinkMeshController;
            boolean shouldSkipTelinkController = isMeshController && DeviceManager.getInstance().isMeshEnabled();
            boolean shouldProcessTelinkController = isMeshController && DeviceManager.getInstance().isMeshEnabled();

            // A Bluefi mesh device is written through the mesh when linked by mesh, or connects
            // first when only found by scan; otherwise it is sent over Wi-Fi. Bluefi devices
            // without a mesh controller always go over Wi-Fi.
            if (controller.getDevice().isBluefiDevice()) {
                TelinkMeshController telinkController = DeviceManager.getInstance().getMeshController(controller.getDevice());

                if(telinkController != null && OtaUtils.isMeshDevice(controller.getDevice())) {
                    if (telinkController.getDevice().getLinkedByMesh()) {
                        telinkController.write("power_state", mPowerState);
                    }
                    else if(telinkController.getDevice().getLinkedByScan()) {
                        telinkController.registerDeviceListener(this);
                        telinkController.connect();
                    }
                    else {// gateware device
                        ((BluefiController) controller).handlePropertyUpdateViaWifi("power_state", mPowerState);
                    }
                }
                else {
                    ((BluefiController) controller).handlePropertyUpdateViaWifi("power_state", mPowerState);
                }
            } else if (controller.isConnected() && !shouldSkipTelinkController) {
                controller.write("power_state", mPowerState);
            } else if (shouldProcessTelinkController) {
                DeviceManager.getInstance().getController(controller.getDevice(), false).write("power_state", mPowerState);
            } else {
                // When not connected, only a device linked by scan gets a connection attempt, and
                // its write waits for onConnected.
                if(controller.getDevice().getLinkedByScan()) { // linked by scan
                    controller.registerDeviceListener(this);
                    controller.connect();
                }
                else {
                    Log.e(this.getClass().getName(), "Controller found but not used " + controller.getDevice());
                }
            }
        }

        // Logs WidgetPowerOFF for state 0 and WidgetPowerON for any other value.
        if(mPowerState == 0) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            mFirebaseAnalytics.logEvent("WidgetPowerOFF", null);
        }
        else {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
            mFirebaseAnalytics.logEvent("WidgetPowerON", null);
        }

        // The listener is registered after the first pass, so onScan can report devices already
        // written above; its map check skips them.
        mScanner = DeviceScanner.getInstance();
        mScanner.registerOnScanListener(this);

        if(runGatewareScan) {
            mScanner.startGatewareScan();
        }
        if(runBLEScan) {
            mScanner.startBLEScan();
        }

        // The handler stops all scans after SCAN_DURATION while the sleep below keeps onHandleWork
        // from returning. Once it returns and no work is queued, JobIntentService can stop, and
        // onDestroy then disconnects everything.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanner.stopScanAll();
            }
        }, SCAN_DURATION);

        try {
            Thread.sleep(SCAN_DURATION);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // This method is called upon scanning device
    // Put the lights in deviceToControllerMap in order to disconnect them in onDestroy method of this class
    @Override
    public void onScan(DeviceScanner deviceScanner, Device device) {
        // Only devices saved for this widget are handled, and each only on its first report,
        // because the map is checked before anything is written.
        if(!isControllableFromWidget(device)) {
            return;
        }
        if (!deviceToControllerMap.containsKey(device)) {
            DeviceController controller = DeviceManager.getInstance().getController(device, false);
            deviceToControllerMap.put(device, controller);

            if (controller instanceof MeshController) {
                // With Bluetooth off, a mesh device found by the gateware scan is written through
                // its gateware controller. The map then holds that controller, and onDestroy
                // works on it.
                if (!DeviceScanner.getInstance().isBluetoothOn() && controller.getDevice().getIsLinkedByGatewareScan()) {
                    if(((MeshController) controller).getGatewareController() != null) {
                        controller = ((MeshController) controller).getGatewareController();
                        deviceToControllerMap.put(device, controller);
                    }
                    else {
                        Log.e(this.getClass().getName(), "Device linked by gateware but GATEWARECONTROLLER NOT FOUND  device = " + controller.getDevice());

                    }
                }
            }

            // For plain devices, neither mesh nor Bluefi, gateware-controllable ones are written
            // at once; the rest connect first and are written in onConnected.
            if (!OtaUtils.isMeshDevice(device) && !(device instanceof BluefiDevice)) {
                if (device.isGatewareControllable()) {
                    controller.write("power_state", mPowerState);
                }
                else {
                    controller.registerDeviceListener(this);
                    controller.connect();
                }
            }
            else if (device instanceof BluefiDevice) {
                // Reuse the connected mesh connection through a clone bound to the scanned device
                if(DeviceManager.getInstance().isMeshEnabled() && (device.getLinkedByScan() || device.getLinkedByMesh()) && DeviceManager.getInstance().getConnectedController() != null) {
                    TelinkMeshController controllerScan = DeviceManager.getInstance().getConnectedController().clone();
                    controllerScan.setDevice(device);
                    controllerScan.write("power_state", mPowerState);
                } else {
                    // Otherwise a mesh Bluefi device found by scan connects through its mesh
                    // controller, if DeviceManager has one yet, and any other Bluefi device is
                    // sent over Wi-Fi.
                    if(OtaUtils.isMeshDevice(device) && device.getLinkedByScan()) {
                        DeviceController connectedController = DeviceManager.getInstance().getMeshController(device);

                        if(connectedController != null) {
                            connectedController.registerDeviceListener(this);
                            connectedController.connect();
                        }
                        else {
                            Log.e(getClass().getName(), "onScan() mesh controller not found yet");
                        }
                    } else {
                        ((BluefiController) controller).handlePropertyUpdateViaWifi("power_state", mPowerState);
                    }
                }
            }
            else {
                // The remaining case is mesh devices that are not Bluefi. When some controller is
                // connected, the write goes to the device's controller from DeviceManager;
                // otherwise this controller writes if connected, or connects first whatever its
                // type.
                DeviceController connectedController = DeviceManager.getInstance().getConnectedController();

                if (connectedController != null && connectedController.isConnected()) {
                    DeviceManager.getInstance().getController(device, false).write("power_state", mPowerState);
                }
                else {
                    if(controller.isConnected()) {
                        controller.write("power_state", mPowerState);
                    }
                    else {
                        if(controller instanceof GatewareController) {
                            if (controller.isConnected()) {
                                controller.write("power_state", mPowerState);
                            } else {
                                controller.registerDeviceListener(this);
                                controller.connect();
                            }
                        }
                        else {
                            controller.registerDeviceListener(this);
                            controller.connect();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onScanStarted(DeviceScanner deviceScanner) {

    }

    @Override
    public void onScanFinished(DeviceScanner deviceScanner) {

    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onConnected(DeviceController controller) {
        if(isControllableFromWidget(controller.getDevice())) {
            // The state is saved in the PowerStatePreferences file under the device UUID only on
            // the direct-write path, not when the write goes through a mesh controller.
            SharedPreferences preferences = getSharedPreferences(PowerStatePreferences.PREFS_NAME, MODE_PRIVATE);

            if (DeviceManager.getInstance().isMeshEnabled() && OtaUtils.isMeshDevice(controller.getDevice())) {
                // With mesh enabled, a mesh device is written through its mesh controller when one
                // exists, else through the controller that just connected.
                DeviceController telinkController = DeviceManager.getInstance().getMeshController(controller.getDevice());
                (telinkController != null ? telinkController : controller).write("power_state", mPowerState);
            } else {
                controller.write("power_state", mPowerState);

                preferences.edit()
                        .putInt(controller.getDevice().uuid, mPowerState)
                        .apply();
            }
        }
        else {
            Log.e(this.getClass().getName(), "onConnected() Connected to device but not controllable from widget : " + controller.getDevice());
        }
    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {

    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {

    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... values) {

    }

    @Override
    public void onChange(DeviceController controller, String property, Object... values) {

    }

    // Whether the device is one of the devices selected for this widget
    private boolean isControllableFromWidget(Device device) {
        // An invalid widget id matches nothing. Otherwise the device UUID, with every "_telink"
        // removed, must be in the saved set, so "ab_telink" matches a saved "ab".
        boolean isControllableFromWidget = false;
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            String deviceUuid = device.getUUID().replace("_telink", "");
            isControllableFromWidget = deviceUUIDsInWidget.contains(deviceUuid);
        }
        return isControllableFromWidget;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Bluefi mesh devices are released through their mesh controller, which the job may have
        // connected; other controllers are released only while connecting or connected.
        for (DeviceController controller : deviceToControllerMap.values()) {
            if(controller.getDevice().isBluefiDevice() && OtaUtils.isMeshDevice(controller.getDevice())) {
                TelinkMeshController meshController = DeviceManager.getInstance().getMeshController(controller.getDevice());

                if(meshController != null) {
                    meshController.unregisterDeviceListener(this);
                    meshController.disconnect();
                }
                else {
                    Log.e(this.getClass().getName(), "onDestroy() meshController is null for device " + controller.getDevice());
                }
            }
            else {
                if (controller.isConnecting() || controller.isConnected()) {

                    controller.unregisterDeviceListener(this);
                    controller.disconnect();
                }
            }
        }

        // Restores the auto-connect that onHandleWork turned off and cancels any pending scan
        // stop.
        DeviceManager.getInstance().enableAutoConnect();
        mHandler.removeCallbacksAndMessages(null);

        if (mScanner != null) {
            mScanner.unregisterOnScanListener(this);
        }
    }

}
