package com.galvator.boha.usbprinterlib.wireless.managers;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;

import java.util.Comparator;
import java.util.Map;

/**
 * One discovered printer service under its id: found or lost, resolving (the service, then its
 * host's address record), and once resolved its host address and port. Changes reach the listener
 * through the given handler.
 */
public class NetServiceDescriptor {

    public interface Listener {
        void serviceDidUpdate(NetServiceDescriptor netServiceDescriptor);

        void serviceLost(NetServiceDescriptor netServiceDescriptor);
    }

    public static final Comparator<NetServiceDescriptor> nameComparator = new Comparator<NetServiceDescriptor>() {
        @Override
        public int compare(NetServiceDescriptor d1, NetServiceDescriptor d2) {
            return d1.serviceName.compareTo(d2.serviceName);
        }
    };

    private static int dbgLevel = 1;

    public final int id;
    private final String serviceName;
    private Handler handler;
    private Listener listener;

    private boolean resolving = false;
    private volatile boolean resolved = false;
    private volatile String hostAddress;
    private volatile int port;
    private DNSSDService queryService;
    DNSSDService resolveService;    // the running resolve, stopped by stop()

    public NetServiceDescriptor(int id, String serviceName, Handler handler, Listener listener) {
        this.id = id;
        this.serviceName = serviceName;
        this.handler = handler;
        this.listener = listener;
    }

    public static void setDebugLevel(int level) {
        dbgLevel = level;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isResolved() {
        return resolved;
    }

    public boolean getIsResolving() {
        return resolving;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public int getPort() {
        return port;
    }

    public void markFound() {
        log("found");
    }

    /** Lost from the network: no longer resolved, and the listener hears of it. */
    public void markLost() {
        resolving = false;
        resolved = false;
        log("lost");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.serviceLost(NetServiceDescriptor.this);
            }
        });
    }

    public void onStartResolve() {
        resolving = true;
    }

    public void onResolveFailed(int errorCode) {
        resolving = false;
        log("resolve failed: " + errorCode);
    }

    /**
     * Queries the address record (A, class IN) of the resolved host name and keeps the query's
     * handle. Once answered, the service is resolved at that address and the given port and the
     * listener hears of it; a failed query leaves it unresolved.
     */
    public void startQueryRecords(DNSSD dnssd, int ifIndex, String regType, String domain,
                                  String hostName, final int port, Map<String, String> txtRecord) {
        stopQuery();
        log("resolved: " + hostName + ":" + port + ", query address");
        try {
            queryService = dnssd.queryRecord(0, ifIndex, hostName, 1, 1, new QueryListener() {
                @Override
                public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName,
                                          int rrtype, int rrclass, byte[] rdata, int ttl) {
                    if (rdata == null || rdata.length != 4)
                        return;
                    hostAddress = (rdata[0] & 0xFF) + "." + (rdata[1] & 0xFF) + "." + (rdata[2] & 0xFF) + "." + (rdata[3] & 0xFF);
                    NetServiceDescriptor.this.port = port;
                    resolving = false;
                    resolved = port > 0;
                    log("address: " + hostAddress + ":" + port);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null)
                                listener.serviceDidUpdate(NetServiceDescriptor.this);
                        }
                    });
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    onResolveFailed(errorCode);
                }
            });
        } catch (DNSSDException e) {
            // A synchronous failure is reported with error code 0, as NetServiceManager does.
            onResolveFailed(0);
        }
    }

    /**
     * Stops resolving and the address query; posted listener calls are dropped. The resolved
     * address is kept.
     */
    public void stop() {
        resolving = false;
        if (resolveService != null)
            resolveService.stop();
        resolveService = null;
        stopQuery();
        if (handler != null)
            handler.removeCallbacksAndMessages(this);
    }

    private void stopQuery() {
        if (queryService != null)
            queryService.stop();
        queryService = null;
    }

    public void onDestroy() {
        stop();
        handler = null;
        listener = null;
    }

    private void post(Runnable r) {
        if (handler != null)
            handler.postAtTime(r, this, SystemClock.uptimeMillis());
    }

    private void log(String msg) {
        if (dbgLevel > 0)
            Log.d("NetServiceDescriptor", String.format("#%02x %s: %s", id, serviceName, msg));
    }
}
