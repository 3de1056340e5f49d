package com.galvator.boha.usbprinterlib.printer;

import android.graphics.Bitmap;
import android.util.Log;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.PrintDocumentConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.BulkDataResponse;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Turns a bitmap into printer commands, one raster line at a time. A raster line is
 * 1B 62 n + n packed bytes (bit 7 of the first byte is the leftmost dot; a dot is printed where
 * Utils.isDot(pixel)). A line equal to the previous one is sent as RepeatLineCmd.
 * Two line buffers alternate: the current line is built in one while the other keeps the
 * previous line sent as data.
 */
public abstract class PrintEncoder {

    protected static int debugLevel = 0;

    protected InputStream inputStream;
    protected OutputStream outputStream;
    public PrintDocumentConfig printDocumentConfig;

    protected Bitmap bitmap;
    protected int width;
    protected int height;
    protected boolean isContinuous;
    protected int PRID;
    protected int repeatCount = 1;
    protected int byteWidth;
    protected int linesProcessed;

    protected final byte[] RepeatLineCmd = new byte[] { 0x1b, 0x68, 0x00, 0x01, (byte) 0xff };

    private byte[][] dataBuffers;
    private int current = 0;            // index of the buffer the next line is built in
    private boolean previousValid = false;
    private int previousLength = 0;
    private int[] rowPixels;

    public abstract PRN.PrinterType printerType();

    public abstract DeviceInfo.Kind deviceKind();

    protected abstract int getMaxWidth();       // bytes

    protected int getMaxHeight() {
        return Integer.MAX_VALUE;
    }

    // pause between a bulk request and reading its reply
    protected long getReadDelay() {
        return 0;
    }

    public abstract int startDocument(boolean shouldRestart) throws IOException;

    public abstract int endDocument() throws IOException;

    protected PrintEncoder(InputStream is, OutputStream os, PrintDocumentConfig printDocumentConfig) {
        this.inputStream = is;
        this.outputStream = os;
        setPrintDocumentConfig(printDocumentConfig);
    }

    // WS9900 gets its USB variant; the streams are the bulk pipes of the printer's interface
    public static PrintEncoder create(PRN.PrinterType type, USBInputStream in, USBOutputStream out, PrintDocumentConfig config) {
        if (type == null) return null;
        switch (type) {
            case I9000:
                return new PrintEncoderI9000(in, out, config);
            case XL9800:
                return new PrintEncoderXL9800(in, out, config);
            case WS9900:
                return new PrintEncoderWS9900usb(in, out, config);
            default:
                return null;
        }
    }

    public static void setDebugLevel(int level) {
        debugLevel = level;
    }

    public void setPrintDocumentConfig(PrintDocumentConfig printDocumentConfig) {
        this.printDocumentConfig = printDocumentConfig == null ? new PrintDocumentConfig() : printDocumentConfig;
        isContinuous = this.printDocumentConfig.isContinuous;
    }

