/*
 * Turns the "value" of a motion, presence or water sensor into On or Off. One class serves all
 * three resource types, whose type strings are kept as constants.
 */
package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONObject;

/**
 * Motion, presence or water sensor: "value" is true while the sensor detects.
 */
public class SensorResource extends GWResource {

    public static final String RESOURCE_TYPE_MOTION = "oic.r.sensor.motion";
    public static final String RESOURCE_TYPE_PRESENCE = "oic.r.sensor.presence";
    public static final String RESOURCE_TYPE_WATER = "oic.r.sensor.water";

    public SensorResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * optBoolean accepts true or the string "true" in any case. A missing or other value gives
     * Off.
     */
    public SwitchBinaryState getState() {
        return mMessage.optBoolean(JSON_VALUE) ? SwitchBinaryState.On : SwitchBinaryState.Off;
    }
}
