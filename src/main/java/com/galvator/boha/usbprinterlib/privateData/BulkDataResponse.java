package com.galvator.boha.usbprinterlib.privateData;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;

/**
 * What a bulk request got back: bytes written (rcOut), bytes read (rcIn) and the reply itself.
 */
public class BulkDataResponse {
    public int PRID;
    public int errorCode = PRN.STAT_SUCCESS;
    public String stringValue;
    public byte[] responseData;
    public int rcIn;
    public int rcOut;

    public BulkDataResponse(int PRID, int errorCode) {
        this.PRID = PRID;
        this.errorCode = errorCode;
    }

    public BulkDataResponse(BulkDataRequest request) {
        this(request.PRID, PRN.STAT_SUCCESS);
    }

    public BulkDataResponse setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public boolean isSuccess() {
        return errorCode == PRN.STAT_SUCCESS;
    }

    /**
     * value holds the number of bytes read and stringValue the reply as text.
     */
    public PrinterResponse makePrinterResponse() {
        PrinterResponse response = new PrinterResponse(PRID);
        response.setError(errorCode, isSuccess() ? null : PRN.StatusToString(errorCode));
        response.value = rcIn;
        response.stringValue = stringValue;
        return response;
    }
}
