/*
 * Starts the application once in an embedded Jetty server on a random port, and gives subclasses
 * helpers that drive it over HTTP and read or change its database directly. The HTTP helpers get,
 * post, postFile and signInAdmin all go through one private send. That method carries the
 * JSESSIONID cookie in the instance and records status and Location for the test to check. The
 * database helpers value and update are thin wrappers over rows, which borrows a connection from
 * DbConnectionCache. startWebApp must run before any helper, because base and server stay null
 * until then.
 */
package com.selledor.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;

import com.selledor.utils.DbConnectionCache;

/**
 * Base of the HTTP tests: starts once per JVM the web application as Jetty does (embedded Jetty
 * 9.4, the real src/main/webapp with its web.xml, context /interlib, a free port) over a fresh H2
 * database (./data under surefire's working directory target/test-run, made by schema.sql).
 * An instance keeps the session cookie of its requests; each test method starts without one.
 */
public abstract class WebAppTest {

	/** http://localhost:port/interlib */
	protected static String base;
	/**
	 * Null until the first startWebApp runs; once it is set, every later test class reuses the
	 * same running server.
	 */
	private static Server server;

	/**
	 * Holds only the "JSESSIONID=value" part of the last such Set-Cookie header; it is null until
	 * the server sets one, and sessionAttribute needs it non-null.
	 */
	private String cookie;
	/** Status and Location header of the last request. */
	protected int status;
	protected String location;

	@BeforeClass
	public static synchronized void startWebApp() throws Exception {
		// The server is static, so a second test class in the same JVM returns here; synchronized
		// keeps two classes from starting it at once.
		if (server != null) {
			return;
		}
		// When basedir is not set, the base directory falls back to two folders above the working
		// directory.
		File dir = new File(System.getProperty("basedir", "../.."));
		// Removed before the server starts so the database is created anew; the path is relative
		// to the working directory.
		delete(new File("data"));
		// Port 0 lets the system pick a free port, which is read back once the server has started.
		server = new Server(0);
		WebAppContext ctx = new WebAppContext(new File(dir, "src/main/webapp").getPath(), "/interlib");
		ctx.setParentLoaderPriority(true); // classes from target/classes, shared with the tests
		// This line and the next three install an instance manager, the Jasper initializer and the
		// starter bean that runs that initializer when the context starts.
		ctx.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		ctx.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		ctx.addBean(new ServletContainerInitializersStarter(ctx), true);
		// Makes start throw if the application fails to start, so setup fails here rather than in
		// later requests.
		ctx.setThrowUnavailableOnStartupException(true);
		server.setHandler(ctx);
		server.start();
		// Read only after start, because the connector binds its port then.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/interlib";
	}

