package com.brivelia.trustedx.jsse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test key material, made once per JVM with the JDK's keytool in a temporary
 * directory: PKCS12 stores with the password {@link #PASSWORD}. Also a small
 * local TLS server. Shared with the tests of the modules that use this one.
 */
public final class TestKeys {

    /**
     * Also passed as -storepass to every keytool run, so all stores and their keys share it.
     */
    public static final String PASSWORD = "changeit";

    /**
     * Must stay above the File constants. Static fields initialize in textual order, and a null
     * parent would put the stores in the working directory.
     */
    private static final File DIR = tempDir();
    /** The CA key pair (alias "ca", self-signed, basic constraints CA). */
    public static final File CA = new File(DIR, "ca.p12");
    /** Trusts only the CA: for clients, and for servers asking for client certificates. */
    public static final File TRUSTSTORE = new File(DIR, "trust.p12");
    /** Server key "server", CN=localhost, signed by the CA. */
    public static final File SERVER = new File(DIR, "server.p12");
    /** As {@link #SERVER}, with the unknown critical extension 1.2.3.4. */
    public static final File SERVER_CRITICAL = new File(DIR, "critical.p12");
    /** Self-signed server key "server", held by no trust store. */
    public static final File SERVER_UNTRUSTED = new File(DIR, "untrusted.p12");
    /** Client keys "alice" (CN=alice) and "bob" (CN=bob), signed by the CA. */
    public static final File CLIENT = new File(DIR, "client.p12");

    /**
     * Covers both names the tests connect to.
     */
    private static final String SAN = "san=dns:localhost,ip:127.0.0.1";

    static {
        try {
            File caPem = new File(DIR, "ca.pem");
            // The CA comes first, and ca.pem must exist before signed(), which imports it into
            // each new store.
            genkey(CA, "ca", "CN=Test CA", "-ext", "bc:c");
            keytool("-exportcert", "-rfc", "-keystore", CA, "-alias", "ca", "-file", caPem);
            keytool("-importcert", "-noprompt", "-keystore", TRUSTSTORE, "-alias", "ca", "-file", caPem);
            signed(SERVER, "server", "CN=localhost", "-ext", SAN);
            // Adds an extension marked critical that validators do not know, so the JDK's PKIX
            // checks reject this chain.
            signed(SERVER_CRITICAL, "server", "CN=localhost", "-ext", SAN, "-ext", "1.2.3.4:critical=0500");
            genkey(SERVER_UNTRUSTED, "server", "CN=localhost", "-ext", SAN);
            signed(CLIENT, "alice", "CN=alice");
            // CLIENT already exists at this point, so the CA certificate is not imported twice.
            signed(CLIENT, "bob", "CN=bob");
        } catch (Exception e) {
            // A failed init leaves the class unusable; later uses throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestKeys() {
    }

    /** Loads one of the stores above. */
    public static KeyStore load(File file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /** A TLS context with SunX509 keys from keyStore and PKIX trust from trustStore (either may be null). */
    public static SSLContext context(File keyStore, File trustStore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        if (keyStore != null) {
            kmf.init(load(keyStore), PASSWORD.toCharArray());
        }
        if (trustStore != null) {
            tmf.init(load(trustStore));
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        // A null array makes SSLContext use the installed default managers.
        ctx.init(keyStore == null ? null : kmf.getKeyManagers(),
                trustStore == null ? null : tmf.getTrustManagers(), null);
        return ctx;
    }

    /**
     * A TLS server on 127.0.0.1 (port 0) with the given key store, trusting
     * {@link #TRUSTSTORE}. It handshakes each connection it accepts, records
     * the client certificate subject ("" when none, "!" and the error when the
     * handshake failed) and closes it.
     */
    public static final class TlsServer implements Closeable {
        private final SSLServerSocket server;
        private final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();

        public TlsServer(File keyStore, boolean needClientAuth) throws Exception {
            this(context(keyStore, TRUSTSTORE), needClientAuth);
        }

        /** As above, with the keys and trust of the given context. */
        public TlsServer(SSLContext context, boolean needClientAuth) throws Exception {
            server = (SSLServerSocket) context.getServerSocketFactory()
                    .createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
            server.setNeedClientAuth(needClientAuth);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve();
                }
            }, "TlsServer");
            // A daemon thread, so a server left open does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        public int getPort() {
            return server.getLocalPort();
        }

        /** The record of the next handshake, waiting at most 10 s. */
        public String next() throws InterruptedException {
            // poll returns null on timeout instead of blocking forever.
            String s = seen.poll(10, TimeUnit.SECONDS);
            if (s == null) {
                throw new IllegalStateException("no handshake within 10 s");
            }
            return s;
        }

        private void serve() {
            // After close(), accept throws and the loop ends on isClosed.
            while (!server.isClosed()) {
                try {
                    SSLSocket s = (SSLSocket) server.accept();
                    try {
                        // A stalled client would otherwise block this single accept loop.
                        s.setSoTimeout(10000);
                        s.startHandshake();
                        String subject = "";
                        try {
                            // This throws when the client sent no certificate, which leaves the
                            // record as "".
                            subject = s.getSession().getPeerPrincipal().getName();
                        } catch (SSLPeerUnverifiedException none) {
                        }
                        seen.add(subject);
                    } catch (IOException e) {
                        seen.add("!" + e);
                    } finally {
                        s.close();
                    }
                } catch (IOException closed) {
                }
            }
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    private static File tempDir() {
        try {
            File dir = Files.createTempDirectory("txkeys").toFile();
            // A directory is deleted on exit only if empty. Files registered later are deleted
            // first, because deleteOnExit works in reverse order of registration.
            dir.deleteOnExit();
            return dir;
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void genkey(File store, String alias, String dname, Object... more)
            throws Exception {
        List<Object> args = new ArrayList<Object>(Arrays.asList("-genkeypair", "-keystore",
                store, "-alias", alias, "-dname", dname, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "36500"));
        args.addAll(Arrays.asList(more));
        keytool(args.toArray());
    }

    /** Adds to store a key pair under alias whose certificate the CA signs with the extensions given. */
    private static void signed(File store, String alias, String dname, Object... ext)
            throws Exception {
        File csr = new File(DIR, alias + ".csr");
        File crt = new File(DIR, alias + ".pem");
        // A new store starts with the CA certificate so keytool can chain the signed reply when it
        // is imported.
        if (!store.exists()) {
            keytool("-importcert", "-noprompt", "-keystore", store, "-alias", "ca", "-file",
                    new File(DIR, "ca.pem"));
        }
        genkey(store, alias, dname);
        keytool("-certreq", "-keystore", store, "-alias", alias, "-file", csr);
        List<Object> args = new ArrayList<Object>(Arrays.asList("-gencert", "-rfc", "-keystore",
                CA, "-alias", "ca", "-infile", csr, "-outfile", crt, "-validity", "36500"));
        args.addAll(Arrays.asList(ext));
        keytool(args.toArray());
        keytool("-importcert", "-noprompt", "-keystore", store, "-alias", alias, "-file", crt);
    }

    private static void keytool(Object... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        // -J passes a JVM option to keytool; stopping at tier 1 only shortens each run.
        cmd.add("-J-XX:TieredStopAtLevel=1");
        for (Object a : args) {
            cmd.add(a.toString());
            if (a instanceof File) {
                ((File) a).deleteOnExit();
            }
        }
        // Appended after the caller's arguments, so every command uses PKCS12 and the shared
        // password.
        cmd.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASSWORD));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        // Output, with stderr merged, is drained to EOF before waitFor, so a full pipe cannot
        // block the child.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        if (p.waitFor() != 0) {
            throw new IllegalStateException(cmd + " failed: " + out);
        }
    }
}
