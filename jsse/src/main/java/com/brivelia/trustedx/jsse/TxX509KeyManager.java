package com.brivelia.trustedx.jsse;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.X509KeyManager;

/**
 * Implementation of an {@link X509KeyManager}. <br>
 * This {@link X509KeyManager} is able to choose proper certificate on a per
 * {@link Socket} peer basis. Policies are set on {@link KeyAliasConfiguration}
 * objects. <br>
 * If the {@link KeyAliasConfiguration}-based policies are not found, or if the
 * {@link TxX509KeyManager} operates on a server socket,
 * methods simply delegate to the default {@link X509KeyManager}.
 */
public class TxX509KeyManager implements X509KeyManager {

    /**
     * Handles everything except the per-peer client choice. A configured alias must exist in this
     * delegate's store, since getPrivateKey and getCertificateChain also go to it.
     */
    private X509KeyManager defaultKeyManager;
    private KeyAliasConfiguration keyAliasConfig;

    public TxX509KeyManager(X509KeyManager defaultKeyManager,
            KeyAliasConfiguration keyAliasConfig) {
        this.defaultKeyManager = defaultKeyManager;
        this.keyAliasConfig = keyAliasConfig;
    }

    /**
     * Given the <i>keyTypes</i>, <i>issuers</i> and <i>socket</i>, retrieves
     * the correct client key alias using
     * {@link javax.net.ssl.X509KeyManager#chooseClientAlias(String[], Principal[], Socket)}
     * unless a specific <i>key alias</i> was defined by the
     * {@link KeyAliasConfiguration}
     *
     * @return The corresponding client key alias. <code>null</code> if the key
     *         could not be found.
     */
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers,
            Socket socket) {

        // A null socket means no connection-specific choice, so there is no peer to look up.
        if (socket == null) {
            // As we do not know the peer socket address, the default
            // implementation applies.
            return this.defaultKeyManager.chooseClientAlias(keyTypes, issuers,
                    socket);
        }

        // Look up the peer by address and by host name, first with the exact
        // port and then for any port; fall back to the default key manager.
        String host = socket.getInetAddress().getHostAddress();
        String hostDns = socket.getInetAddress().getHostName();
        // This is the remote port. It is boxed to Integer so it equals a key built with the same
        // int.
        int port = socket.getPort();

        KeyAliasConfiguration.HostPort hostPort = new KeyAliasConfiguration.HostPort(
                host, port);
        KeyAliasConfiguration.HostPort hostDnsPort = new KeyAliasConfiguration.HostPort(
                hostDns, port);

        // The any-port keys use a null port, matching entries stored as HostPort(h, null).
        KeyAliasConfiguration.HostPort hostPortAnyPort = new KeyAliasConfiguration.HostPort(
                host, null);
        KeyAliasConfiguration.HostPort hostDnsPortAnyPort = new KeyAliasConfiguration.HostPort(
                hostDns, null);

        String result;

        Map<KeyAliasConfiguration.HostPort, String> keyAliasByHostPort = this.keyAliasConfig
                .getHostPortMap();

        if (keyAliasByHostPort.containsKey(hostPort)) {
            result = keyAliasByHostPort.get(hostPort);
        } else if (keyAliasByHostPort.containsKey(hostDnsPort)) {
            result = keyAliasByHostPort.get(hostDnsPort);
        } else if (keyAliasByHostPort.containsKey(hostPortAnyPort)) {
            result = keyAliasByHostPort.get(hostPortAnyPort);
        } else if (keyAliasByHostPort.containsKey(hostDnsPortAnyPort)) {
            result = keyAliasByHostPort.get(hostDnsPortAnyPort);
        } else {
            // Only this fallback honours keyTypes and issuers; a configured alias is returned
            // without checking them.
            result = defaultKeyManager.chooseClientAlias(keyTypes, issuers,
                    socket);
        }

        return result;
    }

    /**
     * Given the <i>keyType</i>, <i>issuers</i> and <i>socket</i>, retrieves
     * the correct server key alias using
     * {@link javax.net.ssl.X509KeyManager#chooseServerAlias(String, Principal[], Socket)}
     *
     * @return The corresponding server key alias. <code>null</code> if the key
     *         could not be found.
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        return this.defaultKeyManager.chooseServerAlias(keyType, issuers,
                socket);
    }

    /**
     * Retrieves the certificate chain for a given alias using
     * {@link X509KeyManager#getCertificateChain(String)}
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return this.defaultKeyManager.getCertificateChain(alias);
    }

    /**
     * Retrieves the client aliases using
     * {@link X509KeyManager#getClientAliases(String, Principal[])}
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return this.defaultKeyManager.getClientAliases(keyType, issuers);
    }

    /**
     * Retrieves the private key for a given alias using
     * {@link X509KeyManager#getPrivateKey(String)}
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        return this.defaultKeyManager.getPrivateKey(alias);
    }

    /**
     * Retrieves the server aliases using
     * {@link X509KeyManager#getServerAliases(String, Principal[])}
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return this.defaultKeyManager.getServerAliases(keyType, issuers);
    }

}
