/*
 * Manages one USB printer connection. open claims every interface of the device under a retain
 * count, and close and hardClose release them again. The other methods talk to a mech over that
 * one shared UsbDeviceConnection. Status and reset calls use class control transfers indexed by
 * interface number, while printing and raw commands build input and output streams on a mech's
 * interface endpoints and hand them to a PrintEncoder or a bulk request/response exchange.
 * doPrintDocument takes a job through a status check, document start, one page per copy with a
 * status recheck after each, and document end; on failure it soft-resets the mech and reschedules
 * the copies left.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printer.PrintEncoder;
import com.galvator.boha.usbprinterlib.printer.USBEndpoints;
import com.galvator.boha.usbprinterlib.printer.USBInputStream;
import com.galvator.boha.usbprinterlib.printer.USBOutputStream;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

public class PrinterConnector {

    // connection status codes
    static final int STAT_CONN_SUCCESS = 0;
    /**
     * Negative codes count as errors under isErrorStatus; open both returns these and stores them
     * in connStatus through setStatus.
     */
    static final int STAT_CONN_NO_CONNECTION = -10;
    static final int STAT_CONN_NO_INTERFACE = -13;
    static final int STAT_CONN_NO_CLAIM = -11;
    static final int STAT_CONN_NO_DEVICE = -40;
    static final int STAT_PRINTER_NOT_OPEN = -50;

    // print status codes
    static final int STAT_PRINT_SUCCESS = 0;
    /**
     * Print codes end up as PrinterResponse error codes. STAT_PRINT_CANCELLED is positive, so
     * isErrorStatus does not count a cancellation as an error.
     */
    static final int STAT_PRINT_STATUS_ERROR = -4;
    static final int STAT_PRINT_NO_0x24 = -1;
    static final int STAT_PRINT_NOT_READY = -5;
    static final int STAT_PRINT_DID_NOT_START = -6;
    static final int STAT_PRINT_HEADER_FAILED = -6;
    static final int STAT_PRINT_PAGE_FAILED = -2;
    static final int STAT_PRINT_FOOTER_FAILED = -3;
    static final int STAT_PRINT_CANCELLED = 10;

    /**
     * Returned when a write to a USB output stream throws, in both sendPrnFile and
     * performBulkRequest.
     */
    static final int STAT_SEND_RAW_OUTPUT_STREAM = -15;

    // error codes
    static final int ERR_INTERNAL_INVALID_PRNUM = -13;
    /**
     * Used when no encoder or output stream can be built, in doPrintDocument and sendPrnFile.
     */
    static final int ERR_INTERNAL_ENCODER = -12;

    //================= inner classes ====================

    enum LabelStatus { ready, notReady, maybeReady, interrupt, error };

    //================= members ====================

    private final Context context;
    /**
     * Set by the constructor and set to null only by hardClose. After that, open returns
     * STAT_CONN_NO_CONNECTION and the stream builders return null, so a connector cannot be opened
     * again once hard-closed.
     */
    private UsbDeviceConnection connection;
    private final IConfiguration configuration;

    /**
     * Selects the interface mapping in interfaceNumber, the status path in checkPrintMechStatus
     * and getMechStatuses, the encoder kind, and the command bytes of the bulk inquiries.
     */
    private final PRN.PrinterType printerType;
    /**
     * Mech identifier this connector was built for; unless the type is WS9900, its low bit picks
     * the interface used by the stream builders and createPrintEncoder.
     */
    public final int PRID;

    /**
     * Interfaces claimed by open, indexed by interface number; a slot is null when claiming
     * stopped before it. The array itself stays null until the first open reaches the claim loop.
     */
    private UsbInterface[] iface;
    /**
     * Open count: above zero means open. open sets it to 1, retain and release step it, and
     * hardClose sets it to 0.
     */
    private volatile int retainCount = 0;
    /**
     * Result code of the last open that failed or succeeded, read through getStatus; hardClose
     * resets it to success.
     */
    private int connStatus = STAT_CONN_SUCCESS;

    // ------- static variables -------

    private static boolean forceClaim = true;
    /**
     * Shared by all connectors: 0 or below silences logging, and values above 1 add control
     * transfer dumps and encoder console output.
     */
    private static int debugLevel = 1;

    /**
     * Timeout in milliseconds for each control transfer, passed straight to
     * UsbDeviceConnection.controlTransfer.
     */
    private static int CtrTransferTimeout = 4000;

    // ---------------- settings ------------------------

    static void setDebugLevel(int level) {
        // Also pushes the level to PrintEncoder, so encoder logging follows the connector's
        // setting.
        debugLevel = level;
        PrintEncoder.setDebugLevel(debugLevel);
    }

    // --------------------------------------------------

    public PrinterConnector(Context cx, UsbDeviceConnection connection
                    , IConfiguration configuration
                    , PRN.PrinterType printerType
                    , int PRID) {
        // No interface is claimed here; open must succeed before any transfer or stream is used.
        log (String.format("PrnConn(#%03x: ", PRID) + printerType + ")");
        context = cx;
        this.connection = connection;
        this.configuration = configuration;
        this.printerType = printerType;
        this.PRID = PRID;
    }

    synchronized boolean isOpen() {
        return retainCount > 0;
    }
    /**
     * Adds a holder without checking that open succeeded.
     */
    public synchronized void retain() {
        retainCount++;
    }
    /**
     * Removes a holder; close pairs it with hardClose when the count reaches zero.
     */
    public synchronized void release() {
        retainCount--;
    }
    private synchronized void setRetainCount(int val) {
        retainCount = val;
    }

    /**
     * Returns its argument so that error paths can store and return a code in one statement.
     */
    private int setStatus(int status) {
        connStatus = status;
        return status;
    }
    private void resetStatus() {
        setStatus(STAT_CONN_SUCCESS);
    }
    public int getStatus() {
        return connStatus;
    }

    /**
     * Claims every interface of the device in order. An open while already open only adds a retain
     * and returns PRN.STAT_CONN_ALREADY_OPEN, leaving connStatus as it was. On success the count
     * is set to 1, not incremented.
     */
    synchronized int open(UsbDevice device) {
        log ("open(device); rt.cnt:" + retainCount);
        if (isOpen()) {     // already open
            log("Warning: already open (" + retainCount + ")");
            retain();
            return PRN.STAT_CONN_ALREADY_OPEN;
        }
        if (null == device) {
            log("Error: null device");
            return setStatus(STAT_CONN_NO_DEVICE);
        }
        if (null == connection) {
            log("Error: null connection");
            return setStatus(STAT_CONN_NO_CONNECTION);
        }
        // Every stream and control transfer addresses an interface, so a device with none is
        // rejected.
        int ifCount = device.getInterfaceCount();
        if (ifCount < 1) {
            log("Error: wrong interface number " + ifCount);
            return setStatus(STAT_CONN_NO_INTERFACE);
        }

        boolean allOpen = true;
        // Sized to the device's interface count, so later checks against iface.length reject
        // interface numbers the device does not have.
        iface = new UsbInterface[ifCount];
        for (int i = 0; i < ifCount; ++i) {
            UsbInterface nface = device.getInterface(i);
            // With force set to true, Android disconnects a kernel driver holding the interface
            // before claiming it.
            boolean claimed = connection.claimInterface(nface, forceClaim);
            if (!claimed) {
                iface[i] = null;
                allOpen = false;
                // Stops at the first interface that cannot be claimed. Later slots stay null and
                // hardClose releases the claimed ones.
                break;
            }
            iface[i] = nface;
        }

        if (!allOpen) {
            log("Err: cannot open connection");
            // hardClose also closes the connection and sets it to null, so after a failed claim
            // this connector cannot be opened again.
            hardClose();
            return setStatus(STAT_CONN_NO_CLAIM);
        }

        setRetainCount(1);
        return setStatus(STAT_CONN_SUCCESS);
    }

    // release one retain; closes when the retain count reaches zero
    synchronized void close() {
        release();
        if (0 == retainCount) {
            hardClose();
        }
    }

    // ignore retain count
    public synchronized void hardClose() {
        // Skipped once the connection is null, so a second hardClose only resets the status and
        // count.
        if (null != connection) {
            if (null != iface) {
                for (int i = 0; i < iface.length; ++i)
                    if (null != iface[i])
                        connection.releaseInterface(iface[i]);
            }
            connection.close();
            connection = null;
        }
        // Runs with or without a connection, leaving isOpen false in both cases.
        resetStatus();
        setRetainCount(0);
    }

    /**
     * Zero and positive codes, such as STAT_PRINT_CANCELLED (10), count as non-errors.
     */
    public static boolean isErrorStatus(int status) {
        return status < 0;
    }

    /**
     * Sends the printer-class device ID request on the control pipe. The reply opens with a
     * two-byte big-endian length, and the text starts at index 2. The number of text bytes copied
     * is the smaller of that length and rc - 2.
     */
    synchronized PrinterResponse requestDeviceId(int PRID) {
        PrinterResponse prnResponse = new PrinterResponse(PRID);
        if (!isOpen()) {
            log("printer not open");
            prnResponse.setError(STAT_PRINTER_NOT_OPEN, "printer not open");
            return prnResponse;
        }

        final int requestType = 0xA1;       // Class interface value for get-device-id
        final int request = 0x00;
        final int value = 0;
        // wIndex puts the interface number in the high byte of the setup packet's index.
        final int index = wIndex(interfaceNumber(PRID));
        int length = 256;
        byte[] buffer = new byte[length];
        int rc = controlTransfer(requestType, request, value, index, buffer, length, CtrTransferTimeout);
        if (rc > 2) {    // bytes 0 & 1 hold the size; payload starts at 2
            int size = rc - 2;
            // Example: rc 50 with length bytes 0x00 0x20 gives id_size 32 and copies 32 bytes;
            // length bytes 0x00 0x40 give 64, so the size stays at 48.
            int id_size = (buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF);
            if (id_size < size) size = id_size;
            byte[] strBuf = new byte[size];
            for (int i = 0; i < size; i++) strBuf[i] = buffer[i + 2];
            try {
                // The catch only covers a failure of the ASCII conversion, after which the method
                // falls through to the wrong-response error.
                String idString = new String(strBuf, "ASCII");
                prnResponse.stringValue = idString;
                return prnResponse;
            } catch (Exception ex) {
                log(ex.getMessage());
            }
        }
        // Reached when rc is 2 or less, including a negative transfer failure, or after a
        // conversion exception.
        log("error: get_device_id result: " + rc);
        prnResponse.setError(PRN.STAT_WRONG_RESPONSE, "error: get_device_id result: " + rc);
        return prnResponse;
    }

    /**
     * A WS9900 answers for all its mechs through the encoder's inquiry; the encoder is built with
     * no document config only to reach that inquiry. Other types get one control-pipe port status
     * per claimed interface, labelled PRID plus the interface index, so PRID 0x10 with two
     * interfaces gives entries 0x10 and 0x11.
     */
    public PrinterStatusResponse getMechStatuses() {
        PrintEncoder printEncoder = getPrintEncoder(null);
        if (PRN.PrinterType.WS9900 == printerType){
            return printEncoder.inquireMechStatuses(PRID);
        } else {
            PrinterStatusResponse printerStatusResponse = new PrinterStatusResponse();
            PrinterMechStatus mechStat;
            for (int mechId = 0; mechId < iface.length; mechId++){
                mechStat = new PrinterMechStatus(PRID + mechId, DeviceInfo.Kind.USB);
                PortStatus portStat = getPortStatus(mechId);
                mechStat.setPortStatus(portStat);
                printerStatusResponse.addStatus(mechStat);
            }
            return printerStatusResponse;
        }

    }

    /**
     * Sends the printer-class port status request and wraps the first reply byte. The argument
     * goes through interfaceNumber, so only its low bit matters, except on a WS9900, where it
     * always maps to interface 0. An interface number beyond the claimed ones gives
     * ERR_INTERNAL_INVALID_PRNUM.
     */
    public synchronized PortStatus getPortStatus(int MECH_ID) {

        int mechN = interfaceNumber(MECH_ID);
        if (!isOpen()) {
            log("PortStatus: printer not open");
            return PortStatus.error(STAT_PRINTER_NOT_OPEN);
        }
        if (mechN >= iface.length) {
            log("PortStatus: wrong prn number " + MECH_ID);
            return PortStatus.error(ERR_INTERNAL_INVALID_PRNUM);
        }

        final int index = wIndex(mechN);
        final byte buffer[] = new byte[8];
        // An 8-byte buffer is offered although one byte is expected; extra bytes only raise a
        // logged warning.
        int rc = controlTransfer(0xA1, 0x01, 0, index, buffer, 8, CtrTransferTimeout);
        if (rc > 0) {
            if (1 != rc) log("Warning: expected 1 byte, got " + rc);
            return PortStatus.success(buffer[0]);
        }

        // An rc of zero (no data) or below zero (failed transfer) maps to STAT_WRONG_RESPONSE.
        return PortStatus.error(PRN.STAT_WRONG_RESPONSE);

    }

    /**
     * Class-specific OUT request 2 with no data stage. The raw transfer result is stored as
     * errorCode, so 0 means success and a negative rc marks a failure.
     */
    synchronized PrinterResponse softReset(int MECH_ID) {
        int mechN = interfaceNumber(MECH_ID);
        PrinterResponse prnResponse = new PrinterResponse(MECH_ID);
        if (!isOpen()) {
            log("printer not open");
            prnResponse.setError(STAT_PRINTER_NOT_OPEN, "printer not open");
            return prnResponse;
        }

        final int requestType = 0x21;
        final int request = 2;  // soft reset
        final int value = 0;
        final int index = wIndex(mechN);
        int length = 0;
        byte[] buffer = null;
        int rc = controlTransfer(requestType, request, value, index, buffer, length, CtrTransferTimeout);
        prnResponse.errorCode = rc;
        prnResponse.stringValue = "soft reset #" + MECH_ID + ": " + rc;
        return prnResponse;
    }

    /**
     * Public entry point: sets encoder console output from debugLevel, runs the job, then dumps
     * the job's own log when logging is on.
     */
    public PrinterResponse printDocument(JobModels.Print printJob) {
        // set the console in encoder debug
        printJob.enableConsoleOutput(debugLevel > 1);

        // perform the print
        PrinterResponse printerResponse = doPrintDocument(printJob);
        if (debugLevel > 0) log(printJob.logString());
        return printerResponse;
    }

    // do print document, no visible UI or thread handling

    PrinterResponse doPrintDocument(JobModels.Print printJob) {
        // The response carries the error code and a canRecover flag. On the failure and cancel
        // paths, value also holds the number of copies handed back for rescheduling.
        final int PRID = printJob.PRID;
        final PrintDocumentConfig printDocumentConfig = printJob.getPrintDocumentConfig();
        final boolean isRescheduled = printJob.getIsRescheduled();

        PrinterResponse prnResponse = new PrinterResponse(PRID);      // create result here to save error status

        // A new encoder with new streams is built for every job; null means no connection, no
        // claimed interfaces, a bad interface number or no endpoints.
        PrintEncoder printEncoder = getPrintEncoder(printDocumentConfig);
        if (printEncoder == null) {
            log("Err print: cannot create encoder");
            prnResponse.setError(ERR_INTERNAL_ENCODER, true, "cannot create print encoder");
            return prnResponse;
        }

        // Either the dithered or the original bitmap is handed to the encoder, tied to this job's
        // PRID.
        Bitmap bitmap = printDocumentConfig.ditheringEnabled ? Utils.ditherBitmap(printJob.bitmap) : printJob.bitmap;
        printEncoder.setBitmap(bitmap, PRID);

        printJob.log("[encoder] " + (printEncoder == null ? "<null>" : printEncoder.debugDescription()));

        // check port status before everything
        if (!checkPrintMechStatus(printEncoder, printJob, prnResponse)) {
                // checkPrintMechStatus already filled prnResponse with the specific code; here it
                // is overwritten with STAT_PRINT_STATUS_ERROR and marked recoverable.
                prnResponse.setError(STAT_PRINT_STATUS_ERROR, true, "not ready");
                return prnResponse;
        }

        // printingError and copyNum together decide the tail of the method; copyNum counts down
        // from the job's copy number as copies finish.
        int printingError = STAT_PRINT_SUCCESS;
        String errorDetails = null;
        int copyNum = printJob.getCopyNumber();

        // A job cancelled before starting skips all printing and reaches the tail with copyNum
        // unchanged.
        if (printJob.isCancelled()) {
            errorDetails = "cancelled";
            printingError = STAT_PRINT_CANCELLED;
        }  else {
            printJob.log("[begin document]");

            // Debug-only: resets the status trackers and logs one status poll before the document
            // starts.
            if (DEBUG) {
                lastPortStatus = 24;
                statCount = 0;
                _dbgStatus(PRID);
            }

            boolean started = true;
            try {
                // The encoder is told whether this is a rescheduled job before it sends the
                // document header.
                printEncoder.startDocument(isRescheduled);
            } catch (Exception e) {
                errorDetails = "cannot start document";
                printingError = STAT_PRINT_DID_NOT_START;
                printJob.log(errorDetails);
                started = false;    // skip the pages; error handled below
            }

            if (started) {
                // The rescheduled flag is cleared as soon as the document header has gone out.
                printJob.resetRescheduled();

                // Counts down, so after a break copyNum counts the copy in progress plus those
                // after it; for example, 5 copies failing on the second leaves 4. A loop that runs
                // to the end leaves 0.
                for (; copyNum > 0; --copyNum) {
                    if (printJob.isCancelled()) {
                        printingError = STAT_PRINT_CANCELLED;
                        errorDetails = "cancelled";
                        break;
                    }

                    // Each page is timed: markTime starts the clock and appendDelta records the
                    // elapsed time after the page.
                    printJob.markTime();
                    printJob.log("[begin  page " + copyNum + "]");
                    printingError = printPage(printEncoder, printJob);
                    printJob.log("[end of page " + copyNum + "]");
                    printJob.appendDelta();

                    if (printingError != STAT_PRINT_SUCCESS) {
                        errorDetails = "print page error";
                        break;
                    }

                    // check the mech status, retrying a few times
                    int j;
                    // Up to three status checks 50 ms apart. j reaches 0 only when all three fail,
                    // and each check also rewrites prnResponse.
                    for (j=3; j>0; --j) {
                        if (checkPrintMechStatus(printEncoder, printJob, prnResponse)) break;
                        try { Thread.sleep(50); } catch (Exception e) { };
                    }
                    if (0 == j) {   // retry did not help: error, break
                        printingError = STAT_PRINT_STATUS_ERROR;
                        errorDetails = "cannot get port status";
                        printJob.log(errorDetails);
                        break;
                    }

                }   // for copyNumbers

                // printingError == 0 here means all copies were printed
                if (0 == printingError) {
                    try {
                        // The document footer is sent only after every copy printed without error.
                        printEncoder.endDocument();
                        printJob.log("[end document]");
                    } catch (Exception ex) {
                        printingError = STAT_PRINT_FOOTER_FAILED;
                        errorDetails = "cannot end document";
                        printJob.log("[cannot end document]");
                    }

                    if (0 == printingError) {
                        printJob.log("[done]");
                        // On the success path, buffers are released and the response returns with
                        // canRecover false and value not set here.
                        printEncoder.releaseDataBuffers();
                        prnResponse.setError(printingError, false, errorDetails);
                        if (printJob.getIsRescheduled()) printJob.resetRescheduled();
                        return prnResponse;
                    }
                }
            }
        }

        // copyNum is still positive after a cancellation, a failed startDocument, a page error or
        // a status failure, and then counts the copy in progress with those after it. It is zero
        // only when the copy loop ran to the end, which includes a failed endDocument. In that
        // case nothing is rescheduled, no soft reset is sent and canRecover is false.
        boolean canRecover = !printJob.isCancelled() && copyNum > 0;  // copyNum > 0 means an error has occurred
        prnResponse.setError(printingError, canRecover, errorDetails);
        if (copyNum > 0) {  // an error has occurred
            // Worked example: with 5 copies, a break while copyNum is 3 reschedules the 3 copies
            // from the failed one on.
            PrinterResponse resetResponse = softReset(PRID);
            // The reset goes to this job's PRID through softReset's interface mapping; its result
            // only goes into the job log.
            printJob.log("doc-end:softReset:" + resetResponse.stringValue);
        }

        // Caps the rescheduled count at the job's copy number, so it never asks for more copies
        // than were requested.
        copyNum = Math.min(printJob.getCopyNumber(), copyNum);
        // Passes the remaining count back to the job, 0 after a completed loop; value repeats it
        // for the caller.
        printJob.rescheduleCopyNumber(copyNum);
        prnResponse.value = copyNum;

        printEncoder.releaseDataBuffers();   // release the encoder buffers so ready for gc

        return prnResponse;
    }   // do print document


    /**
     * Reads one mech's status and writes the outcome into prnResponse, always with canRecover
     * true. Returns true only when the read succeeded and the mech is ready. A WS9900 is asked for
     * the status of every mech through the encoder using UsbHub.fixPRID, and the job's mech is
     * then picked out. Other types read a control-pipe port status.
     */
    private boolean checkPrintMechStatus(PrintEncoder printEncoder, JobModels.Print printJob, PrinterResponse prnResponse) {

        // Null arguments raise AssertionError whether or not Java assertions are enabled.
        if (printEncoder == null) throw new AssertionError();
        if (printJob == null) throw new AssertionError();
        if (prnResponse == null) throw new AssertionError();

        printJob.log("MechStat GET " + String.format("#%02x", printJob.PRID));


        // prepare all fields that are the business of this method
        boolean success = false;
        // The defaults describe a failed read, so a missing status object falls into the
        // cannot-get branch with returnCode 0.
        boolean ready = false;
        int returnCode = 0;
        String stringValue = null;
        int statusCode = 0;

        if (PRN.PrinterType.WS9900 == printerType) {
            // get ALL devices status
            PrinterStatusResponse printerStatusResponse = printEncoder.inquireMechStatuses(UsbHub.fixPRID(printJob.PRID));
            PrinterMechStatus mechStatus = printerStatusResponse.getMechStatus(printJob.PRID);
            if (mechStatus != null){
                success = mechStatus.isSuccess();
                ready = mechStatus.isReady();
                returnCode = mechStatus.errorCode;
                stringValue = mechStatus.stringValue;
                statusCode = mechStatus.status;
            }

        } else {
            // Only bit 0 of the job's PRID picks the interface, matching interfaceNumber for types
            // other than WS9900.
            int mechN = printJob.PRID & 1;
            PortStatus portStatus = getPortStatus(mechN);
            if (portStatus != null){
                success = portStatus.isSuccess();
                ready = portStatus.isReady();
                returnCode = portStatus.returnCode;
                stringValue = portStatus.stringValue;
                statusCode = portStatus.status;
            }
        }

        // check and return
        if (!success) {  // cannot get port status
            printJob.log("MechStat: cannot get");
            // A failed read reports the raw return code, which is 0 when no status object came
            // back.
            prnResponse.setError(returnCode, true, stringValue);
            return false;
        } else if (!ready) {
            printJob.log("MechStat: not ready");
            prnResponse.setError(STAT_PRINT_NOT_READY, true, stringValue);
            return false;
        } else {   // no error, print
            prnResponse.setError(STAT_PRINT_SUCCESS, true, stringValue);
            printJob.log(String.format("MechStat OK: %02xh", statusCode));
            return true;
        }
    }

    // -----------------------------------------------------------------
    // write one page line by line
    // return one of STAT_xxx
    // -----------------------------------------------------------------
    private int printPage(PrintEncoder printEncoder, Protocols.LogCancellable logCancellable) {
        // Sends the page start, graphic mode, every bitmap line, then the page end. Each line gets
        // one retry after 150 ms, and a second failure returns at once without sending endPage.
        // Cancellation is checked after each line and still sends endPage before returning
        // STAT_PRINT_CANCELLED.
        if (printEncoder == null) throw new AssertionError();
        PrintDocumentConfig printDocumentConfig = printEncoder.printDocumentConfig;
        if (printDocumentConfig == null) throw new AssertionError();

        int errCode = STAT_PRINT_SUCCESS;

        try {
            printEncoder.startPage();
        } catch (Exception e) {
            logCancellable.log("cannot start page");
            return STAT_PRINT_HEADER_FAILED;
        }

        try {
            printEncoder.enterGraphicMode();
        } catch (Exception e) {
            logCancellable.log("cannot enter graphics mode");
            return STAT_PRINT_NO_0x24;
        }

        if (DEBUG) {
            logCancellable.log("----- graphics ----");
            lastPortStatus = 24;
            statCount = 0;
            theTimestamp = System.currentTimeMillis();
            _dbgStatus(printEncoder.getPRID());
        }

        // The line count comes from the encoder, which holds the bitmap set in doPrintDocument.
        final int height = printEncoder.getHeight();        // # of lines

        for (int iy = 0; iy < height; ++iy) {

            try {
                printEncoder.printLine(iy);
            } catch (Exception e) {
                logCancellable.log("failed on line [" + iy + ":" + height + "], repeat");
                // The pause gives the device time before the single retry of the same line.
                try { Thread.sleep(150); } catch (Exception e2) {}
                try {
                    printEncoder.printLine(iy);
                } catch(Exception e2) {
                    logCancellable.log("failed on line again, break" + " 2nd");
                    return STAT_PRINT_PAGE_FAILED;
                }
            }   // second attempt

            if (logCancellable != null && logCancellable.isCancelled()) {
                    String errorDetails = "cancelled on line [" + iy + ":" + height + "]";
                    logCancellable.log(errorDetails);
                    errCode = STAT_PRINT_CANCELLED;
                    break;
                }
        }   // for line

        try {
            // Runs after a cancel too, so the page is closed; a failure here returns
            // STAT_PRINT_FOOTER_FAILED in place of the cancel code.
            printEncoder.endPage();
        } catch(Exception e) {
            logCancellable.log("cannot end page");
            return STAT_PRINT_FOOTER_FAILED;
        }

        // At this point errCode is either success or cancelled, and both returns pass it through
        // unchanged.
        if (errCode == STAT_PRINT_CANCELLED) return STAT_PRINT_CANCELLED;
        return errCode;
    }

    /**
     * No caching: every call builds a new encoder with its own streams.
     */
    private PrintEncoder getPrintEncoder(PrintDocumentConfig printDocumentConfig) {
        return createPrintEncoder(printDocumentConfig);
    }

    /**
     * Checks the connection, the claimed interfaces, the interface index and the endpoints, in
     * that order; the first failure logs and returns null.
     */
    private PrintEncoder createPrintEncoder(PrintDocumentConfig printDocumentConfig) {
        if (null == connection) {
            log("Err: createPE, conn == null");
            return null;
        }
        if (null == iface) {
            log("Err: createPE, iface == null");
            return null;
        }

        // The streams built below share the one device connection.
        int ifNum = interfaceNumber(PRID);
        if (ifNum >= iface.length) {
            log("Err: createPE, wrong printer number #" + ifNum);
            return null;
        }
        // Endpoints are looked up on the claimed interface for this connector's PRID, not a job's.
        USBEndpoints endpoints = USBEndpoints.create(iface[ifNum]);
        if (endpoints == null) {
            log("Err: createPE, no endpoint(s)");
            return null;
        }

        USBInputStream is = new USBInputStream(connection, endpoints);
        USBOutputStream os = new USBOutputStream(connection, endpoints);

        // The encoder kind follows printerType; the config may be null when called from
        // getMechStatuses.
        return PrintEncoder.create(this.printerType, is, os, printDocumentConfig);
    }


    // create streams for commands
    private USBOutputStream createOutputStream() {
        // Same checks as createPrintEncoder, using this connector's own PRID; the stream wraps the
        // shared connection and that interface's endpoints.
        if (null == connection) {
            log("Err: createOutputStream, conn == null");
            return null;
        }
        if (null == iface) {
            log("Err: cannot create prn cmd, iface == null");
            return null;
        }

        int mechId = interfaceNumber(PRID);
        if (mechId >= iface.length) {
            log("Err: wrong mech number #" + mechId);
            return null;
        }

        USBEndpoints endpoints = USBEndpoints.create(iface[mechId]);
        if (endpoints == null) {
            log("no endpoint(s)");
            return null;
        }

        return new USBOutputStream(connection, endpoints);
    }

    /**
     * Read-side twin of createOutputStream; performBulkRequest builds both on the same interface.
     */
    private USBInputStream createInputStream() {
        if (null == connection) {
            log("Err: createOutputStream, conn == null");
            return null;
        }
        if (null == iface) {
            log("Err: cannot create prn cmd, iface == null");
            return null;
        }

        int mechId = interfaceNumber(PRID);
        if (mechId >= iface.length) {
            log("Err: wrong mech number #" + mechId);
            return null;
        }

        USBEndpoints endpoints = USBEndpoints.create(iface[mechId]);
        if (endpoints == null) {
            log("no endpoint(s)");
            return null;
        }

        return new USBInputStream(connection, endpoints);
    }

    /**
     * The interface that serves a mech: the low bit of its PRID, except on a WS9900, whose single
     * interface serves both mechs.
     */
    private int interfaceNumber(int PRID) {
        return PRN.PrinterType.WS9900 == printerType ? 0 : PRID & 1;
    }

    /**
     * Shifts the interface number into the high byte, so interface 1 gives 0x0100; negative
     * numbers give 0.
     */
    private static int wIndex(int interfaceNumber) {
        return (interfaceNumber < 0) ? 0 : (interfaceNumber << 8);
    }

    // ----------------------------------- send prn --------------------------------------

    PrinterResponse sendPrnFile(JobModels.PrnFile prnFile) {
        // Sends a prepared byte buffer to the mech's bulk OUT endpoint after a ready check. The
        // buffer goes out in chunks of at most 1024 bytes, with cancellation checked before each,
        // so 2500 bytes go as 1024, 1024 and 452. Only the not-open and status failures are marked
        // recoverable.
        if (prnFile == null) throw new AssertionError();

        final int PRID = prnFile.PRID;
        log("print on #" + PRID);
        final int ifNum = PRID & 0x01;

        PrinterResponse prnResponse = new PrinterResponse(PRID);
        if (prnFile == null) {
            log("error: null print job");
            prnResponse.setError(PRN.STAT_WRONG_ARGUMENT, "error: null print job");
            return prnResponse;
        }

        if (!isOpen()) {
            log("printer not open");
            prnResponse.setError(STAT_PRINTER_NOT_OPEN, true, "printer not open");
            return prnResponse;
        }

        // The whole PRID is passed; getPortStatus reduces it to an interface number itself.
        PortStatus portStatus = getPortStatus(PRID);
        if (!portStatus.isSuccess()) {
            log("cannot get port status");
            prnResponse.setError(portStatus.returnCode, true, portStatus.stringValue);
            return prnResponse;
        }

        if (!portStatus.isReady()) {
            log("port status not ready");
            prnResponse.setError(STAT_PRINT_NOT_READY, true, portStatus.stringValue);
            return prnResponse;
        }

        int printingError = STAT_PRINT_SUCCESS;
        if (prnFile.isCancelled()) {
            printingError = STAT_PRINT_CANCELLED;
        } else {
            // The stream is built from the connector's own PRID, not prnFile.PRID.
            USBOutputStream usbOS = createOutputStream();
            if (null != usbOS) {
                int sentSize = 0;
                while (sentSize < prnFile.buffer.length) {
                    if (prnFile.isCancelled()) {
                        printingError = STAT_PRINT_CANCELLED;
                        break;
                    }

                    int leng = prnFile.buffer.length - sentSize;
                    if (leng > 1024) leng = 1024;
                    try {
                        usbOS.write(prnFile.buffer, sentSize, leng);
                    } catch (Exception e) {
                        log("cannot send prn buffer [" + sentSize + ":" + prnFile.buffer.length + "]");
                        printingError = STAT_SEND_RAW_OUTPUT_STREAM;
                        break;
                    }
                    sentSize += leng;
                    log("sent [" + sentSize + ":" + prnFile.buffer.length + "]");
                }
            } else {
                printingError = ERR_INTERNAL_ENCODER;
            }
        }

        // After a partial send, only the error code is reported; the count of bytes sent goes to
        // the log alone.
        prnResponse.setError(printingError, false, null);
        return prnResponse;
    }   // perform send prnFile

    // --------------------------------------------- WS9900+ functions (Bulk Data Request) --------------------------

    public PrinterResponse inquirePrinterStatus(int PRID) {
        // Converts the raw bulk exchange into a PrinterResponse.
        BulkDataResponse response = inquirePrinterStatusImp(PRID);
        return response.makePrinterResponse();
    }

    // imp - implementation (raw) method
    public BulkDataResponse inquirePrinterStatusImp(int PRID) {
        // The two-byte command depends on the printer type, and up to 20 reply bytes are read.
        // Types other than the three listed get STAT_CONN_NO_DEVICE without any transfer.
        byte[] outBuf;
        switch (this.printerType) {
            case WS9900:
            case XL9800:
                outBuf = new byte[] { 0x05, 0x14 };
                break;
            case I9000:
                outBuf = new byte[] { 0x05, 0x0F };
                break;
            default:
                return new BulkDataResponse(PRID, STAT_CONN_NO_DEVICE);
        }
        BulkDataRequest request = new BulkDataRequest(PRID, outBuf, 20);
        return performBulkRequest(request);
    }

    public PrinterResponse inquireAllPrinterStatus(int PRID) {
        // Converts the raw bulk exchange into a PrinterResponse.
        BulkDataResponse response = inquireAllPrinterStatusImp(PRID);
        return response.makePrinterResponse();
    }

    // imp - implementation (raw) method
    public BulkDataResponse inquireAllPrinterStatusImp(int PRID) {
        // Same pattern as inquirePrinterStatusImp, with its own command pair for each type.
        byte[] outBuf;
        switch (this.printerType) {
            case WS9900:
            case XL9800:
                outBuf = new byte[] { 0x05, 0x16 };
                break;
            case I9000:
                outBuf = new byte[] { 0x05, 0x14 };
                break;
            default:
                return new BulkDataResponse(PRID, STAT_CONN_NO_DEVICE);
        }
        BulkDataRequest request = new BulkDataRequest(PRID, outBuf, 20);
        return performBulkRequest(request);
    }

    // get printer ID, return BulkDataResponse with stringValue set
    public PrinterResponse inquirePrinterId(int PRID) {
        // Converts the raw reply, with its extracted text if any, into a PrinterResponse.
        BulkDataResponse response = inquirePrinterIdImp(PRID);
        return response.makePrinterResponse();
    }

    /**
     * The reply must begin with 0x06 then 0x15, followed by a length byte at index 2 and the text
     * from index 3. The length is capped at the bytes actually read: rcIn 10 with a length byte of
     * 20 gives 7 characters. A length byte above 127 is negative as a Java byte, so no text is
     * extracted.
     */
    public BulkDataResponse inquirePrinterIdImp(int PRID) {
        byte[] outBuf = new byte[] { 0x05, 0x15 };
        BulkDataRequest request = new BulkDataRequest(PRID, outBuf, 256);
        BulkDataResponse response = performBulkRequest(request);

        // extract id as a string
        int strLeng = -1;
        // A negative sizeCandidate means fewer than three bytes arrived, so the header is not
        // checked.
        int sizeCandidate = response.rcIn - 3;
        if (sizeCandidate >= 0 && response.responseData[0] == 0x06 && response.responseData[1] == 0x15) {
            strLeng = response.responseData[2];
            if (strLeng > sizeCandidate) strLeng = sizeCandidate;
        }

        // When no text is extracted, stringValue keeps whatever performBulkRequest set.
        if (strLeng > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<strLeng; ++i) sb.append((char)response.responseData[i+3]);
            response.stringValue = sb.toString();
        }

        return response;
    }

    // get firmware id
    public PrinterResponse inquireFWID(int PRID) {
        // Converts the raw reply, with its extracted text if any, into a PrinterResponse.
        BulkDataResponse response = inquireFWIDImp(PRID);
        return response.makePrinterResponse();
    }

    public BulkDataResponse inquireFWIDImp(int PRID) {
        // Same header check as inquirePrinterIdImp, with 0x22 as the second byte and a read of at
        // most 20 bytes.
        byte[] outBuf = new byte[] { 0x05, 0x22 };
        BulkDataRequest request = new BulkDataRequest(PRID, outBuf, 20);
        BulkDataResponse response = performBulkRequest(request);

        // extract id as a string
        int strLeng = -1;
        int sizeCandidate = response.rcIn - 3;
        if (sizeCandidate >= 0 && response.responseData[0] == 0x06 && response.responseData[1] == 0x22) {
            strLeng = response.responseData[2];
            // The length byte is reduced by 40 before use. For example, a length byte of 52 gives
            // 12 characters, capped at rcIn - 3, as the text starts at index 3. Results of 0 or
            // less leave stringValue as set by performBulkRequest.
            strLeng = strLeng - 40;
            if (strLeng > sizeCandidate) strLeng = sizeCandidate;
        }

        if (strLeng > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<strLeng; ++i) sb.append((char)response.responseData[i+3]);
            response.stringValue = sb.toString();
        }

        return response;
    }

    /**
     * Wrapper for Inquiry Sensor Status. Returns raw STX ETX terminated request data.
     * @param PRID
     * @return BulkDataResponse
     */

    public BulkDataResponse inquireSensorStatusImp(int PRID) {
        // A missing or unsupported type returns null rather than an error response, so callers
        // must check for null. Uses a 1000 ms stream timeout and a 32-byte read.
        if(printerType == null) {
            log("null printerType");
            return null;
        }

        if (printerType != PRN.PrinterType.XL9800 && printerType != PRN.PrinterType.WS9900) {
            log("Inquire Sensor status not supported in Ithaca9000");
            return null;
        }

        byte[] cmd = new byte[] { 0x05, 0x16 };
        BulkDataRequest request = new BulkDataRequest(PRID, cmd, 32);
        return performBulkRequest(request, 1000); // 1 s timeout
    }

    BulkDataResponse performBulkRequest(BulkDataRequest request) {
        // A timeout of -1 leaves both streams at their default timeouts.
        return performBulkRequest(request, -1);
    }
    // ---------------------------------------------------------------------------
    // perform bulk request and return data; timeout < 0 keeps the stream default
    BulkDataResponse performBulkRequest(BulkDataRequest request, int timeout) {
        // Checks open before building streams. The streams come from the connector's own PRID, not
        // from request.PRID.
        if (request == null) throw new AssertionError();
        if (!isOpen()) return new BulkDataResponse(request).setErrorCode(STAT_PRINTER_NOT_OPEN);

        USBOutputStream usbOS = createOutputStream();
        USBInputStream usbIS = createInputStream();
        if (timeout >= 0) {
            usbOS.setTimeout(timeout);
            usbIS.setTimeout(timeout);
        }
        return performBulkRequest(request, usbIS, usbOS);
    }

    BulkDataResponse performBulkRequest(BulkDataRequest request, USBInputStream usbIS, USBOutputStream usbOS) {

        // Writes the whole request, then does a single read into a buffer of min(inSize, 256)
        // bytes: an inSize of 20 reads into 20 bytes, 1000 into 256. rcOut records the bytes
        // written and rcIn the bytes read.
        if (request == null) throw new AssertionError();
        if (usbIS == null) throw new AssertionError();
        if (usbOS == null) throw new AssertionError();

        BulkDataResponse response = new BulkDataResponse(request);

        if (!isOpen()) return response.setErrorCode(STAT_PRINTER_NOT_OPEN);

        try {
            usbOS.write(request.requestData);
            response.rcOut = request.requestData.length;
        } catch(Exception e) {
            response.setErrorCode(STAT_SEND_RAW_OUTPUT_STREAM);
            return response;
        }

        byte[] inBuf = new byte[Math.min(request.inSize, 256)];
        try {
            response.rcIn = usbIS.read(inBuf);
            // The reply buffer is resized to the rcIn bytes actually read.
            response.responseData = Utils.resizeBuffer(inBuf, response.rcIn);
        } catch(Exception e) {
            response.setErrorCode(PRN.STAT_CANNOT_READ);
            return response;
        }

        if (response.rcIn < 0) {
            response.setErrorCode(PRN.STAT_CANNOT_READ);
            return response;
        }

        // On success, stringValue is the byte count as two digits followed by a short hex dump; a
        // 3-byte read starts with (03):.
        response.stringValue = String.format("(%02d):", response.rcIn) + Utils.hexBufferToStringShort(response.responseData);

        return response;
    }

    // ---------------------------------------------------------------------------
    // send control pipe request
    synchronized PrinterResponse sendControlPipeRequest(ControlPipeRequest controlPipeRequest) {
        // Runs a caller-supplied control transfer on the mech's interface with a 64-byte buffer.
        // value first holds the raw rc; when data comes back, it is replaced by up to the first
        // four bytes read as a little-endian int.
        if (controlPipeRequest == null) throw new AssertionError();

        final int PRID = controlPipeRequest.PRID;
        final int mechN = interfaceNumber(PRID);

        PrinterResponse prnResponse = new PrinterResponse(PRID);
        if (!isOpen()) {
            log("printer not open");
            prnResponse.setError(STAT_PRINTER_NOT_OPEN, "printer not open");
            return prnResponse;
        }

        final int index = wIndex(mechN);
        byte[] buffer = new byte[64];
        int rc = controlTransfer(controlPipeRequest.requestType
                , controlPipeRequest.request
                , controlPipeRequest.value
                , index
                , buffer
                , buffer.length
                , CtrTransferTimeout
        );

        prnResponse.value = rc;
        if (rc > 0) {
            prnResponse.stringValue = controlPipeRequest.debugDescription() + "--->" + Utils.hexBufferToString(buffer, rc);
            int n = rc > 4 ? 4 : rc;
            int value4b = 0;
            // Example: reply bytes 0x34 0x12 give 0x34 | 0x12 << 8 = 0x1234.
            for(int i=0; i<n; ++i) {
                int b = (buffer[i] & 0xFF) << 8*i;
                value4b |= b;
            }
            prnResponse.value = value4b;
        }

        return prnResponse;
    }   // send control pipe request

    // if debugging, log returned buffer
    private int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The only path to UsbDeviceConnection.controlTransfer, which returns the number of bytes
        // transferred or a negative value on failure.
        int rc = connection.controlTransfer(
                requestType,
                request,
                value,
                index,
                buffer,
                length,
                timeout
        );

        if (debugLevel > 1) {
            String bufStr = "";
            if (rc > 0) bufStr = Utils.hexBufferToStringShort(buffer, 0, rc);
            log(String.format("CTR(rqType:0x%02X, rq:0x%02X, val:0x%04X, idx:0x%04X, [%d]) --> %d ",
                    requestType, request, value, index, length, rc) + bufStr);
        }
        return rc;
    }

    //---------------------------- debugging --------------------

    boolean DEBUG = false;

    /**
     * Debug trackers that let _dbgStatus report changes: the last port byte, the last sensor byte
     * and the polls since the last port change.
     */
    int lastPortStatus = 0;
    int lastSensorStatus = 0;
    int statCount = 0;
    /**
     * Start time for the elapsed seconds in _dbgStatus lines; printPage sets it when the graphics
     * phase begins.
     */
    long theTimestamp = 0;

    // log port and sensor status changes
    private void _dbgStatus(int mechN) {
        // Polls the port status and the bulk sensor status, then logs one line with elapsed
        // seconds and the poll count. The sensor byte is added only when it changed, and the port
        // byte is added every time. A port change also logs a banner and restarts the poll count.
        long uptime = System.currentTimeMillis() - theTimestamp;
        float dt = uptime / 1000.0f;
        String line = String.format("Sss_%03d(%2.2f): ", statCount, dt);
        PortStatus portStatus = getPortStatus(mechN);
        BulkDataResponse resp = inquireSensorStatusImp(mechN);
        if (portStatus == null) throw new AssertionError();
        if (portStatus.returnCode == STAT_PRINTER_NOT_OPEN) {
            log(line + "STAT_PRINTER_NOT_OPEN -- skip");
            return;
        }

        if (resp == null) {
            line = line +  "(inquireSensorStatus == null)";
        } else if (resp.responseData != null && resp.responseData.length == 8) {
            // analyze sensor status
            int sensorStat = resp.responseData[5];
            // Only an 8-byte reply is analysed, and only its byte at index 5.
            boolean changed = sensorStat != this.lastSensorStatus;
            if (changed) {
                line = line + String.format("%02X -> %02X", lastSensorStatus, sensorStat);
                // check bit 0
                if ((sensorStat & 0x01) != 0)
                    line += " *";
                lastSensorStatus = sensorStat;
            }
        }

        if (portStatus == null) {
            line = line + " (getPortStatus == null)";

        } else if (portStatus.returnCode == 0) {
            line += String.format(" [%02x]", portStatus.status);
            // A port status other than 24 is flagged with a star.
            if (portStatus.status != 24) line += "*";

            if (portStatus.status != lastPortStatus) {
                log(String.format("******* CHANGE STATUS (%02x-->%02x)[%d]", lastPortStatus, portStatus.status, statCount));
                lastPortStatus = portStatus.status;
                statCount = 0;
            }
        } else {
            line += " (getPortStatus error):" + portStatus.debugDescription();
        }

        ++statCount;
        log(line);
    }

    /**
     * Formats a message like the _dbgStatus lines, with a loop counter and the seconds since
     * inTime; 1500 ms shows as 1.50.
     */
    private void logW(int loop, long inTime, String msg) {
        long uptime = System.currentTimeMillis() - inTime;
        float dt = uptime / 1000.0f;
        String line = String.format("Sss_%03d(%2.2f): ", loop, dt);

        log(line + msg);
    }

    /**
     * All logging goes through here under the tag PrConn and is silent when debugLevel is 0 or
     * below.
     */
    private static void log(String msg) {
        if (debugLevel > 0) Log.d("PrConn", msg);
    }

}
