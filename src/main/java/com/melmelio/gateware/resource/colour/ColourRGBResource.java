/*
 * Sets and reads a light's single color, stored under "rgbValue" as an [r, g, b] array. setColor
 * splits a packed Android color into that array and sends it in a PUT, and getColor rebuilds a
 * packed color from the cached array.
 */
package com.melmelio.gateware.resource.colour;

import android.graphics.Color;
import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColourRGBResource extends GWResource implements IColourRGBResource {
    private static final String TAG = "AGWColourRGBResource";


    // Constructor
    public ColourRGBResource(JSONObject oneResource, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(oneResource, parent, gatewareManager);
    }

    @Override
    public void setColor(int color, GWListener listener) {
        // Only red, green and blue are sent; the color's alpha is dropped.
        JSONArray colorArray = new JSONArray();
        // Storing r, g, b values into array
        colorArray.put(Color.red(color));
        colorArray.put(Color.green(color));
        colorArray.put(Color.blue(color));
        Log.d(TAG, "set color on " + getParentDevice().getName() + ": " + colorArray.toString());
        JSONObject message = new JSONObject();
        try {
            message.put(JSON_KEY_RGB_VALUE, colorArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(message.toString(), listener);
    }

    @Override
    public int getColor() {
        Log.d(TAG, "get color on " + getParentDevice().getName());
        int r, g, b;
        // Color.BLUE is returned when the key is missing, the text does not parse as an array, the
        // array does not have exactly three entries, or an entry is not an int.
        int color = Color.BLUE;
        // optString turns a cached array into its JSON text, which is then parsed back into an
        // array. A missing key leaves nothing parseable.
        String colorStr = mMessage.optString(JSON_KEY_RGB_VALUE);
        Log.d(TAG, "get color string: " + colorStr);
        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(colorStr);

            if (jsonArray.length() == 3) {
                r = jsonArray.getInt(0);
                g = jsonArray.getInt(1);
                b = jsonArray.getInt(2);
                Log.d(TAG, "get color r, g, b: " + r + ", " + g + ", " + b);

                // For [255, 128, 0] this gives 0xFFFF8000, because Color.rgb sets alpha to 255.
                color = Color.rgb(r, g, b);
                Log.d(TAG, "get color rgb: " + color);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return color;
    }
}
