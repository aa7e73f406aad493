package com.melmelio.core;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkBluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.impl.zigbeeble.StatusNotification;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MathUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Obtained through getInstance. The entry point fields and flags are plain fields read and written
 * from timer threads and callers alike. The two maps are concurrent maps, and several multi-step
 * updates also lock on scannedDeviceToControllerMap so that the check and the insert happen
 * together.
 */
public class DeviceManager {
    private static final String TAG = "DeviceManager";

    /**
     * Extra names for the broadcast intents sent by this class. Receivers take the device from the
     * "DEVICE" extra and the state values from these keys; a key is absent when the matching state
     * was not known or did not apply.
     */
    public static final String KEY_POWER_STATE      = "POWER_STATE";
    public static final String KEY_COLOR            = "COLOR";
    public static final String KEY_COLOR_BRIGHTNESS = "COLOR_BRIGHTNESS";
    public static final String KEY_WHITE_BRIGHTNESS = "WHITE_BRIGHTNESS";
    public static final String KEY_WHITE_TEMPERATURE = "WHITE_TEMPERATURE";
    public static final String KEY_SHUTTER_STATE    = "SHUTTER_STATE";
    public static final String KEY_LIGHT_MODE       = "LIGHT_MODE";
    public static final String KEY_SENSOR_STATE     = "SENSOR_STATE";
    public static final String KEY_ENERGY_OVERLOAD     = "ENERGY_OVERLOAD";

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static DeviceManager sInstance;
    /**
     * Keyed by Device objects, so lookups rely on Device equality. The map instance also serves as
     * the lock for compound updates in addToControllerMap, getController,
     * updateMeshNetworkController and the other synchronized blocks.
     */
    private final ConcurrentHashMap<Device, DeviceController> scannedDeviceToControllerMap = new ConcurrentHashMap<>();
    /**
     * A device is stored under each identifier it was registered with, such as its hardware
     * address and its uuid. A device registered under two keys therefore appears twice when
     * values() is iterated.
     */
    private final ConcurrentHashMap<String, Device> scannedDevices = new ConcurrentHashMap<>();
    /**
     * When false, addToControllerMap skips delayed mesh group writes and
     * updateMeshNetworkController starts no entry point connection; reset turns it off for the
     * duration of its teardown.
     */
    private boolean autoConnectToMesh=true;
    // maintain connection client isMeshEnabled state
    private boolean meshEnabled = true;

    // Ignore the firmware version reported over BLE
    boolean ignoreFirmwareVersionFromBLE = false;
    /**
     * Only read and written through its accessors here.
     */
    boolean doKeepBLEConnexion = false;
    // to avoid trying many time to connect at the same time to a mesh entry point
    private boolean isConnectingToBLEMeshEntryPoint = false;
    /**
     * Counts failed connection tries on mesh devices reported through onFailedConnectionTry; it is
     * never reset here.
     */
    int failedMeshConnectionAttemptsCount = 0;
    /**
     * Only read and written through its accessors here.
     */
    boolean isBridgeWifiBLEOwned = false;
    /**
     * Exposed as the live set through getBridgeWifiDIO1Set and emptied by clearBridgeWifiDIO1Set;
     * this class adds nothing to it.
     */
    Set<Device> bridgeWifiDIO1Set = new HashSet<>();

    /**
     * Only read and written through its accessors here.
     */
    boolean isWifiDeviceSetupRunning = false;
    boolean isDiscoModeRunning = false;

    /**
     * Returns the same instance on every call after the first one creates it.
     */
    public static DeviceManager getInstance(){
        if(sInstance == null){
            sInstance = new DeviceManager();
        }

        return sInstance;
    }

    /**
     * Delay between initBLEMEshEntryPointElector and the election, which leaves time for more scan
     * results to arrive before the best RSSI is chosen.
     */
    public static final int CONNECT_TO_BEST_BLE_ENTRY_POINT_CANDIDATE = 2000;     // in ms
    /**
     * Period of the Zigbee broadcast power_state read scheduled in setEntryPointZigbeeMeshNetwork.
     */
    public static final int READ_ALL_STATUS_FREQUENCY = 15000; // in ms
    /**
     * Delay after each poll before a device's status checker task runs; updateZigbeeDeviceStatus
     * cancels that task when a status arrives in time.
     */
    public static final int NO_ZIGBEE_STATUS_TIMEOUT = 5000; // in ms
    /**
     * Current BLE mesh entry point, or null when there is none. isBLEMeshActivated needs this to
     * be non-null and connected.
     */
    private TelinkMeshController bleMeshNetworkController;
    // Timer for BLE Mesh network entry point
    private Timer bleMeshNetworkTimer;
    /**
     * Current Zigbee mesh entry point, or null; isZigbeeMeshActivated needs it non-null and
     * connected.
     */
    private ZigbeeMeshController zigbeeMeshNetworkController;
    private boolean zigbeeMeshEnabled = true;
    /**
     * Read on each poll tick, so turning it off skips the work while the periodic task stays
     * scheduled.
     */
    private boolean zigbeeReadStatusEnabled = true;
    /**
     * Set while a Zigbee entry point connection is in progress. A timer clears it after 5000 ms,
     * and setEntryPointZigbeeMeshNetwork clears it on success.
     */
    private boolean isConnectingToZigbeeMeshEntryPoint = false;
    // Timer
    private Timer zigbeeNetworkTimer;

    /**
     * Per-MAC scan timers; putTimer keeps at most one per address.
     */
    private final ConcurrentHashMap<String, Timer> mDeviceScanTimersMap = new ConcurrentHashMap<>();

    /**
     * Ignores an empty or null MAC and a null timer. Replacing the timer stored for an address
     * cancels the old one, so two timers registered in turn for the same MAC leave only the second
     * one running.
     */
    public void putTimer(String macAddress, Timer scanDeviceTimer) {
        if (!TextUtils.isEmpty(macAddress) && scanDeviceTimer != null){
            Timer previousScanTimer = mDeviceScanTimersMap.put(macAddress, scanDeviceTimer);
            if (previousScanTimer != null) {
                previousScanTimer.cancel();
            }
        }
    }

    public Timer getScanDeviceTimer(String macAddress ){
        return mDeviceScanTimersMap.get(macAddress);
    }

    /**
     * Drops the mapping without cancelling the timer; the caller stays responsible for stopping
     * it.
     */
    public void removeScanDeviceTimer(String macAddress ){
        mDeviceScanTimersMap.remove(macAddress);
    }

    /**
     * Empties both maps without notifying devices or touching controllers or entry points, unlike
     * reset.
     */
    public void init() {
        scannedDeviceToControllerMap.clear();
        scannedDevices.clear();
    }

    /**
     * Turns auto-connect off first so that nothing started by addToControllerMap or
     * updateMeshNetworkController builds a new entry point connection while both entry points are
     * torn down. It turns auto-connect back on at the end.
     */
    public void reset() {
        disableAutoConnect();
        resetBLEMeshNetworkController();
        resetZigbeeMeshNetworkController();

        scannedDeviceToControllerMap.clear();

        // notify every scanned device of its scan timeout
        for (Device d : scannedDevices.values()) {
            // Runs before the clear so that every device still registered learns it is gone. A
            // device stored under two keys is notified twice.
            d.onScanTimeout();
        }

        scannedDevices.clear();

        enableAutoConnect();
    }


    /**
     * Runs only when mesh is enabled and the scanner knows the home mesh name. Each call cancels a
     * pending election and schedules a new one 2000 ms later, so calls repeated during a scan keep
     * pushing the election back until the results settle.
     */
    public void initBLEMEshEntryPointElector() {
        if (isMeshEnabled() && DeviceScanner.getInstance().getHomeMeshNetworkName() != null) {
            // Seems that a task is already running but could have not considered the latest
            // devices scanned. Then cancel it
            if (bleMeshElectorTask != null) {
                bleMeshElectorTask.cancel();
            }

            Log.d(getClass().getName(), "initBLEMEshEntryPointElector() ble Mesh Elector Task ...");
            // A fresh TimerTask is needed each time because java.util.Timer refuses to schedule a
            // task that was already scheduled or cancelled.
            bleMeshElectorTask = getBLEMeshElectorTask();
            // getBLEMeshNetworkTimer builds a new Timer when a reset has cancelled and cleared the
            // previous one.
            getBLEMeshNetworkTimer().schedule(bleMeshElectorTask, CONNECT_TO_BEST_BLE_ENTRY_POINT_CANDIDATE);
        }
    }

