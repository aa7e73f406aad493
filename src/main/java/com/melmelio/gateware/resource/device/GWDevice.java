package com.melmelio.gateware.resource.device;

import android.util.Log;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.GatewareManagerImpl;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.brightness.BrightnessResource;
import com.melmelio.gateware.resource.colour.ColorAnimationResource;
import com.melmelio.gateware.resource.colour.ColorModeResource;
import com.melmelio.gateware.resource.colour.ColourRGBResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.temperature.TemperatureResource;
import com.melmelio.gateware.resource.uri.UriResource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A device is itself a resource. Its child resources come from the "links" array of its message
 * and are kept keyed by their reference.
 */
public class GWDevice extends GWResource implements IGWDevice {

    private static final String TAG = "AGWGWDevice";

    /**
     * Entries stay across updates until onResourceRemoved drops them. A second parse only adds new
     * links or refreshes existing ones.
     */
    private Map<String, IGWResource> resources = new HashMap<String, IGWResource>();

    /**
     * Creates a GWDevice object from a JSON message.
     *
     * @param message A JSON message describing the device.
     * @param parentDevice The parent device, or null if none.
     * @param gatewareManager The GatewareManager instance that manages the device.
     */
    public GWDevice(JSONObject message, IGWDevice parentDevice, GatewareManager gatewareManager) {
        super(message, parentDevice, gatewareManager);

        // parseResources reads mMessage, so it must run after the superclass constructor.
        parseResources();
    }

    /**
     * Builds or refreshes one entry per link. Known non-device links are updated in place. Device
     * links that were already found are left alone. Links of an unrecognised type are logged and
     * skipped.
     */
    private void parseResources() {
        // parse resources
        JSONArray links = mMessage.optJSONArray("links");
        if (links != null) {
            for (int i = 0; i < links.length(); i++) {
                JSONObject message = links.optJSONObject(i);
                String resourceType = message.optString("rt");
                String reference = message.optString("href");

                // Lookup uses the link's "href", but entries are stored under getReference(). The
                // two must match, or each parse creates a fresh object instead of updating the old
                // one.
                IGWResource resource = resources.get(reference);

                // check if resource already exist
                if (resource == null) {
                    // unknown resource -> create it
                    if ("oic.r.connection".contentEquals(resourceType)) {
                        resource = new ConnectionResource(message, this, mGatewareManager);
                    } else if ("oic.r.colour.rgb".contentEquals(resourceType)) {
                        resource = new ColourRGBResource(message, this, mGatewareManager);
                    } else if ("oic.r.light.dimming".contentEquals(resourceType)) {
                        resource = new BrightnessResource(message, this, mGatewareManager);
                    } else if ("gw.r.light.temperature".contentEquals(resourceType)) {
                        resource = new TemperatureResource(message, this, mGatewareManager);
                    } else if ("oic.r.switch.binary".contentEquals(resourceType)) {
                        resource = new SwitchBinaryResource(message, this, mGatewareManager);
                    } else if ("gw.r.uri".contentEquals(resourceType)) {
                        resource = new UriResource(message, this, mGatewareManager);
                    } else if ("gw.r.light.colormode".contentEquals(resourceType)) {
                        resource = new ColorModeResource(message, this, mGatewareManager);
                    } else if ("gw.r.color.animation".contentEquals(resourceType)) {
                        resource = new ColorAnimationResource(message, this, mGatewareManager);
                    } else if ("oic.d.bridge".contentEquals(resourceType) || "oic.d.light".contentEquals(resourceType)) {
                        // Bridge and light links are not built here. They are taken from devices
                        // the manager already knows and re-parented to this device. If the manager
                        // does not have one yet, it is logged as unknown and a later update can
                        // add it.
                        resource = mGatewareManager.getDeviceByReference(reference);
                        if (resource != null) {
                            ((GWResource)resource).setParentDevice(this);
                        }
                    }

                    if (resource != null) {
                        // The map is only written when a resource was built or found. A null
                        // result never enters the map.
                        resources.put(resource.getReference(), resource);
                        Log.d(TAG, getName() + " get resource " + resource.getResourceType());
                    } else {
                        Log.w(TAG, "resource unknown: " + resourceType);
                    }
                } else if (!(resource instanceof IGWDevice)){
                    // update the resource, its a child resource
                    ((GWResource)resource).update(message);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(JSONObject message) {
        Log.i(TAG, "updating device " + getName());
        // Order matters. The device message is replaced first so parseResources sees the new
        // links. Only then is the manager notified, so it observes both the device and its
        // children refreshed.
        super.update(message);
        parseResources();
        onUpdate();
    }

    /**
     * mGatewareManager must be a GatewareManagerImpl. Any other implementation throws
     * ClassCastException here.
     */
    private void onUpdate() {
        ((GatewareManagerImpl)mGatewareManager).updateDevice(getReference());
    }

    public String getName() {
        return mMessage.optString("n");
    }

    public String getProvider() {
        return mMessage.optString("provider");
    }

    public String getID() {
        return mMessage.optString("di");
    }

    public Map<String, IGWResource> getResourceList() {
        // This returns the live internal map, not a copy. Callers that modify it change this
        // device's resources.
        return resources;
    }

    public boolean isReachable() {
        boolean isReachable = false;
        // Only an "rc" of exactly 1 counts as reachable. A missing or non-numeric value reads as
        // 0, which means unreachable.
        if (mMessage.optInt("rc") == 1) {
            isReachable = true;
        }
        return isReachable;
    }

    /**
     * Called when a resource has been lost by gateware.
     *
     * @param resourceReference The reference of the lost resource.
     */
    public void onResourceRemoved(String resourceReference) {
        Log.i(TAG, "device " + getName() + " lost resource " + resourceReference);
        // Removing a reference that is not present does nothing.
        resources.remove(resourceReference);
    }
}
