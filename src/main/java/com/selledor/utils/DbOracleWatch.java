/*
 * Reads Oracle session, process, data-file and tablespace figures over a JDBC Connection that the
 * caller supplies, and returns them as counts, HTML table fragments or a TableSpaceUseBean. Each
 * static method prepares one fixed query, walks its result set, then closes the result set and the
 * statement in a finally block, leaving the connection open for the caller. The methods share no
 * state, so they can be called in any order. Every exception is swallowed: counts fall back to 0,
 * HTML methods return whatever was appended before the failure, and the bean method returns null.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Holds only static methods; callers use it without creating an instance.
 */
public class DbOracleWatch {
	
	/**
	 * 得到当前连接总数
	 * select count(*) from v$session
	 * @param con
	 * @return
	 */
	public static int getSessionNumber(Connection con) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer(512);
		int sessionNumber = 0;
		sb.append("select count(*) from v$session");
		try {
			pstmt = con.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			// count(*) returns exactly one row, so the loop reads that row and stops;
			// sessionNumber stays 0 only when preparing or running the query threw.
			while(rs.next()) {
				sessionNumber = rs.getInt(1);
				break;
			}
		} catch (Exception e) {
		} finally {
			// When prepareStatement or executeQuery throws, rs or pstmt is still null and close()
			// throws NullPointerException. Each close has its own try so that this exception is
			// swallowed and the statement is still closed after a failed result-set close.
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
		return sessionNumber;
	}
	
