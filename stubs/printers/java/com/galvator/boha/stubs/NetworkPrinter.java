// Stand-in for a network label printer (two mechanisms, WS9900 raster protocol over TCP).
// It listens on 127.0.0.1 at a port the system chooses, announces itself in the dnssd stand-in's
// ServiceRegistry on a host name of its own (made from its service name) with that address,
// answers status and firmware inquiries from its own state and records what it prints.
package com.galvator.boha.stubs;

import com.github.druk.dnssd.ServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Speaks what the service sends a network printer:
 * <ul>
 * <li>{@code 05 14} status inquiry: {@code 06 14 2F} + right (status, buffer, top of form) + left
 * (same) + query marker. Status 0x18 = ready, 0x38 = out of paper.</li>
 * <li>{@code 05 22} firmware version: {@code 06 22} (0x28 + length) + ASCII text.</li>
 * <li>a raster document: {@code 1B 52 73} (start), {@code 1B 43 qh ql 05 pid} (copies, mech
 * 100 right / 101 left), {@code 1B 2A 0D 00 00}, raster lines {@code 1B 62 n} + n bytes, repeat
 * {@code 1B 68 00 01 FF}, empty line {@code 1B 68 10 02 00 00}, and {@code 0C} ending it.</li>
 * </ul>
 * Every document is recorded; bytes it does not know are counted.
 */
public class NetworkPrinter implements Closeable {
    public static final String SERVICE_TYPE = "_printer._tcp";
    public static final String HOST = "127.0.0.1";
    public static final int STATUS_READY = 0x18;
    public static final int STATUS_PAPER_OUT = 0x38;

    /** One printed raster document. */
    public static class Document {
        /** 0 = right mech (pid 100), 1 = left mech (pid 101) */
        public final int mech;
        public final int copies;
        /** raster lines top to bottom (repeats expanded, an empty line is all zero) */
        public final List<byte[]> lines;

        Document(int mech, int copies, List<byte[]> lines) {
            this.mech = mech;
            this.copies = copies;
            this.lines = Collections.unmodifiableList(lines);
        }

        /** Printed dots in all lines of one copy. */
        public int dotCount() {
            int n = 0;
            for (byte[] line : lines)
                for (byte b : line)
                    n += Integer.bitCount(b & 0xFF);
            return n;
        }

        @Override
        public String toString() {
            return "Document{" + (mech == 0 ? "right" : "left") + " x" + copies + ", " + lines.size()
                    + " lines, " + dotCount() + " dots}";
        }
    }

    private final String serviceName;
    private volatile String firmwareVersion = "NET-LABEL 1.00";
    private volatile boolean paperOut = false;
    private final List<Document> documents = new ArrayList<>();
    private final List<Socket> connections = new ArrayList<>();
    private int statusInquiries = 0, unknownBytes = 0, queryMarker = 0;
    private ServerSocket server;
    private Thread acceptThread;
    private int port = 0;
    private boolean announced = false;

    /** The name announced; the service lists only names that start with "BOHA!". */
    public NetworkPrinter(String serviceName) {
        this.serviceName = serviceName;
    }

    /** Listens and announces itself. */
    public NetworkPrinter start() throws IOException {
        setReachable(true);
        announce();
        return this;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getPort() {
        return port;
    }

    public void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
    }

    public void setFirmwareVersion(String text) {
        firmwareVersion = text;
    }

