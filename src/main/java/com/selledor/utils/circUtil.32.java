package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class circUtil {
	public UserSession us;
	
	public String getSingleTotalPrice(Connection con, String barcode){
			String retStr = "";
			Statement s = null;
			ResultSet res = null;
			try {
				double d_singleprice=0,d_totalprice=0;
				s = con.createStatement();
				// 单引号转义，防止SQL注入
				String safeBarcode = barcode == null ? null : barcode.replace("'", "''");
				String sql = "SELECT singleprice , totalprice FROM holding h WHERE barcode = '" + safeBarcode + "'";
				res = s.executeQuery(sql);
				if(res.next()){
					d_singleprice = getUtil.getDouble(res,"singleprice");
					d_totalprice = getUtil.getDouble(res,"totalprice");
				}
				retStr = String.valueOf(d_singleprice)+"/"+String.valueOf(d_totalprice);
			} catch (SQLException sqe) {
				retStr = "-1/-1";
			} finally {
				try{
					if(res!=null)
						res.close();
					if(s!=null)
						s.close();
				}
				catch(Exception e){}
			}
			return retStr;
	}

	String getLoanList(Connection con, String rdbarno) {
		StringBuffer retStr = new StringBuffer();
		retStr.append("<LOANLIST>");
		Statement s = null;
		ResultSet res = null;
		int  totalLimitRow = 50;
		int totalShowRow = 10;
		//查询系统参数：读者借书数超过totalLimitRow时，只显示部分借阅记录
		if(us != null){
			String libcode = us.getLibcode();
			String limitSql = "select loan_limit_num from p_libpara where libcode ='"+libcode+"'";
			try {
				String loanLimitNumStr = DbUtil.sqlSELECT(con, limitSql);
				loanLimitNumStr = loanLimitNumStr.trim();
				if(loanLimitNumStr.length()==0)
					loanLimitNumStr = "10";
				totalShowRow = Integer.parseInt(loanLimitNumStr);
				if (totalShowRow < 0){
					totalShowRow = 10;
				}
			} catch (Exception e) {
				//设为默认值
			}
		}
		// 单引号转义，防止SQL注入
		String safeRdbarno = rdbarno == null ? null : rdbarno.replace("'", "''");
		try {
			String barcode = "", bookrecno = "", title = "", libname = "",orglocal = "",cirtype = "", volinfo = "",
				   sinprice = "", totalprice = "", loandate = "", returndate = "";
			String callno="";
			String attachment = "";
			String haveAttachment="";
			int loancount = 0;
			s = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
			String sql = "SELECT h.barcode,h.bookrecno, h.orglib, h.orglocal , h.cirtype ,  h.volinfo , h.SINGLEPRICE , h.totalprice , l.loandate , l.returndate,l.loancount,l.attachment ,h.callno"
					+ " FROM holding h , loan_work l "
					+ " WHERE l.rdid = '" + safeRdbarno + "' and l.barcode = h.barcode order by l.loandate desc";
			res = s.executeQuery(sql);
			int i_count = 0;
			res.last();
			int totalNUM = res.getRow();
			res.beforeFirst();
			while (res.next()) {
				barcode = getUtil.getString(res, "barcode");   
				bookrecno = getUtil.getString(res, "bookrecno");
				title = DbUtil.sqlSELECT(con, "select title from biblios where bookrecno="+bookrecno);
				haveAttachment = DbUtil.sqlSELECT(con,"select attachment from biblios where bookrecno="+bookrecno);
				libname = getUtil.getString(res, "orglib");
				libname = getLibraryName(con, libname);
				orglocal = getUtil.getString(res, "orglocal");
				cirtype = getUtil.getString(res, "cirtype");
				volinfo = getUtil.getString(res, "volinfo");
				sinprice = String.valueOf(getUtil.getDouble(res, "singleprice"));
				totalprice = String.valueOf(getUtil.getDouble(res, "totalprice"));
				Timestamp ts = res.getTimestamp("loandate");  
				loandate = ts.toString();
				ts = res.getTimestamp("returndate");
				if(ts != null){
					returndate = ts.toString();
				}
				callno = getUtil.getString(res,"callno");
				loancount = getUtil.getInt(res,"loancount");
				attachment = getUtil.getString(res,"attachment");
				if (haveAttachment!=null && !"-1".equals(haveAttachment) && haveAttachment.trim().length()==0){
					attachment = "";
				}
				retStr.append(wrapLoanItem_StringBuffer(barcode,title,bookrecno,libname,sinprice + "/" + totalprice ,loandate,returndate,orglocal,cirtype,volinfo,callno,loancount,attachment));
				//检查一下当前读者的借阅书本数量
				if(totalNUM > totalLimitRow && totalShowRow != 0){
					if (i_count++ >= totalShowRow){
						break;
					}
				}
			}
			if (ClusterLoanClientUtil.isClusterLoan){
				sql = "select  rdid,barcode,cirtype,orglib,orglocal,singleprice,totalprice,title,libname,to_char(loandate,'YYYY-MM-DD') as loandate,to_char(returndate,'YYYY-MM-DD') as returndate," +
						"volinfo,callno,loancount,attachment from rdclusterloan where rdid='"+safeRdbarno+"'  order by loandate desc";
				try{
					res = s.executeQuery(sql);
					i_count = 0;
					res.last();
					 totalNUM = res.getRow();
					 res.beforeFirst();
					while(res.next()){
						barcode = getUtil.getString(res, "barcode");   
						
						title =getUtil.getString(res, "title");
						bookrecno = DbUtil.sqlSELECT(con, "select bookrecno from holding where barcode='"+barcode+"'");
						libname = getUtil.getString(res, "libname");
						orglocal = getUtil.getString(res, "orglocal");
						cirtype = getUtil.getString(res, "cirtype");
						volinfo = getUtil.getString(res, "volinfo");
						sinprice = String.valueOf(getUtil.getDouble(res, "singleprice"));
						totalprice = String.valueOf(getUtil.getDouble(res, "totalprice"));
						 loandate = getUtil.getString(res, "loandate");  
						
						returndate = getUtil.getString(res, "returndate");
						callno = getUtil.getString(res,"callno");
						loancount = getUtil.getInt(res,"loancount");
						attachment = getUtil.getString(res,"attachment");
						retStr.append(wrapLoanItem_StringBuffer(barcode,title,bookrecno,libname,sinprice + "/" + totalprice ,loandate,returndate,orglocal,cirtype,volinfo,callno,loancount,attachment));
						if(totalNUM > totalLimitRow && totalShowRow != 0){
							if (i_count++ >= totalShowRow){
								break;
							}
						}
					}
				}catch(java.sql.SQLException sqle){
					System.out.println(sqle+"sqle:"+sql);
				}
			}
			
		} catch (SQLException sqe) {
			System.out.println("sqle:"+sqe);
		} finally {
			try{
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception e){}
		}
		retStr.append("</LOANLIST>");
		return retStr.toString();
	}

	String wrapMessage(String code, String message) {
		String retStr = "<MESSAGE><CODE>" + code + "</CODE>" + "<MESSAGE>"
				+ message + "</MESSAGE>" + "</MESSAGE>";
		return retStr;
	}

	String setFocus(String orgstr) {
		String retStr;
		retStr = "<FOCUS>" + orgstr + "</FOCUS>";
		return retStr;
	}
	
	String setCurFun(int curfun) {
		String retStr;
		retStr = "<CURFUN>" + curfun + "</CURFUN>";
		return retStr;
	}

	String wrapReader(String rdid, String rdname, String libname,
			String loanednum, String maxloannum, String libloanednum,
			String libmaxloannum, String money, String rdstartdate,
			String rdenddate, String rdglobal, String rdcfstate, String rdscore) {
	    return wrapReader(rdid, rdname, libname, loanednum, maxloannum, libloanednum, libmaxloannum, money, rdstartdate, rdenddate, rdglobal, rdcfstate, "", "", "", "", rdscore, 0 , "", 0, "","", ""); //对于所以不需要rdtype信息的显示 rdtype都为默认 ""
	}
	
	String wrapReader(String rdid, String rdname, String libname,
			String loanednum, String maxloannum, String libloanednum,
			String libmaxloannum, String money, String rdstartdate,
			String rdenddate, String rdglobal, String rdcfstate, String rdscore, int isShowRemark, String remark) {
		return wrapReader(rdid, rdname, libname, loanednum, maxloannum, libloanednum, libmaxloannum, money, rdstartdate, rdenddate, rdglobal, rdcfstate, "", "", "", "", rdscore, isShowRemark, remark, 0, "","","");
	}
	
	String wrapReader(String rdid, String rdname, String libname,
			String loanednum, String maxloannum, String libloanednum,
			String libmaxloannum, String money, String rdstartdate,
			String rdenddate, String rdglobal, String rdcfstate, String rdtype, String deposit,
			String rdunit, String prePayMoney, String rdscore, int isShowRemark, String remark, int isShowCustomRemark, String customRemark, String period, String class_num) {
						
		String retStr = "<READER><RDID>" + xmlValue(rdid) + "</RDID>" + "<RDNAME>"
				+ xmlValue(rdname) + "</RDNAME>" + "<LIBRARYNAME>" + xmlValue(libname) + "</LIBRARYNAME>"
				+ "<LOANEDNUM>" + loanednum + "</LOANEDNUM>"
				+ "<MAXLOANNUM>" + maxloannum + "</MAXLOANNUM>"
				+ "<LIBLOANEDNUM>" + libloanednum + "</LIBLOANEDNUM>"
				+ "<LIBMAXLOANNUM>" + libmaxloannum + "</LIBMAXLOANNUM>"
				+ "<RDSTARTDATE>" + rdstartdate + "</RDSTARTDATE>"
				+ "<RDENDDATE>" + rdenddate + "</RDENDDATE>"
				+ "<RDGLOBAL>" + rdglobal + "</RDGLOBAL>"
				+ "<RDCFSTATE>" + rdcfstate + "</RDCFSTATE>"
				+ "<MONEY>" + money + "</MONEY>"
			    + "<PREPAYMONEY>" + prePayMoney + "</PREPAYMONEY>"  
			    + "<PHOTO>ShowPhoto?RDID=" + xmlValue(rdid) + "</PHOTO>"
			    + "<RDTYPE>" + xmlValue(rdtype) + "</RDTYPE>" //读者卡类型
			    + "<DEPOSIT>" + deposit + "</DEPOSIT>" //押金数额
			    + "<RDUNIT>" + xmlUtils.changeXMLToValue(rdunit) + "</RDUNIT>"
			    + "<RDSCORE>" + rdscore + "</RDSCORE>" //读者积分
			    + "<ISSHOWREMARK>" + isShowRemark + "</ISSHOWREMARK>" //是否显示备注信息
			    + "<REMARK>"+ xmlUtils.changeXMLToValue(remark) + "</REMARK>" //备注信息
			    + "<ISSHOWCUSTOMREMARK>" + isShowCustomRemark + "</ISSHOWCUSTOMREMARK>" //是否显示自定义备注信息
			    + "<RDCUSTOMREMARK>"+ xmlUtils.changeXMLToValue(customRemark) + "</RDCUSTOMREMARK>" //自定义备注信息
			    + "<PERIOD>"+ xmlUtils.changeXMLToValue(period) + "</PERIOD>"
			    + "<CLASS_NUM>"+ xmlUtils.changeXMLToValue(class_num) + "</CLASS_NUM>"
				+ "</READER>";
		return retStr;
	}

	String htmlString(String orgstr){
		String retStr = orgstr;
		retStr = retStr.replaceAll("&", "&amp;");
		retStr = retStr.replaceAll("<", "&lt;");
		retStr = retStr.replaceAll(">", "&gt;");
		retStr = retStr.replaceAll("\"", "&quot;");
		return retStr;
	}

	private String xmlValue(String orgstr){
		return orgstr == null ? null : htmlString(orgstr);
	}
	
	String wrapBook(String barcode, String title, String isbn,
			String publish, String pubdate, String author, String attachment,
			String libname, String liblocal, String callno, String price) {
		String retStr = "<BOOK><BARCODE>" + xmlValue(barcode) + "</BARCODE>"
				+ "<TITLE>" + htmlString(title) + "</TITLE>" + "<ISBN>" + xmlValue(isbn) + "</ISBN>"
				+ "<PUBLISH>" + htmlString(publish) + "</PUBLISH>"
				+ "<PUBDATE>" + pubdate + "</PUBDATE>"
				+ "<AUTHOR>" + htmlString(author) + "</AUTHOR>"
				+ "<ATTACHMENT>" + htmlString(attachment) + "</ATTACHMENT>"
				+ "<LIBRARYNAME>" + xmlValue(libname) + "</LIBRARYNAME>" + "<LIBLOCAL>" + xmlValue(liblocal) + "</LIBLOCAL>"
				+ "<CALLNO>" + htmlString(callno) + "</CALLNO>"
				+ "<PRICE>" + price + "</PRICE>" + "</BOOK>";
		return retStr;
	}
	
	StringBuffer wrapLoanItem_StringBuffer(String barcode, String title,
			String bookrecno, String libname, String price, String loandate,
			String returndate, String orglocal, String cirtype, String volinfo,
			String callno, int loancount, String attachment) {
		StringBuffer retStr = new StringBuffer();
		retStr.append("<ROW>" + "<BARCODE>" + xmlValue(barcode) + "</BARCODE>" + "<TITLE>"
				+ htmlString(title) + "</TITLE>" + "<BOOKRECNO>" + xmlValue(bookrecno)
				+ "</BOOKRECNO>" + "<LIBRARYNAME>" + xmlValue(libname) + "</LIBRARYNAME>"
				+ "<PRICE>" + price + "</PRICE>" + "<LOANDATE>" + loandate
				+ "</LOANDATE>" + "<RETURNDATE>" + returndate + "</RETURNDATE>"
				+ "<ORGLOCAL>" + xmlValue(orglocal) + "</ORGLOCAL>" + "<CIRTYPE>"
				+ xmlValue(cirtype) + "</CIRTYPE>" + "<VOLINFO>" + htmlString(volinfo)
				+ "</VOLINFO>" + "<CALLNO>" + htmlString(callno)
				+ "</CALLNO>"
				+ "<LOANCOUNT>" + loancount + "</LOANCOUNT>"
				+ "<ATTACHMENT>"+xmlValue(attachment)+"</ATTACHMENT>"
				+ "</ROW>");
		return retStr;
	}
	
	String wrapLoanItem(String barcode, String title,
			String libname, String price, String loandate,
			String returndate, String orglocal, String cirtype, String volinfo,
			String callno, int loancount) {
		String retStr;
		retStr = "<ROW>" + "<BARCODE>" + xmlValue(barcode) + "</BARCODE>"
				+ "<TITLE>" + htmlString(title) + "</TITLE>" + "<LIBRARYNAME>" + xmlValue(libname) + "</LIBRARYNAME>"
				+ "<PRICE>" + price + "</PRICE>"
				+ "<LOANDATE>" + loandate + "</LOANDATE>"
				+ "<RETURNDATE>" + returndate + "</RETURNDATE>"
				+ "<ORGLOCAL>" + xmlValue(orglocal) + "</ORGLOCAL>"
				+ "<CIRTYPE>" + xmlValue(cirtype) + "</CIRTYPE>"
				+ "<VOLINFO>" + htmlString(volinfo) + "</VOLINFO>"
				+ "<CALLNO>" + htmlString(callno) + "</CALLNO>"
				+ "<LOANCOUNT>" + loancount + "</LOANCOUNT>"
				+ "</ROW>";
		return retStr;
	}

	String wrapLoanList(String items) {
		String retStr = "<LOANLIST>" + items + "</LOANLIST>";
		return retStr;
	}

	String wrapReturn(int success, String message, String reader, String book,
			String loanlist, String sFocus, int curfun, int pay) {
		String retStr = "<RETURN><SUCCESS>" + success + "</SUCCESS>" + setFocus(sFocus) + setCurFun(curfun) + "<PAY>" + pay + "</PAY>" + message + reader + book
				+ loanlist + "</RETURN>";
		return retStr;
	}
	
	String wrapLostReturn(int success, String message, String reader, String book,
			String loanlist, String sFocus, int curfun, int pay,double lostrate) {
		String retStr = "<RETURN><SUCCESS>" + success + "</SUCCESS>" + setFocus(sFocus)
			 + setCurFun(curfun)
			 + "<PAY>" + pay + "</PAY>"
			 + "<LOSTRATE>" +lostrate + "</LOSTRATE>"
			 + message + reader + book + loanlist + "</RETURN>";
		return retStr;
	}
	
	String wrapReturn(int success, String message, String reader, String book,
			String loanlist, String sFocus, int curfun, int pay,String returndate) {
		String retStr = "<RETURN><SUCCESS>" + success + "</SUCCESS>" + setFocus(sFocus)
				 + setCurFun(curfun)
				 + "<PAY>" + pay + "</PAY>"
				 + "<RETURNDATE>" +returndate + "</RETURNDATE>"
				 + message + reader + book
				 + loanlist + "</RETURN>";
		return retStr;
	}

	boolean checkReader(Connection con, String rdbarno) {
		boolean flag = false;
		// 单引号转义，防止SQL注入
		String safeRdbarno = rdbarno == null ? null : rdbarno.replace("'", "''");
		String sql = "select count(rdid) from reader where rdid='" + safeRdbarno +"'";
		try{
			String num = DbUtil.sqlSELECT(con, sql);
			if(!num.equals("0") && !num.equals("-1"))
				flag = true;
		}catch(Exception e){
		}
		return flag;
	}

	boolean isTomorrow(Timestamp day1, Timestamp day2){
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		gc1.add(Calendar.DATE,1);
		if( gc1.get(Calendar.YEAR)==gc2.get(Calendar.YEAR)
				&& gc1.get(Calendar.MONTH)==gc2.get(Calendar.MONTH)
				&& gc1.get(Calendar.DAY_OF_MONTH)==gc2.get(Calendar.DAY_OF_MONTH) )
			return true;
		else
			return false;
	}
	
	// day1 与 day2 的精确到天 的比较
	int compareDay(Timestamp day1, Timestamp day2){
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		if( gc1.get(Calendar.YEAR)==gc2.get(Calendar.YEAR)
				&& gc1.get(Calendar.MONTH)==gc2.get(Calendar.MONTH)
				&& gc1.get(Calendar.DAY_OF_MONTH)==gc2.get(Calendar.DAY_OF_MONTH) )
			return 0;
		else{
			if(gc1.after(gc2))
				return 1;
			else
				return -1;
		}
	}
	
	int compareDay(Date day1, Date day2){
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc1.setTime(day1);
		gc2.setTime(day2);
		gc1 = normalCalendar(gc1);
		gc2 = normalCalendar(gc2);
		if( gc1.get(Calendar.YEAR)==gc2.get(Calendar.YEAR)
				&& gc1.get(Calendar.MONTH)==gc2.get(Calendar.MONTH)
				&& gc1.get(Calendar.DAY_OF_MONTH)==gc2.get(Calendar.DAY_OF_MONTH) )
			return 0;
		else{
			if(gc1.after(gc2))
				return 1;
			else
				return -1;
		}
	}
	
	public int getIntervalDays(GregorianCalendar startday, GregorianCalendar endday) {
	    //确保startday在endday之前
		normalCalendar(startday);
		normalCalendar(endday);
	    if (startday.after(endday)) {
	        GregorianCalendar cal = startday;
	        startday = endday;
	        endday = cal;
	    }
	    //获取相差毫秒数
	    long sl = startday.getTimeInMillis();
	    long el = endday.getTimeInMillis();
	    long ei = el - sl;
	    
	    //根据毫秒数计算相差天数
	    return (int) (ei / (1000 * 60 * 60 * 24));
	}
	
	int isInRange(Timestamp day, Timestamp day1, Timestamp day2){
		GregorianCalendar gc = new GregorianCalendar();
		GregorianCalendar gc1 = new GregorianCalendar();
		GregorianCalendar gc2 = new GregorianCalendar();
		gc.setTime(day);
		if(day1.after(day2)){
			gc1.setTime(day2);
			gc2.setTime(day1);
		}else{
			gc1.setTime(day1);
			gc2.setTime(day2);
		}
		normalCalendar(gc);
		normalCalendar(gc1);
		normalCalendar(gc2);
		if(gc.before(gc1))
			return -1;
		if(gc.after(gc2))
			return 1;
		return 0;
	}

}