    /**
     * Returns the newly opened controller only when the device was not mapped yet. It returns null
     * both when the device is already mapped and when openController yields null, and in both
     * cases it changes nothing. The whole check-and-insert runs under the map lock.
     */
    public DeviceController addToControllerMap(Device device, String meshNetworkName) {
        synchronized (scannedDeviceToControllerMap) {
            DeviceController controller = null;

            if (!scannedDeviceToControllerMap.containsKey(device)) {
                controller = device.openController();
                if(controller == null) {
                    return null;
                }
                putControllerToDeviceMap(device, controller);
                // The device is stored under its hardware address and its uuid, whichever are
                // non-empty, so either identifier finds it later.
                if (!TextUtils.isEmpty(device.hardwareAddress)) {
                    putInScannedDevices(device.hardwareAddress, device);
                }
                if (!TextUtils.isEmpty(device.uuid)) {
                    putInScannedDevices(device.uuid, device);
                }

                // A null meshNetworkName accepts any network; otherwise the device's friendly name
                // must equal it. Delayed mesh group writes are flushed here only when a BLE entry
                // point is connected.
                if (DeviceUtils.isMeshDevice(device) && isBLEMeshActivated() && autoConnectToMesh &&
                        (meshNetworkName==null || meshNetworkName.equals(device.friendlyName))) {
                    // If device has a mesh groups to add, do it now
                    if (DelayedMeshOperationManager.hasDelayedOperation(device.uuid)) {
                        final Context context = SingletonApplication.INSTANCE.getApplicationContext();
                        // Define the mesh we should write to
                        TelinkMeshController telinkMeshController;
                        // getController with false returns the controller that actually carries
                        // commands; for a Bluefi device the write goes through its embedded mesh
                        // controller.
                        DeviceController newDeviceController = getController(device, false);
                        // In the case we have a BLUEFI device, we should use the MESH INTERNAL connection to write
                        if (newDeviceController instanceof BluefiController) {
                            telinkMeshController = ((BluefiController)newDeviceController).getMeshDeviceController();
                        } else {
                            // We are using the default telinkMeshController
                            telinkMeshController = (TelinkMeshController)newDeviceController;
                        }

                        if (telinkMeshController != null) {
                            // The write targets the device's own meshId with the group list built
                            // from the stored mesh groups for this device.
                            telinkMeshController.writeInternal(telinkMeshController.getDevice().meshId, "mesh_groups", new Object[] { MeshUtils.getMeshGroups(context, device)});
                        } else {
                            Log.e(TAG, "addToControllerMap() telinkMeshController is null for device " + device);
                        }
                    }

                } else if (device.isZigbeeMesh() && isZigbeeMeshActivated() && autoConnectToMesh &&
                        (meshNetworkName==null || meshNetworkName.equals(device.friendlyName))) {
                    // If device has a mesh groups to add, do it now
                    if (DelayedMeshOperationManager.hasDelayedOperation(device.uuid)) {
                        Log.w(TAG, "addToControllerMap() ZigbeeMesh device has a delayed mesh group pending " + device + " ... doing it now");
                        ((ZigbeeMeshController) controller).writeInternal(controller.getDevice().meshId, "mesh_groups",
                                new Object[]{
                                        MeshUtils.getMeshGroups(SingletonApplication.INSTANCE.getApplicationContext(), device)
                                }
                        );
                    }
                }

                // Here we check if the device we add has a mac address stored in HomeDB
                uploadMacAddressIfNeeded(device);
                // Listeners are told about the device only after its controller and its
                // scannedDevices entries exist.
                broadcastDevice(device);
            }
            return controller;
        }
    }

