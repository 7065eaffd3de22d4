package com.k_int.z3950.IRClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.k_int.IR.IRQuery;
import com.k_int.IR.PresentException;
import com.k_int.IR.SearchException;
import com.k_int.IR.TimeoutExceededException;
import com.k_int.gen.Z39_50_APDU_1995.Records_type;

/**
 * Stands in for com.k_int.z3950.IRClient.Z3950SearchTask of the k-int Z39.50 client (not
 * served). The search and present go to the target for real through YAZ's Z39.50 client
 * (yaz-client, Debian package yaz): each call runs one session (init, search and, for
 * getRecords, present) and reads the hit count from its report and the records from its MARC
 * dump file.
 */
public class Z3950SearchTask {
	/** evaluate's status when the search is done. */
	public static final int COMPLETE = 8;
	/** evaluate's status when the target could not be reached. */
	public static final int FAILURE = 16;

	private static final Pattern HITS = Pattern.compile("Number of hits: (\\d+)");
	private static final Pattern TYPE = Pattern.compile("Record type: (\\S+)");

	private final Z3950Origin origin;
	private final IRQuery query;
	private String charset = "UTF-8";
	private String charsetOld;
	private int count = -1;
	private String marctype;
	private int timeout = 60000;
	private Process process;

	Z3950SearchTask(Z3950Origin origin, IRQuery query) {
		this.origin = origin;
		this.query = query;
	}

	public void setCharset(String charset) {
		if (charset != null)
			this.charset = charset;
	}

	public void setCharsetOld(String charsetOld) {
		this.charsetOld = charsetOld;
	}

	public int evaluate(int timeout) throws TimeoutExceededException, SearchException {
		this.timeout = timeout;
		String out = session(null, 0, 0);
		if (out.indexOf("Search was a bloomin' failure") > -1)
			throw new SearchException(out.substring(out.indexOf("Search was")));
		Matcher m = HITS.matcher(out);
		if (!m.find()) {
			count = -1;
			return FAILURE;
		}
		count = (int) Math.min(Integer.MAX_VALUE, Long.parseLong(m.group(1)));
		return COMPLETE;
	}

	public int getFragmentCount() {
		return count;
	}

	public Records_type getRecords(int start, int n) throws PresentException {
		if (count >= 0 && start + n - 1 > count)
			n = count - start + 1;
		Records_type recs = new Records_type();
		if (n <= 0)
			return recs;
		File dump = null;
		try {
			dump = File.createTempFile("z3950", ".mrc");
			// Each getRecords starts a new yaz-client session that runs the search again before
			// its show, while the k-int client presents records from the result set its earlier
			// search left on the open association; if the target's data changed in between, the
			// records may not match the count evaluate gave.
			String out = session(dump, start, n);
			Matcher m = TYPE.matcher(out);
			if (m.find())
				recs.syntax = m.group(1).toUpperCase();
			marctype = recs.syntax;
			byte[] b = Files.readAllBytes(dump.toPath());
			// ISO 2709: each record starts with its length in five digits
			for (int i = 0; i + 5 <= b.length;) {
				int len = Integer.parseInt(new String(b, i, 5, StandardCharsets.US_ASCII));
				byte[] r = new byte[Math.min(len, b.length - i)];
				System.arraycopy(b, i, r, 0, r.length);
				recs.records.add(r);
				i += len;
			}
			if (recs.records.isEmpty())
				throw new PresentException(out);
		} catch (IOException | NumberFormatException | TimeoutExceededException e) {
			throw new PresentException(e.toString());
		} finally {
			if (dump != null)
				dump.delete();
		}
		return recs;
	}

	public Vector Recs2Vec(Records_type recs) {
		Vector v = new Vector();
		for (byte[] r : recs.records) {
			try {
				v.add(new String(r, charset));
			} catch (IOException e) {
				v.add(new String(r, StandardCharsets.ISO_8859_1));
			}
		}
		return v;
	}

	public String get_marctype() {
		return marctype;
	}

	public void destroyTask() {
		if (process != null)
			process.destroy();
		process = null;
	}

	/** Runs one yaz-client session: search, and present start+n into dump when dump is given. */
	private String session(File dump, int start, int n) throws TimeoutExceededException {
		java.util.Properties p = origin.props;
		StringBuilder cmd = new StringBuilder();
		if ("3".equals(p.getProperty("service_auth_type")))
			cmd.append("auth ").append(p.getProperty("service_user_principal")).append(' ').append(p.getProperty("service_user_credentials")).append('\n');
		cmd.append("open tcp:").append(p.getProperty("ServiceHost")).append(':').append(p.getProperty("ServicePort")).append('\n');
		cmd.append("base");
		for (Object db : query.collections)
			cmd.append(' ').append(String.valueOf(db).trim());
		cmd.append('\n');
		Object syntax = query.hints.get("record_syntax");
		cmd.append("format ").append(syntax != null ? syntax : p.getProperty("default_record_syntax", "usmarc")).append('\n');
		cmd.append("elements ").append(p.getProperty("default_element_set_name", "F")).append('\n');
		if (dump != null)
			cmd.append("set_marcdump ").append(dump.getAbsolutePath()).append('\n');
		cmd.append("find ").append(String.valueOf(query.query).replace('\n', ' ')).append('\n');
		if (dump != null)
			cmd.append("show ").append(start).append('+').append(n).append('\n');
		cmd.append("quit\n");
		File log = null;
		try {
			log = File.createTempFile("z3950", ".log");
			process = new ProcessBuilder("yaz-client").redirectErrorStream(true).redirectOutput(log).start();
			OutputStream os = process.getOutputStream();
			os.write(cmd.toString().getBytes(StandardCharsets.UTF_8));
			os.close();
			if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				throw new TimeoutExceededException("Z39.50 target " + p.getProperty("ServiceHost") + " did not answer in " + timeout + " ms");
			}
			return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		} catch (IOException | InterruptedException e) {
			return e.toString();
		} finally {
			process = null;
			if (log != null)
				log.delete();
		}
	}
}
