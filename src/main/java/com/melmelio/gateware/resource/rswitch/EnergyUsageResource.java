/*
 * Reads a plug's measured power and active monitoring duration from the resource's stored message,
 * and sets a new duration with a PUT through the inherited sendPut. The getters read the stored
 * message, not the device.
 */
package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Energy usage of a plug: the power it measures ("value") and how long the active monitoring lasts
 * ("activeDuration", in seconds).
 */
public class EnergyUsageResource extends GWResource {
    private static final String TAG = "AGWEnergyUsageResource";

    public static final String RESOURCE_TYPE = "oic.r.energy.usage";
    private static final String JSON_KEY_ACTIVE_DURATION = "activeDuration";

    public EnergyUsageResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * @return the last measured power, 0 when none was reported.
     */
    public int getEnergyUsage() {
        return mMessage.optInt(JSON_VALUE);
    }

    /**
     * Returns 0 when "activeDuration" is missing, like getEnergyUsage.
     */
    public int getActiveDuration() {
        return mMessage.optInt(JSON_KEY_ACTIVE_DURATION);
    }

    /**
     * Only the duration is written; power is never sent. For example, 60 gives the body
     * {"activeDuration":60}.
     */
    public void setActiveDuration(int durationInSecond, GWListener listener) {
        Log.d(TAG, "set active duration on " + getReference() + ": " + durationInSecond);
        JSONObject body = new JSONObject();
        try {
            body.put(JSON_KEY_ACTIVE_DURATION, durationInSecond);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(body.toString(), listener);
    }
}
