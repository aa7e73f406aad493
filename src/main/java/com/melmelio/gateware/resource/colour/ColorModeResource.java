/*
 * Reports whether a light is in color or white mode by reading "colorMode" from the cached
 * message.
 */
package com.melmelio.gateware.resource.colour;

import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.ColorMode;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

public class ColorModeResource extends GWResource implements IColorModeResource {
    private static final String TAG = "AGWColorModeResource";

    private static final String COLOR_MODE_COLOR = "color";
    private static final String COLOR_MODE_WHITE = "white";


    // Constructor
    public ColorModeResource(JSONObject oneResource, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(oneResource, parent, gatewareManager);
    }

    @Override
    public ColorMode getColorMode() {
        Log.d(TAG, "get colormode on " + getParentDevice().getName());
        // Unknown is returned when the key is absent or holds any other string. The match is exact
        // and case-sensitive, so "White" also gives Unknown.
        ColorMode colorMode = ColorMode.Unknown;
        if (mMessage.has(JSON_KEY_COLORMODE)) {
            final String colorModeStr = mMessage.optString(JSON_KEY_COLORMODE);

            if (COLOR_MODE_COLOR.contentEquals(colorModeStr)) {
                colorMode = ColorMode.Color;
            } else if (COLOR_MODE_WHITE.contentEquals(colorModeStr)) {
                colorMode = ColorMode.White;
            }
        }
        
        return colorMode;
    }
}
