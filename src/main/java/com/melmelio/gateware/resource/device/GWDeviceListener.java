package com.melmelio.gateware.resource.device;

/**
 * Notified by the gateware manager when a device is added, removed or updated.
 */
public interface GWDeviceListener {
    void onDeviceAdded(IGWDevice device);

    void onDeviceRemoved(IGWDevice device);

    void onDeviceUpdate(IGWDevice device);
}
