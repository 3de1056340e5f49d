/*
 * Wraps each USB printer operation as an IExecutable job that the executor runs against a
 * USBPrinterManager. A shared base keeps the PRID, the configuration, the completion callback and
 * a cancel flag. Each subclass's run hands its request or model to one manager call and returns
 * that PrinterResponse. Two debug jobs first wait, waking early on cancel, and then run five
 * identity and status inquiries on one or several printers, building one text line per inquiry.
 * Only the raster print job allows rescheduling.
 */
package com.galvator.boha.usbprinterlib.usbprint;

import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.interfaces_private.IConfiguration;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.privateData.BulkDataRequest;
import com.galvator.boha.usbprinterlib.privateData.ControlPipeRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The USB jobs: each one runs one USBPrinterManager operation on the executor's worker thread.
 */
public class PpJobs {

    abstract static class Job implements IExecutable {
        protected final int PRID;
        protected final IConfiguration configuration;
        /**
         * Both fields are volatile, so a value set on one thread is seen on another without
         * locking.
         */
        private volatile IExecutorCompletion completion;
        private volatile boolean cancelled = false;

        Job(int PRID, IConfiguration configuration) {
            this.PRID = PRID;
            this.configuration = configuration;
        }

        @Override
        public void setJobResultCallback(IExecutorCompletion completion) {
            this.completion = completion;
        }

        @Override
        public IExecutorCompletion getJobResultCallback() {
            return completion;
        }

        @Override
        public int getPRID() {
            return PRID;
        }

        @Override
        public synchronized void cancel() {
            cancelled = true;
            notifyAll();    // wakes a waiting debug job
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean canReschedule() {
            // By default a failed job is reported as it is and not run again.
            return false;
        }
    }

    public static class PrintRasterJob extends Job {
        private final JobModels.Print print;

        public PrintRasterJob(JobModels.Print print, IConfiguration configuration) {
            super(print.PRID, configuration);
            this.print = print;
        }

        @Override
        public PrinterResponse run(USBPrinterManager manager) {
            // Clears the log of any earlier run, since the executor may run this same job again.
            print.resetLog();
            return manager.print(print);
        }

        @Override
        public void cancel() {
            // Sets both flags, so the model handed to manager.print also reports itself cancelled.
            super.cancel();
            print.cancel();
        }

        // a failed print that can recover is tried again with the copies still to print
        @Override
        public boolean canReschedule() {
            return true;
        }
    }

    public static class PrintPrnFileJob extends Job {
        private final JobModels.PrnFile prnFile;

        public PrintPrnFileJob(IConfiguration configuration, JobModels.PrnFile prnFile) {
            super(prnFile.PRID, configuration);
            this.prnFile = prnFile;
        }

        @Override
        public PrinterResponse run(USBPrinterManager manager) {
            // A message without file bytes gives a null buffer. It is answered with
            // STAT_WRONG_ARGUMENT and the device is never touched.
            if (prnFile.buffer == null) {
                PrinterResponse response = new PrinterResponse(PRID);
                response.setError(PRN.STAT_WRONG_ARGUMENT, "no printer file data");
                return response;
            }
            return manager.printPrnFileBuffer(prnFile);
        }

        @Override
        public void cancel() {
            // Marks the PrnFile passed to the manager as cancelled too.
            super.cancel();
            prnFile.cancel();
        }
    }

    public static class ControlPipeJob extends Job {
        private final ControlPipeRequest request;

        public ControlPipeJob(IConfiguration configuration, ControlPipeRequest request) {
            super(request.PRID, configuration);
            this.request = request;
        }

        @Override
        public PrinterResponse run(USBPrinterManager manager) {
            return manager.sendControlPipeRequest(request);
        }
    }

    public static class BulkDataJob extends Job {
        private final BulkDataRequest request;

        public BulkDataJob(IConfiguration configuration, BulkDataRequest request) {
            super(request.PRID, configuration);
            this.request = request;
        }

        @Override
        public PrinterResponse run(USBPrinterManager manager) {
            return manager.sendBulkDataRequest(request);
        }
    }

    public static class GetPortStatusJob extends Job {
        public GetPortStatusJob(int PRID, IConfiguration configuration) {
            super(PRID, configuration);
        }

        @Override
        public PrinterResponse run(USBPrinterManager manager) {
            return manager.getPortStatus(PRID);
        }
    }

    // the statuses of all mechanisms of all listed printers
    public static class GetPortStatusAllJob extends Job {
        private final int mask;

        public GetPortStatusAllJob(int mask, IConfiguration configuration) {
            // PRID_ALL_PRINTERS because the job spans printers; the mask is passed to the manager
            // unchanged.
            super(PRN.Device.PRID_ALL_PRINTERS, configuration);
            this.mask = mask;
        }

        @Override
        public PrinterResponse run(USBPrinterManager manager) {
            return manager.getMechStatusAll(mask);
        }
    }

