package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONObject;

/**
 * Device managing a single Light device such as a bulb or a spot.
 *
 */
public interface ILightDevice extends IGWHardwareDevice, ISwitchableDevice {

    /**
     * <p>Return the current power state of the light.</p><br>
     * <p>If the light device is used with the UPnP bridge and is not connected yet,
     * the result will always be Off.</p>
     *
     * @return The power state of the light.
     */
    public SwitchBinaryState getPowerState();

    /**
     * Request to power on the light.
     *
     * @param listener A listener for request response.
     *
     * @see #powerOff
     */
    public void powerOn(GWListener listener);

    /**
     * Request to power off the light.
     *
     * @param listener A listener for request response.
     *
     * @see #powerOn
     */
    public void powerOff(GWListener listener);

    /**
     * Return a value defining the intensity of the light.
     * A light with 0 brightness is not necessarily turned off, always check the light state 
     * with getPowerState().
     *
     * @return The brightness percentage (0 to 100) or -1 if not supported.
     */
    public int getBrightness();

    /**
     * Request to change the brightness intensity of the light.
     *
     * @param value Intensity percent (0 to 100).
     * @param listener A listener for request response.
     */
    void setBrightness(int value, GWListener listener);

    /**
     * Indicate if the light device can handle temperature colour control.
     *
     * @return A boolean specifying true if temperature colour can be controlled; false otherwise.
     */
    public boolean supportTemperature();

    /**
     * Return a value defining the temperature colour of the light (white gradation).
     *
     * @return The temperature colour (0 to 100) or -1 if not supported.
     */
    public int getTemperature();

    /**
     * Request to change the temperature colour of the light (white gradation).
     *
     * @param value Percentage of the temperature balance (0 to 100).
     * @param listener A listener for request response.
     */
    public void setTemperature(int value, GWListener listener);

    /**
     * Indicate if the light device can handle RGB colour control.
     *
     * @return A boolean specifying true if RGB colour can be controlled; false otherwise.
     */
    public boolean supportColorRGB();

    /**
     * Return a value defining the RGB colour of the light (0xAARRGGBB).
     * Alpha is a don't care.
     *
     * @return An int representing the color (0xAARRGGBB) or 0 if not supported.
     */
    public int getColor();

    /**
     * Request to change the RGB colour of the light.
     *
     * @param value Colour (alpha integer 32-bit reprensentation).
     * @param listener A listener for request response.
     */
    public void setColor(int value, GWListener listener);

    /**
     * Indicate if the light device can handle colour animation transition.
     *
     * @return A boolean specifying true if colour animation can be controlled; false otherwise.
     */
    public boolean supportColorAnimation();

    /**
     * Request a colour animation cycling through the given colours.
     *
     * @param colors An array of colors (0xAARRGGBB, Alpha is a don't care).
     * @param duration The duration of the cycle in milliseconds.
     * @param count The number of cycles to be performed.
     * @param listener A listener for request response.
     */
    public void setColorAnimation(int[] colors, int duration, int count, GWListener listener);

    /**
     * Return the current colour mode of the light.
     *
     * @return The colour mode of the light or Undefined if not supported.
     */
    public ColorMode getColorMode();

    /**
     * Return the bridge managing the light.
     *
     * @return the bridge or null if the light is not managed by a bridge.
     */
    public IBridgeDevice getBridge();

    /**
     * Request one of the colour animations built into the light.
     *
     * @param animationId The animation (0 to 6).
     * @param colorDuration The duration of each colour in milliseconds.
     * @param duration The duration of the transitions in milliseconds.
     * @param listener A listener for request response.
     */
    public void setColorAnimationWifiLight(int animationId, int colorDuration, int duration, GWListener listener);

    /**
     * Request the light to store its current state as a preset.
     *
     * @param presetId The preset id.
     * @param listener A listener for request response.
     */
    public void storePreset(int presetId, GWListener listener);

    /**
     * Request the light to go back to a stored preset.
     *
     * @param presetId The preset id.
     * @param listener A listener for request response.
     */
    public void restorePreset(int presetId, GWListener listener);

    /**
     * Request to set a schedule of the light.
     *
     * @param type The schedule type ("timer", "nightlight", "dawn", "presence" or "program").
     * @param enabled Whether the schedule is on.
     * @param schedule The schedule description.
     * @param listener A listener for request response.
     */
    public void setSchedule(String type, boolean enabled, JSONObject schedule, GWListener listener);

    /**
     * Return a schedule of the light.
     *
     * @param type The schedule type.
     * @return The schedule, or null if the light has none of that type.
     */
    public JSONObject getSchedule(String type);
}
