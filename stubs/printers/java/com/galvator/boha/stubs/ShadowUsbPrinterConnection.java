/*
 * Stand-in for the real USB printer hardware: a Robolectric shadow of UsbDeviceConnection that
 * hands the transfers of a connection to the UsbPrinterStandIn of its device (a device without a
 * stand-in keeps Robolectric's default behaviour). Registered in robolectric.properties.
 */
package com.galvator.boha.stubs;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * UsbManager.openDevice(device) builds the connection with new UsbDeviceConnection(device); the
 * device is read back from its mDevice field. After close() every transfer fails (-1).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinterConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;
    private UsbPrinterStandIn printer;
    private volatile boolean closed = false;

    private UsbPrinterStandIn printer() {
        if (printer == null) {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            printer = UsbPrinterStandIn.find(device);
        }
        return printer;
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        if (printer() == null) return super.claimInterface(intf, force);
        return !closed && intf != null && intf.getId() != printer.busyInterface;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        if (printer() == null) return super.releaseInterface(intf);
        return !closed && intf.getId() >= 0;    // by its id, as the platform does: null throws
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        UsbPrinterStandIn p = printer();
        if (p == null) return super.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout);
        if (closed) return -1;
        return p.controlTransfer(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbPrinterStandIn p = printer();
        if (p == null) return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        if (closed) return -1;
        return p.bulkTransfer(endpoint.getAddress(), buffer, offset, length);
    }
}
