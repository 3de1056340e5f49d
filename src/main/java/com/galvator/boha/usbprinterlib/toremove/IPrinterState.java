package com.galvator.boha.usbprinterlib.toremove;

import android.os.Parcelable;

/**
 * State of a network printer as sent in the reply to MESSAGE_GET_PRINTER_STATE.
 */
public interface IPrinterState extends Parcelable {
}
