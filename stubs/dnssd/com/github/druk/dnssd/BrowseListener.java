// Stand-in for the com.github.andriydruk:dnssd library, which no reachable registry serves.
// Only the members the app calls, plus a process-wide registry of local services: no multicast,
// no network traffic.
package com.github.druk.dnssd;

public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
