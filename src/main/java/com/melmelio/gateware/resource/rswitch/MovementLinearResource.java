/*
 * Drives a shutter's movement and reads back the last one reported. doRequestedAction writes a
 * MovementAllowed's string under "value" with a PUT, and getState maps the stored "value" back to
 * a MovementAllowed.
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
 * Linear movement of a shutter: "value" is "up", "down" or "stop".
 */
public class MovementLinearResource extends GWResource {
    private static final String TAG = "AGWMovementLinearResour";

    public static final String RESOURCE_TYPE = "oic.r.movement.linear";

    public MovementLinearResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    public void doRequestedAction(MovementAllowed movement, GWListener listener) {
        Log.d(TAG, "movement on " + getReference() + ": " + movement);
        JSONObject body = new JSONObject();
        try {
            body.put(JSON_VALUE, movement != null ? movement.state() : null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(body.toString(), listener);
    }

    /**
     * @return the last movement reported, Stop when the value is missing or unknown.
     */
    public MovementAllowed getState() {
        String value = mMessage.optString(JSON_VALUE);
        // Matching ignores case, so "UP" maps to Up. A missing key reads as "", which matches no
        // movement and falls through to Stop.
        for (MovementAllowed movement : MovementAllowed.values()) {
            if (movement.state().equalsIgnoreCase(value)) {
                return movement;
            }
        }
        return MovementAllowed.Stop;
    }
}
