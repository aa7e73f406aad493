/*
 * Reads and writes a light's color animation, a list of colors held in the cached message as
 * "rgbValues", an array of [r, g, b] arrays. getColorAnimation unpacks that list into packed
 * Android color ints. setColorAnimation sends the color and transition durations as two separate
 * PUTs, then sends the colors, capped at getMaxValues, as a third. setColorAnimationWifiLight
 * instead selects an animation by id. The private helpers convert between packed colors and
 * three-element arrays.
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

public class ColorAnimationResource extends GWResource implements IColorAnimationResource {
    private static final String TAG = "AGWColorAnimationResour";

    /**
     * Used as the cap on colors when the cached message has no "maxRgbValues".
     */
    private static final int MAX_VALUES_DEFAULT = 8;

    private static final String JSON_KEY_ANIMATION_ID = "animationId";

    // Constructor
    public ColorAnimationResource(JSONObject oneResource, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(oneResource, parent, gatewareManager);
    }

    @Override
    public int[] getColorAnimation() {
        JSONArray colorsArray = mMessage.optJSONArray(JSON_KEY_RGB_VALUES);
        // A missing list yields an empty result rather than null.
        if (colorsArray == null) {
            colorsArray = new JSONArray();
        }
        Log.d(TAG, "get color animation: " + colorsArray.toString());

        int[] animation = new int[colorsArray.length()];
        for (int i = 0; i < colorsArray.length(); i++) {
            animation[i] = createColorFromArray(colorsArray.optJSONArray(i));
        }

        return animation;
    }

    @Override
    public void setColorAnimation(int[] values, int colorDuration, int transitionDuration, final GWListener listener) {
        // The two duration PUTs carry their own listeners, which only log. The caller's listener
        // hears only the result of the colors PUT below, and a failed duration update is never
        // reported to it.
        setColorDuration(colorDuration);
        setTransitionDuration(transitionDuration);

        Log.d(TAG, "set color animation on " + getParentDevice().getName() + ": " + values.length);

        int length = values.length;
        int lengthMax = getMaxValues();
        // Extra colors are dropped without notice, keeping the first entries: with the default cap
        // of 8, a 10-color input sends colors 0 to 7.
        if (length > lengthMax) {
            length = lengthMax;
        }

        JSONArray colorsArray = new JSONArray();
        for (int i = 0; i < length; i++) {
            JSONArray color = createColorToArray(values[i]);
            colorsArray.put(color);
        }

        JSONObject message = new JSONObject();
        try {
            message.put(JSON_KEY_RGB_VALUES, colorsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(message.toString(), listener);
    }

    private void setColorDuration(int colorDuration) {
        Log.d(TAG, "set color duration on " + getParentDevice().getName() + ": " + colorDuration);
        JSONObject message = new JSONObject();
        try {
            message.put(JSON_KEY_COLOR_DURATION, colorDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(message.toString(), new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.d(TAG, "setColorDuration success");
            }

            @Override
            public void onError(int status, String message) {
                Log.e(TAG, "setColorDuration error: " + message);
            }
        });
    }

    private void setTransitionDuration(int transitionDuration) {
        Log.d(TAG, "set transition duration on " + getParentDevice().getName() + ": " + transitionDuration);
        JSONObject message = new JSONObject();
        try {
            message.put(JSON_KEY_TRANSITION_DURATION, transitionDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendPut(message.toString(), new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.d(TAG, "setTransitionDuration success");
            }

            @Override
            public void onError(int status, String message) {
                Log.e(TAG, "setTransitionDuration error: " + message);
            }
        });
    }


    /**
     * Starts one of the animations built into a Wi-Fi light, in a single PUT of
     * {"animationId", "colorDuration", "transitionDuration"}.
     */
    public void setColorAnimationWifiLight(int animationId, int colorDuration, int transitionDuration, GWListener listener) {
        Log.d(TAG, "set color animation " + animationId + " on " + getParentDevice().getName());
        JSONObject message = new JSONObject();
        try {
            message.put(JSON_KEY_ANIMATION_ID, animationId);
            message.put(JSON_KEY_COLOR_DURATION, colorDuration);
            message.put(JSON_KEY_TRANSITION_DURATION, transitionDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The caller's listener receives the result of this single PUT.
        sendPut(message.toString(), listener);
    }

    @Override
    public int getMaxValues() {
        int maxValues = MAX_VALUES_DEFAULT;
        if (mMessage.has(JSON_KEY_MAX_RGB_VALUES)) {
            // An explicit "maxRgbValues" wins even when it is 0, because has() decides, not the
            // value.
            maxValues = mMessage.optInt(JSON_KEY_MAX_RGB_VALUES);
        }

        return maxValues;
    }


    /**
     * Alpha is dropped, so a partly transparent color is sent as its opaque RGB.
     */
    private JSONArray createColorToArray(int color) {
        JSONArray colorArray = new JSONArray();
        colorArray.put(Color.red(color));
        colorArray.put(Color.green(color));
        colorArray.put(Color.blue(color));

        return colorArray;
    }


    /**
     * An entry missing any of its three ints yields 0. Color.rgb sets alpha to 255, so even a
     * valid black entry gives a nonzero value that stays distinct from this failure result.
     */
    private int createColorFromArray(JSONArray colorArray) {
        int color = 0;
        try {
            int r = colorArray.getInt(0);
            int g = colorArray.getInt(1);
            int b = colorArray.getInt(2);
            color = Color.rgb(r, g, b);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return color;
    }
}
