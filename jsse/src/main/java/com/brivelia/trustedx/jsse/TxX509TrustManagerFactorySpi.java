package com.brivelia.trustedx.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * Default {@link X509TrustManager} factory implementation that delegates to
 * SUN's underlying ones.
 * <p>
 * It also allows the check of peer certificates regardless of the
 * end entity extension checks (such as <tt>extendedKeyUsages</tt>), see
 * {@link TxX509TrustManager}.
 */
public class TxX509TrustManagerFactorySpi extends TrustManagerFactorySpi {

    /**
     * The inner SUN-based {@link TrustManagerFactory}.
     */
    protected TrustManagerFactory tmf = null;

    /**
     * The <i>TxTrustX509</i> algorithm name.
     */
    protected static final String VALIDATION_ALGORITHM = "TxTrustX509";

    /**
     * The <i>SunX509</i> algorithm name.
     */
    protected static final String SUN_VALIDATION_ALGORITHM = "SunX509";

    /**
     * Set {@link TrustManagerFactory} delegate parameters.
     * 
     * @throws NoSuchAlgorithmException 
     */
    public TxX509TrustManagerFactorySpi() throws NoSuchAlgorithmException {
        // The delegate is always SunX509, whatever name this SPI was requested under. Construction
        // fails if no installed provider offers that algorithm.
        this.tmf = TrustManagerFactory
        		.getInstance(SUN_VALIDATION_ALGORITHM);
    }

    /**
     * Initializes this factory with a source of certificate authorities and
     * related trust material.
     *
     * @param ks The {@link KeyStore} or null.
     */
    @Override
    protected void engineInit(KeyStore ks) throws KeyStoreException {
        // One of the two init variants must run before trust managers are requested, because the
        // delegate rejects getTrustManagers until it is initialised.
        this.tmf.init(ks);
    }

    /**
     * Initializes this factory with a source of provider-specific key
     * material.
     *
     * @param managerFactoryParams The {@link ManagerFactoryParameters} or null.
     */
    @Override
    protected void engineInit(ManagerFactoryParameters managerFactoryParams)
            throws InvalidAlgorithmParameterException {
        this.tmf.init(managerFactoryParams);
    }

    /**
     * Returns one trust manager for each type of trust material.
     *
     * @return For each type of trust material a trust manager.
     */
    @Override
    protected TrustManager[] engineGetTrustManagers() {
    	// Return TxTrustManager 
        return new TrustManager[] { new TxX509TrustManager(tmf)};
    }
    
    /**
     * Getter for TrustManagerFactory algorithm name
     * 
     * @return a String with the "TxTrustX509" algorithm name
     */
	public static String getAlgorithm() {
    	// The provider registers this SPI under this name. Changing the name changes the string
    	// callers must pass to TrustManagerFactory.getInstance.
    	return VALIDATION_ALGORITHM;
    }
}
