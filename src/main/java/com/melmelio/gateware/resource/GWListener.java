package com.melmelio.gateware.resource;

import org.json.JSONObject;

public interface GWListener {
    /**
     * data is the JSON result of the request, or null when it has none.
     */
    void onSuccess(JSONObject data);

    /**
     * nStatus is the response status, or -10000 when no URL could be built.
     */
    void onError(int nStatus, String sMessage);
}
