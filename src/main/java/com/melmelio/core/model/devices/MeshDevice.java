/*
 * Sets the shared mesh flags for every mesh descriptor, then registers the descriptor in
 * productIdToDescriptorMap under an integer built from the first two bytes of its product id.
 */
package com.melmelio.core.model.devices;

import com.melmelio.core.util.ByteUtils;

/**
 * Base descriptor class for all Mesh devices.
 */

public abstract class MeshDevice extends DeviceDescriptor {

    Integer productIdAsInteger;

    public MeshDevice(){
        isMeshDevice = true;
        isEligibleAsMeshEntryPoint = true;
        isHomeControlCompatible = true;

        // This runs inside the base constructor, before any subclass constructor adds its
        // properties; the map holds this same instance, so those later additions are visible
        // through it.
        productIdAsInteger = ByteUtils.bytesToInt(getProductId()[0], getProductId()[1]);
        productIdToDescriptorMap.put(productIdAsInteger, this);
    }

    @Override
    public Integer getProductIdAsInteger(){
        return productIdAsInteger;
    }
}
