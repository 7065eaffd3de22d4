/*
 * Stand-in for Oracle's oracle.sql.CLOB (Oracle JDBC, not on Maven Central). The stand-in
 * connection (oracle.jdbc.pool.OracleH2) hands it out from getClob: it holds the text of the H2
 * Clob, and when it was read by a single-table "select ... for update" its writes (the character
 * output stream, setString) store the text back into that row.
 */
package oracle.sql;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;

public class CLOB implements Clob {

	private String data;
	private final LobRow row;

	public CLOB(Clob clob, Connection con, String table, String column, Object rowid) throws SQLException {
		data = clob.getSubString(1, (int) clob.length());
		row = new LobRow(con, table, column, rowid);
	}

	public long length() {
		return data.length();
	}

	public String getSubString(long pos, int length) {
		return data.substring((int) pos - 1, (int) Math.min(data.length(), pos - 1 + length));
	}

	public Reader getCharacterStream() {
		return new StringReader(data);
	}

	public Reader getCharacterStream(long pos, long length) {
		return new StringReader(getSubString(pos, (int) length));
	}

	public InputStream getAsciiStream() {
		return new ByteArrayInputStream(data.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A writer from the start of the CLOB; its text is stored on flush and close. */
	public Writer getCharacterOutputStream() {
		return setCharacterStream(1);
	}

	public Writer setCharacterStream(final long pos) {
		return new StringWriter() {
			public void flush() {
				try {
					setString(pos, toString());
				} catch (SQLException e) {
					// StringWriter.flush declares no checked exception, so a failed store comes
					// out here as IllegalStateException, where a Writer would throw IOException;
					// close below does throw IOException.
					throw new IllegalStateException(e);
				}
			}

			public void close() throws IOException {
				try {
					setString(pos, toString());
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}
		};
	}

	public OutputStream setAsciiStream(long pos) throws SQLException {
		// Always throws in this stub, while Oracle's CLOB gives a stream that writes ASCII bytes
		// into the CLOB from pos.
		throw new SQLException("not supported by the stand-in");
	}

	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	public int setString(long pos, String str, int offset, int len) throws SQLException {
		int start = (int) pos - 1;
		StringBuilder b = new StringBuilder(data);
		while (b.length() < start) {
			b.append(' ');
		}
		b.replace(start, Math.min(b.length(), start + len), str.substring(offset, offset + len));
		data = b.toString();
		row.store(data);
		return len;
	}

	public long position(String search, long start) {
		return data.indexOf(search, (int) start - 1) + 1 == 0 ? -1 : data.indexOf(search, (int) start - 1) + 1;
	}

	public long position(Clob search, long start) throws SQLException {
		return position(search.getSubString(1, (int) search.length()), start);
	}

	public void truncate(long len) throws SQLException {
		data = data.substring(0, (int) len);
		row.store(data);
	}

	/**
	 * Does nothing in this stub, so the CLOB stays usable after it; under the JDBC Clob contract,
	 * any method other than free throws SQLException once free has been called.
	 */
	public void free() {
	}
}
