package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.device.ColorMode;

/**
 * Colour mode (colour or white) of a light.
 */
public interface IColorModeResource extends IGWResource {
    ColorMode getColorMode();
}
