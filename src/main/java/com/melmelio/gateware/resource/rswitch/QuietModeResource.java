/*
 * Reads and writes a plug's quiet mode as the int under "value". getQuietMode reads the stored
 * message, and setQuietMode sends the new mode in a PUT through the inherited sendPut.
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
 * Quiet mode of a plug ("value"): with 0 its LED is lit, with 1 it stays off.
 */
public class QuietModeResource extends GWResource {
    private static final String TAG = "AGWQuietModeResource";

    public static final String RESOURCE_TYPE = "gw.r.quietmode";

    public QuietModeResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * A missing value reads as 0, the same as the mode with the LED lit.
     */
    public int getQuietMode() {
        return mMessage.optInt(JSON_VALUE);
    }

    /**
     * The mode is sent unchecked, so values other than 0 and 1 reach the device as given.
     */
    public void setQuietMode(int mode, GWListener listener) {
        Log.d(TAG, "set quiet mode on " + getReference() + ": " + mode);
        JSONObject body = new JSONObject();
        try {
            body.put(JSON_VALUE, mode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(body.toString(), listener);
    }
}
