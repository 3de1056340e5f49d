package com.galvator.boha.usbprinterlib.printer;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bulk IN endpoint: each read is one bulk transfer.
 */
public class USBInputStream extends InputStream {
    private final UsbDeviceConnection connection;
    private final USBEndpoints endpoints;
    private int timeout = 3000;     // ms

    public USBInputStream(UsbDeviceConnection connection, USBEndpoints endpoints) {
        this.connection = connection;
        this.endpoints = endpoints;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int rc = read(one, 0, 1);
        return rc > 0 ? (one[0] & 0xFF) : -1;
    }

    // the count of bytes transferred, or -1 when the transfer failed
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int rc = connection.bulkTransfer(endpoints.in, buffer, offset, length, timeout);
        return rc < 0 ? -1 : rc;
    }
}
