package com.brivelia.trustedx.jsse;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;

/**
 * Parameters for a {@link TxX509KeyManagerFactorySpi}: the key store with its
 * password and the {@link KeyAliasConfiguration} that chooses the key alias
 * for each peer.
 */
public class TxX509KeyManagerFactoryConfig implements ManagerFactoryParameters {

    private KeyStore keyStore;
    private char[] keyStorePassword;
    private KeyAliasConfiguration keyAliasConfig;

    public TxX509KeyManagerFactoryConfig(KeyStore keyStore,
            char[] keyStorePassword, KeyAliasConfiguration keyAliasConfig) {
        this.keyStore = keyStore;
        // The array is kept as given, not copied, so changes the caller makes before engineInit
        // are seen.
        this.keyStorePassword = keyStorePassword;
        // The same configuration object reaches the key manager, so later map changes take effect
        // on later handshakes.
        this.keyAliasConfig = keyAliasConfig;
    }

    public KeyStore getKeyStore() {
        return this.keyStore;
    }

    public char[] getKeyStorePassword() {
        return this.keyStorePassword;
    }

    public KeyAliasConfiguration getKeyAliasConfig() {
        return this.keyAliasConfig;
    }
}
