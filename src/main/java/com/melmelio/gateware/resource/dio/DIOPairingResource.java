package com.melmelio.gateware.resource.dio;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairing of a new DIO1 device with a bridge.
 */
public class DIOPairingResource extends GWResource {
    private static final String TAG = "AGWDIOPairingResource";

    public static final String RESOURCE_TYPE = "gw.r.dio1.pairing";

    public DIOPairingResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * Starts the pairing of a DIO1 device of the given type ("light dio1", "color light dio1" or
     * "plug dio1"), sending {"type": dioType}.
     */
    public void pairing(String dioType, GWListener listener) {
        Log.d(TAG, "pairing " + dioType + " on " + getReference());
        JSONObject body = new JSONObject();
        try {
            body.put("type", dioType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(body.toString(), listener);
    }
}
