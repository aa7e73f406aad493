/*
 * Declares the gateway operations a device controller offers: unprovisioning and Wi-Fi
 * provisioning with result listeners, attaching a gateway device, Wi-Fi state, and device lookups.
 */
package com.melmelio.core.impl;

import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.device.IGWDevice;

public interface GatewareControllerInterface {

	public void unprovision(L4HUnprovisioningListener l);
	
	public void completeWifiProvisioning(WifiProvisioningListener l);

    public void setGatewareDevice(IGWDevice gatewareDevice);
    
    public boolean isWifiConnected();

    public Device getDevice();
    
    void resetProvisioningListener();

	Device getMasterBridgeDevice();
}
