/*
 * Carries service and library versions, build hash and time, the app version name and code, and
 * the operation mode between components inside an Android Message. writeMessage puts the object in
 * a new Bundle under a fixed key, and fromMessage reads it back through Parcelable. writeToParcel
 * and the Parcel constructor must keep the same field order: two nested Version parcelables, three
 * strings, an int, then the mode name. Version holds three ints, parsed from a dotted decimal
 * string and printed back in the same form.
 */
package com.galvator.boha.usbprinterlib.printerInfo;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.galvator.boha.usbprinterlib.common.Constants;

import java.util.Arrays;
import java.util.List;

/**
 * The class for carrying information about the service and library.
 */
public class SystemInfo implements Parcelable {

    /**
     * Version of the tool - library and service it uses
     */
    public static class Version implements Parcelable {

        /**
         * The three fields are final and are set only by the constructors, so a Version does not
         * change after it is built.
         */
        final int major;
        final int minor;
        final int patch;

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Creates version from string representation ane returns it. Only 3 fields.
         * @param stringVersion - presentation of the version as "3.3.2" in 10-based digits
         * @return - the Version object or null is the string is null.
         */
        public static Version fromString(String stringVersion) {
            if (stringVersion == null) return null;
            // The pattern is an escaped dot because split takes a regular expression and a bare
            // dot would match every character.
            List<String> vElements = Arrays.asList(stringVersion.split("\\."));
            int pMajor = 0, pMinor = 0, pPatch = 0;
            // Missing parts stay 0, so "3.3" gives 3.3.0, and parts after the third are ignored; a
            // part that is not a decimal number makes Integer.parseInt throw
            // NumberFormatException.
            if (vElements.size() >= 1) pMajor = Integer.parseInt(vElements.get(0));
            if (vElements.size() >= 2) pMinor = Integer.parseInt(vElements.get(1));
            if (vElements.size() >= 3) pPatch = Integer.parseInt(vElements.get(2));
            return new Version(pMajor, pMinor, pPatch);
        }


        // toString:
        @NonNull
        @Override
        public String toString() {
            // Prints the same dotted form that fromString parses, so 3.3.2 round-trips through
            // both methods.
            return String.format("%d.%d.%d", major, minor, patch);
        }


        // Parcelable implementation:
        protected Version(Parcel in) {
            // Reads the three ints in the order writeToParcel writes them at 373; changing either
            // side alone would swap fields.
            major = in.readInt();
            minor = in.readInt();
            patch = in.readInt();
        }

        public static final Creator<Version> CREATOR = new Creator<Version>() {
            @Override
            public Version createFromParcel(Parcel in) {
                return new Version(in);
            }

            @Override
            public Version[] newArray(int size) {
                return new Version[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(major);
            dest.writeInt(minor);
            dest.writeInt(patch);
        }
    }

    /** Operation mode of the system */
    public enum OperMode{ Undefined, USB, Wireless }

    public Version serviceVersion;
    public Version libVersion;
    public String buildHash;
    public String buildTime;
    public String versionName;
    public int    versionCode;
    public OperMode operationMode = OperMode.Undefined;

    /** Key of the system info in the data bundle of a Message */
    private final static String PARCEL_KEY = Constants.KEY_SYSTEM_INFO;

    public SystemInfo(Version serviceVersion, Version libVersion, String buildHash, String buildTime, String versionName, int versionCode, OperMode operationMode) {
        this.serviceVersion = serviceVersion;
        this.libVersion = libVersion;
        this.buildHash = buildHash;
        this.buildTime = buildTime;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.operationMode = operationMode;
    }

    /** Writes this object to the message */
    public Message writeMessage(Message msg){
        Bundle bundle = new Bundle();
        // setData replaces any Bundle the message already held, so callers should add other
        // payload after this call.
        bundle.putParcelable(PARCEL_KEY, this);
        msg.setData(bundle);
        msg.arg1 = 0;
        return msg;
    }

    /** Reads message to the system info object */
    public static SystemInfo fromMessage(Message msg){
        Bundle bundleData = msg.getData();
        // The Bundle needs this class loader to rebuild SystemInfo and its nested Version objects
        // when it unparcels them; the result is null if the key is absent.
        bundleData.setClassLoader(SystemInfo.class.getClassLoader());
        return bundleData.getParcelable(PARCEL_KEY);
    };


    // Parcelable implementation
    protected SystemInfo(Parcel in) {
        // Order here must match writeToParcel: serviceVersion before libVersion, then buildHash,
        // buildTime, versionName, versionCode and the mode.
        serviceVersion = in.readParcelable(Version.class.getClassLoader());
        libVersion = in.readParcelable(Version.class.getClassLoader());
        buildHash = in.readString();
        buildTime = in.readString();
        versionName = in.readString();
        versionCode = in.readInt();
        OperMode opMode = OperMode.valueOf(in.readString());
        operationMode = opMode==null ? OperMode.Undefined: opMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the class name with each Version, which is why the reader passes
        // a class loader; a null version is written as null.
        dest.writeParcelable(serviceVersion, flags);
        dest.writeParcelable(libVersion, flags);
        dest.writeString(buildHash);
        dest.writeString(buildTime);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        // A null mode is written as Undefined, so the reader always receives an enum name.
        dest.writeString((operationMode==null ? OperMode.Undefined: operationMode).name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SystemInfo> CREATOR = new Creator<SystemInfo>() {
        @Override
        public SystemInfo createFromParcel(Parcel in) {
            return new SystemInfo(in);
        }

        @Override
        public SystemInfo[] newArray(int size) {
            return new SystemInfo[size];
        }
    };

    /** gets build hash - short - 7 digits */
    public String getBuildHashShort() {
        // A 40-character hash returns its first 7 characters; a hash of 7 or fewer characters, or
        // null, is returned unchanged.
        return buildHash!=null && buildHash.length() > 7 ? buildHash.substring(0,7) : buildHash;
    }

    /** String for debugging purposes */
    public String debugDescription() {
        StringBuilder mess = new StringBuilder()
                .append("SystemInfo:\n");
        mess.append("\t").append("operationMode:").append(operationMode).append("\n");
        mess.append("\t").append("versionCode:").append(versionCode).append("\n");
        mess.append("\t").append("versionName:").append(versionName).append("\n");
        mess.append("\t").append("buildTime:") .append(buildTime).append("\n");
        mess.append("\t").append("buildHash:").append(buildHash).append("\n");
        // Null versions are shown as "?" here, whereas toString prints them as "null".
        mess.append("\t").append("libVersion:").append((libVersion==null)? "?":libVersion.toString()).append("\n");
        mess.append("\t").append("serviceVersion:").append((serviceVersion==null)? "?":serviceVersion.toString()).append("\n");
        return mess.toString();
    }
    @Override
    public String toString() {
        return "SystemInfo{" +
                "serviceVersion=" + serviceVersion +
                ", libVersion=" + libVersion +
                ", buildHash='" + buildHash + '\'' +
                ", buildTime='" + buildTime + '\'' +
                ", versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                ", operationMode=" + operationMode +
                '}';
    }
}
