package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.printer.PrinterInfo;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Allows exchanging information about the device that supports a given "physical" printer.
 * This class describes a device with one or more printing mechanism.
 *
 * The "integral" device info is to be exchanged between the service and the client app in standard way.
 * This class implements Parcelable interface to boost it up.
 */
public class DeviceInfo extends PrinterProperties implements Parcelable, Comparable<DeviceInfo> {

    public static final String PARCEL_KEY = Constants.KEY_PRINT_PARAMETERS;
    /**
     * Version tag written ahead of this class's own parcel fields. The reader accepts only this
     * exact value, so any change to the field layout needs a new tag handled on both sides.
     */
    final static int impVersion0 = 100;

    /** Kind of device. There may be more kinds defined in the future */
    public enum Kind {USB, Wireless}

    /** Mechanism position in the device: */
    public enum MechPosition {
          /** The device has 2 or more mechanism. Left means "slave" or "auxiliary" */
          Left,
          /** The device has 2 or more mechanism. Right means "master" or "primary" */
          Right,
          /** The device has 1 mechanism, left or right is undefined. Use: Single */
          Single
        }

    /** Kind of device: */
    public final Kind kind;


    /** For USB device - ".usb". For other devices - not set */
    public String location;
    /** String describing the device */
    public String name;
    /** String describing the computer/host that serves the device */
    public String host;
    /** Indicates whether interrogation for asynchronous information from the devices is completed */
    public boolean isResolved;

    /** Device may have several printing mechanisms. The field contains them all, identified by PRID and position. */
    public ArrayList<DeviceMechInfo> allMechInfo;

