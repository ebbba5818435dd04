package com.brivelia.trustedx.client.axis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.XMLStringProvider;
import org.junit.After;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;

/**
 * Test server, proxy and Axis client engine deployed from a test WSDD with the module's handlers.
 */
public abstract class AxisTestSupport {

	/**
	 * Each test gets a fresh folder, which is removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected HttpServer server;
	protected ServerSocket proxy;
	/**
	 * These are written on server and proxy threads and read on the test thread.
	 */
	protected volatile String proxyHead;
	protected volatile Headers reqHeaders;
	protected volatile String reqMethod, reqBody, peer;
	/**
	 * handle reads status and reply for every exchange, so a test can change them between sends.
	 */
	protected int status = 200;
	protected String reply = envelope("<t:ok xmlns:t=\"urn:t\">done</t:ok>");

	@After
	public void stopServers() throws IOException {
		if (server != null) server.stop(0);
		if (proxy != null) proxy.close();
	}

	protected String start(HttpServer s) {
		server = s;
		server.createContext("/", this::handle);
		server.start();
		// Returns the URL without its scheme, so the caller prepends http or https.
		return "://127.0.0.1:" + server.getAddress().getPort() + "/svc";
	}

	protected String startHttp() throws IOException {
		// Port 0 picks a free port, and backlog 0 leaves the queue length to the system.
		return "http" + start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	private void handle(HttpExchange ex) throws IOException {
		reqMethod = ex.getRequestMethod();
		reqHeaders = ex.getRequestHeaders();
		reqBody = new String(read(ex.getRequestBody()), "UTF-8");
		// Only https exchanges set peer. It is "" when the client presented no certificate.
		if (ex instanceof HttpsExchange) try {
			peer = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName();
		} catch (SSLPeerUnverifiedException e) {
			peer = "";
		}
		byte[] b = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		// large replies go chunked, small ones with a Content-Length
		ex.sendResponseHeaders(status, b.length > 4096 ? 0 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/**
	 * Starts a proxy to the test server, one connection at a time: CONNECT opens a tunnel, any other
	 * request is passed on as it is. The request head it received is kept in proxyHead.
	 */
	protected int startProxy() throws IOException {
		proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// Every accepted client gets a new connection to the test server, whatever host its
			// request names.
			while (!proxy.isClosed()) try (Socket c = proxy.accept(); Socket s = new Socket("127.0.0.1", server.getAddress().getPort())) {
				c.setSoTimeout(5000);
				s.setSoTimeout(5000);
				InputStream in = c.getInputStream();
				StringBuilder head = new StringBuilder();
				// Reads one byte at a time up to the blank line, so no body byte is consumed
				// before the head is handled.
				for (int ch; !head.toString().endsWith("\r\n\r\n") && (ch = in.read()) != -1;) head.append((char) ch);
				proxyHead = head.toString();
				// The CONNECT head is answered here and not forwarded. Piping then carries the TLS
				// bytes end to end.
				if (proxyHead.startsWith("CONNECT")) c.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
				else s.getOutputStream().write(proxyHead.getBytes("ISO-8859-1"));
				// Server-to-client runs in its own thread. When client-to-server ends or times out
				// after 5 s, closing both sockets ends the other pipe.
				Thread back = new Thread(() -> pipe(s, c));
				back.setDaemon(true);
				back.start();
				pipe(c, s);
			} catch (IOException e) {
				// closed, or the test sees what went wrong through the client
			}
		});
		t.setDaemon(true);
		t.start();
		return proxy.getLocalPort();
	}

	private static void pipe(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
		} catch (IOException e) {
			// the other side closed
		}
	}

	/**
	 * Client engine from a test WSDD: "sender" (TxHttpSender) is the pivot of the http and tx-http
	 * transports; "authN", "req-log" (request flow) and "res-log" (response flow) are deployed when
	 * their options are given. Options are "name=value" pairs separated by ';'.
	 */
	protected Service service(String sender, String authN, String reqLog, String resLog) {
		StringBuilder w = new StringBuilder("<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
				+ " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">");
		// Empty Request.tags and Response.tags always come before the test's own sender options.
		handler(w, "sender", "TxHttpSender", "Request.tags=;Response.tags=;" + sender);
		handler(w, "authN", "TxAuthNHandler", authN);
		handler(w, "req-log", "TxLoggerHandler", reqLog);
		handler(w, "res-log", "TxLoggerHandler", resLog);
		// Both transports share the same flows. In the request flow authN runs before req-log.
		String flows = "<requestFlow>" + (authN != null ? "<handler type=\"authN\"/>" : "")
				+ (reqLog != null ? "<handler type=\"req-log\"/>" : "") + "</requestFlow>"
				+ (resLog != null ? "<responseFlow><handler type=\"res-log\"/></responseFlow>" : "");
		w.append("<transport name=\"http\" pivot=\"sender\">").append(flows).append("</transport>");
		w.append("<transport name=\"tx-http\" pivot=\"sender\">").append(flows).append("</transport>");
		return new Service(new XMLStringProvider(w.append("</deployment>").toString()));
	}

	private static void handler(StringBuilder w, String name, String cls, String opts) {
		if (opts == null) return;
		w.append("<handler name=\"").append(name).append("\" type=\"java:").append(AxisTestSupport.class.getPackage().getName())
				.append('.').append(cls).append("\">");
		// A pair without '=' or starting with it is skipped. Values are inserted unescaped and
		// cannot hold ';', quotes, '<' or '&'.
		for (String kv : opts.split(";")) {
			int i = kv.indexOf('=');
			if (i > 0) w.append("<parameter name=\"").append(kv.substring(0, i)).append("\" value=\"")
					.append(kv.substring(i + 1)).append("\"/>");
		}
		w.append("</handler>");
	}

	/** Sends the body in an envelope with SOAPAction urn:act; returns the response message. */
	protected String send(Service s, String url, String body) throws Exception {
		Call call = (Call) s.createCall();
		call.setTargetEndpointAddress(url);
		call.setUseSOAPAction(true);
		call.setSOAPActionURI("urn:act");
		call.setTimeout(Integer.valueOf(10000));
		call.invoke(new Message(envelope(body)));
		return call.getResponseMessage().getSOAPPartAsString();
	}

	/** Sends with these sender options and expects a fault naming the reason. */
	protected void fails(String sender, String url, String reason) throws Exception {
		try {
			send(service(sender, null, null, null), url, "<a/>");
			Assert.fail("no fault, expected " + reason);
		} catch (AxisFault f) {
			// The whole cause chain is searched, so the reason may come from any nested exception.
			Assert.assertTrue(causes(f), causes(f).contains(reason));
		}
	}

	protected static String envelope(String body) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>";
	}

	/** Text of the n-th (from 0) element with that local name. */
	protected static String text(String xml, String local, int n) {
		// Captures the text up to the next '<'. For example, text("<t:ok>done</t:ok>", "ok", 0) is
		// "done". Self-closed elements never match, and fewer than n+1 matches give null.
		Matcher m = Pattern.compile("<(?:\\w+:)?" + local + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
		for (int i = 0; i <= n; i++) if (!m.find()) return null;
		return m.group(1);
	}

	/** Messages of the exception and its causes. */
	protected static String causes(Throwable t) {
		StringBuilder sb = new StringBuilder();
		// toString includes the class name, so a reason such as SSLHandshakeException matches by
		// its type.
		for (; t != null; t = t.getCause()) sb.append(t).append(" | ");
		return sb.toString();
	}

	protected static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
		return out.toByteArray();
	}

	protected static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}
}
