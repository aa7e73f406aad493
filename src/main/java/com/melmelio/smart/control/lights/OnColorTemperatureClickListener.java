/*
 * Callback for choosing a white temperature and brightness.
 */
package com.melmelio.smart.control.lights;

public interface OnColorTemperatureClickListener {
    void onColorTemperatureClick(int temperature, int brightness);
}
