/*
 * Sets and reads the white colour temperature of a light as a percentage, while the JSON message
 * holds it under "temperatureSetting" in another range. setTemperature converts the percentage
 * with convertPercentToRange before sending it through sendPut, and getTemperature converts the
 * held value back with convertRangeToPercent.
 */
package com.melmelio.gateware.resource.temperature;

import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements {@link ITemperatureResource}.
 *
 * Allows to control luminance temperature of a bulb.
 *
 */
public class TemperatureResource extends GWResource implements ITemperatureResource {

    private static final String TAG = "AGWTemperatureResource";

    public TemperatureResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    @Override
    public void setTemperature(int temperatureInPercent, GWListener listener) {
        // The log reads the parent device's name, so a parent device must be set before this is
        // called.
        Log.d(TAG, "setTemperature on " + getParentDevice().getName() + ": " + temperatureInPercent);
        JSONObject body = new JSONObject();

        int temperatureInRange = convertPercentToRange(temperatureInPercent);

        try {
            body.put("temperatureSetting", temperatureInRange);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(body.toString(), listener);
    }

    @Override
    public int getTemperature() {
        // A missing or non-numeric setting reads as 0 and is then converted like any other stored
        // value.
        int temperature = mMessage.optInt("temperatureSetting");

        int temperatureInPercent = convertRangeToPercent(temperature);

        return temperatureInPercent;
    }

}
