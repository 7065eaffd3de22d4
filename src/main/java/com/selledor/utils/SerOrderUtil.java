/*
 * Builds and runs the SQL behind serial subscription ordering. It reads orders, vendor offers and
 * lookup lists as XML fragments, and it creates new orders along with their volumes (ser_vol) and
 * check-in records (ser_check) for an order year. makeReOrder and makeVolume assemble insert
 * templates and pass them to getUpdateVolString. That method writes the missing volumes and check
 * records at once through JDBC batches in doVolInsert and doCheckInsert. It then returns the
 * remaining updates and deletes joined by "]]", which the caller runs. Due dates come from getDays
 * plus the delay settings in p_ser_para. Values spliced into SQL text go through sqlText (quote
 * doubling) or sqlNumber (BigDecimal check).
 */
package com.selledor.utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for serial ordering: orders, reorders, volume and check-in records.
 * Several methods return batches of SQL statements separated by "]]".
 */
public final class SerOrderUtil {

	/**
	 * Returns the previous year's order of a title as XML, or "" when there is none.
	 */
	public static String getReOrderXML(Connection connection, String bookrecno,
			String ordyear, String vendorno, String UserLib) {
		// The literal text "null" counts as missing, the same as null or an empty string.
		if (bookrecno == null || bookrecno.equals("")	|| bookrecno.equals("null"))
		{return "";}
		if (ordyear == null || ordyear.equals("")	|| ordyear.equals("null"))
		{return "";}
		String sql = "";
		String xmlString = "";
		// ordyear must be integer text, so "2024" gives 2023. A non-numeric year throws
		// NumberFormatException, which this method does not catch.
		int p_year= Integer.parseInt(ordyear)-1;
		// Only orders of type 1 or 2 placed by this library are read, and rownum<2 keeps at most
		// one row even if last year held several.
		sql = new StringBuilder(
				"select orderrecno,ordertype,bookrecno,libcode,ordyear,vendorno,orderno,batchno,currency,curprice,singleprice,wholeprice,cyclecode,seriesnum,copies,local,memoinfo,finsource,booksource,seriestype,mediatype,bindinfo,orderman,to_char(ordertime,'YYYY-MM-DD') as ordertime,shelfno,checklocal"
				).append(" from ser_order where bookrecno='")
				.append(sqlText(bookrecno)).append("' and ordyear='"+p_year+"' ")
				.append(" and libcode='"+sqlText(UserLib)+"' and ordertype in(1,2) and rownum<2").toString();
		try 
		{
			// Only SQLException is caught here, so an empty result simply yields whatever xmlQuery
			// returns for no rows.
			xmlString = DbUtil.xmlQuery(connection, sql);

			// strip the XML declaration
			if (xmlString.length() > 23)
				xmlString = xmlString.substring(23);
		} catch (SQLException e)
		{
			// Errors go to standard output, and the caller sees an empty string, the same as when
			// there is no order.
			System.out.println(e.toString());
			xmlString = "";
		}
		return xmlString;
	}
	
	
	/**
	 * Returns an order as XML; without an order number the user's default
	 * serial type, binding and media type are returned instead.
	 */
	public static String getOrderXML(Connection connection, String orderrecno,
			String userid) {
		String sql = "";
		String xmlString = "";
		// With a usable order number the full order row is read. Otherwise the user's defaults are
		// read from work_para.
		if (orderrecno != null && !orderrecno.equals("")
				&& !orderrecno.equals("null")) {
			sql = new StringBuilder(
					"select orderrecno,ordertype,bookrecno,libcode,ordyear,vendorno,orderno,batchno,currency,curprice,singleprice,wholeprice,cyclecode,seriesnum,copies,local,memoinfo,finsource,booksource,seriestype,mediatype,bindinfo,orderman,to_char(ordertime,'YYYY-MM-DD') as ordertime,shelfno,checklocal"
					).append(" from ser_order where orderrecno ='").append(
					sqlText(orderrecno)).append("'").toString();
		} else {
			// Without either an order number or a user there is nothing to look up.
			if (userid == null || userid.equals("")) {
				return "";
			}
			// The aliases give the work_para columns the same names as the ser_order columns, so
			// the page reads the defaults from the same tags as a real order.
			sql = new StringBuilder(
					"select sertype as seriestype,serbindinfo as bindinfo,sermediatype as mediatype from work_para where userid='"+sqlText(userid)+"'"
					).toString();	
		}

		try {
			xmlString = DbUtil.xmlQuery(connection, sql);

			// strip the XML declaration
			if (xmlString.length() > 23)
				xmlString = xmlString.substring(23);
		} catch (SQLException e) {
			System.out.println(e.toString());
			xmlString = "";
		}
		return xmlString;
	} 

	/**
	 * Returns all non-cancelled orders of a title as XML.
	 */
	public static String getOrderHistory(Connection connection, 
			String vendorno, String ordyear, String bookrecno, String UserLib) {
		if (bookrecno == null || bookrecno.equals("")	|| bookrecno.equals("null")) 
		{return "";}		
		String xmlString = "";
		String sql = "";
		// Every order of the title with ordertype other than 0 is returned, whatever its year or
		// library.
		sql = new StringBuilder(
				"select orderrecno,ordertype,bookrecno,libcode,ordyear,vendorno,orderno,batchno,"
				+ "currency,curprice,singleprice,wholeprice,cyclecode,seriesnum,copies,local,memoinfo,"
				+ "finsource,booksource,seriestype,mediatype,bindinfo,orderman,to_char(ordertime,'YYYY-MM-DD') as ordertime,shelfno,checklocal"
				).append(" from ser_order where bookrecno='")
				.append(sqlText(bookrecno)).append("' and ordertype !=0").toString();
		UserLib.equals("999");
		try {
			xmlString = DbUtil.xmlQuery(connection, sql);
			
			// strip the XML declaration
			if (xmlString.length() > 23)
				xmlString = xmlString.substring(23);
		} catch (SQLException e) {
			System.out.println(e.toString());
			xmlString = "";
		}
		return xmlString;
	}
	
	/**
	 * Returns the vendor records of a title for an order year as XML.
	 */
	public static String getVendorList(Connection con, String ordyear,
			String bookrecno, String vendorno, String UserLib) {
		// Unlike the other getters, this one trims bookrecno before testing for empty or "null".
		if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.trim().equals("null"))
			return "";
		String xmlString = "";					
		String sql = "";
		// The inner join with vendor drops ser_vendor rows whose vendorno has no vendor record.
		sql = new StringBuilder(
				"select s.recno,s.ordyear,s.bookrecno,s.orderno,s.marcformat,s.booktype,s.price,s.frequency,s.isbn,s.issn,s.classno,s.title,s.author,s.publisher,s.pubdate,s.page,s.vendorno,v.name"
				).append(" from ser_vendor s,vendor v where s.bookrecno ='")
				.append(sqlText(bookrecno)).append( "' and s.ordyear ='").append(sqlText(ordyear))
				.append("'" ).append(" and v.vendorno =s.vendorno").toString();
		UserLib.equals("999");
		try
		{	
			String marcformat;
			String booktype;	
			BulkTable vendorMarcBt = DbUtil.btQuery(con, 0, 0, sql);
			// Each row becomes one VENDORBIBLIOS element, and zero rows leave the result as "".
			for (int i = 0; i < vendorMarcBt.getRowCounts(); i++)
			{	
				xmlString = new StringBuilder(xmlString).append(
				"\n<VENDORBIBLIOS>").toString();
				xmlString = new StringBuilder(xmlString).append(
				"\n<RECNO>").append(vendorMarcBt.getValue(i,"recno")
				).append( "</RECNO>").toString();
				xmlString = new StringBuilder(xmlString).append(
				"\n<BOOKRECNO>").append(vendorMarcBt.getValue(i,"bookrecno")
				).append("</BOOKRECNO>").toString();
				// Vendor number and name pass through replaceXMLStr, while recno and bookrecno are
				// written unescaped.
				xmlString = new StringBuilder(xmlString).append(
				"\n<VENDORNO>").append(replaceXMLStr(vendorMarcBt.getValue(i,"vendorno"))
				).append( "</VENDORNO>").toString();
				xmlString = new StringBuilder(xmlString).append(
				"\n<NAME>").append(replaceXMLStr(vendorMarcBt.getValue(i,"name"))
				).append( "</NAME>").toString();
				// The brief block also carries its own PRICE element, so each VENDORBIBLIOS ends
				// up with two PRICE tags.
				xmlString = new StringBuilder(xmlString).append(
						getBriefMarc(vendorMarcBt,i)).toString();
				// Appending "" turns a null column into the text "null" rather than an empty tag.
				marcformat = vendorMarcBt.getValue(i,"marcformat")+"";
				booktype = vendorMarcBt.getValue(i,"booktype")+"";
				xmlString = new StringBuilder(xmlString).append(
				"\n<MARCFORMAT>").append(marcformat).append(
				"</MARCFORMAT>").toString();
				xmlString = new StringBuilder(xmlString).append(
				"\n<BOOKTYPE>").append(booktype).append(
				"</BOOKTYPE>").toString();
				xmlString = new StringBuilder(xmlString).append("<PRICE>").append(vendorMarcBt.getValue(i,"price")).append("</PRICE>\n").toString();
				xmlString = new StringBuilder(xmlString).append(
				"\n</VENDORBIBLIOS>").toString();
			}		
		} catch (SQLException e) {
			System.out.println(e.toString());
			// Any failure part-way discards the elements already built, so the caller gets "" and
			// never a partial list.
			xmlString = "";
		}
		catch (Exception e)
		{
			System.out.println(e.toString());
			xmlString = "";
		}
	
