/*
 * Keeps one user's cataloguing and acquisition settings in memory, loads them from the database
 * and writes them back. The constructor fills defaults. After setLoginID, init reads the operator
 * row from p_operator, an optional row from work_para and reference-table XML, and initACQ and
 * initCHK copy vendor and budget numbers from the chosen batch in p_batch. initZ3950p turns the
 * first configured server name into connection Properties. setDATBASE and setWorkPara write the
 * fields back with SQL built by string concatenation, passing values through esc and num, and all
 * of them key on loginid, so the login must be set before they run.
 */
package com.selledor.utils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

public final class CalSession
{
	//acq and cal status parameter
	String cal_status = null;
	String acq_batch = null;
	String chk_batch = null;
	String vnd_no = null;
	String budget_no = null;
	// for order query
		String vendorno_ser = null;
		String budgetno_ser = null;
		String ordyear_ser = null;
		// for serial order query
		String sertype_ser = null;
		String bindinfo_ser = null;
		String mediatype_ser = null;
	//catalog parameter
	String marc_type = null;
	String book_type = null;
	String book_recno = null;
	String book_ctrlno = null;
	String book_area = null;
	String acq_temp = null;
	String cal_temp = null;
	String marcMode= null;
	//public param
	String p_xml = null;
	String data_src = null;
	String marc_dat = null;
	String tmp_batch = null;
	/**
	 * Plain counters that only the accessors touch; no method shown here updates them.
	 */
	int total = 0;
	int marc_num = 0;
	// z39_50 parameter
	String z3950add = null;
	String z3950_DataCenter=null;
	String loginid = null;
	Properties z3950p = null;
	//z39_50_request_result
	BulkTable marcBT = null;
	//z39_util
	z3950Util zend = null;
	//正在使用的z3950Util链接池，外键为zendName
	BulkTable zendBt=null;
	String commend_rowid=null;
	BulkTable ser_vendor_recno=null;
	BulkTable orderBatch_bookrecnoBt=null;
	String tmpVendorno=null;
	String tmpOrglocal=null;
	String tmpCirtype=null;
	String tmpBudgetno=null;
	String tmpBindinfo=null;
	String tmpMediatype=null;
	String tmpVolinfo="";
	String tmpbatchno = "";
	String tmpdataTypeId="";
	public String getTmpdataTypeId() {
		return tmpdataTypeId;
	}
	public void setTmpdataTypeId(String tmpdataTypeId) {
		this.tmpdataTypeId = tmpdataTypeId;
	}
	public String getTmpbatchno() {
		return tmpbatchno;
	}
	public void setTmpbatchno(String tmpbatchno) {
		this.tmpbatchno = tmpbatchno;
	}

	Hashtable tmpZ39ParaHsh=null;
	/**
	 * Only zend, zendBt and tmpZ39ParaHsh are created here. marcBT, z3950p, ser_vendor_recno and
	 * orderBatch_bookrecnoBt stay null until a setter or initZ3950p assigns them, and tmpBindinfo
	 * and tmpMediatype are never initialised, so they also stay null.
	 */
	public CalSession()
	{
		cal_status = "0";
		acq_batch = "";
		chk_batch = "";
		vnd_no = "";
		budget_no = "";
		vendorno_ser = "";
		budgetno_ser = "";
		ordyear_ser = "";
		sertype_ser="a";
		bindinfo_ser="平装";
		mediatype_ser="纸张";
		marc_type = "CNMARC";
		book_type = "1";
		book_recno = "";
		book_ctrlno = "";
		book_area = "01";
		acq_temp = "";
		cal_temp = "";
		marcMode= "1";
		p_xml = "";
		data_src = "biblios";
		marc_dat = "";
		tmp_batch = "";
		total = 0;
		marc_num = 0;
		z3950add = "";
		z3950_DataCenter="";
		loginid = "";
		z3950p = null;
		marcBT = null;
		zend = new z3950Util();
		zendBt=new BulkTable();
		commend_rowid="";
		ser_vendor_recno=null;
		orderBatch_bookrecnoBt=null;
		tmpVendorno="";
		tmpOrglocal="";
		tmpCirtype="";
		tmpBudgetno="";
		tmpbatchno="";
		tmpZ39ParaHsh=new Hashtable();
	}

