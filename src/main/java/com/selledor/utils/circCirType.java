package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * 图书流通类型 (p_bctype)
 */
class circCirType
{
	Vector _vCodes = new Vector();

	boolean loadCircTypes(Connection con) throws SQLException
	{
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery("select cirtype from p_bctype");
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
