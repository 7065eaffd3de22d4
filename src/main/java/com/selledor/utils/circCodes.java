/*
 * Runs a one-column query and appends each first-column value to _vCodes. The vector is never
 * cleared, so repeated loads append duplicates. load returns true or throws.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * 流通规则用到的一列代码（馆藏地点、读者流通类型、图书流通类型）
 */
class circCodes
{
	Vector _vCodes = new Vector();

	boolean load(Connection con, String sql) throws SQLException
	{
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				_vCodes.add(rs.getString(1));
			}
			rs.close();
		} finally {
			st.close();
		}
		return true;
	}
}
