/*
 * Bridges gateway scan callbacks from GatewareScannerAbstract into the app. Each device the base
 * scanner reports is turned into a Device and forwarded to the shared DeviceScanner. Removals and
 * updates are mirrored into the DeviceManager singleton. When the scan stops, DeviceManager's
 * gateway devices are reset and deinit is queued on the main thread. The started, stopping and
 * keep-scanning callbacks do nothing.
 */
package com.melmelio.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareScannerAbstract;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;

import java.util.Set;

public class GatewareScanner extends GatewareScannerAbstract {

    DeviceScanner deviceScanner;
    Context context;

    /**
     * Passes keysToCapture and the raw gateware resource to the base class; deviceScanner receives
     * every converted device.
     */
    protected GatewareScanner(Context context, Set<String> keysToCapture, DeviceScanner deviceScanner) {
        super(context, keysToCapture, R.raw.gateware);

        this.deviceScanner = deviceScanner;
        this.context = context;
    }

    @Override
    public void onScan(IGWDevice igwDevice) {
        Device device = Device.getGatewareDevice(igwDevice);
        // Device.getGatewareDevice may return null, and such devices are dropped instead of
        // forwarded.
        if (device != null) {
            deviceScanner.onScan(device);
        }
    }

    @Override
    public void setKeepScanning(boolean b) {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onStopping() {
    }

    @Override
    public void onStopped() {
        DeviceManager.getInstance().resetGatewareDevices();

        GatewareScannerAbstract gatewareScannerAbstract = this;

        // deinit is queued on the main looper rather than called inside this stop callback, so it
        // runs on the main thread whatever thread reports the stop.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                gatewareScannerAbstract.deinit();
            }
        });
    }

    @Override
    public void onDeviceRemoved(IGWDevice igwDevice) {
        DeviceManager.getInstance().removeGatewareDevice(igwDevice);
    }

    @Override
    public void onDeviceUpdate(IGWDevice igwDevice) {
        // Only bridge devices are re-reported to the scanner as scans; every update, bridge or
        // not, still reaches DeviceManager below.
        if (igwDevice instanceof IBridgeDevice) {
            Device awoxEeprojectDevice = Device.getGatewareDevice(igwDevice);
            if (awoxEeprojectDevice != null) {
                deviceScanner.onScan(awoxEeprojectDevice);
            }
        }

        DeviceManager.getInstance().updateGatewareDevice(igwDevice);
    }
}
