/*
 * Stand-in for the real USB printer hardware: it replaces a label printer of vendor 0x0613
 * (products 0x9000 / 0x9800 / 0x9900) plugged into the device. It plays the system side too:
 * it builds the UsbDevice, lists it in Robolectric's ShadowUsbManager (with or without
 * permission), sends the attach/detach broadcasts and the user's permission answer.
 * ShadowUsbPrinterConnection routes the connection's transfers here; the answers come from the
 * state below (paper per mechanism) and what is printed is recorded.
 */
package com.galvator.boha.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.galvator.boha.usbprinterlib.common.PRN;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One stand-in USB printer. Interfaces: I9000 one, XL9800 two (interface n = mechanism n),
 * WS9900 one (the internal two-mechanism device; 05 64 / 05 65 select the right / left
 * mechanism for the data that follows). Interface n has bulk OUT 0x01+n and bulk IN 0x81+n.
 * What it records: documents (a start command opens one: 1B 2A 0D 00 00, 1B 52 73, I9000 1B 43,
 * XL9800 1B 4E), their pages (closed by FF or I9000 1B 0B when lines are pending) and the raster
 * lines of each page (1B 62 n data; a repeat 1B 68 00 01 FF copies the previous line, an empty
 * line 1B 68 10 02 00 00 is recorded as a zero-length line). An FF with no pending line ends a
 * WS9900 document, 1B 64 an I9000 one; XL9800 documents are never marked ended.
 */
public final class UsbPrinterStandIn {

    public static final int STATUS_READY = 0x18;        // selected, no error
    public static final int STATUS_PAPER_OUT = 0x38;    // selected, no error, paper empty
    public static final String FIRMWARE = "SI 1.00";

    // UsbHub's private permission action: its PendingIntent is found by this intent
    static final String ACTION_USB_PERMISSION = "transact.boha.printer.USB_PERMISSION";

    private static final Map<String, UsbPrinterStandIn> registry = new LinkedHashMap<>();
    private static int counter = 0;

    /** A printed page: its raster lines, top to bottom. */
    public static final class Page {
        public final List<byte[]> lines;

        Page(List<byte[]> lines) {
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
        }
    }

    /** A document received on one mechanism. */
    public static final class Document {
        public final int mech;
        public final List<Page> pages = new ArrayList<>();
        public boolean ended = false;

        Document(int mech) {
            this.mech = mech;
        }
    }

    // parser state of one interface
    private static final class Channel {
        final int index;
        byte[] tail = new byte[0];
        Document doc;
        final List<byte[]> pending = new ArrayList<>();
        byte[] lastLine;
        final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Channel(int index) {
            this.index = index;
        }
    }

    public final PRN.PrinterType type;
    public final UsbDevice device;
    public final String serial;
    public final int mechCount;
    /** The firmware version it reports (FIRMWARE unless a test sets another). */
    public String firmware = FIRMWARE;
    /** An interface that another driver holds, so it cannot be claimed (-1: none). */
    public volatile int busyInterface = -1;
    private final Channel[] channels;
    private final boolean[] paperOut;
    private final List<Document> documents = new ArrayList<>();
    private final List<Integer> inquiries = new ArrayList<>();
    private int softResets = 0;
    private int selectedMech = 0;   // WS9900
    private int queryMarker = 0;

