/*
 * Represents a group of DeviceItems with a mesh group id and type, compared by its own uuid. It
 * parcels its core fields and member list, copies that list on clone, and picks one representative
 * mesh device from its valid members.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupItem implements Parcelable, Item, Cloneable {
    public String uuid;
    public String displayName;
    public String image;
    public ArrayList<DeviceItem> deviceItems;
    public int type;
    public boolean isForController;
    public int groupMeshId;
    /**
     * Raw list set by callers; it is neither parcelled nor copied on clone, so a clone shares it.
     */
    ArrayList modelNameArrayList;
    boolean isSelected = false;
    /**
     * Starts true and, like isForController, isSelected and modelNameArrayList, is not parcelled,
     * so an unparcelled group falls back to these defaults.
     */
    public boolean isDiscoModeCompatible = true;

    public static final String GROUP_LABEL = "group";

    public GroupItem(String uuid, String displayName, String image, int groupMeshId, int type){
        this.uuid = uuid;
        this.displayName = displayName;
        this.image = image;
        this.groupMeshId = groupMeshId;
        deviceItems = new ArrayList<>();
        this.type = type;
    }

    /**
     * Called only by CREATOR; reads fields in exactly the order writeToParcel writes them,
     * including type after the list.
     */
    private GroupItem(Parcel in) {
        uuid = in.readString();
        displayName = in.readString();
        image = in.readString();
        groupMeshId = in.readInt();
        deviceItems = new ArrayList<>();
        // List elements are unparcelled with DeviceItem's class loader, so they come back as
        // DeviceItem instances.
        in.readList(deviceItems, DeviceItem.class.getClassLoader());
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uuid);
        out.writeString(displayName);
        out.writeString(image);
        out.writeInt(groupMeshId);
        out.writeList(deviceItems);
        out.writeInt(type);
    }

    public boolean isDevice() {
        return false;
    }

    public boolean isGroup(){
        return true;
    }

    public static final Creator<GroupItem> CREATOR = new Creator<GroupItem>() {
        @Override
        public GroupItem createFromParcel(Parcel in) {
            return new GroupItem(in);
        }

        @Override
        public GroupItem[] newArray(int size) {
            return new GroupItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof GroupItem)) {
            return false;
        }
        GroupItem groupItem = (GroupItem) object;

        // Equality uses only uuid, with two null uuids counted equal; members and names are
        // ignored, consistent with hashCode.
        boolean result = uuid == null ? groupItem.uuid == null : uuid.equals(groupItem.uuid);

        return result;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + (uuid == null ? 0 : uuid.hashCode());
        return result;
    }

    @Override
    public String getItemAsString() {
        return GROUP_LABEL;
    }

    public ArrayList getModelNameArrayList() {
        return modelNameArrayList;
    }

    public void setModelNameArrayList(ArrayList modelNameArrayList) {
        this.modelNameArrayList = modelNameArrayList;
    }

    public Device getTopPriorityMeshDevice() {
        Device topPriorityMeshDevice = null;

        // deviceItems may be null here
        if (deviceItems == null) return null;

        // Only valid mesh lights or plugs are candidates. A color light is chosen at once;
        // otherwise the last plain light wins, and any other device is kept only while nothing has
        // been chosen. E.g. [plug A, light B, light C] gives C, [plug A, plug D] gives A, and
        // [light B, color E] gives E.
        for (DeviceItem deviceItem : deviceItems) {
            Device device = deviceItem.device;
            if (device.isValid() && device.isMeshLightOrPlug()) {
                if (device.isColorLight()) {
                    topPriorityMeshDevice = device;
                    break; // Color light is more prior device than simple ones -> we can exit now
                } else if (device.isLight()) {
                    topPriorityMeshDevice = device;
                } else if (topPriorityMeshDevice == null){
                    topPriorityMeshDevice = device;
                }
            }
        }
        return topPriorityMeshDevice;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Override
    public String toString() {
        return "GroupItem{" +
                " displayName='" + displayName + '\'' +
                '}';
    }

    @Override
    public GroupItem clone() {
        try {
            // Clone reference of fields and subArrays
            GroupItem clone = (GroupItem)super.clone();
            // The list and each DeviceItem are copied, but every copy still shares its Device; a
            // null deviceItems list throws NullPointerException here.
            clone.deviceItems = new ArrayList<>();
            for(DeviceItem deviceItem : deviceItems) {
                clone.deviceItems.add(deviceItem.clone());
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
