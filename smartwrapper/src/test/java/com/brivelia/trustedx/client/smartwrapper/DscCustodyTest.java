/*
 * Drives the custody-job wrappers against a new StandInServer per test, on a free localhost port,
 * and the tests rely on each one starting from the same archive, since some of them delete or
 * change entries. Helpers turn a status page into the archive reference suffixes it holds, look up
 * one reference, and parse the signer certificate out of a metadata entry. The tests cover status
 * filtering and paging, the result codes of verify, update and delete, each entry's own signer
 * chain, and export both inline and to files alongside the response log.
 */
package com.brivelia.trustedx.client.smartwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivelia.trustedx.stubs.StandInServer;
import com.brivelia.www.TWS.DscExportResponseType;
import com.brivelia.www.TWS.Metadata;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.apache.axis.encoding.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Digital signature custody jobs through the stand-in: status search and paging, verify, update,
 * delete, the signer chain of the metadata, export, and export to files with the response log.
 */
public class DscCustodyTest {
	private static final String DANA = "CN=Dana Ortiz,OU=Custody signers,O=Example,C=ES";
	/**
	 * Written with spaces after the commas, unlike DANA, yet as a status filter it still selects
	 * entries 3 and 4; the certificate check compares against the spaceless form because
	 * X500Principal.getName() returns RFC 2253 output.
	 */
	private static final String ERIK = "CN=Erik Lund, OU=Custody signers, O=Example, C=ES";
	private static final String TEN_YEARS = "urn:stand-in:policy:ten-years";
	private static final String SUCCESS = "urn:oasis:names:tc:dss:1.0:resultmajor:Success";
	/**
	 * Prefix of every archive reference; refs() strips it so a page reads as "1 2" instead of full
	 * URNs.
	 */
	private static final String ARCHIVE = "urn:stand-in:archive:";

