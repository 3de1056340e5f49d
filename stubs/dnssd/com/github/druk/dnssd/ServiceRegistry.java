// Stand-in for the com.github.andriydruk:dnssd library, which no reachable registry serves.
// Only the members the app calls, plus a process-wide registry of local services: no multicast,
// no network traffic.
package com.github.druk.dnssd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The services announced in this process (what a printer would announce on the network), and the
 * address of each one's host name. A printer stand-in registers and unregisters itself here;
 * running browses hear of it.
 */
public final class ServiceRegistry {
    public static final String DOMAIN = "local.";

    static final class Entry {
        final String name, type, host;
        final int port;
        final Map<String, String> txt;

        Entry(String name, String type, String host, int port, Map<String, String> txt) {
            this.name = name;
            this.type = type;
            this.host = host;
            this.port = port;
            this.txt = txt == null ? new HashMap<String, String>() : new HashMap<String, String>(txt);
        }
    }

    private static final Map<String, Entry> services = new LinkedHashMap<>();
    private static final List<DNSSD.Browser> browsers = new ArrayList<>();
    private static final Map<String, String> hosts = new HashMap<>();

    private ServiceRegistry() {
    }

    /**
     * Announces a service on a host name with that host's address (a new announcement under the
     * same name and type replaces the old one).
     */
    public static synchronized void register(String name, String regType, String host, String address, int port,
                                             Map<String, String> txt) {
        Entry e = new Entry(name, normType(regType), host, port, txt);
        hosts.put(host, address);
        services.put(key(e.name, e.type), e);
        for (DNSSD.Browser b : browsers)
            if (b.type.equals(e.type))
                b.found(e);
    }

    public static synchronized void unregister(String name, String regType) {
        Entry e = services.remove(key(name, normType(regType)));
        if (e == null)
            return;
        hosts.remove(e.host);
        for (DNSSD.Browser b : browsers)
            if (b.type.equals(e.type))
                b.lost(e);
    }

    /** Forgets every service and every browse (for a fresh process, e.g. between tests). */
    public static synchronized void reset() {
        for (DNSSD.Browser b : new ArrayList<>(browsers))
            b.stop();
        browsers.clear();
        services.clear();
        hosts.clear();
    }

    static synchronized Entry find(String name, String regType) {
        return services.get(key(name, normType(regType)));
    }

    static synchronized String findHost(String host) {
        return hosts.get(host);
    }

    static synchronized void addBrowser(DNSSD.Browser browser) {
        browsers.add(browser);
        for (Entry e : services.values())
            if (browser.type.equals(e.type))
                browser.found(e);
    }

    static synchronized void removeBrowser(DNSSD.Browser browser) {
        browsers.remove(browser);
    }

    /** "_printer._tcp", "_printer._tcp." and "_printer._tcp.local." name the same type. */
    static String normType(String regType) {
        String t = regType.trim();
        if (t.endsWith("."))
            t = t.substring(0, t.length() - 1);
        if (t.endsWith(".local"))
            t = t.substring(0, t.length() - ".local".length());
        return t;
    }

    private static String key(String name, String type) {
        return type + "/" + name;
    }
}
