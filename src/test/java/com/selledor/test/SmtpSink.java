/*
 * Runs an SMTP listener on a background thread that serves one connection at a time. The
 * constructor binds and starts it, and address gives the host:port string that mail settings take.
 * Each DATA block is appended to messages, and close ends the accept loop.
 */
package com.selledor.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A minimal SMTP server on loopback that keeps each received message (headers and body) as text. */
public class SmtpSink implements Runnable {
	public final List<String> messages = new ArrayList<String>();
	private final ServerSocket server;

	public SmtpSink() throws Exception {
		// Port 0 lets the system pick a free port, so runs do not collide; binding to loopback
		// keeps the listener off the network.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "smtp-sink");
		// A daemon thread, so an unclosed sink never holds the JVM open after the tests.
		t.setDaemon(true);
		t.start();
	}

	public String address() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				OutputStream out = s.getOutputStream();
				say(out, "220 sink");
				String line;
				while ((line = in.readLine()) != null) {
					String cmd = line.toUpperCase();
					if (cmd.startsWith("EHLO") || cmd.startsWith("HELO")) {
						say(out, "250 sink");
					} else if (cmd.startsWith("DATA")) {
						say(out, "354 go");
						StringBuilder msg = new StringBuilder();
						// Lines are stored without their CRLF and joined with newlines. A client
						// that hangs up mid-message makes readLine return null; the resulting
						// exception ends only that connection, and the outer loop then accepts the
						// next.
						while (!(line = in.readLine()).equals(".")) {
							msg.append(line).append("\n");
						}
						synchronized (messages) {
							messages.add(msg.toString());
						}
						say(out, "250 ok");
					} else if (cmd.startsWith("QUIT")) {
						say(out, "221 bye");
						break;
					} else {
						// MAIL, RCPT, RSET and any other command are simply accepted.
						say(out, "250 ok");
					}
				}
			} catch (Exception e) {
			}
		}
	}

	private static void say(OutputStream out, String s) throws Exception {
		out.write((s + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
	}

	public void close() throws Exception {
		server.close();
	}
}
