package com.melmelio.core.model;

import java.util.ArrayList;

/**
 * A gateware automation rule as listed for one device: its id, display name, active flag, the
 * device it belongs to and the uuids of the devices that trigger it.
 */
public class Rule {

    private String id;
    private String name;
    private boolean active;
    private String deviceUUID;
    private String imageUri;
    private ArrayList<String> triggers = new ArrayList<>();

    public Rule(String id, String name, boolean active) {
        this.id = id;
        this.name = name;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void addTrigger(String deviceUUID) {
        triggers.add(deviceUUID);
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getImageUri() {
        return imageUri;
    }
}
