package com.melmelio.gateware.resource.connection;

/**
 * Connection state of a device, read from the "status" of its connection resource.
 */
public enum ConnectionState {
    Unknown,
    NotConnected,
    Connecting,
    Connected,
    /**
     * The bridge waits for its link button to be pressed.
     */
    PressLink
}
