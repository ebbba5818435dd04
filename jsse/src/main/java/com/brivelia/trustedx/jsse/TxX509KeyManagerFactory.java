package com.brivelia.trustedx.jsse;

import java.security.Provider;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;

/**
 * A {@link KeyManagerFactory} implementation backed by a
 * {@link TxX509KeyManagerFactorySpi}. <br>
 * It allows to define, per peer host and port, a <i>key alias</i> to be
 * selected and <i>sent</i> to the peer.
 */
public class TxX509KeyManagerFactory extends KeyManagerFactory {

    /**
     * The arguments are ignored; a new {@link TxX509KeyManagerFactorySpi},
     * a new {@link TxX509Provider} and the <i>TxTrustX509</i> algorithm are
     * always used.
     */
    public TxX509KeyManagerFactory(KeyManagerFactorySpi txKmf, Provider provider,
            String algorithm) {
        // The three arguments are never used. Every instance builds a fresh SPI and provider, so
        // any state set on a passed-in SPI does not reach this factory.
        super(new TxX509KeyManagerFactorySpi(), new TxX509Provider(),
                TxX509KeyManagerFactorySpi.getAlgorithm());
    }

}
