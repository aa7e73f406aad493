package com.melmelio.smart.control.common.model;

/**
 * Gateware start/stop callbacks; none passes arguments, so listeners learn only that the event happened.
 */
public interface GatewareListener {
    void onStarted();

    void onStopping();

    void onStopped();
}
