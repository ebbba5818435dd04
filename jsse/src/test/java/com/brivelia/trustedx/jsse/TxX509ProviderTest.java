/*
 * Tests the TxX509 provider's trust and key manager factories by handshaking against local TLS
 * servers from TestKeys. handshake opens one client connection from the given managers, and
 * assertRefused expects that handshake to fail. The tests check four things: the provider serves
 * its factories by name, TxTrustX509 trust accepts a certificate with an unknown critical
 * extension but not an untrusted issuer, NoValidation accepts any peer on either side, and the key
 * manager presents the alias configured for the peer.
 */
package com.brivelia.trustedx.jsse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.junit.Test;

import com.brivelia.trustedx.jsse.KeyAliasConfiguration.HostPort;
import com.brivelia.trustedx.jsse.TestKeys.TlsServer;

public class TxX509ProviderTest {

    private static final Provider TX = new TxX509Provider();
    private static final char[] PW = TestKeys.PASSWORD.toCharArray();

    /**
     * A fresh context per call, so no session or manager state carries over between handshakes;
     * null managers make SSLContext fall back to the installed providers' defaults.
     */
    private static void handshake(KeyManager[] km, TrustManager[] tm, String host, int port)
            throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km, tm, null);
        try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket(host, port)) {
            // The 10 s read timeout makes a stalled server fail the test instead of hanging it;
            // the socket is closed right after the handshake.
            s.setSoTimeout(10000);
            s.startHandshake();
        }
    }

    /**
     * The client offers no key; fail throws an AssertionError, which is not an
     * SSLHandshakeException, so it escapes the catch and the test fails.
     */
    private static void assertRefused(TrustManagerFactory tmf, TlsServer server) throws Exception {
        try {
            handshake(null, tmf.getTrustManagers(), "127.0.0.1", server.getPort());
            fail(tmf.getAlgorithm() + " accepted the server");
        } catch (SSLHandshakeException expected) {
        }
    }

    @Test
    public void providerServesItsFactories() throws Exception {
        for (String alg : new String[] { "TxTrustX509", "NoValidation" }) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(alg, TX);
            assertEquals(alg, tmf.getAlgorithm());
            assertSame(TX, tmf.getProvider());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("TxTrustX509", TX);
        // A null key store is accepted here, which is enough to check the type of manager
        // produced.
        tmf.init((KeyStore) null);
        assertTrue(tmf.getTrustManagers()[0] instanceof TxX509TrustManager);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("TxTrustX509", TX);
        assertSame(TX, kmf.getProvider());
        kmf.init(new TxX509KeyManagerFactoryConfig(TestKeys.load(TestKeys.CLIENT), PW,
                new KeyAliasConfiguration()));
        assertTrue(kmf.getKeyManagers()[0] instanceof TxX509KeyManager);
        try {
            // Any parameters other than TxX509KeyManagerFactoryConfig must be rejected with
            // InvalidAlgorithmParameterException.
            kmf.init(new ManagerFactoryParameters() {
            });
            fail("other parameters accepted");
        } catch (InvalidAlgorithmParameterException expected) {
        }
    }

    @Test
    public void txTrustX509AcceptsUnknownCriticalExtensionButNotUntrustedServer() throws Exception {
        KeyStore trust = TestKeys.load(TestKeys.TRUSTSTORE);
        try (TlsServer critical = new TlsServer(TestKeys.SERVER_CRITICAL, false);
                TlsServer untrusted = new TlsServer(TestKeys.SERVER_UNTRUSTED, false)) {
            // Baseline: both JDK trust factories refuse the server with the unknown critical
            // extension even though they trust its CA.
            for (String alg : new String[] { "SunX509", "PKIX" }) {
                TrustManagerFactory jdk = TrustManagerFactory.getInstance(alg);
                jdk.init(trust);
                assertRefused(jdk, critical);
            }
            // The same checks run on the factory obtained by name from the provider and on one
            // constructed directly.
            for (TrustManagerFactory tmf : new TrustManagerFactory[] {
                    TrustManagerFactory.getInstance("TxTrustX509", TX), new TxX509TrustManagerFactory() }) {
                tmf.init(trust);
                handshake(null, tmf.getTrustManagers(), "127.0.0.1", critical.getPort());
                assertRefused(tmf, untrusted);
            }
        }
    }

    @Test
    public void noValidationAcceptsUntrustedServer() throws Exception {
        try (TlsServer untrusted = new TlsServer(TestKeys.SERVER_UNTRUSTED, false)) {
            for (TrustManagerFactory tmf : new TrustManagerFactory[] {
                    TrustManagerFactory.getInstance("NoValidation", TX), new TxNoValidateTrustManagerFactory() }) {
                tmf.init((KeyStore) null);
                handshake(null, tmf.getTrustManagers(), "127.0.0.1", untrusted.getPort());
            }
        }
        // as a server asking for client certificates
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(TestKeys.load(TestKeys.SERVER), PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The server asks for client certificates and validates them only with the NoValidation
        // trust managers.
        ctx.init(kmf.getKeyManagers(), new TxNoValidateTrustManagerFactory().getTrustManagers(), null);
        try (TlsServer server = new TlsServer(ctx, true)) {
            // kmf is reused for the client side after the server context has already taken its key
            // managers.
            kmf.init(TestKeys.load(TestKeys.CLIENT), PW);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(TestKeys.load(TestKeys.TRUSTSTORE));
            handshake(kmf.getKeyManagers(), tmf.getTrustManagers(), "127.0.0.1", server.getPort());
            // The server records the client subject, so a "CN=" record shows the client
            // certificate was accepted; a failed handshake would record "!" plus the error, and no
            // certificate "".
            assertTrue(server.next().startsWith("CN="));
        }
    }

    @Test
    public void keyManagerPresentsAliasConfiguredForPeer() throws Exception {
        KeyStore client = TestKeys.load(TestKeys.CLIENT);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(TestKeys.load(TestKeys.TRUSTSTORE));
        KeyManagerFactory sun = KeyManagerFactory.getInstance("SunX509");
        sun.init(client, PW);
        // def is the alias SunX509 chooses on its own for RSA with no issuers or socket; other is
        // the remaining one of alice and bob, so only the configured alias can make the server see
        // other.
        String def = ((X509KeyManager) sun.getKeyManagers()[0]).chooseClientAlias(
                new String[] { "RSA" }, null, null);
        String other = "alice".equals(def) ? "bob" : "alice";

        try (TlsServer server = new TlsServer(TestKeys.SERVER, true)) {
            int port = server.getPort();
            // host connected to, peer configured for "other", alias expected
            Object[][] cases = { { "127.0.0.1", new HostPort("127.0.0.1", port), other },
                    { "localhost", new HostPort("localhost", port), other },
                    { "127.0.0.1", new HostPort("127.0.0.1", null), other },
                    { "127.0.0.1", new HostPort("127.0.0.1", port + 1), def } };
            for (Object[] c : cases) {
                KeyAliasConfiguration config = new KeyAliasConfiguration();
                config.getHostPortMap().put((HostPort) c[1], other);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("TxTrustX509", TX);
                kmf.init(new TxX509KeyManagerFactoryConfig(client, PW, config));
                handshake(kmf.getKeyManagers(), tmf.getTrustManagers(), (String) c[0], port);
                // The server handles one connection at a time, so each handshake yields exactly
                // one record, in order.
                assertEquals("CN=" + c[2], server.next());
            }
            KeyManagerFactory plain = KeyManagerFactory.getInstance("TxTrustX509", TX);
            // Initialising with a plain key store and password, without an alias configuration,
            // must give the same alias SunX509 picks.
            plain.init(client, PW);
            handshake(plain.getKeyManagers(), tmf.getTrustManagers(), "127.0.0.1", port);
            assertEquals("CN=" + def, server.next());
        }
    }
}
