package com.brivelia.trustedx.jsse;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Class implementing a {@link X509TrustManager}. Please use this class only if
 * you are OK with the risks of accepting certificates whose extensions
 * would otherwise be rejected.
 * <p>
 * This class uses internally an underlying {@link X509TrustManager} - SUN Trust
 * Manager
 * <p>
 * It rethrows the {@link CertificateException} objects of the underlying
 * manager, except those raised by the end entity extension checks
 * (<tt>EndEntityChecker.checkRemainingExtensions</tt>), which are ignored.
 */
public class TxX509TrustManager implements X509TrustManager {

	/**
	 * These are exact class and method names of an internal JDK checker. If either name differs at
	 * runtime, no exception matches, and every failure is rethrown.
	 */
	protected static final String checkerClass = "sun.security.validator.EndEntityChecker";
	protected static final String checkerMethod = "checkRemainingExtensions";

	protected X509TrustManager sunX509TrustManager = null;

	/**
	 * Creates a new instance of {@link TxX509TrustManager} using an underlying
	 * {@link TrustManager} factory ot be configured.
	 *
	 * @param tmfparam the underlying {@link TrustManager} factory
	 */
	public TxX509TrustManager(TrustManagerFactory tmfparam) {
		// Only the first manager of the delegate factory is kept. The factory must already be
		// initialised, and the cast fails if that first manager is not an X509TrustManager.
		this.sunX509TrustManager = (X509TrustManager) tmfparam
				.getTrustManagers()[0];
	}

	/**
	 * see {@link X509TrustManager#getAcceptedIssuers()}
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.sunX509TrustManager.getAcceptedIssuers();
	}

	/**
	 * see {@link X509TrustManager#checkClientTrusted(X509Certificate[], String)}
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// If handleCertificateException returns without throwing, this method returns normally and
		// the chain is treated as trusted.
		try {
			this.sunX509TrustManager.checkClientTrusted(chain, authType);
		} catch (CertificateException cex) {
			handleCertificateException(cex);
		}
	}

	/**
	 * see {@link X509TrustManager#checkServerTrusted(X509Certificate[], String)}
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	        throws CertificateException {
		try {
			this.sunX509TrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException cex) {
			handleCertificateException(cex);
		}
	}

	/**
	 * Rethrows the exception unless it has a message and was raised from
	 * {@link #checkerClass}.{@link #checkerMethod}.
	 */
	protected void handleCertificateException(CertificateException e)
			throws CertificateException {
		// An exception with a null message is always rethrown, even when it was raised from the
		// checker.
		if (e.getMessage() != null) {
			/* These classes may change in future Java versions */
			StackTraceElement[] stackElements = e.getStackTrace();
			boolean allowException = false;
			// Every frame of the trace is scanned, not only the top one. The loop stops at the
			// first frame whose class and method both match.
			for (int i = 0; i < stackElements.length && !allowException; i++) {
				String className = stackElements[i].getClassName();
				String methodName = stackElements[i].getMethodName();
				allowException = className.equals(checkerClass)
						&& methodName.equals(checkerMethod);
			}
			if (!allowException) {
				throw e;
			}

		} else {
			throw e;
		}
	}
}
