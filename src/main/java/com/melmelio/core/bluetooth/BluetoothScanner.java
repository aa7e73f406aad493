/*
 * Runs Bluetooth LE scans in repeating cycles and turns each advertisement into a Device that is
 * registered with DeviceManager and passed to onScan(Device). startScan starts a low-latency LE
 * scan and asks the headset profile proxy for devices that are already connected. It also
 * schedules a stop after 6.5 s and, while keepScanning is true, a restart 0.5 s after that. Scan
 * callbacks only store the newest result per MAC address in a shared map, and a flusher runnable
 * drains that map every 800 ms into onScan(BluetoothDevice, int, byte[]). That method parses the
 * advertisement, chooses a Bluefi, mesh-companion, headset or plain BLE path, and creates or
 * updates devices and controllers through addAndUpdateBLEDevice and the static helpers.
 */
package com.melmelio.core.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.bluetooth.le.ScanCallbackCompat;
import com.melmelio.bluetooth.le.ScanResultCompat;
import com.melmelio.bluetooth.le.ScanSettingsCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.Scanner;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BluetoothScanner implements Scanner<Device> {

    private static final long SCAN_PERIOD = 7000;
    /**
     * Stopping after 6500 ms and restarting RESTART_SCAN_DELAY (500 ms) later gives a full cycle
     * of 6500 + 500 = 7000 ms.
     */
    private static final long STOP_SCAN_DELAY = 6500;
    private static final long RESTART_SCAN_DELAY = 500; // wait before restarting scan after a complete scan
    /**
     * Interval between drains of scanResultsMap, so each device is reported at most about once per
     * 800 ms.
     */
    private static final long FLUSH_DELAY = 800;

    /**
     * Built with the no-argument Handler constructor, like mHandler, so both post to the looper of
     * the thread that constructs the scanner, and that thread must have a Looper.
     */
    private final Handler scanResultsHandler = new Handler();
    ScanSettingsCompat scanSettingsCompat;

    private Context mContext;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Keyed by the BLE MAC address, so a newer result replaces an older one from the same device
     * until the next flush; a ConcurrentHashMap lets the scan callback and the flusher touch it
     * without extra locking.
     */
    private final Map<String, ScanResultCompat> scanResultsMap = new ConcurrentHashMap<>();
    /**
     * Loaded from the "mesh_name" preference each time startScan runs, and compared with
     * advertised names to accept mesh devices.
     */
    private String mHomeMeshNetworkName;
    private boolean mStarted = false;
    private boolean keepScanning = true;
    /**
     * Set once a scan and its stop timer are posted; while set, further startScan calls return
     * false.
     */
    private boolean isStartScanScheduled = false;
    private SharedPreferences mHomeMeshPreferences;

    /**
     * Does no parsing here: ten adverts from one device within 800 ms lead to a single onScan call
     * carrying the last RSSI and scan record.
     */
    private final ScanCallbackCompat mScanCallback = new ScanCallbackCompat() {

        @Override
        public void onScanResult(final ScanResultCompat result) {
            final String macSt = result.getDevice().getAddress();
            scanResultsMap.put(macSt, result);
        }
    };

    /**
     * Reports each device already connected over the headset profile with RSSI 0 and no scan
     * record, which sends it down the rssi == 0 branch of onScan. The proxy is closed right after
     * that single listing.
     */
    private final BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(final int profile, final BluetoothProfile proxy) {

            for (final BluetoothDevice device : proxy.getConnectedDevices()) {
                onScan(device, 0, null);
            }

            mBluetoothAdapter.closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(final int profile) {}
    };

    /**
     * First posted on scanResultsHandler by startScan, it then reposts itself on mHandler, so from
     * its second run on it is cancelled by stopScan's removeCallbacksAndMessages(null). If it runs
     * after the scanner has stopped, it discards the pending results and does not repost.
     */
    private final Runnable flusherRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                scanResultsMap.clear();
            } else {
                onBatchScanResults(scanResultsMap.values());
                scanResultsMap.clear();
                mHandler.postDelayed(this, FLUSH_DELAY);
            }
        }
    };

    /**
     * mBluetoothAdapter can be null when the device has no Bluetooth adapter; startScan, stopScan
     * and isBluetoothOn check for that before use.
     */
    protected BluetoothScanner(Context context) {
        mContext = context;
        mHandler = new Handler();
        mBluetoothAdapter = BluetoothManagerCompat.getAdapter(mContext);
        mHomeMeshPreferences = context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE);
        scanSettingsCompat = new ScanSettingsCompat.Builder()
                .setScanMode(2).build(); // low latency scan mode
    }

    private void setStartScanScheduled(boolean startScanScheduled) {
        isStartScanScheduled = startScanScheduled;
    }

    /**
     * Dropping a pending result keeps the next flush from reporting that address.
     */
    public void removeScanFromMap(String deviceAddr) {
        if (scanResultsMap.containsKey(deviceAddr)) {
            scanResultsMap.remove(deviceAddr);
        }
    }

    /**
     * Returns true only when an LE scan was actually started. It returns false when a start is
     * already scheduled, a permission is missing, or the adapter is absent, disabled or not in
     * STATE_ON. When ACCESS_FINE_LOCATION is missing it returns false without logging.
     */
    @Override
    public synchronized boolean startScan() {
        if (isStartScanScheduled) {
            Log.w(getClass().getName(), "startScan() A startScan is already scheduled => do not restart it now");
            return false;
        }
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // From Android 12 (API 31) scanning and reading device names also need BLUETOOTH_SCAN
            // and BLUETOOTH_CONNECT at runtime.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    (mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                            mContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
                Log.e(getClass().getName(), "startScan() Permissions BLUETOOTH_SCAN and/or BLUETOOTH_CONNECT required for Android 12 but not granted");
                return false;
            }
            // After this step mHomeMeshNetworkName always equals the stored mesh_name value, or
            // the empty string when none is stored, so it is never null once a scan has been
            // attempted.
            if (mHomeMeshNetworkName == null || mHomeMeshNetworkName.isEmpty()
                    || !mHomeMeshNetworkName.equals(mHomeMeshPreferences.getString("mesh_name", ""))) {
                mHomeMeshNetworkName = mHomeMeshPreferences.getString("mesh_name", "");
            }

            if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
                Log.e("BluetoothScanner", "startScan() Cannot start scan because BLE service disabled");
                mStarted = false;
                return false;
            }
            // The scan path runs only in STATE_ON; any other state is logged and leaves mStarted
            // false.
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                // Asynchronous: connected headset devices arrive later through mServiceListener.
                mBluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.HEADSET);

                BluetoothLeScannerCompat.getBluetoothLeScanner(mBluetoothAdapter).startScan(scanSettingsCompat, mScanCallback);

                mStarted = true;
                // The first flush comes 800 ms after the scan starts.
                scanResultsHandler.postDelayed(flusherRunnable, FLUSH_DELAY);
                setStartScanScheduled(true);

                // The cycle timer: it stops the scan and posts the restart while keepScanning is
                // true.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() { // stop & start ble scan periodically
                        // stopScan removes every message on mHandler, so the restart runnable must
                        // be posted after this call or it would be cancelled with the rest.
                        stopScan();
                        if (keepScanning) {
                            mHandler.postDelayed(new Runnable() { // WARNING : DO NOT restart immediately because scan stop is asynchronous
                                @Override
                                public void run() {
                                    // The guard at the top of startScan would reject this call
                                    // while the flag is set.
                                    setStartScanScheduled(false);
                                    startScan();
                                }
                            }, RESTART_SCAN_DELAY);
                        } else {
                            Log.i(getClass().getName(),"startScan() keepScanning is false => DO NOT RESTART SCAN");
                        }
                    }
                }, STOP_SCAN_DELAY); // refresh after 6.5 seconds
                return true;
            } else {
                Log.e("BluetoothScanner", "startScan() Cannot start BLE scan because mBluetoothAdapter.getState() = " + mBluetoothAdapter.getState());
                mStarted = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Cancels the cycle timer, any pending restart and the flusher, then stops the LE scan only if
     * one was started, returning true only then. Because pending restarts are removed too, a call
     * from outside ends the periodic cycle until startScan is called again.
     */
    @Override
    public synchronized boolean stopScan() {
        mHandler.removeCallbacksAndMessages(null);
        scanResultsHandler.removeCallbacks(flusherRunnable);
        setStartScanScheduled(false);

        if (mStarted && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {

            BluetoothLeScannerCompat.getBluetoothLeScanner(mBluetoothAdapter).stopScan(mScanCallback);
            mStarted = false;
            return true;
        }
        return false;
    }

    /**
     * Read only when the stop timer fires, so setting false lets the current cycle finish and
     * prevents the next restart.
     */
    @Override
    public synchronized void setKeepScanning(boolean keepScanning) {
        this.keepScanning = keepScanning;
    }

    /**
     * Each buffered result is replayed through the same path as a live advertisement.
     */
    private void onBatchScanResults(final Collection<ScanResultCompat> results) {
        for (final ScanResultCompat result : results) {
            onScan(result.getDevice(), result.getRssi(), result.getScanRecord());
        }
    }

    /**
     * Drops the advertisement when the name or address is missing or when it carries the vendor id
     * in AdvertisingPacket.APPLE_VENDOR_BLE_ID. A model descriptor is looked up by name, falling
     * back to one derived from the product id. Bluefi devices found by product id are matched to
     * stored devices and their mesh companions. RSSI 0 (headset) devices are built directly, and
     * others go to addAndUpdateBLEDevice.
     */
    protected void onScan(final BluetoothDevice bluetoothDevice, int rssi, final byte[] scanRecord) {
        // getName on a BluetoothDevice needs BLUETOOTH_CONNECT from Android 12, so without it
        // nothing is processed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ActivityCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            Log.e(getClass().getName(), "onScan() Permissions BLUETOOTH_SCAN and/or BLUETOOTH_CONNECT required for Android 12 but not granted");
            return;
        }

        String bleScanName = bluetoothDevice.getName();
        String bleScanMacAddress = bluetoothDevice.getAddress();
        short meshId = 0;
        boolean isZigbeeProvisioned = false;
        byte[] scanProductId = new byte[] { 0x00, 0x00 };
        String zigbeeHardwareAddress = null;
        String zigbeeHardwareUuid = null;
        String advertisingBleName = null;
        AdvertisingPacket manufacturerSpecificData = null;
        AdvertisingPacket completeLocalName;
        DeviceDescriptor deviceDescriptor;

        if (bleScanName == null || bleScanMacAddress == null) {
            return;
        }

        // Null when the advertised name matches no descriptor; that case is resolved further down
        // from the product id.
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(bleScanName);

        if (scanRecord != null) {
            // 0xFF and 0x09 are the standard BLE advertising data types for manufacturer specific
            // data and the complete local name.
            manufacturerSpecificData = AdvertisingPacket.from(scanRecord, (byte) 0xFF);
            completeLocalName = AdvertisingPacket.from(scanRecord, (byte) 0x09);

            if (completeLocalName != null && completeLocalName.data != null) {
                advertisingBleName = new String(completeLocalName.data);
            }

            if (manufacturerSpecificData != null && manufacturerSpecificData.data != null) {
                if (manufacturerSpecificData.data.length >= 2
                        && manufacturerSpecificData.data[0] == AdvertisingPacket.APPLE_VENDOR_BLE_ID[0]
                        && manufacturerSpecificData.data[1] == AdvertisingPacket.APPLE_VENDOR_BLE_ID[1]) {
                    return; // do not scan Apple BLE packets
                }

                if (manufacturerSpecificData.data.length >= 14) {
                    // Bit 0 of manufacturer byte 13 is the provisioned flag; shorter payloads
                    // leave it false.
                    isZigbeeProvisioned = ByteUtils.getBitInByte(manufacturerSpecificData.data[13], 0);
                }

                if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {

                    //the hardware address is after the first 4 bytes of the manufacturer specific data
                    if (manufacturerSpecificData.data.length > 9) {
                        scanProductId = new byte[]{manufacturerSpecificData.data[2], manufacturerSpecificData.data[3]};
                        // Bytes 4 to 9 are printed as a colon-separated MAC, e.g. 12 34 56 78 9A
                        // BC gives "12:34:56:78:9A:BC" (Formatter prints negative bytes unsigned),
                        // and that string is turned into the hardware uuid.
                        zigbeeHardwareAddress = String.format(Locale.getDefault(),"%02X:%02X:%02X:%02X:%02X:%02X",
                                manufacturerSpecificData.data[4], manufacturerSpecificData.data[5], manufacturerSpecificData.data[6],
                                manufacturerSpecificData.data[7],manufacturerSpecificData.data[8],manufacturerSpecificData.data[9]);
                        zigbeeHardwareUuid = HardwareUtils.getUuid(zigbeeHardwareAddress);
                    }

                } else {
                    // Non-Bluefi product ids come from the manufacturer data helper, with 00 00 as
                    // the default.
                    scanProductId = ManufacturerSpecificData.getProductId(manufacturerSpecificData.data, new byte[] { 0x00, 0x00 });
                }
            }
        }

        if (deviceDescriptor == null) {

            // for devices that do not advertise their model name,
            // derive it from the product id found in the manufacturer specific data (0xFF)

            String modelName = Device.getModelNameFromProductId(scanProductId);
            deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);

            if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {

                // A Bluefi device identified only by product id is kept only when it advertises
                // under the home mesh name or an unpaired mesh name.
                if (!bleScanName.equals(mHomeMeshNetworkName) && !Device.isMeshDeviceUnpaired(bleScanName)) {
                    return;
                }
                // The hardware address inside the manufacturer data is converted to the uuid used
                // to find an already stored device.
                String macAddress = ManufacturerSpecificData.getHardwareAddress(manufacturerSpecificData.data, null);
                String uuid = HardwareUtils.getUuid(macAddress);
                Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);
                BluefiDevice bluefiDevice = null;
                BluefiController bluefiController = null;
                // A stored BluefiDevice without a controller gets one from DeviceManager; the
                // ignore-mesh-packet flag is checked before and after attaching it.
                if (device != null && device instanceof BluefiDevice) {
                    bluefiDevice = (BluefiDevice) device;
                    if (bluefiDevice.getController() == null) {
                        bluefiController = (BluefiController) DeviceManager.getInstance().getController(bluefiDevice, false);
                        if (bluefiController.isIgnoreMeshPacket()) {
                            return;
                        }
                        bluefiController.setDevice(bluefiDevice);
                        bluefiDevice.setmController(bluefiController);
                    }
                    if (((BluefiController) bluefiDevice.getController()).isIgnoreMeshPacket()) {
                        return;
                    }
                } else {
                    // An unknown device is handed over with a null BLE MAC, and its hardware
                    // address becomes its identity.
                    addAndUpdateBLEDevice(bleScanName, null, rssi, scanProductId, scanRecord, uuid, deviceDescriptor, macAddress, isZigbeeProvisioned);
                    return;
                }

                // Firmware version and RSSI are refreshed even on the branches below that return
                // early.
                bluefiDevice.firmwareVersion = ManufacturerSpecificData.getFirmwareVersionBluefiDevice(manufacturerSpecificData.data);
                bluefiDevice.setRssi(rssi);

                bluefiController = (BluefiController) bluefiDevice.getController();

                // Three outcomes follow: a paired device with no mesh controller gets a mesh
                // companion created, an unpaired one is reported as it is, and one with a
                // controller has its mesh device relinked to this MAC.
                if (bluefiController == null || bluefiController.isIgnoreMeshPacket()) {
                    Log.e(getClass().getName(),"onScan()  bluefiController is null or Wifi Set Pending => Do not set device as ready for connection yet : " + bluefiController);
                    return;
                } else if (bluefiController.getMeshDeviceController() == null && !Device.isMeshDeviceUnpaired(bleScanName)) {
                    // The mesh id is read from the full scan record before the companion device is
                    // built with it.
                    meshId = AdvertisingPacket.getMeshId(scanRecord);
                    createMeshDeviceForBluefiDevice(bluefiDevice, bluefiController, scanRecord, bleScanName, bleScanMacAddress,
                            rssi, scanProductId, meshId, mHomeMeshNetworkName);

                } else if (bluefiController.getMeshDeviceController() == null) {
                    bluefiDevice.scanned();
                    onScan(bluefiDevice);
                    return;

                } else { // handle meshDEvice scanned
                    // The mesh device is given back its controller when that reference is missing,
                    // so it can receive connection events.
                    if (bluefiController.getMeshDeviceController().getDevice().getController() == null) {
                        bluefiController.getMeshDeviceController().getDevice().setmController(bluefiController.getMeshDeviceController());
                    }
                    updateMeshDeviceForBluefiDevice(bluefiController.getMeshDeviceController().getDevice(),
                            bleScanMacAddress);
                }

                // On both branches that reach here a mesh controller exists; the Bluefi device
                // takes its mesh id, and the mesh device is registered under its own uuid.
                bluefiDevice.setMeshId(bluefiController.getMeshDeviceController().getDevice().meshId);
                bluefiDevice.scanRecord = scanRecord;
                bluefiDevice.scanned();
                DeviceManager.getInstance().putInScannedDevices(bluefiController.getMeshDeviceController().getDevice().uuid,
                        bluefiController.getMeshDeviceController().getDevice());
                DeviceManager.getInstance().updateMeshNetworkController(bluefiController.getMeshDeviceController().getDevice(),
                        mHomeMeshNetworkName);
                onScan(bluefiDevice);
                return;
            }
        }

        // RSSI 0 is the value the headset listener passes. These devices are built from the
        // adapter name and MAC alone, with no scan record and mesh id 0.
        if (rssi == 0) {
            String uuid = HardwareUtils.getUuid(bleScanMacAddress);
            if (Device.isSupported(bleScanName, false)) {
                Device device;
                if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
                    device = new BluefiDevice(uuid, bleScanName, bleScanName, bleScanMacAddress, null, rssi, null,
                            scanProductId, (short)0, bleScanMacAddress);
                } else {
                    device = new Device(uuid, bleScanName, bleScanName, bleScanMacAddress, null, rssi, null,
                            scanProductId, (short)0);
                }
                device.scanned();
                onScan(device);
                DeviceManager.getInstance().addToControllerMap(device, mHomeMeshNetworkName);
            }
        } else {

            // Other advertisements are handled only when their complete local name equals the name
            // the adapter reports; a missing scan record therefore ends processing here.
            if (advertisingBleName != null && advertisingBleName.equals(bleScanName)) {

                // For non-Bluefi devices both values are still null, and addAndUpdateBLEDevice
                // then derives the uuid from the BLE MAC.
                String deviceHardwareUUID = zigbeeHardwareUuid;
                String deviceHardwareAddress = zigbeeHardwareAddress;

                if (Arrays.equals(DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, scanProductId)) {
                    return;
                }
                addAndUpdateBLEDevice(bleScanName, bleScanMacAddress, rssi, scanProductId, scanRecord, deviceHardwareUUID,
                        deviceDescriptor, deviceHardwareAddress, isZigbeeProvisioned);
            }
        }
    }

    /**
     * Three paths: Bluefi devices are matched by uuid or hardware address and their controller is
     * refreshed. Devices absent from DeviceManager's map under both MAC and uuid are created.
     * Known devices have their scan record, mesh id, name and RSSI updated. Every successful path
     * ends with scanned(), onScan(Device) and a DeviceManager update.
     */
    private void addAndUpdateBLEDevice(String bleScanName, String bleScanMacAddress, int rssi, byte[] scanProductId, byte[] scanRecord,
                                           String uuid, DeviceDescriptor deviceDescriptor, String advertisingHardwareAddress,
                                           boolean isZigbeeProvisioned) {
        Device existingDevice = null;
        boolean isBluefiDevice = false;

        if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
            isBluefiDevice = true;
        }

        if (isBluefiDevice) {
            // Looks up by uuid; anything that is not a BluefiDevice is discarded so that the
            // hardware address lookup below is tried.
            existingDevice = DeviceManager.getInstance().getDeviceByAddress(uuid);
            if (!(existingDevice instanceof BluefiDevice)) {
                existingDevice = null;
            }
            if (existingDevice != null) {
                // Re-registers the device only when its hardware address or BLE MAC changed since
                // the last scan.
                if (!advertisingHardwareAddress.equals(existingDevice.hardwareAddress)
                        || !bleScanMacAddress.equals(((BluefiDevice)existingDevice).getBleAddress())) {

                    ((BluefiDevice)existingDevice).setBleAddress(bleScanMacAddress);
                    BluefiController bluefiController = (BluefiController) DeviceManager.getInstance().getController(existingDevice, false);
                    bluefiController.setDevice(existingDevice);

                    existingDevice.setHardwareAddress(advertisingHardwareAddress);
                    DeviceManager.getInstance().putInScannedDevices(existingDevice.hardwareAddress, existingDevice);
                    DeviceManager.getInstance().broadcastDevice(existingDevice);
                }
            } else {
                // Fallback by hardware address. A new device is stored under both its uuid and
                // hardware address keys and given a controller.
                existingDevice = DeviceManager.getInstance().getDeviceByAddress(advertisingHardwareAddress);
                if (existingDevice == null) {
                    existingDevice = new BluefiDevice(uuid, deviceDescriptor.getFriendlyName(mContext),
                            deviceDescriptor.getModelName(), advertisingHardwareAddress, null, rssi, scanRecord,
                            scanProductId, (short)0, bleScanMacAddress);
                    existingDevice.hardwareAddress = advertisingHardwareAddress;
                    DeviceManager.getInstance().putInScannedDevices(uuid, existingDevice);
                    DeviceManager.getInstance().putInScannedDevices(existingDevice.hardwareAddress, existingDevice);
                    DeviceManager.getInstance().addToControllerMap(existingDevice, null);
                }
            }

            if (existingDevice != null) {

                existingDevice.friendlyName = bleScanName;
                existingDevice.scanRecord = scanRecord;

                // A missing controller is created through addToControllerMap before the ignore
                // flag and the provisioned bit are applied.
                if (existingDevice.getController() == null || existingDevice.getController() instanceof BluefiController) {
                    BluefiController bluefiController = (BluefiController) existingDevice.getController();
                    if (bluefiController == null) {
                        DeviceManager.getInstance().addToControllerMap(existingDevice, null);
                        bluefiController = (BluefiController) DeviceManager.getInstance().getController(existingDevice, false);
                    }
                    if (bluefiController.isIgnoreMeshPacket()) {
                        return;
                    }

                    bluefiController.setIsProvisioned(isZigbeeProvisioned);
                } else {
                    Log.e(getClass().getName(), "onScan() device.getController() SHOULD BE A BLUEFICONTROLLER ! not a " + existingDevice.getController());
                }

                // The mesh id from the advertisement overwrites the stored one when they differ,
                // e.g. stored 5 and advertised 7 sets 7.
                if (DeviceUtils.isMeshDevice(existingDevice)) { // compare short value Mesh ID from advertisement with device mesh id
                    int meshId = AdvertisingPacket.getMeshId(scanRecord);
                    if (Short.valueOf(existingDevice.meshId).compareTo(Short.valueOf((short) meshId)) != 0) {
                        existingDevice.setMeshId((short) meshId);
                    }
                }

                existingDevice.scanned();
                onScan(existingDevice);
                DeviceManager.getInstance().updateMeshNetworkController(existingDevice, mHomeMeshNetworkName); // triggers manager event
            } else {
                Log.e(getClass().getName(), "addAndUpdateBLEDevice() Device not found address = " + bleScanMacAddress + " uuid = " + uuid);
            }
        } else if (!DeviceManager.getInstance().getDevices().containsKey(bleScanMacAddress) &&
                (uuid == null || !DeviceManager.getInstance().getDevices().containsKey(uuid))) {

            // Reached only when DeviceManager holds the device under neither its MAC nor its uuid;
            // only the home mesh name or names supported with the true flag are accepted.
            if ((bleScanName.equals(mHomeMeshNetworkName) || Device.isSupported(bleScanName, true))) {
                String deviceHardwareUUID =uuid;

                // Only the second product id byte is compared with the constant here.
                if (DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP[1] == scanProductId[1]) {
                    return;
                }
                // A null uuid is derived from the MAC, and a device already stored under that uuid
                // is reused instead of creating a new one.
                if (deviceHardwareUUID == null)  {
                    deviceHardwareUUID = HardwareUtils.getUuid(bleScanMacAddress);
                    existingDevice = DeviceManager.getInstance().getDeviceByUUID(deviceHardwareUUID);
                }

                if (existingDevice == null) {
                    existingDevice = createDevice(scanProductId, scanRecord, bleScanName, bleScanMacAddress,
                            deviceHardwareUUID, rssi, deviceDescriptor);
                } else {
                    existingDevice.productId = scanProductId;
                    existingDevice.scanRecord = scanRecord;
                    existingDevice.uuid = deviceHardwareUUID;
                    existingDevice.setDeviceDescriptor(deviceDescriptor);
                    existingDevice.setRssi(rssi);
                    existingDevice.setHardwareAddress(bleScanMacAddress);

                    // if no controller, set one adapted to the new status in order to handle its status correctly
                    if (existingDevice.getController() == null) {
                        DeviceManager.getInstance().addToControllerMap(existingDevice, mHomeMeshNetworkName);
                    }

                }

                if (existingDevice.friendlyName == null) {
                    // we dont care about devices with no name
                    return;
                }

                // Devices using the home mesh name whose friendly name still equals their model
                // name are skipped when their product id is 00 00.
                if (mHomeMeshNetworkName.equals(bleScanName) && existingDevice.friendlyName.equals(existingDevice.modelName)) {
                    if (Arrays.equals(scanProductId, new byte[] {0x00, 0x00})) {  //Unnamed Awox products
                        return;
                    }
                }

                // Devices of model "GENLm" are accepted only when their MAC starts with "A4:C1".
                if (Objects.equals(existingDevice.modelName, "GENLm") && bleScanMacAddress != null && !bleScanMacAddress.startsWith("A4:C1")) {
                    return;
                }

                existingDevice.scanned();
                onScan(existingDevice);
                DeviceManager.getInstance().addToControllerMap(existingDevice, mHomeMeshNetworkName);
                // A device is always stored under its hardware address, and under the uuid too
                // unless something already occupies that key.
                Device devDeviceWithUUID = DeviceManager.getInstance().getDevices().get(deviceHardwareUUID);

                if (devDeviceWithUUID == null) {
                    DeviceManager.getInstance().putInScannedDevices(deviceHardwareUUID, existingDevice);
                    DeviceManager.getInstance().putInScannedDevices(existingDevice.hardwareAddress, existingDevice);
                } else {
                    DeviceManager.getInstance().putInScannedDevices(existingDevice.hardwareAddress, existingDevice);
                }
            }
        } else { // device already known
            // Looks up by MAC first, then by uuid.
            existingDevice = DeviceManager.getInstance().getDeviceByAddress(bleScanMacAddress);

            if (existingDevice == null) {
                existingDevice = DeviceManager.getInstance().getDeviceByAddress(uuid);
            }

            if (existingDevice != null) {

                existingDevice.scanRecord = scanRecord;

                // A changed mesh id is stored and the device is then removed from DeviceManager
                // with the flag true.
                if (existingDevice.isMesh()) {
                    int meshId = AdvertisingPacket.getMeshId(scanRecord);
                    if (Short.valueOf(existingDevice.meshId).compareTo(Short.valueOf((short) meshId)) != 0) {
                        existingDevice.setMeshId((short) meshId);
                        DeviceManager.getInstance().remove(existingDevice, true);
                    }
                } else if (existingDevice.isZigbeeMesh()) {
                    Map<Byte, AdvertisingPacket> advertisingPacketMap  = AdvertisingPacket.getPacketMap(scanRecord);

                    // handle mesh ID change
                    AdvertisingPacket mfData = AdvertisingPacket.from(existingDevice.scanRecord, (byte) 0xFF);
                    // existingDevice.scanRecord was set to this advertisement a few lines above,
                    // so this reads the new manufacturer data.
                    if (mfData == null) {
                        Log.e(getClass().getName(),"addAndUpdateBLEDevice() MANUFACTURER_SPECIFIC_DATA not found for device " + existingDevice);
                        return;
                    }

                    String firmwareVersion = ManufacturerSpecificData.getFirmwareVersion(mfData.data, false, "");

                    byte stateByte = AdvertisingPacket.getProvisionStateFromManufacturerData(mfData, firmwareVersion, existingDevice.isSwitch());
                    existingDevice.setZigbeeProvisionState(stateByte);

                    if (stateByte == -96) { // provisioned on a third party network
                        Log.d(getClass().getName(),"addAndUpdateBLEDevice() this device is already provisioned on a third party ZigBee network " + existingDevice + " => USE IN GATT ONLY (NO MESH)");
                    }

                    // The mesh id is read from the manufacturer entry (0xFF) of the packet map and
                    // pushed to DeviceManager when it differs from the stored value.
                    short meshIdFromPacket = AdvertisingPacket.getMeshIdFromManufacturerData(advertisingPacketMap.get((byte) 0xFF));

                    if (meshIdFromPacket != existingDevice.meshId) {
                        // The little-endian byte form is used only in the log message.
                        byte[] meshIdByes = ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, meshIdFromPacket);
                        Log.i(getClass().getName(),"addAndUpdateBLEDevice() updating mesh address of " + existingDevice + " from " + existingDevice.meshId + " to " +
                                meshIdFromPacket + " (" + ByteUtils.getBytesArrayAsString(meshIdByes) + ")");
                        existingDevice.setMeshId(meshIdFromPacket);
                        DeviceManager.getInstance().updateZigbeeMeshId(existingDevice, meshIdFromPacket);
                    }
                }
                existingDevice.setFriendlyName(bleScanName);
                existingDevice.setRssi(rssi);
                existingDevice.scanned();
                onScan(existingDevice);
                DeviceManager.getInstance().updateMeshNetworkController(existingDevice, mHomeMeshNetworkName);
            }
        }
    }

    /**
     * Creates the mesh companion of a Bluefi device: a plain Device with uuid plus "_telink",
     * named after the home mesh and carrying the advertised mesh id. Order matters, because the
     * calls after updateMeshDeviceController read the mesh controller that call registers, and
     * that controller is null on the onScan path that calls this method.
     */
    public static void createMeshDeviceForBluefiDevice(BluefiDevice bluefiDevice, BluefiController bluefiController,
                                                       byte[] scanRecord, String bleScanName, String bleScanMacAddress,
                                                       int rssi, byte[] scanProductId, short meshId,
                                                       String homeMeshNetworkName) {
        Device newMeshDevice = new Device(bluefiDevice.uuid + "_telink", homeMeshNetworkName, bluefiDevice.modelName,
                bleScanMacAddress, null, rssi, scanRecord,
                scanProductId, meshId);
        newMeshDevice.setMasterDevice(bluefiDevice);
        DeviceManager.getInstance().putInScannedDevices(newMeshDevice.uuid, newMeshDevice);
        newMeshDevice.setAlternativeConnectionType(bluefiDevice.getAlternativeConnectionType());

        // The descriptor is cloned so that clearing isBluefiDevice for the companion leaves the
        // Bluefi device's own descriptor marked true.
        DeviceDescriptor newDeviceDescriptor = bluefiDevice.getDeviceDescriptor().clone();
        newDeviceDescriptor.isBluefiDevice = false;
        newMeshDevice.setDeviceDescriptor(newDeviceDescriptor);

        bluefiDevice.setMeshId(newMeshDevice.meshId);

        //register a mesh controller to the bluefi controller
        bluefiController.updateMeshDeviceController(newMeshDevice);

        //map the mesh device to the mesh controller of the bluefi controller
        DeviceManager.getInstance().putControllerToDeviceMap(newMeshDevice, bluefiController.getMeshDeviceController());

        //register the device to the new controller to be notified by the connections of the mesh device.
        newMeshDevice.setmController(bluefiController.getMeshDeviceController());

        //update the bluetoothDevice of the mesh controller
        bluefiController.getMeshDeviceController().updateBluetoothDevice();

        return;
    }

    /**
     * Points the existing mesh device at the BLE MAC it was just scanned from and marks it as
     * linked by scan.
     */
    private void updateMeshDeviceForBluefiDevice(Device device, String bleScanMacAddress) {
        device.setHardwareAddress(bleScanMacAddress);
        device.setLinkedByScan(true);
    }

    /**
     * Bluefi descriptors give a BluefiDevice, and mesh, RCU, home-mesh, unpaired, "S-" or
     * switch-prefixed names give a mesh Device; both read the mesh id from the scan record.
     * Anything else becomes a plain Device named after itself.
     */
    private Device createDevice(byte[] scanProductId, byte[] scanRecord, String name, String macAddress, String uuid,
                             int rssi, DeviceDescriptor deviceDescriptor) {

        if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {

            int meshId = AdvertisingPacket.getMeshId(scanRecord);
            return new BluefiDevice(uuid, name, name, macAddress, null, rssi, scanRecord,
                    scanProductId, (short) meshId, macAddress);

        } else if (DeviceDescriptor.isMeshDevice(scanProductId) || DeviceDescriptor.isRCUDevice(scanProductId)
                || name.equals(mHomeMeshNetworkName) || name.equals("unpaired") || name.startsWith("S-")
                || DeviceDescriptor.isPrefixedForSwitch(name)) {
            int meshId = AdvertisingPacket.getMeshId(scanRecord);
            return new Device(uuid, name, Device.getModelNameFromProductId(scanProductId), macAddress, null, rssi, scanRecord,
                    scanProductId, (short) meshId);

        } else {
            return new Device(uuid, name, name, macAddress, null, rssi, scanRecord,
                    scanProductId);
        }
    }

    public String getHomeMeshNetworkName() {
        return mHomeMeshNetworkName;
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    public boolean isBluetoothOn() {

        if (mBluetoothAdapter == null)
            return false;
        return mBluetoothAdapter.isEnabled();
    }
}
