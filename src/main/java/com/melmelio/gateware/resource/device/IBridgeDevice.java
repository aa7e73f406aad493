package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;

import java.util.List;

/**
 * Device managing multiple light devices such as gateways.
 *
 */
public interface IBridgeDevice extends IGWDevice, ISwitchableDevice {

    /**
     * Request to start the bridge.
     * The connection procedure is over when state switches to {@link com.melmelio.gateware.resource.connection.ConnectionState#Connected}.
     * The state can be obtained through {@link #getConnectionState}.
     *
     * @param listener A listener for request response.
     *
     * @see #disconnect
     * @see #getConnectionState
     */
    void connect(GWListener listener);

    /**
     * Request to stop the bridge.
     *
     * @param listener A listener for request response.
     *
     * @see #connect
     */
    void disconnect(GWListener listener);

    /**
     * Returns the current connection state of the bridge.
     *
     * @return A ConnectionState describing the bridge connection state.
     *
     * @see #connect
     */
    ConnectionState getConnectionState();

    /**
     * Returns the list of lights managed by the bridge.
     *
     * @return A list of lights.
     */
    List<ILightDevice> getLights();
}
