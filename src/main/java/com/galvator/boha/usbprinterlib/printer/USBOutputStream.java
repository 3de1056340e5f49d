/*
 * Streams bytes to a printer's bulk OUT endpoint. Each write call loops bulkTransfer at the
 * current timeout until the whole range is sent, and a call reporting zero or a negative count
 * ends it with IOException.
 */
package com.galvator.boha.usbprinterlib.printer;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bulk OUT endpoint; a failed transfer throws IOException.
 */
public class USBOutputStream extends OutputStream {
    private final UsbDeviceConnection connection;
    private final USBEndpoints endpoints;
    private int timeout = 3000;     // ms

    public USBOutputStream(UsbDeviceConnection connection, USBEndpoints endpoints) {
        this.connection = connection;
        this.endpoints = endpoints;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // A partial transfer moves offset forward and shrinks length: 100 bytes sent as 64 then 36
        // take two calls. A zero length sends nothing.
        while (length > 0) {
            int rc = connection.bulkTransfer(endpoints.out, buffer, offset, length, timeout);
            if (rc <= 0) throw new IOException("bulk OUT failed: " + rc);
            offset += rc;
            length -= rc;
        }
    }
}
