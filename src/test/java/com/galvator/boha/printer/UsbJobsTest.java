/*
 * Tests the service in USB mode, driving it only through ServiceHarness messages. A WS9900 is
 * attached as the internal printer, and some tests add further UsbPrinterStandIn printers. Each
 * test checks both the replies and what each printer received. job() is the common path: it sends
 * a request, waits for the replies whose codes are the request code or-ed with 1, 4 and 2, checks
 * that all three carry one job number, and checks in the log that they came in that order.
 * bitmap() builds images from rows of 'X' and '.', and rows() turns a received page back into such
 * rows, so a print can be compared with its source.
 */
package com.galvator.boha.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;

import com.galvator.boha.stubs.UsbPrinterStandIn;
import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.UsbDevDescriptor;
import com.galvator.boha.usbprinterlib.common.Utils;
import com.galvator.boha.usbprinterlib.config.Configuration;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of USB mode (an internal printer is attached), through the bound service, and the rules
 * the USB jobs rest on. The printers are UsbPrinterStandIn stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest {
    /**
     * Searched for with contains() anywhere in a printer's received bytes; only the sequence
     * matters, not where it sits.
     */
    private static final byte[] REPEAT = { 0x1b, 0x68, 0x00, 0x01, (byte) 0xff };
    private static final byte[] EMPTY_LINE = { 0x1b, 0x68, 0x10, 0x02, 0x00, 0x00 };

    /**
     * Set by boot() in each test; tearDown skips destroy when a test failed before calling boot.
     */
    private ServiceHarness h;
    private UsbPrinterStandIn ws;   // the internal printer: PRID 0 right mechanism, 1 left

    // attaches the internal printer and the others, then boots; returns the others
    private List<UsbPrinterStandIn> boot(PRN.PrinterType... others) {
        // Attached before ServiceHarness.boot(), so the service finds it already present when it
        // starts.
        ws = UsbPrinterStandIn.attach(PRN.PrinterType.WS9900);
        List<UsbPrinterStandIn> attached = new ArrayList<>();
        for (PRN.PrinterType type : others) attached.add(UsbPrinterStandIn.attach(type));
        h = ServiceHarness.boot();
        return attached;
    }

    @After
    public void tearDown() {
        if (h != null) h.destroy();
    }

    private static PrinterResponse response(Message m) {
        return m.getData().getParcelable(Constants.KEY_PRINTER_RESPONSE);
    }

    // sends a job request; scheduled, started and ended come in this order with its number;
    // returns the end result
    private PrinterResponse job(int what, int arg1, int arg2, Bundle data) {
        h.send(what, arg1, arg2, data);
        // For a print (256) this waits for 257. Its arg2 is the job number, which must be
        // positive.
        int id = h.await(what | 1, 2000).arg2;
        assertTrue("job number " + id, id > 0);
        // The timeouts grow from 2 s to 5 s to 10 s because the end reply follows the actual
        // printing.
        assertEquals(id, h.await(what | 4, 5000).arg2);
        Message end = h.await(what | 2, 10000);
        assertEquals(id, end.arg2);
        // await() removes replies from the queue, but log keeps all of them, so the order is
        // checked there by the last index of each code.
        assertTrue(h.log.toString(), last(what | 1) < last(what | 4) && last(what | 4) < last(what | 2));
        return response(end);
    }

    private int last(int what) {
        // Searching from the end finds the latest entry when several jobs with the same code ran;
        // returns -1 when there is none.
        for (int i = h.log.size() - 1; i >= 0; i--) if (h.log.get(i).startsWith(what + " ")) return i;
        return -1;
    }

    private static Bundle printData(int prid, Bitmap bitmap, int copies) {
        PrintJobParcel parcel = new PrintJobParcel(prid, bitmap);
        parcel.setCopyNumber(copies);
        // Only the bundle is used; job() passes the code and PRID itself.
        return parcel.makeMessage(256).getData();
    }

    private PrinterResponse print(int prid, Bitmap bitmap, int copies) {
        return job(256, prid, 0, printData(prid, bitmap, copies));
    }

    // rows of 'X' (black) and '.' (white)
    private static Bitmap bitmap(String... rows) {
        // The width comes from the first row.
        Bitmap b = Bitmap.createBitmap(rows[0].length(), rows.length, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < rows.length; y++)
            for (int x = 0; x < rows[y].length(); x++)
                b.setPixel(x, y, rows[y].charAt(x) == 'X' ? Color.BLACK : Color.WHITE);
        return b;
    }

    private static Bitmap grey(int w, int hgt) {
        Bitmap b = Bitmap.createBitmap(w, hgt, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(128, 128, 128));     // luminance 0.5
        return b;
    }

    // the dots of a printed page as rows of 'X' / '.' (an empty-line command gives a row of '.')
    private static List<String> rows(UsbPrinterStandIn.Page page, int width) {
        List<String> rows = new ArrayList<>();
        // Each line is packed most-significant bit first: dot x is bit 0x80 >> (x % 8) of byte x /
        // 8, so x = 9 is byte 1, mask 0x40. Bytes past the line's end read as '.', so a short or
        // empty line gives a full row of '.'.
        for (byte[] line : page.lines) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < width; x++)
                sb.append(x / 8 < line.length && (line[x / 8] & (0x80 >> (x % 8))) != 0 ? 'X' : '.');
            rows.add(sb.toString());
        }
        return rows;
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }

    private ArrayList<DeviceInfo> printers() {
        // Each call sends a new 7424 request, so the list reflects attaches and detaches made
        // since.
        return h.call(7424, 0, 0, null).getData().getParcelableArrayList(Constants.KEY_PRINTERS_ARRAY);
    }

    private int prid(UsbPrinterStandIn printer) {
        // A listed printer is matched by its USB device name against DeviceInfo.host.
        for (DeviceInfo d : printers()) if (printer.device.getDeviceName().equals(d.host)) return d.getPRID();
        fail("not listed: " + printer.device.getDeviceName());
        return -1;
    }

    private int replies(int what) {
        int n = 0;
        // Counts from the log, so replies that await() already took are still counted.
        for (String s : h.log) if (s.startsWith(what + " ")) n++;
        return n;
    }

    private float setContrast(float value) {
        Bundle b = new Bundle();
        b.putFloat(Constants.KEY_FLOAT_VALUE, value);
        // Returns the value the service sends back, which can differ from the one sent.
        return h.call(7936, 0, 0, b).getData().getFloat(Constants.KEY_FLOAT_VALUE);
    }

    @Test
    public void listsPrintersAndDescriptors() {
        UsbPrinterStandIn xl = boot(PRN.PrinterType.XL9800).get(0);
        assertEquals(2, printers().size());
        assertEquals(0, prid(ws));          // the internal printer
        assertEquals(2, prid(xl));          // the next free even PRID

        // The 2560 reply gives the descriptor count in arg2 and the descriptors in the bundle.
        // Exactly one of them must be internal, with pid 0x9900 and two mechanisms.
        Message m = h.call(2560, 0, 0, null);
        assertEquals(2, m.arg2);
        List<UsbDevDescriptor> descriptors = m.getData().getParcelableArrayList(Constants.KEY_PRINTERS_ARRAY);
        int internal = 0;
        for (UsbDevDescriptor d : descriptors) {
            if (d.isInternalDevice()) {
                internal++;
                assertEquals(0x9900, d.pid);
                assertEquals(2, d.mechCount);
            }
        }
        assertEquals(1, internal);
    }

    @Test
    public void printsBitmapWithEachPrinterTypesEncoder() {
        List<UsbPrinterStandIn> others = boot(PRN.PrinterType.XL9800, PRN.PrinterType.I9000);
        UsbPrinterStandIn xl = others.get(0), i9 = others.get(1);
        // Rows 1 and 2 are equal and row 3 is empty, which is what the checks on the received
        // bytes below rely on.
        String[] label = { "XXXX....XX", "XXXX....XX", "..........", "XXXX....XX", "X.X.X.X.X." };
        Bitmap b = bitmap(label);

        assertTrue(print(1, b, 2).success);                 // internal, left mechanism
        assertTrue(print(prid(xl) + 1, b, 2).success);      // second interface of the XL9800
        assertTrue(print(prid(i9), b, 1).success);

        // Each entry gives the printer, the mechanism index the document must carry and the page
        // count, which equals the copies asked for. The XL9800 gets mechanism 1 because it was
        // printed to at prid(xl) + 1.
        Object[][] expected = { { ws, 1, 2 }, { xl, 1, 2 }, { i9, 0, 1 } };
        for (Object[] e : expected) {
            UsbPrinterStandIn p = (UsbPrinterStandIn) e[0];
            List<UsbPrinterStandIn.Document> docs = p.documents();
            assertEquals(p.type + " documents", 1, docs.size());
            assertEquals(e[1], docs.get(0).mech);
            assertEquals(p.type + " copies", e[2], docs.get(0).pages.size());
            for (UsbPrinterStandIn.Page page : docs.get(0).pages) assertEquals(Arrays.asList(label), rows(page, 10));
        }
        assertTrue(docs(ws).ended && docs(i9).ended);
        // WS9900 sends an equal line as a repeat and an empty one as the empty-line command
        assertTrue(contains(ws.received(0), REPEAT) && contains(ws.received(0), EMPTY_LINE));
        assertTrue(contains(xl.received(1), REPEAT) && !contains(xl.received(1), EMPTY_LINE));
        assertTrue(contains(i9.received(0), new byte[] { 0x1b, 0x43, 0x00, 0x07 }));  // default slip length 7"
    }

    private static UsbPrinterStandIn.Document docs(UsbPrinterStandIn p) {
        return p.documents().get(0);
    }

    @Test
    public void printsPrinterFile() {
        boot();
        byte[] file = { 0x1b, 0x2a, 0x0d, 0x00, 0x00, 0x1b, 0x62, 0x01, (byte) 0xA5, 0x0c, 0x0c };
        Bundle data = new Bundle();
        data.putByteArray(Constants.KEY_PRINT_PARAMETERS, file);
        data.putInt(Constants.KEY_COPY_NUMBER, 2);
        // 3072 sends the given bytes as they are, once per copy.
        assertTrue(job(3072, 0, 0, data).success);

        byte[] twice = Arrays.copyOf(file, 2 * file.length);
        System.arraycopy(file, 0, twice, file.length, file.length);
        // Two copies must arrive as the file twice, back to back, counted as 2 documents and 2
        // pages.
        assertTrue(Arrays.equals(twice, ws.received(0)));
        assertEquals(2, ws.documents().size());
        assertEquals(2, ws.pageCount(0));
    }

    @Test
    public void firmwareVersionAndControlPipeRequests() {
        boot();
        PrinterResponse fw = job(1280, 0, 0, null);     // vendor request 0xC1/6/0x4300
        // The first reply character goes in the lowest byte of value.
        assertEquals('S' | 'I' << 8 | ' ' << 16 | '1' << 24, fw.value);     // first 4 reply bytes
        assertEquals(fw.value, job(1280, 1, 0, null).value);   // the left mech: the same interface

        Bundle portStatus = new Bundle();
        // The three ints go into KEY_REQUEST_PARAMETERS in this order.
        portStatus.putIntArray(Constants.KEY_REQUEST_PARAMETERS, new int[] { 0xA1, 1, 0 });
        // 1792 goes through the job queue, so job() sees all three replies.
        assertEquals(UsbPrinterStandIn.STATUS_READY, job(1792, 0, 0, portStatus).value);   // queued

        ws.setOutOfPaper(0, true);
        // 2048 is answered at once with a single reply, so call() is used here, and the paper
        // state set just before must already show.
        Message now = h.call(2048, 0, 0, portStatus);                                        // immediate
        assertEquals(UsbPrinterStandIn.STATUS_PAPER_OUT, response(now).value);
    }

    @Test
    public void bulkDataRequest() {
        boot();
        Bundle data = new Bundle();
        data.putByteArray(Constants.KEY_REQUEST_PARAMETERS, new byte[] { 0x05, 0x22 });
        data.putInt(Constants.KEY_DATA_SIZE, 64);
        PrinterResponse r = job(4864, 1, 0, data);  // the left mech shares the WS9900's interface
        assertTrue(r.success);
        // value counts the bytes read back: 3 more than the firmware string's length.
        assertEquals(3 + UsbPrinterStandIn.FIRMWARE.length(), r.value);    // bytes read back
        assertTrue(r.stringValue, r.stringValue.startsWith("(10):"));

        data.putByteArray(Constants.KEY_REQUEST_PARAMETERS, new byte[] { 0x05, 0x77 });  // no answer
        // When the printer sends nothing back, the job ends with STAT_CANNOT_READ instead of a
        // value.
        assertEquals(PRN.STAT_CANNOT_READ, job(4864, 0, 0, data).errorCode);
        // One entry per request, in order: 0x22 from the first request, then 0x77.
        assertEquals(Arrays.asList(0x22, 0x77), ws.inquiries());
    }

    @Test
    public void portStatusOfOneAndAllPrinters() {
        boot();
        // 1024 asks for one printer's port status; 6656 below asks for all mechanisms at once.
        assertEquals(UsbPrinterStandIn.STATUS_READY, job(1024, 0, 0, null).value);

        ws.setOutOfPaper(1, true);
        PrinterStatusResponse all = job(6656, 0, 0, null).printerStatusResponse;
        assertEquals(2, all.getMechStatuses().size());
        assertTrue(all.getMechStatus(0).isReady());
        assertFalse(all.getMechStatus(1).isReady());
        assertEquals(UsbPrinterStandIn.STATUS_PAPER_OUT, all.getMechStatus(1).status);
    }

    @Test
    public void statusUpdatesOnChange() {
        boot();
        // 7680 starts the updates, and each update arrives as 7682.
        h.send(7680, 0, 0, null);
        PrinterResponse first = response(h.await(7682, 4000));
        assertTrue(first.printerStatusResponse.getMechStatus(0).isReady());
        h.pause(1500);                      // polled again, unchanged: no update
        assertEquals(1, replies(7682));

        ws.setOutOfPaper(0, true);
        // Emptying the paper alone is enough to bring a new update, with no further request sent.
        PrinterResponse changed = response(h.await(7682, 4000));
        assertFalse(changed.printerStatusResponse.getMechStatus(0).isReady());

        // a poll whose end reaches the main thread after the service stopped the updates
        int polled = ws.inquiries().size();
        long end = System.currentTimeMillis() + 3000;
        while (ws.inquiries().size() == polled && System.currentTimeMillis() < end) Thread.yield();
        h.destroy();
        h.pause(200);
        assertEquals(2, replies(7682));     // the first and the changed one
    }

    @Test
    public void cancelCancelAllAndInterrupt() {
        boot();
        Bundle label = printData(0, bitmap("XX"), 1);
        h.send(4096, 0, 10000, null);               // a debug job waits 10 s on the worker
        // Once 4100 arrives the debug job is running, so the prints sent next stay queued behind
        // it.
        h.await(4100, 2000);
        h.send(256, 0, 0, label);
        int p1 = h.await(257, 2000).arg2;
        h.send(256, 0, 0, label);
        h.await(257, 2000);

        // 512 cancels the job number given in arg2; the reply's arg2 is that number, or -1 when no
        // such job exists.
        assertEquals(p1, h.call(512, 0, p1, null).arg2);        // queued job cancelled
        assertEquals(-1, h.call(512, 0, 999, null).arg2);       // no such job
        h.send(2816, 0, 0, null);                               // printer 0: the debug job and p2
        // Cancelling the running debug job ends it with STAT_CANCELLED in its 4098 reply.
        assertEquals(PRN.STAT_CANCELLED, response(h.await(4098, 2000)).errorCode);

        h.send(4096, 0, 10000, null);
        h.await(4100, 2000);
        h.send(256, 0, 0, label);
        h.await(257, 2000);
        // 768 answers with arg2 -1 here and also ends the running debug job as cancelled.
        assertEquals(-1, h.call(768, 0, 0, null).arg2);
        assertEquals(PRN.STAT_CANCELLED, response(h.await(4098, 2000)).errorCode);

        h.pause(300);
        // 260 is the print-started reply; none of the queued prints may have reached it.
        assertEquals(0, replies(260));                          // no print job ever started
        assertTrue(ws.documents().isEmpty());
    }

    @Test
    public void softReset() {
        boot();
        // The 1536 result comes as 1538 with error code 0, and the printer must have counted
        // exactly one reset.
        h.send(1536, 0, 0, null);
        PrinterResponse r = response(h.await(1538, 2000));
        assertEquals(0, r.errorCode);
        assertEquals(1, ws.softResetCount());
    }

    @Test
    public void printerPropertiesAndSystemInfo() {
        boot();
        // arg1 1 asks for the left mechanism's properties.
        PrinterProperties props = h.call(6144, 1, 0, null).getData().getParcelable(Constants.KEY_PRINT_PARAMETERS);
        assertEquals(300, props.dpiH);
        assertEquals(864, props.tphW);
        assertTrue(h.call(6144, 6, 0, null).getData().isEmpty());     // no printer 6

        // the handler holds the service weakly: once it is collected, the reply has no data
        ((WeakReference<?>) ReflectionHelpers.getField(h.service().msgHandler, "weakServiceRef")).clear();
        assertTrue(h.call(6912, 0, 0, null).getData().isEmpty());
    }

    @Test
    public void contrastKeptAcrossRestarts() {
        boot();
        assertEquals(1.0f, setContrast(1.5f), 0);       // clamped
        assertEquals(0.3f, setContrast(0.3f), 1e-6);
        h.destroy();
        h = ServiceHarness.boot();                      // a new process: the default contrast first
        // resetProcessState set Constants.DefaultContrast before this boot, yet the value read
        // afterwards must be the 0.3 set before destroy.
        assertEquals(0.3f, Utils.getContrast(), 1e-6);
    }

    @Test
    public void reloadSettingsAndDebugLevel() throws IOException {
        boot();
        // The settings file goes where Configuration reads it, and 5632 makes the service read it
        // again. The reply echoes arg1 3 and arg2 4.
        try (FileWriter w = new FileWriter(new File(h.app.getFilesDir(), Configuration.FILE_NAME))) {
            w.write("dithering=true\n");
        }
        Message reloaded = h.call(5632, 3, 4, null);
        assertEquals(3, reloaded.arg1);
        assertEquals(4, reloaded.arg2);

        assertTrue(print(0, grey(16, 8), 1).success);   // grey is darker than the threshold 0.6
        int dots = 0;
        for (String row : rows(ws.documents().get(0).pages.get(0), 16)) dots += row.replace(".", "").length();
        // With dithering on, the grey area must print some but not all dots: of 16 × 8 = 128, more
        // than 16 and fewer than 112.
        assertTrue("dithered dots " + dots, dots > 16 && dots < 16 * 8 - 16);

        // The 8192 reply echoes the level 2 in arg1.
        assertEquals(2, h.call(8192, 2, 0, null).arg1);
    }

    @Test
    public void debugJobs() {
        boot();
        PrinterResponse one = job(4096, 0, 0, null);
        assertTrue(one.stringValue, one.success);
        // The debug reply text must contain the device id, printer id and firmware id, in any
        // order.
        for (String s : new String[] { "deviceId: MFG:Stand-in;", "printerId: WS9900-SI", "fwId: " + UsbPrinterStandIn.FIRMWARE })
            assertTrue(one.stringValue, one.stringValue.contains(s));
        // The debug job makes exactly these four inquiries, in this order.
        assertEquals(Arrays.asList(0x14, 0x16, 0x15, 0x22), ws.inquiries());
        ws.firmware = "WS9900 FW 2.01.003";     // more than the 20 bytes read hold: 17 characters
        String fw = job(4096, 0, 0, null).stringValue;
        // Only 17 characters are kept, so "WS9900 FW 2.01.00" is followed directly by a newline.
        assertTrue(fw, fw.contains("fwId: WS9900 FW 2.01.00\n"));

        PrinterResponse all = job(4352, 0x01, 0, null);        // mask bit 0: the internal printer
        assertTrue(all.stringValue, all.stringValue.startsWith("#00 deviceId: MFG:Stand-in;"));
        // Mask 0x04 selects bit 2, and no printer listed there gives this text.
        assertTrue(job(4352, 0x04, 0, null).stringValue.startsWith("no listed printer"));
    }

    @Test
    public void unknownCommandAndNotImplemented() {
        boot();
        // An unknown code (0x2100) is answered with 7168. Its error code is -46, and value holds
        // the unknown code.
        h.send(0x2100, 5, 0, null);
        PrinterResponse unknown = response(h.await(7168, 2000));
        assertEquals(-46, unknown.errorCode);
        assertEquals(0x2100, unknown.value);
        h.send(4608, 0, 0, null);
        // 4608 ends on 4610 with error code -7.
        assertEquals(-7, response(h.await(4610, 2000)).errorCode);
    }

    @Test
    public void attachDetachAndPermissionAnswers() {
        boot();
        UsbPrinterStandIn i9 = UsbPrinterStandIn.attach(PRN.PrinterType.I9000, false, true);
        // The pause lets the attach reach the service before prid() asks for the list.
        h.pause(20);
        int prid = prid(i9);
        assertEquals(2, prid);
        // Until the permission question is answered, status requests for the new printer fail with
        // STAT_NO_USB_PERMISSION.
        assertEquals(PRN.STAT_NO_USB_PERMISSION, job(1024, prid, 0, null).errorCode);

        assertTrue(i9.answerPermission(false));
        h.pause(20);
        String toast = ShadowToast.getTextOfLatestToast();
        // A refusal shows a toast containing "refused" and the device ids in brackets.
        assertTrue(toast, toast.contains("refused") && toast.contains("[0613:9000]"));

        assertTrue(i9.answerPermission(true));
        h.pause(20);
        assertEquals(UsbPrinterStandIn.STATUS_READY, job(1024, prid, 0, null).value);

        i9.detach(true);
        h.pause(20);
        // After the detach only the internal printer is listed.
        assertEquals(1, printers().size());

        UsbPrinterStandIn xl = UsbPrinterStandIn.attach(PRN.PrinterType.XL9800, true, true);
        xl.busyInterface = 1;       // another driver holds its second interface
        h.pause(20);
        assertEquals(-11, job(1024, prid(xl), 0, null).errorCode);      // cannot claim
    }

    @Test
    public void outOfPaperReschedulesUntilPaperIsBack() {
        boot();
        ws.setOutOfPaper(0, true);
        h.send(256, 0, 0, printData(0, bitmap("XX..", "..XX"), 2));
        int id = h.await(257, 2000).arg2;
        // Out of paper, the job is not failed for good. The 259 reply carries its job id, success
        // false and canRecover true, and nothing is printed.
        PrinterResponse waiting = response(h.await(259, 5000));
        assertEquals(id, waiting.jobId);
        assertTrue(!waiting.success && waiting.canRecover);
        assertTrue(ws.documents().isEmpty());

        ws.setOutOfPaper(0, false);
        // Once paper is back, the same job finishes by itself with success and both copies.
        PrinterResponse done = response(h.await(258, 5000));
        assertTrue(done.success);
        assertEquals(id, done.jobId);
        assertEquals(2, ws.pageCount(0));
    }

    @Test
    public void cancelWhilePrintingStopsAndResetsThePrinter() {
        boot();
        // 50 copies of a 64 × 100 black image keep the printer busy long enough to cancel mid-way;
        // the loop waits, while still delivering replies, until the first page has arrived.
        Bitmap black = Bitmap.createBitmap(64, 100, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        h.send(256, 0, 0, printData(0, black, 50));
        int id = h.await(257, 2000).arg2;
        long end = System.currentTimeMillis() + 5000;
        while (ws.pageCount(0) == 0 && System.currentTimeMillis() < end) h.pause(10);

        // Cancelling a running print ends it on 258 with STAT_CANCELLED and canRecover false. The
        // document is left unended with only part of the 50 pages, and the printer gets one soft
        // reset.
        assertEquals(id, h.call(512, 0, id, null).arg2);
        PrinterResponse r = response(h.await(258, 5000));
        assertEquals(PRN.STAT_CANCELLED, r.errorCode);
        assertFalse(r.canRecover);
        assertTrue(ws.pageCount(0) > 0 && ws.pageCount(0) < 50);
        assertFalse(docs(ws).ended);
        assertEquals(1, ws.softResetCount());
    }

    @Test
    public void contrastIsTheThresholdForDots() {
        boot();
        setContrast(0.3f);
        assertTrue(print(0, grey(8, 1), 1).success);
        setContrast(0.9f);
        assertTrue(print(0, grey(8, 1), 1).success);
        List<UsbPrinterStandIn.Document> docs = ws.documents();
        // The grey image has luminance 0.5. With contrast 0.3 it prints no dots, and with 0.9 it
        // prints all eight, so a pixel becomes a dot when its luminance is below the contrast.
        assertEquals(Arrays.asList("........"), rows(docs.get(0).pages.get(0), 8));
        assertEquals(Arrays.asList("XXXXXXXX"), rows(docs.get(1).pages.get(0), 8));
    }
}
