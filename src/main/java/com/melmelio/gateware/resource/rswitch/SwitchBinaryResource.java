/*
 * Switches a device's binary switch on and off and reads its position from the held JSON message.
 * powerOn and powerOff send {"value":1} or {"value":0} through sendPut with the caller's listener,
 * and getState reads the same "value" field back.
 */
package com.melmelio.gateware.resource.rswitch;

import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link ISwitchBinaryResource}.
 *
 * Allows to control binary switch resource such as switching on and off a bridge or switching on
 * and off a bulb.
 *
 */
public class SwitchBinaryResource extends GWResource implements ISwitchBinaryResource {

    private static final String TAG = "AGWSwitchBinaryResource";

    public SwitchBinaryResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    @Override
    public void powerOn(GWListener listener) {
        // getParentDevice must be non-null here, since its name is read for the log before the
        // body is built.
        Log.d(TAG, "PowerOn " + getParentDevice().getName());
        JSONObject body = new JSONObject();
        try {
            body.put("value", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(body.toString(), listener);
    }

    @Override
    public void powerOff(GWListener listener) {
        Log.d(TAG, "PowerOff " + getParentDevice().getName());
        JSONObject body = new JSONObject();
        try {
            body.put("value", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(body.toString(), listener);
    }

    @Override
    public SwitchBinaryState getState() {
        SwitchBinaryState state = SwitchBinaryState.Off;
        // optInt gives 0 for a missing or non-numeric value, so only exactly 1 reads as On. A
        // value of 2, a 0 or an absent field all give Off.
        int status = mMessage.optInt("value");
        if (1 == status) {
            state = SwitchBinaryState.On;
        }
        return state;
    }
}
