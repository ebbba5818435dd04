/*
 * Checks the TxLoggerHandler and TxAuthNHandler deployed in the test engine's request and response
 * flows. The logger test counts files named by 20 hex characters plus -TxLogger.xml, then seeds
 * the handler's private random through reflection to predict a file name and test the overwrite
 * rule. The authN test reads the header the server received.
 */
package com.brivelia.trustedx.client.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import org.apache.axis.AxisFault;
import org.apache.axis.Handler;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.Base64;
import org.apache.axis.types.HexBinary;
import org.junit.Test;

public class TxHandlersTest extends AxisTestSupport {

	@Test
	public void loggerWritesEachMessage() throws Exception {
		String url = startHttp();
		File dir = tmp.newFolder();
		Files.write(new File(dir, "in.bin").toPath(), "content".getBytes());
		Files.write(new File(dir, "in.txt").toPath(), "text".getBytes());
		String body = "<t:put xmlns:t=\"urn:t\"><t:Text>" + Base64.encode("in.txt".getBytes()) + "</t:Text><t:Data>"
				+ Base64.encode("in.bin".getBytes()) + "</t:Data></t:put>";
		// The request logger gets tags with loadPath, so the request it logs has file contents;
		// the response logger has no tags.
		Service s = service("", null, "tags=Text Data;Text.asBase64=true;loadPath=" + dir + ";savePath=" + dir,
				"tags=;savePath=" + dir);
		send(s, url, body);
		// One file from the request flow and one from the response flow.
		File[] logs = dir.listFiles((d, n) -> n.matches("[0-9a-f]{20}-TxLogger\\.xml"));
		assertEquals(2, logs.length);
		String a = new String(read(logs[0])), b = new String(read(logs[1]));
		// listFiles order is not defined, so request and response are told apart by content.
		String req = a.contains("put") ? a : b, res = a.contains("put") ? b : a;
		assertEquals(Base64.encode("content".getBytes()), text(req, "Data", 0));
		// Text is asBase64, so the file's raw text is logged unchanged, while Data appears
		// Base64-encoded.
		assertEquals("text", text(req, "Text", 0));
		assertEquals("done", text(res, "ok", 0));

		// nothing when active is false
		File off = tmp.newFolder();
		// Also a check that active=false writes nothing even with a savePath.
		send(service("", null, "active=false;savePath=" + off, null), url, body);
		assertEquals(0, off.list().length);

		// an existing file is refused unless overwrite
		Handler log = s.getEngine().getHandler("req-log");
		byte[] next = new byte[10];
		// Seed 7 here and in randomize gives the same byte sequence, so this file takes the name
		// the test expects the logger to choose next.
		new Random(7).nextBytes(next);
		File f = new File(dir, HexBinary.encode(next) + "-TxLogger.xml");
		assertTrue(f.createNewFile());
		randomize(log);
		try {
			send(s, url, body);
			fail();
		} catch (AxisFault e) {
			assertTrue(causes(e), causes(e).contains("LogFileAlreadyExists"));
		}
		// Changes the option on the deployed handler instance, so s uses it on the next send.
		log.setOption("overwrite", "true");
		// Reseeded because the failed call used up the earlier sequence.
		randomize(log);
		send(s, url, body);
		assertEquals(Base64.encode("content".getBytes()), text(new String(read(f)), "Data", 0));
	}

	/** Gives the logger a seeded random, so the name of its next file is known. */
	private static void randomize(Handler log) throws Exception {
		// The field is private, so reflection is needed to replace its random source.
		Field r = TxLoggerHandler.class.getDeclaredField("random");
		r.setAccessible(true);
		r.set(log, new Random(7));
	}

	@Test
	public void authNAddsPolicyHeader() throws Exception {
		String url = startHttp();
		send(service("", "policy=P1", null, null), url, "<a/>");
		assertEquals("P1", reqHeaders.getFirst("TwsAuthN"));
		// An empty policy adds no TwsAuthN header at all.
		send(service("", "policy=", null, null), url, "<a/>");
		assertNull(reqHeaders.getFirst("TwsAuthN"));
	}
}
