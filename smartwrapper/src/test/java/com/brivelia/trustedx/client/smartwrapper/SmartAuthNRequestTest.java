/*
 * Tests rules SmartAuthNRequest enforces locally, without a server. Agent-part setters throw
 * InvalidOrderException while the request type is direct. Send refuses to go out without both
 * agent id and secret. fillRequest computes the agent's auth value.
 */
package com.brivelia.trustedx.client.smartwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.brivelia.trustedx.client.smartwrapper.exception.InvalidOrderException;
import com.brivelia.www.TWS.AgentAuthNData;
import com.brivelia.www.TWS.AuthNRequestType;

public class SmartAuthNRequestTest {

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Passes only if c throws InvalidOrderException; a normal return fails the test and any other
	 * exception propagates.
	 */
	static void assertInvalidOrder(String what, Call c) throws Exception {
		try {
			c.run();
			fail(what);
		} catch (InvalidOrderException e) {
			// expected
		}
	}

	static SmartAuthNRequest request(String url) throws Exception {
		return new SmartAuthNRequest(url, new Properties());
	}

	@Test
	public void agentSettersNeedTheAgentPart() throws Exception {
		SmartAuthNRequest r = request("http://127.0.0.1:1/aa");
		// While the type is "direct", every agent-part setter, from the agent id to the security
		// token reference, is rejected.
		r.setRequestType("direct");
		assertInvalidOrder("agentId", () -> r.setAgentId("a"));
		assertInvalidOrder("secret", () -> r.setSecret("c2VjcmV0"));
		assertInvalidOrder("ip", () -> r.setIpAddress("10.0.0.1"));
		assertInvalidOrder("method", () -> r.setMethod("urn:m"));
		assertInvalidOrder("authoritative", () -> r.setAuthoritative(true));
		assertInvalidOrder("user", () -> r.setUsernameTokenUsername("u"));
		assertInvalidOrder("password", () -> r.setUsernameTokenPassword("p"));
		assertInvalidOrder("pwdType", () -> r.setUsernameTokenPwdType("clear"));
		assertInvalidOrder("bst", () -> r.setBinarySecurityTokenCert("AAAA"));
		assertInvalidOrder("str", () -> r.setSecurityTokenReferenceXmlSign("<x/>"));
		// back to agent: the setters work again
		r.setRequestType("agent");
		r.setAgentId("a");
	}

	@Test
	public void sendWithoutAgentIdOrSecretSendsNothing() throws Exception {
		// A listening socket with a 300 ms accept timeout: a connection opened by either send
		// would wait in the backlog and be returned by accept(), so a timeout proves neither
		// request left the client.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(300);
			SmartAuthNRequest r = request("http://127.0.0.1:" + server.getLocalPort() + "/aa");
			r.setSecret("c2VjcmV0");
			assertInvalidOrder("no agent id", r::send);
			r = request("http://127.0.0.1:" + server.getLocalPort() + "/aa");
			r.setAgentId("agent1");
			assertInvalidOrder("no secret", r::send);
			try {
				server.accept().close();
				fail("a connection was made");
			} catch (SocketTimeoutException e) {
				// nothing was sent
			}
		}
	}

	@Test
	public void authIsHmacSha1OfAgentRandCreatedIp() throws Exception {
		byte[] key = "agent secret key".getBytes("UTF-8");
		SmartAuthNRequest r = request("http://127.0.0.1:1/aa");
		r.setAgentId("agent1");
		r.setSecret(Base64.getEncoder().encodeToString(key));
		r.setIpAddress("10.1.2.3");
		// fillRequest builds the AuthN structure without sending, so the generated rand and
		// created values can be read back.
		r.fillRequest();

		AgentAuthNData a = ((AuthNRequestType) r.getInternalObject()).getAgent();
		// Recomputes HMAC-SHA1 keyed with the decoded secret over agent id, Base64 of the 20-byte
		// rand, created value and IP address, joined in that order without separators, and expects
		// the same bytes in auth.
		assertEquals(20, a.getRand().length);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		byte[] expected = mac.doFinal(("agent1" + Base64.getEncoder().encodeToString(a.getRand())
				+ a.getCreated() + "10.1.2.3").getBytes("UTF-8"));
		assertArrayEquals(expected, a.getAuth());
	}
}
