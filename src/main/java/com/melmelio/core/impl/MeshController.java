/*
 * Adds the gateway controller contract to the Telink mesh controller by holding one optional
 * GatewareController. The Wi-Fi state and the reference cleanup are both read from that
 * controller. Provisioning, unprovisioning, listener reset and setGatewareDevice have empty
 * bodies, and there is no master bridge device.
 */
package com.melmelio.core.impl;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.device.IGWDevice;

public class MeshController extends TelinkMeshController implements GatewareControllable, GatewareControllerInterface {

	GatewareController gatewareController;

	public MeshController(Device device) {
		super(device);
	}
	
	@Override
	public GatewareController getGatewareController() {
		return gatewareController;
	}
	
	@Override
	public void setGatewareController(GatewareController gatewareController) {
		this.gatewareController = gatewareController;
	}

	@Override
	public void setGatewareDevice(IGWDevice gatewareDevice) {
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + " of " + getDevice();
	}
	
	@Override
	public void cleanDeviceReferences() {
		// Both the controller and its gateway device must be set; otherwise there is no reference
		// to clean.
		if (gatewareController != null && gatewareController.getGatewareDevice() != null) {
			DeviceScanner.getInstance().getGatewareScanner().cleanDeviceReference(gatewareController.getGatewareDevice());
		}
	}

    @Override
    public boolean isWifiConnected() {
        // False while no gateway controller is set.
        return gatewareController != null && gatewareController.isConnected();
    }

    @Override
    public Device getMasterBridgeDevice() {
        // Always null, so callers must handle a missing master bridge.
        return null;
    }
    
    @Override
    public void unprovision(L4HUnprovisioningListener listener) {
    }
    
    @Override
    public void completeWifiProvisioning(WifiProvisioningListener listener) {
    }

    @Override
    public void resetProvisioningListener() {
    }
}
