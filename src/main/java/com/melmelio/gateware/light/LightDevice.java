/*
 * Models a gateware light whose queries and commands each look up the first resource of one type
 * in getResourceList() and delegate to it. Commands report error 10004 to the listener when no
 * such resource exists. Getters fall back to a fixed default instead: Off, red, 100, Unknown or
 * null. When several resources share a type, the order of the map's values decides which one is
 * used.
 */
package com.melmelio.gateware.light;

import android.graphics.Color;
import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.brightness.BrightnessResource;
import com.melmelio.gateware.resource.colour.ColorAnimationResource;
import com.melmelio.gateware.resource.colour.ColorModeResource;
import com.melmelio.gateware.resource.colour.ColourRGBResource;
import com.melmelio.gateware.resource.colour.IColorAnimationResource;
import com.melmelio.gateware.resource.colour.IColourRGBResource;
import com.melmelio.gateware.resource.device.ColorMode;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.preset.PresetResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.temperature.ITemperatureResource;
import com.melmelio.gateware.resource.schedule.SchedulesResource;
import com.melmelio.gateware.resource.temperature.TemperatureResource;

import org.json.JSONObject;

/**
 * The Class LightDevice.
 */
public class LightDevice extends GWHardwareDevice implements ILightDevice {

    /** The Constant TAG. */
    private static final String TAG = "AGWLightDevice";

    /**
     * Constructs a LightDevice with payload provided by Gateware.
     *
     * @param payload JSON payload describing the Light
     */
    public LightDevice(JSONObject payload, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        // The payload, parent and manager go straight to GWHardwareDevice. LightModule passes a
        // null parent.
        super(payload, parentDevice, gatewareManager);
    }

