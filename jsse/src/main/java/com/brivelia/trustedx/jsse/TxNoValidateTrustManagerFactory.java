/*
 * Builds a TrustManagerFactory whose single trust manager accepts every client and server
 * certificate chain. The public constructor gives the base class a fresh nested SPI, a new
 * TxX509Provider and the "NoValidation" algorithm name. The SPI ignores both init calls, so no key
 * store or parameters are read. Each engineGetTrustManagers call returns a new one-element array.
 */
package com.brivelia.trustedx.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * A {@link TrustManagerFactory} implementation that accepts any client or
 * server certificate.<br>
 * The authentication is still made, but it does not
 * verify the X.509 certificate of counterparts.
 */
public class TxNoValidateTrustManagerFactory extends TrustManagerFactory {

    /**
     * The algorithm name.
     */
    public static final String ALGORITHM = "NoValidation";

    /**
     * Creates a new instance of {@link TxNoValidateTrustManagerFactory}
     *
     * @throws NoSuchAlgorithmException
     *             when the algorithm is not supported.
     */
    public TxNoValidateTrustManagerFactory() throws NoSuchAlgorithmException {
        // The algorithm passed here comes from the SPI's getDefaultAlgorithm, which returns
        // ALGORITHM, so getAlgorithm on this factory reports "NoValidation".
        super(new TxNoValidationTrustManagerFactorySpi(), new TxX509Provider(),
                TxNoValidationTrustManagerFactorySpi.getDefaultAlgorithm());
    }

    public static final class TxNoValidationTrustManagerFactorySpi extends
            TrustManagerFactorySpi {
        public TxNoValidationTrustManagerFactorySpi()
                throws NoSuchAlgorithmException {
        }

        /**
         * Both engineInit overloads do nothing, so init with any KeyStore or parameters, null
         * included, succeeds and leaves the factory unchanged.
         */
        @Override
        protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        }

        @Override
        protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
                throws InvalidAlgorithmParameterException {
        }

        public static String getDefaultAlgorithm() {
            return TxNoValidateTrustManagerFactory.ALGORITHM;
        }

        @Override
        protected TrustManager[] engineGetTrustManagers() {
            // skip validation.
            return new TrustManager[] { new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // No issuers are reported, and an empty array is returned rather than null.
                    return new X509Certificate[0];
                }

                // Acceptance is signalled by returning without throwing, so any chain and authType
                // that reach this method pass.
                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                        String authType) {
                }

                // Server chains are accepted the same way, with no check.
                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                        String authType) {
                }
            } };
        }
    }
}
