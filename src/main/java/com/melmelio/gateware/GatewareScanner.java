/*
 * Binds a gateware manager when a scan starts, passes each added device on to onScan, and shuts
 * the framework down a fixed delay after a scan stops. The constructor copies the configuration
 * files and any bundled certificates before anything else runs. startScan clears every pending
 * delayed shutdown on the handler, so a stop followed by a start within the delay keeps the
 * current manager. mStarted and mStopping are shared between startScan and the stopFramework
 * callbacks. A start made while a shutdown is under way binds a fresh manager and clears
 * mStopping, so the late callback leaves mStarted alone.
 */
package com.melmelio.gateware;

import android.content.Context;
import android.os.Handler;

import com.melmelio.gateware.bridge.BridgeDevice;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.GatewareListener;
import com.melmelio.smart.control.common.model.Scanner;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * GatewareScanner class.
 */
public abstract class GatewareScanner implements Scanner<IGWDevice>, GWDeviceListener, GatewareListener {
    /**
     * Delay in milliseconds between stopScan and shutdownGateware: 5000 ms, so a startScan within
     * 5 s cancels the stop.
     */
    private static final int STOP_DELAY = 5000;
    private GatewareManager mGatewareManager;
    private Handler mHandler;
    private Set<String> mProviders;
    /**
     * True once a manager has been bound. It is cleared only by a stopFramework callback that
     * arrives while mStopping still holds.
     */
    private boolean mStarted = false;
    /**
     * Set when shutdownGateware hands the manager to stopFramework, and cleared by the next
     * startScan.
     */
    private boolean mStopping = false;

    protected GatewareScanner(Context context, Set<String> providers) {
        copyResources(context);
        mHandler = new Handler();
        mProviders = providers;
    }

    /* (non-Javadoc)
     * @see com.melmelio.smart.control.common.model.Scanner#startScan()
     */
    @Override
    public boolean startScan() {
        // A null token removes every pending post on this handler, including any delayed shutdown
        // queued by stopScan.
        mHandler.removeCallbacksAndMessages(null);
        // A new manager is bound only if none is running or a shutdown has begun. For example, if
        // stopScan runs and startScan follows 2 s later, the shutdown is removed, mStarted is true
        // and mStopping is false, so the existing manager stays.
        if (!mStarted || mStopping) {
            Log.e(this, "start gateware");
            mGatewareManager = GatewareManagerImpl.newInstanceBound(mProviders);
            mGatewareManager.setGWDeviceListener(this);
            mStarted = true;
            mStopping = false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.melmelio.smart.control.common.model.Scanner#stopScan()
     */
    @Override
    public boolean stopScan() {
        Log.e(this, "stopScan launched");
        // Each call posts its own delayed shutdown. startScan is the only code here that removes
        // them.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                shutdownGateware();
            }
        }, STOP_DELAY);
        return true;
    }

    /* (non-Javadoc)
     * @see com.melmelio.gateware.resource.device.GWDeviceListener#onDeviceAdded(com.melmelio.gateware.resource.device.IGWDevice)
     */
    @Override
    public void onDeviceAdded(IGWDevice iGWDevice) {
        Log.e(this, "Gateware device %s added", iGWDevice.getName());
        onScan(iGWDevice);
    }

    /**
     * onStopped is reported before the framework stops. The listener is detached first so no
     * onDeviceAdded follows. A startScan after shutdown began binds a new manager.
     */
    public void shutdownGateware() {
        // onStopped is reported even when no manager was ever bound.
        onStopped();

        if (mGatewareManager == null) {
            return;
        }
        // The listener is detached before stopFramework, so no onDeviceAdded reaches this scanner
        // during teardown.
        mGatewareManager.setGWDeviceListener(null);
        mStopping = true;

        mGatewareManager.stopFramework(new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.e(GatewareScanner.this, "stopScan onSuccess");
                // If startScan ran before this callback, mStopping is false and mStarted stays
                // true for the newly bound manager.
                if (GatewareScanner.this.mStopping) { GatewareScanner.this.mStarted = false; }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(GatewareScanner.this, "stopScan onError");
                if (GatewareScanner.this.mStopping) { GatewareScanner.this.mStarted = false; }
            }
        });
    }

    /**
     * Disconnect every known bridge.
     */
    public void unlinkBridges() {
        // With no manager this is an empty map, so the loop does nothing.
        Map<String, IGWDevice> devices = getDevices();
        for (IGWDevice device : devices.values()) {
            if (device instanceof BridgeDevice) {
                BridgeDevice deviceBridge = (BridgeDevice) device;
                deviceBridge.disconnect(null);
            }
        }
    }

    /**
     * Gets the devices.
     *
     * @return the devices
     */
    public Map<String, IGWDevice> getDevices() {
        Log.e(this, "getting device from gateware");
        // Returns a fresh empty map when no manager is bound, so callers never receive null.
        return (mGatewareManager != null ? mGatewareManager.getDeviceList() : new HashMap<String, IGWDevice>());
    }

    /**
     * Copy the resources required by gateware.
     *
     * @param context
     */
    private void copyResources(Context context) {
        GatewareManagerImpl.copyResource(context, R.raw.configpath, "ConfigPath.ini", false);
        GatewareManagerImpl.copyResource(context, R.raw.gateware, "Gateware.ini", false);
        // getIdentifier returns 0 when the app package has no such raw resource. Each certificate
        // is copied only if it is bundled.
        if (context.getResources().getIdentifier("clientcert", "raw", context.getPackageName()) != 0) {
            GatewareManagerImpl.copyCertificate(context, context.getResources().getIdentifier("clientcert", "raw", context.getPackageName()), "client-cert.pem", false);
        }
        if (context.getResources().getIdentifier("clientkey", "raw", context.getPackageName()) != 0) {
            GatewareManagerImpl.copyCertificate(context, context.getResources().getIdentifier("clientkey", "raw", context.getPackageName()), "client-key.pem", false);
        }
        if (context.getResources().getIdentifier("cacert", "raw", context.getPackageName()) != 0) {
            GatewareManagerImpl.copyCertificate(context, context.getResources().getIdentifier("cacert", "raw", context.getPackageName()), "ca-cert.pem", false);
        }
    }
}