	/** Deletes a file or a folder with what it holds. */
	protected static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion;
		// children are deleted first because a folder must be empty to be deleted.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		// The boolean result is ignored, so a missing file is not an error.
		f.delete();
	}

	/** GET path (under /interlib) with form parameters name, value, name, value... */
	protected String get(String path, String... params) throws IOException {
		String q = form(params);
		// Joins with & when the path already has a query: get("/a?x=1", "y", "2") requests
		// /a?x=1&y=2, and with no parameters the path is sent unchanged.
		return send("GET", path + (q.length() == 0 ? "" : (path.contains("?") ? "&" : "?") + q), null, null);
	}

	/** POST path with form parameters name, value, name, value... */
	protected String post(String path, String... params) throws IOException {
		return send("POST", path, form(params), null);
	}

	/** Signs in as the operator admin through the sign-on proxy header; gives the answer's body. */
	protected String signInAdmin() throws IOException {
		// Sends no body, only the iv-user header set to admin; any session cookie in the answer is
		// kept for later calls.
		return send("GET", "/common/SSOServlet", null, "admin");
	}

	/** POST multipart/form-data: one file (field "file") plus form fields name, value, name, value... */
	protected String postFile(String path, String fileName, byte[] file, String... params) throws IOException {
		// nanoTime makes the boundary unlikely to occur inside the fields or the file bytes.
		String b = "----test" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The i + 1 bound skips a trailing name that has no value, as in form.
		for (int i = 0; i + 1 < params.length; i += 2) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1]
					+ "\r\n").getBytes("UTF-8"));
		}
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(file);
		// The CRLF before the closing boundary ends the file part, and the trailing -- marks the
		// last part.
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		return send("POST", path, body.toByteArray(), "multipart/form-data; boundary=" + b, null);
	}

	/** Sends a request keeping the session cookie; ivUser, when given, is the sign-on proxy's header. */
	protected String send(String method, String path, String body, String ivUser) throws IOException {
		// Form bodies are always UTF-8 urlencoded; a null body sends the request with no body at
		// all.
		return send(method, path, body == null ? null : body.getBytes("UTF-8"),
				"application/x-www-form-urlencoded; charset=UTF-8", ivUser);
	}

	private String send(String method, String path, byte[] body, String contentType, String ivUser) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		// Redirects are not followed, so the test sees the redirect's own status and Location.
		c.setInstanceFollowRedirects(false);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (ivUser != null) {
			c.setRequestProperty("iv-user", ivUser);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream os = c.getOutputStream();
			os.write(body);
			os.close();
		}
		// getResponseCode performs the request; status, location and cookie are overwritten on
		// every call.
		status = c.getResponseCode();
		location = c.getHeaderField("Location");
		List<String> set = c.getHeaderFields().get("Set-Cookie");
		if (set != null) {
			for (String s : set) {
				if (s.startsWith("JSESSIONID=")) {
					// Keeps only name=value, cutting attributes off at the first semicolon; a
					// later JSESSIONID in the same answer replaces an earlier one.
					cookie = s.substring(0, s.indexOf(';') < 0 ? s.length() : s.indexOf(';'));
				}
			}
		}
		// On 4xx or 5xx the body is in the error stream, since getInputStream would throw; that
		// stream can be null when there is no body.
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(out);
			in.close();
		}
		// Decodes as UTF-8 whatever the answer declares, and gives an empty string when there was
		// no body.
		return out.toString("UTF-8");
	}

	/**
	 * Urlencodes name, value pairs in UTF-8; for example ("a b", "c&d") becomes a+b=c%26d, and an
	 * unpaired last name is dropped.
	 */
	private static String form(String... params) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i + 1 < params.length; i += 2) {
			b.append(b.length() == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return b.toString();
	}

	/** An attribute of this instance's session on the server, for what the program shows only as an image. */
	protected Object sessionAttribute(String name) {
		// The id is the cookie value cut at its first dot, e.g. JSESSIONID=node0abc.node0 gives
		// node0abc; the lookup works because the server runs in this JVM.
		String id = cookie.substring(cookie.indexOf('=') + 1).replaceFirst("\\..*", "");
		return ((WebAppContext) server.getHandler()).getSessionHandler().getSession(id).getAttribute(name);
	}

	/** The page, after checking that it parses as one XML document whose only declaration is at its start. */
	protected static String oneDocument(String r) throws Exception {
		// Parsing throws on malformed XML or content after the root element, which fails the test.
		javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(r)));
		// indexOf equal to lastIndexOf means the declaration occurs exactly once.
		org.junit.Assert.assertTrue(r, r.startsWith("<?xml ") && r.indexOf("<?xml ") == r.lastIndexOf("<?xml "));
		return r;
	}

	/** Runs a query on the application's database; the rows, each column as a string. */
	protected static List<String[]> rows(String sql, Object... args) throws Exception {
		// The same connection cache the application uses, since parent loader priority shares its
		// classes with the tests.
		Connection con = DbConnectionCache.getInstance().getConnection();
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				// JDBC parameters are 1-based, and setObject leaves the type mapping to the
				// driver.
				ps.setObject(i + 1, args[i]);
			}
			List<String[]> rows = new ArrayList<String[]>();
			// execute returns false for insert, update and delete, so they give an empty list;
			// update relies on this.
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					String[] row = new String[n];
					for (int i = 0; i < n; i++) {
						row[i] = rs.getString(i + 1);
					}
					rows.add(row);
				}
			}
			ps.close();
			return rows;
		} finally {
			// The connection is returned in finally even when the query throws.
			con.close();
		}
	}

	/** The first column of the first row of a query, null without rows. */
	protected static String value(String sql, Object... args) throws Exception {
		List<String[]> r = rows(sql, args);
		// Also null when the first column holds SQL NULL, so the two cases cannot be told apart.
		return r.isEmpty() ? null : r.get(0)[0];
	}

	/** Runs an insert, update or delete on the application's database. */
	protected static void update(String sql, Object... args) throws Exception {
		rows(sql, args);
	}
}