    /**
     * Waits delay ms, then runs the inquiries no other message reaches on one printer.
     */
    public static class DebugJob1 extends Job {
        private final int delay;

        public DebugJob1(int PRID, IConfiguration configuration, int delay) {
            super(PRID, configuration);
            this.delay = delay;
        }

        @Override
        public PrinterResponse run(USBPrinterManager manager) {
            PrinterResponse response = new PrinterResponse(PRID);
            // A cancel during the wait returns the cancelled response before any device access.
            if (!pause(this, delay, response)) return response;
            response.stringValue = inquireAll(manager, PRID, response, "");
            return response;
        }
    }

    /**
     * Waits delay ms, then runs the DebugJob1 inquiries on every listed printer of the mask.
     */
    public static class DebugJob2 extends Job {
        private final int mask;
        private final int delay;

        public DebugJob2(int mask, IConfiguration configuration, int delay) {
            super(PRN.Device.PRID_ALL_PRINTERS, configuration);
            this.mask = mask;
            this.delay = delay;
        }

        @Override
        public PrinterResponse run(USBPrinterManager manager) {
            PrinterResponse response = new PrinterResponse(PRID);
            if (!pause(this, delay, response)) return response;
            StringBuilder sb = new StringBuilder();
            List<DeviceInfo> printers = manager.listAllPrinters();
            // A null printer list is treated as empty, which leads to the "no listed printer" text
            // below.
            for (DeviceInfo printer : printers == null ? new ArrayList<DeviceInfo>() : printers) {
                int prid = printer.getPRID();
                // Mask bit n stands for PRID n: a listed printer is inquired when the bit of its
                // (device) PRID is set, e.g. 0x01 = the internal printer, 0x04 = PRID 2, -1 = all.
                if (prid < 0 || prid > 31 || ((mask >> prid) & 1) == 0) continue;
                // Each printer's lines carry its PRID as a prefix, such as "#02 deviceId: ...".
                // All printers share one response, so the first failure across all of them sets
                // its error.
                sb.append(inquireAll(manager, prid, response, String.format("#%02x ", prid)));
            }
            // Empty text means no listed printer passed the mask. Mask 0x02 with only PRID 0
            // listed ends here.
            if (sb.length() == 0) sb.append("no listed printer in mask ").append(Integer.toHexString(mask));
            response.stringValue = sb.toString();
            return response;
        }
    }

    // waits delay ms; false (and a cancelled response) when cancelled meanwhile
    private static boolean pause(Job job, int delay, PrinterResponse response) {
        // An absolute end time lets each wait cover only the time left after an early or spurious
        // wakeup. A zero or negative delay skips waiting.
        final long end = System.currentTimeMillis() + delay;
        synchronized (job) {
            long left;
            while (!job.isCancelled() && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    // wait releases the job's monitor, so cancel can take it and call notifyAll.
                    job.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt becomes a cancel, which ends the loop and makes pause report
                    // cancelled.
                    job.cancel();
                }
            }
        }
        if (job.isCancelled()) {
            response.setError(PRN.STAT_CANCELLED, "cancelled");
            return false;
        }
        return true;
    }

    // runs the five inquiries; one line per result, the first failure's code goes to response
    private static String inquireAll(USBPrinterManager manager, int PRID, PrinterResponse response, String prefix) {
        // The order of these names must match the switch cases below; index 4 goes to the default
        // branch, inquireFWID.
        final String[] names = { "deviceId", "printerStatus", "allPrinterStatus", "printerId", "fwId" };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            PrinterResponse r;
            try {
                switch (i) {
                    case 0: r = manager.requestDeviceId(PRID); break;
                    case 1: r = manager.inquirePrinterStatus(PRID); break;
                    case 2: r = manager.inquireAllPrinterStatus(PRID); break;
                    case 3: r = manager.inquirePrinterId(PRID); break;
                    default: r = manager.inquireFWID(PRID); break;
                }
            } catch (Throwable ex) {    // one failing inquiry must not hide the others
                // A thrown exception becomes an internal-error result, so the loop goes on to the
                // next inquiry.
                r = new PrinterResponse(PRID);
                r.setError(PRN.STAT_INTERNAL_ERROR, ex.toString());
            }
            String line = prefix + names[i] + ": ";
            // A null result is reported like a failure, with STAT_INTERNAL_ERROR as its code.
            if (r != null && r.success) {
                line += r.stringValue;
            } else {
                int code = r == null ? PRN.STAT_INTERNAL_ERROR : r.errorCode;
                line += "error " + code + (r == null || r.errorString == null ? "" : " " + r.errorString);
                // Only the first failure reaches the response, and its text is the whole failing
                // line, such as "#02 fwId: error <code> <text>". Later failures still add their
                // lines but leave the code and text alone.
                if (response.success) {
                    response.setError(code, line);
                    response.success = false;
                }
            }
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
