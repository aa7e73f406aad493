/*
 * Exposes a plug's overload reading from the resource's stored message; nothing is sent.
 */
package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * Energy overload state of a plug ("value").
 */
public class EnergyOverloadResource extends GWResource {

    public static final String RESOURCE_TYPE = "gw.r.energy.overload";

    public EnergyOverloadResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * optInt gives 0 when "value" is missing or not numeric, the same as a reported 0.
     */
    public int getEnergyOverload() {
        return mMessage.optInt(JSON_VALUE);
    }
}
