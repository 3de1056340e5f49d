package com.galvator.boha.usbprinterlib.wireless.managers;

import com.galvator.boha.usbprinterlib.interfaces.IWirelessConfig;

import java.util.Locale;

/**
 * Gives the network address a job connects to for a printer id, and hears how the connection went.
 */
public interface IEndpointProvider {

    /** An endpoint for the printer id; index counts the tries of one job (0 first). */
    Endpoint getEndpoint(int PRID, int index);

    int getEndpointCount();

    void markEndpointSuccess(Endpoint endpoint);

    void endpointFailed(Endpoint endpoint);

    /**
     * Address and port of one printer. An invalid endpoint carries the reason instead; an offline
     * one is known not to answer.
     */
    class Endpoint {
        public final int id;
        public final String host;
        public final int port;
        public final boolean valid;
        public final String reason;
        private boolean offline = false;
        private int errorCounter = 0;

        private Endpoint(int id, String host, int port, boolean valid, String reason) {
            this.id = id;
            this.host = host;
            this.port = port;
            this.valid = valid;
            this.reason = reason;
        }

        public static Endpoint invalid(int id, String reason) {
            return new Endpoint(id, null, 0, false, reason);
        }

        /** The resolved address of a discovered printer; it has one address, the same for every index. */
        public static Endpoint fromDescriptor(NetServiceDescriptor desc, int index) {
            if (!desc.isResolved() || desc.getHostAddress() == null)
                return invalid(desc.id, "not resolved: " + desc.getServiceName());
            return new Endpoint(desc.id, desc.getHostAddress(), desc.getPort(), true, null);
        }

        /** The address and port the wireless config names (Predefined mode). */
        public static Endpoint fromConfig(IWirelessConfig config, int id) {
            if (config.getAddress() == null || config.getAddress().isEmpty() || config.getPort() <= 0)
                return invalid(id, "no address in wireless config");
            return new Endpoint(id, config.getAddress(), config.getPort(), true, null);
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isOffline() {
            return offline;
        }

        public void setOffline(boolean offline) {
            this.offline = offline;
        }

        public void resetErrorCounter() {
            errorCounter = 0;
        }

        public int incErrorCounter() {
            return ++errorCounter;
        }

        @Override
        public String toString() {
            return valid ? String.format(Locale.US, "Endpoint{#%02x %s:%d}", id, host, port)
                    : String.format(Locale.US, "Endpoint{#%02x invalid: %s}", id, reason);
        }
    }
}
