package com.melmelio.gateware;

import com.melmelio.gateware.resource.device.IGWDevice;

import java.util.Map;

/**
 * The gateware manager as the devices, resources and modules see it.
 */
public interface GatewareManagerInterface {

    /**
     * return the devices known by this gateware, keyed by reference
     * @return a map of GWDevice by reference
     */
    Map<String, IGWDevice> getDeviceList();

    /**
     * return the GWDevice which corresponds to the reference
     * @param aIDevice the reference to search for
     * @return the matching GWDevice, or null
     */
    IGWDevice getDeviceByReference(String aIDevice);
}
