package com.melmelio.gateware.resource.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * Door sensor: "openState" is "Open" or "Closed".
 */
public class DoorResource extends GWResource {

    public static final String RESOURCE_TYPE = "oic.r.door";

    public DoorResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    /**
     * @return "Open" or "Closed", or "" when the state is not known.
     */
    public String getOpenState() {
        return mMessage.optString("openState");
    }
}
