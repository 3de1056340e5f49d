/*
 * Gathers the per-mech statuses of one status inquiry together with the inquiry's own error code
 * and text, and carries them across processes. A failed response can be built empty through
 * error(). Statuses are added one at a time, in bulk or by replacing the list, and are looked up
 * by PRID. The list is parcelled as a typed list after the code and the text.
 */
package com.galvator.boha.usbprinterlib.status;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.PRN;

import java.util.ArrayList;
import java.util.List;

/**
 * Statuses of one or more printing mechanisms, with the error of the inquiry itself.
 */
public class PrinterStatusResponse implements Parcelable {
    public int errorCode = PRN.STAT_SUCCESS;
    public String errorString;
    /**
     * Starts as an empty list so that reads and additions work before any statuses are set.
     */
    private ArrayList<PrinterMechStatus> mechStatuses = new ArrayList<>();

    public PrinterStatusResponse() {
    }

    public static PrinterStatusResponse error(int errorCode, String errorString) {
        PrinterStatusResponse response = new PrinterStatusResponse();
        response.setError(errorCode, errorString);
        return response;
    }

    public void setError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public boolean isSuccess() {
        return errorCode == PRN.STAT_SUCCESS;
    }

    public void addStatus(PrinterMechStatus mechStatus) {
        mechStatuses.add(mechStatus);
    }

    public void addStatuses(List<PrinterMechStatus> statuses) {
        mechStatuses.addAll(statuses);
    }

    public void setStatuses(ArrayList<PrinterMechStatus> statuses) {
        // Keeps the caller's list itself rather than a copy, so later changes through either
        // reference show in both.
        mechStatuses = statuses;
    }

    public List<PrinterMechStatus> getMechStatuses() {
        // Returns the live list, so a caller that adds to it changes this response.
        return mechStatuses;
    }

    public PrinterMechStatus getMechStatus(int PRID) {
        for (PrinterMechStatus mechStatus : mechStatuses) {
            // With duplicate PRIDs the status added first is returned; the result is null when no
            // PRID matches.
            if (mechStatus.PRID == PRID)
                return mechStatus;
        }
        return null;
    }

    public String debugDescription() {
        StringBuilder sb = new StringBuilder("PrinterStatusResponse{");
        // errorString is appended even when it is null, and then shows as 'null'.
        if (!isSuccess())
            sb.append(PRN.StatusToString(errorCode)).append(" '").append(errorString).append("';");
        for (PrinterMechStatus mechStatus : mechStatuses)
            sb.append(" ").append(mechStatus.shortDescription()).append(";");
        return sb.append("}").toString();
    }

    protected PrinterStatusResponse(Parcel in) {
        errorCode = in.readInt();
        errorString = in.readString();
        // readTypedList fills the empty list that the field initializer already created, and it
        // matches the order that writeToParcel used.
        in.readTypedList(mechStatuses, PrinterMechStatus.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(errorString);
        dest.writeTypedList(mechStatuses);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrinterStatusResponse> CREATOR = new Creator<PrinterStatusResponse>() {
        @Override
        public PrinterStatusResponse createFromParcel(Parcel in) {
            return new PrinterStatusResponse(in);
        }

        @Override
        public PrinterStatusResponse[] newArray(int size) {
            return new PrinterStatusResponse[size];
        }
    };
}