		return xmlString;		
	}
	
	/**
	 * Loads one vendor MARC record.
	 */
	public static BulkTable getmarcBt(final Connection con, final String recno)
			throws SQLException
	{
		BulkTable marcBt = null;
		// The selected columns are exactly the ones getBookrecno reads: marccontent, bookrecno,
		// marcformat and booktype.
		String sql = new StringBuilder(
				"select a.recno,a.vendorno,a.ordyear,a.bookrecno,a.marccontent,a.orderno,a.marcformat,booktype,a.price,a.frequency"
				).append(" from ser_vendor a where a.recno=").append(recno).toString();
		marcBt = DbUtil.btQuery(con, 0, 0, sql);
		return marcBt;
	}



	/**
	 * Returns the duplicate-check sign for a MARC format and book type.
	 */
	public static String getMarcResearchsign( final Connection con,
			final String marcname, final String booktype)
	{
		// booktype is appended without quotes, so it is compared as a number, while marcname is
		// quoted.
		String sql = new StringBuilder(
				"select researchsign from p_research"
				).append(" where marcname='").append(marcname
				).append("' and booktype=").append(booktype).toString();
		try
		{
			// The query text variable is reused to hold the result. A "-1" result is returned
			// unchanged, whereas getMarcResearchsignOrder maps it to "".
			sql = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException sqle)
		{
			System.out.println(
					new StringBuilder(
					"The method getMarcResearchsign for class SerOrderUtil throws SQLException:"
					).append(sqle.toString()).toString());
			sql = "";
		}
		return sql;
	}
	
	/**
	 * Returns the order duplicate-check sign for a MARC format and book type,
	 * or "" when none is set.
	 */
	public static String getMarcResearchsignOrder( final Connection con,
			final String marcname, final String booktype)
	{
		String sql = new StringBuilder("select researchsign" +
				" from p_order_research").append(" where marcname='")
				.append(marcname).append("' and booktype=").append(booktype).toString();
		try
		{
			sql = DbUtil.sqlSELECT(con, sql);
			
			// A null, "-1" or blank result all collapse to "", so callers test for one value only.
			if (sql == null || sql.equals("-1") || sql.trim().equals("")) {
				sql = "";
			}			
		} catch (SQLException sqle)
		{
			System.out.println(
					new StringBuilder(
					"The method getMarcResearchsignOrder for class SerOrderUtil throws SQLException:"
					).append(sqle.toString()).toString());
			sql = "";
		}
		return sql;
	}
	
	/**
	 * Returns the bibliographic record number for a vendor MARC record,
	 * adding the record to the catalogue when it does not exist yet.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	public static String getBookrecno(Connection connection, BulkTable bulktable, int marcno,
			String loginid, String libcode)
	{
		try {
			// marcno is a row index into bulktable, for example row 0 of the table returned by
			// getmarcBt.
			String tmps = ((String) bulktable.getValue(marcno, "marccontent"));
			String bookrecno = ""+bulktable.getValue(marcno, "bookrecno");
			String mType = ""+bulktable.getValue(marcno, "marcformat");
			String bType = ""+bulktable.getValue(marcno, "booktype");
			// The unique-field and index tables for this MARC format and book type must be
			// attached before the duplicate check and insert can use them.
			BulkTable uniBT = marcUtil.initUniBT(connection, mType, bType);
			BulkTable idxBT = marcUtil.initIdxBT(connection, mType, bType);
	
	
			marcUtil marcutil = new marcUtil(mType, bType, tmps, "30", "31", "29",
					"UTF8");
			marcutil.setUniBT(uniBT);
			marcutil.setIdxBT(idxBT);
			marcutil.setCreateman(loginid);
			marcutil.setLibcode(libcode);
			String marcIdxStr = "";
	
			// The duplicate check uses the format's research sign, and its outcome is read back
			// through isExist().
			marcutil.isExistBibFree(connection, getMarcResearchsign(connection,
					mType, bType));
	
			if (!marcutil.isExist())
			{
				// Any "-1" inside the insert result counts as failure, and the method then returns
				// "" instead of a record number.
				String rest = marcutil.insBib(connection);
				if (rest.indexOf("-1") != -1)
				{
					System.out.println("add Biblios Marc error;");
					return "";
				}
			}
			// The number read from the vendor row is replaced by the one marcUtil now holds,
			// whether a match was found or a record was just inserted.
			bookrecno = marcutil.getBookRecno();
			
			return bookrecno;
		} catch (Exception e)
		{
			System.out.println("Get Biblios Bookrecno Error.");
			return "";
		}
	}
	
	/**
	 * Builds a reorder; same as the full variant with isSerBatchorder false.
	 */
	public static String makeReOrder(Connection con, HttpServletRequest  req,
			String bookrecno, String orderrecno, String orderrecno_old,
			String ordyear, String vendorno ,String budgetno,
			String UserLib, String loginid) throws SQLException{
		// isSerBatchorder is passed as false.
		return makeReOrder(con, req,bookrecno, orderrecno, orderrecno_old, ordyear, vendorno ,budgetno,  UserLib, loginid, false);
	}
	
	/**
	 * Builds a new order from a previous one (the given old order, or else last
	 * year's order of the title) and creates its volumes and check records.
	 * 
	 * @return the SQL statements to run, separated by "]]", or "" when there is no previous order
	 */
	public static String makeReOrder(Connection con, HttpServletRequest  req, String bookrecno, String orderrecno,
			String orderrecno_old, String ordyear, String vendorno ,String budgetno,
			String UserLib, String loginid, boolean isSerBatchorder) throws SQLException
	{
		
		String sql = "";
		
		// The year is parsed before anything else, so a non-numeric ordyear throws before any
		// query runs.
		int p_year= Integer.parseInt(ordyear)-1;
		// An explicit old order always wins. Otherwise this library's order of the title from the
		// previous year is used.
		if (orderrecno_old != null && !orderrecno_old.equals("")
				&& !orderrecno_old.equals("null"))
		{
			sql = new StringBuilder(
					"select * from ser_order where orderrecno=").append(sqlNumber(orderrecno_old)).toString();
		}
		else
		{
			// A null bookrecno becomes the word null, so "bookrecno=null" matches no row and the
			// method returns "".
			sql = new StringBuilder(
			 "select * from ser_order where bookrecno=").append(sqlNumber(bookrecno)
			 )
			.append(" and ordyear='"+p_year+"'")
			.append(" and libcode='"+sqlText(UserLib)+"' and ordertype in(1,2) and rownum<2").toString();
		}

		BulkTable orderBt = DbUtil.btQuery(con, 0, 0, sql);
		
		// Nothing has been written yet at this point, so "no previous order" leaves the database
		// untouched.
		if (orderBt.isNull() || orderBt.getRowCounts() < 1)
		{
			return "";
		}
		
		// only the first row is used
		int btNo = 0;
		
		orderrecno_old = orderBt.getValue(btNo, "orderrecno") + "";

		// The vendor is chosen in this order: the newVendorno request parameter, then the vendorno
		// argument, then the vendor of the old order.
		if (vendorno == null || vendorno.equals("") || vendorno.equals("null"))
			vendorno = orderBt.getValue(btNo, "vendorno") + "";
		String newVendorno = req.getParameter("newVendorno");
		// a vendor chosen on the page overrides the stored one
		if(newVendorno!=null&&!"".equals(newVendorno)){
			vendorno = newVendorno.trim();
		}
		

		if (bookrecno == null || bookrecno.equals("")
				|| bookrecno.equals("null"))
			bookrecno = orderBt.getValue(btNo, "bookrecno") + "";

		// A budget passed in replaces the old order's funding source. A missing budget keeps the
		// old one.
		String finsource = budgetno;
		
		
		if (finsource == null || finsource.equals("")
				|| finsource.equals("null"))
			finsource = orderBt.getValue(btNo, "finsource") + "";
		

		// The new ser_order row keeps the old order's libcode, while the check records built below
		// are stamped with UserLib.
		String libcode = orderBt.getValue(btNo, "libcode") + "";
		String mediatype = orderBt.getValue(btNo, "mediatype") + "";
		String currency = orderBt.getValue(btNo, "currency") + "";
		String curprice = orderBt.getValue(btNo, "curprice") + "";
		String singleprice = orderBt.getValue(btNo, "singleprice") + "";
		String wholeprice = orderBt.getValue(btNo, "wholeprice") + "";
		String memoinfo = orderBt.getValue(btNo, "memoinfo") + "";
		String bindinfo = orderBt.getValue(btNo, "bindinfo") + "";
		String cyclecode = orderBt.getValue(btNo, "cyclecode") + "";
		String shelfno = orderBt.getValue(btNo, "shelfno") + "";
		String checklocal = orderBt.getValue(btNo, "checklocal") + "";
		String seriesnum = orderBt.getValue(btNo, "seriesnum") + "";
		String seriestype = orderBt.getValue(btNo, "seriestype") + "";
		String orderno = orderBt.getValue(btNo, "orderno") + "";
		String batchno = orderBt.getValue(btNo, "batchno") + "";
		String copies = orderBt.getValue(btNo, "copies") + "";
		String local = orderBt.getValue(btNo, "local") + "";
		String booksource = orderBt.getValue(btNo, "booksource") + "";
		
		
		
			// vol stays "" when no earlier year has a volume.
			String vol = "";
			
			// carry over the volume of the latest earlier year
			String getLastVol=DbUtil.sqlSELECT(con, "select vol from ser_vol where bookrecno ="+
					sqlNumber(bookrecno)+" and year=(select max(year) from ser_vol where bookrecno="+
					sqlNumber(bookrecno)+" and year <"+sqlNumber(ordyear)+") and rownum<2");
					// Both "-1" and "" mean no earlier year was found. For example, with volumes
					// for 2021 and 2023 and ordyear 2024, the vol of 2023 is carried over.
					if(!getLastVol.equals("-1") && !getLastVol.equals("")){
						vol=getLastVol;
					}
		
		// volnum stays null, and StringBuilder appends it as the word null, so the volnum column
		// is written as SQL NULL.
		String volnum = null;
		String attachment="";
		
		// price and frequency offered by the vendor for this year
		String pricestr_new = DbUtil.sqlSELECT(con,
				"select price,frequency from ser_vendor where bookrecno =" + sqlNumber(bookrecno) + " and ordyear='" +
				sqlText(ordyear) + "' and vendorno='" + sqlText(vendorno) + "' and rownum<2");
		
		// The two selected columns come back joined by "]]", so a usable answer splits into a
		// price part and a frequency part.
		if (!pricestr_new.equals("") && !pricestr_new.equals("-1")) {
			String[] arr1=pricestr_new.split("]]");
			// The price and frequency are used only when both parts are present. Otherwise the old
			// order's prices and cycle remain.
			if (arr1.length > 1) {
				String  price_new= arr1[0].trim();
				// drop leading non-digits such as a currency sign
				while (price_new.length() > 0
						&& !Character.isDigit(price_new.charAt(0))){					
					// For example, "$12.50 USD" is reduced to "12.50" by this loop and the one
					// below. A price with no digits at all ends up "".
					price_new = price_new.substring(1);					
				}				
				// drop trailing non-digits such as a unit or currency word
				while (price_new.length() > 0
						&& !Character.isDigit(price_new.charAt(price_new.length() - 1))){
					price_new = price_new.substring(0, price_new.length() - 1);
				}
				// The frequency text from the vendor record is matched against the p_cycle
				// description to find the cycle code and issues per year.
				String cycleNum = arr1[1].trim();
				if (!cycleNum.equals("") && !cycleNum.equals("-1")
						&& !price_new.equals("") && !price_new.equals("-1")) {
					String cyclestr_new = DbUtil.sqlSELECT(con,
							"select cyclecode,cyclenum from p_cycle where descripe ='"+ sqlText(cycleNum) + "'");

					if (!cyclestr_new.equals("") && !cyclestr_new.equals("-1")) {
						String[] arr = cyclestr_new.split("]]");
						// arr[1] is the number of issues per year. A non-integer value throws
						// NumberFormatException out of the method.
						int cyclenum = Integer.parseInt(arr[1]);
						// A price such as "1,200" survives the trimming but fails here with
						// NumberFormatException, which propagates.
						Float priceOfNew_tmp = new Float(price_new.trim());
						float priceOfNew = Float.parseFloat(price_new.trim());
						if (!priceOfNew_tmp.isNaN()) {
							curprice = price_new.trim();
							singleprice = price_new.trim();
							// The whole-year price is issues times unit price, so 12 issues at
							// 12.50 give "150.0". The unit price string itself is kept as trimmed.
							wholeprice = (cyclenum * priceOfNew) + "";
							// The cycle code changes only together with the prices, so price and
							// cycle always come from the same vendor offer.
							cyclecode = arr[0];
						}
					}
				}
			}
		}

		// a batch chosen on the page overrides the stored one
		String newBatchno = req.getParameter("newBatchno");
		// A blank newBatchno keeps the old order's batch number.
		if(newBatchno!=null&&!"".equals(newBatchno)){
			batchno = newBatchno.trim();
		}
		
		String sql_order_insert ="";
		
		// The new order always gets ordertype 2, orderman loginid and ordertime sysdate.
		// orderrecno comes from the caller and is not generated here.
		sql_order_insert = new String(new StringBuilder(
				"insert into ser_order (orderrecno,ordertype,bookrecno,libcode,ordyear,vendorno,orderno,batchno,"
				+ "currency,curprice,singleprice,wholeprice,cyclecode,seriesnum,copies,local,"
				+ "memoinfo,finsource,booksource,seriestype,bindinfo,orderman,ordertime,mediatype,shelfno,checklocal) values("
			).append(sqlNumber(orderrecno)).append(",").append("2,'").append(sqlText(bookrecno)).append("','")
			.append(sqlText(libcode)).append("','").append(sqlText(ordyear)).append("','").append(sqlText(vendorno)).append("','").append(sqlText(orderno))
			.append("','").append(sqlText(batchno)).append("','").append(sqlText(currency)).append("',").append(sqlNumber(curprice)).append(",")
			.append(sqlNumber(singleprice)).append(",").append(sqlNumber(wholeprice)).append(",'").append(sqlText(cyclecode)).append("',").append(sqlNumber(seriesnum))
			.append(",").append(sqlNumber(copies)).append(",'").append(sqlText(local)).append("','").append(sqlText(memoinfo)).append("','")
			.append(sqlText(finsource)).append("','").append(sqlText(booksource)).append("','").append(sqlText(seriestype)).append("','")
			.append(sqlText(bindinfo)).append("','").append(sqlText(loginid)).append("',").append("sysdate").append(",'")
			.append(sqlText(mediatype)).append("','").append(sqlText(shelfno)).append("','").append(sqlText(checklocal)).append("')").toString());

		
		 // parameters: volrecno, vol, serno, nosum, seqnum, due-date offset, check-date offset
		 String sql_check_insert = new StringBuilder(
		 "insert into ser_check(checkrecno,orderrecno,checktype,bookrecno,volrecno,regyear,libcode," +
		 "vendorno,orderno,batchno,regstate,currency,curprice,singleprice,ordernum,copies,year,vol," +
		 "serno,nosum,liblocal,volnum,finsource,booksource,mediatype,bindinfo,bindnum,attachment," +
		 "seqnum,intenddate,checkdate) values(ser_check_sq.nextval,").append(sqlNumber(orderrecno)).append(",1,")
		 .append(sqlNumber(bookrecno)).append(",?,'")
		 .append(sqlText(ordyear))
		 .append("','").append(sqlText(UserLib)).append("','").append(sqlText(vendorno))
		 .append("','").append(sqlText(orderno)).append("','").append(sqlText(batchno)).append(
		 "',0,'").append(
		 sqlText(currency)).append("',").append(sqlNumber(curprice)).append(",").append(
		 sqlNumber(singleprice)).append(",").append(sqlNumber(copies)).append(",0,'").append(
		 sqlText(ordyear))
		 .append("',?,?,?,'").append(sqlText(local)).append("',").append(volnum)
		 .append(",'")
		 .append(sqlText(finsource))
		 .append("','")
		 .append(sqlText(booksource))
		 .append("','")
		 .append(sqlText(mediatype))
		 .append("','")
		 .append(sqlText(bindinfo))
		 .append("',0,'")
		 .append(attachment)
		 .append("',?,to_date('")
		 .append(sqlText(ordyear))
		 .append("-01-01','YYYY-MM-DD')+?,to_date('" + sqlText(ordyear)
		 + "-01-01','YYYY-MM-DD')+?)").toString();

		// parameters: volrecno, serno, nosum, seqnum
		String sql_vol_insert = new StringBuilder(
		"insert into ser_vol (volrecno,bookrecno,currency,curprice,singleprice,year,"
		+ "vol,serno,nosum,volnum,mediatype,bindinfo,attachment,seqnum) "
		+ "values (?,").append(sqlNumber(bookrecno)).append(",'").append(sqlText(currency)
		).append("',").append(sqlNumber(curprice)).append(",").append(sqlNumber(singleprice)
		).append(",'").append(sqlText(ordyear)).append("','").append(sqlText(vol)
		).append("',?,?,").append(volnum).append(",'").append(sqlText(mediatype)
		).append("','").append(sqlText(bindinfo)).append("','").append(attachment
		).append("',?)").toString();
		
		
		// getUpdateVolString inserts the volumes and check records right away with the check
		// records tied to orderrecno, even though this order insert is still only text. Its result
		// starts with "]]", so it appends directly after the insert.
		sql = new StringBuilder(sql_order_insert).append(
				getUpdateVolString(con, sql_vol_insert, sql_check_insert,
						 bookrecno, orderrecno , ordyear, seriesnum, vol ,
						 loginid,UserLib, isSerBatchorder)).toString();
		
		
		 // link the recommendations of the vendor records to the title
		 sql = new StringBuilder(sql).append(" ]] update book_commend set bookrecno=")
		         .append(sqlNumber(bookrecno)).append(" where svrecno in " +
		         		"(select recno from ser_vendor where bookrecno="+sqlNumber(bookrecno)+" and bookrecno is not null)").toString();
		 
		 // mark open recommendations of the title as processed
		 sql = new StringBuilder(sql).append(" ]] update book_commend set state=2,processman='"+sqlText(loginid)+"',processtime=sysdate where bookrecno=").append(sqlNumber(bookrecno)).append(" and state in(0,1)").toString();
		 
		// The result is one "]]"-separated batch: the order insert, the check and volume resyncs,
		// the deletes, and finally the two book_commend updates. The updates link the title's
		// recommendations and set open ones (state 0 or 1) to state 2 under loginid.
		return sql;
	}

	/**
	 * Creates the volumes and check records of an order from the request parameters.
	 */
	public static String makeVolume(Connection con, HttpServletRequest  req,
			String bookrecno, String orderrecno,
			String UserLib, String userid) throws SQLException
	{
		
		String sql = "";
		
		// Request parameter names are uppercase. Missing parameters stay null and reach sqlText as
		// the text "null" or sqlNumber as SQL NULL.
		String mediatype = req.getParameter("MEDIATYPE");
		String currency = req.getParameter("CURRENCY");
		String curprice = req.getParameter("CURPRICE");
		String singleprice = req.getParameter("SINGLEPRICE");
		String memoinfo = req.getParameter("MEMOINFO");
		String bindinfo = req.getParameter("BINDINFO");
		String ordyear = req.getParameter("ORDYEAR");
		String seriesnum = req.getParameter("SERIESNUM");
		String vendorno = req.getParameter("VENDORNO");
		String orderno = req.getParameter("ORDERNO");
		String batchno = req.getParameter("BATCHNO");
		String copies = req.getParameter("COPIES");
		String liblocal = req.getParameter("LOCAL");
		String booksource = req.getParameter("BOOKSOURCE");
		String finsource = req.getParameter("FINSOURCE");
		String vol = "";
		String volnum = null;
		String cyclecode = req.getParameter("CYCLECODE");
		// A missing cycle code becomes "", which matches no p_cycle row and so falls back to check
		// sign "0".
		if (cyclecode == null){
			cyclecode = "";
		}
		// Only the part before the first '+' is the cycle code, so "abc+xyz" is looked up as
		// "abc".
		if(cyclecode.indexOf("+")!=-1){
			cyclecode=cyclecode.substring(0, cyclecode.indexOf('+'));
		}
		String serchecksign = DbUtil.sqlSELECT(con,"select serchecksign from p_cycle where cyclecode='"+sqlText(cyclecode)+"'");
		// "-1" means no sign was found. "0" sends getDays to its default even spread rather than
		// one-day steps.
		if(serchecksign.equals("-1")){
			serchecksign="0";
		}
		String attachment="";
		
		// vol starts empty and volnum null, and the other overload replaces vol with last year's
		// volume when one exists.
		sql = makeVolume(con, bookrecno, orderrecno,
				UserLib, mediatype, currency, curprice, singleprice, memoinfo,
				bindinfo, ordyear, seriesnum, vendorno, orderno, batchno, copies,
				liblocal, booksource, finsource, vol, volnum, attachment, userid,serchecksign);
		
		return sql;
	}
	
	
	
	/**
	 * Creates the volumes and check records of an order.
	 * 
	 * @return follow-up SQL statements separated by "]]"
	 */
	public static String makeVolume(Connection con, String bookrecno, String orderrecno,
			String UserLib, String mediatype,String currency, String curprice, String singleprice, 
			String memoinfo, String bindinfo, String ordyear, 
			String seriesnum, String vendorno, String orderno, 
			String batchno, String copies,
			String liblocal, String booksource, String finsource, 
			String vol,String volnum, String attachment, String userid, 
			String serchecksign) throws SQLException
	{
		
		String sql = "";
		
		// carry over the volume of the latest earlier year
		String getLastVol=DbUtil.sqlSELECT(con, "select vol from ser_vol where bookrecno ="+
						sqlNumber(bookrecno)+" and year=(select max(year) from ser_vol where bookrecno="+
						sqlNumber(bookrecno)+" and year <"+sqlNumber(ordyear)+") and rownum<2");
						// The vol argument is replaced here whenever an earlier year has a volume,
						// so the caller's value applies only to a first year.
						if(!getLastVol.equals("-1") && !getLastVol.equals("")){
							vol=getLastVol;
						}
		
		// The ser_vol template has four "?" placeholders in this order: volrecno, serno, nosum,
		// seqnum. doVolInsert fills them in that order.
		sql = new StringBuilder(			 "insert into ser_vol (volrecno,bookrecno,currency,curprice,singleprice,year," 
		+ "vol,serno,nosum,volnum,mediatype,bindinfo,attachment,seqnum) "
		+ "values (?,").append(sqlNumber(bookrecno)).append(",'").append(sqlText(currency)
		).append("',").append(sqlNumber(curprice)).append(",").append(sqlNumber(singleprice)
		).append(",'").append(sqlText(ordyear)).append("','").append(sqlText(vol)
		).append("',?,?,").append(volnum).append(",'").append(sqlText(mediatype)
		).append("','").append(sqlText(bindinfo)).append("','").append(sqlText(attachment)
		).append("',?)").toString();

		 // The ser_check template has seven placeholders: volrecno, vol, serno, nosum, seqnum, and
		 // the due-date and check-date day offsets. ordernum takes copies, and copies is set to 0.
		 String sqlInsetCheck= "insert into ser_check(checkrecno,orderrecno,checktype,bookrecno,volrecno,regyear,libcode,vendorno,orderno,batchno,regstate,"
			+"currency,curprice,singleprice,ordernum,copies,year,vol,serno,nosum,liblocal,volnum,finsource,booksource,mediatype,"
			+"bindinfo,bindnum,attachment,seqnum,intenddate,checkdate)"
			+" values(ser_check_sq.nextval,"
			+sqlNumber(orderrecno)+",1,"+sqlNumber(bookrecno)+",?,'"+sqlText(ordyear)+"','"+sqlText(UserLib)+"','"+sqlText(vendorno)+"','"
			+sqlText(orderno)+"','"+sqlText(batchno)+"',0,'"+sqlText(currency)+"',"+sqlNumber(curprice)+","+sqlNumber(singleprice)+","+sqlNumber(copies)+",0,'"+sqlText(ordyear)+"',"
			+"?,?,?,'"+sqlText(liblocal)+"',"+volnum+",'"+sqlText(finsource)+"','"+sqlText(booksource)+"','"+sqlText(mediatype)+"','"+sqlText(bindinfo)+"',0,'"+sqlText(attachment)+"',"
			+"?,to_date('"+sqlText(ordyear)+"-01-01','YYYY-MM-DD')+?,to_date('"+sqlText(ordyear)+"-01-01','YYYY-MM-DD')+?)";

		// Passing false loads the existing check records, so only missing issues are added and
		// surplus unregistered ones are removed.
		sql = getUpdateVolString(con, sql, sqlInsetCheck,
					bookrecno, orderrecno, ordyear, seriesnum, vol, userid, UserLib, false, serchecksign);

		return sql;
	}
	
	
		
	/**
	 * Same as the full variant with isSerBatchReOrder false.
	 */
	public static String getUpdateVolString(Connection con ,String sql ,
			String sqlInsetCheck, 
			String bookrecno, String orderrecno, String ordyear,
			String seriesnum, String vol ,String userid, String libcode)throws SQLException
	{	
		return getUpdateVolString(con ,sql ,sqlInsetCheck, 
			bookrecno, orderrecno, ordyear,
			seriesnum, vol ,userid, libcode , false);
	}
	
	/**
	 * Same as the full variant with isSerBatchReOrder false and check sign "0".
	 */
	public static String getUpdateVolString(Connection con ,String sql ,
			String sqlInsetCheck, 
			String bookrecno, String orderrecno, String ordyear,
			String seriesnum_in, String vol ,String userid, String libcode,
			boolean isSerBatchReOrder)throws SQLException
	{
		return getUpdateVolString(con ,sql ,
				sqlInsetCheck, 
				bookrecno, orderrecno, ordyear,
				seriesnum_in, vol ,userid, libcode,
				false, "0");
	}
	
	/**
	 * Inserts the missing volumes and check records of an order directly and
	 * returns the remaining update and delete statements, separated by "]]".
	 * 
	 * @param sql prepared insert statement for ser_vol
	 * @param sqlInsetCheck prepared insert statement for ser_check
	 */
	public static String getUpdateVolString(Connection con ,String sql ,
			String sqlInsetCheck, 
			String bookrecno, String orderrecno, String ordyear,
			String seriesnum_in, String vol ,String userid, String libcode,
			boolean isSerBatchReOrder, String serchecksign)throws SQLException
	{
		String ret = "";
		
		// The leading "]]" lets callers append this result directly to another statement. This
		// first statement refreshes only unregistered check records (regstate 0) from the order's
		// current values.
		ret = new StringBuilder(ret).append(
				"]] update ser_check set (vendorno,orderno,batchno,currency,curprice,"+
				"singleprice,ordernum,finsource,booksource,mediatype,bindinfo,liblocal)=" +
				"(select vendorno,orderno,batchno,currency,curprice,"+
				"singleprice,copies,finsource,booksource,mediatype,bindinfo,local from ser_order" +
				" where orderrecno=").append(sqlNumber(orderrecno)).append(")"+
				" where orderrecno=").append(sqlNumber(orderrecno)).append(
				" and regstate=0").toString();
		
		// Every volume of the title for the year takes the order's price, media and binding,
		// including volumes created by other orders for the same title.
		ret = new StringBuilder(ret).append(
				"]]update ser_vol set"+
				"(currency,curprice,singleprice,mediatype,bindinfo)="+
				"(select currency,curprice,singleprice,mediatype,bindinfo from ser_order where orderrecno=").append(sqlNumber(orderrecno)).append(")").append(
				" where bookrecno = ").append(sqlNumber(bookrecno)).append(" and year ='").append(sqlText(ordyear))
				.append("'").toString();
		
		// seriesnum must be integer text. "0" means no issues, so nothing is inserted and every
		// unregistered check record counts as surplus.
		int seriesnum = Integer.parseInt(seriesnum_in);

		Vector v = new Vector();
		for (int n = 1; n <= seriesnum; n++) {
			v.add(new StringBuilder().append(n).toString());
		}
		BulkTable checkBt;
		// A batch reorder assumes the order has no check records yet and skips the query.
		if (isSerBatchReOrder) {
			checkBt = new BulkTable();
		} else {
			checkBt = DbUtil
					.btQuery(
							con,
							0,
							0,
							"select checkrecno,volrecno,regstate,serno from ser_check where orderrecno="
									+ sqlNumber(orderrecno));
		}
		
		// The four vectors are parallel: index k in each describes the same ser_check row.
		// Removals below must touch all of them together.
		Vector checkrecnoVt = new Vector();
		Vector volrecnoVt = new Vector();
		Vector regstateVt = new Vector();
		Vector checkSernoVt = new Vector();
		
		for(int ci = 0; ci < checkBt.getRowCounts(); ci++){
			checkrecnoVt.add(checkBt.getValue(ci, "checkrecno")+"");
			volrecnoVt.add(checkBt.getValue(ci, "volrecno")+"");
			regstateVt.add(checkBt.getValue(ci, "regstate")+"");
			checkSernoVt.add(checkBt.getValue(ci, "serno")+"");
		}
		
		// volumes already present for this title and year
		Vector servol_sernoVt = new Vector();
		// These vectors cover all volumes of the title for the year, whichever order created them.
		// A volume found here is shared rather than duplicated.
		Vector servol_volrecnoVt = new Vector();
		Vector servol_nosumVt = new Vector();
		Vector servol_volVt = new Vector();
		String servolSql = "";
		servolSql = new String(new StringBuilder("SELECT serno,volrecno,nosum,vol FROM ser_vol WHERE bookrecno = ")
		.append(sqlNumber(bookrecno))
		.append(" and year ='").append(sqlText(ordyear)).append("'").toString());
		BulkTable vol_recno_Bt = DbUtil.btQuery(con, 0, 0, servolSql);
		
		for(int vi = 0; vi < vol_recno_Bt.getRowCounts(); vi++){
			servol_sernoVt.add(vol_recno_Bt.getValue(vi, "serno")+"");
			servol_volrecnoVt.add(vol_recno_Bt.getValue(vi, "volrecno")+"");
			servol_nosumVt.add(vol_recno_Bt.getValue(vi, "nosum")+"");
			servol_volVt.add(vol_recno_Bt.getValue(vi, "vol")+"");
		}

		Vector volInsert_volrecno = new Vector();
		Vector volInsert_serno = new Vector();
		Vector volInsert_nosum = new Vector();
		Vector checkInsert_volrecno = new Vector();
		Vector checkInsert_serno = new Vector();
		Vector checkInsert_nosum = new Vector();
		Vector checkInsert_vol = new Vector();
		String volrecnos = "";
		// preYear stays 0 when ordyear is not all digits, and then no continuation of the total
		// numbering is attempted.
		int preYear = 0;
		if (Common.isDigitS(ordyear)) {
			preYear = Integer.parseInt(ordyear) - 1;
		}

		String tmp_sql = "";
		String max_nosum = "";
		// the total issue numbering continues from last year's highest number
		if (preYear > 0) {
			// Only numeric nosum values count, tested with the database function isnumer, and the
			// maximum is compared as a number, not as text.
			tmp_sql = "select max(to_number(nosum)) as max_nosum from ser_check"
					+ " where bookrecno="
					+ sqlNumber(bookrecno)
					+ " and year='"
					+ preYear
					+ "' and isnumer(nosum)=1";
			max_nosum = DbUtil.sqlSELECT(con, tmp_sql);
		}
		// A missing or non-numeric maximum leaves max_nosum "", which later means new rows get no
		// computed total number.
		if (max_nosum.equals("-1") || max_nosum.trim().equals("")
				|| !Common.isDigitS(max_nosum)) {
			max_nosum = "";
		}
		int start_nosum = 0;
		if (!max_nosum.equals("")) {
			start_nosum = Integer.parseInt(max_nosum);
		}
		// The numbering step is read per user and library.
		String sql1 = new StringBuilder("select INCREASE_NUM from p_ser_para where loginid='"+sqlText(userid)+"' and libcode='"+sqlText(libcode)+"'").toString();
		String ret1 = DbUtil.sqlSELECT(con, sql1);
		int increase_num = 1;
		// a step of 0 is treated as 1
		if("0".equals(ret1))ret1="1";
		// A missing setting keeps the step at 1, and "0" was turned into "1" just above.
		if (ret1 != null && !"".equals(ret1) && !"-1".equals(ret1)) {
			increase_num = Integer.parseInt(ret1);
		}
		for (int seq = 1; seq <= seriesnum; seq++) {
				// The first issue gets last year's maximum plus one, and each later issue adds the
				// step. With a maximum of 48, step 2 and 12 issues, nosum runs 49, 51, up to 71.
				if(seq > 1)start_nosum+=increase_num;
				else start_nosum++;
				// new volume for an issue number that has none yet
				if (servol_sernoVt.lastIndexOf(new StringBuilder().append(seq).toString())== -1){
					// The volume number comes from ser_vol_sq now, so it is known before the batch
					// insert. volrecnos keeps it for the check record of the same issue.
					volrecnos = DbUtil.sqlSELECT(con,	"select ser_vol_sq.nextval from dual");
					volInsert_volrecno.add(volrecnos);
					volInsert_serno.add(new StringBuilder().append(seq).toString());
					// Total numbers are filled only when last year's maximum exists. Otherwise the
					// new volume gets "".
					if (!max_nosum.equals("")) {
						volInsert_nosum.add(new StringBuilder().append(start_nosum).toString());
					} else {
						volInsert_nosum.add("");
					}
				}
				// new check record for an issue number that has none yet
				if(checkSernoVt.lastIndexOf(new StringBuilder().append(seq).toString())== -1){
					// A new check record points either at the volume created in this iteration or
					// at the first existing volume with the same serno.
					if(servol_sernoVt.lastIndexOf(new StringBuilder().append(seq).toString()) == -1){
						checkInsert_volrecno.add(volrecnos);
					}else{
						checkInsert_volrecno.add(servol_volrecnoVt.get(servol_sernoVt.indexOf(new StringBuilder().append(seq).toString())));
					}
					checkInsert_serno.add(new StringBuilder().append(seq).toString());
					// When numbering continues, new check records take the computed number and the
					// carried-over vol. Otherwise they copy nosum and vol from an existing volume,
					// or stay empty.
					if (!max_nosum.equals("")) {
						checkInsert_nosum.add(new StringBuilder().append(start_nosum).toString());
						checkInsert_vol.add(vol);
					}else{
						// take over total number and volume of the existing volume
						if(servol_sernoVt.lastIndexOf(new StringBuilder().append(seq).toString())!= -1){
							checkInsert_nosum.add(servol_nosumVt.get(servol_sernoVt.indexOf(new StringBuilder().append(seq).toString())));
							checkInsert_vol.add(servol_volVt.get(servol_sernoVt.indexOf(new StringBuilder().append(seq).toString())));
						}else{
							checkInsert_nosum.add("");
							checkInsert_vol.add("");
						}
					}
				}
		}
		
		// Volumes are inserted before check records so that every volrecno a check record uses
		// already exists. Both batches run now, not through the returned string.
		if(volInsert_volrecno.size()>0){
			doVolInsert(con, ordyear, volInsert_volrecno, volInsert_serno, volInsert_nosum, sql);
		}
		
		if(checkInsert_volrecno.size()>0){
			doCheckInsert(con, ordyear, checkInsert_volrecno, checkInsert_serno, checkInsert_nosum, sqlInsetCheck,
					seriesnum, checkInsert_vol, userid, libcode, serchecksign);
			
		}
		

		// what remains are check records beyond the current number of issues
		int tmp_int = 0;
		// One check record per issue number 1..seriesnum is taken out of the lists. What remains
		// are rows for higher numbers, or a second row for the same number. For example, going
		// from 12 to 6 issues leaves sernos 7 to 12.
		for (int rmSeq = 1; rmSeq <= seriesnum; rmSeq++) {
			
			tmp_int = checkSernoVt.indexOf(rmSeq+"");
			if(tmp_int>-1){
				checkSernoVt.removeElementAt(tmp_int);
				checkrecnoVt.removeElementAt(tmp_int);
				regstateVt.removeElementAt(tmp_int);
				volrecnoVt.removeElementAt(tmp_int);
			}
		}
		
		
		
		// unregistered surplus check records are deleted, 50 per statement
		int bufferCount = 0;
		// Only surplus rows with regstate "0" are deleted, so check records already registered
		// survive a reduction in issues.
		if (checkrecnoVt.size() > 0) {
			String delrec = "(";
			
			for (int ci = 0; ci < checkrecnoVt.size(); ci++) {
				String ckrecno = (String) checkrecnoVt.get(ci);
				
				if (ckrecno != null && !ckrecno.equals("")
						&& !ckrecno.equals("null") 
						&& regstateVt.get(ci) != null
						&& regstateVt.get(ci).equals("0")) {
						
					delrec = new StringBuilder(delrec).append(ckrecno).append(
							",").toString();
					bufferCount++;
					// Record numbers are grouped 50 per delete statement. For example, 120
					// deletable rows give two full statements here and one of 20 after the loop.
					if(bufferCount%50==0 && !delrec.equals("(")){
						delrec = delrec.substring(0, delrec.lastIndexOf(",")) + ")";
						ret = new StringBuilder(
								ret)
								.append(
										"]] delete from ser_check where checkrecno in ").append(
										delrec).toString();
						delrec = "(";				
					}
				}
			}
				
			// Whatever is left after the last full group of 50 goes into one final delete.
			if (!delrec.equals("(")) {
				delrec = delrec.substring(0, delrec.lastIndexOf(",")) + ")";
				ret = new StringBuilder(
						ret)
						.append(
								"]] delete from ser_check where checkrecno in ").append(
								delrec).toString();
			}
		}
		
		// drop this year's volumes that no check record refers to anymore
		if(!isSerBatchReOrder && ordyear!=null && !ordyear.equals("")){
			// Volumes of this year that no check record of the title references are removed, such
			// as ones left by the deletes above. Batch reorders skip this step.
			ret = new StringBuilder(ret).append(
					"]]").append(
					"delete from ser_vol v where v.bookrecno=").append(
					sqlNumber(bookrecno)).append(" and v.year='").append(sqlText(ordyear)).append("'")
					.append(" and not exists(select c.volrecno from ser_check c where c.bookrecno=").append(sqlNumber(bookrecno)).append(" and c.volrecno=v.volrecno)")
					.toString();
		}
		
		
		// The caller must run these "]]"-separated statements in order, after the inserts above
		// have already taken place.
		return ret;

	}
	
	/**
	 * Inserts volumes in one batch.
	 */
	private static void doVolInsert(Connection con,
			String ordyear, Vector volInsert_volrecno, Vector volInsert_serno,
			Vector volInsert_nosum, String sql_insertvol) throws SQLException{
		PreparedStatement stmt = null;
		int volrecno = 0;
		String serno = "";
		String nosum = "";
		int seqnum=0;
		
		
		try
		{
			// The template's four placeholders are bound in the order volrecno, serno, nosum,
			// seqnum.
			stmt = con.prepareStatement(sql_insertvol);
			
				for (int i = 0; i < volInsert_volrecno.size(); i++) {
					// volrecno must be integer text, as returned by the sequence query. Anything
					// else throws NumberFormatException.
					volrecno = Integer.parseInt(volInsert_volrecno.get(i) + "");
					serno = (String) volInsert_serno.get(i);
					nosum = (String) volInsert_nosum.get(i);
					// seqnum is the issue number itself, so volumes sort by serno.
					seqnum=Integer.parseInt(serno);
					stmt.setInt(1, volrecno);
					stmt.setString(2, serno);
					stmt.setString(3, nosum);
					stmt.setInt(4, seqnum);
					stmt.addBatch();
				}
			
			// All rows go in a single batch, so either the whole batch reaches the driver or an
			// SQLException leaves through the catch below.
			stmt.executeBatch();
		} catch (SQLException sqle)
		{
			System.out.println(new StringBuilder(
					"doVolInsert："
							).append(
					sqle.toString()).toString());
			System.out.println(new StringBuilder(
					"sql_insertvol："
							).append(
					sql_insertvol).append(",").append(volrecno).append(",").append(
							serno).append(",").append(nosum).append(",").append(seqnum).toString());
			// The log shows the values of the last row bound before the failure, and the exception
			// is rethrown to the caller.
			throw sqle;
		} finally{
			stmt.close();
		}
	}
	
	/**
	 * Inserts check records in one batch, with due dates spread over the year
	 * and shifted by the user's delay settings.
	 */
	private static void doCheckInsert(Connection con,
			String ordyear, Vector checkInsert_volrecno, Vector checkInsert_serno,
			Vector checkInsert_nosum, String sql_insertcheck, int seriesnum, 
			Vector checkInsert_vol, String userid, String libcode,
			String serchecksign ) throws SQLException{
		PreparedStatement stmt = null;
		int volrecno = 0;
		String vol = "";
		String serno = "";
		String nosum = "";
		int seqnum=0;
		int dataNum = 0;
		
		try
		{
			stmt = con.prepareStatement(sql_insertcheck);
			
			// Offsets are computed for all seriesnum issues of the year, while only missing issues
			// are inserted. Each row picks its entry by seqnum-1.
			int[] days = getDays(Integer.parseInt(ordyear), seriesnum,serchecksign);
			
			
			// rownum=1 keeps only the first settings row if several exist for the user and
			// library.
			String serParaSql = new StringBuilder("select delay_enddate_type,delay_days from p_ser_para where loginid='"+sqlText(userid)+"' and libcode='"+sqlText(libcode)+"' and rownum=1").toString();
			// 1: no delay, 2: delay by issues, 3: delay by days
			int delayEnddateType = 1;
			// delayDays counts issues for type 2 and days for type 3.
			int delayDays = 0;
			String serParaStr =DbUtil.sqlSELECT(con, serParaSql); 
			// The two settings come back joined by "]]". Anything unparsable falls back to no
			// delay.
			if(serParaStr!=null && !serParaStr.equals("-1") && !serParaStr.equals("") && serParaStr.indexOf("]]")!=-1){
				String[] serParaArray = serParaStr.split("]]");
				try{
					delayEnddateType = Integer.parseInt(serParaArray[0]);
					delayDays = Integer.parseInt(serParaArray[1]);
				}catch(Exception e){
					delayEnddateType = 1;
					delayDays = 0;
				}
			}
			for (int i = 0; i < checkInsert_volrecno.size(); i++) {
				volrecno = Integer.parseInt(checkInsert_volrecno.get(i) + "");
				vol = (String)checkInsert_vol.get(i);
				serno = (String) checkInsert_serno.get(i);
				nosum = (String) checkInsert_nosum.get(i);
				seqnum=Integer.parseInt(serno);
				// An issue number beyond the offset table is due on January 1st.
				if(seqnum-1<days.length){
					dataNum =  days[seqnum-1];
				}else{
					dataNum = 0;
				}
				
				// No delay applies with more than 36 issues under check sign "2" (one-day
				// spacing), with type 1, or with a delay below 1.
				if((seriesnum>36 && serchecksign.equals("2")) ||delayEnddateType==1 || delayDays<1){
					// keep the regular due date
				}else{
					// With type 2, an issue is due the day before the issue delayDays later. Past
					// the last issue of the year, whole average intervals of 365/seriesnum days
					// are added instead.
					if(delayEnddateType==2){
						// due the day before the issue delayDays later
						if(seqnum-1+delayDays<days.length){
							// For example, monthly in 2023 with a delay of 1, issue 1 gets
							// days[1]-1 = 30, which is January 31st.
							dataNum =  days[seqnum-1+delayDays]-1;
						}else{
							if(seqnum-1 < days.length){
								// For example, monthly issue 12 in a common year with a delay of 1
								// gives 334 + 30 - 1 = 363, which is December 30th, because 365/12
								// is 30 in integer division.
								dataNum =  days[seqnum-1] + (365/seriesnum)*delayDays-1;
							}else{
								// This branch derives the offset from the average interval alone
								// when the issue is outside the table.
								dataNum =  (365/seriesnum)*(seqnum-1) + (365/seriesnum)*delayDays-1;
							}
						}
					}else if(delayEnddateType==3){
						// due delayDays after the regular date
						if(seqnum-1<days.length){
							// With type 3, a delay of 10 days moves issue 1 from offset 0 to 9,
							// which is January 10th.
							dataNum =  days[seqnum-1]+delayDays-1;
						}else{
							dataNum =  (365/seriesnum)*(seqnum-1) + delayDays-1;
						}
					}
				}
				
				// Placeholders 6 and 7 get the same offset, so intenddate and checkdate start
				// equal.
				stmt.setInt(1, volrecno);
				stmt.setString(2, vol);
				stmt.setString(3, serno);
				stmt.setString(4, nosum);
				stmt.setInt(5, seqnum);
				stmt.setInt(6, dataNum);
				stmt.setInt(7, dataNum);
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (SQLException sqle)
		{
			System.out.println(new StringBuilder(
					"sql_insertcheck："
							).append(
					sql_insertcheck).append(",").append(volrecno).append(",").append(
							vol).append(",").append(serno).append(",").append(
							nosum).append(",").append(seqnum).append(",").append(
							dataNum).toString());
			throw sqle;
		} finally{
			stmt.close();
		}
	}
	
	
	/**
	 * Builds the statement copying an order's price and binding data to one volume.
	 */
	private static String formUpdateVolString(String volrecno, String orderrecno){
		// Both arguments are appended as given, so they must already be valid numeric SQL text.
		String sql = new StringBuilder(
		"update ser_vol set"
		+"(currency,curprice,singleprice,mediatype,bindinfo)="
		+"(select currency,curprice,singleprice,mediatype,bindinfo from ser_order where orderrecno="
		).append(orderrecno).append(")").append(
		" where volrecno=").append(volrecno).toString();
		
		return sql;
	}
	
	/**
	 * Fills the placeholders of a volume insert template.
	 */
	private static String formInsertVolString(String sql, String volrecno, String serno, String nosum){
		// This template uses {{...}} markers instead of "?" placeholders, and {{seqnum}} takes the
		// serno just as in doVolInsert.
		sql = dcheckUtil.replaceAll(sql, "{{volrecno}}", volrecno);
		sql = dcheckUtil.replaceAll(sql, "{{serno}}", serno);
		sql = dcheckUtil.replaceAll(sql, "{{nosum}}", nosum);
		sql = dcheckUtil.replaceAll(sql, "{{seqnum}}", serno);
		
		return sql;
	}
	
	/**
	 * Fills a check insert template for a volume that has no check record yet,
	 * or returns "" when it has one.
	 */
	@SuppressWarnings("unused")
	private static String getUpdateCheckString(Connection con, 
			Vector checkrecnoVt, Vector volrecnoVt , 
			String volrecno, String orderrecno,
			String serno, String nosum, String sqlInsetCheck) throws SQLException{
		String ret= "";
		
		int nCount = 0;
		
		// A check record is built only when no existing one references this volume. Its number is
		// taken from ser_check_sq now.
		if(volrecnoVt.lastIndexOf(volrecno) < 0){
			String checkrecno = DbUtil.sqlSELECT(con, "select ser_check_sq.nextval from dual");
			
			sqlInsetCheck = dcheckUtil.replaceAll(sqlInsetCheck, "{{checkrecno}}", checkrecno);
			sqlInsetCheck = dcheckUtil.replaceAll(sqlInsetCheck, "{{seqnum}}", serno);
			sqlInsetCheck = dcheckUtil.replaceAll(sqlInsetCheck, "{{serno}}", serno);
			sqlInsetCheck = dcheckUtil.replaceAll(sqlInsetCheck, "{{volrecno}}", volrecno);
			sqlInsetCheck = dcheckUtil.replaceAll(sqlInsetCheck, "{{nosum}}", nosum);
			ret = sqlInsetCheck;
			// The "]]" prefix lets the result be appended to a batch string. The result stays ""
			// when the volume already has a check record.
			ret = new StringBuilder("]]").append(ret).toString();
		}
		return ret;
	}
	
	/**
	 * Returns the library, location, circulation type and cycle lists as XML.
	 */
	public static String getXmlReturn(Connection connection, String UserLib){
		  // The library code must be set before the lists are read, since the dcheckUtil list
		  // methods are called after it.
		  dcheckUtil dcheck = new dcheckUtil();
		  dcheck.setLibCode(UserLib);
		  String libcodeXml = dcheck.getLibcodeList(connection);
		  String localXml = dcheck.getLocalList(connection);
		  String cirtypeXml = dcheck.getCirtypeList(connection);
		  String cycleXml="";
		try {
			cycleXml = DbUtil.xmlQuery(connection," select * from p_cycle");
		} catch (SQLException sqlexception) {
			System.out.println(sqlexception.toString());
		}
		cycleXml = cycleXml.substring(23);
		  // Each list is wrapped in its own element, so the page finds them by tag whatever the
		  // inner XML looks like.
		  String xml = new StringBuilder("<LIBCODE>").append(libcodeXml)
		  .append("</LIBCODE>")
		  .append("<LOCAL>").append(localXml)
		  .append("</LOCAL>")
		  .append("<CIRTYPE>").append(cirtypeXml)
		  .append("</CIRTYPE>")
		  .append("<CYCLEXML>").append(cycleXml)
		  .append("</CYCLEXML>").toString();
		  return xml;
	}
	
	/**
	 * Returns the serial types as XML.
	 */
	public static String getSeriesTypeXml(Connection con) throws SQLException{
		String sql = "select sertype,serdesc from p_sertype";
		
		// Unlike most getters here, SQLException is passed to the caller instead of being turned
		// into "".
		sql = DbUtil.xmlQuery(con, sql);
		// strip the XML declaration
		if (sql.length() > 23)
			sql = sql.substring(23);
		return sql;
	}

	/**
	 * Returns the brief bibliographic data of one row as XML.
	 */
	public static String getBriefMarc(final BulkTable  marcBT, final int marcno)
	{		
		String retString ;		
		// Every value goes through replaceXMLStr, so a null column appears as the text "null".
		retString = 
		  new StringBuilder("<BRIEFXML>\n<ISBN>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "isbn")))
		  .append("</ISBN>\n")
		  .append("<ISSN>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "issn")))
		  .append("</ISSN>\n")
		  .append("<AUTHOR>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "author")))
		  .append("</AUTHOR>\n")
		  .append("<TITLE>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "title")))
		  .append("</TITLE>\n")
		  .append("<PUBLISHER>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "publisher")))
		  .append("</PUBLISHER>\n")
		  .append("<PUBDATE>")		  
		  .append(replaceXMLStr(marcBT.getValue(marcno, "pubdate")))
		  .append("</PUBDATE>\n")		  
		  .append("<CLASSNO>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "classno")))
		  .append("</CLASSNO>\n")
		  .append("<ADDRESS>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "address")))
		  .append("</ADDRESS>\n")
		  .append("<FREQUENCY>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "frequency")))
		  .append("</FREQUENCY>\n")
		  .append("<PAGE>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "page")))
		  .append("</PAGE>\n")		  		
		  .append("<ORDERNO>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "orderno")))
		  .append("</ORDERNO>\n")		
		  .append("<UNIONNO>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "unionno")))
		  .append("</UNIONNO>\n")
		  .append("<PRICE>")
		  .append(replaceXMLStr(marcBT.getValue(marcno, "price")))
		  .append("</PRICE>\n")		  
		  .append("</BRIEFXML>")
		  .toString();		
		return retString;
	}
	
	/**
	 * Escapes '&' and '<' for XML.
	 */
	public static String replaceXMLStr(final Object in)
	{
		// '&' is replaced first so that the "&lt;" produced afterwards is not escaped again. For
		// example, "a<b&c" becomes "a&lt;b&amp;c". '>' and quotes stay unchanged.
		return (in+"").replaceAll("&", "&amp;").replaceAll("<", "&lt;");
	}
	
	/**
	 * Returns a MARC record with call number and details as XML.
	 */
	public static String showMarc(final marcUtil marc, final int marcNO, final String UserLib)
	{
		String marcXML = "";		
		// Values from marcUtil are inserted as returned, without replaceXMLStr.
		marcXML = new StringBuilder(
		"<MARCVIEW>\n<MARCNO>")
		.append(marcNO)
		.append("</MARCNO>\n")
		.append("<BOOKRECNO>")
		.append(marc.getBookRecno())		
		.append("</BOOKRECNO>\n")
		.append("<PRICE>")
		.append(marc.getPrice())
		.append("</PRICE>\n")
		.append("<CALLNO>")
		.append(marc.getCallnoThisLib(UserLib))
		.append("</CALLNO>\n")
		.append("<CONTENT>")
		.append(marc.outPutField())
		.append("</CONTENT>\n")
		.append("<DETAIL>")
		.append(marc.getDetailXml())
		.append("</DETAIL>")	
		.append("</MARCVIEW>\n")
		.toString();		
		return marcXML;
	}
	
	
	/**
	 * Returns a MARC record with call number and details as XML, flagged when
	 * the session uses simple MARC.
	 */
	public static String showMarc(final CalSession cs, final marcUtil marc, final int marcNO, final String UserLib)
	{
		String marcXML = "";		
		marcXML = new StringBuilder(
		"<MARCVIEW>\n<MARCNO>")
		.append(marcNO)
		.append("</MARCNO>\n")
		.append("<BOOKRECNO>")
		.append(marc.getBookRecno())		
		.append("</BOOKRECNO>\n")
		.append("<PRICE>")
		.append(marc.getPrice())
		.append("</PRICE>\n")
		.append("<CALLNO>")
		.append(marc.getCallnoThisLib(UserLib))
		.append("</CALLNO>\n")
		.append("<CONTENT>")
		.append(marc.outPutField())
		.append("</CONTENT>\n")
		.append("<DETAIL>")
		.append(marc.getDetailXml())
		.append("</DETAIL>").toString()	;
		
		// The flag is added before the closing tag so that it stays inside MARCVIEW.
		if(cs.isSimpleMarc()) marcXML += "<ISSIMPLEMARC>true</ISSIMPLEMARC>"	;

		marcXML += "</MARCVIEW>\n";
		
		return marcXML;
	}

	/**
	 * Returns a MARC record of a paged list as XML.
	 */
	public static String showMarc(final marcUtil marc, final int marcNO, final int startNUM, final int totalNUM)
	{
		String marcXML = "";		
		// MARCNO is the 1-based position in the whole list. With startNUM 20 and marcNO 0 it is
		// 21.
		marcXML = new StringBuilder(
		"<MARCVIEW>\n<TOTAL>")
		.append(totalNUM).append("</TOTAL>\n")
		.append("<MARCNO>")
		.append(startNUM + marcNO+1).append("</MARCNO>\n")
		.append("<BOOKRECNO>")
		.append(marc.getBookRecno())		
		.append("</BOOKRECNO>\n")
		.append("<PRICE>")
		.append(marc.getPrice())
		.append("</PRICE>\n")
		.append("<CONTENT>")
		.append(marc.outPutField())
		.append("</CONTENT>\n")
		.append("</MARCVIEW>\n")
		.toString();		
		return marcXML;
	}
	
	/**
	 * Returns the call number of a title in a library as XML.
	 */
	public static String getCallno(Connection con, String table, String bookrecno, String libcode)
	throws SQLException,IOException{
		String marcXML="";
		// Without a record number the result is "", and no marcUtil is created.
		if (bookrecno != null && !bookrecno.equals("") && !bookrecno.equals("null")){
			marcUtil marc = new marcUtil(con,bookrecno,table);
			marcXML = new StringBuilder(
			"<CALLNO>").append(marc.getCallnoThisLib(libcode)).append("</CALLNO>\n").toString();	
		}
		return marcXML;
	}
	
	
	/**
	 * Tells whether the title was ordered by the library in the previous year.
	 */
	public static boolean isPreYeayOrder(Connection con,
			String bookrecno, String libcode,String ordyear) throws SQLException{
		// The previous year is the order year minus one, so ordyear must be integer text.
		int p_year= Integer.parseInt(ordyear)-1;
		String sql = new StringBuilder("select count(*) as tal from ser_order where bookrecno=").append(bookrecno).
		append(" and ordyear='"+p_year+"' and libcode ='")
		.append(libcode).append("' and ordertype in(1,2)").toString();
		String resT;
		resT = DbUtil.sqlSELECT(con, sql);		
		// A count of "0", the value "-1" or a blank result mean not ordered. Any other count means
		// ordered.
		if(resT.equals("-1") ||	resT.equals("0") ||	resT.trim().equals("")){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Marks a title as a core serial of the library.
	 */
	public static String setSerCore(Connection con, String libcode, String bookrecno){		
		try
		{
			String sql = new StringBuilder("insert into ser_core (bookrecno,libcode) values(").append(sqlNumber(bookrecno)).
			append(",'").append(sqlText(libcode)).append("')").toString();
			// The DML result text is returned as is, and "-1" stands for an SQLException.
			return DbUtil.sqlDML(con, sql);
		} catch (SQLException e)
		{
			System.out.println(e.toString());
			return "-1";
		}	
	}
	
	/**
	 * Counts the core serial marks of a title in the library.
	 */
	public static String isInSerCore(final Connection con, final String libcode, final String bookrecno){
		try
		{
			// A missing record number gives "", while a database error gives "-1". Callers can
			// tell the two apart.
			if(bookrecno == null || bookrecno.equals("")) return "";
			String sql = new StringBuilder("select count(*) as total from ser_core where bookrecno=")
			.append(sqlNumber(bookrecno)).append(" and libcode='").append(sqlText(libcode)).append("'").toString();
			return DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e)
		{
			System.out.println(e.toString());
			return "-1";
		}
	}
	
	/**
	 * Removes the core serial mark of a title.
	 */
	public static String delSerCore(Connection con, String libcode, String bookrecno){
		try
		{
			// Every core mark of the title in this library is removed.
			String sql = new StringBuilder("delete from ser_core where bookrecno=").append(sqlNumber(bookrecno)).
			append(" and libcode='").append(sqlText(libcode)).append("'").toString();
			return DbUtil.sqlDML(con, sql);
		} catch (SQLException e)
		{
			System.out.println(e.toString());
			return "-1";
		}	
	}
	
	/**
	 * Marks a title as kept by the library.
	 */
	public static String setSerSave(Connection con, String libcode, String bookrecno){		
		try
		{
			String sql = new StringBuilder("insert into ser_save (bookrecno,libcode) values(").append(sqlNumber(bookrecno)).
			append(",'").append(sqlText(libcode)).append("')").toString();
			// This mirrors setSerCore, writing to ser_save instead of ser_core.
			return DbUtil.sqlDML(con, sql);
		} catch (SQLException e)
		{
			System.out.println(e.toString());
			return "-1";
		}	
	}
	
	/**
	 * Counts the keep marks of a title in the library.
	 */
	public static String isInSerSave(final Connection con, final String libcode, final String bookrecno){
		try
		{
			// The return values are the same as in isInSerCore: "", a count, or "-1" on error.
			if(bookrecno == null || bookrecno.equals("")) return "";
			String sql = new StringBuilder("select count(*) as total from ser_save where bookrecno=")
			.append(sqlNumber(bookrecno)).append(" and libcode='").append(sqlText(libcode)).append("'").toString();
			return DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e)
		{
			System.out.println(e.toString());
			return "-1";
		}
	}
	
	/**
	 * Removes the keep mark of a title.
	 */
	public static String delSerSave(Connection con, String libcode, String bookrecno){
		try
		{
			// Every keep mark of the title in this library is removed.
			String sql = new StringBuilder("delete from ser_save where bookrecno=").append(sqlNumber(bookrecno)).
			append(" and libcode='").append(sqlText(libcode)).append("'").toString();
			return DbUtil.sqlDML(con, sql);
		} catch (SQLException e)
		{
			System.out.println(e.toString());
			return "-1";
		}	
	}
	
	/**
	 * Day offsets from January 1st at which each issue of the year is due.
	 * Known frequencies follow the calendar months; others are spread evenly,
	 * or one day apart when the check sign is "2".
	 */
	private static int[] getDays(int year, int size, String serchecksign)
	{
		// Zero issues is treated as one, so the array is never empty and the even spread below
		// never divides by zero.
		if (size == 0) {
			size = 1;
		}
		double a = size;
		int[] days = new int[size];
		int i = 0;
		int j = 0;
		// February gets 29 days in leap years, so month-based offsets shift by a day after
		// February.
		int[] months = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		if (isLeapYear(year)) {
			months[1] = 29;
		}
		switch (size) {
		case 2:
			days[0] = 0;
			// Two issues fall on January 1st and July 1st, at offset 181 in a common year.
			days[1] = months[0] + months[1] + months[2] + months[3] + months[4] + months[5];
			break;
		case 4:
			days[0] = 0;
			// Quarterly issues fall on the first days of January, April, July and October: offsets
			// 0, 90, 181 and 273 in a common year.
			days[1] = months[0] + months[1] + months[2];
			days[2] = days[1] + months[3] + months[4] + months[5];
			days[3] = days[2] + months[6] + months[7] + months[8];
			break;
		case 6:
			days[0] = 0;
			// Six issues fall on the first day of every second month.
			days[1] = months[0] + months[1];
			days[2] = days[1] + months[2] + months[3];
			days[3] = days[2] + months[4] + months[5];
			days[4] = days[3] + months[6] + months[7];
			days[5] = days[4] + months[8] + months[9];
			break;
		case 12:
			days[0] = 0;
			for (i = 1; i < 12; i++) {
				// Each monthly issue falls on the first day of its month.
				days[i] = days[i - 1] + months[i - 1];
			}
			break;
		// In January, days[1] = 31/2 = 15 (January 16th), and days[2] = 15 + 16 = 31 (February
		// 1st).
		case 24:
			// two issues a month: first and second half
			days[0] = 0;
			j = 0;
			for (i = 1; i < 24; i++) {
				j = (i - 1) / 2;
				if ((i - 1) % 2 == 0) {
					// The first half of a month is the integer half of its length.
					days[i] = days[i - 1] + months[j] / 2;
				} else {
					// The second half gets the remainder, so the two halves always add up to the
					// whole month.
					days[i] = days[i - 1] + (months[j] - months[j] / 2);
				}
			}
			break;
		// The offsets run 0, 10, 20, then 20 + (31 - 20) = 31, which is February 1st.
		case 36:
			// three issues a month: days 1, 11 and 21
			days[0] = 0;
			j = 0;
			for (i = 1; i < 36; i++) {
				j = (i - 1) / 3;
				if ((i - 1) % 3 == 0) {
					days[i] = days[i - 1] + 10;
				} else if ((i - 1) % 3 == 1) {
					days[i] = days[i - 1] + 10;
				} else {
					// The third issue of a month is followed by the rest of that month, so the
					// next issue lands on the 1st again.
					days[i] = days[i - 1] + (months[j] - 20);
				}
			}
			break;
		default:
			// Check sign "2" puts issues on consecutive days starting January 1st.
			if (serchecksign != null && serchecksign.trim().equals("2")) {
				for (i = 0; i < size; i++) {
					days[i] = i;
				}
			} else {
				for (i = 0; i < size; i++) {
					// The spread is floored, so 52 issues fall at offsets 0, 7, 14 and so on, and
					// the last falls at 357.
					days[i] = (int) (i * (365.0 / a));
				}
			}
			break;
		}
		return days;
	}
	
	private static boolean isLeapYear(int year)
	{
		// 1900 is not a leap year, 2000 is, and 2024 is.
		if (year % 100 == 0) {
			if (year % 400 == 0) {
				return true;
			}
		} else if (year % 4 == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Doubles single quotes so that a value fits inside an SQL string literal.
	 */
	private static String sqlText(String value)
	{
		// A null value becomes the text "null", and every single quote is doubled, so "it's"
		// becomes "it''s".
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Returns a numeric value for an SQL statement, or null when it is missing.
	 */
	private static String sqlNumber(String value) throws SQLException
	{
		// null and "null" in any case become unquoted SQL null. An empty or otherwise non-numeric
		// value raises SQLException instead.
		if (value == null || value.trim().equalsIgnoreCase("null")) {
			return "null";
		}
		try {
			// BigDecimal accepts forms such as " 1E3 ", and toPlainString writes them as "1000",
			// never in exponent form.
			return new BigDecimal(value.trim()).toPlainString();
		} catch (NumberFormatException e) {
			throw new SQLException("Invalid number: " + value);
		}
	}
	
	/**
	 * Returns the vendors and budgets available to the library as XML.
	 */
	public static String getParaments(Connection con, String UserLib){
		// Two queries joined by "]]" are run as one batch. Each reads this library's rows plus
		// those shared under libcode "999".
		String sql = new StringBuilder("select vendorno,name from vendor where libcode='").append(UserLib)
		.append("' or libcode='999']]select budgetno,source from budget where libcode='").append(UserLib)
		.append("' or libcode='999'").toString();
		// The shared library code "999" sees every vendor and budget.
		if (UserLib.equals("999")) {
			sql = "select vendorno,name from vendor]]select budgetno,source from budget";
		}
		try
		{
			String para_xml = DbUtil.doSEL(con, sql, "batchXML", "");
			// strip the XML declaration
			if (para_xml.length() > 23)
				para_xml = para_xml.substring(23);
			return para_xml;
		} catch (IOException ioe)
		{
			System.out.println(new StringBuilder(
					"The method getParaments of class SerOrderUtil throws IOExceotion:"
					).append(ioe.toString()).toString());
			// Errors return "-1" here, unlike the other XML getters, which return "".
			return "-1";
		} catch (SQLException sqle)
		{
			System.out.println(new StringBuilder(
					"The method getParaments of class SerOrderUtil throws SQLExceotion:"
					).append(sqle.toString()).toString());
			return "-1";
		}
	}
	
	/**
	 * Returns the holding states as XML.
	 */
	public static String getHoldState(Connection con){
		try
		{
			// The holding states are read for every library, without any filter.
			String xmlString = DbUtil.xmlQuery(con, "select statetype,statename from p_holdstate");
			// strip the XML declaration
			if (xmlString.length() > 23)
				xmlString = xmlString.substring(23);
			return xmlString;
		} catch (SQLException sqle)
		{
			System.out.println(sqle.toString());
			return "";
		}
	}
}
