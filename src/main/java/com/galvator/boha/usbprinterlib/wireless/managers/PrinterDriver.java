/*
 * Encodes a bitmap into the printer's byte stream on the given output, using a new encoder with a
 * default document config on each call: start the document, print each row, then end it. The sum
 * of the values returned by those steps is returned, or -1 if any step throws. release frees the
 * buffers of the encoder from the last call.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.graphics.Bitmap;
import android.util.Log;

import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;
import com.galvator.boha.usbprinterlib.printer.PrintEncoderWS9900;

import java.io.OutputStream;

public class PrinterDriver implements IPrinterDriver {
    PrintEncoderWS9900 printEncoder;

    @Override
    public int streamBitmap(int PRID, Bitmap bitmap, int count, OutputStream os) {
        if (bitmap == null) throw new AssertionError();
        if (os == null) throw new AssertionError();

        final PrintDocumentConfig docConfig = new PrintDocumentConfig();

        printEncoder = new PrintEncoderWS9900(null, os,  docConfig);

        printEncoder.setBitmap(bitmap, PRID);
        printEncoder.setRepeatCount(count);

        int written = 0;
        try {
            written += printEncoder.startDocument(false);
            // The row count comes from the encoder after setBitmap, not from the bitmap directly.
            for (int iy = 0; iy < printEncoder.getHeight(); iy++) {
                written += printEncoder.printLine(iy);
            }
            written += printEncoder.endDocument();
        } catch (Exception e) {
            log("streamBitmap error: " + e.getLocalizedMessage());
            // Bytes already sent before the exception stay written to the stream; only the
            // returned count is replaced by -1.
            written = -1;
        }
        return written;
    }

    @Override
    public void release() {
        if (printEncoder != null) {
            printEncoder.releaseDataBuffers();
            printEncoder = null;
        }
    }

    private static void log(String msg) {
        Log.d("PrinterDriver", msg);
    }
}
