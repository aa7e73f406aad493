package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.IGWResource;

import java.util.Map;

/**
 * Representation of a fully found device.
 */
public interface IGWDevice extends IGWResource {
    /**
     * Provider type for Philips Hue device.
     */
    static final String PROVIDER_HUE = "Hue";

    /**
     * Provider type for Lightify device.
     */
    static final String PROVIDER_LIGHTIFY = "Lightify";

    /**
     * Provider type for generic UPnP device.
     */
    static final String PROVIDER_UPNP = "UPnPLight";

    /**
     * Returns the user friendly name of the device.
     *
     * @return The name of the device.
     */
    public String getName();

    /**
     * Returns the provider of the device.
     *
     * @return The provider of the device.
     */
    public String getProvider();

    /**
     * <p>Returns the ID string of the device.</p>
     * <p>This ID is not the reference of the device but its specific string identifier.<p>
     * <p>The format depends on the implementation (can be base64, uuid, etc.)</p>
     *
     * @return The ID string of the device.
     */
    public String getID();

    /**
     * Returns a map of all resources present in the device which are also in the fully found state.
     *
     * @return The map of resources with their corresponding references as keys.
     */
    public Map<String, IGWResource> getResourceList();

    /**
     * Indicates if the device is reachable from the network even if its state is fully found.
     *
     * @return A boolean specifying true if the device is reachable; false otherwise.
     */
    public boolean isReachable();

    /**
     * Returns the IP address of the device on the local network.
     *
     * @return The IP address, or an empty string if not known.
     */
    public String getIpAddress();

    /**
     * Returns how gateware reaches the device: "local" or "cloud".
     *
     * @return The route path, or an empty string if not known.
     */
    public String getRoutePath();
}
