/*
 * Loads code-to-name lookup tables from five database tables into Hashtables, which callers use to
 * replace stored codes with readable names. Each method takes its own connection from
 * getConnection, runs one query, and closes the statement and connection afterward, ignoring
 * errors while closing. A method returns null instead of a map when the query or reading the rows
 * fails.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * 数据库表字段名替换类
 * 
 */
public class FieldOppositeName {

	/**
	 * Set again on every getConnection call.
	 */
	DbConnectionCache cp;

	/**
	 * Returns null if getInstance or getConnection throws, which makes createStatement in the
	 * callers fail, so they return null.
	 */
	public Connection getConnection() {
		Connection con = null;
		try {
			cp = DbConnectionCache.getInstance();
			con = cp.getConnection();
		} catch (Exception e) {
		}
		return con;
	}
    /**
     * 得到p_libcode中书馆代码与简称的对照表
     * @return 出错时返回null
     * */
	public Hashtable getLibcodeName() {
		String sqlStr = "select libcode,simplename from p_libcode";
		Connection con = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		// Hashtable rejects null keys and values, so one row with a null code or name throws from
		// put, and the method returns null.
		Hashtable libHas = new Hashtable();
		try {
			try {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sqlStr);
				while (rs.next()) {
					// When a code is duplicated, the later row overwrites the earlier one.
					libHas.put(rs.getString("libcode"), rs.getString("simplename"));
				}
			} catch (Exception e) {
				libHas = null;
				System.out.println("getLibcodeNameError!");
			}
		} catch (Throwable e) {

		}
		try {
			if (stmt != null) {
				stmt.close();
			}
			// If con is null, this throws and is ignored, and the null map is still returned.
			con.close();
		} catch (Exception e) {

		}
		return libHas;
	}
	/**
	 * Maps localcode to name from p_local, and returns null on error.
	 */
	public Hashtable getLocalName() {
		String sqlStr = "select localcode,name from p_local";
		Connection con = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		Hashtable libHas = new Hashtable();
		try {
			try {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sqlStr);
				while (rs.next()) {
					libHas.put(rs.getString("localcode"), rs.getString("name"));
				}
			} catch (Exception e) {
				libHas = null;
				System.out.println("getLocalNameError!");
			}
		} catch (Throwable e) {

		}
		try {
			if (stmt != null) {
				stmt.close();
			}
			con.close();
		} catch (Exception e) {

		}
		return libHas;
	}
	/**
	 * Maps statetype to statename from p_holdstate, and returns null on error.
	 */
	public Hashtable getHoldState() {
		String sqlStr = "select statetype,statename from p_holdstate";
		Connection con = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		Hashtable libHas = new Hashtable();
		try {
			try {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sqlStr);
				while (rs.next()) {
					libHas.put(rs.getString("statetype"), rs.getString("statename"));
				}
			} catch (Exception e) {
				libHas = null;
				System.out.println("getHoldStateError!");
			}
		} catch (Throwable e) {

		}
		try {
			if (stmt != null) {
				stmt.close();
			}
			con.close();
		} catch (Exception e) {

		}
		return libHas;
	}
	/**
     * 得到p_cycle中周期代码与描述的对照表
     * @return 出错时返回null
     * */
	public Hashtable getCyclecodeName() {
		String sqlStr = "select cyclecode,cyclenum,descripe from p_cycle";
		Connection con = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		Hashtable libHas = new Hashtable();
		try {
			try {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sqlStr);
				while (rs.next()) {
					// cyclenum is selected but only cyclecode and descripe go into the map.
					libHas.put(rs.getString("cyclecode"), rs.getString("descripe"));
				}
			} catch (Exception e) {
				libHas = null;
				System.out.println("getCyclecodeNameError!");
			}
		} catch (Throwable e) {

		}
		try {
			if (stmt != null) {
				stmt.close();
			}
			con.close();
		} catch (Exception e) {

		}
		return libHas;
	}
	/**
     * 得到datatypeconfig中id与数据类型的对照表
     * @return 出错时返回null
     * */
	public Hashtable getDataTypeName() {
		String sqlStr = "select id,datatype from datatypeconfig";
		Connection con = getConnection();
		Statement stmt = null;
		ResultSet rs = null;
		Hashtable libHas = new Hashtable();
		try {
			try {
				stmt = con.createStatement();
				rs = stmt.executeQuery(sqlStr);
				while (rs.next()) {
					// The id is read as a string, so callers look up entries by the text form of
					// the id.
					libHas.put(rs.getString("id"), rs.getString("datatype"));
				}
			} catch (Exception e) {
				libHas = null;
				System.out.println("getDataTypeNameError!");
			}
		} catch (Throwable e) {

		}
		try {
			if (stmt != null) {
				stmt.close();
			}
			con.close();
		} catch (Exception e) {

		}
		return libHas;
	}
}
