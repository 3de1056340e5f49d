/*
 * Streams a bitmap through the printer driver's streamBitmap to the printer PRID names, with
 * copies passed along. No reply is read after sending. createPrinterResponse turns the error code
 * and the byte count from the last send into the result handed back.
 */
package com.galvator.boha.usbprinterlib.wireless.job;

import android.graphics.Bitmap;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints a bitmap copies times on the mech of PRID (even: right, odd: left) through the printer
 * driver. The printer's status is checked first; when it is not ready the job is tried again later.
 */
public class PrintJobBitmap extends PrintJobAbstract {
    private final int PRID;
    private final Bitmap bitmap;
    private final int copies;
    private int bytesWritten = 0;

    public PrintJobBitmap(int PRID, Bitmap bitmap, int copies) {
        this.PRID = PRID;
        this.bitmap = bitmap;
        this.copies = copies;
        // Makes the inherited getEndpointId return PRID instead of -1.
        endpointId = PRID;
    }

    @Override
    public int getPRID() {
        return PRID;
    }

    @Override
    public int getRepeatCount() {
        return copies;
    }

    @Override
    public boolean shouldCheckStatus() {
        return true;
    }

    @Override
    public boolean shouldRescheduleAfterError() {
        return true;
    }

    @Override
    public int streamData(IPrinterDriver printerDriver, OutputStream os) throws IOException {
        // The check comes before the try, so a null bitmap never reaches the driver and release is
        // not called.
        if (bitmap == null) {
            setErrorCode(PRN.STAT_WRONG_ARGUMENT);
            return -1;
        }
        try {
            bytesWritten = printerDriver.streamBitmap(PRID, bitmap, copies, os);
            os.flush();
        } finally {
            // Releases the driver even when streamBitmap or flush throws.
            printerDriver.release();
        }
        // A negative count means the write failed; if the job was cancelled meanwhile, the cancel
        // is reported instead.
        if (bytesWritten < 0)
            setErrorCode(isCancelled() ? PRN.STAT_CANCELLED : PRN.STAT_CANNOT_WRITE);
        return bytesWritten;
    }

    @Override
    public int readStream(IPrinterDriver printerDriver, InputStream is) {
        return 0;
    }

    @Override
    public boolean shouldReadResponse() {
        return false;
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the count so a retried run does not report the bytes of an earlier try.
        bytesWritten = 0;
    }

    @Override
    public PrinterResponse createPrinterResponse() {
        // A non-negative error code counts as success.
        final PrinterResponse response = new PrinterResponse(PRID, errorCode >= 0, errorCode);
        if (errorCode != PRN.STAT_SUCCESS)
            response.errorString = PRN.StatusToString(errorCode);
        // Bytes from the last streamData: 0 after a reset or before any send, negative after a
        // failed write.
        response.value = bytesWritten;
        response.jobId = jobId;
        response.setJobExitCode(jobExitCode);
        return response;
    }

    @Override
    public String debugDescription() {
        String s = getClass().getSimpleName() + String.format(" #%02x: $", PRID & 0xFFFF) + jobId
                + " x" + copies;
        if (bitmap != null)
            s += " " + bitmap.getWidth() + "x" + bitmap.getHeight();
        if (errorCode != 0)
            s += " err:" + errorCode;
        return s;
    }
}
