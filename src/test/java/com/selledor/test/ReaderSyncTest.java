/*
 * Runs ReaderSync against an HttpServer on a free loopback port. The server's handler appends the
 * URL-decoded request body to a StringBuilder and answers 200 with no body. From that text the
 * test checks the posted fields and the signature, then checks that an unknown reader and a
 * stopped server both make updateReader return false.
 */
package com.selledor.test;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.ReaderSync;
import com.sun.net.httpserver.HttpServer;

/** ReaderSync posts the reader's record, signed with the key, to the sync server of the readerSync setting. */
public class ReaderSyncTest extends WebAppTest {

	@Test
	public void readerRecordIsPostedWithItsSignature() throws Exception {
		update("delete from reader where rdid='SY01'");
		update("insert into reader (rdid, rdname, rdpasswd, rdlib, rdtype) values ('SY01', '同步读者', 'p', '999', '1')");
		final StringBuilder got = new StringBuilder();
		// Port 0 lets the system pick a free port. The URL below reads it back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/readerSync", ex -> {
			got.append(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		Connection con = DbConnectionCache.getInstance().getConnection();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/readerSync";
			assertTrue(new ReaderSync(url, "k1").updateReader(con, "SY01"));
			assertTrue(got.toString(), got.toString().contains("rdid=SY01&") && got.toString().contains("rdname=同步读者"));
			// The body ends with sign, the MD5 hex of the rdid followed by the key: md5Hex of
			// "SY01k1".
			assertTrue(got.toString().endsWith("sign=" + DigestUtils.md5Hex("SY01k1")));
			// An rdid with no reader row gives false.
			assertFalse(new ReaderSync(url, "k1").updateReader(con, "NOBODY"));
			// After the server stops, nothing answers at the URL and updateReader returns false.
			// The second stop in finally also covers a test that failed before this point.
			server.stop(0);
			assertFalse(new ReaderSync(url, "k1").updateReader(con, "SY01"));
		} finally {
			con.close();
			server.stop(0);
		}
	}
}
