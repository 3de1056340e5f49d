/*
 * Queries a wireless printer for its status and turns the reply into one PrinterMechStatus per
 * mechanism slot found. streamData writes a two-byte command, and readStream reads once and parses
 * at once: it checks the header and length, reads the right slot at offset 3 and the left slot at
 * offset 6, and stamps both with one time. createPrinterResponse wraps the parsed list, or a pair
 * of Offline entries when the error code is STAT_OFFLINE. reset clears all parse state so the job
 * can run again.
 */
package com.galvator.boha.usbprinterlib.wireless.job;

import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PDataJob_PSStatus extends PrintJobAbstract {
    private final int PRID;

    private static final byte[] prefix = {0x06, 0x14};
    private static final byte[] cmd_PSStatus = {0x05, 0x14};

    private byte[] incomeData = null;

    private String dbgResult = null, errorString = null;
    private boolean isValid = false;

    private ArrayList<PrinterMechStatus> mechStatuses;

    public PDataJob_PSStatus(int PRID) {
        mechStatuses = new ArrayList<>();
        this.PRID = PRID;
        // endpointId starts as the PRID; parseStatusBytes and createPrinterResponse derive
        // mechanism ids from it.
        endpointId = PRID;
    }

    @Override
    public void reset() {
        super.reset();
        mechStatuses.clear();
        cancelled = false;
        dbgResult = null;
        errorString = null;
        isValid = false;
        incomeData = null;
    }

    @Override
    public int streamData(IPrinterDriver printerDriver, OutputStream os) throws IOException {
        byte[] outData = cmd_PSStatus;
        if (outData == null) {
            throw new AssertionError();
        }
        if (outData.length <= 0) {
            throw new AssertionError();
        }
        os.write(outData);
        return outData.length;
    }

    @Override
    public int readStream(IPrinterDriver printerDriver, InputStream is) throws Exception {
        incomeData = null;
        byte[] buf = new byte[256];
        // There is only one read of at most 256 bytes, so a reply split over several reads is
        // parsed from its first chunk only. A return of 0 or -1 leaves incomeData null, which
        // parsing reports as an error, and the raw count is returned.
        int readBytesCount = is.read(buf);
        if (readBytesCount > 0) {
            incomeData = Utils.resizeBuffer(buf, readBytesCount);
        }
        parseIncomeData(printerDriver);
        return readBytesCount;
    }

    @Override
    public boolean shouldReadResponse() {
        return true;
    }

    public Kind getKind() {
        return Kind.GetPSStatus;
    }

    private void parseIncomeData(IPrinterDriver printerDriver) {
        // Cleared first so that statuses from an earlier read cannot survive a failed parse.
        mechStatuses.clear();
        isValid = false;
        dbgResult = Utils.hexBufferToStringShort(incomeData);
        int queryMarker = -1;


        if (incomeData == null) {
            setError(PRN.STAT_WRONG_RESPONSE, "no income data");
            return;
        }

        if (3 >= incomeData.length) { // prefix+leng+2<status1+status2>
            setError(PRN.STAT_WRONG_RESPONSE, "too few income bytes");
            return;
        }

        if (!Utils.dataHasPrefix(incomeData, prefix)) {
            setError(PRN.STAT_WRONG_RESPONSE, "wrong prefix " + dbgResult);
            return;
        }

        // A length byte of 0x2C gives leng 4, and the reply must then be exactly 7 bytes.
        int leng = incomeData[2] - 0x28;
        if (1 >= leng) // at least 2 bytes (status1,status2)
        {
            setError(PRN.STAT_WRONG_RESPONSE, "wrong leng1 " + leng);
            return;
        }

        if (incomeData.length != leng + 3) {
            setError(PRN.STAT_WRONG_RESPONSE, "wrong leng2 " + leng);
            return;
        }

        // The marker at index 9 exists only when leng is 7 or more, that is, when the reply has at
        // least 10 bytes; otherwise queryMarker stays -1.
        if (leng > 6) { //marker is present
            if (incomeData.length > 9) {
                queryMarker = incomeData[9] & 0xff;
            }
        }

        PrinterMechStatus mechL = parseStatusBytes(false, incomeData, queryMarker);
        if (mechL != null) {
            isValid = true;
            mechStatuses.add(mechL);
        }

        PrinterMechStatus mechR = parseStatusBytes(true, incomeData, queryMarker);
        if (mechR != null) {
            isValid = true;
            mechStatuses.add(mechR);
        }

        if (mechStatuses.size() != 0) {
            // Both entries get the same timestamp.
            long tm = System.currentTimeMillis();
            for (PrinterMechStatus mech : mechStatuses) {
                mech.timestamp = tm;
            }
        }

        if (mechStatuses.size() == 0) {
            setError(PRN.STAT_WRONG_RESPONSE, "wrong status response {" + dbgResult + "}");
            return;
        }
    }

    public int getPRID() {
        return PRID;
    }

    public PrinterResponse createPrinterResponse() {
        final PrinterResponse printerResponse = new PrinterResponse(endpointId, isSuccess(), 0);
        printerResponse.value = 0;
        printerResponse.jobId = jobId;
        printerResponse.setJobExitCode(jobExitCode);
        final PrinterStatusResponse statusResponse = new PrinterStatusResponse();
        statusResponse.errorCode = errorCode;
        // For error code -52, both mechanisms are reported as Offline instead of the parsed list.
        // As on success, the ids start from the printer's base: endpointId 0x05 gives 0x05 and 0x04.
        if (PRN.STAT_OFFLINE == errorCode) {
            statusResponse.errorString = PRN.StatusToString(errorCode);
            final ArrayList<PrinterMechStatus> mechStatuses = new ArrayList<>();
            // For a non-negative endpointId the mask clears bits 0 and 1; a negative endpointId is
            // used unchanged for both entries.
            final int baseId = endpointId < 0 ? endpointId : 0x7FFFFFFC & endpointId;
            final int idOfMech1 = endpointId < 0 ? endpointId : baseId + 0x1;
            final PrinterMechStatus mechOffline1 = new PrinterMechStatus(idOfMech1, DeviceInfo.Kind.Wireless);
            mechOffline1.state = PrinterMechStatus.State.Offline;
            mechStatuses.add(mechOffline1);

            final PrinterMechStatus mechOffline2 = new PrinterMechStatus(baseId, DeviceInfo.Kind.Wireless);
            mechOffline2.state = PrinterMechStatus.State.Offline;
            mechStatuses.add(mechOffline2);
            statusResponse.setStatuses(mechStatuses);
        } else {
            statusResponse.errorString = errorString;
            statusResponse.setStatuses(mechStatuses);
        }
        printerResponse.printerStatusResponse = statusResponse;
        return printerResponse;
    }

    public List<PrinterMechStatus> getPrinterStatusList() {
        // This returns the live list, which the next parse or reset clears.
        return mechStatuses;
    }

    public PrinterMechStatus getMechStatus(int mechId) {
        for (PrinterMechStatus mechStatus: mechStatuses) {
            // This is a linear search on PRID and returns null if no entry matches; after any
            // failed parse the list is empty.
            if (mechId == mechStatus.PRID) {
                return mechStatus;
            }
        }
        return null;
    }

    @Override
    public void doneSuccess() {
        // A negative error code ends the job through done() instead of doneSuccess(); isSuccess,
        // by contrast, needs the code to be exactly 0.
        if (errorCode >= 0) {
            super.doneSuccess();
        } else {
            super.done();
        }
    }

    @Override
    public String debugDescription() {
        // The id is printed in at least two hex digits; 0x05 shows as "05".
        String id = String.format("%02x", PRID & 0xFFFF);
        String s = getClass().getSimpleName() + " #" + id + ": $" + jobId;
        if ((dbgResult != null) && (dbgResult.length() > 0)) {
            s += "[" + dbgResult + "]";
        }
        if ((mechStatuses != null) && (mechStatuses.size() != 0)) {
            s += ": " + mechStatuses.size() + "{";
            for (PrinterMechStatus mech : mechStatuses) {
                s += " " + mech.shortDescription() + ";";
            }
            s += "}";
        }
        return s;
    }

    public boolean isValid() {
        return isValid;
    }

    public boolean isSuccess() {
        return getErrorCode() == 0;
    }

    private PrinterMechStatus parseStatusBytes(boolean isRight, byte[] buffer, int queryMarker) {
        // The right slot reads bytes 3 to 5 and the left slot bytes 6 to 8, each as status, buffer
        // and top form.
        int idxStatus = isRight ? 3 : 6;

        // The slot needs idxStatus + 3 < length, so the right slot needs 7 bytes and the left
        // needs 10. A 7-byte reply (leng 4) yields the right slot only; a 5- or 6-byte reply
        // passes the header checks but yields no slot and ends as "wrong status response".
        if (idxStatus + 3 >= buffer.length) {
            return null;
        }

        int PRID;


        if (endpointId < 0) // not mech-specific status
        {
            PRID = endpointId;
        } else {
            // The right slot keeps the base with bits 0 and 1 cleared, and the left slot adds 1:
            // endpointId 0x06 gives right 0x04 and left 0x05.
            long epid = 0x7FFFFFFc & (long) endpointId;
            epid |= isRight ? 0 : 0x1;
            PRID = (int) epid;
        }
        PrinterMechStatus mechStatus = new PrinterMechStatus(PRID, DeviceInfo.Kind.Wireless);
        mechStatus.status = buffer[idxStatus] & 0xff;
        mechStatus.buffer = buffer[idxStatus + 1] & 0xff;
        mechStatus.topFormStatus = buffer[idxStatus + 2] & 0xff;
        mechStatus.queryMarker = queryMarker;

        // A status byte of 0xa0, or all three bytes zero, marks the slot NoPrinter; any other
        // values mark it Online.
        boolean noPrinter = (0xa0 == mechStatus.status) ||
                (0 == mechStatus.status && 0 == mechStatus.buffer && 0 == mechStatus.topFormStatus);
        mechStatus.state = noPrinter ? PrinterMechStatus.State.NoPrinter : PrinterMechStatus.State.Online;
        return mechStatus;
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
        Log.d("PDataJob_PSStatus", s);
    }
}
