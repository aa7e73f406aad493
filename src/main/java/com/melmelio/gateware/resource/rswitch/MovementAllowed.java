package com.melmelio.gateware.resource.rswitch;

/**
 * Movements of a linear actuator (a shutter), with the value sent and read for each.
 */
public enum MovementAllowed {
    Up("up"),
    Down("down"),
    Stop("stop");

    private final String state;

    MovementAllowed(String state) {
        this.state = state;
    }

    /**
     * @return "up", "down" or "stop".
     */
    public String state() {
        return state;
    }
}
