package com.melmelio.gateware.resource.device;

import android.util.Log;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.GatewareManagerImpl;
import com.melmelio.gateware.resource.GWResource;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.brightness.BrightnessResource;
import com.melmelio.gateware.resource.colour.ColorAnimationResource;
import com.melmelio.gateware.resource.colour.ColorModeResource;
import com.melmelio.gateware.resource.colour.ColourRGBResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.dio.DIOPairedResource;
import com.melmelio.gateware.resource.dio.DIOPairingResource;
import com.melmelio.gateware.resource.preset.PresetResource;
import com.melmelio.gateware.resource.provisioning.L4HLANResource;
import com.melmelio.gateware.resource.rswitch.EnergyOverloadResource;
import com.melmelio.gateware.resource.rswitch.EnergyUsageResource;
import com.melmelio.gateware.resource.rswitch.MovementLinearResource;
import com.melmelio.gateware.resource.rswitch.QuietModeResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.schedule.SchedulesResource;
import com.melmelio.gateware.resource.sensor.DoorResource;
import com.melmelio.gateware.resource.sensor.EnergyBatteryResource;
import com.melmelio.gateware.resource.sensor.SensorResource;
import com.melmelio.gateware.resource.temperature.TemperatureResource;
import com.melmelio.gateware.resource.uri.UriResource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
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
     * The switch of the device, kept by handleResource. No initializer: handleResource runs from
     * this class's constructor, before a subclass's field initializers.
     */
    protected SwitchBinaryResource switchBinaryResource;

    /**
     * Creates a GWDevice object from a JSON message.
     *
     * @param message A JSON message describing the device.
     * @param parentDevice The parent device, or null if none.
     * @param gatewareManager The GatewareManager instance that manages the device.
     */
    public GWDevice(JSONObject message, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        this(message, null, parentDevice, gatewareManager);
    }

    /**
     * Creates a GWDevice object from a JSON message and the resources sent apart from it.
     *
     * @param message A JSON message describing the device.
     * @param links The device resources as {"links": [...]}, added to the links of the message, or null.
     * @param parentDevice The parent device, or null if none.
     * @param gatewareManager The GatewareManager instance that manages the device.
     */
    public GWDevice(JSONObject message, JSONObject links, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(message, parentDevice, gatewareManager);

        addLinks(links);
        // parseResources reads mMessage, so it must run after the superclass constructor.
        parseResources();
    }

    /**
     * Appends the "links" of the given object to the links of the message, so that later updates
     * of those links are merged like the others.
     */
    private void addLinks(JSONObject links) {
        JSONArray extraLinks = (links != null) ? links.optJSONArray("links") : null;
        if (extraLinks == null) {
            return;
        }
        JSONArray ownLinks = mMessage.optJSONArray("links");
        try {
            if (ownLinks == null) {
                mMessage.put("links", extraLinks);
            } else {
                for (int i = 0; i < extraLinks.length(); i++) {
                    ownLinks.put(extraLinks.opt(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
                    } else if (HardwareInfoResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new HardwareInfoResource(message, this, mGatewareManager);
                    } else if ("gw.r.schedules".contentEquals(resourceType)) {
                        resource = new SchedulesResource(message, this, mGatewareManager);
                    } else if (PresetResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new PresetResource(message, this, mGatewareManager);
                    } else if (EnergyUsageResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new EnergyUsageResource(message, this, mGatewareManager);
                    } else if (EnergyOverloadResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new EnergyOverloadResource(message, this, mGatewareManager);
                    } else if (QuietModeResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new QuietModeResource(message, this, mGatewareManager);
                    } else if (MovementLinearResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new MovementLinearResource(message, this, mGatewareManager);
                    } else if (DoorResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new DoorResource(message, this, mGatewareManager);
                    } else if (SensorResource.RESOURCE_TYPE_MOTION.contentEquals(resourceType)
                            || SensorResource.RESOURCE_TYPE_PRESENCE.contentEquals(resourceType)
                            || SensorResource.RESOURCE_TYPE_WATER.contentEquals(resourceType)) {
                        resource = new SensorResource(message, this, mGatewareManager);
                    } else if (EnergyBatteryResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new EnergyBatteryResource(message, this, mGatewareManager);
                    } else if (DIOPairedResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new DIOPairedResource(message, this, mGatewareManager);
                    } else if (DIOPairingResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new DIOPairingResource(message, this, mGatewareManager);
                    } else if (L4HLANResource.RESOURCE_TYPE.contentEquals(resourceType)) {
                        resource = new L4HLANResource(message, this, mGatewareManager);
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
                        handleResource(resource);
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

    /**
     * Called for each resource the device builds or finds. Subclasses keep the resources they use;
     * they call this first.
     */
    protected void handleResource(IGWResource resource) {
        if (resource instanceof SwitchBinaryResource) {
            switchBinaryResource = (SwitchBinaryResource) resource;
        }
    }

    /**
     * Runs handleResource again over the resource list, so that the kept resources follow it.
     */
    protected void checkResourceList() {
        for (IGWResource resource : resources.values()) {
            handleResource(resource);
        }
    }

    @Override
    public String getIpAddress() {
        return mMessage.optString("ip");
    }

    @Override
    public String getRoutePath() {
        return mMessage.optString("rp");
    }

    /**
     * @return the LAN provisioning info of the device, or null if it has none.
     */
    public L4HLANResource getProvisioningInfo() {
        for (IGWResource resource : resources.values()) {
            if (resource instanceof L4HLANResource) {
                return (L4HLANResource) resource;
            }
        }
        return null;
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
