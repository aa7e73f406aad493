package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mesh group of gateware ("gw.g.tlmesh"): it sends a command to one mesh address, a light or a
 * group. Each command is a PUT on the group's reference with the mesh address in "meshId" and the
 * value under the key the single-device resources use.
 */
public class MeshGroupDevice extends GWDevice {
    private static final String TAG = "AGWMeshGroupDevice";

    public static final String RESOURCE_TYPE = "gw.g.tlmesh";

    public MeshGroupDevice(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    public void setPowerState(boolean on, int meshId, GWListener listener) {
        sendMeshCommand(meshId, JSON_VALUE, on ? 1 : 0, listener);
    }

    /**
     * @param brightness Intensity percent (0 to 100).
     */
    public void setBrightness(int brightness, int meshId, GWListener listener) {
        sendMeshCommand(meshId, JSON_KEY_BRIGHTNESS_VALUE, brightness, listener);
    }

    /**
     * @param temperature Percentage of the temperature balance (0 to 100).
     */
    public void setTemperature(int temperature, int meshId, GWListener listener) {
        sendMeshCommand(meshId, JSON_KEY_TEMPERATURE_VALUE, temperature, listener);
    }

    /**
     * @param color Colour (0xAARRGGBB, alpha is a don't care), sent as [r, g, b].
     */
    public void setColor(int color, int meshId, GWListener listener) {
        JSONArray colorArray = new JSONArray();
        colorArray.put(Color.red(color));
        colorArray.put(Color.green(color));
        colorArray.put(Color.blue(color));
        sendMeshCommand(meshId, JSON_KEY_RGB_VALUE, colorArray, listener);
    }

    private void sendMeshCommand(int meshId, String key, Object value, GWListener listener) {
        Log.d(TAG, "mesh command on " + meshId + ": " + key + "=" + value);
        JSONObject body = new JSONObject();
        try {
            body.put("meshId", meshId);
            body.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendPut(body.toString(), listener);
    }
}
