/*
 * Drives a device provisioning exchange with the Gateware manager reached through DeviceScanner.
 * prepareWifiDeviceDiscovery builds a JSON parameter set. startWifiDeviceDiscovery adds the Wi-Fi
 * password to it and sends it as a START action. startProvisioningAccessPointDevice builds a
 * softap variant and sends START itself. Each reply carries an "action" and a "step": "sleep"
 * makes sendSleepResult wait SLEEP_DURATION ms on a one-shot Timer and then answer with a
 * SLEEP_RESULT, "network" asks the listener for addresses that sendWifiNetworkInfos returns, and
 * "done" carries the final success flag and reason. The doKeepFindingDevices and doCancelDiscovery
 * flags are shared by these callbacks, the timer threads, cancelDiscovery and resetState, and they
 * decide whether a waiting sleep result is still sent.
 */
package com.melmelio.core.impl;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.smart.control.common.Log;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one provisioning run per instance: each prepare or start call overwrites the listener,
 * parameters, counter and flags, so starting a second run replaces the first one's state.
 */
public class ESPTouchFinder extends DeviceController {
    /**
     * Used as the -1 key of the label map; it is public and mutable, but is read only when
     * getProvisioningStepLabelMap first builds the map.
     */
    public static int REGISTERING_USER_TO_L4H_CLOUD_STEP_ID = -1;
    /**
     * Built lazily by getProvisioningStepLabelMap and shared by all instances.
     */
    static HashMap<Integer, Integer> stepNumberToLabelMap;
    public static final String JSON_KEY_PASSWORD = "password";
    /**
     * The only cloud id the non-reprovisioning paths accept; any other value, null included, gets
     * a "cloud not supported" error before csr_info is added.
     */
    public static String CLOUD_ID_AWOX = "awox-1";
    /**
     * Sent as etouch.device_limit; read when prepareWifiDeviceDiscovery builds the parameters.
     */
    public static int DEVICE_DISCOVERY_MAX_COUNT = 10;
    WifiProvisioningListener provisioningListener;
    /**
     * Incremented once per handled reply to START or SLEEP_RESULT and reset to 0 when a run is
     * prepared; network_result replies are not counted.
     */
    int ITERATION_COUNT;
    /**
     * Delay in ms before each sleep result is sent; read at scheduling time, so a change affects
     * only later rounds.
     */
    public static long SLEEP_DURATION = 1000;
    String SSID;

    boolean isWaitingForWriteResult = false;
    boolean isWaiting;
    boolean isConnectedToWifi = false;
    /**
     * doKeepFindingDevices decides whether sendSleepResult schedules a round at all and whether a
     * waiting round still sends; doCancelDiscovery, set by cancelDiscovery, also stops a waiting
     * round. resetState clears both.
     */
    boolean doKeepFindingDevices = false;
    boolean doCancelDiscovery = false;

    /**
     * Null until a prepare or start call builds it, and an empty object after resetState.
     */
    JSONObject wifiDiscoveryParametersJSON;
    GatewareController gatewareController;

    public enum DISCOVERY_STATUS {NONE, DISCOVERY_OK, DISCOVERY_FAILURE}

    /**
     * Passes null to DeviceController; any later prepare, start or setProvisioningListener call
     * replaces the listener given here.
     */
    public ESPTouchFinder(WifiProvisioningListener provisioningListener) {
        super(null);
        this.provisioningListener = provisioningListener;
    }

