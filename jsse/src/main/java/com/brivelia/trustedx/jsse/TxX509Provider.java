package com.brivelia.trustedx.jsse;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * This provider provides security services around X509. <br>
 * It registers the {@link TxX509TrustManagerFactorySpi},
 * {@link TxNoValidateTrustManagerFactory.TxNoValidationTrustManagerFactorySpi}
 * and {@link TxX509KeyManagerFactorySpi} implementations.
 */
public class TxX509Provider extends Provider {

	private static final long serialVersionUID = -2412234193971505786L;

	/**
	 * The TxProvider name.
	 */
	protected static final String PROVIDER_NAME = "TxProvider";

	/**
	 * The TxProvider information.
	 */
	protected static final String PROVIDER_INFO = "TxTrust JSSE Provider (trust factory with naive validation algorithms)";

	/**
	 * The TxProvider version.
	 */
	protected static final double PROVIDER_VERSION = 1.1;

	/**
	 * The TxProvider {@link TrustManagerFactory}
	 * <tt>TrustManagerFactory.</tt> service prefix.
	 */
	protected static final String SERVICE_PREFIX_FOR_TRUSTMANAGER_FACTORY = "TrustManagerFactory.";

	/**
	 * The TxProvider {@link KeyManagerFactory}
	 * <tt>KeyManagerFactory.</tt> service prefix.
	 */
	protected static final String SERVICE_PREFIX_FOR_KEYMANAGER_FACTORY = "KeyManagerFactory.";

	// Provider definition
	public TxX509Provider() {
		// The version is passed as a double, as this Provider constructor requires.
		super(PROVIDER_NAME, PROVIDER_VERSION, PROVIDER_INFO);

		// Registration runs inside doPrivileged so that, under a security manager, the put calls
		// are checked against this class's permissions rather than those of whoever constructs the
		// provider.
		AccessController
				.doPrivileged(new PrivilegedAction<Object>() {
					@Override
					public Object run() {
						// Register the TxTrustX509-based TrustManagerFactory
						put(SERVICE_PREFIX_FOR_TRUSTMANAGER_FACTORY
								+ TxX509TrustManagerFactorySpi.getAlgorithm(),
								TxX509TrustManagerFactorySpi.class.getName());
						// Register the NoValidation-based TrustManagerFactory
						put(SERVICE_PREFIX_FOR_TRUSTMANAGER_FACTORY
								+ TxNoValidateTrustManagerFactory.TxNoValidationTrustManagerFactorySpi.getDefaultAlgorithm(),
								TxNoValidateTrustManagerFactory.TxNoValidationTrustManagerFactorySpi.class
										.getName());
						// Register the TxTrustX509-based KeyManagerFactory
						put(SERVICE_PREFIX_FOR_KEYMANAGER_FACTORY
								+ TxX509KeyManagerFactorySpi.getAlgorithm(),
								TxX509KeyManagerFactorySpi.class.getName());
						// The action has no result to return. Its only effect is the three put
						// calls on this provider instance.
						return null;
					}
				});
	}
}
