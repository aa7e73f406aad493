package com.melmelio.gateware.resource.temperature;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;

/**
 * White temperature of a light, in percent.
 */
public interface ITemperatureResource extends IGWResource {
    void setTemperature(int temperatureInPercent, GWListener listener);

    int getTemperature();
}
