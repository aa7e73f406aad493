package com.melmelio.core.impl;

/**
 * Reports whether L4H provisioning succeeded or failed; a failure comes with a reason.
 */
public interface L4HProvisioningListener {

    /**
     * Call back when L4H is provisioned
     */
    public void onL4HProvisioned();

    /**
     * Call back when device cannot connect to L4H or configure it
     */
    public void onL4HProvisioningError(String reason);

}
