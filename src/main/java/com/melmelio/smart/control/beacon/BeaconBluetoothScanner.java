/*
 * Turns non-beacon BLE advertisements reported by the beacon library into Device objects for the
 * home mesh network. startScan registers this object as the library's non-beacon callback after a
 * 3 s delay, and stopScan cancels that and unregisters it. Each advertisement goes through onScan,
 * which reads the advertised name and product id. Only non-switch devices whose name equals the
 * stored home mesh name are passed on to onScan(Device).
 */
package com.melmelio.smart.control.beacon;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.Scanner;
import com.melmelio.smart.control.util.OtaUtils;

import java.io.UnsupportedEncodingException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;

public abstract class BeaconBluetoothScanner implements Scanner<Device>, NonBeaconLeScanCallback {

    private static final String TAG = "BeaconBluetoothScanner";

    private static final long DELAY = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Read once in the constructor from shared preferences, so a mesh name saved later is not seen
     * by this instance.
     */
    private String mHomeMeshNetworkName;
    private BeaconManager mBeaconManager;


    public BeaconBluetoothScanner(Context ctx) {
        mHomeMeshNetworkName = ctx.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE)
                .getString("mesh_name", "");
        mBeaconManager = BeaconManager.getInstanceForApplication(ctx);
    }

    @Override
    public boolean startScan() {
        // Registration waits DELAY ms, while the method returns false at once.
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                Log.w(this, "BeaconBluetoothScanner.startScan() !!! ");
                mBeaconManager.setNonBeaconLeScanCallback(BeaconBluetoothScanner.this);
            }
        }, DELAY);
        return false;
    }

    @Override
    public boolean stopScan() {
        // Removing every pending callback stops a start that is still waiting from registering
        // after the stop.
        mHandler.removeCallbacksAndMessages(null);
        mBeaconManager.setNonBeaconLeScanCallback(null);
        return false;
    }

    @Override
    public void onNonBeaconLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        onScan(device, rssi, scanRecord);
    }

    protected void onScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        String friendlyName = null;
        byte[] productId = new byte[]{0,0};

        if (scanRecord != null) {
            // In the BLE advertising format, AD type -1 (0xFF) is manufacturer specific data and 9
            // is the complete local name.
            final AdvertisingPacket manufacturerSpecific = AdvertisingPacket.from(scanRecord, (byte) -1);
            final AdvertisingPacket completedName = AdvertisingPacket.from(scanRecord, (byte) 9);
            if (completedName != null && completedName.data != null) {
                try {
                    friendlyName = new String(completedName.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // issue with encoding name
                }
            }

            if (manufacturerSpecific != null) {
                // Falls back to product id {0, 0} when the data yields none.
                productId = ManufacturerSpecificData.getProductId(manufacturerSpecific.data, new byte[]{0, 0});
            }
        }

        // A missing scan record, a missing name or a failed decode all leave the name null, so
        // createDevice never receives a null scanRecord.
        if (friendlyName == null){
            return;
        }

        if (friendlyName.equals(mHomeMeshNetworkName)) {
            final String macAddress = device.getAddress();
            final String uuid = HardwareUtils.getUuid(macAddress);

            Device newDevice = createDevice(productId, scanRecord, friendlyName, macAddress, uuid, rssi);
            if(!OtaUtils.isSwitch(newDevice))
                onScan(newDevice);
        }
    }

    private Device createDevice(byte[] productId, byte[] scanRecord, String friendlyName, String macAddress, String uuid, int rssi) {
        // The model name is looked up from the product id, and the mesh id is parsed from the raw
        // scan record.
        final String modelName = Device.getModelNameFromProductId(productId);
        return new Device(uuid, friendlyName, modelName, macAddress, null, rssi, scanRecord, productId, AdvertisingPacket.getMeshId(scanRecord));
    }
}
