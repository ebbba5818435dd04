/*
 * Each test builds a wrapper request against the shared server URL, sends it and checks the parsed
 * response or the SOAP fault text. Helpers build an agent1 AuthN request with an optional username
 * token, an AuthZ request from subject, resource and action, and attribute or AuthZ requests that
 * carry a SmartHeader. fault() turns an expected AxisFault into its fault string. The AuthZ tests
 * first obtain an assertion or its id reference through AuthN, so they depend on that path
 * working.
 */
package com.brivelia.trustedx.client.smartwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.axis.AxisFault;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3.www._2002._03.xkms.RegisterRequestType;
import org.w3.www._2002._03.xkms.RegisterResultType;

import com.brivelia.trustedx.stubs.StandInServer;

/**
 * The jobs of the wrappers end to end: the stand-in server in-process on a free localhost port,
 * the shipped client-config.wsdd and TxHttpSender. One server for the class; the only deletion
 * removes a device entry, which no other test counts.
 */
public class StandInJobsTest {

	/**
	 * Secret the server accepts for agent1; agentUsernameToken shows that any other value fails
	 * the HMAC check.
	 */
	static final String SECRET1 = "gZRkldEz+5rdtgnvzRmRq6tilz6=";
	static final String REPORTS = "http://example.org/reports";
	static StandInServer server;
	static String url;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	interface Call {
		void run() throws Exception;
	}

