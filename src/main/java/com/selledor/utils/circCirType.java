/*
 * Fills the inherited code vector with each cirtype value; a second call appends the values again.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 图书流通类型 (p_bctype)
 */
class circCirType extends circCodes
{
	boolean loadCircTypes(Connection con) throws SQLException
	{
		return load(con, "select cirtype from p_bctype");
	}
}
