/*
 * Drives a BLE Wi-Fi provisioning exchange between a device and the current gateware manager, then
 * routes property reads and writes over direct BLE mesh, another mesh node or Wi-Fi. Provisioning
 * is a relay: the gateware manager answers each action with a next action. A "write" carries
 * Base64 data that is decoded and written to the write characteristic; the other actions are
 * "wait", "wifi_list" and "done". Write completions and notifications from the notified
 * characteristic go back to it as WRITE_RESULT and READ_RESULT. Shared flags decide, inside those
 * callbacks, whether a notification is served at once or held, and when the Wi-Fi credentials are
 * sent. startBLEProvisioning or startBLEReprovisioning must run first, and resetState returns the
 * flags to idle.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AwoXGattManager;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.WifiNetwork;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combines a GATT connection, inherited from BluetoothGattController, with a GatewareController
 * for Wi-Fi access and an optional mesh controller. The routing methods near the end choose
 * between these three.
 */
public class BluefiController extends BluetoothGattController implements GatewareControllerInterface,GatewareControllable {

    /**
     * Service that holds both provisioning characteristics: one written by the phone and one whose
     * notifications come back from the device.
     */
    public static String BLUEFI_SERVICE_ID = "0000ffff-0000-1000-8000-00805f9b34fb";
    public static String CLOUD_ID_AWOX = "awox-1";

    public static UUID BLUEFI_SERVICE_UUID = UUID.fromString(BLUEFI_SERVICE_ID);
    public static String BLUEFI_WRITE_CHARACTERISTIC_ID = "0000ff01-0000-1000-8000-00805f9b34fb";
    public static UUID BLUEFI_WRITE_CHARACTERISTIC_UUID = UUID.fromString(BLUEFI_WRITE_CHARACTERISTIC_ID);
    public static String BLUEFI_NOTIFIED_CHARACTERISTIC_ID = "0000ff02-0000-1000-8000-00805f9b34fb";
    public static UUID BLUEFI_NOTIFIED_CHARACTERISTIC_UUID = UUID.fromString(BLUEFI_NOTIFIED_CHARACTERISTIC_ID);
    /**
     * NO_WRAP encodes without line breaks, so each notification becomes one unbroken string.
     * Decoding uses the same flag, so both directions agree.
     */
    public static int DEFAULT_BASE64_FLAG = Base64.NO_WRAP;

    boolean isProvisioned = false;
    boolean isProvisioningRunning = false;

    /**
     * Receives step updates and errors. It is replaced by each start or completeWifiProvisioning
     * call, and resetProvisioningListener sets it to null, which is why most callbacks check it
     * first.
     */
    WifiProvisioningListener listener;
    /**
     * Counts gateware callbacks in the current session. It is reset to 0 by each start method and
     * is only ever incremented.
     */
    int ITERATION_COUNT;
    GatewareController gatewareController;
    TelinkBluefiController telinkBluefiController;
    /**
     * Accumulates the start request. startBLEReprovisioning removes csr_info but keeps any other
     * key still present from an earlier run; resetState replaces the whole object.
     */
    JSONObject provisioningCredentialsJSON = new JSONObject();
    JSONObject wifiCredentialsparametersJSON = new JSONObject();
    /**
     * Last Base64 payload. It is set to the outgoing data in writeDataToBLEDevice and overwritten
     * by each incoming notification, so whichever came last is the one served on a deferred
     * "wait".
     */
    String dataToServe;
    /**
     * True from the moment a characteristic write is issued until the gateware manager answers its
     * WRITE_RESULT. While it is set, notifications are held instead of served.
     */
    boolean isWaitingForWriteResult = false;
    /**
     * Marks either a notification held during a pending write or a "wait" received with nothing
     * held yet. The next event of the other kind clears it.
     */
    boolean isWaiting;
    /**
     * True while a Wi-Fi scan exchange runs. It lets notifications be served even during a pending
     * write, and it makes completeWifiProvisioning defer the credentials.
     */
    boolean isWifiListRunning = false;
    /**
     * Raised once credentials are queued. A later "done" is treated as the Wi-Fi set result only
     * while this is true.
     */
    boolean isWifiSetPending = false;
    boolean isWifiProvisioningComplete = false;
    boolean requestingWifiListDone = false;
    boolean doKeepRequestingWifiList = false;

    String selectedWifiNetworkSSID;
    String userEnteredPasswordSSID;
    /**
     * String view of the parameters of the last "write" or "wifi_list" action.
     * onCharacteristicWrite needs it to be non-null, and it echoes its "data" entry back.
     */
    HashMap<String, String> latestParametersMap;
    /**
     * Set by cancelWifiSet. Every result sent afterwards reports success false, and the next
     * gateware callback calls resetState.
     */
    boolean doCancelWifiSet = false;
    boolean ignoreMeshPacket = false;

    private Handler mHandler;
    /**
     * FIFO of byte payloads drained by process(); it is cleared on disconnection.
     */
    private LinkedList<byte[]> mQueue;
    private ConcurrentHashMap<String, WifiNetwork>  wifiNetworkMap;

    public BluefiController(Device device) {
        super(device);
        // Bound to the main looper, so connect() and the queue runnable execute on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mQueue = new LinkedList<>();
        wifiNetworkMap = new ConcurrentHashMap<>();

        // Created per device here, and setGatewareDevice later hands it its gateware device.
        gatewareController = new GatewareController(device);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Subscribing on connection ensures the device's replies arrive through
        // onCharacteristicChanged before any provisioning write is sent.
        mAwoXGattManager.setCharacteristicNotification(mBluetoothDevice,BLUEFI_SERVICE_UUID,BLUEFI_NOTIFIED_CHARACTERISTIC_UUID,true,false);
    }

