/*
 * Base for GATT controllers whose write takes an extra int mode besides the property and its
 * values.
 */
package com.melmelio.core.impl;

import com.melmelio.core.model.Device;

public abstract class TelinkController extends BluetoothGattController {


    protected TelinkController(Device device) {
        super(device);
    }

    public abstract void writeInternal(int mode, final String property, final Object... values);
}
