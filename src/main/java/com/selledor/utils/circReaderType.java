/*
 * Fills the inherited code vector with every readertype value through circCodes.load, which
 * returns true or throws.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 读者流通类型 (p_rctype)
 */
class circReaderType extends circCodes
{
	boolean loadReaderTypes(Connection con) throws SQLException
	{
		return load(con, "select readertype from p_rctype");
	}
}