    public void startBLEProvisioning(final WifiProvisioningListener listener, Device provisioningDevice,
                                     String passWord,String meshName,String generationId,
                                     String accountType,String roomId,String meshId,
                                     Double lt,Double lg,String deviceFWVersion) {
        this.listener = listener;
        // Resetting these fields lets the same controller start a fresh session after an earlier
        // one, including one that was cancelled.
        ITERATION_COUNT = 0;
        doKeepRequestingWifiList = true;
        doCancelWifiSet = false;
        String macAddressWithoutColons = "";
        String macAddress = provisioningDevice.getHardwareAddress();
        if (macAddress != null) {
            // Colons are removed and the remainder upper-cased to form deviceId. With a null
            // address the id is just the "Gateware_" prefix.
            macAddressWithoutColons = macAddress.replace(":", "");
        } else {
            Log.e(getClass().getName(), "startBLEProvisioning() macAddress is null.  device = " + provisioningDevice.toString() + " UUID = " + provisioningDevice.getUUID());
        }
        String deviceId = "Gateware_"+ macAddressWithoutColons.toUpperCase();
        String devicesId = "";
        // The sensor or actuator prefix chosen here must match the one unprovision() rebuilds, or
        // the device could not be unprovisioned later.
        if (provisioningDevice.getDeviceDescriptor() != null && provisioningDevice.getDeviceDescriptor().isSensor) {
                devicesId = "L4HSensor_"+provisioningDevice.getUUID();
        } else {
            devicesId = "L4HActuator_"+provisioningDevice.getUUID();
        }

        // Assumes a logged-in ParseUser: its object id identifies the user and its session token
        // is sent as user_token.
        ParseUser currentUser = ParseUser.getCurrentUser();
        String userId = currentUser.getObjectId();
        String loginToken = currentUser.getSessionToken();
        try {
            provisioningCredentialsJSON.put("cloud", CLOUD_ID_AWOX);
            JSONObject userInfoJSON = new JSONObject();
            userInfoJSON.put("userid",userId);
            JSONObject tlMeshJSON = new JSONObject();
            // Mesh credentials use short keys: n name, r generation id, a password, rid room, mid
            // mesh id.
            tlMeshJSON.put("n",meshName);
            tlMeshJSON.put("r",generationId);
            tlMeshJSON.put("a",passWord);
            tlMeshJSON.put("rid",roomId);
            tlMeshJSON.put("mid",meshId);
            userInfoJSON.put("tlmesh",tlMeshJSON);
            userInfoJSON.put("tz", TimeZone.getDefault().getID());
            // The geoloc object is added only when a latitude is given, and lg is then stored as
            // passed.
            if (lt != null) {
                JSONObject geolocJSon = new JSONObject();
                geolocJSon.put("lt",lt);
                geolocJSon.put("lg",lg);
                userInfoJSON.put("geoloc", geolocJSon);
            }
            provisioningCredentialsJSON.put("user_info",userInfoJSON);
            JSONObject csrInfoJSON = new JSONObject();
            csrInfoJSON.put("account", accountType);
            csrInfoJSON.put("user_token", loginToken);
            csrInfoJSON.put("device_id",deviceId);
            csrInfoJSON.put("devices_ids",devicesId);
            csrInfoJSON.put("device_fwversion",deviceFWVersion);
            if (provisioningDevice.getDeviceDescriptor() != null) {
                csrInfoJSON.put("devices_model", provisioningDevice.getDeviceDescriptor().getModelName());
            }
            csrInfoJSON.put("lang", Locale.getDefault().getLanguage());
            provisioningCredentialsJSON.put("csr_info",csrInfoJSON);
        } catch (JSONException e) {
            // A JSON failure is only logged, so the start request is sent with whatever keys were
            // set before the failure.
            e.printStackTrace();
        }

        GatewareManager gatewareManager = getCurrentGatewareManager();
        // Without a running gateware manager nothing can be relayed, so the listener gets an error
        // and no flag beyond the resets above changes.
        if (gatewareManager == null) {
            Log.e(getClass().getName(),"startBLEProvisioning() getCurrentGatewareManager() is null");
            listener.onWifiProvisioningError("Gateware not started");
            return;
        }

        // Raised before the START request, so any notification that arrives while the first write
        // is pending is still served at once.
        isWifiListRunning = true;
        gatewareManager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START, provisioningCredentialsJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                String action = jsonObject.optString("action");
                JSONObject jsonStep = jsonObject.optJSONObject("step");
                final int step = getStepNumber(jsonStep);
                // Only a "write" is acted on at this point; any other first action merely reports
                // its step.
                ITERATION_COUNT++;
                if (action.equals("write")) {
                    writeDataToBLEDevice(jsonObject);
                }
                listener.onCurrentStepUpdate(step);
            }

