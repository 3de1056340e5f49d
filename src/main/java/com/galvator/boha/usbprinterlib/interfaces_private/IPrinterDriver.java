package com.galvator.boha.usbprinterlib.interfaces_private;

import android.graphics.Bitmap;

import java.io.OutputStream;

/**
 * Turns a bitmap into the printer's raster document on a stream (network printers).
 */
public interface IPrinterDriver {
    /**
     * Writes the document for the mech of PRID, to be printed count times.
     * @return the number of bytes written, or -1 on error
     */
    int streamBitmap(int PRID, Bitmap bitmap, int count, OutputStream os);

    /** Frees what the last document held. */
    void release();
}
