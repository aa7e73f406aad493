package com.melmelio.gateware.resource.uri;

import android.net.Uri;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * Implementation of {@link IUriResource}.
 *
 * Allows to get Local Ip of device from gateware.
 *
 */
public class UriResource extends GWResource implements IUriResource {

    private static final String TAG = "AGWUriResource";

    public UriResource(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);
    }

    @Override
    public String getIP() {
        String uri_str = mMessage.optString("uri");
        // Uri.parse does not validate its input. A missing or malformed "uri" gives a Uri whose
        // host may be null.
        Uri uri = Uri.parse(uri_str);
        return uri.getHost();
    }

    @Override
    public String getPort() {
        String uri_str = mMessage.optString("uri");
        Uri uri = Uri.parse(uri_str);
        // getPort returns -1 when the uri has no port, so this yields the string "-1", never null.
        return String.valueOf(uri.getPort());
    }

    /**
     * Returns the message port given by the "lpport" query parameter of the uri.
     *
     * @return The message port, or null if the uri has none
     */
    @Override
    public String getMessagePort() {
        String uri_str = mMessage.optString("uri");
        // The uri must be hierarchical. Android's getQueryParameter throws on opaque URIs.
        return Uri.parse(uri_str).getQueryParameter("lpport");
    }

}
