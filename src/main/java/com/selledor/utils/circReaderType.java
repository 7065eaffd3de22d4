package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * 读者流通类型 (p_rctype)
 */
class circReaderType
{
	Vector _vCodes = new Vector();

	boolean loadReaderTypes(Connection con) throws SQLException
	{
		Statement st = con.createStatement();
		try {
			ResultSet rs = st.executeQuery("select readertype from p_rctype");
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
