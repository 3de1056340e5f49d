package com.galvator.boha.usbprinterlib.privateData;

import android.os.Bundle;
import android.os.Message;

import com.galvator.boha.usbprinterlib.common.Constants;

/**
 * A control transfer on the printer's control pipe; the interface follows from the PRID.
 */
public class ControlPipeRequest {
    /** device-to-host, vendor request, interface recipient */
    static final int VendorRequestType = 0xC1;

    public int PRID;
    public int requestType;
    public int request;
    public int value;

    public ControlPipeRequest(int PRID, int requestType, int request, int value) {
        this.PRID = PRID;
        this.requestType = requestType;
        this.request = request;
        this.value = value;
    }

    public static ControlPipeRequest vendorRequest(int PRID, int request, int value) {
        return new ControlPipeRequest(PRID, VendorRequestType, request, value);
    }

    /**
     * PRID in the low 4 bits of arg1; requestType, request and value as an int array under
     * KEY_REQUEST_PARAMETERS.
     */
    public static ControlPipeRequest fromMessage(Message message) {
        Bundle data = message.getData();
        int[] fields = data.getIntArray(Constants.KEY_REQUEST_PARAMETERS);
        return new ControlPipeRequest(message.arg1 & 0x0F, fields[0], fields[1], fields[2]);
    }

    public String debugDescription() {
        return String.format("CPR(#%x rqType:0x%02X rq:0x%02X val:0x%04X)", PRID, requestType, request, value);
    }
}