    /** Parcelable implementation - Creates device info object restoring it from the Parcel */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * Private constructor of device info. Only basic data can be assigned here: a kind, the static
     * printer properties and a name.
     * Use static methods {@link #createUsb(int, UsbDevDescriptor)} or
     * {@link #createWireless(PrinterProperties, String)} to create an instance of this class.
     * @param kindIn - a kind of device printer to represent, see also {@link Kind} enum
     * @param props - physical properties of the printer used in the device
     * @param nameIn - a name of the device
     */
    private DeviceInfo(@NonNull Kind kindIn, @Nullable PrinterProperties props, @Nullable String nameIn) {
        // A missing property set falls back to -1 for both DPI values and 0 for the width.
        super(props == null ? -1 : props.dpiH,
              props == null ? -1 : props.dpiV,
              props == null ? 0  : props.tphW);
        kind = kindIn;
        name = nameIn;
        // USB devices are resolved from the start and located at ".usb". Wireless devices start
        // unresolved and leave the location null.
        if(Kind.USB == kind){
            location = ".usb";
            isResolved = true;
        }else {isResolved = false;}
    }

    /**
     * Creates wireless info.
     * @param props - printing properties
     * @param title - name of the printer
     */
    public static DeviceInfo createWireless(PrinterProperties props, String title) {
        return new DeviceInfo(Kind.Wireless, props, title);
    }

    /**
     * Creates a descriptor for a USB printer device or multi-printer device on one pass.
     * The description of this device will contain a list of mechanisms identified by PRID
     * @param firstPRID - PRID given by the driver to the first mech
     * @param desc - descriptor filled out by the driver
     */
    public static DeviceInfo createUsb(int firstPRID, UsbDevDescriptor desc) {
        // Nothing is created without a descriptor, so callers must handle a null result.
        if( desc==null )return null;
        PrinterProperties props = PrinterInfo.getPrinterProperties(desc.vid, desc.pid);
        DeviceInfo result = new DeviceInfo(Kind.USB, props, desc.deviceNameEx);
        result.host = desc.deviceName;
        // The list is always created, even when no mechanism is added, so later lookups see an
        // empty list rather than null.
        result.allMechInfo = new ArrayList<>();

        // Mechanisms take consecutive PRIDs starting at firstPRID. The first one is Right and the
        // rest are Left. For example, firstPRID 8 with mechCount 3 gives 8 Right, 9 Left and 10
        // Left.
        switch (desc.pid){
            default:
                // At most four mechanisms are listed. A mechCount of 6 yields four entries, and 0
                // or less yields none.
                for (int i = 0; i < Math.min(4, desc.mechCount); i++) {
                    MechPosition position = i==0? MechPosition.Right : MechPosition.Left;
                    DeviceMechInfo mechInfo = new DeviceMechInfo(firstPRID + i, position);
                    result.allMechInfo.add(mechInfo);
                }
                break;
            // These PIDs list at most two mechanisms, whatever mechCount reports.
            case PRN.Device.DEVICE_PID_XL9800:
            case PRN.Device.DEVICE_PID_WS9900:
                for (int i = 0; i < Math.min(2, desc.mechCount); i++) {
                    MechPosition position = i==0? MechPosition.Right : MechPosition.Left;
                    DeviceMechInfo mechInfo = new DeviceMechInfo(firstPRID + i, position);
                    result.allMechInfo.add(mechInfo);
                }
                break;
            case PRN.Device.DEVICE_PID_ITHACA9000:
                // This PID lists one Single mechanism with firstPRID, or none if mechCount is not
                // positive.
                if( desc.mechCount>0 ) {
                    DeviceMechInfo mechInfo = new DeviceMechInfo(firstPRID, MechPosition.Single);
                    result.allMechInfo.add(mechInfo);
                }
                break;
        }
        return result;
    }

    /**
     * Returns the minimal PRID of all mechanisms present in this device
     * @return Either minimal PRID to identify a mechanism, or -1 if no mechanisms are available
     */
    public int getPRID(){
        if( allMechInfo == null || allMechInfo.size()==0)return -1;
        // The minimum is taken by DeviceMechInfo's own ordering, and its PRID is returned.
        return Collections.min(allMechInfo).PRID;
    }

    /**
     * Check if device contains mechanism with given PRID
     * @param PRID - print Request ID
     * @return true if device is serving the given PRID
     */
    public boolean containsPRID(int PRID){
        if( allMechInfo == null )return false;
        for ( DeviceMechInfo devMechInfo : allMechInfo ){
            if( devMechInfo.PRID == PRID)return true;
        }
        return false;
    };

    /**
     * To make the object used by {@link Collections} utility class
     * @param di2 - compared object
     * @return -1 if it is smaller, +1 if it is greater, and 0 if equals
     */
    @Override
    public int compareTo(DeviceInfo di2) {
        // A null argument sorts after this object.
        if(di2==null)return -1;
        int thisId = this.getPRID();
        int compId = di2.getPRID();
        // Devices without mechanisms (PRID -1) sort after all others. For example, PRIDs 3 and 5
        // give -1, and -1 against 2 gives 1. Otherwise devices order by their lowest PRID.
        if(thisId<0 && compId<0){
            return 0;
        }else if(thisId<0){
            return 1;
        }else if (compId<0) {
            return -1;
        } else {
            return thisId==compId? 0 : thisId<compId? -1:1;
        }
    }

    /**
     * Creates a test device info with undefined printer properties.
     * @param initstate - a kind of device
     */
    public static DeviceInfo wrongTestDeviceInfo(Kind initstate){
        PrinterProperties props = new PrinterProperties(-1,-1,-1);
        return new DeviceInfo(initstate, props,"BOHA! Test Printer");
    }

    /**
     * The private constructor that restores the object from the {@link Parcel}.
     * It should be a mate for {@link #writeToParcel(Parcel, int)}, so it should
     * handle the sequence of object's data carefully.
     * @param in - parcel to stuff the data got by {@link #writeToParcel(Parcel, int)}
     */
    private DeviceInfo(@NonNull Parcel in) {
        // The superclass data comes first, matching the order in writeToParcel.
        super(in);
        // Kind may be parsed
        Kind aKind = null;
        String aLocation = null;
        this.allMechInfo = new ArrayList<>();
        // Version of the implementation
        int version = in.readInt();
        // On any other version only the superclass data is read. kind and location stay null,
        // allMechInfo stays empty, and the remaining parcel data is left unread.
        if (version == impVersion0) {
            String kindname = in.readString();
            // A null kind is written as an empty name. valueOf then throws, and the exception is
            // swallowed so kind is restored as null.
            try{
                aKind = DeviceInfo.Kind.valueOf(kindname);
            }catch (Exception ex){};
            isResolved = in.readInt() != 0;
            // These reads must keep exactly the order of the writes in writeToParcel.
            aLocation = in.readString();
            name = in.readString();
            host = in.readString();
            in.readTypedList(allMechInfo, DeviceMechInfo.CREATOR);
        } else {
            Log.d("DeviceInfo", "wrong parcel version " + version);
        }
        // Unlike other members, but because it is a "final" type, we should explicitly initialize it:
        kind = aKind;
        location = aLocation;
    }

    /**
     * This is the implementation of {@link android.os.Parcelable} interface. The data is written
     * after the implementation version, so the reader can check it.
     * It should be the mate of
     * {@link #DeviceInfo(Parcel)} (private constructor).
     * @param out - parcel to write the data.
     * @param flags – Additional flags about how the object should be written. May be 0 or
     * {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        // The superclass fields are written before the version tag, so the reader must consume
        // them before checking the version.
        super.writeToParcel(out, flags);
        // indicates we have 'version' first and the kind is as it is
        out.writeInt(impVersion0);
        out.writeString(null == kind ? "" : kind.name());
        out.writeInt(isResolved ? 1 : 0);
        out.writeString(location);
        out.writeString(name);
        out.writeString(host);

        // The mechanism list goes last, after every scalar field, mirroring readTypedList in the
        // constructor.
        out.writeTypedList(allMechInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String detailedDescription() {
        return "DeviceInfo{" +  kind + " #" + getPRID()
                        + ": dpi(" + dpiH + "x" + dpiV +") " + tphW
                        + (name == null ? "" : (" '" + name + "'"))
            + "}";
    };

    @NonNull
    @Override
    public String shortDescription() {
        String serial = "";
        // The name is preferred. The host is shown only when there is no name.
        if (name != null) {
            serial += " '" + name +"'";
        } else if ( host != null) {
            serial += "/" + host;
        }
        // The PRID is shown as at least four hex digits. PRID 10 gives "#000a", and -1 (no
        // mechanisms) gives "#ffffffff".
        String prid = String.format("#%04x", getPRID() );
        return new StringBuilder()
            .append(prid).append(" ").append(kind).append(serial)
            .toString();
    }

    @NonNull
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "kind=" + kind +
                ", location='" + location + '\'' +
                ", name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", isResolved=" + isResolved +
                ", allMechInfo=" + allMechInfo +
                '}';
    }
};
