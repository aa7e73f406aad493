/*
 * Drives a native gateware framework as a device scanner. Construction copies configuration and
 * any optional certificates, then startScan binds a manager asynchronously with five required
 * modules and registers this object for device events. Two flags, mStarted and mProcessing, keep
 * start and stop requests from overlapping. stopScan defers shutdown by STOP_DELAY so that a
 * startScan arriving in that window cancels it. Results and state changes reach subclasses through
 * the onStarted, onStopping, onStopped and onScan hooks.
 */
package com.melmelio.gateware;

import android.content.Context;
import android.os.Handler;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.GatewareListener;
import com.melmelio.smart.control.common.model.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public abstract class GatewareScannerAbstract
        implements Scanner<IGWDevice>, GWDeviceListener, GatewareListener {
    private static final String TAG = GatewareScannerAbstract.class.getName();

    /**
     * Milliseconds between stopScan and the actual shutdown.
     */
    static private final int STOP_DELAY = 5000;
    /**
     * True once the framework has reported a successful start.
     */
    protected boolean mStarted = false;
    /**
     * True while a start or stop request is awaiting its callback.
     */
    protected boolean mProcessing = false;
    /**
     * Cleared on shutdown and on resetL4HConnexion; only the setter makes it true.
     */
    private boolean hasCheckedL4HProvision = false;

    private Handler mHandler;
    private GatewareManager mGatewareManager;
    private Set<String> mProviders;
    /**
     * Modules requested when binding, in the order added by the constructor.
     */
    private List<gwModuleConstants> moduleNeededNames;
    private boolean isCloudNeeded = false;

    protected GatewareScannerAbstract(Context context, Set<String> providers, int gatewareResourceID) {
        // Files are copied at construction, so they are in place before startScan can bind.
        copyResources(context, gatewareResourceID);
        // The no-argument Handler binds to the current thread's Looper, so the constructor must
        // run on a Looper thread; delayed shutdowns run on that thread.
        mHandler = new Handler();
        mProviders = providers;
        moduleNeededNames = new ArrayList<>();
        moduleNeededNames.add(gwModuleConstants.Bridge);
        moduleNeededNames.add(gwModuleConstants.Discoverable);
        moduleNeededNames.add(gwModuleConstants.Actuator);
        moduleNeededNames.add(gwModuleConstants.Light);
        moduleNeededNames.add(gwModuleConstants.Sensor);
    }


    @Override
    public boolean startScan() {
        // Dropping every queued callback cancels a pending delayed shutdown, so stop then start
        // within 5000 ms keeps the framework running.
        mHandler.removeCallbacksAndMessages(null);
        // When already started or a request is pending, nothing is sent and true is still
        // returned.
        if (!mStarted && !mProcessing) {
            try {
                // Set before binding so that a second call before the callback arrives does
                // nothing.
                mProcessing = true;

                mGatewareManager = GatewareManagerImpl.newInstanceBound(moduleNeededNames, mProviders, new GWListener() {

                    @Override
                    public void onSuccess(JSONObject data) {
                        mStarted = true;
                        mProcessing = false;
                        onStarted();
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(TAG, "startScan onError; i:" + i + "; s:" + s + "; gatewareManager:" + mGatewareManager);
                        // Only the pending flag is cleared, so a later startScan retries the bind.
                        mProcessing = false;
                    }
                });
                // Registered as soon as binding returns, without waiting for onSuccess.
                mGatewareManager.setGWDeviceListener(this);

            } catch (UnsatisfiedLinkError e) {
                Log.e(getClass().getName(), "startScan() Gateware not started : " + e.getMessage());
                e.printStackTrace();
                mProcessing = false;
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean stopScan() {
        // While a start is still pending mStarted is false, so nothing is scheduled.
        if (mStarted) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shutdownGateware();
                }
            }, STOP_DELAY);
        }
        return true;
    }

    @Override
    public void onDeviceAdded(IGWDevice iDevice) {
        // Each device the framework adds is passed on as a scan result.
        onScan(iDevice);
    }

    /**
     * Does nothing here; subclasses may override.
     */
    public void unlinkBridges() {
        // DO not unlink bridges by default.
    }

    public void shutdownGateware() {
        if (mGatewareManager == null) {
            Log.e(getClass().getName(), "shutdownGateware() mGatewareManager is null");
            return;
        }
        // Shutdown proceeds only after a completed start and while no other request is pending.
        if (mStarted && !mProcessing) {
            mProcessing = true;

            onStopping();

            // Cleared so provisioning is checked again after the next start.
            hasCheckedL4HProvision = false;

            // Detached first so no device events arrive while stopping.
            mGatewareManager.setGWDeviceListener(null);
            mGatewareManager.stopFramework(new GWListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    onStopped();
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "stopFramework onError; i:" + i + "; s:" + s + "; gatewareManager:" + mGatewareManager);
                    // On failure mStarted stays true and the pending flag is cleared, so shutdown
                    // can be attempted again.
                    mProcessing = false;
                }
            });
        }
    }

    /**
     * Resets and drops the manager and clears both flags, so the next startScan binds a fresh
     * manager.
     */
    public void deinit() {
        if (mGatewareManager != null) {
            mGatewareManager.reset();
            mGatewareManager = null;
        }
        mStarted = false;
        mProcessing = false;
    }

    public Map<String, IGWDevice> getDevices() {
        if (mGatewareManager != null) {
            // With no manager this returns an empty map rather than null.
            return mGatewareManager.getDeviceList();
        } else {
            return new HashMap<>();
        }
    }

    private void copyResources(Context context, int gatewareResourceID) {
        GatewareManagerImpl.copyResource(context, R.raw.configpath, "ConfigPath.ini", false);
        GatewareManagerImpl.copyResource(context, gatewareResourceID, "Gateware.ini", false);

        // Optional certificates, copied only when present in the raw resources
        int clientCertId = context.getResources().getIdentifier("clientcert", "raw", context.getPackageName());
        // getIdentifier returns 0 when no raw resource has that name, so each missing certificate
        // is skipped.
        if (clientCertId != 0) {
            GatewareManagerImpl.copyCertificate(context, clientCertId, "client-cert.pem", true);
        }
        int clientKeyId = context.getResources().getIdentifier("clientkey", "raw", context.getPackageName());
        if (clientKeyId != 0) {
            GatewareManagerImpl.copyCertificate(context, clientKeyId, "client-key.pem", true);
        }
        int caId = context.getResources().getIdentifier("ca", "raw", context.getPackageName());
        if (caId != 0) {
            GatewareManagerImpl.copyCertificate(context, caId, "ca.pem", true);
        }
    }

    public GatewareManager getGatewareManager() {
        return mGatewareManager;
    }

    public String getL4HCloudEnvironment() {
        if (mGatewareManager != null) {
            return mGatewareManager.l4hCloudAccountType();
        }
        // Returns an empty string when no manager exists; the MQTT getter below does the same.
        return "";
    }

    public String getL4HMQTTEnvironment() {
        if (mGatewareManager != null) {
            return mGatewareManager.l4hMQTTAccountType();
        }
        return "";
    }

    public void resetL4HConnexion() {
        Log.w(this, "resetL4HConnexion()");
        // Cleared even when the method returns early below.
        hasCheckedL4HProvision = false;
        if (mGatewareManager == null) {
            Log.e(this, "resetL4HConnexion() Cannot reset L4H because mGatewareManager is null");
            return;
        }
        if (!mGatewareManager.isStarted()) {
            Log.e(this, "resetL4HConnexion() Cannot reset L4H because mGatewareManager is not started");
            return;
        }
        // Both requests are sent without waiting for each other; each outcome is only logged on
        // error.
        mGatewareManager.l4hMQTTUnprovision(new GWListener() {
            @Override
            public void onError(int i, String s) {
                com.melmelio.smart.control.common.Log.e(GatewareScannerAbstract.this, "l4hMQTTUnprovision() onError : " + s);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {

            }
        });
        mGatewareManager.l4hCloudDisconnect(new GWListener() {
            @Override
            public void onError(int i, String s) {
                com.melmelio.smart.control.common.Log.e(GatewareScannerAbstract.this, "l4hCloudDisconnect() onError : " + s);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {

            }
        });
    }

    public boolean hasCheckedL4HProvision() {
        return hasCheckedL4HProvision;
    }

    public void setHasCheckedL4HProvision(boolean hasCheckedL4HProvision) {
        this.hasCheckedL4HProvision = hasCheckedL4HProvision;
    }

    public boolean isL4HCloudConnected() {
        // False whenever no manager exists.
        return mGatewareManager != null && mGatewareManager.isL4HCloudConnected();
    }

    public boolean isCloudNeeded() {
        return isCloudNeeded;
    }

    public void setCloudNeeded(boolean cloudNeeded) {
        isCloudNeeded = cloudNeeded;
    }

    public boolean isL4HConnected() {
        return mGatewareManager != null && mGatewareManager.isL4HConnected();
    }

    public void setL4HCloudDisconnected() {
        if (mGatewareManager != null) {
            mGatewareManager.setL4HCloudDisconnected();
        }
    }

    public void cleanDeviceReference(IGWDevice iDevice) {
        if (mGatewareManager != null) {
            // The device must be non-null, since its reference is read.
            mGatewareManager.removeDevice(iDevice.getReference());
        }
    }
}
