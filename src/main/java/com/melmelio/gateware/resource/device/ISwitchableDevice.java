package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;

/**
 * Device that can be switched on and off.
 */
public interface ISwitchableDevice {
    void powerOn(GWListener listener);

    void powerOff(GWListener listener);
}
