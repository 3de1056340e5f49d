/*
 * Holds an immutable choice of network printer (mode, id, address, port) and moves it through
 * three stores. Those stores are SharedPreferences (fromSharedPreferences,
 * saveToSharedPreferences), a message bundle (createBundle, fromMessage) and a Parcel
 * (writeToParcel and the Parcel constructor). In each store the mode travels as its enum name and
 * is read back with Mode.valueOf, so a name that matches no constant makes the read throw
 * IllegalArgumentException.
 */
package com.galvator.boha.usbprinterlib.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;

/**
 * Which network printer the service uses: the first one found (Auto), the one with a given id
 * (SelectedId), or the one at a given address and port (Predefined). Travels under
 * KEY_REQUEST_PARAMETERS in MESSAGE_WI_SETTINGS_SET and its reply.
 */
public class WirelessConfig implements IWirelessConfig, Parcelable {
    /**
     * Preference keys; values saved under a key are only found again under the same string.
     */
    private static final String kMode = "mode";
    private static final String kId = "id";
    private static final String kAddress = "address";
    private static final String kPort = "port";

    private final Mode mode;
    private final int id;
    private final String address;
    private final int port;

    public WirelessConfig(Mode mode, int id, String address, int port) {
        this.mode = mode;
        this.id = id;
        this.address = address;
        this.port = port;
    }

    @Override
    public Mode getMode() {
        return mode;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getPort() {
        return port;
    }

    /** Nothing stored gives the Auto mode. */
    public static WirelessConfig fromSharedPreferences(SharedPreferences prefs) {
        // Missing entries give Auto, id 0, a null address and port 0.
        return new WirelessConfig(Mode.valueOf(prefs.getString(kMode, Mode.Auto.name())),
                prefs.getInt(kId, 0), prefs.getString(kAddress, null), prefs.getInt(kPort, 0));
    }

    public void saveToSharedPreferences(SharedPreferences prefs) {
        // commit writes before it returns, unlike apply, so a load straight afterwards sees these
        // values.
        prefs.edit()
                .putString(kMode, mode.name())
                .putInt(kId, id)
                .putString(kAddress, address)
                .putInt(kPort, port)
                .commit();
    }

    /** Null when the message carries no config. */
    public static WirelessConfig fromMessage(Message message) {
        Bundle data = message.getData();
        // The bundle is unparcelled on first access; this class loader lets getParcelable find the
        // WirelessConfig class through CREATOR.
        data.setClassLoader(WirelessConfig.class.getClassLoader());
        return data.getParcelable(Constants.KEY_REQUEST_PARAMETERS);
    }

    public Bundle createBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.KEY_REQUEST_PARAMETERS, this);
        return bundle;
    }

    protected WirelessConfig(Parcel in) {
        // Reads name, id, address, port, the same order as writeToParcel.
        mode = Mode.valueOf(in.readString());
        id = in.readInt();
        address = in.readString();
        port = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mode must be non-null here, since name() is called on it.
        dest.writeString(mode.name());
        dest.writeInt(id);
        dest.writeString(address);
        dest.writeInt(port);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WirelessConfig> CREATOR = new Creator<WirelessConfig>() {
        @Override
        public WirelessConfig createFromParcel(Parcel in) {
            return new WirelessConfig(in);
        }

        @Override
        public WirelessConfig[] newArray(int size) {
            return new WirelessConfig[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        // Auto with id 0, no address and port 0 gives "WirelessConfig{Auto id:0 null:0}".
        return "WirelessConfig{" + mode + " id:" + id + " " + address + ":" + port + "}";
    }
}