    public void setBitmap(Bitmap bitmap, int PRID) {
        this.bitmap = bitmap;
        this.PRID = PRID;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        height = Math.min(height, getMaxHeight());
        byteWidth = Math.min((width + 7) / 8, getMaxWidth());
        dataBuffers = new byte[][] { new byte[3 + byteWidth], new byte[3 + byteWidth] };
        rowPixels = new int[width];
        current = 0;
        previousValid = false;
        linesProcessed = 0;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public int getHeight() {
        return height;
    }

    public int getPRID() {
        return PRID;
    }

    public void startPage() {
        previousValid = false;
    }

    public void enterGraphicMode() {
    }

    public int endPage() throws IOException {
        outputStream.write(0x0c);   // FF
        return 1;
    }

    public int repeatLine() throws IOException {
        outputStream.write(RepeatLineCmd);
        return RepeatLineCmd.length;
    }

    // a repeat when the line equals the previous one, else the raster line itself
    public int printLine(int y) throws IOException {
        byte[] buffer = currentBuffer();
        int len = fillLineBuffer(buffer, y, byteWidth);
        int sent;
        if (areBuffersEqual(len)) {
            sent = repeatLine();
        } else {
            outputStream.write(buffer, 0, len);
            sent = len;
            swapDataBuffer(len);
        }
        linesProcessed++;
        return sent;
    }

    protected byte[] currentBuffer() {
        return dataBuffers[current];
    }

    // writes the raster line of row y into buffer; returns its length (3 + byteWidth)
    protected int fillLineBuffer(byte[] buffer, int y, int byteWidth) {
        buffer[0] = 0x1b;
        buffer[1] = 0x62;
        buffer[2] = (byte) byteWidth;
        Arrays.fill(buffer, 3, 3 + byteWidth, (byte) 0);
        int dots = Math.min(width, byteWidth * 8);
        bitmap.getPixels(rowPixels, 0, width, 0, y, width, 1);
        for (int x = 0; x < dots; x++) {
            if (Utils.isDot(rowPixels[x])) buffer[3 + x / 8] |= (byte) (0x80 >> (x % 8));
        }
        return 3 + byteWidth;
    }

    // true when the current buffer holds the same line as the previous one sent as data
    protected boolean areBuffersEqual(int len) {
        if (!previousValid || previousLength != len) return false;
        byte[] cur = dataBuffers[current];
        byte[] prev = dataBuffers[1 - current];
        for (int i = 0; i < len; i++) {
            if (cur[i] != prev[i]) return false;
        }
        return true;
    }

    protected boolean isLineEmpty(byte[] buffer, int len) {
        for (int i = 3; i < len; i++) {
            if (buffer[i] != 0) return false;
        }
        return true;
    }

    // after an empty-line command the printer's previous line is empty: no repeat may follow
    protected void trimDataBuffer() {
        previousValid = false;
    }

    // the line just sent becomes the previous line
    protected void swapDataBuffer(int len) {
        previousLength = len;
        previousValid = true;
        current = 1 - current;
    }

    public void releaseDataBuffers() {
        dataBuffers = null;
        rowPixels = null;
        bitmap = null;
        previousValid = false;
    }

    public BulkDataResponse inquirePrinterStatus() {
        return new BulkDataResponse(PRID, PRN.PRN_ERR_NOT_IMPLEMENTED);
    }

    public PrinterStatusResponse inquireMechStatuses(int basicPRID) {
        return PrinterStatusResponse.error(PRN.PRN_ERR_NOT_IMPLEMENTED, "no mech status inquiry on " + printerType());
    }

    // writes the request, waits getReadDelay() and reads the reply (at most inSize bytes)
    public BulkDataResponse performBulkRequest(BulkDataRequest request) {
        BulkDataResponse response = new BulkDataResponse(request);
        if (inputStream == null || outputStream == null) return response.setErrorCode(PRN.STAT_CANNOT_GET_ENDPOINTS);
        try {
            outputStream.write(request.requestData);
            response.rcOut = request.requestData.length;
        } catch (IOException e) {
            return response.setErrorCode(PRN.STAT_CANNOT_WRITE);
        }
        try {
            Thread.sleep(getReadDelay());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] inBuf = new byte[Math.max(request.inSize, 0)];
        try {
            response.rcIn = inputStream.read(inBuf);
        } catch (IOException e) {
            return response.setErrorCode(PRN.STAT_CANNOT_READ);
        }
        if (response.rcIn < 0) return response.setErrorCode(PRN.STAT_CANNOT_READ);
        response.responseData = Utils.resizeBuffer(inBuf, response.rcIn);
        response.stringValue = String.format("(%02d):", response.rcIn) + Utils.hexBufferToStringShort(response.responseData);
        log2("bulk " + Utils.hexBufferToStringShort(request.requestData) + " -> " + response.stringValue);
        return response;
    }

    public String debugDescription() {
        return printerType() + " #" + PRID + " " + width + "x" + height + " (" + byteWidth + " bytes/line"
                + (isContinuous ? ", continuous" : "") + ", repeat " + repeatCount + ")";
    }

    protected static void log2(String msg) {
        if (debugLevel > 1) Log.d("PrintEncoder", msg);
    }
}
