/*
 * Exposes a light's brightness as a percentage while the device holds a raw "dimmingSetting"
 * within its "range". setBrightness converts the percentage and sends it in a PUT, and
 * getBrightness converts the cached value back.
 */
package com.melmelio.gateware.resource.brightness;

import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Brightness resource
 */
public class BrightnessResource extends GWResource implements IBrightnessResource {
    private static final String TAG = "AGWBrightnessResource";

    // Constructor
    public BrightnessResource(JSONObject oneResource, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(oneResource, parent, gatewareManager);
    }

    @Override
    public void setBrightness(int brightness, GWListener listener) {
        Log.d(TAG, "setBrightness on " + getParentDevice().getName() + ": " + brightness);
        JSONObject message = new JSONObject();
        int brightnessInIntegerFormat = convertPercentToRange(brightness);
        try {
            message.put(JSON_KEY_BRIGHTNESS_VALUE, brightnessInIntegerFormat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(message.toString(), listener);
    }

    @Override
    public int getBrightness() {
        // optInt gives 0 when the key is absent. The value is read from the cache, so it changes
        // only after update merges a new one, not when setBrightness's PUT succeeds. Both
        // conversions truncate, so a round trip can drop: with range [0, 254], 33% is sent as 83,
        // which reads back as 32.
        int brightnessInIntegerFormat = mMessage.optInt(JSON_KEY_BRIGHTNESS_VALUE);
        int brightnessInPercent = convertRangeToPercent(brightnessInIntegerFormat);

        return brightnessInPercent;
    }
}
