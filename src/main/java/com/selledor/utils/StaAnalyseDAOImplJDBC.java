/*
 * Reads and writes two tables through JDBC, using the Oracle functions TO_CHAR and SYSDATE. The
 * hot_search table holds one row per search key per month, each with a running count. The
 * visit_detail table holds one row per page visit. Every method uses the caller's Connection but
 * never commits or closes it, so the caller owns the transaction and the connection's lifetime.
 * Each method closes only the statement and result set it opened itself. SQL failures are logged,
 * then rethrown as DatabaseException. The hot_search methods fit a check-then-write pattern:
 * findHotSearch tells whether a key already has a row in a month, increaseHotCount bumps that row,
 * and createHotSearch starts a new one at count 1. Query methods take a condition string that is
 * pasted verbatim after WHERE; an empty string means no filter.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaAnalyseDAOImplJDBC implements StaAnalyseDAO {

	/**
	 * Shared by all methods to record the SQLException before it is wrapped, since each
	 * DatabaseException is built from a message string only.
	 */
	private static Log log = LogFactory.getLog(StaAnalyseDAOImplJDBC.class);

	/**
	 * Counts hot_search rows for the key whose search_time falls in month. The month must be text
	 * in the 'YYYY-MM' form that TO_CHAR produces; any other form matches nothing and the method
	 * returns false.
	 */
	@Override
	public boolean findHotSearch(Connection con, String searchKey, String month) throws DatabaseException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		StringBuffer sql = new StringBuffer(512);
		sql.append("SELECT count(*) FROM hot_search WHERE search_key = ?");
		sql.append(" AND TO_CHAR(search_time,'YYYY-MM') = ?");
		int count = 0;
		try{
			statement = con.prepareStatement(sql.toString());
			statement.setString(1, searchKey);
			statement.setString(2, month);
			resultSet = statement.executeQuery();
			// COUNT(*) always yields one row, so this guard only leaves count at 0 if the driver
			// returns none.
			if (resultSet.next()){
				count = resultSet.getInt(1);
			}
		}catch(SQLException sqle){
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("Error executing SQL in StaAnalyseDAOImplJDBC.findHotSearch."+sqle);
		}finally {
			// If prepareStatement failed, resultSet and statement are still null. The
			// NullPointerException from closing them is swallowed by these empty catches, so the
			// DatabaseException thrown earlier still propagates.
			try{
				resultSet.close();
			}catch(Exception ee){}
			try{
				statement.close();
			}catch(Exception e){}
		}
		// Returns true whenever at least one row exists, so duplicate rows for the same key and
		// month still answer true.
		if(count == 0)
			return false;
		else
			return true;
	}

	/**
	 * Adds one to search_count on the row matching key and month. Exactly one row must be updated,
	 * so no match or duplicate rows for that month raise DatabaseException.
	 */
	@Override
	public void increaseHotCount(Connection con, String searchKey, String month) throws DatabaseException {
		PreparedStatement statement = null;
		StringBuffer sql = new StringBuffer(512);
		sql.append("UPDATE hot_search SET search_count = search_count + 1");
		sql.append(" WHERE search_key = ?");
		sql.append(" AND TO_CHAR(search_time,'YYYY-MM')=?");
		try{
			statement = con.prepareStatement(sql.toString());
			statement.setString(1, searchKey);
			statement.setString(2, month);
			if(statement.executeUpdate() != 1)
				throw new DatabaseException("记录添加失败。");
		}catch(SQLException sqle){
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("执行SQL语句发生错误：StaAnalyseDAOImplJDBC.increaseHotCount.");
		}finally {
			try{
				statement.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Removes every row for the key across all months. It fails only when nothing was deleted,
	 * unlike the hot_id overload below, which demands exactly one row.
	 */
	@Override
	public void deleteHotSearch(Connection con, String searchKey) throws DatabaseException {
		PreparedStatement statement = null;
		StringBuffer sql = new StringBuffer(512);
		sql.append("DELETE FROM hot_search WHERE search_key = ?");
		try{
			statement = con.prepareStatement(sql.toString());
			statement.setString(1, searchKey);
			if(statement.executeUpdate() < 1)
				throw new DatabaseException("记录删除失败。");
		}catch(SQLException sqle){
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("执行SQL语句发生错误：StaAnalyseDAOImplJDBC.deleteHotSearch.");
		}finally {
			try{
				statement.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Inserts a row with count 1 stamped with the database clock (SYSDATE), so the row's month is
	 * the server's current month, not the caller's.
	 */
	@Override
	public void createHotSearch(Connection con, String searchKey) throws DatabaseException {
		PreparedStatement statement = null;
		StringBuffer sql = new StringBuffer(512);
		sql.append("INSERT INTO hot_search (search_key, search_count, search_time)");
		sql.append(" VALUES (?, 1, SYSDATE)");
		try{
			statement = con.prepareStatement(sql.toString());
			statement.setString(1, searchKey);
			if(statement.executeUpdate() != 1)
				throw new DatabaseException("记录添加失败。");
		}catch(SQLException sqle){
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("执行SQL语句发生错误：StaAnalyseDAOImplJDBC.createHotSearch.");
		}finally {
			try{
				statement.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Stores one visit with visitTime taken from SYSDATE. visitPageType is the same integer that
	 * getVisitPageStaBeans groups by when staType is 1.
	 */
	@Override
	public void createVisitDetail(Connection con, String memberName, String ip, String area, String os, String browserName, int visitPageType) throws DatabaseException {
		PreparedStatement statement = null;
		StringBuffer sql = new StringBuffer(512);
		sql.append("INSERT INTO visit_detail (memberName, ip, area, os, browserName, visitTime, visitPageType)");
		sql.append(" VALUES (?, ?, ?, ?, ?, SYSDATE, ?)");
		try{
			statement = con.prepareStatement(sql.toString());
			statement.setString(1, memberName);
			statement.setString(2, ip);
			statement.setString(3, area);
			statement.setString(4, os);
			statement.setString(5, browserName);
			statement.setInt(6, visitPageType);
			if(statement.executeUpdate() != 1)
				throw new DatabaseException("记录添加失败。");
		}catch(SQLException sqle){
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("执行SQL语句发生错误：StaAnalyseDAOImplJDBC.createVisitDetail.");
		}finally {
			try{
				statement.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Returns the number of visit_detail rows matching condition, using the same filter syntax as
	 * getVisitDetailBeans. condition must be non-null because length() is called on it.
	 */
	@Override
	public int getNumberOfVisitDetailBeans(Connection con, String condition) throws DatabaseException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		StringBuffer sql = new StringBuffer(512);
		sql.append("SELECT count(*)");
		sql.append(" FROM visit_detail");
		//handle Condition
		if(condition.length()>0)
			sql.append(" WHERE " + condition);
		try{
			statement = con.prepareStatement(sql.toString());
			resultSet = statement.executeQuery();
			if(resultSet.next())
				return resultSet.getInt(1);
			// Reached only if COUNT(*) produced no row, which an ungrouped count should never do.
			throw new DatabaseException("Assertion in StaAnalyseDAOImplJDBC.getNumberOfVisitDetailBeans.");
		}catch(SQLException sqle){
			//handle SQL Exception
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("Error executing SQL in StaAnalyseDAOImplJDBC.getNumberOfVisitDetailBeans."+sqle);
		}finally {
			//close resultSet and statement
			try{
				resultSet.close();
			}catch(Exception ee){}
			try{
				statement.close();
			}catch(Exception e){}

		}
	}

	/**
	 * Builds a grouped count over visit_detail, picking the grouping column from staType. Returns
	 * one VisitPageStaBean per group, sorted by count from highest to lowest.
	 */
	@Override
	public Collection getVisitPageStaBeans(Connection con, int staType, String condition) throws DatabaseException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Collection retValue = new ArrayList();
		StringBuffer sql = new StringBuffer(512);
		String staField = "";
		// staType: 1 = page type, 2 = area, 3 = year, 4 = month, 5 = day
		if(staType == 1)
			staField = "visitPageType";
		else if(staType == 2)
			staField = "area";
		else if(staType == 3)
			staField = "TO_CHAR(visitTime,'YYYY') AS visitYear";
		else if(staType == 4)
			staField = "TO_CHAR(visitTime,'YYYY-MM') AS visitMonth";
		else if(staType == 5)
			staField = "TO_CHAR(visitTime,'YYYY-MM-DD') AS visitDay";
		sql.append("SELECT " + staField + ", COUNT(*) as num FROM visit_detail");
		//handle Condition
		if(condition.length()>0)
			sql.append(" WHERE " + condition);
		// For staType 3 to 5 the GROUP BY repeats the TO_CHAR expression instead of reusing
		// staField, because staField carries an AS alias that cannot appear in GROUP BY. For
		// example, staType 4 gives: SELECT TO_CHAR(visitTime,'YYYY-MM') AS visitMonth, COUNT(*) as
		// num FROM visit_detail GROUP BY TO_CHAR(visitTime,'YYYY-MM') ORDER BY num DESC.
		if(staType == 3)
			sql.append(" GROUP BY TO_CHAR(visitTime,'YYYY')");
		else if(staType == 4)
			sql.append(" GROUP BY TO_CHAR(visitTime,'YYYY-MM')");
		else if(staType == 5)
			sql.append(" GROUP BY TO_CHAR(visitTime,'YYYY-MM-DD')");
		else
			sql.append(" GROUP BY " + staField);
		sql.append(" ORDER BY num DESC");
		try{
			statement = con.prepareStatement(sql.toString());
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				VisitPageStaBean bean = new VisitPageStaBean();
				// Year, month and day labels all go into pageName, so the caller needs staType to
				// read it correctly. Only page type and area have fields of their own.
				if(staType == 1)
					bean.setVisitPageType(resultSet.getInt("visitPageType"));
				else if(staType == 2)
					bean.setArea(resultSet.getString("area"));
				else if(staType == 3)
					bean.setPageName(resultSet.getString("visitYear"));
				else if(staType == 4)
					bean.setPageName(resultSet.getString("visitMonth"));
				else if(staType == 5)
					bean.setPageName(resultSet.getString("visitDay"));
				// num is the COUNT(*) alias and is present in every staType variant.
				bean.setTotalCount(resultSet.getInt("num"));
				retValue.add(bean);
			}
			return retValue;
		}catch(SQLException sqle){
			//handle SQL Exception
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("Error executing SQL in StaAnalyseDAOImplJDBC.getVisitPageStaBeansLimit.");
		}finally {
			//close resultSet and statement
			try{
				resultSet.close();
			}catch(Exception ee){}
			try{
				statement.close();
			}catch(Exception e){}
		}
	}

	@Override
	public Collection getHotSearchStaBeans(Connection con, String condition) throws DatabaseException {
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Collection retValue = new ArrayList();
		StringBuffer sql = new StringBuffer(512);
		String staField = "";
		// The inner select filters single rows, and the outer query sums search_count per key. A
		// key seen in several months is therefore reported once with its combined total; for
		// example, rows (k,3) and (k,5) become (k,8).
		sql.append("select search_key,sum(search_count) as search_count from"
				+"( SELECT search_key, search_count FROM hot_search");
		//handle Condition
		if(condition.length()>0)
			sql.append(" WHERE " + condition);
		sql.append(" ) group by search_key");
		// search_count here refers to the outer query's summed alias, not the raw column.
		sql.append(" ORDER BY search_count DESC");
		try{
			statement = con.prepareStatement(sql.toString());
			resultSet = statement.executeQuery();
			while(resultSet.next()){
				HotSearchStaBean bean = new HotSearchStaBean();
				bean.setSearchKey(resultSet.getString("search_key"));
				bean.setSearchCount(resultSet.getInt("search_count"));
				retValue.add(bean);
			}
			return retValue;
		}catch(SQLException sqle){
			//handle SQL Exception
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("Error executing SQL in StaAnalyseDAOImplJDBC.getHotSearchStaBeans.");
		}finally {
			//close resultSet and statement
			try{
				resultSet.close();
			}catch(Exception ee){}
			try{
				statement.close();
			}catch(Exception e){}
		}
	}

	/**
	 * offset is zero-based and rowsToReturn must be positive; both are checked before any SQL
	 * runs.
	 */
	@Override
	public Collection getVisitDetailBeans(Connection con, int offset, int rowsToReturn, String condition) throws IllegalArgumentException, DatabaseException {
		if(offset<0)
			throw new IllegalArgumentException("The offset < 0 is not allowed.");
		if(rowsToReturn<=0)
			throw new IllegalArgumentException("The rowsToReturn <= 0 is not allowed.");
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		Collection retValue = new ArrayList();
		StringBuffer sql = new StringBuffer(512);
		sql.append("SELECT memberName, ip, area, os, browserName, visitTime, visitPageType");
		sql.append(" FROM visit_detail");
		//handle Condition
		if(condition.length()>0)
			sql.append(" WHERE " + condition);
		sql.append(" ORDER BY visitTime DESC");
		try{
			// The result set is scroll-insensitive so that absolute() can jump straight to the
			// first wanted row.
			statement = con.prepareStatement(sql.toString(),ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			//Limit maxRows to offset+rowsToReturn
			statement.setMaxRows(offset+rowsToReturn);
			// setFetchSize is only a hint, so a driver that rejects it is ignored instead of
			// failing the page.
			try{
				//Hint to the driver that we will retrieve rowToReturn number of records
				statement.setFetchSize(rowsToReturn);
			}catch(SQLException sqle){
			}
			resultSet = statement.executeQuery();
			//try to move to the position managed by resultSet as the beginning record to return
			boolean loop = resultSet.absolute(offset+1);
			// absolute() is one-based, so offset 20 lands on row 21. If there are 20 rows or fewer
			// it returns false, and an empty collection comes back.
			while(loop){
				VisitDetailBean bean = new VisitDetailBean();
				bean.setMemberName(resultSet.getString("memberName"));
				bean.setIp(resultSet.getString("ip"));
				bean.setArea(resultSet.getString("area"));
				bean.setOs(resultSet.getString("os"));
				bean.setBrowserName(resultSet.getString("browserName"));
				bean.setVisitTime(resultSet.getTimestamp("visitTime"));
				bean.setVisitPageType(resultSet.getInt("visitPageType"));
				retValue.add(bean);
				// Stops at exactly rowsToReturn beans. Because of the maxRows cap, next() would
				// also return false after row offset+rowsToReturn.
				if(retValue.size()==rowsToReturn)
					break;
				loop = resultSet.next();
			}
			return retValue;
		}catch(SQLException sqle){
			//handle SQL Exception
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("Error executing SQL in StaAnalyseDAOImplJDBC.getVisitDetailBeans.");
		}finally {
			//close resultSet and statement
			try{
				resultSet.close();
			}catch(Exception ee){}
			try{
				statement.close();
			}catch(Exception e){}
		}
	}

	/**
	 * Deletes by hot_id and requires exactly one row deleted, so an unknown id raises
	 * DatabaseException.
	 */
	@Override
	public void deleteHotSearch(Connection con, int hotID) throws DatabaseException {
		PreparedStatement statement = null;
		StringBuffer sql = new StringBuffer(512);
		sql.append("DELETE FROM hot_search");
		sql.append(" WHERE hot_id = ?");
		try{
			statement = con.prepareStatement(sql.toString());
			statement.setInt(1, hotID);
			if(statement.executeUpdate() != 1)
				throw new DatabaseException("记录删除失败。");
		}catch(SQLException sqle){
			log.error("Sql Execution Error!", sqle);
			throw new DatabaseException("执行SQL语句发生错误：StaAnalyseDAOImplJDBC.deleteHotSearch.");
		}finally {
			try{
				statement.close();
			}catch(Exception e){}
		}
	}
}
