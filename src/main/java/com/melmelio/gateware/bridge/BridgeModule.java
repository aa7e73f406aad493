package com.melmelio.gateware.bridge;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * {@inheritDoc}
 * <br>BridgeModule is a Module that creates bridge devices.
 * <br>The devices it creates are added to the {@link GatewareManager}.
 */
public class BridgeModule extends Module {

    public BridgeModule() {
        mResourceType = "oic.d.bridge";
        TAG = "AGWModuleBridge";
    }

    /**
     * Every matching resource becomes a parentless BridgeDevice, keyed by its reference in devices
     * and registered with the manager. The cast requires a GatewareManager.
     */
    @Override
    protected void addDevice(JSONObject resourceObject) {
        // Create device
        IGWDevice device = new BridgeDevice(resourceObject, null, mGatewareManager);
        devices.put(device.getReference(), device);
        ((GatewareManager) mGatewareManager).addDevice(device);
    }

}
