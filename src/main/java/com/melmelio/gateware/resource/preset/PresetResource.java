/*
 * Sends store and restore commands for a light's presets. Both public methods go through
 * sendAction, which builds a two-key JSON body and hands it, with the caller's listener, to the
 * inherited sendPut. The action string is the only thing that differs between them.
 */
package com.melmelio.gateware.resource.preset;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Presets (scenes) of a light: the light stores its current state under a preset id, and goes back
 * to it on restore.
 */
public class PresetResource extends GWResource {
    private static final String TAG = "AGWPresetResource";

    public static final String RESOURCE_TYPE = "gw.r.light.preset";

    public PresetResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * The preset id is passed on unchecked. Giving the same id to restorePreset later selects what
     * was stored here.
     */
    public void storePreset(int presetId, GWListener listener) {
        sendAction("store", presetId, listener);
    }

    public void restorePreset(int presetId, GWListener listener) {
        sendAction("restore", presetId, listener);
    }

    /**
     * Sends {"action":"store"|"restore", "id":presetId}.
     */
    private void sendAction(String action, int presetId, GWListener listener) {
        Log.d(TAG, action + " preset " + presetId + " on " + getReference());
        JSONObject body = new JSONObject();
        try {
            body.put("action", action);
            // For example, restorePreset(3, l) gives a body holding action "restore" and id 3.
            body.put("id", presetId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(body.toString(), listener);
    }
}
