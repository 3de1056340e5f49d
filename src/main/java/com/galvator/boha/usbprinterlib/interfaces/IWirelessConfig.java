package com.galvator.boha.usbprinterlib.interfaces;

/**
 * How the service picks its network printer.
 */
public interface IWirelessConfig {
    enum Mode {
        /** default: the first resolved printer serves */
        Auto,
        /** the printer at the given address and port */
        Predefined,
        /** the discovered printer with the given id */
        SelectedId
    }

    Mode getMode();

    int getId();

    String getAddress();

    int getPort();
}
