/*
 * Exposes a sensor's battery level from the resource's stored message; nothing is sent.
 */
package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * Battery of a sensor: "charge" is the level in percent.
 */
public class EnergyBatteryResource extends GWResource {

    public static final String RESOURCE_TYPE = "oic.r.energy.battery";

    public EnergyBatteryResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * optInt gives 0 when "charge" is absent, so an unreported level looks the same as an empty
     * battery.
     */
    public int getBatteryLevel() {
        return mMessage.optInt("charge");
    }
}
