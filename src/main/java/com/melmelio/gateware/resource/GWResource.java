/*
 * Represents one resource of a device as a cached JSON message, reading its fields through the
 * JSON keys declared below and sending changes to the gateway as PUT requests. update merges
 * partial messages into the cache. sendPut resolves the resource URL through getUrl, registers the
 * request and its listener under the request's unique ID, and later routes the response to that
 * listener. Subclasses build the PUT body and use convertPercentToRange and convertRangeToPercent
 * to map between percentages and the device's "range" and "step" values. Both maps are shared
 * between sendPut and the response callback, which removes entries as responses arrive.
 */
package com.melmelio.gateware.resource;

import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.GatewareManagerImpl;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.jawGateware.CGWRequest;
import com.melmelio.jawGateware.GWRequestResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resource of a device
 */
public class GWResource implements IGWResource {
    private static final String TAG = "AGWGWResource";

    // JSON Keys
    public static final String JSON_KEY_RESOURCE_TYPE = "rt";
    public static final String JSON_KEY_REFERENCE = "href";
    public static final String JSON_KEY_ID = "di";
    public static final String JSON_KEY_LINKS = "links";
    public static final String JSON_KEY_EVENT = "event";
    public static final String JSON_KEY_MESSAGE = "message";
    public static final String JSON_KEY_MESSAGE_NAME = "n";
    public static final String JSON_KEY_PROVIDER = "provider";
    public static final String JSON_KEY_REACHABLE = "rc";
    public static final String JSON_KEY_URI = "uri";
    public static final String JSON_KEY_STATUS = "status";
    public static final String JSON_KEY_RANGE = "range";
    public static final String JSON_KEY_STEP = "step";
    public static final String JSON_KEY_BRIGHTNESS_VALUE = "dimmingSetting";
    public static final String JSON_KEY_TEMPERATURE_VALUE = "temperatureSetting";
    public static final String JSON_KEY_RGB_VALUE = "rgbValue";
    public static final String JSON_KEY_RGB_VALUES = "rgbValues";
    public static final String JSON_KEY_MAX_RGB_VALUES = "maxRgbValues";
    public static final String JSON_KEY_COLORMODE = "colorMode";
    public static final String JSON_KEY_COLOR_DURATION = "colorDuration";
    public static final String JSON_KEY_TRANSITION_DURATION = "transitionDuration";
    // Events
    public static final String JSON_EVENT_ADD = "add";
    public static final String JSON_EVENT_REMOVE = "remove";
    public static final String JSON_EVENT_UPDATE = "update";
    // Values
    public static final String JSON_VALUE = "value";
    // Connection status
    public static final String JSON_STATUS_CONNECTED = "connected";
    public static final String JSON_STATUS_CONNECTING = "connecting";
    public static final String JSON_STATUS_NOTCONNECTED = "notconnected";
    public static final String JSON_STATUS_PRESSLINK = "presslinkbutton";
    // JSON Resource types
    public static final String JSON_RESOURCE_TYPE_GW_DISCOVERABLE = "oic.wk.res";
    public static final String JSON_RESOURCE_TYPE_BRIDGE = "oic.d.bridge";
    public static final String JSON_RESOURCE_TYPE_LIGHT = "oic.d.light";
    public static final String JSON_RESOURCE_TYPE_GW_URI = "gw.r.uri";
    public static final String JSON_RESOURCE_TYPE_CONNECTION = "oic.r.connection";
    public static final String JSON_RESOURCE_TYPE_BRIGHTNESS = "oic.r.light.dimming";
    public static final String JSON_RESOURCE_TYPE_TEMPERATURE = "gw.r.light.temperature";
    public static final String JSON_RESOURCE_TYPE_COLOUR_RGB = "oic.r.colour.rgb";
    public static final String JSON_RESOURCE_TYPE_GW_COLORMODE = "gw.r.light.colormode";
    public static final String JSON_RESOURCE_TYPE_GW_COLORANIMATION = "gw.r.color.animation";
    public static final String JSON_RESOURCE_TYPE_SWITCH_BINARY = "oic.r.switch.binary";

