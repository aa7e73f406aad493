package com.melmelio.gateware.resource;

import com.melmelio.gateware.resource.device.IGWDevice;

/**
 * A resource known by gateware: a device or one of its properties.
 */
public interface IGWResource {
    /**
     * @return the resource type ("rt"), e.g. "oic.r.switch.binary".
     */
    String getResourceType();

    /**
     * @return the reference ("href") of the resource.
     */
    String getReference();

    /**
     * @return the device holding the resource, or null for a root device.
     */
    IGWDevice getParentDevice();
}
