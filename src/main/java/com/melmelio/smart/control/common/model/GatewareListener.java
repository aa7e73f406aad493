package com.melmelio.smart.control.common.model;

/**
 * Single callback; onStopped passes no arguments, so listeners learn only that the event happened.
 */
public interface GatewareListener {
    void onStopped();
}