    /**
     * @param ssid              - SSID of the current WiFi
     * @param bssid             - BSSID of the current WiFi
     */
    public void prepareWifiDeviceDiscovery(final WifiProvisioningListener provisioningListener,
                                    String cloudEnv,
                                    String cloudId,
                                    String userID,
                                    String userSessionToken,
                                    String ssid,
                                    String bssid,
                                    String phoneIpAddress,
                                    boolean isReprovisioning) {
        // Resetting the listener, counter and flags starts a fresh run; doCancelDiscovery must be
        // false, or the first sleep round would return without sending.
        this.provisioningListener = provisioningListener;
        ITERATION_COUNT = 0;
        doKeepFindingDevices = true;
        doCancelDiscovery = false;

        this.SSID = ssid;

        // A new object on each call, so fields from an earlier run, such as the password, do not
        // carry over.
        wifiDiscoveryParametersJSON = new JSONObject();

        //provisioning parameters as defined by Gateware
        JSONObject param = wifiDiscoveryParametersJSON;
        try {
            param.put("cloud", cloudId);
            JSONObject userInfo = new JSONObject();
            userInfo.put("userid", userID);
            // Sends the device's default time zone id, e.g. "Europe/Paris".
            userInfo.put("tz", TimeZone.getDefault().getID());
            param.put("user_info", userInfo);

            // Reprovisioning skips the cloud check and csr_info, so any cloudId is accepted then.
            if (!isReprovisioning) {
                JSONObject csrInfo = new JSONObject();
                if (!CLOUD_ID_AWOX.equals(cloudId)) {
                    Log.e(getClass().getSimpleName(), "prepareWifiDeviceDiscovery() cloud not supported :  " + cloudId);
                    provisioningListener.onWifiProvisioningError("cloud not supported");
                    // Leaves cloud and user_info set but no etouch block; a following
                    // startWifiDeviceDiscovery then fails on getJSONObject("etouch") and returns
                    // without a further listener call.
                    return;
                }
                csrInfo.put("account", cloudEnv);
                csrInfo.put("user_token", userSessionToken);
                param.put("csr_info", csrInfo);
            }

            JSONObject etouch = new JSONObject();
            etouch.put("ssid", ssid);
            etouch.put("bssid", bssid);
            etouch.put("ip_address", phoneIpAddress);
            etouch.put("device_limit", DEVICE_DISCOVERY_MAX_COUNT);

            param.put("etouch", etouch);

        } catch (JSONException e) {
            // A JSONException leaves the parameters partly built, and the method still returns
            // normally.
            e.printStackTrace();
        }
    }

