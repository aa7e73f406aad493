/*
 * Wraps a Device with a display name, room, image and room uuid, and is identified by the wrapped
 * device's uuid. Equality, hashing and parcelling all go through that device, and clone gives a
 * shallow copy that shares it.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceItem implements Parcelable, Item , Cloneable {

    public Device device;
    public String displayName;
    public String room;
    public String image;
    public String roomUuid;
    /**
     * checked and isDiscoModeCompatible are not parcelled, so an unparcelled item has both false.
     */
    public Boolean checked;
    public boolean isDiscoModeCompatible;

    public DeviceItem(Device device) {
        this.device = device;
        this.displayName = null;
        this.room = null;
        this.image = null;
        this.roomUuid = null;
        this.checked = false;
    }

    /**
     * Takes the presentation fields from deviceItemToCopy but attaches the given device, resets
     * checked and leaves isDiscoModeCompatible false.
     */
    public DeviceItem(Device device, DeviceItem deviceItemToCopy) {
        this.device = device;
        this.displayName = deviceItemToCopy.displayName;
        this.room = deviceItemToCopy.room;
        this.image = deviceItemToCopy.image;
        this.roomUuid = deviceItemToCopy.roomUuid;
        this.checked = false;
    }

    /**
     * Constructor from parcel
     *
     * @param in parcel to create the device item from.
     */
    public DeviceItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them; the two methods must change
        // together.
        device = in.readParcelable(Device.class.getClassLoader());
        displayName = in.readString();
        room = in.readString();
        image = in.readString();
        roomUuid = in.readString();
        this.checked = false;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(device, flags);
        out.writeString(displayName);
        out.writeString(room);
        out.writeString(image);
        out.writeString(roomUuid);
    }

    public boolean isDevice() {
        return true;
    }

    public boolean isGroup(){
        return false;
    }

    public static final Creator<DeviceItem> CREATOR = new Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel in) {
            return new DeviceItem(in);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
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
        if (!(object instanceof DeviceItem)) {
            return false;
        }
        DeviceItem deviceItem = (DeviceItem) object;

        // Items are equal when their devices have the same uuid, two null uuids included; a null
        // device on either side throws NullPointerException.
        boolean result = device.uuid == null ? deviceItem.device.uuid == null : device.uuid.equals(deviceItem.device.uuid);

        return result;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Hashes only device.uuid, matching equals, so items for the same device land in the same
        // hash bucket.
        result = 31 * result + (device.uuid == null ? 0 : device.uuid.hashCode());
        return result;
    }

    @Override
    public String toString() {
        String representation = super.toString();
        representation += " For " + device;
        return representation;
    }

    @Override
    public String getItemAsString() {
        return device.modelName;
    }

    @Override
    public DeviceItem clone() {
        try {
            // Object.clone copies field references, so the clone shares the same Device and
            // strings with this item.
            return (DeviceItem)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