    private UsbPrinterStandIn(PRN.PrinterType type, int number) {
        this.type = type;
        this.serial = String.format("SI%04d", number);
        this.mechCount = type == PRN.PrinterType.I9000 ? 1 : 2;
        int interfaces = type == PRN.PrinterType.XL9800 ? 2 : 1;
        channels = new Channel[interfaces];
        paperOut = new boolean[mechCount];
        Parcelable[] ifaces = new Parcelable[interfaces];
        for (int i = 0; i < interfaces; i++) {
            channels[i] = new Channel(i);
            UsbInterface iface = new UsbInterface(i, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
            iface.setEndpoints(new Parcelable[] {
                    new UsbEndpoint(0x01 + i, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    new UsbEndpoint(0x81 + i, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
            ifaces[i] = iface;
        }
        UsbConfiguration cfg = new UsbConfiguration(1, "default", 0x80, 50);
        cfg.setInterfaces(ifaces);
        int pid = type == PRN.PrinterType.I9000 ? PRN.Device.DEVICE_PID_ITHACA9000
                : type == PRN.PrinterType.XL9800 ? PRN.Device.DEVICE_PID_XL9800 : PRN.Device.DEVICE_PID_WS9900;
        final String sn = serial;
        device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", number), PRN.Device.DEVICE_VID, pid,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Stand-in", type + " stand-in", "1.00",
                new UsbConfiguration[] { cfg }, sn, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return sn;
                    }
                });
    }

    // ------------------------------------------------------------------ the system side

    /** Attaches a ready printer with permission, as if present at boot (no broadcast). */
    public static UsbPrinterStandIn attach(PRN.PrinterType type) {
        return attach(type, true, false);
    }

    /**
     * Lists a new printer of this type in the UsbManager, with or without permission; with
     * broadcast, sends ACTION_USB_DEVICE_ATTACHED (the service then asks for permission; answer
     * with answerPermission). Idle the main looper to deliver the broadcast.
     */
    public static UsbPrinterStandIn attach(PRN.PrinterType type, boolean permitted, boolean broadcast) {
        UsbPrinterStandIn printer;
        synchronized (UsbPrinterStandIn.class) {
            printer = new UsbPrinterStandIn(type, ++counter);
            registry.put(printer.device.getDeviceName(), printer);
        }
        shadowUsbManager().addOrUpdateUsbDevice(printer.device, permitted);
        if (broadcast) {
            context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, printer.device));
        }
        return printer;
    }

