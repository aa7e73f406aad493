/*
 * Singleton that fronts named scanners and republishes their results to OnScanListeners. A BLE
 * scanner is always present, and a gateway-backed scanner is added when a config check passes. The
 * named start and stop methods track running scanners in mCurrentScanners, which drives isScanning
 * and decides when onScanFinished is sent. Found devices arrive through onScan and are posted to
 * every listener, each dispatch iterating over a copy of the listener list. The inherited
 * startScan, stopScan and setKeepScanning do nothing, and callers use the named methods instead.
 */
package com.melmelio.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.melmelio.core.bluetooth.AwoXGattManager;
import com.melmelio.core.bluetooth.BluetoothScanner;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareScannerAbstract;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.Scanner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DeviceScanner implements Scanner<Device> {

    /**
     * Created lazily in getInstance, which first initialises DeviceManager.
     */
    private static DeviceScanner sInstance;

    private GatewareScannerAbstract mGatewareScanner;

    private ArrayList<OnScanListener> mListeners;
    /**
     * Keyed by "BLE_SCANNER" and "GATEWARE_SCANNER".
     */
    private Map<String, Scanner> mScanners;
    /**
     * Names this class started and has not stopped, not the scanners' own running state.
     */
    private HashSet<String> mCurrentScanners = new HashSet<>();
    /**
     * A Handler built with no looper argument binds to the constructing thread, so the first
     * getInstance caller must be on a thread with a Looper.
     */
    private final Handler mHandler = new Handler();

    private DeviceScanner() {
        final Context mContext = SingletonApplication.INSTANCE.getApplicationContext();

        mListeners = new ArrayList<OnScanListener>();
        mScanners = new HashMap<String, Scanner>();
        // Each device found by BLE is fed into this.onScan, so listeners get it.
        mScanners.put("BLE_SCANNER", new BluetoothScanner(mContext) {
            @Override
            public void onScan(Device device) {
                DeviceScanner.this.onScan(device);
            }
        });
        // The field is always null at this point, so only the config check decides whether a
        // gateway scanner exists.
        if (mGatewareScanner == null && ConfigHelper.isAwoX()) {
            mGatewareScanner = new GatewareScanner(mContext, null, this);
            mScanners.put("GATEWARE_SCANNER", mGatewareScanner);
        }
    }

    public synchronized static DeviceScanner getInstance() {
        if (sInstance == null) {
            DeviceManager.getInstance().init();
            sInstance = new DeviceScanner();
        }

        return sInstance;
    }

    @Override
    public boolean startScan() {
        return false;
    }

    @Override
    public boolean stopScan() {
        return false;
    }

    @Override
    public void setKeepScanning(boolean keepScanning) {
        //Nothing
    }

    public boolean isGatewareEnvironmentCompatible(String appEnvironment) {
        // Compatible only when both the cloud and the MQTT environment strings equal
        // appEnvironment. Callable only when the gateway scanner exists.
        boolean result = mGatewareScanner.getL4HCloudEnvironment().equals(appEnvironment);
        if (result) {
            String mqttEnvironment = mGatewareScanner.getL4HMQTTEnvironment();
            boolean resultMqttLighty = mqttEnvironment.equals(appEnvironment);
            if (!resultMqttLighty) {
                result = false;
                Log.e(getClass().getName(), "isGatewareEnvironmentCompatible() ? NO : MQTTEnv = " + mGatewareScanner.getL4HMQTTEnvironment() + " appEnv = " + appEnvironment);
            }
        } else {
            Log.e(getClass().getName(), "isGatewareEnvironmentCompatible() ? NO : L4HCloudEnv = " + mGatewareScanner.getL4HCloudEnvironment() + " appEnv = " + appEnvironment);
        }
        return result;
    }

    public void registerOnScanListener(OnScanListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterOnScanListener(OnScanListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Keep-scanning is set before starting. Only the BLE start posts onScanStarted, and a gateway
     * start sends no start event.
     */
    public synchronized void startBLEScan() {
        Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner != null) {
            scanner.setKeepScanning(true);
            mCurrentScanners.add("BLE_SCANNER");
            scanner.startScan();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnScanListener listener : new ArrayList<OnScanListener>(mListeners)) {
                        listener.onScanStarted(DeviceScanner.this);
                    }
                }
            });
        }
    }

    public synchronized void startGatewareScan() {
        Scanner scanner = mScanners.get("GATEWARE_SCANNER");
        if (scanner != null) {
            mCurrentScanners.add("GATEWARE_SCANNER");
            scanner.startScan();
        }
    }

    public synchronized void stopBLEScan() {
        Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner != null) {
            mCurrentScanners.remove("BLE_SCANNER");
            scanner.stopScan();
        }
    }

    /**
     * Does not stop now but lets the scanner end at its next stop, while the name leaves the set
     * at once, so isScanning can be false while BLE still runs.
     */
    public synchronized void stopBLEScanAfterNextStop() {
        Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner != null) {
            mCurrentScanners.remove("BLE_SCANNER");
            scanner.setKeepScanning(false);
        }
    }

    public synchronized void stopGatewareScan() {
        Scanner scanner = mScanners.get("GATEWARE_SCANNER");
        if (scanner != null) {
            mCurrentScanners.remove("GATEWARE_SCANNER");
            scanner.stopScan();
        }
    }

    /**
     * Stops every scanner, including ones this class never started, and always posts
     * onScanFinished.
     */
    public synchronized void stopScanAll() {
        for (Scanner scanner : mScanners.values()) {
            scanner.stopScan();
        }
        mCurrentScanners.clear();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnScanListener listener : new ArrayList<OnScanListener>(mListeners)) {
                    listener.onScanFinished(DeviceScanner.this);
                }
            }
        });
    }

    public synchronized void stopBLEScanThenConnect(final AwoXGattManager bluetoothGattManager, final BluetoothDevice mBluetoothDevice) {
        Scanner scanner = mScanners.get("BLE_SCANNER");

        if (scanner != null) {
            // The stop and the connect share one posted runnable, so the connect always follows
            // the stop. A failed connect closes that device's GATT. mCurrentScanners is untouched,
            // so isCurrentBLEScanner stays true for restoreBLEScanAfterConnect.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ((Scanner) mScanners.get("BLE_SCANNER")).stopScan();
                    } catch (NullPointerException npe) {
                        FirebaseCrashlytics.getInstance().recordException(new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NPE_CAUGHT_IN_STOPSCAN"));
                        npe.printStackTrace();
                    }

                    // Connection to DeviceController
                    if (!bluetoothGattManager.connect(mBluetoothDevice)) {
                        Log.e(getClass().getName(), "stopBLEScanThenConnect()  bluetoothGattManager.connect() returned false => possible DeadObjectException : " + mBluetoothDevice);
                        bluetoothGattManager.close(mBluetoothDevice);
                    }
                }
            });
        }
    }

    public boolean isCurrentBLEScanner(){
        return !mCurrentScanners.isEmpty() && mCurrentScanners.contains("BLE_SCANNER");
    }

    /**
     * Restarts BLE without touching keep-scanning or notifying listeners, and requires the BLE
     * scanner to exist.
     */
    public synchronized void restoreBLEScanAfterConnect() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ((Scanner) mScanners.get("BLE_SCANNER")).startScan();
            }
        });
    }

    @Override
    public void onScan(final Device device) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (OnScanListener listener : new ArrayList<OnScanListener>(mListeners)) {
                    listener.onScan(DeviceScanner.this, device);
                }
            }
        });
    }

    /**
     * Same as startBLEScan, including the onScanStarted event.
     */
    public void restartBLEScan() {
        startBLEScan();
    }

    /**
     * Starts the named scanners ("BLE_SCANNER", "GATEWARE_SCANNER").
     */
    public synchronized void startScan(List<String> scannerNames) {
        if (scannerNames.contains("BLE_SCANNER")) {
            startBLEScan();
        }
        if (scannerNames.contains("GATEWARE_SCANNER")) {
            startGatewareScan();
        }
    }

    /**
     * Stops the named scanners; listeners get onScanFinished once no scanner is left running.
     */
    public synchronized void stopScan(List<String> scannerNames) {
        stopScanners(scannerNames);
        // onScanFinished is sent only when nothing tracked is left; stopping BLE while the gateway
        // runs sends nothing.
        if (mCurrentScanners.isEmpty()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnScanListener listener : new ArrayList<OnScanListener>(mListeners)) {
                        listener.onScanFinished(DeviceScanner.this);
                    }
                }
            });
        }
    }

    /**
     * Stops then starts again the named scanners, e.g. once Bluetooth is back on.
     */
    public synchronized void resetScan(List<String> scannerNames) {
        // No onScanFinished is sent between the stop and the start, but restarting BLE posts
        // onScanStarted.
        stopScanners(scannerNames);
        startScan(scannerNames);
    }

    private void stopScanners(List<String> scannerNames) {
        if (scannerNames.contains("BLE_SCANNER")) {
            stopBLEScan();
        }
        if (scannerNames.contains("GATEWARE_SCANNER")) {
            stopGatewareScan();
        }
    }

    public boolean isScanning() {
        return !mCurrentScanners.isEmpty();
    }

    public List<Device> getGatewareDevicesConverted() {
        List<Device> result = new ArrayList<>();
        if (mGatewareScanner != null) {
            for (IGWDevice device : mGatewareScanner.getDevices().values()) {
                Device gatewareDevice = Device.getGatewareDevice(device);
                // Gateway devices that do not convert are skipped.
                if (gatewareDevice != null) {
                    result.add(gatewareDevice);
                }
            }
        }
        return result;
    }

    public IGWDevice getGatewareDevicesByKey(String uuid) {
        IGWDevice result = null;
        // Matches after removing every "provider_" occurrence from the id, and the first match
        // wins. Returns null if none match, and requires the gateway scanner.
        for (IGWDevice device : mGatewareScanner.getDevices().values()) {
            String temp = device.getID().replace(device.getProvider() + "_", "");
            if (temp.equals(uuid)) {
                result = device;
                break;
            }
        }
        return result;
    }

    public void unlinkBridgeAndShutdown() {
        if (mGatewareScanner != null) {
            mGatewareScanner.unlinkBridges();
        }
    }

    public static String getRefactorUuid(IGWDevice device) {
        String id = device.getID();
        // The prefix check gates the strip, but replace then removes every occurrence. With
        // provider "p", "p_abc" gives "abc" and "abc" stays unchanged.
        if (id.startsWith(device.getProvider() + "_")) {
            id = id.replace(device.getProvider() + "_", "");
        }
        return id;
    }

    public GatewareScannerAbstract getGatewareScanner() {
        return mGatewareScanner;
    }

    public BluetoothScanner getBleScanner() {
        final Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner instanceof BluetoothScanner) {
            return (BluetoothScanner) scanner;
        }
        // Null when there is no BLE scanner or it has another type.
        return null;
    }

    public String getHomeMeshNetworkName() {

        // The cast is unchecked, so this requires a BLE scanner of that type.
        BluetoothScanner scanner = (BluetoothScanner) mScanners.get("BLE_SCANNER");

        return scanner.getHomeMeshNetworkName();
    }

    public boolean isBluetoothOn() {
        final Scanner scanner = mScanners.get("BLE_SCANNER");
        if (scanner != null) {
            return ((BluetoothScanner) scanner).isBluetoothOn();
        } else {
            // Reports off when no BLE scanner exists.
            return false;
        }
    }

    public void resetL4HConnexion() {
        if (mGatewareScanner != null) {
            mGatewareScanner.resetL4HConnexion();
        }
    }

    public boolean isL4HCloudConnected() {
        boolean result = false;
        if (mGatewareScanner != null) {
            result = mGatewareScanner.isL4HCloudConnected();
        }
        return result;
    }

    public interface OnScanListener {
        void onScanStarted(DeviceScanner caller);

        void onScan(DeviceScanner caller, Device device);

        void onScanFinished(DeviceScanner caller);
    }
}
