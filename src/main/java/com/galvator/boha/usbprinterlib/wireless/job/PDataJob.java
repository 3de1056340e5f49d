package com.galvator.boha.usbprinterlib.wireless.job;

import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.interfaces_private.IPrinterDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A request/reply job: sends what getOutData gives, reads one reply into incomeData and lets the
 * subclass parse it.
 */
public abstract class PDataJob extends PrintJobAbstract {
    protected byte[] incomeData = null;
    protected int readBytesCount = 0;

    protected abstract byte[] getOutData(IPrinterDriver printerDriver);

    /** Reads incomeData / readBytesCount; sets the error code when the reply is wrong. */
    protected abstract void parseIncomeData();

    @Override
    public int streamData(IPrinterDriver printerDriver, OutputStream os) throws IOException {
        byte[] outData = getOutData(printerDriver);
        os.write(outData);
        os.flush();
        return outData.length;
    }

    /** One read of up to 256 bytes, as the replies are short. */
    @Override
    public int readStream(IPrinterDriver printerDriver, InputStream is) throws Exception {
        byte[] buf = new byte[256];
        readBytesCount = is.read(buf);
        incomeData = readBytesCount > 0 ? Utils.resizeBuffer(buf, readBytesCount) : null;
        parseIncomeData();
        return readBytesCount;
    }

    /** Unless an endpoint is set, the request goes to the printer its PRID names, as other jobs do. */
    @Override
    public int getEndpointId() {
        return endpointId < 0 ? getPRID() : endpointId;
    }

    @Override
    public boolean shouldReadResponse() {
        return true;
    }

    @Override
    public void reset() {
        super.reset();
        incomeData = null;
        readBytesCount = 0;
    }

    @Override
    public String debugDescription() {
        String s = getClass().getSimpleName() + String.format(" #%02x: $", getPRID() & 0xFFFF) + jobId;
        if (incomeData != null)
            s += "[" + Utils.hexBufferToStringShort(incomeData) + "]";
        if (errorCode != 0)
            s += " err:" + errorCode;
        return s;
    }
}
