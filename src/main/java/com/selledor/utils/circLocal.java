package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * 馆藏地点 (p_local)
 */
class circLocal
{
	Vector _vCodes = new Vector();

	boolean loadCircLocals(Connection con) throws SQLException
	{
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery("select localcode from p_local");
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
