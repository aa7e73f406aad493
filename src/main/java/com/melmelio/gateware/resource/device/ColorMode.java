package com.melmelio.gateware.resource.device;

/**
 * Colour mode of a light.
 */
public enum ColorMode {
    Unknown,
    Color,
    White
}
