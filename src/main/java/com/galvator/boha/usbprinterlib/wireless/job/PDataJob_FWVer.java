/*
 * Sends a two-byte firmware version request, checks the prefix and length byte of the reply and
 * decodes the text into resultString. When a check fails, it records a wrong-response code and a
 * message instead. PDataJob supplies the I/O, incomeData and readBytesCount, and
 * createPrinterResponse packs the outcome with the PRID.
 */
package com.galvator.boha.usbprinterlib.wireless.job;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;

public class PDataJob_FWVer extends PDataJob {
    private final int PRID;

    private static final byte[] cmd_FWVersion = {0x05, 0x22};
    private static final byte[] prefix = {0x06, 0x22};

    private String resultString, errorString;

    public PDataJob_FWVer(int PRID) {
        this.PRID = PRID;
        resultString = null;
        errorString = null;
    }

    public int getPRID() {
        return PRID;
    }

    @Override
    protected byte[] getOutData(IPrinterDriver printerDriver) {
        return cmd_FWVersion;
    }

    public Kind getKind() {
        return Kind.FWVersion;
    }

    @Override
    protected void parseIncomeData() {
        resultString = null;
        errorString = null;

        String dbgResult = Utils.hexBufferToStringShort(incomeData);

        // The header is three bytes (the two-byte prefix and a length byte), so a reply of 3 bytes
        // or fewer has no text.
        if (3 >= readBytesCount) { // response needs more than 3 bytes (6,0x22,leng,...)
            setError(PRN.STAT_WRONG_RESPONSE, "too few income bytes");
            return;
        }
        if (!Utils.dataHasPrefix(incomeData, prefix)) {
            setError(PRN.STAT_WRONG_RESPONSE, "wrong prefix " + dbgResult);
            return;
        }
        // The length byte is offset by 0x28: a reply of 06 22 2C plus four text bytes gives leng
        // 4, and the reply must then be exactly 7 bytes. A byte of 0x80 or more reads as negative
        // and fails the next check.
        int leng = incomeData[2] - 0x28;
        if (1 >= leng) // at least 2 bytes (one for text)
        {
            setError(PRN.STAT_WRONG_RESPONSE, "wrong leng1 " + leng);
            return;
        }
        if (readBytesCount != leng + 3) {
            setError(PRN.STAT_WRONG_RESPONSE, "wrong leng2 " + leng);
            return;
        }
        // Offset 3 and leng select the text that follows the header.
        byte[] strBuf = Utils.resizeBuffer(incomeData, 3, leng);
        try {
            resultString = new String(strBuf, "ascii");
        } catch (Exception e) {
            setError(PRN.STAT_WRONG_RESPONSE, "cannot decode bytes to string " + e.toString());
        }
    }

    public PrinterResponse createPrinterResponse() {
        // When parsing fails, stringValue stays null and errorCode holds the code set through
        // setError.
        final PrinterResponse printerResponse = new PrinterResponse(getPRID());
        printerResponse.errorCode = errorCode;
        printerResponse.errorString = errorString;
        printerResponse.stringValue = resultString;
        return printerResponse;
    }

    private void setError(int errCode, String errString) {
        setErrorCode(errCode);
        errorString = errString;
        log("Err: " + errString);
    }

    public String getErrorString() {
        return errorString;
    }

    protected void log(String s) {
        Log.d("PDataJob_FWVer", s);
    }
}
