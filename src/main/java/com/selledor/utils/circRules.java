/*
 * Holds the circulation parameter sets (rules, locations, reader types and circulation types),
 * each loaded from the connection by its own object. bLoadSuccess records whether loading
 * succeeded.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.SQLException;

public class circRules 
{
	circRule cRule;//内存中读取的所有的借阅规则
	circLocal cLocal;
	circReaderType cRdrType;
	circCirType cCirType;

	boolean bLoadSuccess=false;

	boolean loadCircRules(Connection con)throws SQLException
	{
		cRule=new circRule();
		return cRule.loadCircRules(con);
	}

	boolean loadCircLocals(Connection con)throws SQLException
	{
		cLocal= new circLocal();
		return cLocal.loadCircLocals(con);
	}

	boolean loadCircReaderTypes(Connection con)throws SQLException
	{
		cRdrType= new circReaderType();
		return cRdrType.loadReaderTypes(con);
	}

	boolean loadCircCirTypes(Connection con)throws SQLException
	{
		cCirType= new circCirType();
		return cCirType.loadCircTypes(con);
	}

	// 总是直接返回成功，不加载参数
	public boolean circLoadParameters(Connection con)throws SQLException
	{
		// The early return means none of the load methods run here; only circLoadParametersAll
		// loads the data.
		this.bLoadSuccess=true;
		if(this.bLoadSuccess)
		{return this.bLoadSuccess;}
		if( loadCircRules(con)&&
			loadCircLocals(con)&&
			loadCircReaderTypes(con)&&
			loadCircCirTypes(con))
		{
			this.bLoadSuccess=true;
		}
		return this.bLoadSuccess;
	}

	/**
	 * Loads the sets in order and stops at the first that returns false; a failure leaves
	 * bLoadSuccess as it was, so an earlier true stays true.
	 */
	public boolean circLoadParametersAll(Connection con)throws SQLException
	{
		if( loadCircRules(con)&&
			loadCircLocals(con)&&
			loadCircReaderTypes(con)&&
			loadCircCirTypes(con))
		{
			this.bLoadSuccess=true;
		}
		return this.bLoadSuccess;
	}

	public boolean isLoadSuccess(){return this.bLoadSuccess;}
}
