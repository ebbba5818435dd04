/*
 * Exercises SmartWrapperUtil's static helpers directly. They serialize a generated bean or a DOM
 * subtree to XML text and parse it back. They follow indexed paths over DOM nodes and add or
 * remove space-separated tags in an options table. They load properties from the file a system
 * property names and route configuration keys to an Axis engine's handlers and senders. Only the
 * properties test touches JVM-wide state, and it puts back the system property it changes.
 */
package com.brivelia.trustedx.client.smartwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.message.MessageElement;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

import assertion._0._1.SAML.tc.names.oasis.NameIdentifierType;

import com.brivelia.www.TWS.TWSEPLocator;

public class SmartWrapperUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";

	@Test
	public void serializesBeanAndDomNode() throws Exception {
		NameIdentifierType nit = new NameIdentifierType("alice");
		nit.setFormat(new org.apache.axis.types.URI("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"));
		QName type = NameIdentifierType.getTypeDesc().getXmlType();
		// The bean comes out as an element with the given namespace and local name and no XML
		// declaration; parsed back it keeps the Format attribute and the text value.
		String xml = SmartWrapperUtil.serialize(nit, type, SAML, "NameIdentifier");
		assertTrue(xml, !xml.startsWith("<?xml"));
		MessageElement e = SmartWrapperUtil.getMessageElementFromString(xml);
		assertEquals(SAML, e.getNamespaceURI());
		assertEquals("NameIdentifier", e.getLocalName());
		assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified", e.getAttribute("Format"));
		assertEquals("alice", e.getValue());
		// the known namespaces get their fixed prefix
		assertTrue(SmartWrapperUtil.serialize(nit, type, "http://www.brivelia.com/TWS", "X").startsWith("<css:X "));
		// A null object serializes to null rather than to an empty element.
		assertNull(SmartWrapperUtil.serialize(null, type, SAML, "NameIdentifier"));

		// a DOM element below its namespace declaration comes out on its own, declaration included
		Node root = SmartWrapperUtil.getMessageElementFromString(
				"<r xmlns:saml='" + SAML + "'><saml:Assertion ID='a1'><saml:x>1</saml:x></saml:Assertion></r>").getAsDOM();
		// The output keeps the saml namespace declaration from the root, so the reparsed element
		// still has its namespace, ID attribute and child.
		e = SmartWrapperUtil.getMessageElementFromString(SmartWrapperUtil.serialize(root, "/saml:Assertion"));
		assertEquals(SAML, e.getNamespaceURI());
		assertEquals("a1", e.getAttribute("ID"));
		assertEquals("1", e.getChildElement(new QName(SAML, "x")).getValue());
	}

	@Test
	public void getXmlNodeFollowsIndexedPrefixedPaths() throws Exception {
		// The root has two a:s children: the first holds a:n 1, the second holds a:n 2, a:n 3 and
		// a:t 4.
		Node root = SmartWrapperUtil.getMessageElementFromString("<r xmlns:a='urn:a'>"
				+ "<a:s><a:n>1</a:n></a:s><a:s><a:n>2</a:n><a:n>3</a:n><a:t>4</a:t></a:s></r>").getAsDOM();
		// Parenthesized indexes are zero-based: s(1) is the second a:s and n(1) its second a:n,
		// giving 3. Without indexes the first match is taken and the leading slash is optional, so
		// a:s/a:n gives 1.
		assertEquals("3", text(SmartWrapperUtil.getXmlNode(root, "/a:s(1)/a:n(1)")));
		assertEquals("1", text(SmartWrapperUtil.getXmlNode(root, "a:s/a:n")));
		// The test expects /a:t to reach the a:t inside the second a:s, while under s(0), which
		// has no a:t, the same step gives null.
		assertEquals("4", text(SmartWrapperUtil.getXmlNode(root, "/a:t")));
		// "/" returns the starting node itself; an unprefixed name or an index past the last
		// match, such as s(2), returns null.
		assertSame(root, SmartWrapperUtil.getXmlNode(root, "/"));
		assertNull(SmartWrapperUtil.getXmlNode(root, "/s"));
		assertNull(SmartWrapperUtil.getXmlNode(root, "/a:s(2)"));
		assertNull(SmartWrapperUtil.getXmlNode(root, "/a:s(0)/a:t"));
	}

	static String text(Node n) {
		return n.getFirstChild().getNodeValue();
	}

	@Test
	public void addAndRemoveWholeTags() {
		// Tags are matched as whole words: adding "ab" twice keeps one copy, "a" stays separate
		// from "ab", and removing "b" changes nothing.
		Hashtable o = new Hashtable();
		o.put("Response.tags", "");
		SmartWrapperUtil.addTag(o, "Response.tags", "ab");
		SmartWrapperUtil.addTag(o, "Response.tags", "a");
		SmartWrapperUtil.addTag(o, "Response.tags", "ab");
		SmartWrapperUtil.addTag(o, "Response.tags", "c");
		assertEquals("ab a c", o.get("Response.tags"));
		SmartWrapperUtil.removeTag(o, "Response.tags", "b");
		SmartWrapperUtil.removeTag(o, "Response.tags", "a");
		assertEquals("ab c", o.get("Response.tags"));
		// Removing every tag leaves the empty string.
		SmartWrapperUtil.removeTag(o, "Response.tags", "c");
		SmartWrapperUtil.removeTag(o, "Response.tags", "ab");
		assertEquals("", o.get("Response.tags"));
	}

	@Test
	public void getPropertiesReadsTheFileNamedBySystemProperty() throws Exception {
		// The file holds two keys and getProperties returns exactly those; pointing the property
		// at a missing file gives empty properties rather than an exception.
		File f = tmp.newFile("sw.properties");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write("Timeout=3000\nres-log.active=true\n".getBytes());
		}
		// The system property is JVM-wide, so the old value is saved here and restored or cleared
		// in finally.
		String old = System.getProperty(SmartWrapperUtil.CONFIG_FILENAME_PROPERTY);
		try {
			System.setProperty(SmartWrapperUtil.CONFIG_FILENAME_PROPERTY, f.getPath());
			Properties p = SmartWrapperUtil.getProperties();
			assertEquals(2, p.size());
			assertEquals("3000", p.getProperty("Timeout"));
			assertEquals("true", p.getProperty("res-log.active"));
			System.setProperty(SmartWrapperUtil.CONFIG_FILENAME_PROPERTY, new File(tmp.getRoot(), "none").getPath());
			assertTrue(SmartWrapperUtil.getProperties().isEmpty());
		} finally {
			if (old == null) System.clearProperty(SmartWrapperUtil.CONFIG_FILENAME_PROPERTY);
			else System.setProperty(SmartWrapperUtil.CONFIG_FILENAME_PROPERTY, old);
		}
	}

	@Test
	public void setPropertiesRoutesKeysToTheShippedHandlers() throws Exception {
		// Each TWSEPLocator engine holds its own configuration with the req-log, res-log and authN
		// handlers and the shipped transports.
		AxisEngine engine = new TWSEPLocator().getEngine();
		Properties p = new Properties();
		p.setProperty("req-log.active", "true");
		p.setProperty("res-log.savePath", "/out");
		p.setProperty("authN.policy", "urn:p");
		p.setProperty("Timeout", "3000");
		p.setProperty("Request.loadPath", "/in");
		p.setProperty("Response.savePath", "/saved");
		// Keys with a handler prefix go to that handler without the prefix; plain keys go to the
		// senders. Request.loadPath also reaches req-log as loadPath, and Response.savePath
		// reaches res-log as loadPath.
		SmartWrapperUtil.setProperties(engine, p);

		assertEquals("true", option(engine, "req-log", "active"));
		assertEquals("/in", option(engine, "req-log", "loadPath"));
		assertEquals("/out", option(engine, "res-log", "savePath"));
		assertEquals("/saved", option(engine, "res-log", "loadPath"));
		assertEquals("urn:p", option(engine, "authN", "policy"));
		assertNull(option(engine, "authN", "Timeout"));
		// plain keys reach the sender, the pivot of every shipped transport
		for (String t : new String[] {"http", "https", "tx-http"}) {
			// Each transport's sender options get the plain keys, and handler-prefixed keys such
			// as authN.policy do not appear there.
			Hashtable sender = SmartWrapperUtil.getTransportOptions(engine, t);
			assertEquals("3000", sender.get("Timeout"));
			assertEquals("/in", sender.get("Request.loadPath"));
			assertEquals("/saved", sender.get("Response.savePath"));
			assertNull(sender.get("policy"));
		}
		// another locator's engine is untouched
		assertEquals("false", option(new TWSEPLocator().getEngine(), "req-log", "active"));
	}

	/**
	 * Reads one option of a named handler from the engine's configuration.
	 */
	static Object option(AxisEngine engine, String handler, String key) throws Exception {
		return engine.getConfig().getHandler(new QName(handler)).getOption(key);
	}
}
