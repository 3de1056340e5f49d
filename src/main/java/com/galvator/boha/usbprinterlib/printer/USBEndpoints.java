package com.galvator.boha.usbprinterlib.printer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * The bulk IN and OUT endpoints of one USB interface.
 */
public class USBEndpoints {
    public final UsbEndpoint in;
    public final UsbEndpoint out;

    private USBEndpoints(UsbEndpoint in, UsbEndpoint out) {
        this.in = in;
        this.out = out;
    }

    // null when the interface lacks a bulk IN or a bulk OUT endpoint
    public static USBEndpoints create(UsbInterface usbInterface) {
        if (usbInterface == null) return null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                if (in == null) in = ep;
            } else if (out == null) {
                out = ep;
            }
        }
        return (in == null || out == null) ? null : new USBEndpoints(in, out);
    }
}
