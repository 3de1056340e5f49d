/*
 * Holds three fixed printer measures as immutable ints: horizontal and vertical dpi and the print
 * head width in dots. It moves them between processes as a Parcelable, with the Parcel constructor
 * reading the ints in the same order writeToParcel writes them. createBundle wraps the object for
 * a reply message.
 */
package com.galvator.boha.usbprinterlib.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Static properties of a printer: resolution in dots per inch and the print head width in dots.
 */
public class PrinterProperties implements Parcelable {
    public final int dpiH;
    public final int dpiV;
    public final int tphW;

    public PrinterProperties(int dpiH, int dpiV, int tphW) {
        this.dpiH = dpiH;
        this.dpiV = dpiV;
        this.tphW = tphW;
    }

    /**
     * Reads dpiH, dpiV, tphW in that order. A Parcel carries no field names, so this order must
     * match writeToParcel or the values land in the wrong fields.
     */
    protected PrinterProperties(Parcel in) {
        dpiH = in.readInt();
        dpiV = in.readInt();
        tphW = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(dpiH);
        out.writeInt(dpiV);
        out.writeInt(tphW);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrinterProperties> CREATOR = new Creator<PrinterProperties>() {
        @Override
        public PrinterProperties createFromParcel(Parcel in) {
            return new PrinterProperties(in);
        }

        @Override
        public PrinterProperties[] newArray(int size) {
            return new PrinterProperties[size];
        }
    };

    /** The reply data of MESSAGE_GET_PRINTER_PROPERTIES: this object under KEY_PRINT_PARAMETERS. */
    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.KEY_PRINT_PARAMETERS, this);
        return bundle;
    }

    public String shortDescription() {
        // For example, dpiH 203, dpiV 203 and tphW 576 give "dpi(203x203) 576".
        return "dpi(" + dpiH + "x" + dpiV + ") " + tphW;
    }
}
