/*
 * Contract for resources that turn a device on or off and report its state as a SwitchBinaryState.
 */
package com.melmelio.gateware.resource.rswitch;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Binary switch: on and off.
 */
public interface ISwitchBinaryResource extends IGWResource {
    void powerOn(GWListener listener);

    void powerOff(GWListener listener);

    SwitchBinaryState getState();
}
