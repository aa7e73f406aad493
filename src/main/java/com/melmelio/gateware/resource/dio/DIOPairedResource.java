package com.melmelio.gateware.resource.dio;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DIO1 devices paired with a device: "ids" holds their ids.
 */
public class DIOPairedResource extends GWResource {
    private static final String TAG = "AGWDIOPairedResource";

    public static final String RESOURCE_TYPE = "gw.r.dio1.paired";

    public DIOPairedResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * @return the ids of the paired DIO1 devices, null when none was reported.
     */
    public JSONArray getPairedDIO1IdArray() {
        return mMessage.optJSONArray("ids");
    }

    /**
     * Unpairs one DIO1 device, sending {"id": dioId}.
     */
    public void unpair(String dioId, GWListener listener) {
        Log.d(TAG, "unpair " + dioId + " on " + getReference());
        JSONObject body = new JSONObject();
        try {
            body.put("id", dioId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(body.toString(), listener);
    }
}
