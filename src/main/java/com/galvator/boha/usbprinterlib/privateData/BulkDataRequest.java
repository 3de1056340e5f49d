package com.galvator.boha.usbprinterlib.privateData;

import android.os.Bundle;
import android.os.Message;

import com.galvator.boha.usbprinterlib.common.Constants;

/**
 * Bytes to send to the printer's bulk OUT endpoint, and how many to read back.
 */
public class BulkDataRequest {
    static final int DefaultInSize = 256;

    public int PRID;
    public byte[] requestData;
    public int inSize;

    public BulkDataRequest(int PRID, byte[] requestData, int inSize) {
        this.PRID = PRID;
        this.requestData = requestData;
        this.inSize = inSize;
    }

    /**
     * PRID in the low 4 bits of arg1, the bytes under KEY_REQUEST_PARAMETERS and the size to read
     * under KEY_DATA_SIZE (256 when absent).
     */
    public static BulkDataRequest fromMessage(Message message) {
        Bundle data = message.getData();
        return new BulkDataRequest(message.arg1 & 0x0F,
                data.getByteArray(Constants.KEY_REQUEST_PARAMETERS),
                data.getInt(Constants.KEY_DATA_SIZE, DefaultInSize));
    }
}
