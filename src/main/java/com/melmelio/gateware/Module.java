package com.melmelio.gateware;

import android.util.Log;

import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IGWDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The Class Module.
 */
public class Module implements ModuleInterface {
    /**
     * The log tag.
     */
    protected String TAG = "AGWModule";

    /**
     * The gateware manager.
     */
    protected GatewareManagerInterface mGatewareManager = null;

    /**
     * Devices.
     */
    protected Map<String, IGWDevice> devices = new HashMap<String, IGWDevice>();

    /**
     * Device type
     */
    protected String mResourceType = "";

    /**
     * Other device types this module also handles.
     */
    protected List<String> resourceTypeList = new ArrayList<String>();

    /**
     * optString gives "" for a missing key, so a message without "event" falls to the unknown
     * branch. "href" is the key used to find and remove devices.
     */
    public void dispatchResponse(JSONObject json) {
        String event = json.optString("event");
        JSONObject devicePayload = json.optJSONObject("message");
        String devicePath = json.optString("href");

        if ("add".equals(event)) {
            handleEventAdd(devicePath, devicePayload, json.optJSONObject("resources"));
        } else if ("update".equals(event)) {
            handleEventUpdate(devicePath, devicePayload);
        } else if ("remove".equals(event)) {
            handleEventRemove(devicePath);
        } else {
            Log.w(TAG, "Unknown event: " + event);
        }
    }

    /**
     * Must be called before dispatchResponse, because adding and removing cast and use this
     * manager.
     */
    @Override
    public void setManager(GatewareManager gatewareManager) {
        this.mGatewareManager = gatewareManager;

    }

    /**
     * Handle event remove.
     *
     * @param reference
     */
    private void handleEventRemove(String reference) {
        removeDevice(reference);
    }

    /**
     * Handle event add.
     *
     * @param message
     */
    private void handleEventAdd(String devicePath, JSONObject message, JSONObject resources) {
        if (message == null) {
            Log.e(TAG, "response doesn't contain message.");
        } else if (isHandledType(getResourceType(message))) {
            Log.d(TAG, "handle event add " + devicePath);
            // An add event may carry the device's resources apart from the device message.
            if (resources != null) {
                addDevice(message, resources);
            } else {
                addDevice(message);
            }
        }
    }

    /**
     * True for mResourceType and for the types of resourceTypeList.
     */
    private boolean isHandledType(String resourceType) {
        return mResourceType.contentEquals(resourceType) || resourceTypeList.contains(resourceType);
    }

    /**
     * Handle event update.
     *
     * @param message
     */
    private void handleEventUpdate(String devicePath, JSONObject message) {
        if (message == null) {
            Log.e(TAG, "response doesn't contain message.");
        } else if (isHandledType(getResourceType(message))) {
            Log.d(TAG, "handle event update " + devicePath);
            GWDevice deviceToUpdate = (GWDevice) devices.get(devicePath);

            // An update that arrives before its add creates the device from the update payload.
            if (deviceToUpdate == null) {
                Log.w(TAG, "Receive an event on a device before the ADD event: " + devicePath);
                addDevice(message);
            } else {
                deviceToUpdate.update(message);
            }
        }
    }

    /**
     * Add a Device to the maps.
     *
     * @param message
     */
    protected void addDevice(JSONObject message) {

    }

    /**
     * Add a Device whose resources come apart from its message. Modules that do not use them add
     * the device from its message alone.
     *
     * @param message
     * @param resources
     */
    protected void addDevice(JSONObject message, JSONObject resources) {
        addDevice(message);
    }

    /**
     * Remove a device from the list and send event onResourceRemove to parent.
     *
     * @param reference
     */
    private void removeDevice(String reference) {
        // An unknown reference removes nothing, so nothing is notified.
        IGWDevice removedDevice = devices.remove(reference);

        if (removedDevice != null) {
            Log.d(TAG, "handle event remove " + reference);

            // The parent is told before the manager drops the device. Devices without a parent
            // skip that step.
            if (removedDevice.getParentDevice() != null) {
                ((GWDevice) removedDevice.getParentDevice()).onResourceRemoved(reference);
            }
            ((GatewareManagerImpl) mGatewareManager).removeDevice(reference);
        }
    }

    /**
     * Get the type of devices management from a message.
     * @param message
     * @return resource type
     */
    protected static String getResourceType(JSONObject message) {
        // Gives "" for a null message or a missing "rt", which matches only a module whose type is
        // also empty.
        String resourceType = "";

        if (message != null) {
            resourceType = message.optString("rt");
        }

        return resourceType;
    }
}
