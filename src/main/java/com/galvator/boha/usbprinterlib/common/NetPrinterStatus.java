/*
 * Carries a printer's reply status between processes: an error code plus the raw status bytes read
 * from the printer. It is written to and read back from a Parcel through CREATOR, and fromMessage
 * pulls it out of a Message's Bundle. The byte accessors pick fixed offsets in the raw bytes by
 * mechanism, and they answer only when the error code is success.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.toremove.IPrinterState;

public class NetPrinterStatus implements IPrinterState {
    /**
     * Starts as undefined; only STAT_SUCCESS enables the byte accessors.
     */
    int errorCode = PRN.STAT_UNDEFINED;
    byte[] rawStatus = null; // RawStatus - we get from printer

    public NetPrinterStatus(final int errorCode, final byte[] rawBytes) {
        this.errorCode = errorCode;
        this.rawStatus = rawBytes;
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them: error code, length, then bytes.
     * Changing either side alone breaks unmarshalling.
     */
    private NetPrinterStatus(final Parcel parcel) {
        errorCode = parcel.readInt();
        int bufSize = parcel.readInt();
        // With a length of zero no array is made, so rawStatus stays null.
        if (bufSize > 0) {
            byte[] buf = new byte [bufSize];
            parcel.readByteArray(buf);
            rawStatus = buf;
        }
    }

    public boolean isSuccess() {
        return errorCode == PRN.STAT_SUCCESS;
    }

    /**
     * Returns the byte as an unsigned value 0–255, e.g. (byte)0x80 gives 128. It returns -1 on
     * failure or for any PRID other than the two internal mechanisms. On success, rawStatus must
     * hold at least 4 bytes.
     */
    public int getStatusByte(final int PRID) {
        if (isSuccess()) {
            if (PRID == PRN.Device.PRID_INTERNAL_LEFT)
                return 0xFF & rawStatus[3];
            if (PRID == PRN.Device.PRID_INTERNAL_RIGHT)
                return 0xFF & rawStatus[0];
        }
        return -1;
    }

    /**
     * Same scheme as getStatusByte at offsets 5 (left) and 2 (right), so a left lookup needs at
     * least 6 bytes.
     */
    public int getTOF(final int PRID) {
        if (isSuccess()) {
            if (PRID == PRN.Device.PRID_INTERNAL_LEFT)
                return 0xFF & rawStatus[5];
            if (PRID == PRN.Device.PRID_INTERNAL_RIGHT)
                return 0xFF & rawStatus[2];
        }
        return -1;
    }

    /** A key for reading a NetPrinterStatus from the {@link android.os.Bundle} of a {@link android.os.Message} */
    public static final String PARCEL_KEY = Constants.KEY_PRINT_PARAMETERS;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        // The explicit length lets the reader size the array before readByteArray, which expects
        // an array of matching length.
        dest.writeInt(rawStatus == null ? 0 : rawStatus.length);
        dest.writeByteArray(rawStatus);
    }

    /**
     * The class loader must be set before getParcelable so the Bundle can rebuild this custom
     * type; the result is null if the key is missing.
     */
    public static NetPrinterStatus fromMessage(Message message) {
        final Bundle resultBundle = message.getData();
        resultBundle.setClassLoader(PrinterResponse.class.getClassLoader());
        return resultBundle.getParcelable(PARCEL_KEY);
    }

    public static final Creator<NetPrinterStatus> CREATOR = new Creator<NetPrinterStatus>() {
        @Override
        public NetPrinterStatus createFromParcel(Parcel parcel) {
            return new NetPrinterStatus(parcel);
        }

        @Override
        public NetPrinterStatus[] newArray(int size) {
            return new NetPrinterStatus[size];
        }
    };

    public String debugDescription() {
        if (isSuccess())
            return "NetPrinterStatus { success; " + Utils.hexBufferToStringShort(rawStatus) + "}";
        else
            return "NetPrinterStatus { " + PRN.StatusToString(errorCode) + "; " + Utils.hexBufferToStringShort(rawStatus) + "}";
    }
}
