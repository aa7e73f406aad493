/*
 * Base for Wi-Fi descriptors that marks them as not home-control compatible, unlike MeshDevice.
 */
package com.melmelio.core.model.devices.connect_wifi;

import com.melmelio.core.model.devices.DeviceDescriptor;

public abstract class ConnectWifiDevice extends DeviceDescriptor{
    public ConnectWifiDevice(){
        isHomeControlCompatible = false;
    }
}
