package com.melmelio.gateware.resource.colour;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * Colour animation of a light: a cycle through a list of colours.
 */
public interface IColorAnimationResource extends IGWResource {
    int[] getColorAnimation();

    void setColorAnimation(int[] values, int colorDuration, int transitionDuration, GWListener listener);

    /**
     * @return the largest number of colours the light accepts in an animation.
     */
    int getMaxValues();
}
