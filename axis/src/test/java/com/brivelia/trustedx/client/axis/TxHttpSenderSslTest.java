/*
 * Runs TxHttpSender over https against a local HttpsServer built from the shared test keys. It
 * covers the truststore, validation algorithm, no-validation, critical-extension,
 * client-certificate and proxy-tunnel options. Success is the server's "done" reply; failure is a
 * name found in the fault's cause chain.
 */
package com.brivelia.trustedx.client.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLParameters;

import org.junit.Test;

import com.brivelia.trustedx.jsse.TestKeys;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * The Truststore.*, Ssl.* and Keystore.* options against a local https server.
 */
public class TxHttpSenderSslTest extends AxisTestSupport {

	private static final String TRUST = "Truststore.active=true;Truststore.password=" + TestKeys.PASSWORD
			+ ";Truststore.path=" + TestKeys.TRUSTSTORE;

	private String startHttps(File keys, boolean needClientAuth) throws Exception {
		HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(TestKeys.context(keys, TestKeys.TRUSTSTORE)) {
			public void configure(HttpsParameters p) {
				SSLParameters sp = getSSLContext().getDefaultSSLParameters();
				// When true, the handshake fails unless the client presents a certificate the
				// server accepts.
				sp.setNeedClientAuth(needClientAuth);
				p.setSSLParameters(sp);
			}
		});
		return "https" + start(s);
	}

	private String call(String sender, String url) throws Exception {
		return text(send(service(sender, null, null, null), url, "<a/>"), "ok", 0);
	}

	@Test
	public void truststoreAndValidation() throws Exception {
		String url = startHttps(TestKeys.SERVER, false);
		assertEquals("done", call(TRUST, url));
		// With no options, the platform's default trust source is used and the handshake is
		// refused.
		fails("", url, "SSLHandshakeException");
		assertEquals("done", call(TRUST + ";Ssl.validation=PKIX", url));
		// "CHAIN" is mapped to SunX509 by the client.
		assertEquals("done", call(TRUST + ";Ssl.validation=CHAIN", url));
		// "NONE" goes to getInstance as it is, and no provider offers it.
		fails(TRUST + ";Ssl.validation=NONE", url, "NoSuchAlgorithmException");
	}

	@Test
	public void noValidationAcceptsUntrustedServer() throws Exception {
		String url = startHttps(TestKeys.SERVER_UNTRUSTED, false);
		fails(TRUST, url, "SSLHandshakeException");
		// noValidation succeeds here without any truststore.
		assertEquals("done", call("Ssl.noValidation=true", url));
	}

	@Test
	public void allowCriticalExtensions() throws Exception {
		String url = startHttps(TestKeys.SERVER_CRITICAL, false);
		fails(TRUST, url, "SSLHandshakeException");
		// The flag selects the TxTrustX509 trust manager, which accepts this server.
		assertEquals("done", call(TRUST + ";Ssl.allowCriticalExts=true", url));
	}

	@Test
	public void keystorePresentsClientCertificate() throws Exception {
		String url = startHttps(TestKeys.SERVER, true);
		// Without a client key the server refuses, and the failure surfaces under the sender's
		// error name.
		fails(TRUST, url, "TxHttpSenderError");
		assertEquals("done", call(TRUST + ";Keystore.active=true;Keystore.type=PKCS12;Keystore.password="
				+ TestKeys.PASSWORD + ";Keystore.path=" + TestKeys.CLIENT, url));
		// peer is the subject of the certificate the server saw.
		assertTrue(peer, peer.matches("CN=(alice|bob)"));
	}

	@Test
	public void proxyTunnelsHttpsWithCredentials() throws Exception {
		String url = startHttps(TestKeys.SERVER, false);
		assertEquals("done", call(TRUST + ";Proxy.active=true;Proxy.host=127.0.0.1;Proxy.username=u;Proxy.password=p"
				+ ";Proxy.port=" + startProxy(), url));
		int port = server.getAddress().getPort();
		// The CONNECT line names the target's host and port, not the proxy's.
		assertTrue(proxyHead, proxyHead.startsWith("CONNECT 127.0.0.1:" + port + " HTTP/1.1\r\n"));
		// For https the credentials travel in the CONNECT head, the only part the proxy reads.
		assertTrue(proxyHead, proxyHead.contains("Proxy-Authorization: Basic dTpw\r\n"));
	}
}