	/**
	 * 得到当前进程总数
	 * select count(*) from v$process
	 * @param con
	 * @return
	 */
	public static int getProcessNumber(Connection con) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer(512);
		int processNumber = 0;
		sb.append("select count(*) from v$process");
		try {
			pstmt = con.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			// As in getSessionNumber, the single count row is read and a failed query leaves
			// processNumber at 0.
			while(rs.next()) {
				processNumber = rs.getInt(1);
				break;
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
		return processNumber;
	}
	
	/**
	 * 得到session信息块
	 * @param con
	 * @return
	 */
	public static String getSessionInfo(Connection con) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer(512);
		StringBuffer sessionBuff = new StringBuffer();
		sb.append("select TO_CHAR(logon_time,'YYYY-MM-DD HH24:MI:SS') as logontime, username, program, status from v$session");
		int sessionNumber = 0;
		try {
			pstmt = con.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			// The header is appended only after executeQuery succeeds, so a query that fails
			// returns an empty string. A failure partway through the rows returns a table with no
			// closing tag.
			sessionBuff.append("<table width=\"100%\">");
			sessionBuff.append("<tr><td align=\"center\" colspan=4><b>查看ORACLE session 信息</b></td></tr>");
			sessionBuff.append("<tr>");
			sessionBuff.append("<td>登录时间</td><td>登录帐号</td><td>运行程序</td><td>状态</td>");
			sessionBuff.append("</tr>");
			while(rs.next()) {
				String logtime = rs.getString("logontime");
				String username = rs.getString("username");
				sessionBuff.append("<tr>");
				sessionBuff.append(new StringBuilder("<td>").append(logtime).append("</td>").toString());
				// A null username is rendered as an empty cell. program and status are appended as
				// they are, so a null there shows as the text "null".
				sessionBuff.append(new StringBuilder("<td>").append(username==null?"":username).append("</td>").toString());
				sessionBuff.append(new StringBuilder("<td>").append(rs.getString("program")).append("</td>").toString());
				sessionBuff.append(new StringBuilder("<td>").append(rs.getString("status")).append("</td>").toString());
				sessionBuff.append("</tr>");
				sessionNumber++;
			}
			// The footer row spans all four columns and shows how many session rows were written.
			sessionBuff.append(new StringBuilder("<tr><td colspan=4>记录数总共<b>").append(sessionNumber).append("</b>笔</td></tr>").toString());
			sessionBuff.append("</table>");
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
		return sessionBuff.toString();
	}
	
	/**
	 * 得到process信息块
	 * @param con
	 * @return
	 */
	public static String getProcessInfo(Connection con) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer(512);
		StringBuffer sessionBuff = new StringBuffer();
		sb.append("select spid, username, program from v$process");
		int processNumber = 0;
		try {
			pstmt = con.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			sessionBuff.append("<table width=\"100%\">");
			// Uses three columns, so colspan here and in the footer is 3, not 4 as in the session
			// table.
			sessionBuff.append("<tr><td align=\"center\" colspan=3><b>查看ORACLE process 信息</b></td></tr>");
			sessionBuff.append("<tr>");
			sessionBuff.append("<td>服务进程号</td><td>登录帐号</td><td>运行程序</td>");
			sessionBuff.append("</tr>");
			while(rs.next()) {
				String spid = rs.getString("spid");
				String username = rs.getString("username");
				sessionBuff.append("<tr>");
				// Null spid and username become empty cells; a null program prints as "null".
				sessionBuff.append(new StringBuilder("<td>").append(spid==null?"":spid).append("</td>").toString());
				sessionBuff.append(new StringBuilder("<td>").append(username==null?"":username).append("</td>").toString());
				sessionBuff.append(new StringBuilder("<td>").append(rs.getString("program")).append("</td>").toString());
				sessionBuff.append("</tr>");
				processNumber++;
			}
			sessionBuff.append(new StringBuilder("<tr><td colspan=3>记录数总共<b>").append(processNumber).append("</b>笔</td></tr>").toString());
			sessionBuff.append("</table>");
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
		return sessionBuff.toString();
	}
	
	/**
	 * 得到datafile数据文件信息块
	 * @param con
	 * @return
	 */
	public static String getDataFilesInfo(Connection con) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer(512);
		StringBuffer infoBuff = new StringBuffer();
		// bytes/1024/1024 converts bytes to MB without rounding. For example, 104857600 bytes
		// gives 100 and 1572864 gives 1.5. There is one row per data file, so a tablespace made of
		// several files appears once for each file.
		sb.append("select tablespace_name, status, bytes/1024/1024 as totalSize, autoextensible from dba_data_files");
		int dataFilesNumber = 0;
		try {
			pstmt = con.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			infoBuff.append("<table width=\"100%\">");
			infoBuff.append("<tr><td align=\"center\" colspan=4><b>查看ORACLE datafiles 信息</b></td></tr>");
			infoBuff.append("<tr>");
			infoBuff.append("<td>表空间名称</td><td>状态</td><td>文件大小（MB）</td><td>是否自动扩展</td>");
			infoBuff.append("</tr>");
			while(rs.next()) {
				infoBuff.append("<tr>");
				infoBuff.append(new StringBuilder("<td>").append(rs.getString("tablespace_name")).append("</td>").toString());
				infoBuff.append(new StringBuilder("<td>").append(rs.getString("status")).append("</td>").toString());
				// Read as a string so the MB value is shown as the database formats it, including
				// any fraction.
				infoBuff.append(new StringBuilder("<td>").append(rs.getString("totalSize")).append("</td>").toString());
				infoBuff.append(new StringBuilder("<td>").append(rs.getString("autoextensible")).append("</td>").toString());
				infoBuff.append("</tr>");
				dataFilesNumber++;
			}
			infoBuff.append(new StringBuilder("<tr><td colspan=4>记录数总共<b>").append(dataFilesNumber).append("</b>笔</td></tr>").toString());
			infoBuff.append("</table>");
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
		return infoBuff.toString();
	}
	
	/**
	 * 得到表空间使用情况信息块
	 * @param con
	 * @return
	 */
	public static String getTableSpaceUseInfo(Connection con) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer(512);
		StringBuffer infoBuff = new StringBuffer();
		// Total is rounded to whole MB but free is rounded to 3 decimals. For example, total 500
		// and free 123.4567 give totalSize 500, freeSize 123.457, usedSize 376.543 and freeRate
		// round(24.69134,2)='24.69%'.
		sb.append("select a.tablespace_name, round(a.total_size) as totalSize, ");
		sb.append("round(a.total_size) - round(nvl(b.free_size,0),3) as usedSize, ");
		sb.append("round(nvl(b.free_size,0),3) as freeSize, round(nvl(b.free_size,0) / total_size * 100, 2) || '%' as freeRate ");
		// Both inline views sum bytes per tablespace before the join, so each tablespace produces
		// one row.
		sb.append("from (select tablespace_name, sum(bytes)/1024/1024 total_size from dba_data_files group by tablespace_name) a, ");
		sb.append("(select tablespace_name, sum(bytes)/1024/1024 free_size from dba_free_space group by tablespace_name) b ");
		// The (+) outer join keeps tablespaces that have no dba_free_space row. For those,
		// free_size is NULL and nvl treats it as 0, so they show as fully used with freeRate
		// "0%".
		sb.append("where a.tablespace_name = b.tablespace_name(+)");
		int recordNumber = 0;
		try {
			pstmt = con.prepareStatement(sb.toString());
			rs = pstmt.executeQuery();
			infoBuff.append("<table width=\"100%\">");
			infoBuff.append("<tr><td align=\"center\" colspan=5><b>查看ORACLE 表空间使用情况信息</b></td></tr>");
			infoBuff.append("<tr>");
			infoBuff.append("<td>表空间名称</td><td>总共容量大小（MB）</td><td>已使用容量大小（MB）</td><td>剩余容量大小（MB）</td><td>剩余占百分比</td>");
			infoBuff.append("</tr>");
			while(rs.next()) {
				infoBuff.append("<tr>");
				infoBuff.append(new StringBuilder("<td>").append(rs.getString("tablespace_name")).append("</td>").toString());
				// For SQL NULL, getDouble returns 0.0; a tablespace with no free-space row
				// already has free size 0 from the query.
				infoBuff.append(new StringBuilder("<td>").append(rs.getDouble("totalSize")).append("</td>").toString());
				infoBuff.append(new StringBuilder("<td>").append(rs.getDouble("usedSize")).append("</td>").toString());
				infoBuff.append(new StringBuilder("<td>").append(rs.getDouble("freeSize")).append("</td>").toString());
				// freeRate already carries the '%' suffix from the SQL concatenation, so it is
				// read as a string.
				infoBuff.append(new StringBuilder("<td>").append(rs.getString("freeRate")).append("</td>").toString());
				infoBuff.append("</tr>");
				recordNumber++;
			}
			// Five columns here, so the title and footer rows use colspan=5.
			infoBuff.append(new StringBuilder("<tr><td colspan=5>记录数总共<b>").append(recordNumber).append("</b>笔</td></tr>").toString());
			infoBuff.append("</table>");
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
		return infoBuff.toString();
	}
	
	/**
	 * 得到某个表空间的使用情况的Bean
	 * @param tableSpaceName
	 * @param con
	 * @return
	 */
	public static TableSpaceUseBean getTableSpaceUseBean(String tableSpaceName, Connection con) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer(512);
		TableSpaceUseBean tableSpaceUseBean = null;
		sb.append("select a.tablespace_name, round(a.total_size) as totalSize, ");
		sb.append("round(a.total_size) - round(nvl(b.free_size,0),3) as usedSize, ");
		sb.append("round(nvl(b.free_size,0),3) as freeSize, round(nvl(b.free_size,0) / total_size * 100, 2) || '%' as freeRate ");
		sb.append("from (select tablespace_name, sum(bytes)/1024/1024 total_size from dba_data_files group by tablespace_name) a, ");
		sb.append("(select tablespace_name, sum(bytes)/1024/1024 free_size from dba_free_space group by tablespace_name) b ");
		// Same calculation as getTableSpaceUseInfo, narrowed by the bound name. The match is exact
		// string equality, so the case must agree with the tablespace_name stored in
		// dba_data_files.
		sb.append("where a.tablespace_name = b.tablespace_name(+) and a.tablespace_name = ?");
		try {
			pstmt = con.prepareStatement(sb.toString());
			// The name is bound as a parameter rather than concatenated into the SQL text.
			pstmt.setString(1, tableSpaceName);
			rs = pstmt.executeQuery();
			// Grouping by tablespace_name and filtering on one name yields at most one row. The
			// bean is created only when that row exists.
			while(rs.next()) {
				tableSpaceUseBean = new TableSpaceUseBean();
				tableSpaceUseBean.setTableSpaceName(rs.getString("tablespace_name"));
				// getFloat returns 0 for NULL; a tablespace with no free-space row gets
				// freeSize 0 and usedSize equal to its total from the query.
				tableSpaceUseBean.setTotalSize(rs.getFloat("totalSize"));
				// Values are narrowed to float, which keeps about seven significant digits, so
				// very large sizes may lose their decimal places.
				tableSpaceUseBean.setUsedSize(rs.getFloat("usedSize"));
				tableSpaceUseBean.setFreeSize(rs.getFloat("freeSize"));
				tableSpaceUseBean.setFreeRate(rs.getString("freeRate"));
				break;
			}
		} catch (Exception e) {
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				pstmt.close();
			} catch (Exception e) {
			}
		}
		// Returns null both when no tablespace has that name and when any step threw, so callers
		// must check for null before use.
		return tableSpaceUseBean;
	}
}
