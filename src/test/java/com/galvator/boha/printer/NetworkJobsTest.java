/*
 * Robolectric tests that drive the print service through ServiceHarness with numeric request codes
 * and check its replies against NetworkPrinter instances announced through dnssd. Each test
 * creates printers with printer(), starts the service with boot() and waits for the reply codes
 * with h.await or uses h.call for synchronous requests. tearDown destroys a live harness, closes
 * every printer and resets the ServiceRegistry, so no announcement carries into the next test.
 * Print tests check both the reply messages and the documents the printer received.
 */
package com.galvator.boha.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;

import com.galvator.boha.stubs.NetworkPrinter;
import com.galvator.boha.usbprinterlib.common.Constants;
import com.galvator.boha.usbprinterlib.common.NetPrinterStatus;
import com.galvator.boha.usbprinterlib.common.PRN;
import com.galvator.boha.usbprinterlib.common.PrintJobParcel;
import com.galvator.boha.usbprinterlib.common.PrinterProperties;
import com.galvator.boha.usbprinterlib.common.PrinterResponse;
import com.galvator.boha.usbprinterlib.common.WirelessConfig;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;
import com.galvator.boha.usbprinterlib.printerInfo.DeviceInfo;
import com.galvator.boha.usbprinterlib.printerInfo.SystemInfo;
import com.galvator.boha.usbprinterlib.status.PrinterMechStatus;
import com.galvator.boha.usbprinterlib.status.PrinterStatusResponse;
import com.github.druk.dnssd.ServiceRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Network mode (no internal USB printer), with network printer stand-ins found through
 * the dnssd stand-in. The first printer found gets id 8 (mechs 8 right, 9 left), the next one 12.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    /**
     * Every printer is kept here, including ones whose reference the test drops, so tearDown can
     * close all of them.
     */
    private final List<NetworkPrinter> printers = new ArrayList<>();
    private ServiceHarness h;

    @After
    public void tearDown() throws Exception {
        // Skips destroy when the controller's msgHandler is already null, as after a test's own
        // h.destroy() without a new boot.
        if (h != null && h.controller.get().msgHandler != null)
            h.destroy();
        for (NetworkPrinter p : printers)
            p.close();
        // Clears the registered services so the next test starts with none announced.
        ServiceRegistry.reset();
    }

    private NetworkPrinter printer(String name) throws Exception {
        NetworkPrinter p = new NetworkPrinter(name).start();
        printers.add(p);
        return p;
    }

    /** Boots the service and lets discovery resolve the announced printers. */
    private ServiceHarness boot() {
        h = ServiceHarness.boot();
        // The 100 ms pause gives discovery time to resolve the printers, which the listing and
        // print requests depend on.
        h.pause(100);
        return h;
    }

    private static PrinterResponse response(Message m) {
        PrinterResponse r = m.getData().getParcelable(Constants.KEY_PRINTER_RESPONSE);
        assertNotNull("no PrinterResponse in " + m.what, r);
        return r;
    }

    private static ArrayList<DeviceInfo> list(ServiceHarness h) {
        // Request 7424 returns the device list under KEY_PRINTERS_ARRAY.
        ArrayList<DeviceInfo> all = h.call(7424, 0, 0, null).getData().getParcelableArrayList(Constants.KEY_PRINTERS_ARRAY);
        assertNotNull(all);
        return all;
    }

    /** 24 x 5: rows 0 and 1 have dots 0..9, row 2 none, row 3 dot 23, row 4 none (21 dots). */
    private static Bitmap label() {
        Bitmap b = Bitmap.createBitmap(24, 5, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // Each 24-dot row packs into 3 bytes with the leftmost dot in the high bit; doc.lines and
        // the byte checks in the print test depend on this layout.
        for (int x = 0; x < 10; x++) {
            b.setPixel(x, 0, Color.BLACK);
            b.setPixel(x, 1, Color.BLACK);
        }
        b.setPixel(23, 3, Color.BLACK);
        return b;
    }

    /** Sends a print request; returns the job number of the scheduled reply (257). */
    private int print(int PRID, int copies) {
        PrintJobParcel parcel = new PrintJobParcel(PRID, label());
        parcel.setCopyNumber(copies);
        h.send(256, PRID, 0, parcel.makeMessage(256).getData());
        // 257 is the reply that the job was scheduled; its arg2 carries the job number.
        Message scheduled = h.await(257, 5000);
        assertTrue(scheduled.arg2 > 0);
        return scheduled.arg2;
    }

    private int count(String what) {
        int n = 0;
        for (String s : h.log)
            if (s.startsWith(what + " "))
                n++;
        return n;
    }

    // The wireless settings are kept in preferences; in Predefined mode the configured address is
    // reached without discovery, also after a restart.
    @Test
    public void wirelessSettingsAreKeptAndPredefinedAddressIsUsed() throws Exception {
        NetworkPrinter p = printer("BOHA! Counter");
        // Unannounced, the printer can be reached only by the address configured below, not
        // through discovery.
        p.unannounce();
        p.setFirmwareVersion("FW 2.07");
        boot();
        // On a first boot with no saved settings, request 12544 reports Auto mode.
        assertEquals(IWirelessConfig.Mode.Auto, WirelessConfig.fromMessage(h.call(12544, 0, 0, null)).getMode());

        Bundle cfg = new WirelessConfig(IWirelessConfig.Mode.Predefined, 0, "127.0.0.1", p.getPort()).createBundle();
        // Request 12288 saves the config and replies with what was saved.
        WirelessConfig saved = WirelessConfig.fromMessage(h.call(12288, 0, 0, cfg));
        assertEquals(IWirelessConfig.Mode.Predefined, saved.getMode());
        assertEquals(p.getPort(), saved.getPort());

        // Firmware request 1280 to id 0, the configured printer's right mech, answered with 1282.
        h.send(1280, 0, 0, null);
        assertEquals("FW 2.07", response(h.await(1282, 5000)).stringValue);
        h.destroy();

        // The second boot reads the same preferences, so the Predefined printer is listed at ids 0
        // and 1 and id 1 reaches it too.
        boot();
        WirelessConfig kept = WirelessConfig.fromMessage(h.call(12544, 0, 0, null));
        assertEquals("127.0.0.1", kept.getAddress());
        ArrayList<DeviceInfo> all = list(h);
        assertEquals(1, all.size());
        assertTrue(all.get(0).containsPRID(0) && all.get(0).containsPRID(1));
        h.send(1280, 1, 0, null);
        assertEquals("FW 2.07", response(h.await(1282, 5000)).stringValue);
    }

    // Found printers are listed (others' services are not); ids stay with names across
    // restarts; printers found later and lost are followed.
    @Test
    public void discoveredPrintersAreListedWithIdsKeptAcrossRestarts() throws Exception {
        NetworkPrinter a = printer("BOHA! A");
        NetworkPrinter b = printer("BOHA! B");
        // A service with a name unlike the other two is not listed, so the list holds 2 devices.
        printer("Office laser");
        boot();
        ArrayList<DeviceInfo> all = list(h);
        assertEquals(2, all.size());
        // The list order is not fixed, so the devices are picked by name.
        DeviceInfo first = all.get(0).name.equals("BOHA! A") ? all.get(0) : all.get(1);
        DeviceInfo second = first == all.get(0) ? all.get(1) : all.get(0);
        assertEquals("127.0.0.1", first.host);     // its resolve gave "boha-a.local.": the address record's
        assertEquals(DeviceInfo.Kind.Wireless, first.kind);
        assertEquals(8, first.getPRID());
        assertTrue(first.containsPRID(9));
        assertEquals(12, second.getPRID());
        h.destroy();

        // With A gone, B still gets 12, so ids follow names, not the order in which printers are
        // found.
        a.unannounce();
        boot();
        all = list(h);
        assertEquals(1, all.size());
        assertEquals("BOHA! B", all.get(0).name);
        assertEquals(12, all.get(0).getPRID());

        // The changes come while the service runs; after 100 ms, A is back at id 8 and B is gone.
        a.announce();
        b.unannounce();
        h.pause(100);
        all = list(h);
        assertEquals(1, all.size());
        assertEquals("BOHA! A", all.get(0).name);
        assertEquals(8, all.get(0).getPRID());
    }

    // A bitmap printed on the left mech of printer 8, twice.
    @Test
    public void printsBitmapOnTheChosenMechWithCopies() throws Exception {
        NetworkPrinter p = printer("BOHA! Label");
        boot();
        // Id 9 is the left mech of printer 8, so the document arrives with mech 1.
        int job = print(9, 2);
        Message ended = h.await(258, 5000);
        assertEquals(job, ended.arg2);
        // On the 258 end message, arg1 carries the id that was printed to and arg2 the job number.
        assertEquals(9, ended.arg1);
        PrinterResponse r = response(ended);
        assertTrue(r.success);
        assertEquals(PRN.STAT_SUCCESS, r.errorCode);
        assertEquals(job, r.jobId);

        assertTrue(p.waitForDocuments(1, 2000));
        NetworkPrinter.Document doc = p.getDocuments().get(0);
        assertEquals(1, doc.mech);
        assertEquals(2, doc.copies);
        // All 5 rows arrive, including the blank rows 2 and 4.
        assertEquals(5, doc.lines.size());
        assertEquals(21, doc.dotCount());
        // Row 1: dots 0..7 give 0xFF and dots 8 and 9 give 0xC0; row 3: dot 23 is the lowest bit
        // of byte 2, giving 0x01.
        assertEquals((byte) 0xFF, doc.lines.get(1)[0]);
        assertEquals((byte) 0xC0, doc.lines.get(1)[1]);
        assertEquals((byte) 0x01, doc.lines.get(3)[2]);
        assertEquals(0, p.getUnknownBytes());
    }

    // Status of both mechs (1024, 6656) and the firmware version (1280) from the printer.
    @Test
    public void statusAndFirmwareVersionComeFromThePrinter() throws Exception {
        NetworkPrinter p = printer("BOHA! Label");
        p.setFirmwareVersion("NET 1.2");
        printer("BOHA! Beta").setFirmwareVersion("NET 0.9");   // id 12, first by name
        boot();
        for (int what : new int[]{1024, 6656}) {
            h.send(what, 8, 0, null);
            // The reply codes are the request code OR 1 (scheduled) and OR 2 (result), for example
            // 1024 gives 1025 and 1026, and 6656 gives 6657 and 6658.
            assertTrue(h.await(what | 1, 5000).arg2 > 0);
            PrinterStatusResponse st = response(h.await(what | 2, 5000)).printerStatusResponse;
            assertTrue(st.isSuccess());
            assertEquals(2, st.getMechStatuses().size());
            assertTrue(st.getMechStatus(8).isReady());
            assertEquals(0x18, st.getMechStatus(9).status);
        }
        // One status inquiry per request, and only printer 8 was asked.
        assertEquals(2, p.getStatusInquiries());

        h.send(1280, 8, 0, null);
        PrinterResponse fw = response(h.await(1282, 5000));
        assertEquals(PRN.STAT_SUCCESS, fw.errorCode);
        assertEquals("NET 1.2", fw.stringValue);
    }

    // 7680 polls the printer and sends 7682 when its status changes, not when it stays.
    @Test
    public void statusUpdatesAreSentWhenTheStatusChanges() throws Exception {
        NetworkPrinter p = printer("BOHA! Label");
        boot();
        // 7680 starts polling; the first 7682 carries the starting state.
        h.send(7680, 8, 0, null);
        PrinterStatusResponse st = response(h.await(7682, 5000)).printerStatusResponse;
        assertTrue(st.getMechStatus(8).isReady());

        // Paper out changes the status, so a second 7682 follows, and both mechs show it.
        p.setPaperOut(true);
        st = response(h.await(7682, 5000)).printerStatusResponse;
        assertEquals(0x38, st.getMechStatus(8).status);
        assertFalse(st.getMechStatus(9).isReady());

        // Three seconds with no change add no 7682, so there are 2 in all.
        h.pause(3000);
        assertEquals(2, count("7682"));
    }

    // 512 cancels one waiting job, 768 all; each ends with STAT_CANCELLED and prints nothing.
    @Test
    public void cancelOneAndAllJobs() throws Exception {
        NetworkPrinter p = printer("BOHA! Label");
        // Out of paper, the jobs go to the paused set and come back every second without printing.
        p.setPaperOut(true); // jobs wait, rescheduled
        boot();
        int job1 = print(8, 1);
        int job2 = print(8, 1);
        int job3 = print(9, 1);
        // At least one job has been paused by now, so the cancels below find the jobs waiting.
        h.await(259, 5000);

        Message cancel = h.call(512, 0, job1, null);
        assertEquals(-4, cancel.arg1);
        assertEquals(job1, cancel.arg2);
        Message ended = h.await(258, 5000);
        assertEquals(job1, ended.arg2);
        assertEquals(PRN.STAT_CANCELLED, response(ended).errorCode);
        // An unknown job number, 999, gets arg2 -1.
        assertEquals(-1, h.call(512, 0, 999, null).arg2);

        assertEquals(-1, h.call(768, 0, 0, null).arg2);
        // The two jobs end in no fixed order, so their numbers are compared as a sum.
        int a = h.await(258, 5000).arg2, b = h.await(258, 5000).arg2;
        assertEquals(job2 + job3, a + b);

        p.setPaperOut(false);
        // 1.5 s is longer than the 1 s reschedule delay, so a job that escaped cancelling would
        // have printed by now.
        h.pause(1500);
        assertTrue(p.getDocuments().isEmpty());
        // Exactly one 258 per job, so none ended twice.
        assertEquals(3, count("258"));
    }

    // 5888 gives the six status bytes; STAT_OFFLINE once the printer cannot be reached.
    @Test
    public void printerStateGivesTheRawStatusBytes() throws Exception {
        NetworkPrinter p = printer("BOHA! Label");
        boot();
        // 5888 is answered synchronously; getStatusByte picks one of the six bytes by the mech
        // constant.
        NetPrinterStatus state = NetPrinterStatus.fromMessage(h.call(5888, 8, 0, null));
        assertTrue(state.isSuccess());
        assertEquals(0x18, state.getStatusByte(PRN.Device.PRID_INTERNAL_RIGHT));
        assertEquals(0x18, state.getStatusByte(PRN.Device.PRID_INTERNAL_LEFT));

        p.setPaperOut(true);
        state = NetPrinterStatus.fromMessage(h.call(5888, 8, 0, null));
        assertEquals(0x38, state.getStatusByte(PRN.Device.PRID_INTERNAL_LEFT));

        // After the printer becomes unreachable, the result is not a success and its description
        // names STAT_OFFLINE.
        p.setReachable(false);
        state = NetPrinterStatus.fromMessage(h.call(5888, 8, 0, null));
        assertFalse(state.isSuccess());
        assertTrue(state.debugDescription().contains("STAT_OFFLINE"));
    }

    // The other requests in network mode.
    @Test
    public void otherRequestsInNetworkMode() throws Exception {
        printer("BOHA! Label");
        boot();
        // Id 9 leads to printer 8, so properties come back; id 4 leads to no printer, and the
        // bundle is empty.
        PrinterProperties pp = h.call(6144, 9, 0, null).getData().getParcelable(Constants.KEY_PRINT_PARAMETERS);
        assertEquals(300, pp.dpiH);
        assertEquals(864, pp.tphW);
        assertTrue(h.call(6144, 4, 0, null).getData().isEmpty()); // no printer with id 4

        // The USB printer list (2560) is empty in network mode.
        Message usb = h.call(2560, 0, 0, null);
        assertEquals(0, usb.arg2);
        assertTrue(usb.getData().getParcelableArrayList(Constants.KEY_PRINTERS_ARRAY).isEmpty());

        Bundle contrast = new Bundle();
        contrast.putFloat(Constants.KEY_FLOAT_VALUE, 0.4f);
        // Requests 7936, 8192 and 5632 return the given value, and 6912 reports the Wireless
        // operation mode.
        assertEquals(0.4f, h.call(7936, 0, 0, contrast).getData().getFloat(Constants.KEY_FLOAT_VALUE), 1e-6);
        assertEquals(3, h.call(8192, 3, 0, null).arg1);
        assertEquals(7, h.call(5632, 7, 0, null).arg1);
        assertEquals(SystemInfo.OperMode.Wireless, SystemInfo.fromMessage(h.call(6912, 0, 0, null)).operationMode);

        h.send(4864, 0, 0, null); // a USB bulk request: not a network command
        // The unknown command comes back as 7168 with error -46 and the request code as its value.
        PrinterResponse unknown = response(h.await(7168, 5000));
        assertEquals(-46, unknown.errorCode);
        assertEquals(4864, unknown.value);
    }

    // A printer that cannot be reached ends print and status jobs as offline.
    @Test
    public void unreachablePrinterEndsJobsOffline() throws Exception {
        NetworkPrinter p = printer("BOHA! Label");
        boot();
        // The printer stays listed but cannot be connected to, so the job reaches runJob's connect
        // and ends offline.
        p.setReachable(false);
        int job = print(8, 1);
        Message ended = h.await(258, 5000);
        assertEquals(job, ended.arg2);
        assertEquals(PRN.STAT_OFFLINE, response(ended).errorCode);

        h.send(1024, 9, 0, null);
        // A status job for id 9 ends offline and marks both of the printer's mechs Offline.
        PrinterStatusResponse st = response(h.await(1026, 5000)).printerStatusResponse;
        assertEquals(PRN.STAT_OFFLINE, st.errorCode);
        assertEquals(PrinterMechStatus.State.Offline, st.getMechStatus(9).state);
        assertEquals(PrinterMechStatus.State.Offline, st.getMechStatus(8).state);
        assertTrue(p.getDocuments().isEmpty());
    }

    // Out of paper: the print job is reported paused (259) and tried again until paper is back.
    @Test
    public void paperOutPrintIsRescheduledUntilPaperIsBack() throws Exception {
        NetworkPrinter p = printer("BOHA! Label");
        p.setPaperOut(true);
        boot();
        int job = print(8, 1);
        // The pause message (259) carries the id and the job number and has isPaused set.
        Message paused = h.await(259, 5000);
        assertEquals(job, paused.arg2);
        assertEquals(8, paused.arg1);
        assertTrue(response(paused).isPaused);
        // A second 259 shows the job was tried again after the delay.
        h.await(259, 5000); // tried again, still no paper
        assertTrue(p.getDocuments().isEmpty());

        p.setPaperOut(false);
        Message ended = h.await(258, 5000);
        assertEquals(job, ended.arg2);
        assertEquals(PRN.STAT_SUCCESS, response(ended).errorCode);
        assertTrue(p.waitForDocuments(1, 2000));
        // Printed to id 8, the even id of the pair, so the document arrives with mech 0.
        assertEquals(0, p.getDocuments().get(0).mech);
    }
}
