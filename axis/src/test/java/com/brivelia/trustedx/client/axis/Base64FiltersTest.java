/*
 * Runs TxHttpSender's Request.* and Response.* options against a local http server. In requests,
 * tag contents naming files in loadPath come out as the files' contents. In replies, tag contents
 * are saved under savePath and replaced by the saved file names. All payloads are seeded random
 * bytes, so each run checks the same data.
 */
package com.brivelia.trustedx.client.axis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.apache.axis.encoding.Base64;
import org.junit.Test;

/**
 * Request.* (Base64UnPackFilter, EncodeBase64Block) and Response.* (Base64PackFilter,
 * DecodeBase64Block) options of TxHttpSender, with content longer than one block.
 */
public class Base64FiltersTest extends AxisTestSupport {

	/**
	 * A fixed seed gives the same bytes on every run.
	 */
	private static byte[] bytes(int n, long seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * Tags carry file names in this Base64 form, both going in and coming back.
	 */
	private static String b64(String s) {
		return Base64.encode(s.getBytes());
	}

	@Test
	public void requestTagsSendFileContent() throws Exception {
		String url = startHttp();
		File dir = tmp.newFolder();
		// 150001 = 3 × 50000 + 1, so its Base64 ends in "==" padding.
		byte[] bin = bytes(150001, 1);
		String text = Base64.encode(bytes(3000, 2));
		Files.write(new File(dir, "in.bin").toPath(), bin);
		Files.write(new File(dir, "in.txt").toPath(), text.getBytes());
		// Data's file is sent Base64-encoded. Text is marked asBase64, so its file, which already
		// holds Base64 text, is inserted unchanged.
		send(service("Request.tags=Text Data;Request.Text.asBase64=true;Request.loadPath=" + dir, null, null, null), url,
				"<t:put xmlns:t=\"urn:t\"><t:Data>" + b64("in.bin") + "</t:Data><t:Text>" + b64("in.txt") + "</t:Text></t:put>");
		assertArrayEquals(bin, Base64.decode(text(reqBody, "Data", 0)));
		assertEquals(text, text(reqBody, "Text", 0));
	}

	@Test
	public void responseTagsSaveFiles() throws Exception {
		String url = startHttp();
		File dir = tmp.newFolder();
		byte[] one = bytes(150001, 3), two = bytes(10, 4);
		String text = Base64.encode(bytes(3000, 5));
		// the first Data in lines of 76 characters, as XML payloads often are
		reply = envelope("<t:got xmlns:t=\"urn:t\" RequestID=\"R1\"><t:Data>" + Base64.encode(one).replaceAll(".{76}", "$0\n")
				+ "\n</t:Data><t:Data>"
				+ Base64.encode(two) + "</t:Data><t:Text>" + text + "</t:Text></t:got>");
		// Saved files are named RequestID-tag-n, with n counting each tag's appearances from 1.
		String opts = "Response.tags=Text Data;Response.Text.asBase64=true;Response.savePath=" + dir;
		String res = send(service(opts, null, null, null), url, "<a/>");
		// The two Data elements become R1-Data-1 and R1-Data-2, and each reply element now holds
		// the Base64 of its file name.
		assertArrayEquals(one, read(new File(dir, "R1-Data-1")));
		assertArrayEquals(two, read(new File(dir, "R1-Data-2")));
		assertEquals(text, new String(read(new File(dir, "R1-Text-1"))));
		assertEquals(b64("R1-Data-1"), text(res, "Data", 0));
		assertEquals(b64("R1-Data-2"), text(res, "Data", 1));
		assertEquals(b64("R1-Text-1"), text(res, "Text", 0));

		// an existing file is refused unless overwrite
		fails(opts, url, "ResponseFileAlreadyExists");
		// The same names already exist from the first call, so this succeeds only because of
		// overwrite.
		send(service(opts + ";Response.overwrite=true", null, null, null), url, "<a/>");

		// without RequestID: refused unless useRandomId
		reply = envelope("<t:got xmlns:t=\"urn:t\"><t:Data>" + Base64.encode(two) + "</t:Data></t:got>");
		// The reply has no RequestID attribute to build names from.
		fails(opts, url, "RequestIDRequiredNotFound");
		String name = new String(Base64.decode(text(send(service(opts + ";Response.useRandomId=true", null, null, null),
				url, "<a/>"), "Data", 0)));
		// A random id is 20 lowercase hex characters, standing in for the RequestID in the name.
		assertTrue(name, name.matches("[0-9a-f]{20}-Data-1"));
		assertArrayEquals(two, read(new File(dir, name)));
	}
}
