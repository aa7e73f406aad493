/*
 * Connection kinds as a Parcelable enum whose constants each carry a mutable type string; a parcel
 * holds the ordinal followed by that string.
 */
package com.melmelio.core.util;

import android.os.Parcel;
import android.os.Parcelable;

public enum EConnectionType implements Parcelable {

    B("B"),BLE("BLE"), WIFI("WIFI"),GATEWARE("GATEWARE");

    private String type;

    EConnectionType(String type){
        this.type = type;
    }
    /**
     * Reads in the same order writeToParcel writes: the ordinal picks the constant from values(),
     * then the string is stored on that shared constant.
     */
    public static final Creator<EConnectionType> CREATOR = new Creator<EConnectionType>() {
        @Override
        public EConnectionType createFromParcel(Parcel in) {
            EConnectionType connectionType = values()[in.readInt()];
            connectionType.setType(in.readString());
            return connectionType;
        }

        @Override
        public EConnectionType[] newArray(int size) {
            return new EConnectionType[size];
        }
    };

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
        dest.writeString(type);
    }
}
