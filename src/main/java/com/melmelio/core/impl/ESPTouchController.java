/*
 * Runs a Wi-Fi provisioning exchange with a device through the gateware manager, and hands the
 * other device-controller work to a GatewareController. setProvisioningCredentialsJSON must be
 * called before completeWifiProvisioning, which builds a payload from the stored credentials and
 * sends a START action. The gateware then replies with actions: each "sleep" is answered after
 * SLEEP_DURATION with a SLEEP_RESULT, and this repeats until "done" carries the final success or
 * failure. The stored listener, the provisioning flags and the SSID are shared between the
 * starting call and the timer callbacks.
 */
package com.melmelio.core.impl;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.provisioning.L4HLANResource;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ESPTouchController extends DeviceController implements GatewareControllerInterface, GatewareControllable{

    /**
     * Built in the constructor for the same device; reads, writes, connection status, power state,
     * listeners and unprovisioning all go to it.
     */
    GatewareController gatewareController;

	
	/**
	 * Set by completeWifiProvisioning or setListener and cleared by resetProvisioningListener; the
	 * sleep-chain callbacks check it for null, so clearing it silences later updates from a
	 * running exchange.
	 */
	WifiProvisioningListener listener;
	
	Device device;

	/**
	 * Static, so changing it affects every instance; at 1000 ms each "sleep" round adds at least
	 * one second before the gateware hears back.
	 */
	public static long SLEEP_DURATION = 1000; // ms
	
	/**
	 * Taken only from the credentials' "etouch" object; without that object it keeps its old
	 * value, which is null at first.
	 */
	String SSID;

    boolean isProvisioned = false;
    boolean isWifiSetPending = false;
    boolean isWifiListRunning = false;
    boolean isWaiting;

    /**
     * Null until set; resetState replaces it with an empty object, so after a reset
     * completeWifiProvisioning passes the null check but fails on the missing "cloud" key.
     */
    JSONObject provisioningCredentialsJSON;
	
	public ESPTouchController(Device device) {
		super(device);
		this.device = device;
		// The device is pointed at this controller before the gateware controller is built for it.
		device.setmController(this);
		gatewareController = new GatewareController(device);
	}
	
	
	/**
	 * Requires setProvisioningCredentialsJSON first. "cloud" and "user_info" are required keys; a
	 * missing one throws JSONException, which is reported to the listener, and START is not sent.
	 */
	public void completeWifiProvisioning(final WifiProvisioningListener listener) {

		if (provisioningCredentialsJSON == null){
			Log.e(getClass().getName(), "completeWifiProvisioning() Cannot complete provisioning because provisioning credentials JSON is null ");
			// The listener is not stored on this early exit, so later sleep callbacks still report
			// to any earlier listener.
			listener.onWifiProvisioningError("Missing provisioning credentials infos");
			return;
		}

		// Read before the payload is built; getProvisioningInfo casts the gateware device to
		// GWDevice.
		L4HLANResource provCredentials = getProvisioningInfo();
		this.listener = listener;
		  ITERATION_COUNT = 0;
		  doKeepRequestingWifiList = true;
		  doCancelWifiSet = false;
		JSONObject json = new JSONObject();
		try {
			// "cloud" must be a string value, and "user_info" must be an object; "csr_info" is
			// copied only when it is an object.
			json.put("cloud",  provisioningCredentialsJSON.getString("cloud"));

			JSONObject cloudObj = provisioningCredentialsJSON.optJSONObject("csr_info");
			if (cloudObj != null){
				json.put("csr_info", cloudObj);
			}

			JSONObject userInfo = provisioningCredentialsJSON.getJSONObject("user_info");
			json.put("user_info", userInfo);

			// The "awoxconfig" section is sent only when the device has LAN provisioning info,
			// with its blob under "device_info".
			if (provCredentials != null){
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("device_info", provCredentials.blob);
				json.put("awoxconfig", jsonObj);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onWifiProvisioningError(e.getMessage());
			return;
		}
		
		DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START.getActionCode(), json, new GWListener() {

			@Override
			public void onSuccess(JSONObject jsonResult) {
				// Only the first reply to START goes here; later replies are handled inside
				// sendSleepResult.
				handleOnSuccessProvisioningAction(jsonResult);
			}

			@Override
			public void onError(int error, String s) {
				Log.e(getClass().getSimpleName(), "completeWifiProvisioning().handleESPWifiProvisioningAction() error : "+s);
				listener.onWifiProvisioningError(s);
			}
		});
		
	}
	
	/**
	 * "current" is read in its string form and parsed, so {"current":"3"} and {"current":3} both
	 * give 3; a missing step object gives 0.
	 */
	private int getStepNumber(JSONObject stepObj){
		if (stepObj == null){
			return 0;
		}
		String stepString = stepObj.optString("current");
		return Integer.valueOf(stepString);
	}
	
	private void handleOnSuccessProvisioningAction(JSONObject jsonResult){
		String actionToDo = jsonResult.optString("action");
		JSONObject stepObj = jsonResult.optJSONObject("step");
		int step = getStepNumber(stepObj);

        ITERATION_COUNT++;

        // A "done" reply here is only accepted, not checked for success; only the timed chain
        // reads the final parameters.
        if (actionToDo.equals("sleep")){
            sendSleepResult();
		} else if (!actionToDo.equals("done")) {
			Log.e(getClass().getSimpleName(), "handleOnSuccessProvisioningAction() UNKNOWN ACTION TO DO: "+actionToDo);
		}

        // Unlike the timed chain, this call does not check the listener for null.
        listener.onCurrentStepUpdate(step);
	}

    public void resetProvisioningListener(){
		listener = null;
	}

    public int getPowerState() {
        return gatewareController.getPowerState();
    }

    /**
     * Each call makes a new Timer; the task cancels it first, so its thread ends after this single
     * run, and the next round, if any, gets its own Timer.
     */
    private void sendSleepResult() {
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                try {
                    JSONObject result = new JSONObject();
                    // The reply always reports success true.
                    result.put("success", true);

                    DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.SLEEP_RESULT.getActionCode(), result, new GWListener() {
                        @Override
                        public void onSuccess(JSONObject jsonResult) {

                            String actionToDo = jsonResult.optString("action");
                            JSONObject stepObj = jsonResult.optJSONObject("step");
                            int step = getStepNumber(stepObj);

                            ITERATION_COUNT++;

                            if (actionToDo.equals("sleep")) {
                                sendSleepResult();
                            } else if (actionToDo.equals("done")) {
                                JSONObject resultObj = jsonResult.optJSONObject("parameters");
                                if (resultObj != null){
                                    // The flag is parsed from its string form, so a missing
                                    // "success" gives "" and then false, which counts as a
                                    // failure.
                                    boolean success = Boolean.parseBoolean(resultObj.optString("success"));
                                    if (!success){

                                        String summaryReason = resultObj.optString("reason");
                                        // A missing "reason_val" gives 0, and that 0 is still
                                        // passed to the message lookup.
                                        int reasonValue = resultObj.optInt("reason_val");
                                        String errorMsg = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).getProvisioningErrorMessage(reasonValue);

                                        Log.e("ESPTouchController", "sendSleepResult() PROVISIONING FAILED reason : "+summaryReason+" reason_val = "+reasonValue+" errorMsg = "+errorMsg);
                                        if (listener != null){
                                            listener.onWifiProvisioningError(errorMsg);
                                        }
                                        // Resetting and returning here also skips the step update
                                        // below.
                                        resetState();
                                        return;
                                    }
                                    String macAddress = resultObj.optString("mac");
                                    // Set only when "done" carries parameters with success true;
                                    // if "parameters" is absent, neither the success nor the error
                                    // callback fires.
                                    isProvisioned = true;

                                    if (listener != null){
                                        listener.onConnectionToWifiNetwork(SSID, macAddress);
                                    }
                                }

                            } else {
                                Log.e("ESPTouchController", "sendSleepResult() UNKNOWN ACTION TO DO: " + actionToDo);
                            }


                            if (listener != null){
                                listener.onCurrentStepUpdate(step);
                            }

                        }

                        @Override
                        public void onError(int error, String s) {
                            Log.e("ESPTouchController", "sendSleepResult() error : "+s);
                            // An error does not reset state, so the flags stay as they were.
                            if (listener != null){
                                listener.onWifiProvisioningError(s);
                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        timer.schedule(task, SLEEP_DURATION);
    }


    /**
     * Answers READ_RESULT with success false; successful replies are ignored and errors are only
     * logged.
     */
    private void sendSuccessNoToGateware() {
        JSONObject successJSON = new JSONObject();
        try {
            successJSON.put("success", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().handleESPWifiProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.READ_RESULT.getActionCode(), successJSON, new GWListener() {

            @Override
            public void onSuccess(JSONObject jsonResult) {
            }

            @Override
            public void onError(int error, String s) {
                Log.e(getClass().getSimpleName(), "sendSuccessNoToGateware() onError() s = "+s);
            }
        });
    }

    /**
     * Clears the flags and credentials but keeps the listener, the SSID and ITERATION_COUNT.
     */
    public void resetState(){
		isWaiting = false;
		isConnectedToWifi = false;
		isWifiSetPending = false;
        isWaitingForWriteResult = false;
        isWifiListRunning = false;
        doKeepRequestingWifiList = false;
		doCancelWifiSet = false;

        provisioningCredentialsJSON = new JSONObject();
        isProvisioned = false;

	}

    public void cancelWifiSet() {
        // The flag is set before the refusal is sent.
        doCancelWifiSet = true;
        sendSuccessNoToGateware();
    }

    boolean isWaitingForWriteResult = false;
    boolean doKeepRequestingWifiList = false;
    boolean doCancelWifiSet = false;
    int ITERATION_COUNT;
    boolean isConnectedToWifi = false;

	
	public void setListener(WifiProvisioningListener listener){
		this.listener = listener;
	}

	@Override
	protected void writeInternal(String attributeId, Object... values) {
		gatewareController.writeInternal(attributeId, values);
	}
	
	public GatewareController getGatewareController(){
		return gatewareController;
	}
	
	public void setGatewareController(GatewareController gRController){
	}
	
	@Override
	protected void readInternal(String attributeId) {
		gatewareController.readInternal(attributeId);
	}

	@Override
	protected void connectInternal() {
		// not used
	}

	@Override
	protected void disconnectInternal() {
		// not used
	}

	@Override
	protected void subscribeInternal(String attributeId) {
		// not used
	}
	
	/**
	 * The listener is added to both the base controller and the gateware controller;
	 * unregisterDeviceListener removes it from both in the same way.
	 */
	@Override
    public void registerDeviceListener(DeviceListener deviceListener) {
        super.registerDeviceListener(deviceListener);
        gatewareController.registerDeviceListener(deviceListener);
    }

    @Override
    public void unregisterDeviceListener(DeviceListener deviceListener) {
        super.unregisterDeviceListener(deviceListener);
        gatewareController.unregisterDeviceListener(deviceListener);
    }

    @Override
	protected void unsubscribeInternal(String attributeId) {
		// not used
	}
	
	public boolean isProvisioned() {
		return isProvisioned;
	}
	
	public void setIsProvisioned(boolean isProv){
		isProvisioned = isProv;
	}
	
	public boolean isWifiSetPending(){
		return isWifiSetPending;
	}
	
	public boolean isWifiListRunning(){
		return isWifiListRunning;
	}
	
	/**
	 * Gives the same answer as isConnected, since both ask the gateware controller.
	 */
	public boolean isWifiConnected(){
		return gatewareController.isConnected();
	}
	
	public JSONObject getProvisioningCredentialsJSON() {
		return provisioningCredentialsJSON;
	}

	@Override
	public Device getDevice() {
		return device;
	}
	
	@Override
	public boolean isConnected() {
		return gatewareController.isConnected();
	}
	
	/**
	 * The argument must not be null, because optJSONObject is called on it right after it is
	 * stored.
	 */
	public void setProvisioningCredentialsJSON(JSONObject provisioningCredentialsJSON) {
		this.provisioningCredentialsJSON = provisioningCredentialsJSON;
		
		JSONObject etouchJSON = provisioningCredentialsJSON.optJSONObject("etouch");
		if (etouchJSON != null){
			SSID = etouchJSON.optString("ssid");
		}
	}
	
	@Override
	public void unprovision(L4HUnprovisioningListener listener) {
		gatewareController.unprovision(listener);
	}
	
	public L4HLANResource getProvisioningInfo(){
		// Throws ClassCastException if the gateware device is an IGWDevice other than GWDevice.
		GWDevice gwDev = (GWDevice)gatewareController.getGatewareDevice();
		return gwDev.getProvisioningInfo();
	}
	
	public boolean shouldIgnoreDevice(){
		// True only when the gateware device has one fixed IP address and the route path "local";
		// the constants are compared first, so null values give false.
		return "192.168.97.1".equals(gatewareController.getGatewareDevice().getIpAddress()) && "local".equals(gatewareController.getGatewareDevice().getRoutePath());
	}

	@Override
	public Device getMasterBridgeDevice() {
		// This controller has no master bridge device.
		return null;
	}

	public void setDevice(Device device) {
		
	}


	@Override
	public void setGatewareDevice(IGWDevice gwDevice) {
		// The device is forwarded first; onDeviceReachable fires only when a listener is set and
		// the device reports reachable, and nothing is sent when it is unreachable.
		gatewareController.setGatewareDevice(gwDevice);
		if (listener != null){
			if (gwDevice.isReachable()){
				listener.onDeviceReachable();
			}
		}
	}

}
