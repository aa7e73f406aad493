package com.melmelio.gateware.resource.provisioning;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * LAN provisioning info of an L4H device: "blob" is passed on as is when the device is provisioned.
 */
public class L4HLANResource extends GWResource {

    public static final String RESOURCE_TYPE = "gw.r.l4h.lan";

    public String blob;

    public L4HLANResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
        blob = mMessage.optString("blob");
    }

    @Override
    public void update(JSONObject message, JSONObject oldMessage) {
        super.update(message, oldMessage);
        blob = mMessage.optString("blob");
    }
}