	public String getCalStatus()
	{return cal_status;}
	public String getACQBatch()
	{return acq_batch;}
	public String getCHKBatch()
	{return chk_batch;}
	public String getVNDNO()
	{return vnd_no;}
	public String getBudgetNO()
	{return budget_no;}
	 public String getVENDORNO()
    {return vendorno_ser;}
	public String getBUDGETNO()
    {return budgetno_ser;}
	public String getORDYEAR()
    {return ordyear_ser;}
	public String getTMPBatch()
	{return tmp_batch;}
	public String getMarcType()
	{return marc_type;}
	public String getBookType()
	{return book_type;}
	public String getBookCTRLNO()
	{return book_ctrlno;}
	public String getBookRecno()
	{return book_recno;}
	public String getACQTEMP()
	{return acq_temp;}
	public String getCALTEMP()
	{return cal_temp;}
	public String getPXML()
	{return p_xml;}
	public String getDataSRC()
	{return data_src;}
	public String getBookArea()
	{return book_area;}
	/**
	 * Only the exact string "0" counts as simple mode. init may replace marcMode with the
	 * work_para value, which nvl defaults to 1.
	 */
	public boolean isSimpleMarc()
	{if(marcMode.equals("0")) return true; else return false;}
	public String getMarcDat()
	{return marc_dat;}
	public int getTotal()
	{return total;}
	public int getMarcNum()
	{return marc_num;}
	public String  getZ3950ADD()
	{return z3950add;}
	public Properties getZ3950P()
	{return z3950p;}
	public BulkTable getmarcBT()
	{return marcBT;}
	public z3950Util getzend()
	{return zend;}
	public BulkTable getzendBt(){return zendBt;}
	/**
	 * Scans the rows in order and returns the first object whose zendName matches. The key is
	 * turned into text with +"", so a null key compares as "null". When nothing matches, the
	 * caller gets a new z3950Util that is not stored in zendBt.
	 */
	public z3950Util getzendBt(String zendName)
	{
		z3950Util tmp=new z3950Util();
		for(int i=0;i<zendBt.getRowCounts();i++){
			if( (zendBt.getValue(i,"zendName")+"").equals(zendName) )
			{//zendName相同代表是同一用户
				tmp=(z3950Util)zendBt.getValue(i,"zend");
				break;
			}
		}
		return tmp;
	}
	public String getcommend_rowid()
	{return commend_rowid;}
	public BulkTable getSerVendorRecno()
	{return ser_vendor_recno;	}
	/**
	 * Needs setSerVendorRecno to have been called first. Appending "" turns a null cell into the
	 * text "null".
	 */
	public String getSerVendorRecno(int i,String valStr)
	{return ser_vendor_recno.getValue(i,valStr)+"";}
	public BulkTable getOrderBatchBookrecnoBt(){ return orderBatch_bookrecnoBt; }
	public String getOrderBatchBookrecno(int i,String valStr)
	{return orderBatch_bookrecnoBt.getValue(i,valStr)+"";}
	/**
	 * Passes the call through to the BulkTable set by setOrderBatchBookrecnoBt and returns its
	 * result.
	 */
	public boolean removeBookrecno(int i){ return orderBatch_bookrecnoBt.remove(i); }
	public String getTmpVendorno(){return tmpVendorno;}
	public String getTmpOrglocal(){return tmpOrglocal;}
	public String getTmpCirtype(){return tmpCirtype;}
	public String getTmpBudgetno(){return tmpBudgetno;}
public String getTmpBindinfo(){ return tmpBindinfo; }
 public String getTmpMediatype(){ return tmpMediatype; }
	public String getTmpVolinfo(){ return tmpVolinfo; }
	public Hashtable getZ39Para(){return tmpZ39ParaHsh;}
	public void setCalStatus(String s)
	{cal_status = s;}
	public void setACQBatch(String s)
	{acq_batch = s;}
	public void setCHKBatch(String s)
	{chk_batch = s;}
	public void setMarcType(String s)
	{marc_type = s;}
	public void setBookType(String s)
	{book_type = s;}
	public void setBookArea(String s)
	{book_area = s;}
	public void setMarcMode(String s)
	{marcMode = s;}
	public void setZ3950ADD(String s)
	{z3950add = s;}
	public void setMarcDat(String s)
	{marc_dat = s;}
	public void setVNDNO(String s)
	{vnd_no = s;}
	public void setBudgetNO(String s)
	{budget_no = s;}
	public void setVENDORNO(String s)
    {vendorno_ser = s;}
	public void setBUDGETNO(String s)
    {budgetno_ser = s;}
	public void setORDYEAR(String s)
    {ordyear_ser = s;}
    public void setSERBINDINFO(String s)
    {bindinfo_ser = s;}
    public void setSERTYPE(String s)
    {sertype_ser = s;}
	public void setSERMEDIATYPE(String s)
    {mediatype_ser = s;}
	public void setTMPBatch(String s)
	{tmp_batch = s;}
	public void setBookRecno(String s)
	{ book_recno = s;}
	public void setACQTEMP(String s)
	{acq_temp = s;}
	public void setCALTEMP(String s)
	{cal_temp = s;}
	public void setDataSRC(String s)
	{data_src = s;}
	public void setTotal(int i)
	{total = i;}
	public void setMarcNum(int i)
	{marc_num = i;}
	public void setLoginID(String s)
	{loginid = s; }
	public void setmarcBT(BulkTable in)
	{marcBT= in;}
	public void setzend(z3950Util in)
	{zend= in;}
	public void setzendBt(BulkTable in)
	{zendBt= in;}
	public void setcommend_rowid(String in)
	{commend_rowid= in;	}
	public void setSerVendorRecno(BulkTable in){ser_vendor_recno=in;}
	public void setOrderBatchBookrecnoBt(BulkTable in){ orderBatch_bookrecnoBt=in; }
	public void setTmpVendorno(String in){tmpVendorno=in;}
	public void setTmpOrglocal(String in){tmpOrglocal=in;}
	public void setTmpCirtype(String in){tmpCirtype=in;}
	public void setTmpBudgetno(String in){tmpBudgetno=in;}
	public void setTmpBindinfo(String in){ tmpBindinfo=in; }
	public void setTmpMediatype(String in){ tmpMediatype=in; }
  public void setTmpVolinfo(String in){ tmpVolinfo=in; }
	public void setZ39ParaHsh(Hashtable in){tmpZ39ParaHsh=in;}
	/**
	 * Doubles each single quote so the value stays inside a quoted SQL literal; for example, a'b
	 * becomes a''b. Null is returned unchanged.
	 */
	private static String esc(String s)
	{
		return s == null ? null : s.replace("'", "''");
	}
	/**
	 * Gives an unquoted SQL null for Java null or the text "null", and otherwise a quoted, escaped
	 * literal. For example, num("3") gives '3' and num(null) gives null.
	 */
	private static String num(String s)
	{
		if (s == null || s.equals("null")) return "null";
		return "'" + esc(s) + "'";
	}
	public String getSettingXML()
	{
		// Values are inserted without XML escaping, so a null field shows up as the text null
		// between its tags.
		String s = "<SETTING>\n"+
			"<CALSTATUS>" + cal_status + "</CALSTATUS>\n" +
			"<ACQBATCH>" + acq_batch + "</ACQBATCH>\n" +
			"<CHKBATCH>" + chk_batch + "</CHKBATCH>\n" +
			"<MARCTYPE>" + marc_type + "</MARCTYPE>\n"+
			"<BOOKTYPE>" + book_type + "</BOOKTYPE>\n" +
			"<BOOKAREA>" + book_area + "</BOOKAREA>\n" +
			"<Z3950ADD>" + z3950add + "</Z3950ADD>\n" +
			"<Z3950_DATACENTER>" + z3950_DataCenter +"</Z3950_DATACENTER>\n"+
			"<VENDORNO>" + vnd_no + "</VENDORNO>\n" +
			"<BUDGETNO>" + budget_no + "</BUDGETNO>\n" +
			"<MARCMODE>" + marcMode + "</MARCMODE>\n" +
			"</SETTING>\n";
		return s;
	}
	/**
	 * Example: with z3950add "srvA;srvB", only "srvA" is looked up in the z3950add table. It
	 * returns false for a null setting, a blank first name or no matching row. Otherwise it
	 * replaces z3950p.
	 */
	public boolean initZ3950p(Connection connection)throws SQLException, IOException
	{
		if (z3950add==null) return false;
		// Not used later.
		String sql = "";
		String separator=";";
		StringTokenizer st=new StringTokenizer(z3950add,separator);
		String z39add_first="";
		if(st.hasMoreTokens()){
			z39add_first=st.nextToken();
		}
		if(z39add_first.trim().equals(""))
		{
			return false;
		}
		sql = " select * from z3950add where name='" + esc(z39add_first)+"'";
		BulkTable bt = DbUtil.btQuery(connection,0,0, sql);
		if (bt.getRowCounts()<1) return false;
		String s = "";
		z3950p = new Properties();

		z3950p.put("ServiceHost", (String)bt.getValue(0,"server"));
		z3950p.put("ServicePort", (String)bt.getValue(0,"port"));
		// These entries are fixed defaults; only host, port and database come from the table row.
		z3950p.put("service_short_name", "demo");
		z3950p.put("service_long_name", "demo");
		z3950p.put("default_record_syntax", "usmarc");
		z3950p.put("default_element_set_name", "F");
		z3950p.put("charset", "gb2312");

		z3950p.put("database", (String)bt.getValue(0,"database"));
		s = (String)bt.getValue(0,"authtype");
		// Auth type "3" adds the stored user name and password and overrides the element set name
		// from F to B.
		if (s.equals("3"))
		{
			z3950p.put("service_auth_type", "3");
			z3950p.put("default_element_set_name", "B");
			z3950p.put("service_user_principal", (String)bt.getValue(0,"username"));
			z3950p.put("service_user_credentials", (String)bt.getValue(0,"password"));
		}

		return true;
	}
	/**
	 * Copies vendor and budget only when exactly one p_batch row matches; zero or several rows
	 * leave them unchanged. Unlike initCHK, an empty batch number still runs the query.
	 */
	public boolean initACQ(Connection connection)throws SQLException, IOException
	{
		if (acq_batch==null) return false;
		String sql = " select VENDORNO,BUDGETNO,TYPE,SIGN from p_batch where BATCHNO = '" + esc(acq_batch) +"'";
		BulkTable bt = DbUtil.btQuery(connection,0,0,sql);
		if (bt.getRowCounts()!=1) return false;
		vnd_no = (String)bt.getValue(0,"vendorno");

		budget_no = (String)bt.getValue(0,"budgetno");

		return true;
	}
	/**
	 * Same lookup as initACQ, using the check batch, and it also rejects an empty batch number.
	 * Whichever of the two methods runs last sets vnd_no and budget_no.
	 */
	public boolean initCHK(Connection connection)throws SQLException, IOException
	{
		if (chk_batch==null||chk_batch.equals("")) return false;
		String sql = " select VENDORNO,BUDGETNO,TYPE,SIGN from p_batch where BATCHNO = '" + esc(chk_batch) +"'";
		BulkTable bt = DbUtil.btQuery(connection,0,0,sql);
		if (bt.getRowCounts()!=1) return false;
		vnd_no = (String)bt.getValue(0,"vendorno");

		budget_no = (String)bt.getValue(0,"budgetno");

		return true;
	}
	/**
	 * Returns "-1" as soon as either of the first two queries returns the "-1" sentinel, and "1"
	 * on success. The operator fields come from row 0 of the p_operator query, and work_para
	 * overrides the search fields only when a row exists.
	 */
	public String init(Connection connection)throws SQLException, IOException
	{
		String sql = "";
		String rtn = "";
		// The four queries are joined with " ]] " and given to doSEL as one request, which returns
		// them as one XML string tagged batchXML.
		sql = " select * from p_currency"+
				" ]]"+
				" select * from p_booksource"+
				" ]]"+
				" select * from p_mediatype "+
				" ]]"+
				" select * from p_bindinfo ";
		p_xml = DbUtil.doSEL(connection,sql, "batchXML","xxx");
		if (p_xml.equals("-1")) return "-1";

		sql = " select curctrlno from p_ctrlno where areano =(select ctrlarea from p_operator where loginid='" + esc(loginid) + "')";
		book_ctrlno = DbUtil.sqlSELECT(connection,sql);
		if (book_ctrlno.equals("-1")) return "-1";

		sql = " select CTRLAREA, MARCNAME, BOOKTYPE, ORDERBATCH, CHECKBATCH, Z3950ADD, Z3950_DATACENTER "+
				" from p_operator where loginid = '" + esc(loginid) + "'";
		BulkTable bt = DbUtil.btQuery(connection,0,0,sql);
		// Reads row 0 whether or not the query returned a row.
		book_area = (String)bt.getValue(0,"ctrlarea");
		marc_type = (String)bt.getValue(0,"marcname");
		book_type = bt.getValue(0,"booktype")+"";
		acq_batch = (String)bt.getValue(0,"orderbatch");
		chk_batch = (String)bt.getValue(0,"checkbatch");
		z3950add = (String)bt.getValue(0,"z3950add");
		// A null data-centre value is stored as "" so that it does not appear as null in
		// getSettingXML or in the update.
		String temp=(String)bt.getValue(0,"z3950_datacenter");
		if(temp==null)  temp="";
		z3950_DataCenter=temp;

		// Drops the first 23 characters of the doSEL result, then wraps the rest in a PXML
		// element.
		p_xml = p_xml.substring(23);
		p_xml = "<PXML>\n" + p_xml + "</PXML>\n";
		sql=" select vendorno,ordyear,budgetno,nvl(marcmode,1) as marcmode from work_para where userid='"+esc(loginid)+"'";
		BulkTable bt2 = DbUtil.btQuery(connection,0,0,sql);
		if(bt2.getRowCounts()>0)
		{
			vendorno_ser=(String)bt2.getValue(0,"vendorno");
			ordyear_ser=(String)bt2.getValue(0,"ordyear");
			budgetno_ser=(String)bt2.getValue(0,"budgetno");
			marcMode=bt2.getValue(0,"marcmode")+"";
		}
		return "1";
	}
	/**
	 * The result is whatever sqlDML returns for the update of the operator's row.
	 */
	public String setDATBASE(Connection connection)throws SQLException, IOException
	{
		String updateSql;
		// Turns an empty book type into "null" so that num writes an SQL null. The field itself
		// keeps the text "null" afterwards, so getBookType then returns "null".
		if (book_type==null||book_type.equals("")) book_type = "null";
		updateSql =	" update p_operator "+
					" set "+
					" ctrlarea  = '"+esc(book_area)+"',"+
					" marcname  = '"+esc(marc_type)+"',"+
					" booktype  =  "+num(book_type)+" ,"+
					" orderbatch= '"+esc(acq_batch)+"',"+
					" checkbatch= '"+esc(chk_batch)+"',"+
					" z3950add  = '"+esc(z3950add)+"',"+
					" z3950_DataCenter  = '"+esc(z3950_DataCenter)+"'"+
					" where loginid = '"+esc(loginid)+"'";
		return DbUtil.sqlDML(connection,updateSql);
	}
	/**
	 * Counts the user's work_para rows. Only a count of exactly "1" leads to an update; any other
	 * result, including "0", leads to an insert. Both statements save the same seven values.
	 */
	public String setWorkPara(Connection con)throws SQLException, IOException
	{
		String isIn=DbUtil.sqlSELECT(con,"select count(*) as counts from work_para where userid='"+esc(loginid)+"'");
		String sql="";
		if(isIn.equals("1"))
		{
			sql =	" update work_para "+
					" set "+
					" vendorno  = '"+esc(vendorno_ser)+"',"+
					" ordyear  ='"+esc(ordyear_ser)+"',"+
					"budgetno='"+esc(budgetno_ser)+"',"+
					"marcmode="+num(marcMode)+","+
					"sertype='"+esc(sertype_ser)+"',"+
					"sermediatype='"+esc(mediatype_ser)+"',"+
					"serbindinfo='"+esc(bindinfo_ser)+"'"+
					"  where userid = '"+esc(loginid)+"'";
		}
		else
			sql="insert into work_para( userid,vendorno,ordyear,budgetno,marcmode,sertype,serbindinfo,sermediatype) values('"+
			esc(loginid)+"','"+esc(vendorno_ser)+"','"+esc(ordyear_ser)+"','"+esc(budgetno_ser)+"',"+num(marcMode)+",'"+esc(sertype_ser)+"','"+esc(bindinfo_ser)+"','"+esc(mediatype_ser)+"')";

		return DbUtil.sqlDML(con,sql);
	}
	/**
	 * 取得工作模式.
	 * @param con Connection 数据库连接对象. (must)
	 * @param libcode String 图书馆编码. (must)
	 * @return int 工作模式
	 */
	public int getWorkMode(Connection con, String libcode)
	{
		int workMode = 0;

		String sql = "SELECT workmode FROM p_libcode "
			+ " WHERE libcode = '" + esc(libcode) + "'";

		// 取得工作模式
		try
		{
			workMode = Integer.parseInt(DbUtil.sqlSELECT(con,sql));
		}
		catch (SQLException sqe)
		{
			System.out.println(sqe.toString());
		}

		return workMode;
	}
	public String getZ3950_DataCenter()
	{
		return z3950_DataCenter;
	}
	/**
	 * Stored as given; only init turns a null value from the database into "".
	 */
	public void setZ3950_DataCenter(String dataCenter)
	{
		this.z3950_DataCenter = dataCenter;
	}

}
