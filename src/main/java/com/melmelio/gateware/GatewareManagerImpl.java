/*
 * Creates and drives a native gateware handler and keeps the devices, modules and L4H state that
 * its events produce. Static factories load the jawGateware library once and build a manager from
 * a configuration string. The constructor registers modules by reflection, then creates the
 * handler and its observer, registers providers and starts the handler. Observed events go through
 * handleResponse, which parses the JSON and either updates the L4H state or hands it to every
 * module; modules report devices back through addDevice, removeDevice and updateDevice, which tell
 * the device listener. Requests go through request(), which keeps each pending request and its
 * listener by unique ID until its callback, and mStarted gates requests and stopping.
 */
package com.melmelio.gateware;

import android.content.Context;
import android.util.Log;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.jawGateware.CGWHandler;
import com.melmelio.jawGateware.CGWObserver;
import com.melmelio.jawGateware.CGWRequest;
import com.melmelio.jawGateware.GWRequestResponse;
import com.melmelio.jawGateware.jawGatewareConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GatewareManagerImpl implements GatewareManager {

    /**
     * Used both as the log tag and as the name given to the handler in the constructor.
     */
    private static final String TAG = "AGWGatewareManagerImpl";

    /**
     * Static and shared by every factory, so System.loadLibrary runs only on the first factory
     * call; each factory checks it before building a manager, so the library is loaded before any
     * handler exists.
     */
    private static boolean LIBRARY_LOADED = false;

    /**
     * Set in the constructor and set back to null only by reset; request() checks it for null as
     * well as checking mStarted.
     */
    private CGWHandler mCgwHandler = null;
    private CGWObserver mCgwObserver = null;
    private GWDeviceListener mGwDeviceListener = null;
    /**
     * Keyed by device reference; getDeviceList hands out this same map, so callers see later
     * additions and removals.
     */
    private Map<String, IGWDevice> mGwDevices = new HashMap<String, IGWDevice>();
    /**
     * Filled once by registerModules; dispatchResponse hands every non-L4H event to each entry.
     */
    private Set<ModuleInterface> modules = new HashSet<>();
    /**
     * Listeners waiting for the handler to stop; being a Set, a listener added twice is told once.
     */
    private Set<GWListener> callbacks = new HashSet<GWListener>();
    private MeshGroupDevice mMeshGroupDevice = null;
    /**
     * Told once the handler has started, or failed to.
     */
    private GWListener mStartListener = null;
    /**
     * Pending requests of the manager itself, keyed by the request's unique ID, as in GWResource.
     */
    private Map<Long, CGWRequest> requests = new HashMap<Long, CGWRequest>();
    /**
     * Shares its keys with requests; a null listener may be stored, and then the reply is only
     * logged.
     */
    private Map<Long, GWListener> requestListeners = new HashMap<Long, GWListener>();

    /**
     * L4H state, taken from the observed L4H resource and from the results of the L4H requests.
     */
    static final String L4H_REFERENCE = "/v1/l4h";
    /**
     * These keep their defaults until the first L4H event or L4H reply reaches updateL4HState.
     */
    private boolean mL4HConnected = false;
    private boolean mL4HProvisioned = false;
    private boolean mL4HCloudConnected = false;
    private String mL4HMQTTAccountType = "";
    private String mL4HCloudAccountType = "";

    /**
     * Registered after an explicit provider list, never when all providers are registered.
     */
    static final String PROVIDER_EXTRA_RESOURCES = "ExtraResources";

    /**
     * A null provider set makes the constructor register every provider.
     */
    public static GatewareManager newInstanceBound(){
        return newInstanceBound(null);
    }

    /**
     * Same library guard as every factory, then a manager in the bound configuration.
     */
    public static GatewareManager newInstanceBound(Set<String> providers) {
        if (!LIBRARY_LOADED) {
            Log.i(TAG, "load library jawGateware");
            System.loadLibrary("jawGateware");
            LIBRARY_LOADED = true;
        }
        return new GatewareManagerImpl(jawGatewareConstants.kGWGatewareConfig_Bound, providers);
    }

    /**
     * Bound gateware with only the given modules (all of them when null) and providers (all of
     * them when null or empty). started is told once the handler has started, or why it failed.
     */
    public static GatewareManager newInstanceBound(List<gwModuleConstants> modules, Set<String> providers, GWListener started) {
        // Same one-time library load as the other factories.
        if (!LIBRARY_LOADED) {
            Log.i(TAG, "load library jawGateware");
            System.loadLibrary("jawGateware");
            LIBRARY_LOADED = true;
        }
        // Unlike the other factories, this one passes a module filter and a start listener
        // through.
        return new GatewareManagerImpl(jawGatewareConstants.kGWGatewareConfig_Bound, providers, modules, started);
    }

    /**
     * Null providers, so every provider is registered.
     */
    public static GatewareManager newInstanceBoundAndGateware() {
        return newInstanceBoundAndGateware(null);
    }

    /**
     * Loads the library once, then builds a manager in the bound-and-gateware configuration.
     */
    public static GatewareManager newInstanceBoundAndGateware(Set<String> providers) {
        if (!LIBRARY_LOADED) {
            Log.i(TAG, "load library jawGateware");
            System.loadLibrary("jawGateware");
            LIBRARY_LOADED = true;
        }
        return new GatewareManagerImpl(jawGatewareConstants.kGWGatewareConfig_BoundAndGateware, providers);
    }

    /**
     * Null providers, so every provider is registered.
     */
    public static GatewareManager newInstanceLocator() {
        return newInstanceLocator(null);
    }

    /**
     * Loads the library once, then builds a manager in the locator configuration.
     */
    public static GatewareManager newInstanceLocator(Set<String> providers) {
        if (!LIBRARY_LOADED) {
            Log.i(TAG, "load library jawGateware");
            System.loadLibrary("jawGateware");
            LIBRARY_LOADED = true;
        }
        return new GatewareManagerImpl(jawGatewareConstants.kGWGatewareConfig_Locator, providers);
    }

    /**
     * There is no provider overload here; null always registers every provider.
     */
    public static GatewareManager newInstanceCloud() {
        if (!LIBRARY_LOADED) {
            Log.i(TAG, "load library jawGateware");
            System.loadLibrary("jawGateware");
            LIBRARY_LOADED = true;
        }
        return new GatewareManagerImpl(jawGatewareConstants.kGWGatewareConfig_Cloud, null);
    }

    /**
     * Null providers, so every provider is registered.
     */
    public static GatewareManager newInstanceRemote(String ip, String port, String messagePort) {
        return newInstanceRemote(ip, port, messagePort, null);
    }


    /**
     * Loads the library once, then passes a JSON configuration instead of a predefined one.
     */
    public static GatewareManager newInstanceRemote(String ip, String port, String messagePort, Set<String> providers) {
        if (!LIBRARY_LOADED) {
            Log.i(TAG, "load library jawGateware");
            System.loadLibrary("jawGateware");
            LIBRARY_LOADED = true;
        }

        String parameter = String.format("{ \"mode\": \"remote\", \"remote\": { \"location\": \"http://%s:%s\", \"messagePort\": %s } }",
                ip,
                port,
                messagePort);
        return new GatewareManagerImpl(parameter, providers);
    }

    /**
     * Gateware constructor.
     * @param parameters the gateware configuration parameters.
     * @param providers the providers to register, or null or empty to register all of them.
     */
    private GatewareManagerImpl(String parameters, Set<String> providers)
    {
        // No module filter, so every known module is tried, and no start listener.
        this(parameters, providers, null, null);
    }

    /**
     * @param moduleNames the modules to register, or null to register all of them.
     * @param startListener told when the handler has started, may be null.
     */
    private GatewareManagerImpl(String parameters, Set<String> providers, List<gwModuleConstants> moduleNames, GWListener startListener)
    {
        // Logs the configuration the handler is built with.
        Log.d(TAG, "Gateware constructor with parameters: " + parameters);
        // Stored before the handler exists because StartCallback reads this field.
        mStartListener = startListener;
        // Modules exist before the handler starts, so the first observed events can reach them.
        registerModules(moduleNames);

        // the handler will start and observe for primary resource
        mCgwHandler = new CGWHandler(TAG, "Gateware.ini", parameters) {
            @Override
            public void StartCallback(int anError)
            {
                // A zero error means the start succeeded; any other value is handed to the start
                // listener as is.
                Log.i(TAG, "handler started (error=" + anError + ")");
                // mStarted is set after both observations are requested but before the listener is
                // told, so the listener can send requests at once.
                if (anError == 0) {
                    RequestObserve("/v1/devices");                        // force a device observer registration at startup
                    // Events of this resource go to updateL4HState through dispatchResponse, not
                    // to the modules.
                    RequestObserve(L4H_REFERENCE);
                    mStarted = true;
                    if (mStartListener != null) {
                        mStartListener.onSuccess(null);
                    }
                } else if (mStartListener != null) {
                    // mStarted stays false, so later requests fail at once with 10010.
                    mStartListener.onError(anError, "handler start failed");
                }
            }
            @Override
            public void StopCallback() {
                Log.i(TAG, "handler stopped");
                // Only logs the count; every waiting listener is still told.
                if (callbacks.size() != 1) {
                    Log.e(TAG, "stop callbacks list contains " + callbacks.size() + " elements.");
                }
                for (GWListener listener : callbacks) {
                    Log.i(TAG, "sending onSuccess on stop callback");
                    listener.onSuccess(null);
                }
                // Cleared so a later stop does not tell the same listeners again.
                callbacks.clear();
                mStarted = false;
                // The handler is deleted after stopping, but the field keeps its reference until
                // reset.
                if (mCgwHandler != null) {
                    mCgwHandler.delete(); // release the handler
                }
            }
        };
        // The observer receives every event of the observed resources registered in StartCallback.
        mCgwObserver = new CGWObserver() {
            @Override
            public void ObserveCallback(GWRequestResponse aResponse) {
                // handle the response, then let the base observer process it
                handleResponse( aResponse );
                // The manager handles the event first, then the base observer gets it.
                super.ObserveCallback( aResponse );
            }
        };

        // register to handler to all components of gateware, or to the given providers and extra resources
        if (providers == null || providers.isEmpty()) {
            // Null or empty providers mean every component is registered.
            mCgwHandler.RegisterAll();
        } else {
            // Each named provider is registered in the set's iteration order, which is not fixed.
            for (String provider: providers) {
                mCgwHandler.Register(provider);
            }
            // Always added to an explicit list, so the extra resources stay available.
            mCgwHandler.Register(PROVIDER_EXTRA_RESOURCES);
        }

        // Started last so every provider registration is in place; the result arrives later in
        // StartCallback.
        mCgwHandler.Start(mCgwObserver);
    }

    /**
     * Written only by StartCallback, StopCallback and reset.
     */
    private boolean mStarted = false;

    @Override
    public void setGWDeviceListener(GWDeviceListener gwDeviceListener) {
        // Logs "null" only when the listener is cleared.
        Log.i(TAG, "set GWDevice Listener " + (gwDeviceListener != null ? "" : "null"));
        mGwDeviceListener = gwDeviceListener;
    }


    @Override
    public Map<String, IGWDevice> getDeviceList() {
        // No copy is made.
        return mGwDevices;
    }

    @Override
    public IGWDevice getDeviceByReference(String reference) {
        // Null when no device has that reference.
        return mGwDevices.get(reference);
    }

    @Override
    public void stopFramework(GWListener listener) {
        Log.i(TAG, "Stopping framework...");
        // Before a successful start the listener gets error 10010 at once, so the listener must
        // not be null in either branch.
        if (mStarted) {
            // Kept until StopCallback tells it of success.
            callbacks.add(listener);
            mCgwHandler.Stop();
        } else {
            listener.onError(10010, "stopFramework: framework not initialized.");
        }
    }



    /**
     * Gives modules direct access to the handler.
     */
    public CGWHandler getGWHandler() { return mCgwHandler; }


    /**
     * The caller's own CGWRequest is not kept in requests or requestListeners; when not started
     * only an error is logged and the callback never fires.
     */
    public void requestPUT(String aJsonUri, String aJSonContent, CGWRequest callback) {
        Log.i(TAG, "Request PUT " + aJsonUri + " " + aJSonContent);
        if (mStarted) {
            mCgwHandler.RequestPUT(aJsonUri, aJSonContent, callback);
        } else {
            Log.e(TAG, "requestPUT: framework not initialized.");
        }
    }

    /**
     *  Register the modules used by Gateware
     *  This method is called by the Gateware constructor.
     */
    private void registerModules(List<gwModuleConstants> moduleNames) {
        // A constant "Light" maps to com.melmelio.gateware.light.LightModule, created with its
        // no-argument constructor. Classes that are not on the classpath are skipped with a debug
        // log.
        for (gwModuleConstants moduleEntry : gwModuleConstants.values()) {
            // A null list lets every constant through.
            if (moduleNames != null && !moduleNames.contains(moduleEntry)) {
                continue;
            }
            String knownModuleName = moduleEntry.toString();
            String className = knownModuleName + "Module";
            String classFullName = String.format("%s.%s.%s", "com.melmelio.gateware", knownModuleName.toLowerCase(), className);

            try {
                Log.i(TAG, "Get class " + classFullName);
                Class<?> clazz = Class.forName(classFullName);
                // Needs a public no-argument constructor; otherwise the exception is logged and
                // the module is skipped.
                Object moduleInstance = clazz.newInstance();
                // The manager is given to the module before it can receive any event.
                if (moduleInstance instanceof ModuleInterface) {
                    ((ModuleInterface) moduleInstance).setManager(this);
                    modules.add((ModuleInterface) moduleInstance);
                } else {
                    Log.e(TAG, classFullName + " does not implement ModuleInterface");
                }
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "Module " + classFullName + " is not available");
            } catch (InstantiationException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     *	Called to notify for a status change
     *	@param gwRequestResponse  - a GWRequestResponse instance , "see GWRequestResponse"
     */
    private void handleResponse(GWRequestResponse gwRequestResponse) {
        // Logs every observed result before it is checked.
        Log.d(TAG, "Handle response: " + gwRequestResponse.getResultString());

        // Null or empty results are logged and dropped; no module sees them.
        if (gwRequestResponse.getResultString() == null || gwRequestResponse.getResultString().isEmpty()) {
            Log.e(TAG, "result is null or empty.");
        }
        else {
            JSONObject json = null;
            try {
                // A parse error leaves json null and is only printed.
                json = new JSONObject(gwRequestResponse.getResultString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (json != null) {
                dispatchResponse(json);
            } else {
                Log.e(TAG, "Can't find json result.");
            }
        }
    }

    /**
     * Every module receives every response; each module decides what concerns it. Only the
     * events of the L4H resource are kept by the manager itself.
     */
    private void dispatchResponse(JSONObject json) {
        // Compared exactly with href, so sub-paths such as /v1/l4h/mqtt still go to the modules; a
        // missing "message" leaves the state untouched.
        if (L4H_REFERENCE.equals(json.optString("href"))) {
            updateL4HState(json.optJSONObject("message"));
            return;
        }
        // Modules are kept in a HashSet, so the order they receive an event in is not fixed.
        for (ModuleInterface m : modules) {
            m.dispatchResponse(json);
        }
    }

    @Override
    public void addDevice(IGWDevice aDevice) {
        // A device with the same reference is replaced, and the listener is told onDeviceAdded
        // again.
        mGwDevices.put(aDevice.getReference(), aDevice);
        if (mGwDeviceListener != null) {
            Log.i(TAG, "onDeviceAdded: " + aDevice.getName());
            mGwDeviceListener.onDeviceAdded(aDevice);
        }
    }

    @Override
    public void removeDevice(String reference) {
        // Unknown references are ignored without telling the listener.
        IGWDevice device = mGwDevices.get(reference);
        if (device != null) {
            mGwDevices.remove(reference);
            if (mGwDeviceListener != null) {
                Log.i(TAG, "onDeviceRemoved: " + device.getName());
                mGwDeviceListener.onDeviceRemoved(device);
            }
        }
    }

    /**
     * Only notifies; the device object must already hold the new values.
     */
    public void updateDevice(String reference) {
        IGWDevice device = mGwDevices.get(reference);
        if (device != null && mGwDeviceListener != null) {
            Log.i(TAG, "onDeviceUpdate: " + device.getName());
            mGwDeviceListener.onDeviceUpdate(device);
        }
    }

    @Override
    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Releases the native handler and observer and forgets devices, modules, listeners, pending
     * requests and the L4H state. The manager cannot be used after this.
     */
    @Override
    public void reset() {
        Log.i(TAG, "reset");
        // Cleared first so request() refuses new work while the rest is released.
        mStarted = false;
        mGwDeviceListener = null;
        mStartListener = null;
        mGwDevices.clear();
        modules.clear();
        callbacks.clear();
        requests.clear();
        requestListeners.clear();
        mMeshGroupDevice = null;
        mL4HConnected = false;
        mL4HProvisioned = false;
        mL4HCloudConnected = false;
        mL4HMQTTAccountType = "";
        mL4HCloudAccountType = "";
        // Deleting both native objects leaves the manager unusable; no factory call reuses it.
        if (mCgwHandler != null) {
            mCgwHandler.delete();
            mCgwHandler = null;
        }
        if (mCgwObserver != null) {
            mCgwObserver.delete();
            mCgwObserver = null;
        }
    }

    @Override
    public void setMeshGroupDevice(MeshGroupDevice meshGroupDevice) {
        mMeshGroupDevice = meshGroupDevice;
    }

    @Override
    public MeshGroupDevice getMeshGroupDevice() {
        return mMeshGroupDevice;
    }

    @Override
    public boolean isL4HConnected() {
        return mL4HConnected;
    }

    @Override
    public boolean isL4HCloudConnected() {
        return mL4HCloudConnected;
    }

    @Override
    public boolean isL4HProvisioned() {
        return mL4HProvisioned;
    }

    @Override
    public void setL4HCloudDisconnected() {
        // Only the local flag changes; nothing is sent.
        mL4HCloudConnected = false;
    }

    @Override
    public String l4hCloudAccountType() {
        return mL4HCloudAccountType;
    }

    @Override
    public String l4hMQTTAccountType() {
        return mL4HMQTTAccountType;
    }

    @Override
    public void handleL4HProvisioningAction(String sessionToken, String cloudAccountType, GWListener listener) {
        // With token "t" and type "x" this sends PUT /v1/l4h/mqtt with
        // {"action":"provision","session_token":"t","account_type":"x"}.
        requestL4H(L4H_REFERENCE + "/mqtt", l4hAction("provision", sessionToken, cloudAccountType), listener);
    }

    @Override
    public void handleL4HCloudConnectAction(String sessionToken, String cloudAccountType, GWListener listener) {
        requestL4H(L4H_REFERENCE + "/cloud", l4hAction("connect", sessionToken, cloudAccountType), listener);
    }

    @Override
    public void l4hMQTTUnprovision(GWListener listener) {
        // Null token and type leave those keys out, giving {"action":"unprovision"}.
        requestL4H(L4H_REFERENCE + "/mqtt", l4hAction("unprovision", null, null), listener);
    }

    @Override
    public void l4hCloudDisconnect(GWListener listener) {
        requestL4H(L4H_REFERENCE + "/cloud", l4hAction("disconnect", null, null), listener);
    }

    @Override
    public void handleESPWifiProvisioningAction(String actionCode, JSONObject parameters, GWListener listener) {
        // The resource is built on first use and then reused for this reference.
        getProvisioningResource("/v1/provisioning/esp").handleAction(actionCode, parameters, listener);
    }

    @Override
    public void handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE actionType, JSONObject parameters, GWListener listener) {
        // The enum value is turned into the action code that handleAction expects.
        getProvisioningResource("/v1/provisioning/ble").handleAction(actionType.getActionCode(), parameters, listener);
    }

    @Override
    public void unprovisionDevice(String deviceId, GWListener listener) {
        // Sends {"id": deviceId} as the body.
        request("POST", L4H_REFERENCE + "/cloud/unprovision", jsonBody("id", deviceId), listener);
    }

    @Override
    public void loadRules(String filterParameters, GWListener listener) {
        // The filter text is sent as the body unchanged.
        request("GET", L4H_REFERENCE + "/cloud/rules", filterParameters, listener);
    }

    @Override
    public void setEnableRule(String ruleId, boolean enabled, GWListener listener) {
        // For ruleId "r1" and true this sends PUT /v1/l4h/cloud/rules/r1 with {"active":true}.
        request("PUT", L4H_REFERENCE + "/cloud/rules/" + ruleId, jsonBody("active", enabled), listener);
    }

    @Override
    public void loadHistory(String deviceId, String type, GWListener listener) {
        // The body is comma-separated text, for device "d1" and type "t" "deviceID=d1,type=t".
        request("GET", L4H_REFERENCE + "/cloud/history", "deviceID=" + deviceId + ",type=" + type, listener);
    }

    @Override
    public void loadConsumptionHistory(String deviceId, String type, GWListener listener) {
        request("GET", L4H_REFERENCE + "/cloud/consumption", "deviceID=" + deviceId + ",type=" + type, listener);
    }

    @Override
    public void loadGDPR(boolean report, GWListener listener) {
        // Sends {"report": true} or {"report": false}.
        request("POST", L4H_REFERENCE + "/cloud/gdpr", jsonBody("report", report), listener);
    }

    /**
     * One provisioning resource per reference, created lazily by getProvisioningResource.
     */
    private Map<String, DeviceProvisioningResource> provisioningResources = new HashMap<String, DeviceProvisioningResource>();

    private DeviceProvisioningResource getProvisioningResource(String reference) {
        DeviceProvisioningResource resource = provisioningResources.get(reference);
        if (resource == null) {
            // The resource is built from a message holding only href and rt, with null as its
            // second argument and this manager as owner.
            JSONObject message = new JSONObject();
            try {
                message.put("href", reference);
                message.put("rt", DeviceProvisioningResource.RESOURCE_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            resource = new DeviceProvisioningResource(message, null, this);
            provisioningResources.put(reference, resource);
        }
        return resource;
    }

    /**
     * Null token or account type leaves that key out of the body.
     */
    private static JSONObject l4hAction(String action, String sessionToken, String cloudAccountType) {
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
            if (sessionToken != null) {
                body.put("session_token", sessionToken);
            }
            if (cloudAccountType != null) {
                body.put("account_type", cloudAccountType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body;
    }

    /**
     * Builds a one-key JSON object and returns its text.
     */
    private static String jsonBody(String key, Object value) {
        JSONObject body = new JSONObject();
        try {
            body.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    /**
     * The reply to an L4H action is the L4H state, which is kept before the listener is told.
     */
    private void requestL4H(String uri, JSONObject body, final GWListener listener) {
        // The caller's listener is wrapped so the state is updated before it is told, and its
        // getters already show new values inside onSuccess.
        request("PUT", uri, body.toString(), new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                updateL4HState(data);
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void onError(int status, String message) {
                // Errors leave the L4H state unchanged.
                if (listener != null) {
                    listener.onError(status, message);
                }
            }
        });
    }

    /**
     * Reads {"mqtt":{"connected","provisioned","account"},"cloud":{"connected","account"}}.
     * Missing keys leave the state as it was.
     */
    private void updateL4HState(JSONObject state) {
        // Null comes from an event without "message" or a reply with an empty body.
        if (state == null) {
            return;
        }
        JSONObject mqtt = state.optJSONObject("mqtt");
        if (mqtt != null) {
            // The current value is the fallback, so {"mqtt":{"connected":true}} changes only the
            // connected flag.
            mL4HConnected = mqtt.optBoolean("connected", mL4HConnected);
            mL4HProvisioned = mqtt.optBoolean("provisioned", mL4HProvisioned);
            // A missing account keeps the previous value.
            mL4HMQTTAccountType = mqtt.optString("account", mL4HMQTTAccountType);
        }
        JSONObject cloud = state.optJSONObject("cloud");
        if (cloud != null) {
            mL4HCloudConnected = cloud.optBoolean("connected", mL4HCloudConnected);
            mL4HCloudAccountType = cloud.optString("account", mL4HCloudAccountType);
        }
        Log.d(TAG, "L4H state: mqtt connected=" + mL4HConnected + " provisioned=" + mL4HProvisioned + ", cloud connected=" + mL4HCloudConnected);
    }

    /**
     * Sends a GET, POST or PUT through the handler. Status 200 gives onSuccess with the parsed
     * result, any other status gives onError with the result's "message". Before a successful
     * start, onError(10010) is called at once and nothing is sent.
     */
    private void request(String method, String uri, String body, GWListener listener) {
        Log.i(TAG, "Request " + method + " " + uri + " " + body);
        // Checked before any CGWRequest is created, so nothing is kept for a refused request.
        if (!mStarted || mCgwHandler == null) {
            Log.e(TAG, "request " + method + ": framework not initialized.");
            if (listener != null) {
                listener.onError(10010, method + " " + uri + ": framework not initialized.");
            }
            return;
        }
        // The anonymous request captures method and uri only for its log line.
        final CGWRequest oneRequest = new CGWRequest(mCgwHandler) {
            @Override
            public void RequestCallback(GWRequestResponse requestResponse) {
                Log.d(TAG, "callback on " + method + " " + uri + ": [" + requestResponse.getStatus() + "] " + requestResponse.getResultString());
                // Both entries are removed by the reply's unique ID, so finished requests do not
                // accumulate.
                GWListener oneListener = requestListeners.remove(Long.valueOf(requestResponse.getUniqueID()));
                requests.remove(Long.valueOf(requestResponse.getUniqueID()));
                if (oneListener != null) {
                    JSONObject result = parseResult(requestResponse.getResultString());
                    // Only status 200 counts as success; a 404 with {"message":"x"} gives
                    // onError(404, "x"), and an unreadable body gives a null message.
                    if (requestResponse.getStatus() == 200) {
                        oneListener.onSuccess(result);
                    } else {
                        oneListener.onError(requestResponse.getStatus(), result != null ? result.optString("message") : null);
                    }
                }
                // The base callback runs after the listener has been told.
                super.RequestCallback(requestResponse);
            }
        };
        // Stored before sending, so the callback can find its listener when the reply comes.
        requestListeners.put(oneRequest.GetUniqueID(), listener);
        requests.put(oneRequest.GetUniqueID(), oneRequest);
        // Any method other than GET or POST is sent as PUT.
        if ("GET".equals(method)) {
            mCgwHandler.RequestGET(uri, body, oneRequest);
        } else if ("POST".equals(method)) {
            mCgwHandler.RequestPOST(uri, body, oneRequest);
        } else {
            mCgwHandler.RequestPUT(uri, body, oneRequest);
        }
    }

    /**
     * A JSON object is returned as is and a JSON array as {"array_response": [...]}. An empty or
     * unreadable result gives null.
     */
    public static JSONObject parseResult(String result) {
        // Whitespace-only text also gives null.
        if (result == null || result.trim().isEmpty()) {
            return null;
        }
        try {
            // Reads only the first value: "[1,2]" gives {"array_response":[1,2]}, while a bare
            // string or number gives null.
            Object value = new JSONTokener(result).nextValue();
            if (value instanceof JSONObject) {
                return (JSONObject) value;
            } else if (value instanceof JSONArray) {
                JSONObject wrapped = new JSONObject();
                wrapped.put("array_response", value);
                return wrapped;
            }
        } catch (JSONException e) {
            Log.e(TAG, "result is not JSON: " + result);
        }
        return null;
    }

    /**
     * Copies a raw resource into the app's private files unless the file already exists and
     * afForceWrite is false.
     */
    static public void copyResource(Context aContext, int aInputIDResource, String aOutputFileName, boolean afForceWrite) {
        if (!afForceWrite)  {
            try {
                // Existence is tested by opening the file; a failure to open means it is missing.
                InputStream theTestExist = aContext.openFileInput(aOutputFileName);
                theTestExist.close();
                return;
            } catch (IOException IOE) {
                // ok file doesn't exist
            }
        }
        // ISO-8859-1 on both sides maps each byte to one char and back, so the bytes are copied
        // unchanged.
        char[] theBuffer = new char[1024];
        int theLength;
        try (OutputStreamWriter out = new OutputStreamWriter(aContext.openFileOutput(aOutputFileName, Context.MODE_PRIVATE),"ISO-8859-1");
             InputStreamReader in = new InputStreamReader(aContext.getResources().openRawResource(aInputIDResource), "ISO-8859-1")) {
            // Copies up to 1024 chars per pass until read reports the end.
            while ((theLength = in.read(theBuffer)) > 0) {
                out.write(theBuffer, 0, theLength);
            }
            out.flush();
            out.close();
        } catch(Exception E) {
            Log.e("AWOX", "Error: " + E.getMessage());
        }

    }

    /**
     * Writes into the "Default" folder under SSLData.
     */
    static public void copyCertificate(Context aContext, int aInputIDResource, String aOutputFileName, boolean afForceWrite) {
        copyCertificateInDir("Default", aContext, aInputIDResource, aOutputFileName, afForceWrite);
    }

    /**
     * Writes into a sibling folder of "Default" under SSLData.
     */
    static public void copyCertificateIot(Context aContext, int aInputIDResource, String aOutputFileName, boolean afForceWrite) {
        copyCertificateInDir("AWSIOT", aContext, aInputIDResource, aOutputFileName, afForceWrite);
    }

    static private void copyCertificateInDir(String dirName, Context aContext, int aInputIDResource, String aOutputFileName, boolean afForceWrite) {
        // The final path is files/SSLData/dirName/aOutputFileName; each level is created when
        // missing.
        String theCertDirPath = aContext.getFilesDir().getAbsolutePath() + File.separator + "SSLData";
        File theCertDir = new File(theCertDirPath);
        if (!theCertDir.exists()) {
            theCertDir.mkdirs();
        }
        theCertDirPath = theCertDirPath + File.separator + dirName;
        theCertDir = new File(theCertDirPath);
        if (!theCertDir.exists()) {
            theCertDir.mkdirs();
        }
        String theCertFilePath = theCertDirPath + File.separator + aOutputFileName;
        File theCertFile = new File(theCertFilePath);
        // Without forcing, an existing file is kept untouched.
        if (afForceWrite || !theCertFile.exists()) {
            Log.d(TAG, "copy certificate " + theCertFilePath);
            try {
                // A failure here is only printed; the stream below then opens the file itself.
                theCertFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            char[] theBuffer = new char[1024];
            int theLength;
            // Same byte-for-byte copy as copyResource, but to an absolute file.
            try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(theCertFile), "ISO-8859-1");
                 InputStreamReader in = new InputStreamReader(aContext.getResources().openRawResource(aInputIDResource), "ISO-8859-1")) {
                while ((theLength = in.read(theBuffer)) > 0) {
                    out.write(theBuffer, 0, theLength);
                }
                out.flush();
                out.close();
            } catch(Exception E) {
                Log.e("AWOX", "Error: " + E.getMessage());
            }
        } else {
            // Logged when the copy is skipped.
            Log.d(TAG, "the file exists " + theCertFilePath);
        }
    }
}
