package com.melmelio.standin.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.AwoXGattManager;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the air between the phone and the Bluetooth LE devices around it. A test puts
 * stand-in devices (BlePeripheral subclasses) in the air; advertise() hands each device's current
 * advertisement to the scans the app has running (ShadowBluetoothLeScanner), and a connectGatt
 * on a device's address reaches that device (ShadowBluetoothDevice's connection interceptor).
 *
 * Set-up in a test: BleAir.setUp(); TelinkMeshDevice light = BleAir.add(TelinkMeshDevice.light(...));
 * then, with the app scanning, BleAir.advertise() and idle the main looper.
 */
public final class BleAir {

    private static final Map<String, BlePeripheral> DEVICES = new LinkedHashMap<>();

    private BleAir() {
    }

    /**
     * Bluetooth on, the permissions the app asks for granted, no devices in the air, and the app's
     * Bluetooth singletons (kept in statics across the tests of one run) emptied so that they bind
     * to this test's adapter.
     */
    public static BluetoothAdapter setUp() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        DEVICES.clear();
        ReflectionHelpers.setStaticField(BluetoothManagerCompat.class, "mBluetoothAdapter", null);
        ReflectionHelpers.setStaticField(BluetoothLeScannerCompat.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AwoXGattManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceScanner.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(com.melmelio.core.db.DatabaseHelper.class, "sInstance", null);
        BluetoothAdapter adapter = adapter();
        ShadowBluetoothAdapter shadow = shadowOf(adapter);
        shadow.setEnabled(true);
        shadow.setState(BluetoothAdapter.STATE_ON);
        return adapter;
    }

    public static BluetoothAdapter adapter() {
        return BluetoothManagerCompat.getAdapter(RuntimeEnvironment.getApplication());
    }

    /** Puts a device in the air; a connectGatt on its address reaches it from now on. */
    public static <T extends BlePeripheral> T add(T device) {
        DEVICES.put(device.mac, device);
        ShadowBluetoothDevice shadow = Shadow.extract(adapter().getRemoteDevice(device.mac));
        shadow.setName(device.getName());
        shadow.setGattConnectionInterceptor(device::attach);
        return device;
    }

    public static Collection<BlePeripheral> devices() {
        return DEVICES.values();
    }

    /** Each device in range advertises once to every scan the app has running. */
    public static void advertise() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        for (BlePeripheral device : DEVICES.values()) {
            if (!device.inRange) {
                continue;
            }
            BluetoothDevice bluetoothDevice = adapter().getRemoteDevice(device.mac);
            ((ShadowBluetoothDevice) Shadow.extract(bluetoothDevice)).setName(device.getName());
            ScanResult result = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(device.scanRecord()),
                    device.rssi, SystemClock.elapsedRealtimeNanos());
            for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
