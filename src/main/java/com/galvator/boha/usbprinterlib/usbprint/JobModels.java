package com.galvator.boha.usbprinterlib.usbprint;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;

/**
 * What the USB print jobs print: a bitmap (Print) or a ready printer file (PrnFile).
 */
public class JobModels {

    /**
     * A bitmap to print copyNumber times. Keeps a log of the run; a failed run sets the copies
     * still to print and marks the job rescheduled, so the next run restarts the document.
     */
    public static class Print implements Protocols.LogCancellable {
        public final int PRID;
        public final Bitmap bitmap;
        private final PrintDocumentConfig printDocumentConfig;
        private volatile int copyNumber;
        private volatile boolean isRescheduled = false;
        private volatile boolean cancelled = false;
        private boolean consoleOutput = false;
        private final StringBuilder logText = new StringBuilder();
        private long markedTime = 0;

        public Print(int PRID, Bitmap bitmap, int copyNumber, PrintDocumentConfig printDocumentConfig) {
            this.PRID = PRID;
            this.bitmap = bitmap;
            this.copyNumber = copyNumber;
            this.printDocumentConfig = printDocumentConfig == null ? new PrintDocumentConfig() : printDocumentConfig;
        }

        public PrintDocumentConfig getPrintDocumentConfig() {
            return printDocumentConfig;
        }

        public int getCopyNumber() {
            return copyNumber;
        }

        // the copies still to print; the next run starts the document anew
        public void rescheduleCopyNumber(int copies) {
            copyNumber = copies;
            isRescheduled = true;
        }

        public boolean getIsRescheduled() {
            return isRescheduled;
        }

        public void resetRescheduled() {
            isRescheduled = false;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        public void enableConsoleOutput(boolean enable) {
            consoleOutput = enable;
        }

        @Override
        public synchronized void log(String text) {
            logText.append(text).append('\n');
            if (consoleOutput) Log.d("PrintJob", text);
        }

        public synchronized String logString() {
            return logText.toString();
        }

        // each run starts with an empty log
        public synchronized void resetLog() {
            logText.setLength(0);
        }

        public synchronized void markTime() {
            markedTime = System.currentTimeMillis();
        }

        // appends the time since markTime (one page)
        public void appendDelta() {
            long delta;
            synchronized (this) {
                delta = System.currentTimeMillis() - markedTime;
            }
            log("[page time " + delta + " ms]");
        }
    }

    /**
     * A printer file sent as it is, copyNumber times.
     */
    public static class PrnFile {
        public final int PRID;
        public final int copyNumber;
        public final byte[] buffer;
        private volatile boolean cancelled = false;

        public PrnFile(int PRID, int copyNumber, byte[] buffer) {
            this.PRID = PRID;
            this.copyNumber = copyNumber;
            this.buffer = buffer;
        }

        // PRID from arg1, copies and file bytes from the bundle
        public static PrnFile fromMessage(Message msg) {
            Bundle data = msg.getData();
            int copies = data == null ? 1 : data.getInt(Constants.KEY_COPY_NUMBER, 1);
            byte[] buffer = data == null ? null : data.getByteArray(Constants.KEY_PRINT_PARAMETERS);
            return new PrnFile(msg.arg1 & 0x0F, copies, buffer);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
