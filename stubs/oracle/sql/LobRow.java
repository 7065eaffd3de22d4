/*
 * Part of the Oracle stand-in (no Oracle class of this name): the table row a BLOB/CLOB was read
 * from with "select ... for update", which its writes store into.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

final class LobRow {

	private final Connection con;
	private final String table;
	private final String column;
	private final Object rowid;

	LobRow(Connection con, String table, String column, Object rowid) {
		this.con = con;
		this.table = table;
		this.column = column;
		this.rowid = rowid;
	}

	void store(Object value) throws SQLException {
		if (table == null) {
			throw new SQLException("LOB not selected for update: read only");
		}
		PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET " + column + "=? WHERE _ROWID_=?");
		try {
			ps.setObject(1, value);
			ps.setObject(2, rowid);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
