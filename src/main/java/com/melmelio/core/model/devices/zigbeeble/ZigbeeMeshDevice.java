/*
 * Base for mesh device descriptors. It sets the shared capability flags, derives an Integer key
 * from the first two product-id bytes, and registers each new instance under that key in
 * productIdToDescriptorMap.
 */
package com.melmelio.core.model.devices.zigbeeble;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;

public abstract class ZigbeeMeshDevice extends DeviceDescriptor {
    Integer productIdAsInteger;

    public ZigbeeMeshDevice() {
        super();

        isZigbeeMeshDevice = true;
        isEligibleAsMeshEntryPoint = true;
        isHomeControlCompatible = true;

        // This runs while a subclass is being constructed, before subclass field initializers, so
        // getProductId() must not depend on subclass fields.
        productIdAsInteger = ByteUtils.bytesToInt(getProductId()[0], getProductId()[1]);
        productIdToDescriptorMap.put(productIdAsInteger, this);
    }

    @Override
    public Integer getProductIdAsInteger() {
        return productIdAsInteger;
    }

    @Override
    public String getCommercialName(Context context) {
    	return context.getString(R.string.eglo_connect_z);
    }
}