    /**
     * The resource's JSON as last received. update changes it in place, and the getters in the
     * subclasses read from it, so they report the latest merged update rather than the result of a
     * fresh request.
     */
    protected JSONObject mMessage = null;
    private IGWDevice mParentDevice = null;

    protected GatewareManagerInterface mGatewareManager;

    /**
     * Pending requests and their listeners, both keyed by the request's unique ID. An entry is
     * added in sendPut and removed when the callback for that ID runs.
     */
    private Map<Long, CGWRequest> requests;
    private Map<Long, GWListener> callbacks;

    // Constructor
    public GWResource(JSONObject oneResource, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        requests = new HashMap<Long, CGWRequest>();
        callbacks = new HashMap<Long, GWListener>();

        // The given object is kept by reference, not copied, so the in-place changes made by
        // update are visible to any other holder of it.
        mMessage = oneResource;
        mParentDevice = parent;
        mGatewareManager = gatewareManager;
        Log.d(TAG, "New resource: " + mMessage);
    }

    @Override
    public String getResourceType() {
        return mMessage.optString(JSON_KEY_RESOURCE_TYPE);
    }

    @Override
    public String getReference() {
        return mMessage.optString(JSON_KEY_REFERENCE);
    }

    @Override
    public IGWDevice getParentDevice() {
        return mParentDevice;
    }

    public void setParentDevice(GWDevice parentDevice) {
        mParentDevice = parentDevice;
    }

