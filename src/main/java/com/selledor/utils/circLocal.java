/*
 * Fills the inherited code vector with every localcode through circCodes.load, which appends and
 * never clears.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 馆藏地点 (p_local)
 */
class circLocal extends circCodes
{
	boolean loadCircLocals(Connection con) throws SQLException
	{
		return load(con, "select localcode from p_local");
	}
}
