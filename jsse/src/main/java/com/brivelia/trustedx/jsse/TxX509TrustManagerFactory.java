package com.brivelia.trustedx.jsse;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManagerFactory;

/**
 * An {@link TrustManagerFactory} implementation given a
 * {@link X509TrustManager} delegated to
 * {@link TxX509TrustManagerFactorySpi}.
 */
public class TxX509TrustManagerFactory extends TrustManagerFactory {

	/**
     * Set {@code TrustManagerFactory} instance
     * 
	 * @throws NoSuchAlgorithmException 
     */
    public TxX509TrustManagerFactory() throws NoSuchAlgorithmException {
        // getDefaultAlgorithm here is TrustManagerFactory's static default, not TxTrustX509, so
        // this factory reports the JVM-wide default algorithm name.
        super(new TxX509TrustManagerFactorySpi(), new TxX509Provider(),
        		getDefaultAlgorithm());
    }
}
