/*
 * Static JDBC helpers that run queries on a caller-supplied Connection and turn the rows into
 * beans, counts or an XML page string. Each method prepares its own statement, reads the result
 * set, and closes the result set and statement in a finally block, leaving the Connection open for
 * the caller. The notice helpers run caller-built SQL verbatim. The review helpers build fixed
 * queries with bound parameters over book_review, joined to biblios for the admin variants.
 * xmlSelect derives a count query from its SQL to page through the rows. Exceptions are caught
 * inside each method, so callers see an empty or partial collection, a zero count, or the string
 * "-1".
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import oracle.sql.CLOB;

public class DbImplJDBC {

	/**
	 * Maps each row of the caller's query to a BookBean, so the SQL must expose columns labelled
	 * barcode, title, author, isbn, callno, singleprice, loandate, returndate and overdate. A
	 * missing column or other failure ends the loop, and the beans already added are returned.
	 */
	public static Collection getNotifyBookBeans(Connection con, String sql)
	{
		PreparedStatement ps=null;
		ResultSet rs=null;
		Collection retValue=new ArrayList();
		try
		{
			ps=con.prepareStatement(sql);
			rs=ps.executeQuery();
			BookBean bookBean=null;
			while(rs.next()){
				bookBean=new BookBean();
				bookBean.setBarcode(rs.getString("barcode"));
				bookBean.setTitle(rs.getString("title"));
				bookBean.setAuthor(rs.getString("author"));
				bookBean.setIsbn(rs.getString("isbn"));
				bookBean.setCallno(rs.getString("callno"));
				bookBean.setPrice(rs.getString("singleprice"));
				bookBean.setLoanDate(rs.getString("loandate"));
				bookBean.setReturnDate(rs.getString("returndate"));
				bookBean.setOverDate(rs.getString("overdate"));

				retValue.add(bookBean);
			}
		}
		catch(Exception e){
		}
		finally{
			// Each close sits in its own try, so a null or failing result set still lets the
			// statement close.
			try {rs.close();} catch(Exception e){}
			try {ps.close();} catch(Exception e){}
		}
		return retValue;
	}

	/**
	 * Variant for serial records: it reads price instead of singleprice, stores the serno column
	 * in the callno field, adds bookrecno, and sets no barcode.
	 */
	public static Collection getNotifySerBookBeans(Connection con, String sql)
	{
		PreparedStatement ps=null;
		ResultSet rs=null;
		Collection retValue=new ArrayList();
		try
		{
			ps=con.prepareStatement(sql);
			rs=ps.executeQuery();
			BookBean serBean=null;
			while(rs.next()){
				serBean=new BookBean();
				serBean.setTitle(rs.getString("title"));
				serBean.setAuthor(rs.getString("author"));
				serBean.setIsbn(rs.getString("isbn"));
				serBean.setPrice(rs.getString("price"));
				serBean.setCallno(rs.getString("serno"));
				serBean.setLoanDate(rs.getString("loandate"));
				serBean.setReturnDate(rs.getString("returndate"));
				serBean.setOverDate(rs.getString("overdate"));
				serBean.setBookrecno(rs.getString("bookrecno"));
				retValue.add(serBean);
			}
		}
		catch(Exception e){
		}
		finally{
			try {rs.close();} catch(Exception e){}
			try {ps.close();} catch(Exception e){}
		}
		return retValue;
	}

	/**
	 * Builds one ReaderBean per row from the rdid, rdname and rdemail columns; duplicate rows
	 * become separate beans.
	 */
	public static Collection getNotifyReaderBeans(Connection con, String sql)
	{
		PreparedStatement ps=null;
		ResultSet rs=null;
		Collection retValue=new ArrayList();
		try
		{
			ps=con.prepareStatement(sql);
			rs=ps.executeQuery();
			ReaderBean readerBean=null;
			while(rs.next()){
				readerBean=new ReaderBean();
				readerBean.setRdid(rs.getString("rdid"));
				readerBean.setRdname(rs.getString("rdname"));
                readerBean.setRdEmail(rs.getString("rdemail"));
				retValue.add(readerBean);
			}
		}
		catch(Exception e){
		}
		finally{
			try {rs.close();} catch(Exception e){}
			try {ps.close();} catch(Exception e){}
		}
		return retValue;
	}
	
	/**
	 * 按bookrecno和审核状态统计当前图书的评论数
	 * @param con
	 * @param bookrecno
	 * @param checkup
	 * @return
	 */
	public static int getBookReviewsNumber(Connection con, int bookrecno, int checkup)
	{
		// Returns 0 if the query fails; count(*) yields exactly one row, so the loop assigns num
		// once.
		PreparedStatement ps=null;
		ResultSet rs=null;

		StringBuffer sql = new StringBuffer(512);
		
		sql.append("SELECT count(*) as num FROM book_review");
		sql.append(" WHERE bookrecno = ?");
		sql.append(" and checkup = ?");
		int num = 0;
		
		try{
			ps=con.prepareStatement(sql.toString());
			ps.setInt(1, bookrecno);
			ps.setInt(2, checkup);
			
			rs=ps.executeQuery();
			while(rs.next()){
				num = rs.getInt("num");
			}
		}catch(Exception e){
		}
		finally{
			try {rs.close(); ps.close();} catch(Exception e){}
		}
		return num;
	}
	
	/**
	 * 管理员查看指定时段发表的评论数
	 * @param con
	 * @param startTime
	 * @param endTime
	 * @param checkup 0-未审核，1-已审核，2-全部
	 * @return
	 */
	public static int getAdminBookReviewsNumber(Connection con, String startTime, String endTime, int checkup)
	{
		PreparedStatement ps=null;
		ResultSet rs=null;
		
		StringBuffer sql = new StringBuffer(512);
		
		// The join with biblios counts only reviews whose bookrecno has a matching biblios row.
		sql.append("SELECT count(*) as num FROM book_review a, biblios b");
		// startTime and endTime are strings parsed by Oracle TO_DATE with the given pattern, and
		// between includes both ends.
		sql.append(" WHERE a.createtime between TO_DATE(?,'YYYY-MM-DD HH24:MI:SS')" +
				" and TO_DATE(?,'YYYY-MM-DD HH24:MI:SS')");
		sql.append(" and a.bookrecno = b.bookrecno");
		// checkup 2 means all states, so both the filter and its third placeholder are left out;
		// the same test at bind time keeps parameter indexes in step with the SQL.
		if(checkup!=2)
			sql.append(" and a.checkup = ?");
		int num = 0;
		
		try{
			ps=con.prepareStatement(sql.toString());
			ps.setString(1, startTime);
			ps.setString(2, endTime);
			if(checkup!=2)
				ps.setInt(3, checkup);
            
			rs=ps.executeQuery();
			while(rs.next()){
				num = rs.getInt("num");
			}
		}catch(Exception e){
		}
		finally{
			try {rs.close(); ps.close();} catch(Exception e){}
		}
		return num;
	}
	
	/**
	 * 获取该图书正式评论内容
	 * @param con
	 * @param bookrecno
	 * @param offset
	 * @param returnRows
	 * @return
	 */
	public static Collection getBookReviewsLimit(Connection con, int bookrecno, int offset, int returnRows) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Collection retValue = new ArrayList();
        StringBuffer sql = new StringBuffer(512);
		
        sql.append("SELECT id, bookrecno, rdid, title, rate, createtime, checkup, content");
		sql.append(" FROM book_review");
		// Only reviews with checkup=1 are listed, newest first.
		sql.append(" WHERE checkup=1 and bookrecno = ?");
        sql.append(" ORDER BY createtime desc");
		BookReviewBean bookBean = null;
        // 用于存放大文本的变量
        String content = "";
        // 保存文本域的变量
        CLOB clobTmp = null;
		try {
			// A scrollable cursor is needed so absolute() can jump to the page start.
			ps = con.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Capping rows at offset + returnRows keeps the driver from returning rows past the
			// page; offset 20 and returnRows 10 limit the result to 30 rows.
			ps.setMaxRows(offset + returnRows); 
			// The fetch size is only a hint, so a driver that rejects it does not abort the query.
			try{
				ps.setFetchSize(returnRows);
			}catch(SQLException sqle){}
			ps.setInt(1, bookrecno);
			rs = ps.executeQuery();
			// absolute is 1-based, so offset 20 lands on row 21; when fewer rows exist it returns
			// false and the empty collection is returned.
			if(rs.absolute(offset + 1)){
				do {

					bookBean = new BookReviewBean();
					bookBean.setId(rs.getString("id"));
					bookBean.setBookrecno(rs.getInt("bookrecno"));
					bookBean.setRdid(rs.getString("rdid"));
					bookBean.setTitle(rs.getString("title"));
					bookBean.setRate(rs.getInt("rate"));
					bookBean.setCreateTime(rs.getTimestamp("createtime"));
					bookBean.setCheckup(rs.getInt("checkup"));
					// 从数据库那发回来的对象，要转化成CLOB
					clobTmp = (CLOB) rs.getClob("content");
					content = "";
					// A null or zero-length CLOB gives an empty string; otherwise the whole text
					// is read from position 1, with its length cast to int.
					if (clobTmp != null && clobTmp.length() != 0) {
						// Clob 转化成 String ...
						content = clobTmp.getSubString(1, (int) clobTmp.length());
					}
					bookBean.setContent(content);

					retValue.add(bookBean);
					// Stops once the page holds returnRows beans.
					if (retValue.size() == returnRows) {
						break;
					}
				} while (rs.next());
			}
		} catch (Exception e) {
			// The failure is printed, and the beans built so far are returned.
			System.out.println("exception:" + e.toString());
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				ps.close();
			} catch (Exception e) {
			}
		}
		return retValue;
	}

	/**
	 * 管理员分页查看指定时段发表的评论
	 * @param con
	 * @param startTime
	 * @param endTime
	 * @param checkup 0-未审核，1-已审核，2-全部
	 * @param offset
	 * @param returnRows
	 * @return
	 */
	public static Collection getAdminBookReviewsLimit(Connection con, String startTime, String endTime, int checkup, int offset, int returnRows) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Collection retValue = new ArrayList();
        StringBuffer sql = new StringBuffer(512);
		
        // Adds biblios.title as bookname so each review carries its book's title; filtering by
        // checkup, ordering and paging follow the same rules as the two methods above.
        sql.append("SELECT a.id, a.bookrecno, a.rdid, a.title, a.rate, a.createtime, a.checkup, a.content, b.title as bookname");
		sql.append(" FROM book_review a, biblios b");
		sql.append(" WHERE a.createtime between TO_DATE(?,'YYYY-MM-DD HH24:MI:SS')" +
				" and TO_DATE(?,'YYYY-MM-DD HH24:MI:SS')");
		sql.append(" and a.bookrecno = b.bookrecno");
        if(checkup!=2)
		    sql.append(" and a.checkup = ?");
        sql.append(" ORDER BY a.createtime desc");
		BookReviewBean bookBean = null;
        // 用于存放大文本的变量
        String content = "";
        // 保存文本域的变量
        CLOB clobTmp = null;
		try {
			ps = con.prepareStatement(sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			ps.setMaxRows(offset + returnRows); 
			try{
				ps.setFetchSize(returnRows);
			}catch(SQLException sqle){}
			ps.setString(1, startTime);
			ps.setString(2, endTime);
            // Binds the third parameter only when the checkup filter was appended above.
            if(checkup!=2)
			    ps.setInt(3, checkup);
			rs = ps.executeQuery();
			if(rs.absolute(offset + 1)){
				do {

					bookBean = new BookReviewBean();
					bookBean.setId(rs.getString("id"));
					bookBean.setBookrecno(rs.getInt("bookrecno"));
					bookBean.setRdid(rs.getString("rdid"));
					bookBean.setTitle(rs.getString("title"));
					bookBean.setRate(rs.getInt("rate"));
					bookBean.setCreateTime(rs.getTimestamp("createtime"));
					bookBean.setCheckup(rs.getInt("checkup"));
					bookBean.setBookName(rs.getString("bookname"));
					// 从数据库那发回来的对象，要转化成CLOB
					clobTmp = (CLOB) rs.getClob("content");
					content = "";
					if (clobTmp != null && clobTmp.length() != 0) {
						// Clob 转化成 String ...
						content = clobTmp.getSubString(1, (int) clobTmp.length());
					}
					bookBean.setContent(content);

					retValue.add(bookBean);
					if (retValue.size() == returnRows) {
						break;
					}
				} while (rs.next());
			}
		} catch (Exception e) {
			System.out.println("exception:" + e.toString());
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				ps.close();
			} catch (Exception e) {
			}
		}
		return retValue;
	}

	/**
	 * 
	 * @param con
	 * @param sql
	 * @param curPage 当前页码
	 * @param raws 每页显示记录数
	 * @return
	 */
	public static String xmlSelect(Connection con, String sql, int curPage, int raws)
	{
		Statement stmt = null;
		ResultSet rs=null;

		StringBuffer retBuffer = new StringBuffer();
		
		String countSql = "";
		String tmpS = "";
		int totalNum = 0; //记录总数
		int totalPages = 0; //总页数
		
		int offset = 0;

		try {
			// The count query reuses everything from the first "from" (in any case) onward, so an
			// earlier "from" inside a column name changes what is counted.
			countSql = "select count(*) " + sql.substring(sql.toLowerCase().indexOf("from"));
			
			//记录总数查询			
			tmpS = DbUtil.sqlSELECT(con, countSql);
			
			// When the count lookup yields "-1" or "0", the method returns "0" without running the
			// page query.
			if(tmpS.equals("-1") || tmpS.equals("0")){
				return "0";
			}

			totalNum = (new Integer(tmpS)).intValue();
			// Rounds up, so 25 rows at 10 per page give 3 pages.
			if(totalNum%raws>0)
				totalPages = totalNum/raws+1;
			else
				totalPages = totalNum/raws;
			
			// curPage is zero-based, since CURPAGE reports curPage+1, and offset is the number of
			// rows to skip. For example, raws 10, curPage 2 and 25 rows give offset 20, so reading
			// starts at row 21.
			offset = curPage*raws;
			// A page past the end falls back to the previous page's start: curPage 3 with 25 rows
			// gives 30, which becomes (3-1)*10 = 20.
			if(offset > totalNum && totalNum>0){
				offset = totalNum - (totalNum - (curPage - 1) * raws);
			}
			// The first page gives offset 0, which becomes 1; with no absolute() call below,
			// next() then starts at row 1.
			if(totalNum == 0 || offset == 0){
				offset = 1;
			}
	
			stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(sql);
			
			ResultSetMetaData meta = rs.getMetaData();
			int cols = meta.getColumnCount();
	
			// absolute(offset) parks the cursor on the last skipped row, so the first next() reads
			// row offset+1.
			if(offset > 1){
				rs.absolute(offset);//移动到offset行
			}
			
            // 用于存放列值的变量
            String columnValue = "";
			
			int recNum = 0;
			// Reads at most raws rows, and fewer at the end of the result.
			while(recNum < raws && rs.next()){
				
				// The first opening and the last closing ROW tags come from the wrapper below, so
				// only separators go between rows; a page with no rows becomes an empty ROW
				// element.
				if(recNum>0){
					retBuffer = retBuffer.append("</ROW>\n<ROW>\n");
				}
				
			   	for (int i = 1; i <= cols; i++) {
			   		String columnName = meta.getColumnName(i);
					Object val = rs.getObject(i);
					// Null values become a single space, and other values are trimmed.
					columnValue = (val == null) ? " " : val.toString().trim();
					// A column named content, in any letter case, goes through HtmlTagFilter
					// instead of XML escaping; every other value is escaped.
					if(columnName.toLowerCase().equals("content")){
						if(columnValue.length()!=0){
							columnValue = HtmlTagFilter.filter(columnValue);
							columnValue = HtmlTagFilter.toBR(columnValue);
						}
					} else {
						columnValue = escapeXml(columnValue);
					}

					// Column names are used as element names exactly as the driver reports them.
					retBuffer = retBuffer.append("<" + columnName + ">");
					retBuffer = retBuffer.append(columnValue);							
					retBuffer = retBuffer.append("</" + columnName + ">\n");
											
				}
				recNum = recNum + 1;
				
			}
			
		} catch (Exception e) {
			// Any failure returns the string "-1" instead of XML; the finally block still closes
			// the result set and statement.
			return "-1";
		} finally {
			try{rs.close(); stmt.close();}catch(Exception e){}
		}
		
		StringBuffer xmlBuff = new StringBuffer();
		
		xmlBuff.append("<ROWSET>\n");
		xmlBuff.append("<ROW>").append(retBuffer).append("</ROW>\n");
		xmlBuff.append("<TOTALNUM>").append(totalNum).append("</TOTALNUM>\n");
		// The reported page number is one-based.
		xmlBuff.append("<CURPAGE>").append(curPage+1).append("</CURPAGE>\n");
		xmlBuff.append("<RAWS>").append(raws).append("</RAWS>\n");
		xmlBuff.append("<TOTALPAGES>").append(totalPages).append("</TOTALPAGES>\n");
		
		xmlBuff.append("</ROWSET>");
		
		return xmlBuff.toString();
	}

	/**
	 * Replaces the five predefined XML entity characters one char at a time, for example a<b & "c"
	 * becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeXml(String s) {
		// The buffer starts at the input length and grows as entities expand it.
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

}
