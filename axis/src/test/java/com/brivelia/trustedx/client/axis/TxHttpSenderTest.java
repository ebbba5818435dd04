/*
 * Runs TxHttpSender's plain http path, which covers request framing and headers, status handling,
 * timeout, proxy pass-through and the TxHttpTransport's own SOAPAction. It runs against the local
 * test server, a silent socket and the test proxy.
 */
package com.brivelia.trustedx.client.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.junit.Test;

public class TxHttpSenderTest extends AxisTestSupport {

	@Test
	public void postsChunkedWithSoapActionAndReadsReply() throws Exception {
		String url = startHttp();
		Service s = service("", null, null, null);
		String res = send(s, url, "<t:echo xmlns:t=\"urn:t\">hi</t:echo>");
		assertEquals("POST", reqMethod);
		// The sender always frames the request body as chunked.
		assertEquals("chunked", reqHeaders.getFirst("Transfer-Encoding"));
		assertEquals("urn:act", reqHeaders.getFirst("SOAPAction"));
		assertEquals("hi", text(reqBody, "echo", 0));
		assertEquals("done", text(res, "ok", 0));

		// a 500 reply carrying a fault comes back as that fault
		status = 500;
		reply = envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>boom</faultstring></soapenv:Fault>");
		try {
			send(s, url, "<t:echo xmlns:t=\"urn:t\"/>");
			fail();
		} catch (AxisFault f) {
			assertEquals("boom", f.getFaultString());
		}
		// any other non-2xx status fails
		status = 404;
		try {
			send(s, url, "<t:echo xmlns:t=\"urn:t\"/>");
			fail();
		} catch (AxisFault f) {
			assertTrue(causes(f), causes(f).contains("HttpResponseNotExpected"));
		}
	}

	@Test
	public void timeoutBoundsSilentServer() throws Exception {
		// The OS accepts the connection into the backlog, but nothing ever answers, so only the
		// read timeout can end the call.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			long t0 = System.currentTimeMillis();
			try {
				// Timeout is in milliseconds.
				send(service("Timeout=300", null, null, null), "http://127.0.0.1:" + silent.getLocalPort() + "/svc", "<a/>");
				fail();
			} catch (AxisFault f) {
				assertTrue(causes(f), causes(f).contains("SocketTimeoutException"));
			}
			// Proves the 300 ms bound applied, well below the 5 s limit.
			assertTrue(System.currentTimeMillis() - t0 < 5000);
		}
	}

	@Test
	public void proxyPassesRequestWithCredentials() throws Exception {
		String url = startHttp();
		String proxyOpts = "Proxy.active=true;Proxy.host=127.0.0.1;Proxy.port=" + startProxy();
		String res = send(service(proxyOpts + ";Proxy.username=u;Proxy.password=p", null, null, null), url, "<a/>");
		assertEquals("done", text(res, "ok", 0));
		// Through a plain http proxy the request line carries the absolute URL.
		assertTrue(proxyHead, proxyHead.startsWith("POST " + url + " HTTP/1.1"));
		assertTrue(proxyHead, proxyHead.contains("Proxy-Authorization: Basic dTpw\r\n"));

		// no credentials without both user and password
		send(service(proxyOpts + ";Proxy.username=u", null, null, null), url, "<a/>");
		assertTrue(proxyHead, !proxyHead.contains("Proxy-Authorization"));
	}

	@Test
	public void callWithTxHttpTransportSendsItsAction() throws Exception {
		String url = startHttp();
		Call call = (Call) service("", null, null, null).createCall();
		// The transport's action replaces the call's default SOAPAction.
		call.setTransport(new TxHttpTransport(url, "urn:tx"));
		call.invoke(new Message(envelope("<a/>")));
		assertEquals("urn:tx", reqHeaders.getFirst("SOAPAction"));
		assertEquals("done", text(call.getResponseMessage().getSOAPPartAsString(), "ok", 0));
	}
}
