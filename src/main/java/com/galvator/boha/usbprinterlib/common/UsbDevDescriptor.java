/*
 * Describes one attached USB printer by vendor id, product id, system device name, a display name
 * and a mechanism count. fromUsbDevice builds it from a UsbDevice, and it is sent across processes
 * as a Parcelable. Identity is vid, pid and deviceName only: equals, hashCode and equalsToDevice
 * compare just these. Two descriptors of the same device that differ in mechCount or display name
 * therefore count as equal. isInternalDevice picks the internal printer by the type that vid and
 * pid map to.
 */
package com.galvator.boha.usbprinterlib.common;

import android.hardware.usb.UsbDevice;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.galvator.boha.usbprinterlib.printer.PrinterInfo;

import java.util.Objects;

/**
 * What the service keeps of an attached USB printer, also sent to clients.
 */
public class UsbDevDescriptor implements Parcelable {
    public final int vid;
    public final int pid;
    public final int mechCount;
    /** system device name, e.g. /dev/bus/usb/001/002 */
    public final String deviceName;
    /** product name and serial number */
    public final String deviceNameEx;

    /**
     * Package-private, so outside code gets instances from fromUsbDevice or the Parcel.
     */
    UsbDevDescriptor(int vid, int pid, int mechCount, String deviceName, String deviceNameEx) {
        this.vid = vid;
        this.pid = pid;
        this.mechCount = mechCount;
        this.deviceName = deviceName;
        this.deviceNameEx = deviceNameEx;
    }

    /**
     * The mechanism count comes from the printer type unless overrideMechNum is positive.
     */
    public static UsbDevDescriptor fromUsbDevice(UsbDevice device, int overrideMechNum) {
        if (device == null)
            return null;
        int vid = device.getVendorId();
        int pid = device.getProductId();
        // An override of 0 or -1 falls back to PrinterInfo.getMechNumber(vid, pid); 2 forces two
        // mechanisms whatever the printer type says.
        int mechCount = overrideMechNum > 0 ? overrideMechNum : PrinterInfo.getMechNumber(vid, pid);
        String serial;
        try {
            serial = device.getSerialNumber();
        } catch (SecurityException e) { // not readable without permission
            serial = null;
        }
        // The serial is appended after " #" only when it could be read. Product "X" with serial
        // "123" gives "X #123"; a null product name appears as "null" through string
        // concatenation.
        return new UsbDevDescriptor(vid, pid, mechCount, device.getDeviceName(),
                device.getProductName() + (serial == null ? "" : " #" + serial));
    }

    /**
     * The internal printer is the two-mechanism WS9900, which takes PRIDs 0 and 1.
     */
    public boolean isInternalDevice() {
        return PRN.PrinterType.WS9900 == PRN.PrinterType.fromVidPid(vid, pid);
    }

    /**
     * Compares the same three fields as equals, so both agree on which device is meant; a null
     * device gives false.
     */
    public boolean equalsToDevice(UsbDevice device) {
        return device != null && vid == device.getVendorId() && pid == device.getProductId()
                && Objects.equals(deviceName, device.getDeviceName());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsbDevDescriptor)) return false;
        UsbDevDescriptor d = (UsbDevDescriptor) o;
        // mechCount and deviceNameEx are left out here and in hashCode, which keeps the
        // equals/hashCode contract for use in sets and maps.
        return vid == d.vid && pid == d.pid && Objects.equals(deviceName, d.deviceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vid, pid, deviceName);
    }

    /**
     * Read order must match writeToParcel: vid, pid, mechCount, deviceName, deviceNameEx.
     */
    protected UsbDevDescriptor(Parcel in) {
        vid = in.readInt();
        pid = in.readInt();
        mechCount = in.readInt();
        deviceName = in.readString();
        deviceNameEx = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vid);
        dest.writeInt(pid);
        dest.writeInt(mechCount);
        dest.writeString(deviceName);
        dest.writeString(deviceNameEx);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UsbDevDescriptor> CREATOR = new Creator<UsbDevDescriptor>() {
        @Override
        public UsbDevDescriptor createFromParcel(Parcel in) {
            return new UsbDevDescriptor(in);
        }

        @Override
        public UsbDevDescriptor[] newArray(int size) {
            return new UsbDevDescriptor[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // %04x shows vid and pid as four hex digits; vid 4660 and pid 1 give "UsbDev[1234:0001]".
        return String.format("UsbDev[%04x:%04x] %s '%s' mechs:%d", vid, pid, deviceName, deviceNameEx, mechCount);
    }
}
