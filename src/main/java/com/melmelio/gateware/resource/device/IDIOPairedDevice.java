package com.melmelio.gateware.resource.device;

import org.json.JSONArray;

/**
 * Device paired with DIO1 devices.
 */
public interface IDIOPairedDevice {
    /**
     * @return the ids of the paired DIO1 devices, or null when the device has no pairing resource.
     */
    JSONArray getPairedDIO1IdArray();
}
