// Stand-in for the com.github.andriydruk:dnssd library, which no reachable registry serves.
// Only the members the app calls, plus a process-wide registry of local services: no multicast,
// no network traffic.
package com.github.druk.dnssd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Browse, resolve and address queries against {@link ServiceRegistry}. Every callback is delivered
 * on the main looper, one after another, as the library delivers them to its callers.
 */
public abstract class DNSSD {
    /** kDNSServiceFlagsAdd of a found service. */
    static final int FLAG_ADD = 2;
    /** kDNSServiceErr_NoSuchName: the service to resolve is not registered. */
    public static final int ERR_NO_SUCH_NAME = -65538;
    static final int TYPE_A = 1, CLASS_IN = 1;

    protected DNSSD(Context context) {
    }

    /**
     * Reports every registered service of this type as found, now and when it registers later, and
     * as lost when it unregisters, until the returned handle is stopped.
     */
    public DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        if (regType == null || listener == null)
            throw new DNSSDException("browse: no type or listener");
        Browser browser = new Browser(ServiceRegistry.normType(regType), listener);
        ServiceRegistry.addBrowser(browser);
        return browser;
    }

    /** Gives host name, port and TXT record of a registered service, or operationFailed. */
    public DNSSDService resolve(final int flags, final int ifIndex, final String serviceName, final String regType,
                                final String domain, final ResolveListener listener) throws DNSSDException {
        if (serviceName == null || regType == null || listener == null)
            throw new DNSSDException("resolve: no name, type or listener");
        final Handle handle = new Handle();
        final ServiceRegistry.Entry entry = ServiceRegistry.find(serviceName, regType);
        handle.post(new Runnable() {
            @Override
            public void run() {
                if (entry == null) {
                    listener.operationFailed(handle, ERR_NO_SUCH_NAME);
                } else {
                    String fullName = entry.name + "." + entry.type + "." + ServiceRegistry.DOMAIN;
                    listener.serviceResolved(handle, flags, ifIndex, fullName, entry.host, entry.port,
                            new HashMap<String, String>(entry.txt));
                }
            }
        });
        return handle;
    }

    /**
     * Answers the address record (type A, class IN) of a registered host name with its four
     * address bytes, or operationFailed for an unknown host or another record type.
     */
    public DNSSDService queryRecord(final int flags, final int ifIndex, final String fullName, final int rrtype,
                                    final int rrclass, final QueryListener listener) throws DNSSDException {
        if (fullName == null || listener == null)
            throw new DNSSDException("queryRecord: no name or listener");
        final Handle handle = new Handle();
        final String address = rrtype == TYPE_A && rrclass == CLASS_IN ? ServiceRegistry.findHost(fullName) : null;
        handle.post(new Runnable() {
            @Override
            public void run() {
                if (address == null) {
                    listener.operationFailed(handle, ERR_NO_SUCH_NAME);
                    return;
                }
                String[] parts = address.split("\\.");
                byte[] rdata = new byte[4];
                for (int i = 0; i < 4; i++)
                    rdata[i] = (byte) Integer.parseInt(parts[i]);
                listener.queryAnswered(handle, 0, ifIndex, fullName, rrtype, rrclass, rdata, 120);
            }
        });
        return handle;
    }

    /** A handle whose pending callbacks are dropped once it is stopped. */
    static class Handle implements DNSSDService {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private volatile boolean stopped = false;

        void post(final Runnable r) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!stopped)
                        r.run();
                }
            });
        }

        boolean isStopped() {
            return stopped;
        }

        @Override
        public void stop() {
            stopped = true;
        }
    }

    /** One running browse of a service type. */
    static class Browser extends Handle {
        final String type;
        private final BrowseListener listener;

        Browser(String type, BrowseListener listener) {
            this.type = type;
            this.listener = listener;
        }

        void found(final ServiceRegistry.Entry e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.serviceFound(Browser.this, FLAG_ADD, 0, e.name, e.type + ".", ServiceRegistry.DOMAIN);
                }
            });
        }

        void lost(final ServiceRegistry.Entry e) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.serviceLost(Browser.this, 0, 0, e.name, e.type + ".", ServiceRegistry.DOMAIN);
                }
            });
        }

        @Override
        public void stop() {
            super.stop();
            ServiceRegistry.removeBrowser(this);
        }
    }
}
