/*
 * Carries one mechanism's reported status through the library and across processes. setPortStatus
 * copies a PortStatus reading into the fields and derives the state from it. isReady then needs
 * success, Online state and a ready status byte all at once, and statusEqual lets callers spot a
 * change between two readings. The Parcel constructor and writeToParcel share one field order that
 * must stay in step.
 */
package com.galvator.boha.usbprinterlib.status;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.usbprint.PortStatus;

/**
 * Status of one printing mechanism: the status byte with the buffer and top-of-form bytes the
 * printer reports, or the error that kept it from answering.
 */
public class PrinterMechStatus implements Parcelable {

    public enum State { Online, Offline, NoPrinter, NoPermission, NotReady, Disabled, Undefined }

    public int PRID;
    public DeviceInfo.Kind kind;
    public int status;
    public int buffer;
    public int topFormStatus;
    /**
     * queryMarker starts at -1 and state at Undefined until a caller or setPortStatus sets them.
     */
    public int queryMarker = -1;
    public State state = State.Undefined;
    public long timestamp;
    public int errorCode = PRN.STAT_SUCCESS;
    public String stringValue;

    public PrinterMechStatus(int PRID, DeviceInfo.Kind kind) {
        this.PRID = PRID;
        this.kind = kind;
    }

    public PrinterMechStatus(int PRID, DeviceInfo.Kind kind, int status, int errorCode, String stringValue) {
        this(PRID, kind);
        this.status = status;
        this.errorCode = errorCode;
        this.stringValue = stringValue;
    }

    /**
     * A port status that could not be read leaves the mech Offline; a readable one is Online when
     * ready and NotReady otherwise.
     */
    public void setPortStatus(PortStatus portStatus) {
        // The code, the text and the status byte are all copied, even on failure. A failed
        // PortStatus has status 0, so the previous byte is overwritten.
        errorCode = portStatus.returnCode;
        stringValue = portStatus.stringValue;
        status = portStatus.status;
        if (!portStatus.isSuccess())
            state = State.Offline;
        else
            state = portStatus.isReady() ? State.Online : State.NotReady;
    }

    public boolean isSuccess() {
        return errorCode == PRN.STAT_SUCCESS;
    }

    public boolean isReady() {
        // All three checks are needed because state can be set directly. A mech marked Online with
        // status 0x38 (paper out) is still not ready.
        return isSuccess() && state == State.Online && PortStatus.isReadyStatus(status);
    }

    /**
     * Compares what the printer reports; the time and the query marker are left out.
     */
    public boolean statusEqual(PrinterMechStatus other) {
        return other != null && PRID == other.PRID && state == other.state && status == other.status
                && buffer == other.buffer && topFormStatus == other.topFormStatus && errorCode == other.errorCode;
    }

    public String shortDescription() {
        // PRID 1, Online, status 0x18, buffer 0, tof 0 gives "#01 Online st:18 buf:00 tof:00"; a
        // failure also appends the error's text.
        return String.format("#%02x %s st:%02x buf:%02x tof:%02x", PRID, state, status, buffer, topFormStatus)
                + (isSuccess() ? "" : " " + PRN.StatusToString(errorCode));
    }

    protected PrinterMechStatus(Parcel in) {
        PRID = in.readInt();
        String kindName = in.readString();
        // kind may be null: it is written as a null string and read back as null. state is always
        // written by name, so it must not be null.
        kind = kindName == null ? null : DeviceInfo.Kind.valueOf(kindName);
        status = in.readInt();
        buffer = in.readInt();
        topFormStatus = in.readInt();
        queryMarker = in.readInt();
        state = State.valueOf(in.readString());
        timestamp = in.readLong();
        errorCode = in.readInt();
        stringValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PRID);
        dest.writeString(kind == null ? null : kind.name());
        dest.writeInt(status);
        dest.writeInt(buffer);
        dest.writeInt(topFormStatus);
        dest.writeInt(queryMarker);
        dest.writeString(state.name());
        dest.writeLong(timestamp);
        dest.writeInt(errorCode);
        dest.writeString(stringValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrinterMechStatus> CREATOR = new Creator<PrinterMechStatus>() {
        @Override
        public PrinterMechStatus createFromParcel(Parcel in) {
            return new PrinterMechStatus(in);
        }

        @Override
        public PrinterMechStatus[] newArray(int size) {
            return new PrinterMechStatus[size];
        }
    };
}
