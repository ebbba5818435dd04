package com.brivelia.trustedx.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

/**
 * Service Provider Interface for {@link X509KeyManager}s. An implementation of
 * a {@link X509KeyManager} is created by calling {@link #engineGetKeyManagers()}
 * and can be configured with parameters. The parameters should be supplied via
 * an instance of {@link TxX509KeyManagerFactoryConfig}. <br>
 * The underlying key managers are obtained from a <i>SunX509</i>
 * {@link KeyManagerFactory}. <br>
 * The returned {@link TxX509KeyManager} selects the <i>key alias</i> for a
 * given peer socket address according to the {@link KeyAliasConfiguration};
 * if no policy matches, the choice is delegated to the underlying key manager.
 */
public class TxX509KeyManagerFactorySpi extends KeyManagerFactorySpi {

    /**
     * kmf is the SunX509 delegate. txKeyManager is set only by the parameters form of engineInit.
     */
    private KeyManagerFactory kmf;
    private TxX509KeyManager txKeyManager;
    private KeyAliasConfiguration keyAliasConfig;

    /**
     * The <i>SunX509</i> algorithm name.
     */
    public final static String SUN_KEYMANAGER_FACTORY_ALGORITHM = "SunX509";

    /**
     * The <i>TxTrustX509</i> algorithm name.
     */
    public final static String TX_KEYMANAGER_FACTORY_ALGORITHM = "TxTrustX509";

    /**
     * Initializes this factory with source of provider-specific key material.
     * Parameters must be an instance of {@link TxX509KeyManagerFactoryConfig}
     *
     * @param kmfParam The {@link TxX509KeyManagerFactoryConfig} instance
     *                 for configuring a {@link TxX509KeyManagerFactorySpi}.
     * @throws InvalidAlgorithmParameterException When the parameters are not a
     *                                            {@link TxX509KeyManagerFactoryConfig}
     *                                            or no X509 key manager can be built.
     */
    @Override
    protected void engineInit(ManagerFactoryParameters kmfParam)
            throws InvalidAlgorithmParameterException {
        // Only this parameter type carries a key alias configuration; any other type is rejected
        // below.
        if (kmfParam instanceof TxX509KeyManagerFactoryConfig) {

            // Set local parameters
            TxX509KeyManagerFactoryConfig txParams = (TxX509KeyManagerFactoryConfig) kmfParam;
            this.keyAliasConfig = txParams.getKeyAliasConfig();

            try {

                // Delegated KeyManager, default algorithm = Sun
                this.kmf = KeyManagerFactory
                        .getInstance(SUN_KEYMANAGER_FACTORY_ALGORITHM);
                // SunX509 recovers every key in the store with this one password.
                this.kmf.init(txParams.getKeyStore(),
                        txParams.getKeyStorePassword());

                // Get KeyManager objects, KeyManagers.length must be != 0
                KeyManager[] km = this.kmf.getKeyManagers();
                // Fails here rather than with an index or null error later in
                // engineGetKeyManagers.
                if (km == null || km.length == 0) {
                    throw new InvalidAlgorithmParameterException(
                            "The default algorithm "
                                    + "\"" + SUN_KEYMANAGER_FACTORY_ALGORITHM
                                    + "\" produced" + " no key managers");
                }

                // Get KeyManager objects, find a valid KeyManager
                X509KeyManager keyManager = null;
                // The first X509KeyManager is used; any further ones are ignored.
                for (KeyManager element : km) {
                    if (element instanceof X509KeyManager) {
                        keyManager = (X509KeyManager) element;
                        break;
                    }
                }

                // KeyManager not found
                if (keyManager == null) {
                    throw new InvalidAlgorithmParameterException(
                            "The default algorithm :"
                                    + "\"" + SUN_KEYMANAGER_FACTORY_ALGORITHM
                                    + "\" did not produce a X509 Key manager");
                }

                // Create a TxKeyManager with KM delegate
                this.txKeyManager = new TxX509KeyManager(keyManager,
                        this.keyAliasConfig);

            } catch (UnrecoverableKeyException unrecKeyEx) {
                // engineInit(ManagerFactoryParameters) may only throw
                // InvalidAlgorithmParameterException, so checked causes are wrapped.
                throw new InvalidAlgorithmParameterException(unrecKeyEx);
            } catch (KeyStoreException keyStoreEx) {
                throw new InvalidAlgorithmParameterException(keyStoreEx);
            } catch (NoSuchAlgorithmException algEx) {
                throw new InvalidAlgorithmParameterException(algEx);
            }

        } else {
            throw new InvalidAlgorithmParameterException("ManagerFactoryParameters must"
                    + " implement TxX509KeyManagerFactoryConfig");
        }
    }

    /**
     * Initialize to use a KeyStore parameter
     *
     * @param keyStore   The {@link KeyStore} in order to build the key manager
     * @param passPhrase The password.
     */
    @Override
    protected void engineInit(KeyStore keyStore, char[] passPhrase)
            throws KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException {
        // This form builds no TxX509KeyManager. On a fresh factory, getKeyManagers then returns
        // the plain SunX509 managers.
        if (this.kmf == null) {
            this.kmf = KeyManagerFactory.getInstance(SUN_KEYMANAGER_FACTORY_ALGORITHM);
        }
        this.kmf.init(keyStore, passPhrase);
    }

    /**
     * Returns one key manager for each type of key material.
     *
     * @return the key managers.
     */
    @Override
    protected KeyManager[] engineGetKeyManagers() {
        if (this.txKeyManager != null) {
            // Each call returns a new array holding the same TxX509KeyManager instance.
            return new KeyManager[] { this.txKeyManager };
        } else {
            return kmf.getKeyManagers();
        }
    }

    /**
     * Getter for KeyManagerFactory algorithm name
     *
     * @return a String with the "TxTrustX509" algorithm name
     */
    public static String getAlgorithm() {
        return TX_KEYMANAGER_FACTORY_ALGORITHM;
    }

}
