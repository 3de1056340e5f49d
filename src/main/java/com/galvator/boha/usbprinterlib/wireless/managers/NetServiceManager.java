/*
 * Finds printers advertised over DNS-SD as "_printer._tcp", keeps one NetServiceDescriptor per
 * accepted service name, and chooses an endpoint for a requested printer id. startBrowse registers
 * a listener; each found name beginning with "BOHA!" gets a descriptor from takeDescriptor, which
 * assigns a persistent id through PRIDNameMapper, and then a resolve whose result the descriptor
 * uses to query records. Descriptors report back through serviceDidUpdate and serviceLost, which
 * forward to the connection callback. getEndpoint needs startBrowse to have stored the wireless
 * config first, and onDestroy marks the manager dead so that later browse events are dropped.
 */
package com.galvator.boha.usbprinterlib.wireless.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.ResolveListener;
import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NetServiceManager
implements INetServiceManager, NetServiceDescriptor.Listener
{
    /**
     * Shared by every instance; setDebugLevel changes it, and log prints only while it is above
     * zero.
     */
    private static int dbgLevel = 1;
    static final String serviceType = "_printer._tcp";

    private final Context context;
    private final IConnectionCallback connectionCallback;
    private DNSSD dnssd;
    private DNSSDService browseService;
    private IWirelessConfig wirelessConfig = null;
    /**
     * Id of the last endpoint passed to markEndpointSuccess.
     */
    private long lastSuccessfulId = 0;
    /**
     * Keyed by advertised service name; takeDescriptor adds entries and only onDestroy empties the
     * map, so lost services keep their descriptor.
     */
    private Map<String, NetServiceDescriptor> allServices = new HashMap<String, NetServiceDescriptor>();
    private final PRIDNameMapper nameMapper;

    /**
     * Set once by onDestroy; found and lost events arriving afterwards are logged and ignored.
     */
    private boolean isDead = false;

    /**
     * Main-looper handler given to each new descriptor; onDestroy removes every pending callback
     * on it and then drops it.
     */
    private Handler resolveHandler;

    /**
     * Throws AssertionError on a null context; cb may be null because each use checks it. Loading
     * the mapper items here lets printers seen in earlier runs get their old ids back.
     */
    public NetServiceManager(Context context, IConnectionCallback cb) {
        if (context == null) throw new AssertionError();

        this.context = context;
        connectionCallback = cb;

        dnssd = new DNSSDBindable(context);
        resolveHandler = new Handler(Looper.getMainLooper());

        nameMapper = PRIDNameMapper.getInstance(context);
        nameMapper.loadItems();
    }


    public boolean isBrowsing() {
        return browseService != null;
    }

    public void startBrowse(IWirelessConfig wiConfig) {
        // The config is stored even when dnssd is already gone, so getEndpoint can still use it
        // after onDestroy.
        wirelessConfig = wiConfig;
        if (dnssd == null) {
            log("start browse: null browser, skip");
            return;
        }
        try {
            log("start browse");
            browseService = dnssd.browse(serviceType, new BrowseListener() {

                @Override
                public void serviceFound(DNSSDService browser, int flags, int ifIndex,
                                         final String serviceName, String regType, String domain) {
                    // Only names beginning with "BOHA!" get a descriptor and a resolve; other
                    // printers are just logged.
                    boolean good = serviceName.startsWith("BOHA!");
                    log("Browse FOUND: " + ( (good)? "[OK] ": "[ALIEN] " )
                            + serviceName + "[f" + flags + ", i" + ifIndex + "]");
                    if (good)
                        onServiceFound(flags, ifIndex, serviceName, regType, domain);
                }

                @Override
                public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName,
                                        String regType, String domain) {
                    log("Browse LOST: " + serviceName + "[f" + flags + ", i" + ifIndex + "]");
                    // Lost events are not filtered by prefix; onServiceLost ignores names that
                    // have no descriptor.
                    onServiceLost(new BonjourService.Builder(flags, ifIndex,
                            serviceName, regType, domain).build());
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    log("Browse FAILED: error: " + errorCode);
                }
            });

        } catch (DNSSDException e) {
            log(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * takeDescriptor is called again inside startResolve and returns the same entry, so one name
     * never yields two descriptors.
     */
    private void onServiceFound(int flags, int ifIndex,
                               String serviceName, String regType, String domain) {
        if (isDead) {
            log("Zombie:onServiceFound, skip");
            return;
        }
        NetServiceDescriptor foundDescriptor = takeDescriptor(serviceName);
        foundDescriptor.markFound();
        startResolve(flags, ifIndex, serviceName, regType, domain);
    }

    private void onServiceLost(BonjourService service) {
        if (isDead) {
            log("Zombie:onServiceLost, skip");
            return;
        }
        NetServiceDescriptor goneDescriptor = allServices.get(service.getServiceName());
        if (goneDescriptor != null) {
            goneDescriptor.markLost();
        }
    }

    /**
     * Safe to call while not browsing; the descriptor loop below runs in either case.
     */
    public void stopBrowse() {
        if (browseService != null) {
            log("Stop browsing");
            browseService.stop();
            browseService = null;
        }
        else
            log("Stop browsing (null, skip)");

        // stop all resolves and re-queries
        for (NetServiceDescriptor sd : allServices.values()) {
            sd.stop();
        }
    }

    /**
     * isDead is set first so browse events still in flight are dropped; nulling dnssd after
     * stopBrowse makes any later startResolve return early; mapper items are saved before the
     * descriptors are destroyed.
     */
    public void onDestroy() {
        isDead = true;

        nameMapper.save();

        stopBrowse();
        dnssd = null;

        if (resolveHandler != null) {
            resolveHandler.removeCallbacksAndMessages(null);
            resolveHandler = null;
        }
        if (allServices != null) {
            for (NetServiceDescriptor sd : allServices.values()) {
                sd.onDestroy();
            }
            allServices.clear();
        }
        log("onDestroy-out");
    }

    /**
     * Builds a new list of only the resolved descriptors, sorted by nameComparator, so callers can
     * change it without touching the map.
     */
    public Collection<NetServiceDescriptor> getResolvedServices() {
        ArrayList<NetServiceDescriptor> allResolved = new ArrayList<>();
        for (NetServiceDescriptor sd : allServices.values())
            if (sd.isResolved())
                allResolved.add(sd);
        Collections.sort(allResolved, NetServiceDescriptor.nameComparator);
        return allResolved;
    }

    /**
     * Called back by a descriptor: a resolved one is reported as found, an unresolved one as lost.
     */
    public void serviceDidUpdate(NetServiceDescriptor netServiceDescriptor) {
        if (netServiceDescriptor.isResolved()) {
            log("UPDATED+: " + netServiceDescriptor.getServiceName());
            if (connectionCallback != null)
                connectionCallback.didFindService(netServiceDescriptor);
        }
        else {
            log("UPDATED-: " + netServiceDescriptor.getServiceName());
            if (connectionCallback != null)
                connectionCallback.didLoseService(netServiceDescriptor);
        }
    }

    public void serviceLost(NetServiceDescriptor netServiceDescriptor) {
        if (connectionCallback != null)
            connectionCallback.didLoseService(netServiceDescriptor);
    }

    private void startResolve(int flags, int ifIndex,
                              final String serviceName, final String regType, final String domain) {
        final NetServiceDescriptor svcDesc = takeDescriptor(serviceName);
        // Repeated found events for the same name start at most one resolve at a time.
        if (svcDesc.getIsResolving()) {
            log("Resolve-start -- is resolving, skip: " + serviceName);
            return;
        }
        // Returning here, before onStartResolve, leaves the descriptor's resolving state unchanged
        // after onDestroy.
        if (dnssd == null)
            return;

        log("Resolve-start: " + serviceName);
        svcDesc.onStartResolve();

        try {
            svcDesc.resolveService = dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener() {
                @Override
                public void serviceResolved(DNSSDService resolver, int flags, int ifIndex,
                                            String fullName, String hostName, int port,
                                            Map<String, String> txtRecord)
                {
                    log("Resolve-done: " + serviceName);
                    // Host, port and TXT record go to the descriptor together with the DNS-SD
                    // instance, which it uses to query further records.
                    svcDesc.startQueryRecords(dnssd, ifIndex, regType, domain, hostName, port, txtRecord);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    log("Resolve-FAILED: " + serviceName + "(err:" + errorCode + ")");
                    svcDesc.onResolveFailed(errorCode);
                }
            });
        } catch (DNSSDException e) {
            // A resolve that fails to start is reported with error code 0.
            svcDesc.onResolveFailed(0);
            e.printStackTrace();
        }
    }

    public Collection<NetServiceDescriptor> getAllServices() {
        // A live view of the map, not a copy: it grows as services are found and empties in
        // onDestroy.
        return allServices.values();
    }

    /**
     * Returns the existing descriptor after refreshing its mapper timestamp, or gets an id from
     * the mapper (the stored one for a known name) and registers a new descriptor; a null name
     * returns null.
     */
    private NetServiceDescriptor takeDescriptor(String serviceName) {
        if (serviceName == null)
            return null;
        NetServiceDescriptor svcDesc = allServices.get(serviceName);
        if (svcDesc != null) {
            nameMapper.updateId(svcDesc.id);
            return svcDesc;
        }
        int id = nameMapper.generateId(serviceName);
        svcDesc = new NetServiceDescriptor(id, serviceName, resolveHandler, this);
        allServices.put(serviceName, svcDesc);
        return svcDesc;
    }

    private static void log(String msg) {
        if (dbgLevel > 0) Log.d("NetServiceManager", msg);
    }

    public static void setDebugLevel(int level) {
        dbgLevel = level;
        NetServiceDescriptor.setDebugLevel(level);
    }

    /**
     * If the first descriptor with this id is not resolved, null is returned without scanning
     * further.
     */
    private NetServiceDescriptor findResolvedService(int PRID) {
        for (NetServiceDescriptor sd : allServices.values())
            if (PRID == sd.id)
                if (sd.isResolved())
                    return sd;
                else {
                    log(String.format("#%02x is not resolved ", PRID) + sd.getServiceName());
                    return null;
                }
        return null;
    }

    /**
     * Chooses in order: a specific id above 3, the predefined address, the SelectedId rules, then
     * the first resolved service for negative ids; anything else yields an invalid endpoint.
     */
    public IEndpointProvider.Endpoint getEndpoint(int inPRID, int index) {
        if (wirelessConfig == null) {
            log("Error: no wireless config");
            return IEndpointProvider.Endpoint.invalid(inPRID, "no wireless config");
        }

        // Clears the sign bit and bit 0, so 13 becomes 12 and 9 becomes 8.
        int PRID = inPRID & 0x7ffffffe;
        // Only ids above 3 name a specific printer; 0 to 3 and negative ids fall through to the
        // mode rules.
        if (inPRID > 3) {
            // exact printer
            NetServiceDescriptor svcDesc = findResolvedService(PRID);
            if (svcDesc != null)
                return IEndpointProvider.Endpoint.fromDescriptor(svcDesc, index);
            else
                return IEndpointProvider.Endpoint.invalid(PRID, "no prn service with id " + String.format( "%02x", PRID));
        }

        // Reached only for ids 0 to 3 and negatives; the endpoint is built from the configured
        // address and carries the unmasked id.
        if (IWirelessConfig.Mode.Predefined == wirelessConfig.getMode()) {
            // return "fake" endpoint from manual wireless address/port
            return IEndpointProvider.Endpoint.fromConfig(wirelessConfig, inPRID);
        }

        if (IWirelessConfig.Mode.SelectedId == wirelessConfig.getMode()) {
            if (inPRID == -2) {
                // selected service
                int prid = wirelessConfig.getId() & ~3;
                NetServiceDescriptor svcDesc = findResolvedService(prid);
                if (svcDesc != null)
                    return IEndpointProvider.Endpoint.fromDescriptor(svcDesc, index);

                else {
                    IEndpointProvider.Endpoint ep = IEndpointProvider.Endpoint.invalid(prid, "no prn service with id " + String.format( "%02x", prid));
                    // Unlike the other failures, this one is also marked offline.
                    ep.setOffline(true);
                    return ep;
                }
            } else {
                // default - try first resolved service
                for(NetServiceDescriptor sd : getResolvedServices()) {
                    return IEndpointProvider.Endpoint.fromDescriptor(sd, index);
                }
                return IEndpointProvider.Endpoint.invalid(inPRID, "no one printer there");
            }
        }

        // for default or negative (auto-detect) id return actualy selected
        if (inPRID < 0) {
            for(NetServiceDescriptor sd : getResolvedServices()) {
                return IEndpointProvider.Endpoint.fromDescriptor(sd, index);
            }
            return IEndpointProvider.Endpoint.invalid(inPRID, "no one printer there");
        }

        // Ids 0 to 3 outside Predefined and SelectedId modes end here.
        return IEndpointProvider.Endpoint.invalid(PRID, "no prn service with id " + String.format( "%02x", PRID));
    }

    @Override
    public void markEndpointSuccess(IEndpointProvider.Endpoint endpoint) {
        // A null endpoint throws; otherwise its error counter is reset and its id remembered.
        if (endpoint == null)
            throw new AssertionError();
        if (endpoint != null) {
            endpoint.resetErrorCounter();
            lastSuccessfulId = endpoint.id;
        }
    }
    @Override
    public int getEndpointCount() {
        // Counts every known descriptor, resolved or not, plus one for the predefined address:
        // three found services in Predefined mode give 4; without a config the count is 0.
        if (wirelessConfig == null) return 0;
        int count = allServices.size();
        if (IWirelessConfig.Mode.Predefined == wirelessConfig.getMode())
            ++count;
        return count;
    }

    @Override
    public void endpointFailed(IEndpointProvider.Endpoint endpoint) {

    }
}
