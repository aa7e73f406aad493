/*
 * Handles gateware events whose rt is oic.d.light. For each accepted add event it builds a
 * LightDevice, keeps it by reference, and registers it with the manager.
 */
package com.melmelio.gateware.light;

import com.melmelio.gateware.GatewareManagerImpl;
import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * The Class LightModule.
 */
public class LightModule extends Module {

    /**
     * Instantiates a new light module.
     */
    public LightModule() {
        super();
        mResourceType = "oic.d.light";
        TAG = "AGWModuleLight";
    }

    /* (non-Javadoc)
     * @see com.melmelio.gateware.Module#addDevice(org.json.JSONObject)
     */
    @Override
    protected void addDevice(JSONObject message) {
        // The device has no parent. setManager must have supplied a GatewareManagerImpl, because
        // the manager is cast to that class.
        IGWDevice device = new LightDevice(message, null, mGatewareManager);
        devices.put(device.getReference(), device);
        ((GatewareManagerImpl) mGatewareManager).addDevice(device);
    }
}
