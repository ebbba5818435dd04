/*
 * Checks that enabling and disabling signature file output on an export request edits the tag
 * options in two places at once: the sender's option table, which is both the request's
 * getOptions() and the pivot handler of the http transport, and the res-log handler, whose keys
 * lack the Response. prefix. Nothing is sent, so port 1 is never contacted.
 */
package com.brivelia.trustedx.client.smartwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.Handler;
import org.apache.axis.SimpleTargetedChain;
import org.junit.Test;

public class FileResponseTagTest {

	@Test
	public void signatureFileTagFollowsEnableAndDisable() throws Exception {
		SmartDscExportRequest r = new SmartDscExportRequest("http://127.0.0.1:1/dsc", new Properties());
		// the sender's options are those the transports' pivot uses when the call is made
		Hashtable sender = ((SimpleTargetedChain) r.getConfig().getTransport(new QName("http"))).getPivotHandler().getOptions();
		assertSame(sender, r.getOptions());
		Handler resLog = r.getConfig().getHandler(new QName("res-log"));

		// Raw mode lists Base64Signature in the tags and sets its asBase64 option to "false" in
		// both places.
		r.enableSignatureBase64File("raw");
		assertEquals("Base64Signature", sender.get("Response.tags"));
		assertEquals("false", sender.get("Response.Base64Signature.asBase64"));
		assertEquals("Base64Signature", resLog.getOption("tags"));
		assertEquals("false", resLog.getOption("Base64Signature.asBase64"));

		// The XML signature's tag is appended after the first; re-enabling Base64Signature in
		// base64 mode keeps a single entry and flips asBase64 to "true".
		r.enableSignatureXmlBase64File("raw");
		r.enableSignatureBase64File("base64");
		assertEquals("Base64Signature Base64XMLSignature", sender.get("Response.tags"));
		assertEquals("true", sender.get("Response.Base64Signature.asBase64"));
		assertEquals("Base64Signature Base64XMLSignature", resLog.getOption("tags"));
		assertEquals("true", resLog.getOption("Base64Signature.asBase64"));

		// Disabling removes only that tag; removing the last one leaves an empty string, not a
		// missing key.
		r.disableSignatureBase64File();
		assertEquals("Base64XMLSignature", sender.get("Response.tags"));
		assertEquals("Base64XMLSignature", resLog.getOption("tags"));
		r.disableSignatureXmlBase64File();
		assertEquals("", sender.get("Response.tags"));
		assertEquals("", resLog.getOption("tags"));
	}
}
