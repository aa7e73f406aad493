package com.melmelio.core.impl;

/**
 * Both outcomes report the device id, whether unprovisioning succeeded or failed.
 */
public interface L4HUnprovisioningListener {

	/**
	 * Called when unprovisioning has succeeded. 
	 * @param deviceId The device id which unprovisioning has succeeded.
	 */
	public void onUnprovisioningSuccess(String deviceId);
	
	/**
	 * Called when unprovisioning has failed.
	 */
	public void onUnprovisioningError(String deviceId, String reason);
	
}