            @Override
            public void onError(int i, String s) {
                Log.e(getClass().getName(),"startBLEProvisioning() error : "+s);
                listener.onWifiProvisioningError(s);
            }
        });
    }

    /**
     * Same relay as startBLEProvisioning but for a device already set up. It sends only cloud and
     * user info, with no mesh credentials or csr_info, and fetches the gateware manager without
     * checking for null.
     */
    public void startBLEReprovisioning(final WifiProvisioningListener listener, Device provisioningDevice, Double lt, Double lg) {
        this.listener = listener;
        ITERATION_COUNT = 0;
        doKeepRequestingWifiList = true;
        doCancelWifiSet = false;

        ParseUser currentUser = ParseUser.getCurrentUser();
        String userId = currentUser.getObjectId();
        try {
            // Removing csr_info keeps a stale certificate request from an earlier full
            // provisioning out of this request.
            provisioningCredentialsJSON.remove("csr_info");
            provisioningCredentialsJSON.put("cloud", CLOUD_ID_AWOX);
            JSONObject userInfoJSON = new JSONObject();
            userInfoJSON.put("userid",userId);
            userInfoJSON.put("tz", TimeZone.getDefault().getID());
            if (lt != null) {
                JSONObject geolocJSon = new JSONObject();
                geolocJSon.put("lt",lt);
                geolocJSon.put("lg",lg);
                userInfoJSON.put("geoloc", geolocJSon);
            }
            provisioningCredentialsJSON.put("user_info",userInfoJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        isWifiListRunning = true;
        getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START, provisioningCredentialsJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                String action = jsonObject.optString("action");
                JSONObject jsonStep = jsonObject.optJSONObject("step");
                final int step = getStepNumber(jsonStep);
                ITERATION_COUNT++;
                if (action.equals("write")) {
                    writeDataToBLEDevice(jsonObject);
                }
                listener.onCurrentStepUpdate(step);
            }

            @Override
            public void onError(int i, String s) {
                android.util.Log.e(getClass().getName(),"startBLEProvisioning() error : "+s);
                listener.onWifiProvisioningError(s);
            }
        });
    }

    /**
     * Reports a failed read to the gateware manager, which is what cancelWifiSet relies on to stop
     * the exchange. If no gateware manager is running, nothing is sent.
     */
    public void sendResetInfoToGateware() {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("success",false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GatewareManager gatewareManager = getCurrentGatewareManager();
        if (gatewareManager != null) {
            gatewareManager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.READ_RESULT, resultJSON, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                }

                @Override
                public void onError(int i, String s) {
                    Log.e(getClass().getName(),"sendResetInfoToGateware() onError() s = "+s);

                }
            });
        }
    }

    /**
     * Reads step.current as a string and parses it: {"current":"3"} yields 3, and a missing step
     * object yields 0.
     */
    private int getStepNumber(JSONObject jsonObject) {
        int step = 0;
        if (null != jsonObject) {
            step = Integer.valueOf(jsonObject.optString("current"));
        }
        return step;
    }

    private void readCharacteristic(BluetoothDevice bluetoothDevice,String serviceId,String characteristicId) {
        mAwoXGattManager.readCharacteristic(bluetoothDevice,serviceId,characteristicId);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Passes the written bytes to the base class through onWrite before the provisioning
        // result is built.
        onWrite(null, characteristic.getValue());

        JSONObject writeResultJSON = new JSONObject();
        // A null map means no "write" parameters were ever received in this session, so there is
        // nothing to echo back. The listener is told the connection was lost.
        if (latestParametersMap == null) {
            Log.e(getClass().getName(),"onCharacteristicWrite() latestParametersMap is null ");
            if (listener != null) {
                listener.onWifiProvisioningError(mContext.getString(R.string.prov_error_connection_lost));
            }
            return;
        }
        try {

            // After a cancel the write is reported as failed and no data is echoed, whatever the
            // device did.
            if (doCancelWifiSet) {
                writeResultJSON.put("success", false);
            }
            else {
                writeResultJSON.put("success", true);
                writeResultJSON.put("data", latestParametersMap.get("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only writes to the provisioning characteristic are reported; a completion on any other
        // characteristic stops after onWrite.
        if (characteristic.getUuid().equals(BLUEFI_WRITE_CHARACTERISTIC_UUID)) {
            getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WRITE_RESULT, writeResultJSON, new GWListener() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    JSONObject jsonStep = jsonObject.optJSONObject("step");
                    final int step = getStepNumber(jsonStep);

                    // Cancellation is honoured as soon as the gateware manager replies, before the
                    // action is dispatched, so flags go back to idle.
                    if (doCancelWifiSet) {
                        resetState();
                    }
                    String action = jsonObject.optString("action");
                    ITERATION_COUNT++;

                    if (listener != null) {
                        listener.onCurrentStepUpdate(step);
                    }

                    // The write has been acknowledged, so onCharacteristicChanged may again serve
                    // notifications directly.
                    isWaitingForWriteResult = false;
                    if (action.equals("wait")) {
                        // "wait" works as a handshake: if a notification was held during the
                        // write, it is served now; otherwise isWaiting records the wait, and the
                        // next notification is served directly because no write is pending.
                        if (isWaiting) {
                           serveReadResultToGateware(dataToServe);
                            isWaiting = false;
                        } else {
                            isWaiting = true;
                        }
                    } else if (action.equals("write")) {
                        writeDataToBLEDevice(jsonObject);
                    } else if (action.equals("done")) {
                        completeWifiConnection(jsonObject, listener);
                    } else {
                        Log.e(getClass().getName(),"onCharacteristicWrite() next action not handled : "+action);
                        // Any unrecognised action ends the session by returning every flag to
                        // idle.
                        resetState();
                    }
                }

                @Override
                public void onError(int i, String s) {
                    android.util.Log.e(getClass().getName(),"onCharacteristicWrite() WRITE_RESULT error = "+s);
                    if (doCancelWifiSet) {
                        resetState();
                    }
                }
            });
        }
    }

    /**
     * Returns provisioning flags to idle and drops the accumulated request. selected SSID,
     * password, access-point map, listener and latestParametersMap are kept. ignoreMeshPacket is
     * assigned directly, so the BLE scan is not restarted as setIgnoreMeshPacket would.
     */
    public void resetState() {
        isWaiting = false;
        isWifiProvisioningComplete = false;
        isWifiSetPending = false;
        isWaitingForWriteResult = false;
        isWifiListRunning = false;
        doKeepRequestingWifiList = false;
        doCancelWifiSet = false;
        provisioningCredentialsJSON = new JSONObject();
        ignoreMeshPacket = false;
    }

    public void resetGatewareController() {
        if (gatewareController != null) {
            gatewareController.reset();
        } else {
            Log.e(getClass().getName(),"resetGatewareController() gateware controller is null => Cannot reset it. Device = "+ getDevice().toString());
        }
    }

    public void cancelWifiSet() {
        // The flag is set before the reset is sent, so any callback already in flight also reports
        // failure and resets state.
        doCancelWifiSet = true;
        sendResetInfoToGateware();
    }

    private void setResponse(String response) {
    }

    /**
     * Sends data read from the device as READ_RESULT and dispatches the next action. A null
     * payload is dropped without contacting the gateware manager.
     */
    private void serveReadResultToGateware(String data) {

        if (data == null) {
            Log.e(getClass().getName(), "serveReadResultToGateware() dataRead is null ");
            return;
         }
        final JSONObject readDataJSON = new JSONObject();
        try {
            if (doCancelWifiSet) {
                readDataJSON.put("success", false);
            }
            else {
                readDataJSON.put("success", true);
                readDataJSON.put("data", data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.READ_RESULT, readDataJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject jsonStep = jsonObject.optJSONObject("step");
                final int step = getStepNumber(jsonStep);

                if (doCancelWifiSet) {
                    resetState();
                }

                String action = jsonObject.optString("action");
                ITERATION_COUNT++;
                if (listener != null) {
                    listener.onCurrentStepUpdate(step);
                }

                // Cleared before dispatch; only a "wait" action sets it again.
                isWaiting = false;
                if (action.equals("write")) {
                    writeDataToBLEDevice(jsonObject);
                } else if (action.equals("wait")) {
                    isWaiting = true;
                } else if (action.equals("done")) {
                    // A "done" arriving with no credentials pending means the exchange ended
                    // early, so it is reported as an error rather than a success.
                    if (isWifiSetPending) {
                        completeWifiConnection(jsonObject,listener);
                    } else {
                        Log.e(getClass().getName(),"ACTION_DONE received following but no pending wifi selection ");
                        String disconnectionReasonText = mContext.getString(R.string.prov_error_connection_lost);
                        try {
                            JSONObject doneParametersJSON = jsonObject.getJSONObject("parameters");
                            // Once parameters parse, their reason text replaces the default
                            // message. A reason_val of 0 or more replaces it again with the
                            // localized text for that code; for example, 2 maps through
                            // getProvisioningErrorMessage(2), while a missing value defaults to -1
                            // and keeps the text.
                            disconnectionReasonText = doneParametersJSON.optString("reason");
                            int disconnectionReasonVal = doneParametersJSON.optInt("reason_val", -1);
                            if (disconnectionReasonVal > -1) {
                                disconnectionReasonText = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).getProvisioningErrorMessage(disconnectionReasonVal);
                            }
                        } catch (JSONException e) {
                            Log.e(getClass().getName(), "serveReadResultToGateware() Next action parameters not found");
                            e.printStackTrace();
                        }
                        resetState();
                        if (listener != null) {
                            listener.onWifiProvisioningError(disconnectionReasonText);
                        }
                    }
                } else if (action.equals("wifi_list")) {
                    try {
                        // Marks that at least one list answer arrived since requestWifiList last
                        // cleared it; callers poll this through requestingWifiListDone().
                        requestingWifiListDone = true;
                        JSONObject parametersJSON = jsonObject.getJSONObject("parameters");
                        latestParametersMap = jsonToMap(parametersJSON);
                        JSONArray wifiAPSJSONArray = parametersJSON.optJSONArray("wifi_aps");

                        updateWifiAccessPoint(wifiAPSJSONArray);
                        // A set requested during the scan was deferred by
                        // completeWifiProvisioning, so it is sent here and the scan loop stops.
                        // Otherwise the list is requested again until doKeepRequestingWifiList is
                        // cleared, and then the listener is told scanning stopped.
                        if (isWifiSetPending) {
                            doKeepRequestingWifiList = false;
                            doWifiSet(wifiCredentialsparametersJSON);
                        } else {
                           if (doKeepRequestingWifiList) {
                               requestWifiList();
                           } else {
                               listener.onStopScanningWifiAPS();
                           }
                        }
                    } catch (JSONException e) {
                        Log.e(getClass().getName(), "serveReadResultToGateware() Next action parameters not found");
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (doCancelWifiSet) {
                    resetState();
                }
                Log.e(getClass().getName(),"serveReadResultToGateware() Error : "+s);
                // After an error the held payload is dropped, so a later "wait" has nothing stale
                // to serve.
                dataToServe = null;
                isWaiting = false;
            }
        });
    }

    private void writeDataToBLEDevice(JSONObject jsonObject) {
        try {
            JSONObject parametersJSON = jsonObject.getJSONObject("parameters");
            // Kept so onCharacteristicWrite can echo this action's data back in WRITE_RESULT.
            latestParametersMap = jsonToMap(parametersJSON);
            dataToServe = parametersJSON.optString("data");
            byte[] value = Base64.decode(dataToServe, DEFAULT_BASE64_FLAG);
            // If the GATT manager is missing, it is re-fetched, registered and told to connect,
            // and the listener gets a connection-lost error. The write below is still attempted on
            // the new manager.
            if (mAwoXGattManager == null) {
                Log.e(getClass().getName(),"writeDataToBLEDevice() mBluetoothGattManager is null ");
                mAwoXGattManager = AwoXGattManager.getInstance(mContext);
                mAwoXGattManager.registerCallback(this);
                mAwoXGattManager.connect(mBluetoothDevice);
                listener.onWifiProvisioningError(mContext.getString(R.string.prov_error_connection_lost));
            }

            if (value != null) {
                // Raised before the write is issued, so a notification that races ahead of the
                // write completion is held instead of served.
                isWaitingForWriteResult = true;
                mAwoXGattManager.writeCharacteristic(mBluetoothDevice,BLUEFI_SERVICE_ID,BLUEFI_WRITE_CHARACTERISTIC_ID,value);
            } else {
                Log.e(getClass().getName(),"writeDataToBLEDevice() decodedBytes are null ");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        UUID characteristicUUID = characteristic.getUuid();
        final byte[] value = characteristic.getValue();

        if (characteristicUUID.equals(BLUEFI_NOTIFIED_CHARACTERISTIC_UUID)) {
            // Each notification is re-encoded to Base64 and becomes the current payload, replacing
            // any earlier one that was not served.
            dataToServe = Base64.encodeToString(value, DEFAULT_BASE64_FLAG);
            // It is served at once during a scan or when no write is pending. Otherwise it is
            // held, and the "wait" after the write result serves it; for example, while a write is
            // outstanding and no scan runs, only isWaiting is set.
            if (isWifiListRunning || !isWaitingForWriteResult) {
                 serveReadResultToGateware(dataToServe);
             } else {
                 isWaiting = true;
             }
        }
    }

    /**
     * Starts one round of the scan loop: a WIFI_SET with an empty object, carrying no ssid or
     * password. A returned "write" is pushed to the device, and the access points come back later
     * through the wifi_list branch of serveReadResultToGateware.
     */
    public void requestWifiList() {
        requestingWifiListDone = false;
        isWifiListRunning = true;
        JSONObject jsonObject = new JSONObject();
        getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WIFI_SET, jsonObject, new GWListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject jsonStep = jsonObject.optJSONObject("step");
                final int step = getStepNumber(jsonStep);
                String action = jsonObject.optString("action");
                if (listener != null) {
                    listener.onCurrentStepUpdate(step);
                }
                if (action.equals("write")) {
                    writeDataToBLEDevice(jsonObject);
                }
                setResponse("success");
            }

            @Override
            public void onError(int i, String s) {
                android.util.Log.e(getClass().getName(),"requestWifiList() error : "+s);
                setResponse(i+" "+s);
            }
        });
    }

    /**
     * Merges scanned access points into the map keyed by SSID. New SSIDs are added, and known ones
     * get their auth and RSSI overwritten, so with a duplicate SSID in one list the last entry
     * wins. Entries are never removed.
     */
    private void updateWifiAccessPoint(JSONArray wifiAPSJSONArray) {
        JSONObject eachWifiAccessPointJSON;
        try {
            for (int j = 0; j < wifiAPSJSONArray.length(); j++) {
                eachWifiAccessPointJSON = wifiAPSJSONArray.getJSONObject(j);
                String ssid = eachWifiAccessPointJSON.optString("ssid");
                String auth = eachWifiAccessPointJSON.optString( "auth");
                int rssi = eachWifiAccessPointJSON.optInt("rssi");
                WifiNetwork existingAP = wifiNetworkMap.get(ssid);
                if (existingAP == null) {
                    WifiNetwork newAP = new WifiNetwork(ssid,auth,rssi);
                    wifiNetworkMap.put(ssid,newAP);
                } else {
                    existingAP.setAuth(auth);
                    existingAP.setRSSI(rssi);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Clearing this lets completeWifiProvisioning send credentials immediately and gates
        // notifications on pending writes again.
        isWifiListRunning = false;
        if (listener != null) {
            listener.onWifiListUpdated();
        }
    }

    /**
     * Repeat calls after a successful connection return at once. The SSID and password must
     * already be set through their setters. isWifiSetPending is raised, so that the "done" that
     * ends the set is taken as its result; while a list exchange is in progress, the wifi_list
     * branch sends the credentials when that exchange ends.
     */
    @Override
    public void completeWifiProvisioning(final  WifiProvisioningListener listener) {
        if (isWifiProvisioningComplete) {
            return;
        }

        isWifiProvisioningComplete = false;
        this.listener = listener;
        doKeepRequestingWifiList = false;
        // A fresh object on each call means no key from an earlier attempt can leak into this set
        // request.
        wifiCredentialsparametersJSON = new JSONObject();
        try {
            wifiCredentialsparametersJSON.put("ssid",selectedWifiNetworkSSID);
            wifiCredentialsparametersJSON.put("password",userEnteredPasswordSSID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isWifiSetPending = true;
        // During a scan the credentials are only stored; the wifi_list branch sends them when that
        // round ends.
        if (!isWifiListRunning) {
            doWifiSet(wifiCredentialsparametersJSON);
        }
    }

    /**
     * Sends the chosen SSID and password as WIFI_SET. It uses the listener field, so
     * completeWifiProvisioning must have set it.
     */
    private void doWifiSet(JSONObject parametersJSON) {
        getCurrentGatewareManager().handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WIFI_SET, parametersJSON, new GWListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONObject jsonStep = jsonObject.optJSONObject("step");
                final int step = getStepNumber(jsonStep);
                String action = jsonObject.optString("action");
                listener.onCurrentStepUpdate(step);
                if (action.equals("write")) {
                    writeDataToBLEDevice(jsonObject);
                } else if (action.equals("done")) {
                   // A "done" counts only while a set is pending, so it cannot complete a
                   // connection twice.
                   if (isWifiSetPending) {
                       completeWifiConnection(jsonObject,listener);
                   }
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e(getClass().getName(),"connectToWifiNetwork() WIFI_SET error : "+s);
                listener.onWifiProvisioningError(s);
            }
        });
    }

    /**
     * Turns a "done" into the final outcome. parameters.success is read with getBoolean, so when
     * it is missing the JSON error path runs and the device is disconnected. Success marks
     * completion and reports the selected SSID.
     */
    private void completeWifiConnection(JSONObject jsonData, WifiProvisioningListener listener) {
        try {
            String action = jsonData.getString("action");
            JSONObject jsonParams = jsonData.getJSONObject("parameters");
            boolean success = jsonParams.getBoolean("success");
            if (action.equals("done")) {
                if (success) {
                    isWifiSetPending = false;
                    isWifiProvisioningComplete = true;
                    listener.onConnectionToWifiNetwork(selectedWifiNetworkSSID,null);
                } else {
                    String reason = jsonParams.optString("reason");
                    int reason_val = jsonParams.optInt("reason_val", -1);
                    if (reason_val > -1) {
                        reason = ControllerConstants.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).getProvisioningErrorMessage(reason_val);
                    }
                    Log.e(getClass().getName(),"completeWifiConnection() Connection error : success = "+success+" reason : "+reason);
                    disconnectAndNotify(listener, reason);
                }
            } else {
                Log.e(getClass().getName(),"completeWifiConnection() Unexpected action received : "+action);
                disconnectAndNotify(listener, " Unexpected action received "+action);
            }
        } catch (JSONException e) {
            Log.e(getClass().getName(),"completeWifiConnection() Error parsing JSON response: " + e.getMessage());
            e.printStackTrace();
            disconnectAndNotify(listener, "Error parsing JSON response "+e.getMessage());
        }
    }

    /**
     * The listener is notified before disconnectInternal runs, so it sees the error before the
     * disconnection callbacks.
     */
    private void disconnectAndNotify(WifiProvisioningListener listener, String message) {
        listener.onWifiProvisioningError(message);
        disconnectInternal();
    }

    @Override
    public void unprovision(final L4HUnprovisioningListener listener){
        // Unprovisioning needs a known gateware device; without one the listener gets an error and
        // nothing is sent.
        if ((GWDevice) gatewareController.getGatewareDevice() == null) {
            listener.onUnprovisioningError("gateware device is null",getDevice().getUUID());
            return;
        }
        String prefixValue = "L4HActuator";
        if (getDevice().getDeviceDescriptor() != null && getDevice().getDeviceDescriptor().isSensor) {
            prefixValue = "L4HSensor";
        }
        // Rebuilds the same id that startBLEProvisioning sent as devices_ids, for example
        // "L4HActuator_" followed by the device UUID.
        String unprovisionId = prefixValue+"_"+getDevice().getUUID();
        getCurrentGatewareManager().unprovisionDevice(unprovisionId,new GWListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                    listener.onUnprovisioningSuccess(getDevice().getUUID());
            }

            @Override
            public void onError(int errorCode, String errorString) {
                    Log.e(getClass().getName(),"unprovision() error : "+errorString);
                    listener.onUnprovisioningError("unprovision() error : "+errorString,getDevice().getUUID());
                }
        });
    }

    /**
     * Copies every top-level key as a string through getString, so a numeric 1 becomes "1" and
     * nested objects become their JSON text. A missing or null key makes getString throw.
     */
    public static HashMap<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> map = new HashMap<>();

        Iterator<?> keys = jsonObject.keys();
        while( keys.hasNext() ){
            String key = (String)keys.next();
            map.put(key, jsonObject.getString(key) );
        }
        return map;
    }

    /**
     * The BLE address is cleared in onDisconnected, so this reports false after any disconnection
     * until something sets the address again.
     */
    public boolean isBLEAdvertised() {
        return (mDevice.getBleAddress() != null);
    }

    /**
     * Non-mesh devices are never BLE-reachable. A mesh device counts when it was linked by scan or
     * by mesh.
     */
    public boolean isBLEReachable() {
        if (!getDevice().getDeviceDescriptor().isMeshDevice) {
            return false;
        }

        boolean isBLEReachable = getDevice().getLinkedByScan();
        if (getDevice().getLinkedByMesh()) {
            isBLEReachable = true;
        }
        return isBLEReachable;
    }

    @Override
    public void connect() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Without a BLE address there is nothing to connect to, so the disconnection path
                // runs at once with status -1.
                if (getDevice().getBleAddress() == null) {
                    Log.e(BluefiController.this, "Cannot connect to null bleAddress ");
                    onDisconnected(-1);
                    return;
                }
                if (getBluetoothDevice() == null) {
                    updateBluetoothDevice();
                }

                // Connection flags are set before connectInternal so that callbacks it triggers
                // see a connection in progress.
                mConnected = false;
                mConnecting = true;

                connectInternal();
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    //  Disconnection
    //----------------------------------------------------------------------------------------------

    @Override
    public void disconnectInternal() {
        super.disconnectInternal();

        // Drops any scheduled queue step and the queued payloads, so nothing is processed after
        // disconnection.
        mHandler.removeCallbacks(mRemoveElementRunnable);
        mQueue.clear();

        onDisconnected(-1);
        // The mesh controller, if one was created, is disconnected together with this controller.
        if (telinkBluefiController != null) {
            telinkBluefiController.disconnect();
        }

    }

    @Override
    protected boolean onDisconnected(final int status) {
        super.onDisconnected(status);
        ((BluefiDevice) mDevice).setBleAddress(null);

        return false;
    }

    @Override
    protected void subscribeInternal(String property) {
    }

    @Override
    protected void unsubscribeInternal(String property) {

    }

    @Override
    protected void readInternal(String property) {}

    @Override
    public void writeInternal(String property, Object... values) {

    }


    /**
     * Advances the queue by one: removes the head and processes the next entry.
     */
    private Runnable mRemoveElementRunnable = new Runnable() {
        @Override
        public void run() {
            mQueue.poll();
            process();
        }
    };


    @Override
    public void read(String parentProperty) {
        // A live BLE connection takes priority. If the property is unknown, white_brightness is
        // read in its place. Without BLE, the read goes over Wi-Fi only if the descriptor lists
        // the property.
        if (isConnected()) {
            ArrayList<String> deviceProperties = mDevice.getProperties();
            if (deviceProperties.contains(parentProperty)) {
                readInternal(parentProperty);
            } else if (deviceProperties.contains("white_brightness")){
                readInternal("white_brightness");
            }
        } else if (gatewareController != null && isWifiConnected()) {
            if (mDevice.getDeviceDescriptor().getProperties().contains(parentProperty)) {
                gatewareController.readInternal(parentProperty);
            }
        }
    }



    @Override
    public Device getMasterBridgeDevice() {
        return null;
    }

    /**
     * Skips null entries recursively until a payload or an empty queue is reached. Only the first
     * non-null payload is handled, and it is not removed.
     */
    private void process() {
        if (!mQueue.isEmpty()) {
            byte[] value = mQueue.getFirst();
            if (value != null) {
                process(value);
            } else {
                mQueue.remove();
                process();
            }
        }
    }

    private void process(byte[] value) {
    }

    public ConcurrentHashMap<String, WifiNetwork> getWifiAccessPointMap() {
        return wifiNetworkMap;
    }

    public String getSelectedWifiNetworkSSID() {
        return selectedWifiNetworkSSID;
    }

    /**
     * Select a wifi network from the wifi list retrieved during provisioning process.
     * @param selectedWifiNetworkSSID The bluefi SSID of the wifi network to which the user want the bluefi to connect.
     */
    public void setSelectedWifiNetworkSSID(String selectedWifiNetworkSSID) {
        this.selectedWifiNetworkSSID = selectedWifiNetworkSSID;
    }

    /**
     * To specify if the provisioning process should keep updating a wifi AP  list. Typically false if a wifi network has been selected and password has been entered.
     * @param doKeepRequestingWifiList
     */
    public void setDoKeepRequestingWifiList(boolean doKeepRequestingWifiList) {
        this.doKeepRequestingWifiList = doKeepRequestingWifiList;
    }

    public void setUserEnteredPasswordSSID(String userEnteredPasswordSSID) {
        this.userEnteredPasswordSSID = userEnteredPasswordSSID;
    }

    @Override
    public void setGatewareDevice(IGWDevice gatewareDevice) {
        gatewareController.setGatewareDevice(gatewareDevice);

    }

    /**
     * Direct mesh comes first, and only for properties this device lists. Without it, a device
     * linked by mesh is written through the shared mesh controller, and otherwise over Wi-Fi.
     */
    @Override
    public void write(String parentProperty,Object... values) {
        if (telinkBluefiController != null && telinkBluefiController.isConnected()) {
            if (mDevice.getProperties().contains(parentProperty)) {
                telinkBluefiController.write(parentProperty,values);
            } else {
                Log.e(getClass().getName(),"write() parentProperty not supported : "+parentProperty);
            }
        } else {
            if (mDevice.getLinkedByMesh()) {
                // Give a try with mesh
                DeviceController meshController = DeviceManager.getInstance().getMeshController(mDevice);
                if (meshController != null) {
                    meshController.write(parentProperty,values);
                } else {
                    Log.e(getClass().getName(),"write() mesh controller not found for device "+mDevice+" parentProperty = "+parentProperty);
                }
            } else {
                handlePropertyUpdateViaWifi(parentProperty,values);
            }
        }
    }

    public void handlePropertyUpdateViaWifi(String parentProperty,Object... values) {
        gatewareController.writeInternal(parentProperty,values);
    }

    /**
     * Wi-Fi with a mesh address is used only when the optimal controller is this instance and the
     * gateware manager has a mesh group device. Otherwise the write goes to the mesh controller
     * without the target address.
     */
    public void handleMeshPropertyUpdateViaBluefiDevice(int meshAddressTarget, String parentProperty,Object... values) {
            DeviceController optimalOwnController = getOptimalOwnController();
            if (optimalOwnController instanceof BluefiController && getCurrentGatewareManager().getMeshGroupDevice() != null) {
                ((BluefiController) optimalOwnController).handlePropertyUpdateViaWifiForMeshId(meshAddressTarget,parentProperty,values);
            } else {
                optimalOwnController.write(parentProperty,values);
            }
    }

    public void handlePropertyUpdateViaWifiForMeshId(int meshAddressTarget, String parentProperty,Object... values) {
        MeshGroupDevice meshGroupDevice = getCurrentGatewareManager().getMeshGroupDevice();
        GWListener gatewareServiceListener = new GatewareServiceListener();
        gatewareController.writeInternalForMeshId(meshAddressTarget,meshGroupDevice,gatewareServiceListener,parentProperty,values);
    }

    /**
     * 1 powers on and any other value powers off. The call goes through only when the gateware
     * device is an actuator, and errors are only logged by GatewareServiceListener.
     */
    public void setPowerState(int power) {
       IGWDevice iqrfDevice = gatewareController.getGatewareDevice();
       if (iqrfDevice instanceof  IActuatorDevice) {
           IActuatorDevice actuatorDevice = (IActuatorDevice) iqrfDevice;
           GWListener gatewareServiceListener = new BluefiController.GatewareServiceListener();
           if (power == 1) {
               actuatorDevice.powerOn(gatewareServiceListener);
           } else {
               actuatorDevice.powerOff(gatewareServiceListener);
           }
       } else {
           Log.e(getClass().getName(),"setPowerState() GATEWARE DEVICE NOT IDENTIFIED : gatewareDevice = "+iqrfDevice);
       }
    }

    public int getPowerState() {
        return gatewareController.getPowerState();
    }

    /**
     * Returns true for On, false for Off, and null both for any other state and when no gateware
     * device is known.
     */
    public Boolean getSensorState() {
        Boolean existingPowerState = null;
        ISensorDevice existingGatewareDevice = (ISensorDevice) gatewareController.getGatewareDevice();
        if (existingGatewareDevice == null) {
            Log.e(getClass().getName(), "Sensor unknown as gateware device => CANNOT return state");
            return null;
        }
        SwitchBinaryState stateVal = existingGatewareDevice.getState();
        if (stateVal == SwitchBinaryState.On) {
            existingPowerState = true;
        } else if (stateVal == SwitchBinaryState.Off) {
            existingPowerState = false;
        } else {
            Log.e(getClass().getName(), "Sensor state unknown for sensor "+existingGatewareDevice.getID());
        }
        return existingPowerState;
    }

    public void setListener(WifiProvisioningListener listener) {
        this.listener = listener;
    }

    @Override
    public GatewareController getGatewareController() {
        return gatewareController;
    }

    public void setDevice(Device device) {
        this.mDevice = device;
    }

    public boolean isProvisioned() {
        return isProvisioned;
    }

    public void setIsProvisioned(boolean isProvisioned) {
        this.isProvisioned = isProvisioned;
    }

    public TelinkMeshController getMeshDeviceController() {
       return  telinkBluefiController;
    }

    /**
     * Each call replaces the mesh controller with a new one bound to the given device and its mesh
     * id.
     */
    public void updateMeshDeviceController(Device existingMeshBluefiDevice) {
        telinkBluefiController = new TelinkBluefiController(existingMeshBluefiDevice);
        telinkBluefiController.setMeshId(existingMeshBluefiDevice.meshId);
    }

    /**
     * Prefers direct mesh when the device is BLE-reachable and a mesh controller exists, and
     * otherwise returns this instance.
     */
    public DeviceController getOptimalOwnController() {
         DeviceController controller = this;
        if (isBLEReachable() && getMeshDeviceController() != null) {
            controller = getMeshDeviceController();
        }
       return controller;
    }

    /**
     * Returns null only if no branch applies. For a mesh-linked device with BLE mesh active, it
     * reuses the connected controller when that controller already drives the mesh device, and
     * otherwise clones it for that device. Without mesh activation it is direct BLE if reachable,
     * else Wi-Fi; with no mesh controller it is always Wi-Fi.
     */
    public DeviceController getOptimalController() {
        DeviceController optimalController = null;
        if (getMeshDeviceController() != null) {
            if (getDevice().getLinkedByMesh() && DeviceManager.getInstance().isBLEMeshActivated()) {
                // go through a node of the mesh
                Device meshDevice = getMeshDeviceController().getDevice();
                if (DeviceManager.getInstance().getConnectedController().getDevice().equals(meshDevice)) {
                    optimalController = DeviceManager.getInstance().getConnectedController();
                } else {
                    optimalController = DeviceManager.getInstance().getConnectedController().getClonedController(meshDevice);
                }
            } else  {
                if (isBLEReachable()) {
                    // go direct BLE
                    optimalController = getMeshDeviceController();
                } else {
                    // go through WIFI
                    optimalController = getGatewareController();
                }
            }
        } else  {
            optimalController = getGatewareController();
        }
        return optimalController;
    }

    /**
     * Fire-and-forget callback for device commands: successes are ignored and errors are only
     * logged.
     */
    class GatewareServiceListener implements GWListener {

        @Override
        public void onSuccess(JSONObject jsonObject) {

        }

        @Override
        public void onError(int i, String s) {

            Log.e(getClass().getName(),"onError() "+s);
        }
    }

    public boolean isIgnoreMeshPacket() {
        return ignoreMeshPacket;
    }

    /**
     * Ignoring mesh packets also stops the BLE scan, and clearing the flag restarts it.
     */
    public void setIgnoreMeshPacket(boolean ignoreMeshPacket) {
        this.ignoreMeshPacket = ignoreMeshPacket;
        if (ignoreMeshPacket) {
            DeviceScanner.getInstance().stopBLEScan();
        } else {
            DeviceScanner.getInstance().startBLEScan();
        }
    }

    public void setMtu(int newMtu) {

        if (mAwoXGattManager == null) {
            Log.e(getClass().getName(),"setMtu() mBluetoothGattManager is null ");
            return;
        }

        BluetoothGatt bluetoothGatt = mAwoXGattManager.getBluetoothGatt(getBluetoothDevice());
        // requestMtu exists only from Lollipop on, so older systems keep the default MTU.
        if (bluetoothGatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothGatt.requestMtu(newMtu);
        }
    }

    public boolean requestingWifiListDone() {
        return requestingWifiListDone;
    }

    public boolean isWifiProvisioningComplete() {
        return isWifiProvisioningComplete;
    }

    /**
     * Looked up on every call, so a gateware manager started or replaced later is picked up; the
     * result can be null.
     */
    private GatewareManager getCurrentGatewareManager() {
        return DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
    }

    @Override
    public String toString() {
        return this.getClass().getName()+" of "+getDevice();
    }

    @Override
    public void registerDeviceListener(DeviceListener deviceListener) {
        // Listeners are registered on both paths, so updates from BLE and from Wi-Fi reach the
        // same listener.
        super.registerDeviceListener(deviceListener);
        if (gatewareController != null) {
            gatewareController.registerDeviceListener(deviceListener);
        }
    }

    @Override
    public void unregisterDeviceListener(DeviceListener deviceListener) {
        super.unregisterDeviceListener(deviceListener);
        if (gatewareController != null) {
            gatewareController.unregisterDeviceListener(deviceListener);
        }
    }

    @Override
    public void resetProvisioningListener() {
        listener = null;
    }

    @Override
    public boolean isWifiConnected() {
        return gatewareController.isWifiConnected();
    }

    /**
     * Returns -1 when there is no gateware controller to ask.
     */
    public int getEnergyOverload() {
        if (gatewareController != null) {
            return gatewareController.getEnergyOverload();
        }  else {
            return  -1;
        }
    }

    @Override
    public void setGatewareController(GatewareController gatewareController) {

    }
}