    public void update(JSONObject resource) {
        // A copy of the message before the merge, for the subclasses that compare old and new.
        JSONObject oldMessage = null;
        try {
            // Round-tripping through text gives a separate copy, so the merge below cannot alter
            // oldMessage. If the copy fails, oldMessage stays null and the merge still runs.
            oldMessage = new JSONObject(mMessage.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        update(resource, oldMessage);
    }

    /**
     * Merges a partial update into the cached message; oldMessage is the message before it.
     */
    public void update(JSONObject resource, JSONObject oldMessage) {
        Log.i(TAG, "updating resource " + getReference());

        // names() is null for an empty update, and then nothing changes.
        JSONArray jsonArray = resource.names();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each key has its own try, so a key unknown to the cache is skipped without
                // stopping the rest. Values are replaced whole, so a nested object in the update
                // overwrites the cached one instead of being merged into it.
                try {
                    String key = jsonArray.optString(i);
                    Object value = resource.get(key);
                    // Throws for keys not already present, so only known keys are updated
                    mMessage.get(key);
                    mMessage.put(key, value);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void sendPut(String body, final GWListener listener) {
        // A null url means the reference is relative and no parent is set. The listener then gets
        // an error at once and no request is made.
        final String url = getUrl();

        if (url != null) {
            // Send PUT
            final CGWRequest oneRequest = new CGWRequest(((GatewareManagerImpl) mGatewareManager).getGWHandler()) {
                @Override
                public void RequestCallback(GWRequestResponse requestResponse) {
                    Log.d(TAG, "callback on " + ((getParentDevice() != null) ? getParentDevice().getName() : getReference()) + ": [" + requestResponse.getStatus() + "] " + requestResponse.getResultString());

                    // Both entries are removed by the response's ID before the listener runs, so
                    // each listener is called at most once, and a later response with the same ID
                    // finds nothing to call.
                    GWListener oneListener = callbacks.remove(Long.valueOf(requestResponse.getUniqueID()));
                    requests.remove(Long.valueOf(requestResponse.getUniqueID()));

                    if (oneListener != null) {
                        // Only status 200 counts as success. Every other status, including other
                        // 2xx codes, goes to onError with the body's "message" field, or with null
                        // when the body is absent or is not a JSON object.
                        if (requestResponse.getStatus() == 200) {
                            oneListener.onSuccess(GatewareManagerImpl.parseResult(requestResponse.getResultString()));
                        } else {
                            String sMessage = null;
                            if (requestResponse.getResultString() != null) {
                                try {
                                    JSONObject response = new JSONObject(requestResponse.getResultString());
                                    if (response != null) {
                                        sMessage = response.optString("message");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            oneListener.onError(requestResponse.getStatus(), sMessage);
                        }
                    }

                    super.RequestCallback(requestResponse);
                }
            };
            // Entries are registered before the request is sent, so they are in place before any
            // response for this ID is handled. A null listener is stored too, and the callback
            // then skips notifying.
            callbacks.put(oneRequest.GetUniqueID(), listener);
            requests.put(oneRequest.GetUniqueID(), oneRequest);

            Log.d(TAG, "request PUT on url " + url + " with body " + body);

            ((GatewareManagerImpl) mGatewareManager).requestPUT(url, body, oneRequest);

        } else {
            // Error
            GWListener oneListener = listener;
            if (oneListener != null) {
                String name = (getParentDevice() != null) ? getParentDevice().getName() : getReference();
                // The error is reported synchronously, before sendPut returns.
                oneListener.onError(-10000, "Connection on " + name + ": unable to resolve url");
            }
        }
    }

    /**
     * A reference starting with "/" is used as the whole path. Otherwise it is appended to the
     * parent's reference, so parent "/devices/1" and reference "light" give "/devices/1/light".
     * With neither, the result is null.
     */
    protected String getUrl() {
        String url = null;
        if (getReference().startsWith("/")) {
            url = getReference();
        } else if (mParentDevice != null) {
            url = mParentDevice.getReference() + "/" + getReference();
        }

        return url;
    }

    /**
     * Maps a raw value within the cached two-element "range" [min, max] to a percentage using
     * integer division, which truncates: for [0, 254], 127 gives 50 and 200 gives 78. It returns 0
     * when the range is missing, has a length other than two, or has min equal to max. Nothing
     * clamps the result, so values outside the range give results below 0 or above 100.
     */
    protected int convertRangeToPercent(int brightnessInIntegerFormat) {
        int brightnessInPercent = 0;
        JSONArray rangeMessage = mMessage.optJSONArray("range");
        if (rangeMessage != null && rangeMessage.length() == 2) {
            int min = rangeMessage.optInt(0);
            int max = rangeMessage.optInt(1);

            int interval = max - min;
            if (interval != 0) {
                brightnessInPercent = ((brightnessInIntegerFormat - min) * 100) / (max - min);
            } else {
                Log.e(TAG, "Range interval is 0");
            }
        } else {
            Log.e(TAG, "Unable to find range");
        }

        return brightnessInPercent;
    }

    /**
     * Does the inverse of convertRangeToPercent. The percentage is scaled over max - min, and that
     * offset is rounded down to a multiple of "step" (1 when absent) before min is added. For
     * range [0, 254], 50% gives 127 with step 1 and 120 with step 10. It returns 0 when the range
     * is missing or does not have two elements.
     */
    protected int convertPercentToRange(int brightnessInPercent) {
        int brightnessInIntegerFormat = 0;
        int step = 1;

        if (mMessage.has("step")) {
            step = mMessage.optInt("step");
        }

        JSONArray rangeMessage = mMessage.optJSONArray("range");
        if (rangeMessage != null && rangeMessage.length() == 2) {
            int min = rangeMessage.optInt(0);
            int max = rangeMessage.optInt(1);

            // Offset from min, rounded down to a multiple of step
            brightnessInIntegerFormat = ((max - min) * brightnessInPercent) / 100;
            brightnessInIntegerFormat = min + brightnessInIntegerFormat - (brightnessInIntegerFormat % step);
        } else {
            Log.e(TAG, "Unable to find range");
        }

        return brightnessInIntegerFormat;
    }
}
