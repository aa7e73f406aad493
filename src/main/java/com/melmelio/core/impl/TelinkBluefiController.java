/*
 * Adds nothing to the mesh controller it extends; it only passes the device on.
 */
package com.melmelio.core.impl;

import com.melmelio.core.model.Device;

public class TelinkBluefiController extends TelinkMeshController {

    public TelinkBluefiController(Device device) {
        super(device);
    }
}
