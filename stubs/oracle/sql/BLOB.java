/*
 * Stand-in for Oracle's oracle.sql.BLOB (Oracle JDBC, not on Maven Central). The stand-in
 * connection (oracle.jdbc.pool.OracleH2) hands it out from getBlob: it holds the bytes of the H2
 * Blob, and when it was read by a single-table "select ... for update" its writes (putBytes, the
 * binary output stream) store the bytes back into that row.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB implements Blob {

	private byte[] data;
	private final LobRow row;

	public BLOB(Blob blob, Connection con, String table, String column, Object rowid) throws SQLException {
		data = blob.getBytes(1, (int) blob.length());
		row = new LobRow(con, table, column, rowid);
	}

	public long length() {
		return data.length;
	}

	public int getChunkSize() {
		// A fixed value in this stub, whatever the LOB; Oracle's driver reports the chunk size the
		// LOB actually has in the database.
		return 8132;
	}

	/** Oracle's form: reads up to length bytes from pos (1-based) into buf, gives the count read. */
	public int getBytes(long pos, int length, byte[] buf) {
		int n = (int) Math.max(0, Math.min(length, data.length - (pos - 1)));
		System.arraycopy(data, (int) pos - 1, buf, 0, n);
		return n;
	}

	public byte[] getBytes(long pos, int length) {
		return Arrays.copyOfRange(data, (int) pos - 1, (int) Math.min(data.length, pos - 1 + length));
	}

	public InputStream getBinaryStream() {
		return new ByteArrayInputStream(data);
	}

	public InputStream getBinaryStream(long pos, long length) {
		return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
	}

	/** Writes bytes at pos (1-based) and stores them in the row. */
	public int putBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		int start = (int) pos - 1;
		if (start + len > data.length) {
			data = Arrays.copyOf(data, start + len);
		}
		System.arraycopy(bytes, offset, data, start, len);
		row.store(data);
		return len;
	}

	/** A stream writing from the start of the BLOB; its bytes are stored on flush and close. */
	public OutputStream getBinaryOutputStream() {
		return setBinaryStream(1);
	}

	public OutputStream setBinaryStream(final long pos) {
		return new ByteArrayOutputStream() {
			public void flush() throws IOException {
				try {
					setBytes(pos, buf, 0, count);
				} catch (SQLException e) {
					throw new IOException(e);
				}
			}

			public void close() throws IOException {
				flush();
			}
		};
	}

	public long position(byte[] pattern, long start) {
		for (int i = (int) start - 1; i + pattern.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern)) {
				return i + 1;
			}
		}
		return -1;
	}

	public long position(Blob pattern, long start) throws SQLException {
		return position(pattern.getBytes(1, (int) pattern.length()), start);
	}

	public void truncate(long len) throws SQLException {
		data = Arrays.copyOf(data, (int) len);
		row.store(data);
	}

	/**
	 * Does nothing in this stub, so the BLOB stays usable after it; under the JDBC Blob contract,
	 * any method other than free throws SQLException once free has been called.
	 */
	public void free() {
	}
}
