/*
 * Carries the outcome of one printer operation or job to a client: its PRID and job id, a success
 * flag tied to the error code, optional numeric and string results, recovery and pause flags and
 * an optional status snapshot. Service code builds it with a constructor or makeSuccess and
 * adjusts it with setError, markJobPaused and setJobExitCode. makeMessage then packs it into a
 * Message, and the receiver rebuilds it through CREATOR. writeToParcel and the Parcel constructor
 * share one field order, which deepCopy also relies on.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

/**
 * Result of one printer operation or job, sent to the client in the bundle of a reply under
 * KEY_PRINTER_RESPONSE. arg1 of the reply is the PRID and arg2 the job number.
 */
public class PrinterResponse implements Parcelable {
    public int PRID;
    /**
     * A new response counts as a success with STAT_SUCCESS until setError changes it.
     */
    public boolean success = true;
    public int errorCode = PRN.STAT_SUCCESS;
    public String errorString;
    public int value;
    public String stringValue;
    /**
     * Stays JOBID_UNDEFINED until a job sets it; makeMessage sends it as arg2.
     */
    public int jobId = Constants.JOBID_UNDEFINED;
    public int jobExitCode;
    /** The job may be tried again: the printer was not ready or the print broke off. */
    public boolean canRecover;
    public boolean isPaused;
    public PrinterStatusResponse printerStatusResponse;

    public PrinterResponse(int PRID) {
        this.PRID = PRID;
    }

    public PrinterResponse(int PRID, boolean success, int errorCode) {
        this.PRID = PRID;
        this.success = success;
        this.errorCode = errorCode;
    }

    public static PrinterResponse makeSuccess(int PRID) {
        return new PrinterResponse(PRID, true, PRN.STAT_SUCCESS);
    }

    /**
     * Only negative codes are errors; STAT_PRINT_CANCELLED (10) is not.
     */
    public void setError(int errorCode, String errorString) {
        setError(errorCode, false, errorString);
    }

    public void setError(int errorCode, boolean canRecover, String errorString) {
        this.errorCode = errorCode;
        // success follows only the sign of the code: 0 or 10 gives true, -5 gives false.
        // errorString and canRecover replace whatever was set before.
        this.success = errorCode >= 0;
        this.canRecover = canRecover;
        this.errorString = errorString;
    }

    public void markJobPaused() {
        isPaused = true;
    }

    public void setJobExitCode(int jobExitCode) {
        this.jobExitCode = jobExitCode;
    }

    public Message makeMessage(int what) {
        // arg1 and arg2 let the receiver tell which printer and job the reply is for without
        // unparcelling the bundle.
        Message msg = Message.obtain(null, what);
        msg.arg1 = PRID;
        msg.arg2 = jobId;
        Bundle data = new Bundle();
        data.putParcelable(Constants.KEY_PRINTER_RESPONSE, this);
        msg.setData(data);
        return msg;
    }

    /**
     * A copy through a Parcel, so the status list is copied too.
     */
    public PrinterResponse deepCopy() {
        Parcel parcel = Parcel.obtain();
        try {
            // Writing and reading use one Parcel. setDataPosition(0) rewinds it so the constructor
            // reads from the first field; without it the reads would start at the end of the
            // written data.
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new PrinterResponse(parcel);
        } finally {
            // Runs even when the constructor throws, so the Parcel always goes back to the pool.
            parcel.recycle();
        }
    }

    protected PrinterResponse(Parcel in) {
        // Must follow writeToParcel field by field. Booleans travel as ints, and any nonzero value
        // reads as true.
        PRID = in.readInt();
        success = in.readInt() != 0;
        errorCode = in.readInt();
        errorString = in.readString();
        value = in.readInt();
        stringValue = in.readString();
        jobId = in.readInt();
        jobExitCode = in.readInt();
        canRecover = in.readInt() != 0;
        isPaused = in.readInt() != 0;
        // Needs PrinterStatusResponse's class loader to build the nested object; a null written by
        // writeParcelable reads back as null.
        printerStatusResponse = in.readParcelable(PrinterStatusResponse.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(PRID);
        dest.writeInt(success ? 1 : 0);
        dest.writeInt(errorCode);
        dest.writeString(errorString);
        dest.writeInt(value);
        dest.writeString(stringValue);
        dest.writeInt(jobId);
        dest.writeInt(jobExitCode);
        dest.writeInt(canRecover ? 1 : 0);
        dest.writeInt(isPaused ? 1 : 0);
        // flags are passed on to the nested status so it is written under the same rules.
        dest.writeParcelable(printerStatusResponse, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrinterResponse> CREATOR = new Creator<PrinterResponse>() {
        @Override
        public PrinterResponse createFromParcel(Parcel in) {
            return new PrinterResponse(in);
        }

        @Override
        public PrinterResponse[] newArray(int size) {
            return new PrinterResponse[size];
        }
    };

    @Override
    public String toString() {
        // Optional parts (error text, string value, flags, status) appear only when set, so a
        // plain success shows just id, job, "ok", code and value.
        return "PrinterResponse{#" + PRID + " job:" + jobId + (success ? " ok" : " failed")
                + " err:" + PRN.StatusToString(errorCode)
                + (errorString == null ? "" : " '" + errorString + "'")
                + " value:" + value
                + (stringValue == null ? "" : " str:'" + stringValue + "'")
                + (canRecover ? " canRecover" : "") + (isPaused ? " paused" : "")
                + (printerStatusResponse == null ? "" : " " + printerStatusResponse.debugDescription())
                + "}";
    }
}
