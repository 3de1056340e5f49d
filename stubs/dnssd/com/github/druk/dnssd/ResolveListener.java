// Stand-in for the com.github.andriydruk:dnssd library, which no reachable registry serves.
// Only the members the app calls, plus a process-wide registry of local services: no multicast,
// no network traffic.
package com.github.druk.dnssd;

import java.util.Map;

public interface ResolveListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName,
                         int port, Map<String, String> txtRecord);

    void operationFailed(DNSSDService service, int errorCode);
}
