package com.melmelio.gateware.resource.connection;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Connection of a device (a bridge session for example).
 */
public interface IConnectionResource extends IGWResource {
    /**
     * @return the current connection state.
     */
    ConnectionState getState();

    /**
     * Request the connection.
     */
    void connect(GWListener connectionListener);

    /**
     * Request the disconnection.
     */
    void disconnect(GWListener connectionListener);
}
