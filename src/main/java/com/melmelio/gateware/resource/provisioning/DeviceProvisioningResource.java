package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi provisioning of a device, run step by step by gateware. Each action is answered with
 * {"action": next action, "step": {"current": n}, "parameters": {...}}.
 */
public class DeviceProvisioningResource extends GWResource {
    private static final String TAG = "AGWDeviceProvisioning";

    public static final String RESOURCE_TYPE = "gw.r.provisioning";

    /**
     * The actions the app sends, and "sleep", which gateware answers when the app must wait.
     */
    public enum ACTION_TYPE {
        START("start"),
        SLEEP("sleep"),
        SLEEP_RESULT("sleep_result"),
        READ_RESULT("read_result"),
        WRITE_RESULT("write_result"),
        WIFI_SET("wifi_set");

        private final String actionCode;

        ACTION_TYPE(String actionCode) {
            this.actionCode = actionCode;
        }

        public String getActionCode() {
            return actionCode;
        }
    }

    public DeviceProvisioningResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * Sends {"action": actionCode, "parameters": parameters}.
     */
    public void handleAction(String actionCode, JSONObject parameters, GWListener listener) {
        Log.d(TAG, "provisioning action " + actionCode + " on " + getReference());
        JSONObject body = new JSONObject();
        try {
            body.put("action", actionCode);
            body.put("parameters", parameters != null ? parameters : new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(body.toString(), listener);
    }
}
