package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;

import org.json.JSONObject;

/**
 * Platform resource ("oic.wk.p") of a device: firmware version, manufacturer, model, hardware
 * version and firmware date. Each getter gives "" when the value was not reported.
 */
public class HardwareInfoResource extends GWResource {

    public static final String RESOURCE_TYPE = "oic.wk.p";

    public HardwareInfoResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    public String getFirmwareVersion() {
        return mMessage.optString("mnfv");
    }

    public String getManufacturerName() {
        return mMessage.optString("mnmn");
    }

    public String getModelName() {
        return mMessage.optString("mnmo");
    }

    public String getHwVersion() {
        return mMessage.optString("mnhw");
    }

    public String getFwDate() {
        return mMessage.optString("mndt");
    }
}
