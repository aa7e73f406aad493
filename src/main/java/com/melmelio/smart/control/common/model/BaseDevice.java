/*
 * Parcelable, Cloneable device type with no fields: writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so CREATOR rebuilds an empty instance.
 */
package com.melmelio.smart.control.common.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseDevice implements Parcelable, Cloneable {

    /**
     * Package-private, so outside code unparcels through CREATOR; it must read exactly what
     * writeToParcel writes.
     */
    BaseDevice(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<BaseDevice> CREATOR = new Creator<BaseDevice>() {
        public BaseDevice createFromParcel(Parcel source) {
            return new BaseDevice(source);
        }

        public BaseDevice[] newArray(int size) {
            return new BaseDevice[size];
        }
    };
}