	/**
	 * Used only by the file-export test, for its save and log folders.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StandInServer server;
	private String url;

	@Before
	public void startStandIn() throws Exception {
		// Port 0 lets the server bind any free port, and the URL is built from getPort() only
		// after start().
		server = new StandInServer(0);
		server.start();
		url = "http://127.0.0.1:" + server.getPort() + "/TWSDSC";
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	/** The archive references of a status page, in order, separated by spaces. */
	private static String refs(SmartDscStatusResponse res) throws Exception {
		// Walks indexes 0 to getNumberMetadata()-1, casts each wrapper's internal object to the
		// generated Metadata bean and drops the ARCHIVE prefix. Entries 1 and 2 give "1 2"; an
		// empty page gives the empty string.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < res.getNumberMetadata(); i++) {
			Metadata m = (Metadata) res.getMetadata(i).getInternalObject();
			sb.append(sb.length() == 0 ? "" : " ").append(m.getArchiveReference().toString().substring(ARCHIVE.length()));
		}
		return sb.toString();
	}

	private SmartDscStatusResponse findReference(String reference) throws Exception {
		// Filters by the reference alone, so a total of 0 shows that the entry no longer exists.
		SmartDscStatusRequest r = new SmartDscStatusRequest(url, new Properties());
		r.setArchiveReference(reference);
		return r.send();
	}

	private static X509Certificate certificate(SmartDscMetadataResult m) throws Exception {
		// The signer certificate comes as a Base64 string; Axis's Base64 decodes it to DER bytes,
		// which the X.509 CertificateFactory parses.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.decode(m.getSignerChain().getSignerCertificateBinary())));
	}

	@Test
	public void statusFiltersByConditionsAndPages() throws Exception {
		// All six conditions together match three entries. With setNextElements(2) the first page
		// holds 2 of the 3, starts at 0, and getEnd() is false because one entry is left.
		SmartDscStatusRequest r = new SmartDscStatusRequest(url, new Properties());
		r.setRequestId("status-1");
		r.setDocumentTitle("CONTRACT");
		r.setDocumentKeyword("contract");
		r.setDocumentKeyword("sales");
		r.setSignerDn(DANA);
		r.setArchivingPolicy(TEN_YEARS);
		r.setAddCustomMetadata("department", "sales");
		r.setNextElements(2);
		SmartDscStatusResponse page = r.send();
		assertEquals("status-1", page.getRequestId());
		assertEquals(SUCCESS, page.getResultMajor());
		assertEquals(3, page.getTotalElements());
		assertEquals(2, page.getNumElements());
		assertEquals(0, page.getStartAt());
		assertFalse(page.getEnd());
		assertEquals("1 2", refs(page));

		// Same request with the offset moved to 2: the page holds only entry 5, and getEnd() turns
		// true since 2 + 1 reaches the total of 3.
		r.setStartAt(2);
		page = r.send();
		assertEquals(3, page.getTotalElements());
		assertEquals(1, page.getNumElements());
		assertEquals(2, page.getStartAt());
		assertTrue(page.getEnd());
		assertEquals("5", refs(page));

		// custom metadata matches by name and value; each condition narrows the archive
		r = new SmartDscStatusRequest(url, new Properties());
		// A new request carries no earlier conditions, so only the keyword and the customer pair
		// apply here.
		r.setDocumentKeyword("contract");
		r.setAddCustomMetadata("customer", "Globex");
		assertEquals("5", refs(r.send()));
		r = new SmartDscStatusRequest(url, new Properties());
		r.setSignerDn(ERIK);
		assertEquals("3 4", refs(r.send()));
		// Setters accumulate on one request: adding the policy narrows "3 4" down to "3".
		r.setArchivingPolicy(TEN_YEARS);
		assertEquals("3", refs(r.send()));
		// No remaining entry has this title, so the total is 0, end is true, and getMetadata(0)
		// returns null instead of throwing for an index past the page.
		r.setDocumentTitle("invoice");
		page = r.send();
		assertEquals(0, page.getTotalElements());
		assertTrue(page.getEnd());
		assertNull(page.getMetadata(0));
	}

	@Test
	public void verifyUpdateAndDeleteActOnTheReferencedEntry() throws Exception {
		// Verifying entry 1 echoes the request id, returns the entry's metadata and a
		// valid-signature minor code.
		SmartDscVerifyRequest verify = new SmartDscVerifyRequest(url, new Properties());
		verify.setRequestId("verify-1");
		verify.setArchiveReference(ARCHIVE + "1");
		SmartDscVerifyResponse v = verify.send();
		assertEquals("verify-1", v.getRequestId());
		assertEquals(SUCCESS, v.getResultMajor());
		assertEquals("urn:oasis:names:tc:dss:1.0:resultminor:valid:signature:OnAllDocuments", v.getResultMinor());
		Metadata m = (Metadata) v.getMetadata().getInternalObject();
		assertEquals(ARCHIVE + "1", m.getArchiveReference().toString());
		assertEquals("Sales contract 2024", m.getDocumentTitle());
		// archive:5 holds a document changed after it was signed
		verify = new SmartDscVerifyRequest(url, new Properties());
		verify.setArchiveReference(ARCHIVE + "5");
		v = verify.send();
		// A failed signature check still arrives as a normal response, not an exception; the minor
		// code and the message carry the reason.
		assertEquals("urn:oasis:names:tc:dss:1.0:resultminor:invalid:IncorrectSignature", v.getResultMinor());
		assertEquals("the signature does not match the archived document", v.getResultMessage());

		// After the update, the returned metadata shows a new title, and a status search for
		// signature form ES-A finds only entry 2.
		SmartDscUpdateRequest update = new SmartDscUpdateRequest(url, new Properties());
		update.setRequestId("update-1");
		update.setArchiveReference(ARCHIVE + "2");
		SmartDscUpdateResponse u = update.send();
		assertEquals("update-1", u.getRequestId());
		assertEquals(SUCCESS, u.getResultMajor());
		assertEquals("Sales contract 2025", ((Metadata) u.getMetadata().getInternalObject()).getDocumentTitle());
		SmartDscStatusRequest status = new SmartDscStatusRequest(url, new Properties());
		status.setSignatureForm("ES-A");
		assertEquals("2", refs(status.send()));

		// Delete returns the removed entry's metadata; a status lookup of the same reference then
		// reports a total of 0.
		SmartDscDeleteRequest delete = new SmartDscDeleteRequest(url, new Properties());
		delete.setRequestId("delete-1");
		delete.setArchiveReference(ARCHIVE + "3");
		SmartDscDeleteResponse d = delete.send();
		assertEquals("delete-1", d.getRequestId());
		assertEquals(SUCCESS, d.getResultMajor());
		assertEquals(ARCHIVE + "3", ((Metadata) d.getMetadata().getInternalObject()).getArchiveReference().toString());
		assertEquals(0, findReference(ARCHIVE + "3").getTotalElements());

		// the deleted entry is now an unknown reference
		d = delete.send();
		// Sending the same request object again reuses its request id, and the unknown reference
		// comes back as a RequesterError response with null metadata, not as a thrown fault.
		assertEquals("delete-1", d.getRequestId());
		assertEquals("urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError", d.getResultMajor());
		assertEquals("urn:stand-in:dsc:resultminor:UnknownArchiveReference", d.getResultMinor());
		assertEquals("no archived signature with reference " + ARCHIVE + "3", d.getResultMessage());
		assertNull(d.getMetadata());
	}

	@Test
	public void signerChainOfEachMetadataEntry() throws Exception {
		// The keyword alone matches entries 1, 2, 3 and 5, so index 2 of this page is entry 3.
		SmartDscStatusRequest r = new SmartDscStatusRequest(url, new Properties());
		r.setDocumentKeyword("contract");
		SmartDscStatusResponse res = r.send();
		assertEquals("1 2 3 5", refs(res));

		// Entry 1's chain holds the certificate as a css:certificate element whose decoded subject
		// equals DANA, plus one CRL, one OCSP and one VA response; asking for a second CRL gives
		// null.
		SmartChain dana = res.getMetadata(0).getSignerChain();
		assertTrue(dana.getSignerCertificateXml().startsWith("<css:certificate"));
		assertTrue(dana.getSignerCertificateXml().contains("CN=Dana Ortiz"));
		assertEquals(DANA, certificate(res.getMetadata(0)).getSubjectX500Principal().getName());
		assertEquals(1, dana.getNumberCrls());
		assertEquals(1, dana.getNumberOcsp());
		assertEquals(1, dana.getNumberVa());
		assertTrue(dana.getCrl(0).getCrlXml().contains("<css:Issuer>CN=Stand-in Custody CA,O=Example,C=ES</css:Issuer>"));
		assertTrue(dana.getOcsp(0).getOcspXml().contains("<css:CertStatus>good</css:CertStatus>"));
		assertTrue(dana.getVa(0).getVaXml().contains("<css:Status>valid</css:Status>"));
		assertNull(dana.getCrl(1));

		// the third entry's chain is its own signer's, not the first one in the body
		SmartChain erik = res.getMetadata(2).getSignerChain();
		// Entry 3 carries the ERIK signer's certificate and has a CRL but no OCSP or VA response,
		// so getOcsp(0) is null rather than an error.
		assertTrue(erik.getSignerCertificateXml().contains("CN=Erik Lund"));
		assertFalse(erik.getSignerCertificateXml().contains("Dana"));
		assertEquals("CN=Erik Lund,OU=Custody signers,O=Example,C=ES",
				certificate(res.getMetadata(2)).getSubjectX500Principal().getName());
		assertEquals(1, erik.getNumberCrls());
		assertEquals(0, erik.getNumberOcsp());
		assertEquals(0, erik.getNumberVa());
		assertTrue(erik.getCrl(0).getCrlXml().startsWith("<css:crl"));
		assertNull(erik.getOcsp(0));
	}

	@Test
	public void exportReturnsTheStoredSignatureAndDocument() throws Exception {
		// By default the signature comes back in Base64XMLSignature with Base64Signature null;
		// getSignature() still returns bytes that verify with SHA256withECDSA under the signer
		// certificate's key over the exported document.
		SmartDscExportRequest r = new SmartDscExportRequest(url, new Properties());
		r.setRequestId("export-1");
		r.setArchiveReference(ARCHIVE + "1");
		SmartDscExportResponse res = r.send();
		assertEquals("export-1", res.getRequestId());
		assertEquals(SUCCESS, res.getResultMajor());
		DscExportResponseType raw = (DscExportResponseType) res.getInternalObject();
		assertNotNull(raw.getBase64XMLSignature());
		assertNull(raw.getBase64Signature());
		byte[] signature = res.getSignature();
		byte[] document = res.getDocument();
		assertEquals("Sales contract 2024 between Example and Acme Trading: 120 units at 45 EUR each.",
				new String(document, "UTF-8"));
		// the exported signature is the signer's, over the exported document
		Signature check = Signature.getInstance("SHA256withECDSA");
		check.initVerify(certificate(res.getMetadata()).getPublicKey());
		check.update(document);
		assertTrue(check.verify(signature));

		// a configuration without the tags options works as one with none listed
		r.getOptions().remove("Request.tags");
		r.getOptions().remove("Response.tags");
		// Turning off the XML form moves the signature into Base64Signature, and getSignature()
		// and getDocument() return the same bytes as before from either element.
		r.setReturnBase64Xml(false);
		res = r.send();
		raw = (DscExportResponseType) res.getInternalObject();
		assertNull(raw.getBase64XMLSignature());
		assertArrayEquals(signature, raw.getBase64Signature());
		assertArrayEquals(signature, res.getSignature());
		assertArrayEquals(document, res.getDocument());

		// With archive-material deletion on, the export still returns the signature but removes
		// the entry: a lookup then finds nothing and a further export gets RequesterError.
		r.setDeleteArchiveMaterial(true);
		assertArrayEquals(signature, r.send().getSignature());
		assertEquals(0, findReference(ARCHIVE + "1").getTotalElements());
		assertEquals("urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError", r.send().getResultMajor());
	}

	@Test
	public void exportSignatureToFileWithResponseLog() throws Exception {
		// Response.savePath is where the sender writes tagged elements to files; res-log.savePath
		// is where the active response log writes one file per response.
		File save = tmp.newFolder("save");
		File log = tmp.newFolder("log");
		Properties p = new Properties();
		p.setProperty("Response.savePath", save.getPath());
		p.setProperty("res-log.active", "true");
		p.setProperty("res-log.savePath", log.getPath());
		SmartDscExportRequest r = new SmartDscExportRequest(url, p);
		r.setArchiveReference(ARCHIVE + "4");
		r.setReturnBase64Xml(false);
		r.setRequestId("file-raw");
		// Raw mode saves the Base64Signature content as a file whose name starts with the request
		// id and element name, and puts that file name in the element.
		r.enableSignatureBase64File("raw");
		SmartDscExportResponse res = r.send();
		byte[] signature = res.getSignature();
		File[] saved = save.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("file-raw-Base64Signature-"));
		// the element holds the saved file's name; the file holds the signature bytes
		assertEquals(saved[0].getName(), new String(((DscExportResponseType) res.getInternalObject()).getBase64Signature(), "UTF-8"));
		assertArrayEquals(signature, Files.readAllBytes(saved[0].toPath()));

		// the response log shows the signature content, filled from savePath
		File[] logs = log.listFiles();
		assertEquals(1, logs.length);
		String logged = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(logged, logged.contains(Base64.encode(signature)));

		// In base64 mode the file holds the Base64 text of the signature instead of raw bytes,
		// while getSignature() still yields the decoded bytes; trim() drops any trailing line
		// break.
		r.setRequestId("file-b64");
		r.enableSignatureBase64File("base64");
		res = r.send();
		assertArrayEquals(signature, res.getSignature());
		File b64 = new File(save, new String(((DscExportResponseType) res.getInternalObject()).getBase64Signature(), "UTF-8"));
		assertEquals(Base64.encode(signature), new String(Files.readAllBytes(b64.toPath()), "US-ASCII").trim());

		// Disabling the file option returns the signature inline, so no file is added: the save
		// folder keeps the two earlier files while the log folder has one per send, three in all.
		r.setRequestId("inline");
		r.disableSignatureBase64File();
		res = r.send();
		assertArrayEquals(signature, ((DscExportResponseType) res.getInternalObject()).getBase64Signature());
		assertArrayEquals(signature, res.getSignature());
		assertEquals(2, save.listFiles().length);
		assertEquals(3, log.listFiles().length);
	}
}