    /** Unplugs the printer; with broadcast, sends ACTION_USB_DEVICE_DETACHED. */
    public void detach(boolean broadcast) {
        shadowUsbManager().removeUsbDevice(device);
        if (broadcast) {
            context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, device));
        }
    }

    /**
     * Plays the user's answer to the service's permission request: grants (or not) and sends the
     * service's PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. False when the
     * service registered no such PendingIntent.
     */
    public boolean answerPermission(boolean granted) {
        Context cx = context();
        PendingIntent pi = PendingIntent.getBroadcast(cx, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(cx.getPackageName()),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pi == null) return false;
        setPermitted(granted);
        try {
            pi.send(cx, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
        return true;
    }

    /** Grants or revokes the app's permission for this printer. */
    public void setPermitted(boolean permitted) {
        shadowUsbManager().addOrUpdateUsbDevice(device, permitted);
    }

    /** The stand-in behind a device, or null. */
    public static synchronized UsbPrinterStandIn find(UsbDevice device) {
        return device == null ? null : registry.get(device.getDeviceName());
    }

    /** The stand-ins the UsbManager currently lists, in the order they were attached. */
    public static List<UsbPrinterStandIn> all() {
        Map<String, UsbDevice> listed = usbManager().getDeviceList();
        List<UsbPrinterStandIn> result = new ArrayList<>();
        synchronized (UsbPrinterStandIn.class) {
            for (UsbPrinterStandIn p : registry.values()) {
                if (listed.containsKey(p.device.getDeviceName())) result.add(p);
            }
        }
        return result;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static UsbManager usbManager() {
        return (UsbManager) context().getSystemService(Context.USB_SERVICE);
    }

    private static org.robolectric.shadows.ShadowUsbManager shadowUsbManager() {
        return Shadows.shadowOf(usbManager());
    }

    // ------------------------------------------------------------------ printer state

    public synchronized void setOutOfPaper(int mech, boolean out) {
        paperOut[mech] = out;
    }

    /** Paper in (ready) or out on every mechanism. */
    public synchronized void setOutOfPaper(boolean out) {
        Arrays.fill(paperOut, out);
    }

    public synchronized int status(int mech) {
        return paperOut[mech] ? STATUS_PAPER_OUT : STATUS_READY;
    }

    // ------------------------------------------------------------------ what it received

    public synchronized List<Document> documents() {
        return new ArrayList<>(documents);
    }

    /** Pages printed on a mechanism, over all documents. */
    public synchronized int pageCount(int mech) {
        int n = 0;
        for (Document d : documents) {
            if (d.mech == mech) n += d.pages.size();
        }
        return n;
    }

    /** The second bytes of the 05 xx inquiries received, in order. */
    public synchronized List<Integer> inquiries() {
        return new ArrayList<>(inquiries);
    }

    public synchronized int softResetCount() {
        return softResets;
    }

    /** One line per document, then the inquiries and soft resets, for a person to read. */
    public synchronized String summary() {
        StringBuilder sb = new StringBuilder(type + " " + serial + " (" + device.getDeviceName() + ")\n");
        for (Document d : documents) {
            sb.append("  document on mech ").append(d.mech).append(d.ended ? "" : " (not ended)").append(":");
            for (Page p : d.pages) {
                int dots = 0;
                for (byte[] line : p.lines) for (byte b : line) dots += Integer.bitCount(b & 0xFF);
                sb.append(" page of ").append(p.lines.size()).append(" lines, ").append(dots).append(" dots;");
            }
            sb.append('\n');
        }
        sb.append("  inquiries:");
        for (int cmd : inquiries) sb.append(String.format(" 05 %02X", cmd));
        return sb.append("\n  soft resets: ").append(softResets).toString();
    }

    /** Every byte received on an interface's bulk OUT endpoint. */
    public synchronized byte[] received(int iface) {
        return channels[iface].received.toByteArray();
    }

    // ------------------------------------------------------------------ transfers (from the shadow)

    String deviceId() {
        return "MFG:Stand-in;CMD:RASTER;MDL:" + type + ";CLS:PRINTER;SN:" + serial + ";";
    }

    synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        int iface = index >> 8;
        if (iface >= channels.length) return -1;    // no such interface: stall
        if (requestType == 0xA1 && request == 0) {  // GET_DEVICE_ID: big-endian length (incl. itself) + id
            byte[] id = deviceId().getBytes(StandardCharsets.US_ASCII);
            byte[] reply = new byte[id.length + 2];
            reply[0] = (byte) (reply.length >> 8);
            reply[1] = (byte) reply.length;
            System.arraycopy(id, 0, reply, 2, id.length);
            return copy(reply, buffer, offset, length);
        }
        if (requestType == 0xA1 && request == 1) {  // GET_PORT_STATUS of the interface's mechanism
            return copy(new byte[] { (byte) status(Math.min(iface, mechCount - 1)) }, buffer, offset, length);
        }
        if (requestType == 0x21 && request == 2) {  // SOFT_RESET: unprinted data and replies dropped
            softResets++;
            Channel ch = channels[iface];
            ch.tail = new byte[0];
            ch.pending.clear();
            ch.replies.clear();
            return 0;
        }
        if (requestType == 0xC1 && request == 6 && value == 0x4300) {  // vendor: firmware version
            return copy(firmware.getBytes(StandardCharsets.US_ASCII), buffer, offset, length);
        }
        return -1;
    }

    // bulk OUT: parsed and recorded; bulk IN: the next queued reply
    synchronized int bulkTransfer(int address, byte[] buffer, int offset, int length) {
        int iface = (address & 0x0F) - 1;
        if (iface < 0 || iface >= channels.length) return -1;
        Channel ch = channels[iface];
        if ((address & 0x80) != 0) {
            byte[] reply = ch.replies.poll();
            return reply == null ? -1 : copy(reply, buffer, offset, length);   // nothing to read: timeout
        }
        ch.received.write(buffer, offset, length);
        byte[] data = new byte[ch.tail.length + length];
        System.arraycopy(ch.tail, 0, data, 0, ch.tail.length);
        System.arraycopy(buffer, offset, data, ch.tail.length, length);
        int p = 0;
        while (p < data.length) {
            int n = commandLength(data, p);
            if (n == 0) break;      // incomplete: wait for the next transfer
            execute(ch, data, p, n);
            p += n;
        }
        ch.tail = Arrays.copyOfRange(data, p, data.length);
        return length;
    }

    private static int copy(byte[] reply, byte[] buffer, int offset, int length) {
        int n = Math.min(reply.length, length);
        System.arraycopy(reply, 0, buffer, offset, n);
        return n;
    }

    // length of the command at p, 0 when it is not complete yet
    private int commandLength(byte[] d, int p) {
        int left = d.length - p;
        if (d[p] == 0x05) return left >= 2 ? 2 : 0;
        if (d[p] != 0x1b) return 1;
        if (left >= 2 && d[p + 1] == '@') return 2;
        if (left < 3) return 0;
        int n;
        switch (d[p + 1]) {
            case 'b': n = 3 + (d[p + 2] & 0xFF); break;
            case 'h': n = d[p + 2] == 0x10 ? 6 : 5; break;
            case 'C': n = type == PRN.PrinterType.I9000 ? 4 : 6; break;
            case 'X': n = 4; break;
            case '*': n = 5; break;
            default: n = 3; break;      // R s, e n, d n, 0B n, N n
        }
        return left >= n ? n : 0;
    }

    private void execute(Channel ch, byte[] d, int p, int n) {
        switch (d[p]) {
            case 0x05: inquiry(ch, d[p + 1] & 0xFF); return;
            case 0x0c: formFeed(ch); return;
            case 0x18: ch.pending.clear(); return;     // CAN
            case 0x1b: break;
            default: return;
        }
        switch (d[p + 1]) {
            case 'b': line(ch, Arrays.copyOfRange(d, p + 3, p + n)); break;
            case 'h':
                if (d[p + 2] == 0x10) line(ch, new byte[0]);
                else if (ch.lastLine != null) line(ch, ch.lastLine.clone());
                break;
            case 'C':
                if (type != PRN.PrinterType.I9000) {    // ESC C qh ql 05 pid
                    queryMarker = d[p + 3] & 0xFF;
                    selectedMech = d[p + 5] & 1;
                }
                startDocument(ch);
                break;
            case 'R': case '*': case 'N': startDocument(ch); break;
            case 0x0b: endPage(ch); break;
            case 'd': endPage(ch); endDocument(ch); break;
            case '@': ch.pending.clear(); break;
            default: break;
        }
    }

    private int mechOf(Channel ch) {
        return type == PRN.PrinterType.WS9900 ? selectedMech : ch.index;
    }

    private void startDocument(Channel ch) {
        if (ch.doc != null && ch.doc.pages.isEmpty() && ch.pending.isEmpty() && ch.doc.mech == mechOf(ch)) return;
        ch.pending.clear();
        ch.doc = new Document(mechOf(ch));
        documents.add(ch.doc);
    }

    private void endDocument(Channel ch) {
        if (ch.doc != null) ch.doc.ended = true;
        ch.doc = null;
    }

    private void line(Channel ch, byte[] line) {
        if (ch.doc == null) startDocument(ch);
        ch.pending.add(line);
        ch.lastLine = line;
    }

    private void endPage(Channel ch) {
        if (ch.pending.isEmpty()) return;
        if (ch.doc == null) startDocument(ch);
        ch.doc.pages.add(new Page(ch.pending));
        ch.pending.clear();
    }

    private void formFeed(Channel ch) {
        if (!ch.pending.isEmpty()) endPage(ch);
        else if (type == PRN.PrinterType.WS9900) endDocument(ch);
    }

    // queues the reply of an 05 xx inquiry for the next bulk IN of the interface
    private void inquiry(Channel ch, int cmd) {
        inquiries.add(cmd);
        byte[] reply;
        switch (cmd) {
            case 0x14:  // 06 14 2F + right(status, buffer, top of form) + left(same) + query marker
                reply = new byte[] { 6, 0x14, 0x2F, (byte) status(0), 0, 1,
                        (byte) (mechCount > 1 ? status(1) : 0xA0), 0, (byte) (mechCount > 1 ? 1 : 0),
                        (byte) queryMarker };
                break;
            case 0x15:  // 06 15 n + printer id
                reply = text(new byte[] { 6, 0x15, 0 }, type + "-" + serial, 0);
                break;
            case 0x16:  // 06 16 2D + status 0, status 1, paper-out bits (bit n = mech n), 0, 0
                reply = new byte[] { 6, 0x16, 0x2D, (byte) status(0), (byte) (mechCount > 1 ? status(1) : 0xA0),
                        (byte) ((paperOut[0] ? 1 : 0) | (mechCount > 1 && paperOut[1] ? 2 : 0)), 0, 0 };
                break;
            case 0x0F:  // 06 0F 29 + status
                reply = new byte[] { 6, 0x0F, 0x29, (byte) status(0) };
                break;
            case 0x22:  // 06 22 (28 + n) + firmware version
                reply = text(new byte[] { 6, 0x22, 0 }, firmware, 0x28);
                break;
            case 0x64: case 0x65:   // WS9900 mechanism select: 06 6x + its status
                if (type != PRN.PrinterType.WS9900) return;
                selectedMech = cmd - 0x64;
                reply = new byte[] { 6, (byte) cmd, (byte) status(selectedMech) };
                break;
            default:
                return;
        }
        ch.replies.add(reply);
    }

    private static byte[] text(byte[] head, String text, int lengthBase) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] reply = Arrays.copyOf(head, head.length + t.length);
        reply[2] = (byte) (lengthBase + t.length);
        System.arraycopy(t, 0, reply, head.length, t.length);
        return reply;
    }
}