    /**
     *
     * @return true if the light support color.
     */
    public boolean supportColorRGB() {
        // Matches on the IColourRGBResource interface, while setColor and getColor look for the
        // ColourRGBResource class.
        boolean supportColor = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof IColourRGBResource) {
                supportColor = true;
                break;
            }
        }
        return supportColor;
    }

    /**
     * True when any resource implements ITemperatureResource. The search stops at the first match.
     */
    public boolean supportTemperature() {
        boolean supportTemperature = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof ITemperatureResource) {
                supportTemperature = true;
                break;
            }
        }
        return supportTemperature;
    }

    @Override
    public boolean supportColorAnimation() {
        // Matches on the IColorAnimationResource interface. The setters below look for the
        // ColorAnimationResource class.
        boolean supportColorAnimation = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof IColorAnimationResource) {
                supportColorAnimation = true;
                break;
            }
        }
        return supportColorAnimation;
    }

    @Override
    public IBridgeDevice getBridge() {
        // Looks for a resource of this light that is itself an IBridgeDevice. It returns null and
        // logs an error when none is found.
        IBridgeDevice bridge = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof IBridgeDevice) {
                bridge = (IBridgeDevice) resource;
                break;
            }
        }
        if (bridge == null) {
            Log.e(TAG, "Get bridge on " + getName() + ": unable to find bridge resource");
        }
        return bridge;
    }

    /**
     * Power on.
     *
     * @param connectionListener the connection listener
     */
    public void powerOn(GWListener connectionListener) {
        // The found flag makes sure the listener always hears back: either the first
        // SwitchBinaryResource handles the call, or onError fires.
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SwitchBinaryResource) {
                found = true;
                ((SwitchBinaryResource) resource).powerOn(connectionListener);
                break;
            }
        }
        if (!found) {
            // The listener is called directly here, so it must not be null when the light has no
            // switch resource.
            connectionListener.onError(10004, "powerOn, resource SwitchBinaryResource not found");
        }
    }

    /**
     * Power off.
     *
     * @param connectionListener the connection listener
     */
    public void powerOff(GWListener connectionListener) {
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SwitchBinaryResource) {
                found = true;
                ((SwitchBinaryResource) resource).powerOff(connectionListener);
                break;
            }
        }
        if (!found) {
            connectionListener.onError(10004, "powerOff, resource SwitchBinaryResource not found");
        }
    }

    /**
     *
     * @return the power state of the light, SwitchBinaryState.Off if no switch resource.
     */
    public SwitchBinaryState getPowerState() {
        // Off is returned when the light has no SwitchBinaryResource.
        SwitchBinaryState state = SwitchBinaryState.Off;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SwitchBinaryResource) {
                state = ((SwitchBinaryResource) resource).getState();
                break;
            }
        }
        return state;
    }

    /**
     * Set the RGB color of the light.
     */
    public void setColor(int color, GWListener connectionListener) {
        // color is passed unchanged to the first ColourRGBResource, in the same int form getColor
        // returns.
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof ColourRGBResource) {
                found = true;
                ((ColourRGBResource) resource).setColor(color, connectionListener);
                break;
            }
        }
        if (!found) {
            connectionListener.onError(10004, "setColor, resource ColourRGBResource not found");
        }
    }

    @Override
    public void setColorAnimation(int[] colors, int colorDuration, int transitionDuration, GWListener connectionListener) {
        // The colors array and both durations are passed unchanged to the first
        // ColorAnimationResource.
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof ColorAnimationResource) {
                found = true;
                ((ColorAnimationResource) resource).setColorAnimation(colors, colorDuration, transitionDuration, connectionListener);
                break;
            }
        }
        if (!found) {
            connectionListener.onError(10004, "setColorAnimation, resource ColorAnimationResource not found");
        }
    }

    /**
     *
     * @return the color of the light, red if no rgb resource.
     */
    public int getColor() {
        // Color.RED is returned when the light has no ColourRGBResource.
        int color = Color.RED;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof ColourRGBResource) {
                color = ((ColourRGBResource) resource).getColor();
                break;
            }
        }
        return color;
    }

    /**
     *
     * @param brightness
     * @param connectionListener
     */
    public void setBrightness(int brightness, GWListener connectionListener) {
        // brightness is passed on unchanged. Its range is not checked here.
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof BrightnessResource) {
                found = true;
                ((BrightnessResource) resource).setBrightness(brightness, connectionListener);
                break;
            }
        }
        if (!found) {
            connectionListener.onError(10004, "setBrightness, resource BrightnessResource not found");
        }
    }

    public int getBrightness() {
        // 100 is returned when the light has no BrightnessResource.
        int brightness = 100;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof BrightnessResource) {
                brightness = ((BrightnessResource) resource).getBrightness();
                break;
            }
        }
        return brightness;
    }

    /**
     *
     * @param temperature
     * @param connectionListener
     */
    public void setTemperature(int temperature, GWListener connectionListener) {
        // temperature is passed unchanged to the first TemperatureResource. Its range is not
        // checked here.
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof TemperatureResource) {
                found = true;
                ((TemperatureResource) resource).setTemperature(temperature, connectionListener);
                break;
            }
        }
        if (!found) {
            connectionListener.onError(10004, "setTemperature, resource TemperatureResource not found");
        }
    }

    public int getTemperature() {
        // The default is also 100, so a caller cannot tell a missing resource from a reading of
        // 100.
        int temperature = 100;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof TemperatureResource) {
                temperature = ((TemperatureResource) resource).getTemperature();
                break;
            }
        }
        return temperature;
    }

    /**
     *
     * @return the current colorMode or ColorMode.Unknown if no colormode resource.
     */
    public ColorMode getColorMode() {
        // ColorMode.Unknown is returned when the light has no ColorModeResource.
        ColorMode colorMode = ColorMode.Unknown;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof ColorModeResource) {
                colorMode = ((ColorModeResource) resource).getColorMode();
                break;
            }
        }
        return colorMode;
    }

    @Override
    public void setColorAnimationWifiLight(int animationId, int colorDuration, int duration, GWListener connectionListener) {
        // Same lookup and error 10004 as setColorAnimation.
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof ColorAnimationResource) {
                found = true;
                ((ColorAnimationResource) resource).setColorAnimationWifiLight(animationId, colorDuration, duration, connectionListener);
                break;
            }
        }
        if (!found) {
            connectionListener.onError(10004, "setColorAnimationWifiLight, resource ColorAnimationResource not found");
        }
    }

    @Override
    public void storePreset(int presetId, GWListener connectionListener) {
        // Uses the shared getPresetResource lookup. When it returns null, the listener gets error
        // 10004.
        PresetResource presetResource = getPresetResource();
        if (presetResource != null) {
            presetResource.storePreset(presetId, connectionListener);
        } else {
            connectionListener.onError(10004, "storePreset, resource PresetResource not found");
        }
    }

    @Override
    public void restorePreset(int presetId, GWListener connectionListener) {
        // Same lookup as storePreset. presetId is passed through unchanged.
        PresetResource presetResource = getPresetResource();
        if (presetResource != null) {
            presetResource.restorePreset(presetId, connectionListener);
        } else {
            connectionListener.onError(10004, "restorePreset, resource PresetResource not found");
        }
    }

    /**
     * Returns the first PresetResource among the resources, or null if there is none.
     */
    private PresetResource getPresetResource() {
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof PresetResource) {
                return (PresetResource) resource;
            }
        }
        return null;
    }

    @Override
    public void setSchedule(String type, boolean enabled, JSONObject schedule, GWListener connectionListener) {
        // Only the first SchedulesResource receives the schedule, as for the actuators.
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                found = true;
                ((SchedulesResource) resource).setSchedule(type, enabled, schedule, connectionListener);
                break;
            }
        }
        if (!found) {
            connectionListener.onError(10004, "setSchedule, resource SchedulesResource not found");
        }
    }

    @Override
    public JSONObject getSchedule(String type) {
        // Null when the light has no SchedulesResource.
        JSONObject schedule = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                schedule = ((SchedulesResource) resource).getSchedule(type);
                break;
            }
        }
        return schedule;
    }

}
