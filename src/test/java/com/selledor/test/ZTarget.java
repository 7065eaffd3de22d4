/*
 * Starts one yaz-ztest process per JVM and gives its port to every caller; closedPort gives a port
 * nothing listens on.
 */
package com.selledor.test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A Z39.50 target on this machine for the tests: YAZ's test server yaz-ztest (Debian package
 * yaz), started once per JVM on a free port. It answers a search with as many hits as the number
 * the term starts with ("7-111..." gives 7, "0..." none) and serves made-up USMARC records.
 */
public class ZTarget {
	/**
	 * Stays 0 until yaz-ztest accepts a connection; synchronized, so first callers racing start
	 * only one process.
	 */
	private static int port;

	public static synchronized int port() throws Exception {
		if (port == 0) {
			ServerSocket s = new ServerSocket(0);
			int p = s.getLocalPort();
			s.close();
			final Process yaz = new ProcessBuilder("yaz-ztest", "tcp:@:" + p).redirectErrorStream(true)
					.redirectOutput(new File("yaz-ztest.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					yaz.destroy();
				}
			});
			// Polls up to 50 times, 100 ms apart; if nothing connects, port stays 0 and 0 is
			// returned.
			for (int i = 0; i < 50 && port == 0; i++) {
				try {
					new Socket("localhost", p).close();
					port = p;
				} catch (Exception e) {
					Thread.sleep(100);
				}
			}
		}
		return port;
	}

	/** A port nothing listens on. */
	public static int closedPort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}
}
