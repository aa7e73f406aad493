package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * RGB colour of a light (0xAARRGGBB, alpha is a don't care).
 */
public interface IColourRGBResource extends IGWResource {
    void setColor(int color, GWListener listener);

    int getColor();
}
