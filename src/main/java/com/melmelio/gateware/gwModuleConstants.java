/*
 * Five module kinds as plain enum constants, with no fields or methods.
 */
package com.melmelio.gateware;

/**
 * Gateware module constants.
 */
public enum gwModuleConstants {
    Bridge,
    Light,
    Discoverable,
    Actuator,
    Sensor
}
