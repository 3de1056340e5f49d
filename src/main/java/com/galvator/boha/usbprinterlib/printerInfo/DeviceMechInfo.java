/*
 * Parcels a mechanism as an int and then its position's enum name, and the Parcel constructor
 * reads them back in that same order, so the two must change together.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * One printing mechanism of a device: its PRID and where it sits. Ordered by PRID.
 */
public class DeviceMechInfo implements Parcelable, Comparable<DeviceMechInfo> {
    public final int PRID;
    public final DeviceInfo.MechPosition position;

    public DeviceMechInfo(int PRID, DeviceInfo.MechPosition position) {
        this.PRID = PRID;
        this.position = position;
    }

    protected DeviceMechInfo(Parcel in) {
        PRID = in.readInt();
        // valueOf throws IllegalArgumentException for a name that MechPosition does not have;
        // position must also be non-null for writeToParcel to work.
        position = DeviceInfo.MechPosition.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PRID);
        dest.writeString(position.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceMechInfo> CREATOR = new Creator<DeviceMechInfo>() {
        @Override
        public DeviceMechInfo createFromParcel(Parcel in) {
            return new DeviceMechInfo(in);
        }

        @Override
        public DeviceMechInfo[] newArray(int size) {
            return new DeviceMechInfo[size];
        }
    };

    @Override
    public int compareTo(DeviceMechInfo other) {
        // Integer.compare gives no overflow for extreme PRIDs; two mechs with the same PRID
        // compare equal whatever their positions.
        return Integer.compare(PRID, other.PRID);
    }

    @NonNull
    @Override
    public String toString() {
        // PRID 2 prints as "#2:" followed by the position's enum name.
        return "#" + PRID + ":" + position;
    }
}