    /**
     * false: stops listening and drops open connections, so connecting fails (the announcement
     * stays, as a cache would keep it); true: listens again, on the same port once it had one.
     */
    public void setReachable(boolean reachable) throws IOException {
        Thread stopped;
        synchronized (this) {
            if (reachable) {
                if (server != null)
                    return;
                final ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
                server = ss;
                port = ss.getLocalPort();
                acceptThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        acceptLoop(ss);
                    }
                }, "NetworkPrinter-" + port);
                acceptThread.setDaemon(true);
                acceptThread.start();
                return;
            }
            if (server != null)
                server.close();
            server = null;
            for (Socket s : connections)
                s.close();
            connections.clear();
            stopped = acceptThread;
            acceptThread = null;
        }
        // The socket keeps listening until the thread blocked in accept() has left it.
        if (stopped != null) {
            try {
                stopped.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Registers the service (name, "_printer._tcp", port) on its host name, e.g. "boha-label.local."
     * for "BOHA! Label", at 127.0.0.1 with the dnssd stand-in.
     */
    public synchronized void announce() {
        Map<String, String> txt = new HashMap<>();
        txt.put("note", "network label printer stand-in");
        String hostName = serviceName.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "") + ".local.";
        ServiceRegistry.register(serviceName, SERVICE_TYPE, hostName, HOST, port, txt);
        announced = true;
    }

    public synchronized void unannounce() {
        if (announced)
            ServiceRegistry.unregister(serviceName, SERVICE_TYPE);
        announced = false;
    }

    public synchronized List<Document> getDocuments() {
        return new ArrayList<>(documents);
    }

    public synchronized int getStatusInquiries() {
        return statusInquiries;
    }

    public synchronized int getUnknownBytes() {
        return unknownBytes;
    }

    /** Waits until count documents were printed; false when timeoutMs passed first. */
    public boolean waitForDocuments(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (documents.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                wait(left);
            }
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        unannounce();
        setReachable(false);
    }

    @Override
    public String toString() {
        return "NetworkPrinter{" + serviceName + " " + HOST + ":" + port + (paperOut ? " paper out" : "")
                + ", documents " + getDocuments() + ", status inquiries " + getStatusInquiries()
                + ", unknown bytes " + getUnknownBytes() + "}";
    }

    // ----- the printer side

    private void acceptLoop(ServerSocket ss) {
        while (true) {
            final Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                if (server != ss) { // made unreachable meanwhile
                    try {
                        s.close();
                    } catch (IOException ignored) {
                    }
                    return;
                }
                connections.add(s);
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(s);
                }
            }, "NetworkPrinter-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Parser parser = new Parser(in, out);
            while (true)
                parser.next();
        } catch (EOFException e) {
            // the service closed the connection
        } catch (IOException e) {
            // closed while unreachable
        } finally {
            synchronized (this) {
                connections.remove(s);
            }
        }
    }

    private synchronized byte[] statusReply() {
        statusInquiries++;
        int st = paperOut ? STATUS_PAPER_OUT : STATUS_READY;
        return new byte[]{0x06, 0x14, 0x2F, (byte) st, 0, 0, (byte) st, 0, 0, (byte) queryMarker};
    }

    private synchronized void printed(Document doc) {
        documents.add(doc);
        notifyAll();
    }

    private synchronized void unknown() {
        unknownBytes++;
    }

    /** Reads one command at a time from a connection. */
    private class Parser {
        private final DataInputStream in;
        private final OutputStream out;
        private List<byte[]> lines = null; // the open document
        private int mech = 0, copies = 1;

        Parser(DataInputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }

        void next() throws IOException {
            int b = in.readUnsignedByte();
            switch (b) {
                case 0x05: {
                    int c = in.readUnsignedByte();
                    if (c == 0x14) {
                        out.write(statusReply());
                    } else if (c == 0x22) {
                        byte[] text = firmwareVersion.getBytes(StandardCharsets.US_ASCII);
                        ByteArrayOutputStream reply = new ByteArrayOutputStream();
                        reply.write(new byte[]{0x06, 0x22, (byte) (0x28 + text.length)});
                        reply.write(text);
                        out.write(reply.toByteArray());
                    } else {
                        unknown();
                        return;
                    }
                    out.flush();
                    return;
                }
                case 0x1B:
                    escape(in.readUnsignedByte());
                    return;
                case 0x0C:
                    if (lines != null)
                        printed(new Document(mech, copies, lines));
                    lines = null;
                    return;
                default:
                    unknown();
            }
        }

        private void escape(int c) throws IOException {
            switch (c) {
                case 'R': // ESC R s: document start
                    if (in.readUnsignedByte() != 's') {
                        unknown();
                        return;
                    }
                    lines = new ArrayList<>();
                    mech = 0;
                    copies = 1;
                    return;
                case 'C': { // ESC C qh ql 05 pid: copies and mech
                    int qh = in.readUnsignedByte(), ql = in.readUnsignedByte();
                    in.readUnsignedByte();
                    int pid = in.readUnsignedByte();
                    copies = (qh << 8) | ql;
                    mech = pid - 100;
                    synchronized (NetworkPrinter.this) {
                        queryMarker = ql;
                    }
                    return;
                }
                case '*': // ESC * 0D 00 00
                    in.readFully(new byte[3]);
                    return;
                case 'b': { // ESC b n data
                    byte[] line = new byte[in.readUnsignedByte()];
                    in.readFully(line);
                    addLine(line);
                    return;
                }
                case 'h': {
                    int k = in.readUnsignedByte();
                    if (k == 0x00) { // ESC h 00 01 FF: repeat the previous line
                        in.readFully(new byte[2]);
                        addLine(lines == null || lines.isEmpty() ? new byte[0] : lines.get(lines.size() - 1).clone());
                    } else if (k == 0x10) { // ESC h 10 02 00 00: empty line
                        in.readFully(new byte[3]);
                        addLine(new byte[0]);
                    } else {
                        unknown();
                    }
                    return;
                }
                default:
                    unknown();
            }
        }

        private void addLine(byte[] line) {
            if (lines != null)
                lines.add(line);
            else
                unknown();
        }
    }
}