	/** Runs c, which must fail with a SOAP fault; returns the fault string. */
	static String fault(Call c) throws Exception {
		try {
			c.run();
		} catch (AxisFault e) {
			return e.getFaultString();
		}
		fail("no fault");
		return null;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StandInServer(0);
		server.start();
		url = "http://127.0.0.1:" + server.getPort() + "/TWS";
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The agent id is always agent1; the username token is set only when user is non-null, leaving
	 * room for a certificate credential instead.
	 */
	static SmartAuthNRequest agent(Properties p, String secret, String user, String password) throws Exception {
		SmartAuthNRequest r = new SmartAuthNRequest(url, p);
		r.setAgentId("agent1");
		r.setSecret(secret);
		if (user != null) {
			r.setUsernameTokenUsername(user);
			r.setUsernameTokenPassword(password);
		}
		return r;
	}

	/**
	 * A null respondWith keeps the default reply, which agentUsernameToken shows is the whole
	 * assertion.
	 */
	static SmartAuthNRequest alice(String respondWith) throws Exception {
		SmartAuthNRequest r = agent(new Properties(), SECRET1, "alice", "alice-pw-1");
		if (respondWith != null) {
			r.setRespondWith(respondWith);
		}
		return r;
	}

	static SmartAuthZRequest authZ(String subject, String resource, String action) throws Exception {
		SmartAuthZRequest z = new SmartAuthZRequest(url, new Properties());
		z.setSubjectUsername(subject);
		z.setResource(resource);
		z.setAction(action);
		return z;
	}

	@Test
	public void agentUsernameToken() throws Exception {
		// By default the reply holds the full SAML assertion naming alice; asking for an artifact
		// or an id reference returns only that form and leaves the others null.
		SmartAuthNResponse r = alice(null).send();
		assertTrue(r.getAssertion(), r.getAssertion().startsWith("<saml:Assertion") && r.getAssertion().contains(">alice<"));
		r = alice("assertionArtifact").send();
		assertTrue(r.getAssertionArtifact() != null && r.getAssertion() == null && r.getAssertionIdReference() == null);
		r = alice("assertionIdReference").send();
		assertTrue(r.getAssertionIdReference().startsWith("_"));
		assertNull(r.getAssertion());

		// A different secret fails the HMAC check and a wrong password fails the username token;
		// each arrives as a SOAP fault.
		String f = fault(() -> agent(new Properties(), "85lNVOHPVixC4Yzwgy76Kq6e3tM=", "alice", "alice-pw-1").send());
		assertTrue(f, f.contains("HMAC"));
		f = fault(() -> agent(new Properties(), SECRET1, "alice", "nope").send());
		assertTrue(f, f.contains("wrong password"));
	}

	@Test
	public void directAndCertificateCredentials() throws Exception {
		// A direct request needs only the entity name; an agent request can carry bob's
		// certificate from the server as a binary security token instead, and both yield an
		// assertion for bob.
		SmartAuthNRequest r = new SmartAuthNRequest(url, new Properties());
		r.setRequestType("direct");
		r.setEntityUsername("bob");
		assertTrue(r.send().getAssertion().contains(">bob<"));

		r = agent(new Properties(), SECRET1, null, null);
		r.setBinarySecurityTokenCert(server.getUserCertificate("bob"));
		assertTrue(r.send().getAssertion().contains(">bob<"));

		// A signed token the server cannot handle as CMS comes back as a fault that mentions CMS.
		SmartAuthNRequest sig = agent(new Properties(), SECRET1, null, null);
		sig.setBinarySecurityTokenSign("MIIB");
		String f = fault(sig::send);
		assertTrue(f, f.contains("CMS"));
	}

	@Test
	public void policyInAssertion() throws Exception {
		// The authN.policy property and setPolicy on a single request both appear as the
		// assertion's AuthenticationMethod.
		Properties p = new Properties();
		p.setProperty("authN.policy", "urn:oid:1.3.6.1.4.1.99.1");
		String a = agent(p, SECRET1, "alice", "alice-pw-1").send().getAssertion();
		assertTrue(a, a.contains("AuthenticationMethod=\"urn:oid:1.3.6.1.4.1.99.1\""));

		SmartAuthNRequest r = alice(null);
		r.setPolicy("urn:oid:1.2.3");
		a = r.send().getAssertion();
		assertTrue(a, a.contains("AuthenticationMethod=\"urn:oid:1.2.3\""));
	}

	@Test
	public void attributeQuery() throws Exception {
		// The two designators return alice's mail and manager role but not the sales value; an
		// unknown subject yields status Requester, not a fault.
		SmartAttributeQueryRequest q = new SmartAttributeQueryRequest(url, new Properties());
		q.setSubjectUsername("alice");
		q.setAttributeDesignator("{urn:example:attributes}mail");
		q.setAttributeDesignator("{urn:example:attributes}role");
		SmartAttributeQueryResponse r = q.send();
		String a = r.getAssertionAttribute();
		assertEquals("Success", r.getStatus());
		assertTrue(a, a.contains("alice@example.org") && a.contains("manager") && !a.contains("sales"));

		q = new SmartAttributeQueryRequest(url, new Properties());
		q.setSubjectUsername("mallory");
		q.setAttributeDesignator("{urn:example:attributes}mail");
		assertEquals("Requester", q.send().getStatus());
	}

	@Test
	public void authZByReferenceAndByWholeAssertion() throws Exception {
		// Each case runs once by assertion id reference and once with the whole assertion, and
		// both must reach the same decision; the resource with an apostrophe is still permitted.
		String idref = alice("assertionIdReference").send().getAssertionIdReference();
		String whole = alice(null).send().getAssertion();
		String[][] cases = { { REPORTS, "write", "Permit" }, { "http://example.org/other", "read", "Deny" },
				{ "http://example.org/o'brien", "read", "Permit" } };
		for (String[] c : cases) {
			SmartAuthZRequest z = authZ("alice", c[0], c[1]);
			z.setAssertionIdReference(idref);
			SmartAuthZResponse r = z.send();
			assertEquals("Success", r.getStatus());
			assertEquals(c[2], r.getDecision());
			z = authZ("alice", c[0], c[1]);
			z.setAssertion(whole);
			assertEquals(c[2], z.send().getDecision());
		}
		// A whole assertion with its AssertionID altered, or an id the server never issued, gives
		// Indeterminate rather than a fault.
		SmartAuthZRequest z = authZ("alice", REPORTS, "read");
		z.setAssertion(whole.replaceFirst("AssertionID=\"_", "AssertionID=\"_0"));
		assertEquals("Indeterminate", z.send().getDecision());
		z = authZ("alice", REPORTS, "read");
		z.setAssertionIdReference("_never");
		assertEquals("Indeterminate", z.send().getDecision());
	}

	@Test
	public void count() throws Exception {
		// The XPath counts three person entities; a malformed XPath comes back as a fault that
		// mentions XPath.
		SmartCountRequest c = new SmartCountRequest(url, new Properties());
		c.setXPath("/entities/entity[@type='person']");
		SmartCountResponse r = c.send();
		assertEquals("Success", r.getResult());
		assertEquals(3, r.getData());

		SmartCountRequest bad = new SmartCountRequest(url, new Properties());
		bad.setXPath("/entities/entity[");
		String f = fault(bad::send);
		assertTrue(f, f.contains("XPath"));
	}

	static int countDevices() throws Exception {
		SmartCountRequest c = new SmartCountRequest(url, new Properties());
		c.setXPath("//entity[@type='device']");
		return c.send().getData();
	}

	@Test
	public void deleteThenCount() throws Exception {
		// Counting before and after instead of against a fixed number keeps the check apart from
		// other tests. The filter hits printer-1 but not gateway-1, and the device count drops by
		// one.
		int before = countDevices();
		SmartDeleteRequest d = new SmartDeleteRequest(url, new Properties());
		d.setXPath("//entity[@type='device' and department='sales']");
		SmartDeleteResponse r = d.send();
		assertEquals("Success", r.getResult());
		assertTrue(r.getRepositoryInfo(), r.getRepositoryInfo().contains("printer-1") && !r.getRepositoryInfo().contains("gateway-1"));
		assertEquals(before - 1, countDevices());
	}

	/**
	 * Reads the id the wrapper generated for a register request, so a response can be matched to
	 * its request.
	 */
	static String id(SmartRegisterRequest r) {
		return ((RegisterRequestType) r.getInternalObject()).getId().toString();
	}

	static String requestId(SmartCompoundResponse r, int i) {
		return ((RegisterResultType) r.getRegisterResponse(i).getInternalObject()).getRequestId().toString();
	}

	@Test
	public void compoundRegister() throws Exception {
		// Two register requests in one compound call get two responses in the same order, each
		// carrying its own request's id.
		SmartCompoundRequest k = new SmartCompoundRequest(url, new Properties());
		SmartRegisterRequest r1 = new SmartRegisterRequest(), r2 = new SmartRegisterRequest();
		k.setRegisterRequest(r1);
		k.setRegisterRequest(r2);
		SmartCompoundResponse r = k.send();
		assertTrue(r.getResultMajor().endsWith("Success"));
		assertEquals(2, r.getNumberRegisterResponses());
		assertEquals(id(r1), requestId(r, 0));
		assertEquals(id(r2), requestId(r, 1));
		assertTrue(r.getRegisterResponse(0).getResultMajor().endsWith("Success"));
		assertTrue(r.getRegisterResponse(1).getResultMajor().endsWith("Success"));

		k = new SmartCompoundRequest(url, new Properties());
		// The same request object added twice sends one id twice: the first succeeds and the
		// second gets a Sender result.
		SmartRegisterRequest r3 = new SmartRegisterRequest();
		k.setRegisterRequest(r3);
		k.setRegisterRequest(r3);
		r = k.send();
		assertTrue(r.getRegisterResponse(0).getResultMajor().endsWith("Success"));
		assertTrue(r.getRegisterResponse(1).getResultMajor().endsWith("Sender"));
	}

	/**
	 * A SmartHeader with bob's credentials rides along, and a wrong password turns the whole call
	 * into a fault.
	 */
	static SmartAttributeQueryRequest bobRole(String password) throws Exception {
		SmartAttributeQueryRequest q = new SmartAttributeQueryRequest(url, new Properties());
		q.setSubjectUsername("bob");
		q.setAttributeDesignator("{urn:example:attributes}role");
		q.setHeader(new SmartHeader("bob", password));
		return q;
	}

	static SmartAuthZRequest bobRead(String assertion, String password) throws Exception {
		SmartAuthZRequest z = authZ("bob", REPORTS, "read");
		z.setAssertion(assertion);
		z.setHeader(new SmartHeader("bob", password));
		return z;
	}

	@Test
	public void smartHeader() throws Exception {
		assertEquals("Success", bobRole("bob-pw-2").send().getStatus());
		String f = fault(bobRole("x")::send);
		assertTrue(f, f.contains("wrong password"));

		// the hand-built AuthZ call carries the header its own way
		String whole = agent(new Properties(), SECRET1, "bob", "bob-pw-2").send().getAssertion();
		assertEquals("Permit", bobRead(whole, "bob-pw-2").send().getDecision());
		f = fault(bobRead(whole, "x")::send);
		assertTrue(f, f.contains("wrong password"));
		// two headers go in one soap:Header, and the server checks each
		SmartAuthZRequest z = bobRead(whole, "bob-pw-2");
		// The second setHeader adds to the first instead of replacing it; the call is permitted
		// only while both credentials are right.
		z.setHeader(new SmartHeader("alice", "alice-pw-1"));
		assertEquals("Permit", z.send().getDecision());
		z = bobRead(whole, "bob-pw-2");
		z.setHeader(new SmartHeader("alice", "x"));
		f = fault(z::send);
		assertTrue(f, f.contains("wrong password"));
	}

	@Test
	public void requestAndResponseLogs() throws Exception {
		// With both logs active and saving into the same empty folder, one count call writes two
		// files, which together contain the request and response element names.
		File dir = tmp.getRoot();
		Properties p = new Properties();
		for (String h : new String[] { "req-log", "res-log" }) {
			p.setProperty(h + ".active", "true");
			p.setProperty(h + ".savePath", dir.getPath());
		}
		SmartCountRequest c = new SmartCountRequest(url, p);
		c.setXPath("//entity");
		c.send();
		File[] logs = dir.listFiles();
		assertEquals(2, logs.length);
		StringBuilder all = new StringBuilder();
		for (File log : logs) {
			all.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		}
		assertTrue(all.toString(), all.indexOf("TwsEPCountArg") >= 0 && all.indexOf("TwsEPCountRes") >= 0);
	}
}
