/*
 * Lets a gateware resource expose a light's brightness, read directly or changed with a listener.
 */
package com.melmelio.gateware.resource.brightness;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Brightness of a light, in percent.
 */
public interface IBrightnessResource extends IGWResource {
    void setBrightness(int brightness, GWListener listener);

    int getBrightness();
}
