// Stand-in for the com.github.andriydruk:dnssd library, which no reachable registry serves.
// Only the members the app calls, plus a process-wide registry of local services: no multicast,
// no network traffic.
package com.github.druk.dnssd;

/** Handle of a running browse or resolve. */
public interface DNSSDService {
    void stop();
}