    /**
     * Needs prepareWifiDeviceDiscovery first. With a null parameter set it only logs. After
     * resetState the empty set passes this check but lacks etouch, so the JSONException branch
     * below returns.
     */
    public void startWifiDeviceDiscovery(String wifiPassword) {
        if (wifiDiscoveryParametersJSON == null) {
            Log.e(this, "startWifiDeviceDiscovery() wifiDiscoveryParametersJSON not found => Cannot discover wifi device");
            return;
        }

        // Without a Gateware manager START cannot be sent; unlike the null-parameters case, the
        // listener hears DISCOVERY_FAILURE.
        if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
            Log.e(this, "startWifiDeviceDiscovery() Gateware not started => Cannot provision ");
            provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, "Gateware not started => Cannot provision");
            return;
        }

        try {
            JSONObject etouch = wifiDiscoveryParametersJSON.getJSONObject("etouch");
            // The password is written into the stored parameter set and stays there until the next
            // prepare call or resetState replaces the object.
            etouch.put("password", wifiPassword);
            wifiDiscoveryParametersJSON.put("etouch", etouch);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Sends START; the Gateware replies then drive the rest of the run through the sleep,
        // network and done loop.
        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(
                DeviceProvisioningResource.ACTION_TYPE.START.getActionCode(),
                wifiDiscoveryParametersJSON,
                new GWListener() {
                    @Override
                    public void onSuccess(JSONObject responseJsonObject) {
                        provisioningListener.discoveryStarted();
                        // optString yields "" for a missing action, so the equals checks never see
                        // null; an empty action is logged as unknown.
                        String action = responseJsonObject.optString("action");
                        JSONObject step = responseJsonObject.optJSONObject("step");
                        int stepNumber = getStepNumber(step);

                        ITERATION_COUNT++;
                        if (action.equals("sleep")) {
                            // Only schedules the next round on a timer and returns at once, so the
                            // step update below reaches the listener before the next SLEEP_RESULT
                            // goes out.
                            sendSleepResult();
                        } else if (!action.equals("done")) {
                            Log.e(getClass().getSimpleName(), "startWifiDeviceDiscovery() UNKNOWN ACTION TO DO: " + action);
                        }

                        provisioningListener.onCurrentStepUpdate(stepNumber);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(getClass().getSimpleName(), "startWifiDeviceDiscovery() error : " + s);
                        provisioningListener.onWifiProvisioningError(s);
                    }
                });
    }

    /**
     * One round of the polling loop: waits SLEEP_DURATION ms on a fresh Timer, tells Gateware the
     * sleep succeeded, and reacts to the next action, which may schedule another round. When no
     * run is active it returns without scheduling.
     */
    private void sendSleepResult() {
        if (!doKeepFindingDevices) {
            return;
        }
        final Timer timer = new Timer();
        TimerTask sleepThenSendResultTask = new TimerTask() {
            @Override
            public void run() {
                // One task per timer: let its thread end once this round runs.
                timer.cancel();
                try {
                    // Checked when the task fires, not when it is scheduled, so a cancelDiscovery
                    // or resetState during the wait stops this send.
                    if (doCancelDiscovery || !doKeepFindingDevices) {
                        return;
                    }
                    JSONObject actionParameters = new JSONObject();
                    actionParameters.put("success", true);
                    // The Gateware manager is looked up when the timer fires, not when the round
                    // is scheduled.
                    DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode(), actionParameters, new GWListener() {
                        @Override
                        public void onSuccess(JSONObject responseJsonObject) {
                            String action = responseJsonObject.optString("action");
                            JSONObject step = responseJsonObject.optJSONObject("step");
                            int stepNumber = getStepNumber(step);

                            ITERATION_COUNT++;
                            // Each reply decides whether the loop goes on; "sleep" schedules
                            // another round after SLEEP_DURATION.
                            if (action.equals("sleep")) {
                                sendSleepResult();
                            } else if (action.equals("network")) {
                                if (provisioningListener != null)
                                {provisioningListener.onWifiNetworkInfosRequested();}
                            } else if (action.equals("done")) {
                                JSONObject actionParameters = responseJsonObject.optJSONObject("parameters");
                                if (actionParameters != null) {
                                    // optString turns a JSON boolean true into "true", and
                                    // parseBoolean accepts only that text (in any case), so a
                                    // missing or other value counts as failure.
                                    boolean isProvisioningSuccess = Boolean.parseBoolean(actionParameters.optString("success"));
                                    if (!isProvisioningSuccess) {
                                        String reason = actionParameters.optString("reason");
                                        // reason_val selects the user-facing message from
                                        // ControllerConstants; optInt gives 0 when it is absent.
                                        int reasonVal = actionParameters.optInt("reason_val");
                                        ControllerConstants controllerConstants = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                                        String errorMessage = controllerConstants.getProvisioningErrorMessage(reasonVal);
                                        Log.e("ESPTouchFinder", "sendSleepResult() PROVISIONING FAILED reason : " + reason + " reason_val = " + reasonVal + " errorMsg = " + errorMessage);
                                        if (provisioningListener != null) {
                                            provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, errorMessage);
                                        }
                                        // Clears the flags and parameters, and the return skips
                                        // the step update, so a failed run reports only
                                        // discoveryStopped.
                                        resetState();
                                        return;
                                    } else {
                                        // Success reports DISCOVERY_OK and falls through to the
                                        // step update; there is no resetState on this path.
                                        if (provisioningListener != null) {
                                            provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
                                        }
                                    }
                                } else {
                                    // A "done" without parameters stops nothing and reports no
                                    // result; only the step update below runs.
                                    Log.e("ESPTouchFinder", "sendSleepResult() UNKNOWN ACTION TO DO: " + action);
                                }
                            } else {
                                // Any other action ends the loop with no further request; only the
                                // step update below runs.
                                Log.e("ESPTouchFinder", "sendSleepResult() actionParameters is null");
                            }

                            // Reached after sleep, network, successful done and unrecognized
                            // actions.
                            if (provisioningListener != null)
                            {provisioningListener.onCurrentStepUpdate(stepNumber);}

                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.e("ESPTouchFinder", "sendSleepResult() error : " + s);
                            if (provisioningListener != null)
                            {provisioningListener.onWifiProvisioningError(s);}
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Schedules the one-shot round; the Timer thread runs it and then ends.
        timer.schedule(sleepThenSendResultTask, SLEEP_DURATION);
    }

    /**
     * Answers a "network" action with the phone's address and netmask under the network_result
     * action code; it is expected after onWifiNetworkInfosRequested. A "sleep" reply restarts the
     * polling loop, while "done" only logs and calls no listener method.
     */
    public void sendWifiNetworkInfos(String phoneIpAddress, String IpNetmask) {
        try {
            JSONObject actionParameters = new JSONObject();
            actionParameters.put("success", true);
            actionParameters.put("ip_address", phoneIpAddress);
            actionParameters.put("ip_netmask", IpNetmask);
            DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction("network_result", actionParameters, new GWListener() {
                @Override
                public void onSuccess(JSONObject responseJsonObject) {
                    String action = responseJsonObject.optString("action");
                    if (action.equals("sleep")) {
                        sendSleepResult();
                    } else if (action.equals("done")) {
                        Log.i("ESPTouchFinder", "sendWifiNetworkInfos() ACTION done");
                    } else {
                        Log.e("ESPTouchFinder", "sendWifiNetworkInfos() UNKNOWN ACTION TO DO: " + action);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    Log.e("ESPTouchFinder", "sendSleepResult() error : " + s);
                    if (provisioningListener != null) {
                        provisioningListener.onWifiProvisioningError(s);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the flags before sending, so any sleep round still waiting on its timer returns without
     * sending. It then sends a SLEEP_RESULT with success false at once on a new Timer thread, off
     * the caller's thread. When Gateware is not started it does nothing and calls no listener.
     */
    public void cancelDiscovery() {
        if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
            Log.e(this, "cancelDiscovery() Gateware not started => Cannot provision ");
            return;
        }
        doKeepFindingDevices = false;
        doCancelDiscovery = true;
        final Timer timer = new Timer();
        TimerTask sleepThenSendResultTask = new TimerTask() {
            @Override
            public void run() {
                // One task per timer: let its thread end once it runs.
                timer.cancel();
                try {
                    JSONObject actionParameters = new JSONObject();
                    actionParameters.put("success", false);
                    DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode(), actionParameters, new GWListener() {
                        @Override
                        public void onSuccess(JSONObject responseJsonObject) {
                            String action = responseJsonObject.optString("action");
                            if (action.equals("done")) {
                                JSONObject actionParameters = responseJsonObject.optJSONObject("parameters");
                                if (actionParameters != null) {
                                    boolean isProvisioningSuccess = Boolean.parseBoolean(actionParameters.optString("success"));
                                    if (!isProvisioningSuccess) {
                                        // A reason_val of 0, or an absent one since optInt then
                                        // returns 0, counts as a clean stop and is reported as
                                        // DISCOVERY_OK; any nonzero value reports
                                        // DISCOVERY_FAILURE with the reason text.
                                        int resultReason = actionParameters.optInt("reason_val");
                                        if (provisioningListener != null) {
                                            if (resultReason == 0) {
                                                provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
                                            } else {
                                                String reason = actionParameters.optString("reason");
                                                provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_FAILURE, reason);
                                                Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() FAILED reason : " + reason);
                                            }
                                        }
                                        resetState();
                                        return;
                                    } else {
                                        if (provisioningListener != null) {
                                            provisioningListener.discoveryStopped(DISCOVERY_STATUS.DISCOVERY_OK, null);
                                        }
                                        // Either outcome of "done" with parameters ends in
                                        // resetState, so a later timer round cannot send.
                                        resetState();
                                    }
                                }
                            } else if (action.equals(DeviceProvisioningResource.ACTION_TYPE.SLEEP.getActionCode())) {
                                Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() nextAction = sleep");
                                sendSleepResult();
                                resetState();
                            } else {
                                Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() UNHANDLED ACTION TO DO: " + action);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                            Log.e("ESPTouchFinder", "sleepThenSendResultTask.cancelDiscovery() error : " + s);
                            if (provisioningListener != null) {
                                provisioningListener.onWifiProvisioningError(s);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // A delay of 0 runs the task as soon as the timer thread starts.
        timer.schedule(sleepThenSendResultTask, 0);
    }

    /**
     * Returns the instance to idle: all flags false and an empty, non-null parameter set, so a
     * sleep round that fires later returns without sending. Leaves the listener and
     * ITERATION_COUNT untouched.
     */
    public void resetState() {
        isWaiting = false;
        isConnectedToWifi = false;
        isWaitingForWriteResult = false;
        doKeepFindingDevices = false;
        doCancelDiscovery = false;
        wifiDiscoveryParametersJSON = new JSONObject();
    }

    /**
     * The DeviceController connect, read, write and subscribe hooks are empty here; provisioning
     * goes through the Gateware actions instead.
     */
    @Override
    protected void connectInternal() {

    }

    @Override
    protected void disconnectInternal() {

    }

    @Override
    protected void readInternal(String propertyToRead) {

    }

    @Override
    protected void writeInternal(String property, Object... values) {

    }

    @Override
    protected void subscribeInternal(String property) {

    }

    @Override
    protected void unsubscribeInternal(String property) {
    }

    /**
     * Later sleep rounds, network replies and cancel callbacks read this field, so they report to
     * the new listener.
     */
    public void setProvisioningListener(WifiProvisioningListener provisioningListener) {
        this.provisioningListener = provisioningListener;
    }

    public GatewareController getGatewareController() {
        return gatewareController;
    }

    /**
     * Parses step.current as a decimal string, e.g. {"current":"5"} gives 5; a null step gives 0,
     * which the label map shows as the "none" step.
     */
    private int getStepNumber(JSONObject step) {
        int currentStep = 0;
        if (step != null) {
            String currentStepStr = step.optString("current");
            currentStep = Integer.valueOf(currentStepStr);
        }
        return currentStep;
    }

    /**
     * Returns the live object, not a copy: caller changes go into what is sent next, and after
     * startWifiDeviceDiscovery it holds the Wi-Fi password under etouch.
     */
    public JSONObject getWifiDiscoveryParametersJSON() {
        return wifiDiscoveryParametersJSON;
    }

    /**
     * Builds a softap parameter set (existing network credentials, base URL, target device SSID)
     * and sends START right away, with no separate start call. Its callbacks use the listener
     * passed here, except discoveryStarted, which goes through the field.
     */
    public void startProvisioningAccessPointDevice(final WifiProvisioningListener provisioningListener,
                                                   String cloudEnv,
                                                   String cloudId,
                                                   String userID,
                                                   String userSessionToken,
                                                   String ssid,
                                                   String password,
                                                   String targetAwoxAP_SSID,
                                                   boolean isReprovisioning
    ) {
        // Returns without a listener call and leaves any existing run's state untouched.
        if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager() == null) {
            Log.e(this, "startProvisioningAccessPointDevice() Gateware not started => Cannot provision ");
            return;
        }

        this.provisioningListener = provisioningListener;
        ITERATION_COUNT = 0;
        doKeepFindingDevices = true;
        doCancelDiscovery = false;

        this.SSID = ssid;

        wifiDiscoveryParametersJSON = new JSONObject();

        //provisioning parameters as defined by Gateware
        JSONObject param = wifiDiscoveryParametersJSON;
        try {
            param.put("cloud", cloudId);
            JSONObject userInfo = new JSONObject();
            userInfo.put("userid", userID);
            // Unlike prepareWifiDeviceDiscovery, no tz is added to user_info.
            param.put("user_info", userInfo);

            if (!isReprovisioning) {
                JSONObject csrInfo = new JSONObject();
                if (!CLOUD_ID_AWOX.equals(cloudId)) {
                    Log.e(getClass().getSimpleName(), "startProvisioningAccessPointDevice() cloud not supported :  " + cloudId);
                    provisioningListener.onWifiProvisioningError("cloud not supported");
                    // Returns before START is sent, so the listener gets only this error.
                    return;
                }
                csrInfo.put("account", cloudEnv);
                csrInfo.put("user_token", userSessionToken);
                param.put("csr_info", csrInfo);
            }

            JSONObject softAPInfo = new JSONObject();
            softAPInfo.put("ssid", ssid);//existing ap id
            softAPInfo.put("password", password);//existing ap password
            // The base URL comes from the build configuration.
            softAPInfo.put("base_url", com.melmelio.smart.control.BuildConfig.SOFTAP_BASE_URL);
            softAPInfo.put("device_ssid", targetAwoxAP_SSID);
            param.put("softap", softAPInfo);

        } catch (JSONException e) {
            // After a JSONException the trace is printed and START is still sent with whatever was
            // put so far.
            e.printStackTrace();
        }

        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START.getActionCode(), wifiDiscoveryParametersJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject responseJsonObject) {
                ESPTouchFinder.this.provisioningListener.discoveryStarted();
                String action = responseJsonObject.optString("action");
                JSONObject step = responseJsonObject.optJSONObject("step");
                int stepNumber = getStepNumber(step);

                ITERATION_COUNT++;
                if (action.equals("sleep")) {
                    sendSleepResult();
                } else if (!action.equals("done")) {
                    // Unlike startWifiDeviceDiscovery, a "network" action here is passed to the
                    // listener.
                    if (action.equals("network")) {
                        provisioningListener.onWifiNetworkInfosRequested();
                    } else {
                        Log.e(getClass().getSimpleName(), "startProvisioningAccessPointDevice().handleESPWifiProvisioningAction() UNKNOWN ACTION TO DO: " + action);
                    }
                }
                provisioningListener.onCurrentStepUpdate(stepNumber);
            }

            @Override
            public void onError(int i, String s) {
                Log.e(getClass().getSimpleName(), "startBLEProvisioning() error : " + s);
                provisioningListener.onWifiProvisioningError(s);
            }
        });
    }

    /**
     * Continues a paused loop, e.g. after a "network" action, by scheduling a success SLEEP_RESULT
     * after SLEEP_DURATION; it does nothing if doKeepFindingDevices is false.
     */
    public void resumeProvisioning() {
        Log.w(getClass().getSimpleName(), "resumeProvisioning() Resume provisioning ... ");
        sendSleepResult();
    }

    /**
     * Maps the step numbers from getStepNumber (-1, then 0 to 11) to string resource ids for
     * labels; the map is built once and reused. A step outside that range has no entry, so get
     * returns null.
     */
    public static HashMap<Integer, Integer> getProvisioningStepLabelMap() {
        if (ESPTouchFinder.stepNumberToLabelMap == null) {
            ESPTouchFinder.stepNumberToLabelMap = new HashMap<>();
            stepNumberToLabelMap.put(REGISTERING_USER_TO_L4H_CLOUD_STEP_ID, R.string.waiting_for_l4h_connection);
            stepNumberToLabelMap.put(0, R.string.bluefi_step_none);
            stepNumberToLabelMap.put(1, R.string.bluefi_step_securing_channel);
            stepNumberToLabelMap.put(2, R.string.bluefi_step_scanning_wifi);
            stepNumberToLabelMap.put(3, R.string.bluefi_step_registering_device_to_cloud);
            stepNumberToLabelMap.put(4, R.string.bluefi_step_sending_registering_info_to_device);
            stepNumberToLabelMap.put(5, R.string.bluefi_step_connecting_device_to_wifi);
            stepNumberToLabelMap.put(6, R.string.bluefi_step_obtaining_wifi_address);
            stepNumberToLabelMap.put(7, R.string.bluefi_step_connecting_to_internet);
            stepNumberToLabelMap.put(8, R.string.bluefi_step_registering_to_cloud);
            stepNumberToLabelMap.put(9, R.string.bluefi_step_connecting_to_cloud);
            stepNumberToLabelMap.put(10, R.string.bluefi_step_device_ready);
            stepNumberToLabelMap.put(11, R.string.bluefi_step_closing_connection);
        }
        return ESPTouchFinder.stepNumberToLabelMap;
    }

}
