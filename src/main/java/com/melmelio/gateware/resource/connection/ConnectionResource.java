/*
 * Reads and drives the connection state of a device through the JSON message the resource holds.
 * getState reads the "status" field of mMessage. connect and disconnect each build a one-field
 * body and hand it to sendPut with the caller's listener, so the state read back changes when the
 * held message changes. Both request methods log the parent device's name first, so a parent
 * device must be set.
 */
package com.melmelio.gateware.resource.connection;

import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionResource extends GWResource implements IConnectionResource {

    private static final String TAG = "AGWConnectionResource";

    /**
     * Creates a connection resource from a JSON message.
     *
     * @param message A JSON message describing the connection resource.
     * @param parentDevice The device holding the resource.
     * @param gatewareManager The GatewareManager instance that manages the resource.
     */
    public ConnectionResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionState getState() {
        // Unknown is kept for any status not matched below, including a missing field, which
        // optString returns as an empty string. Matching is exact and case-sensitive, so
        // "Connected" also gives Unknown.
        ConnectionState state = ConnectionState.Unknown;
        String status = mMessage.optString("status");
        if ("notconnected".contentEquals(status)) {
            state = ConnectionState.NotConnected;
        }
        else if ("connecting".contentEquals(status)) {
            state = ConnectionState.Connecting;
        }
        else if ("connected".contentEquals(status)) {
            state = ConnectionState.Connected;
        }
        else if ("presslinkbutton".contentEquals(status)) {
            state = ConnectionState.PressLink;
        }
        return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connect(GWListener connectionListener) {
        Log.d(TAG, "Connect on " + getParentDevice().getName());
        JSONObject body = new JSONObject();
        try {
            // The body sent is {"value":1}, and disconnect sends the same shape with 0. If put
            // fails, the exception is printed and the body is still sent as built.
            body.put("value", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(body.toString(), connectionListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void disconnect(GWListener connectionListener) {
        Log.d(TAG, "Disconnect on " + getParentDevice().getName());
        JSONObject body = new JSONObject();
        try {
            body.put("value", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(body.toString(), connectionListener);
    }
}