    /**
     * Send a message to inform Listener that we have a new device
     */
    public void broadcastDevice(Device device) {
        Context context = SingletonApplication.INSTANCE.getApplicationContext();
        Intent intent = new Intent(context.getClass().getName());
        intent.putExtra("DEVICE", device);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * BLE mesh connection related
     */
    public void updateMeshNetworkController(final Device device, String meshNetworkName) {
        synchronized (scannedDeviceToControllerMap) {
            if (DeviceUtils.isMeshDevice(device) && meshEnabled && autoConnectToMesh) {
                if (bleMeshNetworkController == null &&
                        meshNetworkName.equals(device.friendlyName) && !isConnectingToBLEMeshEntryPoint) {
                    // The elector clears bleMeshElectorTask before calling this method, so only
                    // calls made from outside while an election is pending are turned away here.
                    if (bleMeshElectorTask!=null)  {
                        // An elector task is already running and will pick the entry point
                        return;
                    }
                    if (!DeviceUtils.isEligibleAsMeshEntryPoint(device)) {
                        Log.i(getClass().getName(),
                                "updateMeshNetworkController() This device is not eligible as BLE mesh network entry point : " + device);
                        return;
                    }

                    // Take the controller
                    DeviceController deviceController = scannedDeviceToControllerMap.get(device);
                    // A Bluefi device joins the BLE mesh through its embedded mesh controller. If
                    // that is null, the later check only logs.
                    if (deviceController instanceof BluefiController) {
                        deviceController = ((BluefiController)deviceController).getMeshDeviceController();
                    } else if(deviceController == null) {
                        // Reached only for an unmapped device, which is the one case where
                        // addToControllerMap returns the controller it opened.
                        deviceController = addToControllerMap(device, meshNetworkName);
                        if(deviceController == null) {
                            Log.e(getClass().getName(), "updateMeshNetworkController() controller not found for device " + device);
                            return;
                        }
                    }

                    // And if not null, connect
                    if (deviceController != null) {
                        // Set before connect so that a second caller arriving during the
                        // connection is turned away by the check above.
                        isConnectingToBLEMeshEntryPoint = true;
                        // Registered so that losing this connection after it becomes the entry
                        // point resets the BLE entry point through bleMeshEntryPointListener.
                        deviceController.registerDeviceListener(bleMeshEntryPointListener);
                        deviceController.connect();

                        // to avoid trying many time to connect at the same time to a mesh entry point
                        TimerTask searchMeshNetworkTask = new TimerTask() {
                            @Override
                            public void run() {
                                isConnectingToBLEMeshEntryPoint = false;
                            }
                        };

                        // The guard is released after 5000 ms whatever the outcome, which allows
                        // another attempt if this connection never became the entry point.
                        getBLEMeshNetworkTimer().schedule(searchMeshNetworkTask, 5000L);
                    } else {
                        Log.e(TAG, "update() mConnectedController is null : " + device);
                    }
                }
            } else if (device.isZigbeeMesh() && meshEnabled && autoConnectToMesh && zigbeeMeshNetworkController == null &&
                    meshNetworkName.equals(device.friendlyName) && !isConnectingToZigbeeMeshEntryPoint) {
                if (!DeviceUtils.isEligibleAsMeshEntryPoint(device)) {
                    return;
                }
                // The cast assumes the mapped controller of a Zigbee mesh device is a
                // ZigbeeMeshController.
                ZigbeeMeshController deviceController = (ZigbeeMeshController) scannedDeviceToControllerMap.get(device);
                if (deviceController != null) {
                    isConnectingToZigbeeMeshEntryPoint = true;
                    deviceController.registerDeviceListener(zigbeeEntryPointListener);
                    deviceController.connect();

                    // to avoid trying many time to connect at the same time to a mesh entry point
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            isConnectingToZigbeeMeshEntryPoint = false;
                        }
                    };

                    getZigbeeNetworkTimer().schedule(timerTask, 5000L);
                } else {
                    Log.w(getClass().getName(), "updateMeshNetworkController() Controller of Zigbee device not found => cannot set zigbeeMeshNetworkController");
                }
            }
        }
    }

    /**
     * Does nothing for a null device or an empty map. When the removed device is the BLE or Zigbee
     * entry point, every mesh device of that kind loses its mesh link and the entry point is
     * reset. With memoryRemove, the device also leaves both maps and its controller drops its
     * device references.
     */
    public void remove(Device device, boolean memoryRemove) {
        if (device == null) {
            return;
        }

        if (!scannedDeviceToControllerMap.isEmpty()) {
            DeviceController controller = scannedDeviceToControllerMap.get(device);
            if (controller != null) {
                // The controller's device is told of the scan timeout even when memoryRemove is
                // false.
                controller.getDevice().onScanTimeout();

                if (meshEnabled && controller instanceof TelinkMeshController) {
                    TelinkMeshController telinkMeshController = (TelinkMeshController)controller;

                    if (telinkMeshController != null) {
                        BluetoothDevice nativeDevice = telinkMeshController.getBluetoothDevice();
                        // Compares the native Bluetooth devices, whose equality on Android is by
                        // hardware address, to tell whether this controller's radio link is the
                        // entry point's.
                        if (bleMeshNetworkController != null && nativeDevice != null && nativeDevice.equals(bleMeshNetworkController.getBluetoothDevice())) {
                            // Reset mesh link of all non-zigbee mesh devices
                            for (Map.Entry<Device, DeviceController> entry : scannedDeviceToControllerMap.entrySet()) {
                                // Only Telink and Bluefi controlled devices depended on the BLE
                                // entry point, so Zigbee devices keep their mesh link.
                                if ((entry.getValue() instanceof TelinkMeshController ||
                                        entry.getValue() instanceof BluefiController)) {
                                    entry.getKey().setLinkedByMesh(false);
                                }
                            }
                            // Then reset controller
                            resetBLEMeshNetworkController();
                        }
                    }
                } else if (device.isZigbeeMesh() && isZigbeeMeshActivated() && zigbeeMeshNetworkController.getDevice().equals(device)) {
                    Log.w(getClass().getName(), "remove() Entry point is being removed : " + device);
                    // Reset mesh link of all zigbee mesh devices
                    for (Map.Entry<Device, DeviceController> entry : scannedDeviceToControllerMap.entrySet()) {
                        if (entry.getKey().isZigbeeMesh()) {
                            entry.getKey().setLinkedByMesh(false);
                        }
                    }
                    resetZigbeeMeshNetworkController();
                }
            }

            // The controller is removed from the map before cleanDeviceReferences is called on it.
            if (memoryRemove) {
                DeviceController deviceController = scannedDeviceToControllerMap.remove(device);
                if (deviceController != null) {
                    deviceController.cleanDeviceReferences();
                }
                // The hardware address key is preferred; the host address is tried only when there
                // is no hardware address. The uuid key is always removed.
                if (device.hardwareAddress != null) {
                    scannedDevices.remove(device.hardwareAddress);
                } else if (device.hostAddress != null) {
                    scannedDevices.remove(device.hostAddress);
                }

                scannedDevices.remove(device.uuid);
            }
        }
    }

    /**
     * Only clears the mesh link flag of the device with this mesh id. It closes no connection, and
     * it does nothing when mesh is disabled or no mapped device has that id.
     */
    public void disconnect(short meshId) {
        if (meshEnabled) {
            Device device = getDeviceByMeshAddress(meshId);
            if (device != null) {
                device.setLinkedByMesh(false);
            }
        }
    }

    /**
     * Linear scan over the mapped devices that returns the first whose meshId equals the given
     * short, or null when none matches.
     */
    public Device getDeviceByMeshAddress(short meshAddress) {
        Device device = null;

        Iterator<Device> it = scannedDeviceToControllerMap.keySet().iterator();
        while (it.hasNext()) {
            device = it.next();
            if (device.meshId == meshAddress) {
                return device;
            }
        }

        return null;
    }

    /**
     * Returns the live map itself, so changes made by callers change the registry.
     */
    public Map<Device, DeviceController> getScannedDeviceToControllerMap() {
        return scannedDeviceToControllerMap;
    }

    /**
     * Returns the live map, where a device can appear under both its hardware address and its
     * uuid.
     */
    public Map<String, Device> getDevices() {
        return scannedDevices;
    }

    /**
     * Return the device with given UUID is found, otherwise returns null
     */
    public Device getDeviceByUUID(String UUID) {
        // Any key of scannedDevices matches here, including hardware addresses. ConcurrentHashMap
        // throws NullPointerException for a null key.
        return scannedDevices.get(UUID);
    }

    /**
     * Return the device with given Address is found, otherwise returns null
     */
    public Device getDeviceByAddress(String address) {
        if (address == null) {
            Log.e(this.getClass().getName(), "getDeviceByAddress() cannot find device with null hardwareAddress");
            return null;
        }
        return scannedDevices.get(address);
    }

    /**
     * The address lookup runs first; the UUID is used only when the address is null or not found.
     * The UUID must then be non-null, since ConcurrentHashMap rejects null keys.
     */
    public Device getDeviceByAddressOrUUID(String address, String UUID) {
        Device device = null;
        if (address!=null) {
            device = scannedDevices.get(address);
        }
        if (device == null) {
            device = scannedDevices.get(UUID);
        }

        return device;
    }
    /**
     * [For Mesh] Set the device has the connected BLE Mesh network entry point
     */
    public void setEntryPointBLEMeshNetwork(TelinkMeshController deviceController) {
       final Device device = deviceController.getDevice();
        if(deviceController.getDevice() != null && !deviceController.getDevice().friendlyName.equals("unpaired") &&
                !deviceController.getDevice().friendlyName.startsWith("P-") && !deviceController.getDevice().friendlyName.startsWith("S-") &&
                !DeviceDescriptor.isPrefixedForSwitch(deviceController.getDevice().friendlyName)){
            // Disconnect from the previous entry point if it is another device
        if (bleMeshNetworkController != null &&
                !bleMeshNetworkController.getDevice().equals(deviceController.getDevice())) {
            // A previous entry point for the same device is kept connected; only a different one
            // is dropped.
            bleMeshNetworkController.disconnect();
        }

        bleMeshNetworkController = deviceController;

        /* ready to update the group status  of all the mesh devices*/
        for (Device dev : scannedDeviceToControllerMap.keySet()) {
            // Devices whose friendly name equals the entry point's are the members of the same
            // mesh network.
            if (dev.friendlyName != null && dev.friendlyName.equals(bleMeshNetworkController.getDevice().friendlyName) && DeviceUtils.isMeshDevice(dev)) {
                // If device has a mesh groups to register, do it now
                if (DelayedMeshOperationManager.hasDelayedOperation(dev.getUUID())) {
                    final Context context = SingletonApplication.INSTANCE.getApplicationContext();
                    // Take the controller
                    DeviceController deviceControllerDev = scannedDeviceToControllerMap.get(dev);
                    if (deviceControllerDev == null) {
                        Log.e(TAG, "setEntryMesh() deviceController is null for device " + dev);
                        continue;
                    }
                    // Through the entry point, the write is addressed to the member's meshId, so
                    // members without their own connection still receive their groups.
                    bleMeshNetworkController.writeInternal(deviceControllerDev.getDevice().meshId, "mesh_groups", new Object[] { MeshUtils.getMeshGroups(context, dev)});
                }
            }
        }
        // These flags let the UI treat the entry point as reachable both by scan and by mesh.
        device.setLinkedByScan(true);
        device.setLinkedByMesh(true);
        device.setMeshEntryPoint(true);
        //update the entry point device
        device.notifyChange(device);

    }}

    /**
     * Records the Zigbee entry point, replacing a different previous one through
     * resetZigbeeMeshNetworkController, which also cancels and clears the Zigbee timer. It then
     * marks the device and starts the status poll.
     */
    public void setEntryPointZigbeeMeshNetwork(ZigbeeMeshController deviceController) {
        isConnectingToZigbeeMeshEntryPoint = false;
        if(zigbeeMeshNetworkController!=null && !zigbeeMeshNetworkController.getDevice().equals(deviceController.getDevice())){
            // Seems that we reconnect to the entry point, disconnect from the old one
            resetZigbeeMeshNetworkController();
        }
        zigbeeMeshNetworkController = deviceController;
        // Registers zigbeeEntryPointListener, so a later disconnect of this controller triggers
        // resetZigbeeMeshNetworkController.
        zigbeeMeshNetworkController.registerDeviceListener(zigbeeEntryPointListener);

        Device device = zigbeeMeshNetworkController.getDevice();
        device.setLinkedByScan(true);
        device.setLinkedByMesh(true);
        device.setIsZigbeeMeshEntryPoint(true);

        // Update the entry point device
        device.notifyChange(device);

        // Periodically check status of all devices
        TimerTask readStatusTask = new TimerTask() {
            @Override
            public void run() {
                if (zigbeeReadStatusEnabled) {
                    readStatusOfAllZigbeeDevice();
                    armTimerForZigbeeStatus();
                }
            }
        };

        // First tick at once, then every READ_ALL_STATUS_FREQUENCY (15000 ms) until the timer is
        // cancelled by a reset.
        getZigbeeNetworkTimer().schedule(readStatusTask, 0l, DeviceManager.READ_ALL_STATUS_FREQUENCY);
    }

    /**
     * Returns silently when no Zigbee entry point is connected or mesh is disabled.
     */
    public void readStatusOfAllZigbeeDevice() {
        if(!isZigbeeMeshActivated()) return;
        // STATUS of all devices (broadcast address)
        zigbeeMeshNetworkController.readInternal(-1, "power_state");
    }



    /**
     * [For Mesh] To update the mapping of the new device
     */
    public void updateMeshDeviceWithNewController(final Device newDevice) {

        /**
         * Seems that a controller could have been added for this device before it was in the same
         * mesh network as the current mesh network
         */
        if (meshEnabled) {
            synchronized (scannedDeviceToControllerMap) {
                if(scannedDeviceToControllerMap.containsKey(newDevice)){
                    Iterator<Device> it = scannedDeviceToControllerMap.keySet().iterator();
                    while (it.hasNext()) {
                        Device key = it.next();
                        // key equals newDevice, but it is the stored instance whose fields get
                        // updated; newDevice only supplies the new meshId.
                        if (key.equals(newDevice) && !key.getLinkedByMesh()) {
                            DeviceController deviceController = scannedDeviceToControllerMap.get(newDevice);
                            if (deviceController == null) {
                                deviceController = newDevice.openController();
                            }
                            // Sends the current time in milliseconds since the epoch through the
                            // controller that actually carries commands.
                            getController(newDevice, false).write("time", System.currentTimeMillis());

                            // If device has a mesh groups to add, do it now
                            if (DelayedMeshOperationManager.hasDelayedOperation(newDevice.uuid)) {
                                final Context context = SingletonApplication.INSTANCE.getApplicationContext();
                                DeviceController newDeviceController = getController(newDevice, false);
                                // For Bluefi devices, the group write goes through the embedded
                                // mesh controller; other devices are written through their own
                                // controller, cast to TelinkMeshController.
                                if (newDeviceController instanceof BluefiController) {
                                    TelinkMeshController telinkMeshController = ((BluefiController)newDeviceController).getMeshDeviceController();

                                    if (telinkMeshController != null) {
                                        telinkMeshController.writeInternal(newDeviceController.getDevice().meshId, "mesh_groups", new Object[] { MeshUtils.getMeshGroups(context, newDevice)});
                                    } else {
                                        Log.e(TAG, "updateMeshDeviceWithNewController() Bluefi device's telinkBluefiController is null");
                                    }
                                } else {
                                    ((TelinkMeshController)newDeviceController).writeInternal(newDeviceController.getDevice().meshId, "mesh_groups", new Object[] { MeshUtils.getMeshGroups(context, newDevice)});
                                }
                            }

                            // The entry is taken out before the key's mesh id and link flag
                            // change, then put back with deviceController.
                            scannedDeviceToControllerMap.remove(key);
                            key.setMeshId(newDevice.meshId);
                            key.setLinkedByMesh(true);
                            putControllerToDeviceMap(key, deviceController);


                            // Stops after the first matching key.
                            return;
                        }
                    }
                }
                else{
                    newDevice.setLinkedByMesh(true);
                    addToControllerMap(newDevice, null);
                }
            }
        }
    }

    /**
     * Returns null for non-mesh devices. With an active BLE entry point, commands go through the
     * entry point itself or through a clone of it aimed at the device; a Bluefi clone also gets
     * the Bluefi gateware controller attached. Without an active entry point, a Bluefi device's
     * own mesh controller or a non-Bluefi device's direct controller is returned.
     */
    public TelinkMeshController getMeshController(Device device) {
        TelinkMeshController telinkMeshController = null;

        if (!device.isMesh()) {
            Log.e(this.getClass().getName(), "ERROR: Requested a mesh controller for non mesh device : " + device);
            return null;
        }
        // if device is a bluefi device
        if (device.isBluefiDevice()) {
            // Asks for the directly linked controller and casts it, which assumes a Bluefi device
            // is mapped to a BluefiController.
            BluefiController bluefiController = (BluefiController) getController(device, true);
            final TelinkMeshController telinkBluefiController = bluefiController.getMeshDeviceController();
            if (isBLEMeshActivated()) {
                if (telinkBluefiController != null) {
                    // When the Bluefi device is itself the entry point, the entry point is
                    // returned instead of a clone of itself.
                    if (bleMeshNetworkController.getDevice().equals(device)) {
                        // return Entry point if clone == entry point
                        telinkMeshController = bleMeshNetworkController;
                    } else {
                        // return Clone of entry point with bluefi gateware controller
                        Device wifiBLEMeshDevice = bluefiController.getMeshDeviceController().getDevice();
                        telinkMeshController = bleMeshNetworkController.getClonedController(wifiBLEMeshDevice);
                        if (telinkMeshController instanceof MeshController) {
                            ((MeshController)telinkMeshController).setGatewareController(bluefiController.getGatewareController());
                        }
                    }
                } else {
                    // ERROR => No telink controller for BLE
                    Log.e(this.getClass().getName(), "ERROR: Telink controller of bluefi device not found : " + device);
                }
            } else {
                // Returned as is, which is null when the Bluefi device has no mesh controller.
                telinkMeshController = telinkBluefiController;
            }
        } else {
            if (isBLEMeshActivated()) {
                // return Mesh clone of device
                telinkMeshController = bleMeshNetworkController.getClonedController(device);
            } else {
                // Controller returned is not BLE mesh but it could be gateware => unmesh device
                telinkMeshController = (TelinkMeshController)getController(device, true);
            }
        }
        return telinkMeshController;
    }

    /**
     * @param device
     * @param onlyDirectlyLinked - true to get the direct mesh controller (entry point or default controller if any)
     *                             false to get entry point, default or bluefi gateware controller (actual controller)
     */
    public DeviceController getController(Device device, boolean onlyDirectlyLinked) {
        if (device == null) {
            Log.e(this.getClass().getName(), "getController() device param is null !!!");
            return null;
        }
        synchronized (scannedDeviceToControllerMap) {
            DeviceController deviceController = scannedDeviceToControllerMap.get(device);
            // if we are trying to retrieve a deviceController which doesn't exist yet
            if (deviceController != null) {
                deviceController = deviceController.getActualController(onlyDirectlyLinked);
            } else {
                deviceController = device.openController();
                if (deviceController != null) {
                    putControllerToDeviceMap(device, deviceController);
                }
            }
            return deviceController;
        }
    }

    /**
     * Map the given controller to the device, replacing any previous mapping
     */
    public void putControllerToDeviceMap(Device device, DeviceController controller) {
        scannedDeviceToControllerMap.put(device, controller);
    }

    /**
     * @return whether mesh controller is connected or connecting
     */
    public boolean isMeshConnectedOrConnecting(Device device) {
        if (DeviceUtils.isMeshDevice(device)) {
            synchronized (scannedDeviceToControllerMap) {
                DeviceController deviceController = scannedDeviceToControllerMap.get(device);
                if (deviceController != null) {
                    return deviceController.isConnected() || deviceController.isConnecting();
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Reports false when the device has no mapped controller.
     */
    public boolean isProvisioningRunning(Device device) {
        DeviceController deviceController = scannedDeviceToControllerMap.get(device);
        if (deviceController != null) {
            return deviceController.isProvisioningRunning();
        } else {
            return false;
        }
    }

    /**
     * Attaches a gateware resource to the device's controller, opening and storing a controller
     * first when none is mapped. It then registers the device under its uuid and pushes its
     * current state through the update method for its gateware type.
     */
    public void addGatewareDevice(Device device, IGWDevice iGWDevice) {
        // We put the gateware device in memory, to be sure that, even if disconnect
        // we could check if based on scan, we can connect to a network
        // Try to get the controller in our map
        DeviceController controller = scannedDeviceToControllerMap.get(device);
        if (controller == null) {
            controller = device.openController();

            // Mesh controllers created here get the BLE mesh name kept in preferences before they
            // are used.
            if(device.isMesh()) {
                String meshName = MeshCredentialsUtils.getBLEMeshNameFromPreferences();
                if (controller instanceof BluefiController) {
                    TelinkMeshController telinkMeshController = ((BluefiController)controller).getMeshDeviceController();
                    if (telinkMeshController != null) {
                        telinkMeshController.setMeshName(meshName);
                    }
                } else if (controller instanceof TelinkMeshController) {
                    ((TelinkMeshController)controller).setMeshName(meshName);
                }
            }

            if (controller != null) {
                putControllerToDeviceMap(device, controller);
            } else {
                Log.e(this.getClass().getName(), "Device controller is null for " + device);
            }
        }

        // Tested before MeshController, so a TelinkBluefiController never reaches the gateware
        // attachment below.
        if (controller instanceof TelinkBluefiController) {
            // Nothing to attach for a telink bluefi controller
        } else if (controller instanceof MeshController) {
            MeshController meshController = (MeshController)controller;
            // and we check if we have one gateware controller in the controller
            // for the given device or not
            if (meshController.getGatewareController() == null) {

                // A device whose hardware address differs from the controller's device stops here.
                // It gets no gateware controller, no uuid entry and no state broadcast. A device
                // with a null hardware address passes this check.
                if (device.hardwareAddress != null && !device.hardwareAddress.equals(meshController.getDevice().hardwareAddress)) {
                    // Device is not the same as the controller's device
                    return;
                }
                // Created once per mesh controller; later calls only swap the gateware resource on
                // the existing one.
                GatewareController gatewareController = new GatewareController(device);
                gatewareController.setGatewareDevice(iGWDevice);
                meshController.setGatewareController(gatewareController);
            } else {
                meshController.getGatewareController().setGatewareDevice(iGWDevice);
            }

        } else {
            // We have the Controller
            GatewareControllerInterface gatewareControllerInterface = (GatewareControllerInterface) controller;
            if (gatewareControllerInterface == null) {
                Log.e(this.getClass().getName(), "Controller null for device " + device);
                return;
            }
            gatewareControllerInterface.setGatewareDevice(iGWDevice);
            putControllerToDeviceMap(device, (DeviceController)gatewareControllerInterface);
        }
        // Add the device in the hashMap for further use
        putInScannedDevices(device.uuid, device);

        // Only the first matching type is handled, in the order light, sensor, actuator, bridge;
        // updateGatewareDevice checks light, bridge, actuator, then sensor.
        if (iGWDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) iGWDevice, false);
        }else if(iGWDevice instanceof ISensorDevice){
            updateGatewareSensor((ISensorDevice)iGWDevice, false);
        }else if(iGWDevice instanceof IActuatorDevice){
            updateGatewareActuator((IActuatorDevice)iGWDevice, false);
        }else if(iGWDevice instanceof IBridgeDevice){
            for(ILightDevice light : ((IBridgeDevice)iGWDevice).getLights()){
                updateReachableOnGatewareLight(light , false);
            }
        }
    }

    /**
     * Refreshes state for a gateware resource already known, keeping the reported reachability.
     * Unsupported types are only logged.
     */
    void updateGatewareDevice(IGWDevice iGWDevice) {
        if (iGWDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) iGWDevice, false);
        }else if(iGWDevice instanceof IBridgeDevice){
            for(ILightDevice light : ((IBridgeDevice)iGWDevice).getLights()){
                updateReachableOnGatewareLight(light , false);
            }
        }else if(iGWDevice instanceof IActuatorDevice){
            updateGatewareActuator((IActuatorDevice)iGWDevice, false);
        }else if(iGWDevice instanceof ISensorDevice){
            updateGatewareSensor((ISensorDevice)iGWDevice, false);
        }else{
            Log.e(this,"updateGatewareDevice() This type of IGWDevice is not handled name : " + iGWDevice.getName() + " provider : " + iGWDevice.getProvider());
        }
    }

    /**
     * Marks lights, bridge lights and actuators unreachable and broadcasts them. Any other type
     * passes through with no change.
     */
    void removeGatewareDevice(IGWDevice iGWDevice) {
        if (iGWDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) iGWDevice, true);
        }else if(iGWDevice instanceof IBridgeDevice){
            for(ILightDevice light : ((IBridgeDevice)iGWDevice).getLights()){
                updateReachableOnGatewareLight(light , true);
            }
        }else if(iGWDevice instanceof IActuatorDevice){
            updateGatewareActuator((IActuatorDevice)iGWDevice, true);
        }
    }

    /**
     * Finds the device by the identifier that DeviceScanner derives from the gateware light, and
     * does nothing when that device was never scanned. A newer non-empty firmware version is
     * copied to the device and saved to the database.
     */
    private void updateReachableOnGatewareLight(ILightDevice light, boolean forceReachableFalse){
        String mac = DeviceScanner.getRefactorUuid(light);

        //use already scanned device
        Device device = scannedDevices.get(mac);
        if(device != null) {
            if(!StringUtils.isEmptyOrNull(light.getFirmwareVersion()) && !light .getFirmwareVersion().equals(device.firmwareVersion)) {
                device.firmwareVersion = light.getFirmwareVersion();
                // Update the firmware version in DB
                updateFirmwareVersion(device);
            }

            // forceReachableFalse overrides the light's own reachable flag.
            if(forceReachableFalse){
                device.setGatewareDeviceScanned(false);
            }else {
                device.setGatewareDeviceScanned(light.isReachable());
            }

            putInScannedDevices(device.uuid, device);

            Context context = SingletonApplication.INSTANCE.getApplicationContext();

            //update light
            Intent intent = new Intent(context.getClass().getName());
            intent.putExtra("DEVICE", device);

            // The power state extra is added only for devices linked by gateware scan, as 1 for On
            // and 0 for anything else.
            if(device.getIsLinkedByGatewareScan()){
                intent.putExtra(KEY_POWER_STATE, light.getPowerState()== SwitchBinaryState.On ? 1 : 0);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Same lookup and firmware handling as for lights. It also stores the controller returned by
     * getController and adds a shutter state for devices with the "movement_linear" property, or a
     * 1/0 power state otherwise. Bluefi devices also report an energy overload change.
     */
    private void updateGatewareActuator(IActuatorDevice actuator, boolean forceReachableFalse){
        String mac = DeviceScanner.getRefactorUuid(actuator);

        Device device = scannedDevices.get(mac);
        if(device != null) {
            if(!StringUtils.isEmptyOrNull(actuator.getFirmwareVersion()) && !actuator.getFirmwareVersion().equals(device.firmwareVersion)) {
                device.firmwareVersion = actuator.getFirmwareVersion();
                // Update the firmware version in DB
                updateFirmwareVersion(device);
            }

            if(forceReachableFalse){
                device.setGatewareDeviceScanned(false);
            }else {
                device.setGatewareDeviceScanned(actuator.isReachable());
            }

            // For a mapped device, getController returns the actual controller, and the put below
            // then stores it in place of the previous mapping when the two differ.
            DeviceController controller= getController(device, false);

            if (controller != null) {
                putControllerToDeviceMap(device, controller);
            }
            putInScannedDevices(device.uuid, device);

            Context context = SingletonApplication.INSTANCE.getApplicationContext();

            //update actuator
            Intent intent = new Intent(context.getClass().getName());
            intent.putExtra("DEVICE", device);
            if(device.getProperties().contains("movement_linear")){
                if(actuator.getShutterState() != null){
                    intent.putExtra(KEY_SHUTTER_STATE, actuator.getShutterState().state());
                }
            } else {
                intent.putExtra(KEY_POWER_STATE, actuator.getPowerState()== SwitchBinaryState.On ? 1 : 0);
            }

            // The cast assumes a Bluefi device is mapped to a BluefiController that holds a
            // gateware controller.
            if (device.isBluefiDevice()) {
                BluefiController bluefiController = (BluefiController) controller;
                int overloadState = bluefiController.getGatewareController().getEnergyOverload();
                // The overload value is stored and broadcast only when it differs from the last
                // value stored on the gateware controller, so repeated updates with the same value
                // send no KEY_ENERGY_OVERLOAD extra.
                if (actuator.getEnergyOverload() != overloadState) {
                    bluefiController.getGatewareController().setEnergyOverload(actuator.getEnergyOverload());
                    intent.putExtra(KEY_ENERGY_OVERLOAD, actuator.getEnergyOverload());
                }
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Same lookup, firmware and controller handling as for actuators. The sensor's battery level
     * is copied to the device on each call.
     */
    private void updateGatewareSensor(ISensorDevice sensor, boolean forceReachableFalse){
        String mac = DeviceScanner.getRefactorUuid(sensor);

        Device device = scannedDevices.get(mac);
        if(device != null) {
            if(!StringUtils.isEmptyOrNull(sensor.getFirmwareVersion()) && !sensor.getFirmwareVersion().equals(device.firmwareVersion)) {
                device.firmwareVersion = sensor.getFirmwareVersion();
                // Update the firmware version in DB
                updateFirmwareVersion(device);
            }

            if(forceReachableFalse){
                device.setGatewareDeviceScanned(false);
            }else {
                device.setGatewareDeviceScanned(sensor.isReachable());
            }

            device.setBatteryLevel(sensor.getBatteryLevel());

            DeviceController controller= getController(device, false);
            if (controller != null) {
                putControllerToDeviceMap(device, controller);
            }
            putInScannedDevices(device.uuid, device);

            Context context = SingletonApplication.INSTANCE.getApplicationContext();
            //update sensor
            Intent intent = new Intent(context.getClass().getName());
            intent.putExtra("DEVICE", device);
            // Sent as a boolean, true only for On, whereas power states elsewhere are sent as 1 or
            // 0.
            intent.putExtra(KEY_SENSOR_STATE, sensor.getState() == SwitchBinaryState.On);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Unlinks every mapped device whose connection type is GATEWARE from the gateware scan and
     * resets the gateware controller of Bluefi ones. It then tells the gateware scanner that the
     * cloud is no longer needed. Controllers of other devices are untouched.
     */
    void resetGatewareDevices(){
        //iterate over controllers to cleanup references by gateware
        for(Map.Entry<Device, DeviceController> entry : scannedDeviceToControllerMap.entrySet()){

            Device device = entry.getKey();

            if(EConnectionType.GATEWARE.equals(device.getConnectionType())) {
                device.setIsLinkedByGatewareScan(false);

                //cleanup
                DeviceController controller = entry.getValue();
                if (controller instanceof BluefiController) {
                    ((BluefiController) controller).resetGatewareController();
                }

            }
        }
        DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(false);

    }

    /**
     * BLE mesh entry point specifics
     */
    public void disableAutoConnect(){
        autoConnectToMesh = false;
    }

    // BLE Mesh entry point elector task
    TimerTask bleMeshElectorTask;

    /**
     * Cancels a pending election and the BLE timer, which also drops any guard-release task
     * scheduled on it. It then drops the entry point. The cancelled Timer cannot be reused, so the
     * field is cleared and getBLEMeshNetworkTimer builds a new one on demand.
     */
    public void resetBLEMeshNetworkController() {
        if (bleMeshElectorTask!=null) {
            bleMeshElectorTask.cancel();
            bleMeshElectorTask=null;
        }

        getBLEMeshNetworkTimer().cancel();
        bleMeshNetworkTimer = null;
        if (bleMeshNetworkController != null) {
            // The listener is removed before disconnecting so that this disconnect does not call
            // back into this method through bleMeshEntryPointListener.
            bleMeshNetworkController.unregisterDeviceListener(bleMeshEntryPointListener);
            bleMeshNetworkController.disconnect();
            bleMeshNetworkController = null;
        }
    }

    /**
     * Cancelling the Zigbee timer stops the status poll and any pending checker tasks. The entry
     * point's status is cleared and rebroadcast so switches controlling it refresh before the
     * controller is disconnected and dropped.
     */
    public void resetZigbeeMeshNetworkController() {
        getZigbeeNetworkTimer().cancel();
        zigbeeNetworkTimer = null;
        if (zigbeeMeshNetworkController != null) {
            zigbeeMeshNetworkController.getDevice().setCurrentStatus(null);
            broadcastSwitchStatusRelated(zigbeeMeshNetworkController.getDevice());
            zigbeeMeshNetworkController.unregisterDeviceListener(zigbeeEntryPointListener);
            zigbeeMeshNetworkController.disconnect();
            zigbeeMeshNetworkController = null;
        }
    }

    /**
     * Toggles the work done on each poll tick without stopping the timer.
     */
    public void setZigbeeReadStatusEnabled(boolean isEnabled) {
        zigbeeReadStatusEnabled = isEnabled;
    }


    public void enableAutoConnect(){
        autoConnectToMesh=true;
    }

    public TelinkMeshController getConnectedController() {
        return bleMeshNetworkController;
    }

    /**
     * Sets the field directly, without the listener registration, flags or delayed writes that
     * setEntryPointBLEMeshNetwork performs.
     */
    public void setConnectedController(TelinkMeshController controller) {
        bleMeshNetworkController = controller;
    }

    public boolean isConnectedToBLEMeshEntryPoint() {
        return bleMeshNetworkController != null && bleMeshNetworkController.isConnected();
    }

    public boolean isConnectedToZigbeeMeshEntryPoint() {
        return zigbeeMeshNetworkController != null && zigbeeMeshNetworkController.isConnected();
    }

    /**
     * Marks the device linked by mesh and broadcasts light state decoded from a status packet of
     * at least nine bytes. In byte 2, bit 0 is power and bit 1 is light mode, so 0x03 gives power
     * 1 and mode 1, while 0x02 gives power 0 and mode 1. Bytes 3 to 5 are masked with 0xFF so
     * values above 0x7F stay positive (a byte of -1 reads as 255) before scaling to a percentage.
     * Bytes 6 to 8 become the color.
     */
    public void updateMeshState(Device device, byte[] state) {
        Context context = SingletonApplication.INSTANCE.getApplicationContext();

        device.setLinkedByMesh(true);

        //update light
        Intent intent = new Intent(context.getClass().getName());
        intent.putExtra("DEVICE", device);
        intent.putExtra(KEY_POWER_STATE, (state[2] & 0x01) == 1 ? 1 : 0);
        // White brightness is scaled from the range 1 to 0x7F, white temperature from 0 to 0x7F
        // and color brightness from 10 to 100.
        intent.putExtra(KEY_WHITE_BRIGHTNESS, MathUtils.valueToPercentage((state[3] & 0xFF), 1, 0x7F ));
        if(device.getProperties().contains("white_temperature")) {
            intent.putExtra(KEY_WHITE_TEMPERATURE, MathUtils.valueToPercentage((state[4] & 0xFF), 0, 0x7F));
        }
        intent.putExtra(KEY_COLOR_BRIGHTNESS, MathUtils.valueToPercentage((state[5] & 0xFF), 10, 100));
        intent.putExtra(KEY_COLOR, ByteUtils.bytesToColor(new byte[]{state[6], state[7], state[8]}));
        intent.putExtra(KEY_LIGHT_MODE, ((state[2] >> 1) & 0x01) == 1 ? 1 : 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }



    public boolean isMeshEnabled() {
        return meshEnabled;
    }

    /**
     * Disabling tears down each active entry point: it clears the entry point flag on its device,
     * disconnects it and forgets it. Enabling changes only the flag. With Bluetooth off, both
     * entry point fields are cleared whatever the argument.
     */
    public void setMeshEnabled(boolean isMeshEnabled) {
        // The activation checks run before meshEnabled changes, because both of them depend on it.
        if (isBLEMeshActivated() && !isMeshEnabled) {
            bleMeshNetworkController.getDevice().setMeshEntryPoint(false);
            bleMeshNetworkController.disconnect();
            bleMeshNetworkController = null;
        }

        if (isZigbeeMeshActivated() && !isMeshEnabled) {
            zigbeeMeshNetworkController.getDevice().setIsZigbeeMeshEntryPoint(false);
            zigbeeMeshNetworkController.disconnect();
            zigbeeMeshNetworkController = null;
        }

        this.meshEnabled = isMeshEnabled;

        if(!DeviceScanner.getInstance().isBluetoothOn()){
            bleMeshNetworkController = null;
            zigbeeMeshNetworkController = null;
        }
    }

    /**
     * True only with mesh enabled and a connected BLE entry point.
     */
    public boolean isBLEMeshActivated() {
        return isMeshEnabled() && isConnectedToBLEMeshEntryPoint();
    }

    // Zigbee mesh entry point listener
    DeviceController.DeviceListener zigbeeEntryPointListener = new DeviceController.DeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            Log.i(this.getClass().getName(), "zigbeeEntryPointListener.onConnected() CONNECTED to zigbee entry point : " + controller);
            // Refreshes the switches that control the entry point device once the connection is
            // up.
            broadcastSwitchStatusRelated(controller.getDevice());
        }

        @Override
        public void onDisconnected(DeviceController controller, int... code) {
            if (controller == zigbeeMeshNetworkController) {
                Log.w(this.getClass().getName(), "onDisconnected() DISCONNECTED from zigbee entry point : " + controller);
                resetZigbeeMeshNetworkController();
            }
        }

        @Override
        public void onChange(DeviceController controller, String dataUUID, Object... data) {}
        @Override
        public void onRead(DeviceController controller, String dataUUID, Object... data) {}
        @Override
        public void onWrite(DeviceController controller, String dataUUID, Object... data) {}

        @Override
        public void onMtuChanged(int newMtu, int status) {

        }
    };

    // BLE mesh entry point listener
    DeviceController.DeviceListener bleMeshEntryPointListener = new DeviceController.DeviceListener() {
        // Resets only when the disconnected controller is the current BLE entry point; candidates
        // that drop before being recorded are ignored.
        @Override
        public void onDisconnected(DeviceController controller, int... code) {
            if (controller == bleMeshNetworkController) {
                Log.w(this.getClass().getName(), "onDisconnected() DISCONNECTED from BLE mesh entry point : " + controller);
                resetBLEMeshNetworkController();
            }
        }

        @Override
        public void onConnected(DeviceController controller) {}

        @Override
        public void onMtuChanged(int newMtu, int status) {

        }

        @Override
        public void onChange(DeviceController controller, String dataUUID, Object... data) {}
        @Override
        public void onRead(DeviceController controller, String dataUUID, Object... data) {}
        @Override
        public void onWrite(DeviceController controller, String dataUUID, Object... datas) {}
    };

    /**
     * Finds the device by MAC in scannedDevices, falling back to the devices database, and logs
     * and drops a status from an unknown device. It then records the mesh address, link,
     * provisioning state and status, broadcasts the light state and refreshes the switches that
     * control the device.
     */
    public void updateZigbeeDeviceStatus(StatusNotification statusNotification) {
        Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
        Device device = scannedDevices.get(statusNotification.getMacAddress());
        if(device==null) {
            device = DevicesDbHelper.getDeviceByMACAddress(DatabaseHelper.getInstance(applicationContext), statusNotification.getMacAddress());
            if(device==null) {
                Log.e(getClass().getName(), "updateZigbeeDeviceStatus() Status received for an unknown device : " + statusNotification);
                return;
            }
            device.setMeshId(statusNotification.getMeshAddress());
            // The empty network name matches only a device with an empty friendly name, so a
            // device loaded from the database here does not get delayed groups flushed by
            // addToControllerMap.
            addToControllerMap(device, "");
        }  else {
            device.setMeshId(statusNotification.getMeshAddress());
            // A status arrived in time, so the pending no-status checker for this device is
            // cancelled.
            device.cancelZigbeeStatusCheckerTask();
        }
        device.setLinkedByMesh(true);
        device.setZigbeeProvisionState(statusNotification.getProvisionState());
        device.setCurrentStatus(statusNotification);
        //update light
        Intent intent = new Intent(applicationContext.getClass().getName());
        intent.putExtra("DEVICE", device);
        intent.putExtra(KEY_POWER_STATE, statusNotification.getPowerState());
        intent.putExtra(KEY_LIGHT_MODE, statusNotification.getLightMode());

        intent.putExtra(KEY_COLOR, statusNotification.getColor());
        intent.putExtra(KEY_COLOR_BRIGHTNESS, statusNotification.getBrightness());
        // The same brightness value is sent as both color and white brightness.
        intent.putExtra(KEY_WHITE_BRIGHTNESS, statusNotification.getBrightness());
        if(device.getProperties().contains("white_temperature")) {
            intent.putExtra(KEY_WHITE_TEMPERATURE, statusNotification.getWhiteTemperaturePercent());
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);

        broadcastSwitchStatusRelated(device);
    }

    /**
     * For each switch that controls the device, recomputes the switch's status with
     * MeshUtils.updateSwitchStatus and broadcasts its power state. A device with no controlling
     * switches only causes a log line.
     */
    private void broadcastSwitchStatusRelated(Device device) {
        Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();

        // Broadcast the status of every switch controlling this device
        if (device.getControllingSwitchSet() != null && device.getControllingSwitchSet().size() > 0) {
            for (Device relatedDeive : device.getControllingSwitchSet()) {

                Intent intent = new Intent(applicationContext.getClass().getName());
                intent.putExtra("DEVICE", relatedDeive);
                Set<Device> controlledDeviceSet = relatedDeive.getControlledDeviceSet();

                // Check if status of AT LEAST one device controlled
                // by the given relatedDeive devices is ON or not
                MeshUtils.updateSwitchStatus(relatedDeive);

                int switchPowerState = relatedDeive.getCurrentStatus().getPowerState();

                Log.i(this.getClass().getName(), "broadcastSwitchStatusRelated() " + relatedDeive  + " controlled devices: " + controlledDeviceSet + " => switchPowerState = " + switchPowerState);

                intent.putExtra(KEY_POWER_STATE, switchPowerState);
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
            }
        } else {
            Log.d(this.getClass().getName(), "broadcastSwitchStatusRelated() no RCU device found for " + device);
        }
    }

    /**
     * Runs after each Zigbee poll. For every Zigbee-meshable device of the home network, it
     * schedules the no-status checker (except for the entry point and RCU devices) and flushes
     * delayed mesh groups through the entry point. It returns at once when no Zigbee entry point
     * is active.
     */
    public void armTimerForZigbeeStatus() {
        if(!isZigbeeMeshActivated()) return;
        synchronized (scannedDeviceToControllerMap) {
            Iterator<Device> it = scannedDeviceToControllerMap.keySet().iterator();
            while (it.hasNext()) {
                Device device = (Device) it.next();
                if (device.isZigbeeMeshable() && device.friendlyName.equals(DeviceScanner.getInstance().getHomeMeshNetworkName())) {
                    // Start status checker timer
                    if (!device.isZigbeeMeshEntryPoint() && !device.isRCU()) {
                        getZigbeeNetworkTimer().schedule(device.getZigbeeStatusCheckerTask(), NO_ZIGBEE_STATUS_TIMEOUT);
                    }

                    // Also check if mesh group should be sent to this new device
                    if (DelayedMeshOperationManager.hasDelayedOperation(device.getUUID())) {
                        List meshGroups = MeshUtils.getMeshGroups(SingletonApplication.INSTANCE.getApplicationContext(), device);
                        Log.w(TAG, "armTimerForZigbeeStatus() running delayed mesh operation for " + device + " (" + ByteUtils.getShortAsBytesToString(device.meshId)+ ") meshGroup = " + meshGroups);
                        zigbeeMeshNetworkController.writeInternal(device.meshId, "mesh_groups", new Object[] {meshGroups});
                    }
                }
            }
        }
    }

    /**
     * True only with mesh enabled and a connected Zigbee entry point.
     */
    public boolean isZigbeeMeshActivated() {
        return meshEnabled && isConnectedToZigbeeMeshEntryPoint();
    }

    /**
     * Search into HomeDB if the device is saved into it and upload field if needed
     * @param device to search
     */
    private void uploadMacAddressIfNeeded(Device device) {
        HomeDbHelper homeDbHelper = new HomeDbHelper(SingletonApplication.INSTANCE.getApplicationContext());
        boolean isMacAddressMissing = false;

        //Read
        Cursor cursor;
        String [] projection = {
                "macAddress"
        };

        // Filter results WHERE "uuid" = device uuid
        SelectionBuilder selBuilder = new SelectionBuilder();
        selBuilder.where("uuid LIKE ?", device.uuid);

        cursor = homeDbHelper.query("devices", projection,
                selBuilder.getSelection(),
                selBuilder.getSelectionArgs(),
                null
        );

        // With no matching row, isMacAddressMissing stays false and nothing is written.
        if(cursor.moveToFirst()) {
            isMacAddressMissing = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("macAddress")));
        }
        cursor.close();

        if(isMacAddressMissing) {
            if(!TextUtils.isEmpty(device.hardwareAddress)) {
                ContentValues values = new ContentValues();
                values.put("macAddress", device.hardwareAddress.toLowerCase());

                selBuilder = new SelectionBuilder();
                selBuilder.where("uuid LIKE ?", device.uuid);
                homeDbHelper.update("devices", values, selBuilder.getSelection(), selBuilder.getSelectionArgs());
            }

        }
        // The helper is opened and closed on each call.
        homeDbHelper.close();
    }

    /**
     * Writes the device's current firmwareVersion to the version column of the matching rows, with
     * a helper opened and closed per call.
     */
    private void updateFirmwareVersion(Device device) {
        HomeDbHelper homeDbHelper = new HomeDbHelper(SingletonApplication.INSTANCE.getApplicationContext());
        ContentValues values = new ContentValues();
        values.put("version", device.firmwareVersion);

        SelectionBuilder selBuilder = new SelectionBuilder();
        selBuilder.where("uuid LIKE ?", device.uuid);
        homeDbHelper.update("devices", values, selBuilder.getSelection(), selBuilder.getSelectionArgs());

        homeDbHelper.close();
    }

    /**
     * A null key or device is logged and recorded as a non-fatal Crashlytics report instead of
     * being stored; ConcurrentHashMap would otherwise throw NullPointerException on the put.
     */
    public void putInScannedDevices(String key, Device device){

        if (key == null) {
            Log.e(this.getClass().getName(), "putInScannedDevices() id is null. device : " + device);
            FirebaseCrashlytics.getInstance().log("putInScannedDevices() id is null. device : " + device);
            FirebaseCrashlytics.getInstance().recordException( new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_SCANNED_DEVICE_ID"));
            return;
        }
        if (device == null) {
            Log.e(this.getClass().getName(), "putInScannedDevices() device is null. id : " + key);
            FirebaseCrashlytics.getInstance().log("putInScannedDevices() device is null. id : " + key);
            FirebaseCrashlytics.getInstance().recordException( new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_SCANNED_DEVICE"));
            return;
        }

        scannedDevices.put(key, device);
    }
    /**
     * Reset all previous devices to linked by scan
     */
    public void resetAllLinkedByBLE() {
        resetBLEMeshNetworkController();
        for (Device device : scannedDevices.values()) {
            device.resetBLELink();

            DeviceController controller = scannedDeviceToControllerMap.get(device);
            //if controller is gateware (created before BLE scan)
            if(controller instanceof GatewareControllable){
                //remove controller if it has no gateware
                if(((GatewareControllable)controller).getGatewareController()==null){
                    scannedDeviceToControllerMap.remove(device);
                }
            }

            // Uses the controller fetched before any removal, so an unmapped but connected
            // controller is still disconnected.
            if (controller != null && controller.isConnected()) {
                controller.disconnect();
            }
        }
        resetZigbeeMeshNetworkController();
    }

    /**
     * Searches the controller map's keys, unlike getDeviceByUUID, which reads scannedDevices. Each
     * key's getUUID must be non-null for the comparison.
     */
    public Device getScannedDevicebyUUID(String deviceUUID){
        Iterator<Device> it = DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet().iterator();
        while(it.hasNext()){
            Device currentDevice = it.next();
            if(currentDevice.getUUID().equals(deviceUUID)){
                return currentDevice;
            }
        }
        return null;
    }

    public boolean isBridgeWifiBLEOwned() {
        return isBridgeWifiBLEOwned;
    }

    public void setBridgeWifiBLEOwned(boolean isOwned) {
        isBridgeWifiBLEOwned = isOwned;
    }

    public void clearBridgeWifiDIO1Set() {
        bridgeWifiDIO1Set.clear();
    }

    public Set<Device> getBridgeWifiDIO1Set() {
        return bridgeWifiDIO1Set;
    }

    public boolean isWifiDeviceSetupRunning() {
        return isWifiDeviceSetupRunning;
    }

    public void setWifiDeviceSetupRunning(boolean isWifiDeviceSetupRunning) {
        this.isWifiDeviceSetupRunning = isWifiDeviceSetupRunning;
    }


    public boolean isIgnoreFirmwareVersionFromBLE() {
        return ignoreFirmwareVersionFromBLE;
    }

    public void setIgnoreFirmwareVersionFromBLE(boolean bIgnoreFirmwareVersionFromBLE) {
        ignoreFirmwareVersionFromBLE = bIgnoreFirmwareVersionFromBLE;
    }

    /**
     * Starts a new Timer on each call, which clears the ignore flag after 30000 ms. With several
     * calls pending, the earliest one to fire clears it.
     */
    public void scheduleResetIgnoreFlag() {
        TimerTask ignoreResetFlagTimerTask = new TimerTask() {
            @Override
            public void run() {
                setIgnoreFirmwareVersionFromBLE(false);
            }
        };
        Timer ignoreResetFlagTimer = new Timer();
        ignoreResetFlagTimer.schedule(ignoreResetFlagTimerTask, 30000);
    }

    /**
     * Only mesh devices are counted and reported. Each failure raises the counter and sends a
     * "ConnectionFailed" analytics event with the model name, status and remaining tries.
     */
    public void onFailedConnectionTry(Device device, int status, int remainingConnectionTry) {
        if (device.isMesh()) {
            // Registered the device & status in Analytics
            failedMeshConnectionAttemptsCount++;

            Bundle bundle = new Bundle();
            bundle.putString("modelName", device.modelName);
            bundle.putInt("status", status);
            bundle.putInt("remainingConnectionTry", remainingConnectionTry);

            FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext())
                    .logEvent("ConnectionFailed", bundle);

            Log.w(this.getClass().getName(), "onFailedConnectionTry() device : " + device + " status = " + status + " remainingConnectionTry = " + remainingConnectionTry +
                    " failedMeshConnectionAttemptsCount = " + failedMeshConnectionAttemptsCount);
        }
    }

    public int getFailedMeshConnectionAttemptsCount() {
        return failedMeshConnectionAttemptsCount;
    }

    public boolean isDiscoModeRunning() {
        return isDiscoModeRunning;
    }

    public void setDiscoModeRunning(boolean discoModeRunning) {
        isDiscoModeRunning = discoModeRunning;
    }

    public ZigbeeMeshController getZigbeeMeshNetworkController() {
        return zigbeeMeshNetworkController;
    }

    public boolean isDoKeepBLEConnexion() {
        return doKeepBLEConnexion;
    }

    public void setDoKeepBLEConnexion(boolean doKeepBLEConnexion) {
        this.doKeepBLEConnexion = doKeepBLEConnexion;
    }

    public boolean isAutoConnectToMesh(){
        return autoConnectToMesh;
    }

    /**
     * Cancelled timers are cleared by resetBLEMeshNetworkController, so this builds a new one when
     * needed.
     */
    public Timer getBLEMeshNetworkTimer() {
        if (bleMeshNetworkTimer == null) {
            bleMeshNetworkTimer = new Timer();
        }
        return bleMeshNetworkTimer;
    }

    /** A mesh device of the home (its friendly name is the home mesh name) that is eligible as BLE entry point. */
    public boolean isHomeMeshEntryPointCandidate(Device device) {
        String homeMeshNetworkName = DeviceScanner.getInstance().getHomeMeshNetworkName();
        return device.isMesh() && homeMeshNetworkName != null && homeMeshNetworkName.equals(device.friendlyName)
                && DeviceUtils.isEligibleAsMeshEntryPoint(device);
    }

    /**
     * The aim of Elector task is to pick the BEST mesh device to become the BLE entry point candidate
     *  The entry point candidate is found using RSSI and if device is connected, it use is directly
     * @return the TimerTask
     */
    public TimerTask getBLEMeshElectorTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Device bestDeviceElected=null;

                // Look over scanned devices to get the best entry point candidate
                for (Map.Entry<Device, DeviceController> entry : scannedDeviceToControllerMap.entrySet()) {
                    Device deviceToConnect = entry.getKey();
                    DeviceController controllerToConnect = entry.getValue();

                    // Select candidate rule :
                    // 1 - Device is a mesh device
                    // 2 - Device is part of the Home
                    // 3 - Device is eligible as BLE entry point
                    if (isHomeMeshEntryPointCandidate(deviceToConnect)) {
                        // If this device is already connected (connection between scan => no reconnection)
                        if (controllerToConnect.isConnected()) {
                            Log.w(this.getClass().getName(), "getBLEMeshElectorTask().run() already connected ! Use it as entry point : " + deviceToConnect);
                            // An already connected candidate is adopted directly as entry point,
                            // through its mesh controller for a Bluefi device, and the RSSI
                            // comparison stops.
                            bleMeshNetworkController = controllerToConnect instanceof BluefiController
                                    ? ((BluefiController) controllerToConnect).getMeshDeviceController()
                                    : (TelinkMeshController) controllerToConnect;
                            // When this happens after a best candidate was already chosen,
                            // updateMeshNetworkController is still called with it below, but its
                            // BLE branch does nothing because bleMeshNetworkController is now set.
                            break;
                        } else {
                            // Best RSSI device using scan will be the better to elect as BLE mesh entry point
                            if (!deviceToConnect.getLinkedByScan()) {
                                Log.i(this.getClass().getName(), "Candidate device is not linked by scan => cannot use it");
                            } else {
                                // Ties keep the earlier candidate. Between RSSI values of -75 and
                                // -60, the device at -60 wins because it is greater.
                                if (bestDeviceElected == null || deviceToConnect.getRssi() > bestDeviceElected.getRssi()) {
                                    if (bestDeviceElected != null) {
                                        Log.w(this.getClass().getName(), "New BEST candidate : " + deviceToConnect + " RSSI:" + deviceToConnect.getRssi() + " has a better RSSI than " + bestDeviceElected + " RSSI:" + bestDeviceElected.getRssi());
                                    }
                                    bestDeviceElected = deviceToConnect;
                                }
                            }
                        }
                    }
                }

                // Cleared before the call below, because updateMeshNetworkController returns early
                // while bleMeshElectorTask is non-null.
                bleMeshElectorTask=null;
                if (bestDeviceElected!=null) {
                    // If we have an entry point connect to him
                    updateMeshNetworkController(bestDeviceElected, DeviceScanner.getInstance().getHomeMeshNetworkName());
                } else {
                    Log.d(this.getClass().getName(), "getBLEMeshElectorTask().run() no candidate FOUND as BLE mesh network entry point");
                }
            }
        };
    }

    /**
     * Cancelled timers are cleared by resetZigbeeMeshNetworkController, so this builds a new one
     * when needed.
     */
    public Timer getZigbeeNetworkTimer() {
        if (zigbeeNetworkTimer == null) {
            zigbeeNetworkTimer = new Timer();
        }
        return zigbeeNetworkTimer;
    }

    /**
     * Sets the mesh id on the device's directly linked Zigbee controller. With an active Zigbee
     * entry point and a meshable device, the id is also set on the entry point's clone for that
     * device. Any other controller type is only logged.
     */
    public void updateZigbeeMeshId(Device device, short meshId) {
        DeviceController deviceController = DeviceManager.getInstance().getController(device, true);
        if (deviceController instanceof ZigbeeMeshController) {
            ((ZigbeeMeshController)deviceController).setMeshId(meshId);

            if (device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
                zigbeeMeshNetworkController.getClonedController(device).setMeshId(meshId);
            }
        } else {
            Log.e(this.getClass().getName(), "updateZigbeeMeshId() device controller is not for zigbee : " + deviceController + " device = " + device);
        }
    }
}
