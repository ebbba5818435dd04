package com.brivelia.trustedx.jsse;

import java.util.HashMap;
import java.util.Map;

/**
 * Key alias policies for a {@link TxX509KeyManager}: the client key alias to
 * present to each peer, keyed by {@link HostPort}.
 */
public class KeyAliasConfiguration {

    /**
     * Lookups go through HostPort.equals and hashCode below, so a key matches only when both host
     * and port are equal.
     */
    private Map<HostPort, String> hostPortMap = new HashMap<HostPort, String>();

    /**
     * Getter for the (mutable) map of key aliases by peer.
     *
     * @return the map from peer {@link HostPort} to key alias
     */
    public Map<HostPort, String> getHostPortMap() {
        // Returns the live map, not a copy. Entries put here are seen by every TxX509KeyManager
        // built with this configuration.
        return this.hostPortMap;
    }

    /**
     * A peer: a host (address or name) and a port; a <code>null</code> port
     * stands for any port.
     */
    public static class HostPort {

        private String host;
        private Integer port;

        public HostPort(String host, Integer port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof HostPort)) {
                return false;
            }
            HostPort other = (HostPort) obj;
            // A null port matches only another null port. So HostPort(h, null) is its own key
            // meaning "any port", not a wildcard in equals.
            return (host == null ? other.host == null : host.equals(other.host))
                    && (port == null ? other.port == null : port.equals(other.port));
        }

        @Override
        public int hashCode() {
            return (host == null ? 0 : host.hashCode()) * 31
                    + (port == null ? 0 : port.hashCode());
        }
    }
}
