/*
 * Runs computer-use (electronic reading) sessions for a library: it decides whether a reader may
 * start, records open sessions in P_elereading, prices a session from its rule, and settles the
 * fee against the reader's prepayment and the cir_fin ledger. An instance is bound to one library
 * code, one operator and one selected rule, and it loads a ReadingRule and a ReadingConfig when it
 * is built. Checks and actions add coded messages to the shared vMsg list, and wrapReturn turns
 * that list plus reader, session and rule data into the XML each public action returns. The logon
 * methods and logMachine insert session rows. getLogOutFee previews a charge, and the doLogOut
 * overloads and doAllLogOut settle it inside a manual transaction. getOverTimeReader and
 * isReaderOverTime are polled; they work out remaining minutes and log out sessions that have run
 * out of time.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance serves one library, one operator and one rule. Messages pile up in vMsg across
 * calls, so an instance reused for several actions carries older messages into later responses
 * unless resetvMsg is called.
 */
public class EleReadingUtil {
	/**
	 * Used as the libcode filter in almost every session query. It is also read by
	 * ReadingConfig.initConfig, so it must be assigned before the config object is constructed.
	 */
	String user_lib        = "";                   //所选馆代码
	String user_loginid    = "";               //操作者的代码
	/**
	 * Either loaded from p_elereadingconf for user_lib or handed in by the second constructor.
	 * getOverTimeReader passes this same object to the helper instances it creates.
	 */
	ReadingConfig readingconfig = null;
	/**
	 * Loaded from P_elereadingrule by rule number. If no row matches, every field keeps its
	 * default: empty strings and zero numbers.
	 */
	ReadingRule selReadingRule  = null;

	/**
	 * 电子阅览规则类
	 */
	class ReadingRule {
		/**
		 * Empty when the rule lookup found no row; isRdtypeCanLog and the login lists then query
		 * with an empty rule number.
		 */
		public String ruleno         = "";                 //规则代码
		public String rulename       = "";               //规则名称
		public String libcode        = "";                //规则所属馆标识码
		/**
		 * A value of 0 makes countLogFee return 0, so sessions under such a rule are free.
		 */
		public int    unittime       = 0;                 //阅览单位时间，单位分钟
		public double fee            = 0;                 //单位时间费用
		/**
		 * Example: with unittime 30 and overtime 10, a 5-minute remainder is charged freefee and a
		 * 15-minute remainder is charged the full fee.
		 */
		public int    overtime       = 0;                 //不足单位时间的余数分钟超过此值时按fee收费，否则按freefee收费
		public double freefee        = 0;                 //余数未超过overtime分钟时收取的费用
		public String rdtypestr      = "";               //可进行此规则上机的读者类型字符串，同时有多种读者类型上机时用";"分割
		public int    maxtime        = 0;              //每次上机最大时间，单位分钟
		public int    predaymaxtime  = 0;              //每日累计上机最大时间，单位分钟
		public int    intervaltime   = 0;              //上机间隔时间
		public int    predaytimes    = 0;              //每天最大上机次数

		/**
		 * Builds the rule by querying immediately, so the connection must be open when the
		 * constructor runs.
		 */
		public ReadingRule(Connection con, String rule_no_tmp) {
			initRule(con, rule_no_tmp);
		}

		/**
		 * 初始化上机规则
		 * @param con
		 * @param rule_no_tmp
		 */
		private void initRule(Connection con, String rule_no_tmp) {
			Statement st = null;
			ResultSet rs = null;
			// Only the first matching row is read. A rule number that matches nothing leaves the
			// defaults in place without raising an error.
			String sql = "select * from p_elereadingrule where ruleno='" + rule_no_tmp + "'";
			try {
				st = con.createStatement();
				rs = st.executeQuery(sql);
				// With no row, unittime stays 0, so any fee later computed from this object is 0.
				if (rs.next()) {
					this.ruleno = getUtil.getString(rs,"ruleno");
					this.rulename = getUtil.getString(rs,"rulename");
					this.libcode = getUtil.getString(rs,"libcode");
					this.unittime = getUtil.getInt(rs,"unittime");
					this.fee = getUtil.getDouble(rs,"fee");
					this.overtime = getUtil.getInt(rs,"overtime");
					this.freefee = getUtil.getDouble(rs,"freefee");
					this.rdtypestr = getUtil.getString(rs,"rdtypestr");
					this.maxtime = getUtil.getInt(rs,"maxtime");
					this.predaymaxtime = getUtil.getInt(rs,"predaymaxtime");
					this.intervaltime = getUtil.getInt(rs,"intervaltime");
					this.predaytimes = getUtil.getInt(rs,"predaytimes");
				}
			}
			catch (SQLException sqle) {
				// The error is only printed; the caller gets a rule object holding defaults and
				// cannot tell that loading failed.
				System.out.println("The method of initRule for class EleReadingUtil.ReadingRule Throws SQLException:" +
						sqle.toString());
			}
			finally{
				// Closing the Statement also closes its open ResultSet under JDBC, which is why rs
				// is not closed separately.
				if(st!=null){try {st.close();} catch (SQLException e) {}
				}
			}
		}

		/**
		 * 转换成xml形式
		 * @return
		 */
		public String toXMLString() {
			// Builds one READINGRULE element with a child for each field; numbers appear in Java's
			// default text form, so fee 1.5 is written as <FEE>1.5</FEE>.
			StringBuffer sb = new StringBuffer();
			sb.append("<READINGRULE>").append("<RULENO>").append(this.ruleno).append("</RULENO>").
					append("<RULENAME>").append(this.rulename).append("</RULENAME>").
					append("<LIBCODE>").append(this.libcode).append("</LIBCODE>").
					append("<UNITTIME>").append(this.unittime).append("</UNITTIME>").
					append("<FEE>").append(this.fee).append("</FEE>").
					append("<OVERTIME>").append(this.overtime).append("</OVERTIME>").
					append("<FREEFEE>").append(this.freefee).append("</FREEFEE>").
					append("<MAXTIME>").append(this.maxtime).append("</MAXTIME>").
					append("<PREDAYMAXTIME>").append(this.predaymaxtime).append("</PREDAYMAXTIME>").
					append("<INTERVALTIME>").append(this.intervaltime).append("</INTERVALTIME>").
					append("<PREDAYTIMES>").append(this.predaytimes).append("</PREDAYTIMES>").
					append("<RDTYPESTR>").append(this.rdtypestr).append("</RDTYPESTR>").append(
					"</READINGRULE>");
			return sb.toString();
		}
	}

	/**
	 * 电子阅览配置类
	 */
	class ReadingConfig {
		/**
		 * Mirrors one row of p_elereadingconf for the library in user_lib; the fields stay at
		 * their defaults when that library has no row.
		 */
		public String libcode       = "";               //所属馆
		public int    isloginmachine = 0;        //是否登记机器号
		public int    islogoutbymachine = 0;     //是否根据机器号下机
		public int    beforetime    = 0;         //剩余上机时间不超过此分钟数时变为预警状态
		public int    alerttime     = 0;          //前台查询超过多大的上机时间要提示读者
		public int    predaymaxtime = 0;      //每日累计上机时间
		public int    maxtime       = 0;              //每次上机最大时间
		public int    intervaltime  = 0;           //上机间隔时间
		public int    isnopaycando  = 0;           //是否允许欠款时开通上机
		public int    isautochange  = 0;           //上机超时是否自动变为免费上机
		public int    isautoAccount = 0;         //是否自动在线记账
		/**
		 * Defaults to 1, so prepayment control stays on when the library has no config row.
		 */
		public int    iscontrolByprepay = 1;     //是否根据预付款控制上机
		/**
		 * Parsed by isDateInDateContent as ';'-separated entries, each a single yyyy-MM-dd day or
		 * a yyyy-MM-dd~yyyy-MM-dd range.
		 */
		public String dateContent   = "";           //免费上机的日期
		public int    predaytimes   = 0;             //每天最大上机次数，0表示无限制
		/**
		 * When 1, remaining-time figures subtract the minutes already used inside the current
		 * maxtime block of today's finished sessions.
		 */
		public int    iscountpretime = 0;         //是否按上机累计时长进行控制时间

		public ReadingConfig (Connection con) {
			initConfig(con);
		}

		/**读取库中参数，为类的成员变量赋值
		 * @param con
		 */
		private void initConfig(Connection con) {
			Statement st = null;
			ResultSet rs = null;
			// Reads the outer class's user_lib rather than a parameter, which is why both
			// constructors set user_lib first.
			String sql = "select * from p_elereadingconf where libcode='" + user_lib + "'";
			try {
				st = con.createStatement();
				rs = st.executeQuery(sql);
				// Only the first row is read. Missing columns or rows leave the defaults set on
				// the field declarations.
				if (rs.next()) {
					this.libcode = getUtil.getString(rs,"libcode");
					this.isloginmachine = getUtil.getInt(rs,"isloginmachine");
					this.islogoutbymachine = getUtil.getInt(rs,"islogoutbymachine");
					this.beforetime = getUtil.getInt(rs,"beforetime");
					this.alerttime = getUtil.getInt(rs,"alerttime");
					this.predaymaxtime = getUtil.getInt(rs,"predaymaxtime");
					this.maxtime = getUtil.getInt(rs,"maxtime");
					this.intervaltime = getUtil.getInt(rs,"intervaltime");
					this.isnopaycando = getUtil.getInt(rs,"isnopaycando");
					this.isautochange = getUtil.getInt(rs,"isautochange");
					this.isautoAccount = getUtil.getInt(rs,"isautoaccount");
					this.iscontrolByprepay = getUtil.getInt(rs,"iscontrolbyprepay");
					this.dateContent = getUtil.getString(rs,"datecontent");
					this.predaytimes = getUtil.getInt(rs,"predaytimes");
					this.iscountpretime = getUtil.getInt(rs,"iscountpretime");
				}
			}
			catch (SQLException sqle) {
				System.out.println("The method of initRule for class EleReadingUtil.ReadingRule Throws SQLException:" +
						sqle.toString());
			}
			finally{
				try{
					if(st!=null){st.close();}
				}catch(SQLException sqle){
				}
			}
		}

		/**
		 * 转换成xml形式
		 * @return xml String
		 */
		public String toXMLString() {
			// wrapReturn appends this XML to every response, so adding a config field here makes
			// it visible to every client. The element order differs from the field order.
			StringBuffer sb = new StringBuffer();

			sb.append("<READINGCONFIG>").append("<LIBCODE>").append(this.libcode).append("</LIBCODE>").
					append("<ISLOGINMACHINE>").append(this.isloginmachine).append(
					"</ISLOGINMACHINE>").
					append("<ISLOGOUTBYMACHINE>").append(this.islogoutbymachine).append(
					"</ISLOGOUTBYMACHINE>").
					append("<BEFORETIME>").append(this.beforetime).append("</BEFORETIME>").
					append("<MAXTIME>").append(this.maxtime).append("</MAXTIME>").
					append("<INTERVALTIME>").append(this.intervaltime).append(
					"</INTERVALTIME>").
					append("<ISNOPAYCANDO>").append(this.isnopaycando).append(
					"</ISNOPAYCANDO>").
					append("<ISAUTOCHANGE>").append(this.isautochange).append(
					"</ISAUTOCHANGE>").
					append("<ISAUTOACCOUNT>").append(this.isautoAccount).append(
					"</ISAUTOACCOUNT>").
					append("<PREDAYMAXTIME>").append(this.predaymaxtime).append(
					"</PREDAYMAXTIME>").
					append("<ISCONTROLBYPREPAY>").append(this.iscontrolByprepay).append(
					"</ISCONTROLBYPREPAY>").
					append("<DATECONTENT>").append(this.dateContent).append(
					"</DATECONTENT>").
					append("<PREDAYTIMES>").append(this.predaytimes).append(
					"</PREDAYTIMES>").
					append("<ISCOUNTPRETIME>").append(this.iscountpretime).append(
					"</ISCOUNTPRETIME>").
					append("<ALERTTIME>").append(this.alerttime).append(
					"</ALERTTIME>").
					append("</READINGCONFIG>");
			return sb.toString();
		}
	}

	/**
	 * 后台维护信息
	 */
	class MSG {
		/**
		 * Short code such as ER188 or RE136; wrapReturn searches MsgtoString output for
		 * "ER188:上机成功!" to detect a logon that has just succeeded.
		 */
		String code;
		String message;

		public MSG() {}

		public String toString() {
			// Yields one code/message pair; wrapMsg wraps each pair in a ROW element.
			return "<CODE>" + code + "</CODE>" + "<MESSAGE>" + message + "</MESSAGE>";
		}
	}

	/**
	 * Shared by every action on this instance and cleared only by resetvMsg; wrapMsg and
	 * MsgtoString read it without emptying it.
	 */
	Vector vMsg = new Vector();

	/**
	 * 后台维护信息
	 * @param code
	 * @param message
	 */
	void addMsg(String code, String message) {
		// Appends without checking for duplicates, so two checks that use the same code, such as
		// ER105, both appear.
		MSG msg = new MSG();;
		msg.code = code;
		msg.message = message;
		vMsg.add(msg);
	}

	/**
	 * Example: the messages ER188 and ER131 give
	 * <MESSAGE><ROW><CODE>ER188</CODE><MESSAGE>…</MESSAGE></ROW><ROW>…</ROW></MESSAGE>; an empty
	 * list gives <MESSAGE></MESSAGE>.
	 */
	private String wrapMsg() {
		String sRet = "<MESSAGE>";
		for (int loop = 0; loop < vMsg.size(); loop++) {
			MSG msg = (MSG) vMsg.get(loop);
			sRet += "<ROW>" + msg.toString() + "</ROW>";
		}
		sRet += "</MESSAGE>";
		return sRet;
	}

	/**
	 * Produces one "code:message" line per entry. wrapReturn scans this text, so changing the
	 * ER188 text or its format changes how wrapReturn behaves.
	 */
	public String MsgtoString() {
		String sRet = "";
		for (int loop = 0; loop < vMsg.size(); loop++) {
			MSG msg = (MSG) vMsg.get(loop);
			sRet += msg.code + ":" + msg.message + "\n";
		}
		return sRet;
	}

	/**
	 *清除message数据
	 *
	 */
	public void resetvMsg(){
		 // Replaces the list rather than clearing it, so code holding the old Vector keeps the old
		 // messages.
		 vMsg = new Vector();
	}

	/**
	 * The order matters: user_lib is set before ReadingConfig is built because initConfig reads
	 * that field. The rule is loaded with the same connection.
	 */
	public EleReadingUtil(Connection con, String user_lib_tmp, String user_loginid_tmp,
	                      String rule_no_tmp) {
		this.user_lib = user_lib_tmp;
		this.user_loginid = user_loginid_tmp;
		this.selReadingRule = new ReadingRule(con, rule_no_tmp);
		this.readingconfig = new ReadingConfig(con); //读取配置信息
	}

	/**
	 * Skips the config query by reusing a ReadingConfig. The rule is still loaded from the
	 * database, and the shared config keeps the library it was built for.
	 */
	public EleReadingUtil(Connection con, String user_lib_tmp, String user_loginid_tmp,
	                      ReadingConfig rdconfig,String rule_no_tmp) {
		this.user_lib = user_lib_tmp;
		this.user_loginid = user_loginid_tmp;
		this.selReadingRule = new ReadingRule(con, rule_no_tmp);
		this.readingconfig = rdconfig; //传入配置信息类,不再读取
	}

	/**
	 *取规则类
	 * @param con
	 * @return ReadingRule
	 */
	public ReadingRule getSelReadingRule(Connection con) {
		// Returns the rule loaded at construction without running another query.
		return this.selReadingRule;
	}

	/**
	 * 取配置类
	 * @param con
	 * @return ReadingConfig
	 */
	public ReadingConfig getReadingConfig(Connection con) {
		return this.readingconfig;
	}

	/**
	 * 前台上机使用
	 * @param us
	 * @param con
	 * @param rdid
	 * @return String(xml)
	 */
	public String logOn(UserSession us,Connection con,String rdid){
		String sFocus = "rdid";
		if (isCanLogon(con, rdid)) {
			if (readingconfig.isloginmachine == 1) {
				sFocus = "machine";
				addMsg("ER137", "请登记机器号!");
			} else {
				boolean isFinish = this.doLogon(con, rdid);
				if (isFinish) {
					addMsg("ER188", "上机成功!");
					try {
						// The operation log is written only after a successful insert; a log
						// failure is printed and does not undo the session.
						us.log(con, "40d01", "", rdid, "", this.selReadingRule.ruleno);
					} catch (SQLException sqle) {
						System.out.println("The method of logOn for class EleReadingUtil Throws SQLException:" + sqle.toString());
					}
				} else {
					addMsg("ER189", "上机失败!");
				}

			}
			return wrapReturn(con, 1, sFocus, rdid, us.getSessionXML() +
			                  "<CAOZUO>logon</CAOZUO>");
		} else {
			addMsg("ER088", "拒绝上机!");
			return wrapReturn(con, -1, sFocus, rdid, us.getSessionXML() +
			                  "<CAOZUO>logon</CAOZUO>");
		}
	}

	/**
	 * 上机函数，ip有值时作为机器号登记
	 * @param us
	 * @param con
	 * @param rdid
	 * @param ip
	 * @return String(xml)
	 */
	public String logOn(UserSession us,Connection con,String rdid,String ip){
		String sFocus = "rdid";
		if(isCanLogon(con,rdid)){
			boolean isFinish = false;
			if(ip!=null&&!ip.trim().equals("")){
				isFinish = this.doLogon(con, rdid, ip);
			}else{
				isFinish = this.doLogon(con, rdid);
			}
			if (isFinish) {
				addMsg("ER188","上机成功!");
				try{
					us.log(con,"40d01","",rdid,"",this.selReadingRule.ruleno);
				}catch(SQLException sqle){
					System.out.println("The method of logOn for class EleReadingUtil Throws SQLException:"+sqle.toString());
				}
			}else {
				addMsg("ER189","上机失败!");
			}
			return wrapReturn(con,1,sFocus,rdid,us.getSessionXML()+"<CAOZUO>logon</CAOZUO>");
		} else {
			addMsg("ER088","拒绝上机!");
			return wrapReturn(con,-1,sFocus,rdid,us.getSessionXML()+"<CAOZUO>logon</CAOZUO>");
		}
	}

	/**
	 * 执行上机操作
	 * @param con
	 * @param rdid
	 * @return boolean
	 */
	private boolean doLogon(Connection con , String rdid) {
		String rule_no_tmp = this.selReadingRule.ruleno;
		String sql = "insert into P_elereading (rdid,libcode,startdate,regman,ruleno,states) " +
		             "values('" +
		             rdid + "','" + this.user_lib + "',sysdate,'" + this.user_loginid + "','" +
		             rule_no_tmp + "',0)";
		String res = "";
		try {
			res = DbUtil.sqlDML(con, sql);
			// The reader's elereadingnocontrol flag goes back to 0 on every logon, which switches
			// the interval check in isCanLogon back on. This update's result is not checked, and
			// it is skipped if the insert threw.
			DbUtil.sqlDML(con, "update reader set elereadingnocontrol=0 where rdid='" + rdid + "'");
		}
		catch (SQLException sqle) {
			System.out.println(
			    "The method of doLogon for class EleReadingManager Throws SQLException:" +
			    sqle.toString());
		}
		// An exception leaves res as "", so a failed insert returns false rather than throwing.
		if (res != null && res.equals("1")) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * 执行上机操作（含机器号）
	 * @param con
	 * @param rdid
	 * @param machineNo
	 * @return boolean
	 */
	private boolean doLogon(Connection con,String rdid,String machineNo){
		String rule_no_tmp = this.selReadingRule.ruleno;
		String sql = "insert into P_elereading (rdid,libcode,machineno,startdate,regman,ruleno,states) " +
								 "values('"+rdid+"','"+this.user_lib+"','"+machineNo+"',sysdate,'"+this.user_loginid+"','"+rule_no_tmp+"',0)";
		String res = "";
		try{
			res = DbUtil.sqlDML(con,sql);
			DbUtil.sqlDML(con, "update reader set elereadingnocontrol=0 where rdid='" + rdid + "'");
		}catch(SQLException sqle){
			System.out.println("The method of doLogon for class EleReadingManager Throws SQLException:"+sqle.toString());
		}
		if((res!=null)&&(res.equals("1")))
		{
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Library code "999" may use any machine; any other library may use its own machines or those
	 * registered under "999". The lookup result is split on "[[" and each piece is trimmed and
	 * compared with the machine number.
	 */
	private boolean compare_no(Connection con ,String machineNo)
	{
		String sqlstr = "";
		String libcode = user_lib;
		if(libcode.equals("999"))
		{
			sqlstr = "select machineno from p_machine where machineno='"+machineNo+"'";
		}
		else
		{
			sqlstr = "select machineno from p_machine where machineno='"+machineNo+"' and (libcode='"+libcode+"'or libcode='999')";
		}
		String xmlstr = "";
		try
		{
			xmlstr = DbUtil.sqlSELECT(con,sqlstr);
		}
		catch(SQLException sqle)
		{
			System.out.println("The method of doLogon for class EleReadingManager Throws SQLException:" + sqle.toString());
		}
		// If the query threw, xmlstr stays "" and the split yields one empty piece, so only a
		// blank machine number could match.
		String[] str = xmlstr.split("\\[\\[");
		for(int i = 0 ; i<str.length ;i++)
		{
			if(str[i].trim().equals(machineNo.trim()))
			return true;
		}

		return false;
	}

	/**
	 * 上机操作(含机器号,校检读者是否能上机)
	 * @param us
	 * @param con
	 * @param rdid
	 * @param machineNo
	 * @return String wrapReturn返回的信息
	 */
	public String logMachine(UserSession us,Connection con,String rdid,String machineNo){
		if(!isCanLogon(con,rdid)){
			String sFocus = "rdid";
			addMsg("ER088","拒绝上机!");
			return wrapReturn(con,-1,sFocus,rdid,us.getSessionXML()+"<CAOZUO>logon</CAOZUO><MACHINENO>"+machineNo+"</MACHINENO>");
		}
		String sFocus = "rdid";
		String tmpMsg = "该读者正在上机中，下机后才能再登记！";
		// Repeats the in-session test that isCanLogon already made through getLoginReaderRuleno
		// with the same filter. It catches a session opened between the two queries.
		String rowid = this.getLoginReaderRowid(con,rdid);//判断是否有该读者正在上机，rowid有值读者正在上机状态
		if(rowid.equals(""))
		{
			 // Reached only when the reader is free. tmpMsg switches to the machine-occupied text
			 // so the message matches whichever row was found.
			 rowid = this.getLoginMachineRowid(con,machineNo);
			 tmpMsg = "该机器已经被其他读者上机，下机后才能再登记！请上其他机器！";
		}
			if(rowid.equals(""))	{
				boolean isinno = compare_no(con,machineNo);//判断是否存在此机器号
				if(isinno)
				{
					boolean isSucceed = doLogon(con,rdid,machineNo);
					if(isSucceed)
					{
						addMsg("RE134","机器登记成功!");
						try{
							us.log(con,"40d01","",rdid,machineNo,this.selReadingRule.ruleno);
						}catch(SQLException sqle){
							System.out.println("The method of logOn for class EleReadingUtil Throws SQLException:"+sqle.toString());
						}

					}else{
						sFocus = "machine";
						addMsg("RE143","机器登记失败!");
					}
				} else
				{
					sFocus = "machine";

					addMsg("RE144", "登记的机器号" +machineNo +"有误！请重新上机");
				}
				return wrapReturn(con, 1, sFocus, rdid,
            us.getSessionXML() +  "<CAOZUO>logon</CAOZUO>");

			} else
			{
			addMsg("ER132",tmpMsg);
			// Focus is chosen by comparing message text, so the text assigned at the
			// machine-occupied step must stay identical to this literal.
			if(tmpMsg.equals("该机器已经被其他读者上机，下机后才能再登记！请上其他机器！"))sFocus = "machine";
			return wrapReturn(con,0,sFocus,rdid,us.getSessionXML()+"<CAOZUO>logon</CAOZUO>");
		}
	}

	/**
	 * 读取当前读者是否可以上机
	 * @param con
	 * @param rdbarno
	 * @return
	 */
	private boolean isCanLogon(Connection con, String rdbarno) {
		String UserLib = this.user_lib;
		// rdcfstate 1 means valid; values 2 to 5 are shown through index fcstate - 1, so state 4
		// is shown with the fourth label, at index 3.
		String[] strState = {
		    "有效", "验证", "丢失", "暂停", "注销"};
		boolean ret = true;
		ResultSet res = null;
		Statement s = null;
		try {
			s = con.createStatement();
			String rdlib = "";
			Date today = new Date();
			int loanednum = 0; //总已借数
			int maxloannum = 0; //本馆最大可借数
			int maxlibloannum = 0; //跨馆总最大可借数
			int libloanednum = 0; //跨馆已借数
			String rdtype = "";
			String rdlibtype = "";
			int rdglobal = 0;
			String sprule = "";

			String sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate , a.rdlib," +
					 "a.rdtype,a.rdglobal,rdlibtype,sprule  " +
					 " FROM reader a where a.rdid ='" +
					 rdbarno+"'";
			res = s.executeQuery(sql);

			if (res.next()) {
				rdlib = getUtil.getString(res,"rdlib");
				int fcstate = getUtil.getInt(res,"rdcfstate");

				// Every later check still runs after this one fails, because ret is only set to
				// false here.
				if (fcstate != 1) { //1为有效
					addMsg("ER102", "当前读者证处于状态： [" + strState[fcstate - 1] + "]");
					ret = false;
				}

				// getDate returns only the date part, so a card that starts today is not yet after
				// today and passes.
				Date d1 = res.getDate("rdstartdate");
				if (d1.after(today)) {
					addMsg("ER103", "读者证尚未进入使用有效期范围!");
					ret = false;
				}

				Date d2 = res.getDate("rdenddate");
				if (d2.before(today)) {
					addMsg("ER104", "读者证已经过期!");
					ret = false;
				}

				rdtype = getUtil.getString(res,"rdtype");
				rdlibtype = getUtil.getString(res,"rdlibtype");
				rdglobal = getUtil.getInt(res,"rdglobal");
				sprule = getUtil.getString(res,"sprule");

				// 读者欠费金额
				double money = this.getReaderMoney(con, rdbarno);

				//检测是否有过期图书
				int overs = this.hasOverdate(con, rdbarno);
				//预付款自动记账时不检测过期图书
				String ispreautoaccount = DbUtil.sqlSELECT(con,"select ISPREAUTOACCOUNT from p_elereadingconf where libcode='"+user_lib+"'");
				// The overdue-book check applies only when ISPREAUTOACCOUNT is "0". If the reader
				// type allows borrowing with overdue items, ER110 is only a warning; otherwise
				// ER108 rejects. hasOverdate returns -1 on error, which skips the check.
				if (overs > 0&&ispreautoaccount.equals("0")) {
					if(getOverdateBorrow(con,rdbarno)==1){
						addMsg("ER110", "读者有["+overs+"]册图书过期!");
					}else{
						addMsg("ER108", "读者有["+overs+"]册普通借阅图书过期，请先还回!");
						ret = false;
					}
				}

				double maxduty = 0;

				// Readers of this library are checked against their rdtype. Readers from other
				// libraries must have rdglobal set and are checked against their rdlibtype. Both
				// paths then require the type to be listed in the rule's rdtypestr.
				if (rdlib.equals(UserLib)) { //以下为本馆用户判断开始
					if (!this.isTypeUsable(con, rdtype)) {
						addMsg("ER105", "未开通或者该类型读者暂停阅览!");
						ret = false;
					}else if(!isRdtypeCanLog(con,rdtype)){
						addMsg("ER105", "该本馆读者的读者类型(" + rdtype +")没有开通规则(" + this.selReadingRule.ruleno + "|" + this.selReadingRule.rulename + ")的电子阅览服务!");
						ret = false;
					}
				} else { //以下为外馆用户判断开始
					if (rdglobal == 0) {
						addMsg("ER111", "该读者未开通馆际功能!");
						ret = false;
					} else if (!this.isLibTypeUsable(con, rdlibtype)) {
						addMsg("ER112", "未开通或者该类型读者暂停馆际功能!");
						ret = false;
					}else if(!isRdtypeCanLog(con,rdlibtype)){
						addMsg("ER105", "该馆际读者的馆际读者类型(" + rdlibtype +")没有开通规则(" + this.selReadingRule.ruleno + "|" + this.selReadingRule.rulename + ")的电子阅览服务!");
						ret = false;
					}
				}

				// Debt is limited only when isnopaycando is 0. Example: money -12.5 with maxduty
				// 10 rejects with ER113; with maxduty 20 it only adds ER115. A missing type row
				// gives maxduty 0, so any debt rejects.
				if (this.readingconfig.isnopaycando == 0 &&money < 0) {
					if(rdlib.equals(UserLib)){ //本馆读者
						maxduty = this.getMaxduty(con , rdbarno);
						if (-money > maxduty) {
							addMsg("ER113",
							       "读者欠款额为: " + (-money) +
							       "超过本馆欠款可借限额: " + maxduty + "! 不能上机，请先交付!");
							ret = false;
						} else if(money<0) {
							addMsg("ER115", "读者欠款额为: " + (-money) + "!");
						}
					}else{ //外馆读者
						maxduty = this.getLibMaxduty (con , rdbarno);
						if (-money > maxduty) {
							addMsg("ER113",
							       "读者欠款额为: " + (-money) +
							       "超过馆际欠款可借限额: " + maxduty + "! 不能上机，请先交付!");
							ret = false;
						} else if(money<0) {
							addMsg("ER115", "读者欠款额为: " + (-money) + "!");
						}
					}

				}

//        检测距离上次上机是否超过上机间隔时间，配置参数为0时不检测
				if((this.selReadingRule.intervaltime!=0||this.readingconfig.intervaltime!=0)&&this.getReaderElereadingControl(con, rdbarno)!=1){
					int tmpmaxtime = this.selReadingRule.maxtime;
					if (tmpmaxtime == 0) {
						tmpmaxtime = this.readingconfig.maxtime;
					}
					int costtime = this.getReaderTodayCosttime(con, rdbarno);

					// The wait applies only at a block boundary. With maxtime 60, today's 120
					// finished minutes (120 % 60 == 0) enforce it, while 90 minutes skip it; no
					// maxtime or no minutes today also enforce it.
					if(tmpmaxtime == 0||costtime==0||costtime%tmpmaxtime==0){
						int interTime = 0;
						if(this.selReadingRule.intervaltime!=0){
							interTime = this.selReadingRule.intervaltime;
						}else{
							interTime = this.readingconfig.intervaltime;
						}
						// Takes the latest end time across all of the reader's sessions in any
						// library. Running this query on the same Statement closes the first
						// ResultSet, so every reader column must be read before this point.
						String getSql = "select   max(ENDDATE) from P_elereading where rdid='"+rdbarno+"'";
						res = s.executeQuery(getSql);
						Date endDate = new Date();
						String retval="";
						boolean flag = res.next();
						if(flag){
							retval  = res.getString(1);
							if((retval!=null)&&(!retval.equals(""))){
								SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

								try {
									// If parsing fails, endDate stays at the current time, so the
									// elapsed time is 0 and any positive interval rejects the
									// reader.
									endDate = sdf.parse(retval);
								} catch (ParseException e) {
									e.printStackTrace();
								}

								// Example: interval 30 and a last logout 10 minutes ago give
								// between = 10 and minu = 20 > 0, so ER189 rejects the reader. At
								// 30 minutes or more, minu is 0 or less and the reader passes.
								long between=(today.getTime()-endDate.getTime())/(60*1000);
								long minu = interTime-between;
								if(minu>0){
									addMsg("ER189", "该读者上机的间隔时间太短!");
									ret = false;
								}
							}
						}
					}
				}

//        检测是否有预付款，配置参数控制，如果当前时间属于免费时间段则不做处理
				if(!isDateInDateContent(new Date())&&this.readingconfig.iscontrolByprepay==1){
					double prepay = getPrepareFee(con,rdbarno);
					if(prepay<this.selReadingRule.fee){
						addMsg("ER190", "预付款不足!");
						ret = false;
					}
				}

//				判断读者是否处于上机中状态
				String tmpRuleno =this.getLoginReaderRuleno(con,rdbarno);
				if(!tmpRuleno.equals("")){
					addMsg("ER132","该读者正在上机中，下机后才能再登记，请在【"+tmpRuleno+"】下机!");
					ret = false;
				}

//        检测读者在该规则上每日上机次数是否超过配置参数，参数值为0时不做限制
				if (this.selReadingRule.predaytimes != 0 || this.readingconfig.predaytimes != 0) {
					int maxpredaytimes = 0;
					if (this.selReadingRule.predaytimes != 0) {
						maxpredaytimes = this.selReadingRule.predaytimes;
					} else {
						maxpredaytimes = this.readingconfig.predaytimes;
					}
					int times = this.getReaderTodaytimes(con,rdbarno);
					if (times >= maxpredaytimes) {
						addMsg("ER191", "该读者今天已经上机" + times + "次，达到或者超过每日最大上机次数" + maxpredaytimes + "。");
						ret = false;
					}
				}

//        检测读者每日累计上机时间是否超过限定，规则参数优先，未设置时取配置参数
				if (this.selReadingRule.predaymaxtime != 0 || this.readingconfig.predaymaxtime != 0) {
					int maxpredaymaxtime = 0;
					if (this.selReadingRule.predaymaxtime != 0) {
						maxpredaymaxtime = this.selReadingRule.predaymaxtime;
					} else {
						maxpredaymaxtime = this.readingconfig.predaymaxtime;
					}

					// Counts only finished sessions that ended today, so minutes in a session
					// still open do not count toward the daily total.
					int costtime = this.getReaderTodayCosttime(con,rdbarno);
					if (costtime >= maxpredaymaxtime) {
						addMsg("ER192", "该读者今天已经累计上机" + costtime + "分钟，达到或者超过每日最大上机时间限定" + maxpredaymaxtime + "分钟。");
						ret = false;
					}
				}

			} else {
				// An unknown reader is rejected with ER101 and no other check runs.
				addMsg("ER101", "[" + rdbarno + "]读者没有找到!");
				ret = false;
			}
		}
		catch (SQLException sqe) {
			// A database error becomes an ER114 message carrying the exception text, and the
			// reader is rejected.
			this.addMsg("ER114", sqe.toString());
			ret = false;
		}
		finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();

			} catch (Exception e) {}
		}
		return ret;
	}

	/**
	 * 获取读者本馆借书最大限额
	 * @param con
	 * @return double 本馆借书最大限额
	 */
	double getMaxduty(Connection con, String rdid){
		double maxduty = 0;
		Statement s = null;
		ResultSet res=null;
		String sql;
		try{
			s = con.createStatement();
			sql = "SELECT r.rdid , t.maxduty FROM reader r , p_rctype t  WHERE r.rdid = '" +
			      rdid + "' AND trim(r.rdtype) = trim(t.readertype)";
			res = s.executeQuery(sql);
			if(res.next()) {
				maxduty = getUtil.getDouble(res,"maxduty");
			}
		}
		catch(SQLException sqe) {
			System.out.println(sqe);
		}
		finally {
			try {
				if(res != null) res.close();
				if(s != null)s.close();
			}
			catch(Exception e) { }
		}
		return maxduty;
	}

	/**
	 * 获取读者外馆借书最大限额
	 * @param con
	 * @return double 外馆借书最大限额
	 */
	double getLibMaxduty(Connection con,String rdid)
	{
		 double maxduty = 0;
		 Statement s = null;
		 ResultSet res = null;
		 String sql;
		 try{
		   s = con.createStatement();
		   sql = "SELECT r.rdid , t.maxduty FROM reader r , p_rctype t  WHERE r.rdid = '" + rdid + "' AND trim(r.rdlibtype) = trim(t.readertype)";
		   res = s.executeQuery(sql);

		   if(res.next()) {
			 maxduty = getUtil.getDouble(res,"maxduty");
		   }


		 }
		 catch(SQLException e) { }
		 finally {
			try {
				if(res!=null)res.close();
				if(s!=null)s.close();
			}
			catch(Exception e) {}
		 }
		 return maxduty;
	}

	 /**
	  * 读者类型是否允许有过期图书时借阅，1为允许
	  */
	private int getOverdateBorrow(Connection con,String rdbarno){
		String                sql = "",sret="0";
		int iRet = 0;
		sql = "SELECT overdateborrow from reader r, p_rctype t  WHERE r.rdtype = t.readertype AND r.rdid = '" + rdbarno + "'";
		try {
			sret = DbUtil.sqlSELECT(con, sql);

		}catch (SQLException e) {
			e.printStackTrace();
		}
		if(sret.equals("1"))iRet =1;
		return iRet;
	}

	 /**
	  *  根据读者id获取该读者上机中记录的规则编号
	  * 没有则返回空串
	  */
	private String getLoginReaderRuleno(Connection con,String rdid_tmp){
		String sql  = "select ruleno from p_elereading where rdid='"+rdid_tmp+"' and STATES=0 and libcode='"+this.user_lib+"'";
		String res = "";
		try{
			res = DbUtil.sqlSELECT(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method of getLoginReaderRowid for calss EleReadingUtil throws SQLException:"+sqle.toString());
		}
		if(res==null||res.indexOf("-1")!=-1){
			res = "";
		}
		return res;
	}

	 /**
	  *  根据读者id获知该读者是否处于上机中状态
	  * 没有则返回空串
	  */
	private String getLoginReaderRowid(Connection con,String rdid_tmp){
		String sql  = "select rowid from p_elereading where rdid='"+rdid_tmp+"' and STATES=0 and libcode='"+this.user_lib+"'";
		String res = "";
		try{
			res = DbUtil.sqlSELECT(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method of getLoginReaderRowid for calss EleReadingUtil throws SQLException:"+sqle.toString());
		}
		if(res==null||res.indexOf("-1")!=-1){
			res = "";
		}
		return res;
	}

	/**
	 * 根据机器号获知该机器上是否有人
	 * @param con
	 * @param machineNo
	 * @return String
	 */
	private String getLoginMachineRowid(Connection con,String machineNo){
		String sql = "select rowid from p_elereading where machineno='"+machineNo+"' and STATES=0 and libcode='"+this.user_lib+"'";
		String res = "";
		try{
			res = DbUtil.sqlSELECT(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method of getLoginReaderRowid for calss EleReadingUtil throws SQLException:"+sqle.toString());
		}
		if(res==null||res.indexOf("-1")!=-1){
			res = "";
		}
		return res;
	}

	/**
	 * 检测馆际读者类型是否可以开通电子阅览
	 * @param con
	 * @param libtype
	 * @return boolean 是否可以开通电子阅览
	 */
	private boolean isLibTypeUsable(Connection con , String libtype) {
		int num = 0;
		String sql;
		Statement s = null;
		ResultSet res = null;
		try {
			s = con.createStatement();
			sql = "SELECT libsign FROM p_rctype where readertype ='" +
			      libtype + "'";
			res = s.executeQuery(sql);
			if (res.next()) {
				num = getUtil.getInt(res,"libsign");
			}
		}
		catch (SQLException sqe) {
			num = -1;
				System.out.println("isLibTypeUsable处:"+sqe.toString());
		}
		finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			}
			catch (Exception e) {
			}
		}
		if (num == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 检测本馆读者类型是否可以开通电子阅览
	 * @param con
	 * @param rdtype
	 * @return boolean 是否可以开通电子阅览
	 */
	private boolean isTypeUsable(Connection con, String rdtype) {
		int num = 0;
		Statement s = null;
		ResultSet res = null;
		String sql;
		try {
			s = con.createStatement();
			sql = "SELECT sign FROM p_rctype where readertype ='" + rdtype +
			      "'";
			res = s.executeQuery(sql);
			if(res.next()) {
				num = getUtil.getInt(res,"sign");
			}
		}
		catch (SQLException sqe) {
			num = -1;
		}
		finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			}
			catch (Exception e) {
			}
		}
		if (num == 1) {
			return true;
		}
		return false;
	}

	/**
	 * 计算读者过期未还图书数
	 * @param con
	 * @param rdbarno
	 * @return int 过期册数，出错时为-1
	 */
	private int hasOverdate(Connection con, String rdbarno) {
		int num = 0;
		Statement s = null;
		ResultSet res = null;
		String sql;
		try {
			s = con.createStatement();
			sql = "SELECT count(barcode) num from loan_work where rdid = '" +
			      rdbarno + "'AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";
			res = s.executeQuery(sql);

			if (res.next()) {
				num = getUtil.getInt(res,"num");
			}
		}
		catch (SQLException sqe) {
			num = -1;
			System.out.println(sqe);
		}
		finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			}
			catch (Exception e) {
			}
		}
		return num;
	}

	/**
	 * 计算读者过期电子原文数
	 * @param con
	 * @param rdbarno
	 * @return int 过期数，出错时为-1
	 */
	private int hasOverdateSer(Connection con,String rdbarno){
		int num = 0;
		String                sql="";
		try{
//			判断读者是否有过期的电子原文
			sql  = "SELECT count(*) num from ser_loanwork where rdid = '"+rdbarno+"' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')";
			sql = DbUtil.sqlSELECT(con,sql);
			if((sql!=null)||(!sql.equals("-1")))
			{
				num= Integer.parseInt(sql);
			}
		}
		catch(Exception sqe){
			num = -1;
			System.out.println(sqe);
		}
		return num;
	}

	/**
	 * 计算读者欠费金额（欠费为负数）
	 * @param con
	 * @param rdbarno
	 * @return double
	 */
	private double getReaderMoney(Connection con, String rdbarno) {
		double money = 0;
		Statement s = null;
		ResultSet res = null;
		String sql;
		try {
			s = con.createStatement();
			sql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '" + rdbarno + "'";
			res = s.executeQuery(sql);
			if(res.next()) {
				money = getUtil.getDouble(res,"money");
			}
		}
		catch (SQLException sqe) {
			System.out.println(sqe.toString());
		}
		finally {
			try {
				if (res != null)
					res.close();
				if (s != null)
					s.close();
			}
			catch (Exception e) {
			}
		}
		return money;
	}

	/**
	 * 获取下机收费信息
	 * @param us
	 * @param con
	 * @param rdid
	 * @param machineno
	 * @param flag true时不足部分记账，false时不足部分缴纳现金
	 * @return String 收费信息xml
	 */
	public String getLogOutFee(UserSession us,Connection con,String rdid,String machineno,boolean flag){
		String sFocus = "rdid";
		int succeed = 1;
		String tmpMsg = "该读者["+rdid+"]未曾上机!";
		String sql = "select rowid,Rdid,machineno,startDate,sysdate,ruleno from P_elereading where rdid='"+rdid+"' and libcode='"+this.user_lib+"' and States=0";
		if((rdid==null)||(rdid.equals(""))){
			sFocus = "machine";
			tmpMsg = "机器["+machineno+"]不曾有人上!";
			// The machine path also replaces rdid and machineno with the values stored on the
			// session row found.
			sql = "select rowid,rdid,machineno,startdate,sysdate,ruleno from P_elereading where machineNo='"+machineno+"' and libcode='"+this.user_lib+"' and States=0";
		}

		String rowid = "";
		String ruleno_tmp = "";
		String ispreautoaccount = "0";
		Timestamp startdate = null;
		Timestamp sysdate = null;
		Statement st = null;
		ResultSet res = null;
		try{
			// Reads the setting for the session user's library (us.getLibcode()), not for
			// user_lib.
			ispreautoaccount = DbUtil.sqlSELECT(con,"select ISPREAUTOACCOUNT from p_elereadingconf where libcode='"+us.getLibcode()+"'");
			st = con.createStatement();
			res = st.executeQuery(sql);
			// If several open rows match, the values from the last row read win.
			while (res.next()) {
				rowid = getUtil.getString(res,"rowid");
				rdid = getUtil.getString(res,"rdid");
				machineno = getUtil.getString(res,"machineno");
				startdate = res.getTimestamp(4);
				sysdate = res.getTimestamp(5);
				ruleno_tmp = getUtil.getString(res,"ruleno");
			}
			// In cash mode a session opened under another rule must be closed there, so this
			// returns ER132 early; the finally block still closes the Statement.
			if(!flag&&!ruleno_tmp.equals("")&&!ruleno_tmp.equals(this.selReadingRule.ruleno)){
				addMsg("ER132","该读者正在上机中，请在该读者上机处【"+ruleno_tmp+"】下机!");
				return wrapReturn(con,0,sFocus,rdid,us.getSessionXML()+"<CAOZUO>logout</CAOZUO>");
			}
		}catch(SQLException sqle){
			System.out.println("The methord getLogOutFee for class EleReadingUtil throws SQLException:" + sqle);
		}finally{
			try{
				if(st!=null) st.close();
			}catch(SQLException se){
				System.out.println("(close statement)The methord getLogOutFee for class EleReadingUtil throws SQLException:" + se);
			}
		}
		double prepareFee = 0;
		double logfee     = 0;
		StringBuffer sb	= new StringBuffer();
		if(startdate==null){
			addMsg("ER121",tmpMsg);
			succeed = 0;
		}else{
			ReadingRule tmpReaderRule = new ReadingRule(con,ruleno_tmp);
			// costMin is the full elapsed time including free minutes, while getLogFee bills only
			// the minutes left after notCostMin is subtracted; the message shows both figures.
			int costMin = (int) ((sysdate.getTime() - startdate.getTime()) / 1000 / 60);
			int notCostMin = this.getNotCostMin(startdate,sysdate);
			logfee = this.getLogFee(con,startdate,sysdate,tmpReaderRule);
			// Rounds to cents: 3.3333 becomes 333.33, rounds to 333, and gives 3.33.
			logfee = Math.round(logfee * 100) / 100.0;
			succeed = 1;
			// A free session in cash mode is settled at once through doLogOut with isCSEleReading
			// false and type 1, so no confirmation is shown.
			if(!flag&&logfee==0) {
				return doLogOut(us, con, rowid, logfee, rdid, sFocus,
                       machineno, flag,1);
			}
			String msgNotCostMin = "";
			if(notCostMin>0){
				msgNotCostMin = "其中免计费时间共计"+notCostMin+"分钟,";
			}
			String msg = "本次上机时间共计" + costMin + "分钟(" + startdate + "至" + sysdate +
			             "),"+msgNotCostMin+"需要缴纳上机费用" + logfee + "元!";
			addMsg("ERfin",msg);
			prepareFee = this.getPrepareFee(con, rdid); //预付款
			// A zero balance with prepay auto-accounting off means the whole fee is due, as cash
			// when flag is false or as an account charge when flag is true.
			if ((prepareFee == 0) && ispreautoaccount.equals("0")) {
				double payfee = (Math.round((logfee - prepareFee) * 100)) / 100.
				    ;
				if(!flag){
					msg = msg + "您没有预付款,需要缴纳现金" + payfee + "元!是否下机?";
				}else{
					msg = msg + "您没有预付款,需要记账" + payfee + "元!是否下机?";
				}
			}
			else if (logfee > prepareFee) {
				if (ispreautoaccount.equals("0")) {
					double payfee = (Math.round((logfee - prepareFee) * 100)) /
					    100.;
					if(!flag){
						msg = msg + "您的预付款还有" + prepareFee + "元,不足以支付本次上机费用,还需要缴纳现金" + payfee + "元!是否下机?";
					}else{
						msg = msg + "您的预付款还有" + prepareFee + "元,不足以支付本次上机费用,还需要记账" + payfee + "元!是否下机?";
					}
				} else {
					msg = msg + "您的预付款还有" + prepareFee + "元,不足以支付本次上机费用:" + logfee + "元,本此上机费用将不会从预付款扣除,会自动记账在该证下!";
					sb.append("<PREAUTO>1</PREAUTO>");
				}
			}
			else if (prepareFee >= logfee) {
				msg = msg + "您的预付款还有" + prepareFee + "元,需要扣除" + logfee + "元!是否下机?"
				;
			}
			sb.append("<LOGOUTFEE>").append("<SUCCEED>").append(succeed).append("</SUCCEED>").
			    append("<MESSAGE>").append(msg).append("</MESSAGE>").
			    append("<ROWID>").append(rowid).append("</ROWID>").
			    append("<RDID>").append(rdid).append("</RDID>").
			    append("<MACHINENO>").append(machineno).append("</MACHINENO>").
			    append("<STARTDATE>").append(startdate).append("</STARTDATE>").
			    append("<ENDDATE>").append(sysdate).append("</ENDDATE>").
			    append("<RULENO>").append(ruleno_tmp).append("</RULENO>").
			    append("<LOGFEE>").append(logfee).append("</LOGFEE>").
			    append("</LOGOUTFEE>");
		}
	// The wrapper's SUCCESS is 0 on every path that reaches here; clients read <SUCCEED> inside
	// LOGOUTFEE for the result.
	return  wrapReturn(con,0,sFocus,rdid,sb.toString()+us.getSessionXML()+"<CAOZUO>logout</CAOZUO>");
	}

	/**
	 * Closes every open session for one rule in the session user's library, settling each row in
	 * its own transaction so that one failure does not undo the others. When IS_LOGOUT_MINE is
	 * "1", only sessions registered by this operator are included. It returns a count summary as
	 * ER138.
	 */
	public String doAllLogOut(UserSession us,Connection con,String readingrule){
		String UserLib = us.getLibcode();
		String loginid = us.getLoginID();
		String sql = "select rdid,machineno,startdate,sysdate,rowid from p_elereading where libcode='"+UserLib+"' and ruleno='"+readingrule+"' and states=0";
		ReadingRule rdrule = new ReadingRule(con,readingrule);
		String retStr = "";
		String rdid = "";
		String fail_rdid = "";
		int rd_count = 0;
		int success = 0;
		int failure = 0;
		Statement st = null;
		ResultSet rt = null;
		try{
			String r = DbUtil.sqlSELECT(con,
					"select IS_LOGOUT_MINE from p_elereadingconf where libcode = '"+UserLib+"'");
			// The combined test reduces to the value being exactly "1".
			if(!("".equals(r))&&r!=null&&"1".equals(r)){
				sql += " and regman='"+loginid+"'";
			}
			st = con.createStatement();
			rt = st.executeQuery(sql);
			while(rt.next()){
				boolean logOut = true;
				boolean logMoney = true;
				double logfee=0.0;
				double prepay = 0.0;
				double get_prePay = 0.0;
				double get_logfee = 0.0;
				String paysign = "";
				String machineno="";
				Timestamp startdate = null;
				Timestamp sysdate = null;
				rd_count++;
				rdid = rt.getString("rdid");
				machineno = rt.getString("machineno");
				// A session without a machine gets a label text, and the update at this step
				// writes that label into machineno.
				if("".equals(machineno)||machineno==null){
					machineno = "未登记机器";
				}
				startdate = rt.getTimestamp("startdate");
				sysdate = rt.getTimestamp("sysdate");

				String rowid = rt.getString("rowid");
				logfee = this.getLogFee(con,startdate,sysdate,rdrule);
				// costtime is the Oracle date difference in days times 24*60; for example, 0.0625
				// days gives 90 minutes.
				sql = "update P_elereading set costtime=(sysdate-startdate)*24*60,enddate=sysdate, machineno='"+machineno+"', States=1,FEE="+logfee+" where rowid='"+rowid+"'";
				if(logfee>0){

					try{
						// A non-numeric balance counts as 0. An SQLException here, or anywhere in
						// the loop, jumps to the outer catch and leaves the remaining rows open.
						prepay = Double.parseDouble(DbUtil.sqlSELECT(con,"select prepay from rdaccount where rdid='"+rdid+"'"));
					}catch(NumberFormatException e){
						prepay = 0.0;
					}
					String    prePay_sql, fee_sql = "", rdaccountsql, machine_sql;
					String paytype = "1";
					// Example, balance 10 and fee 3: the balance drops by 3, a 115 row records -3,
					// and a 117 row of 3 is marked paid with paytype 3.
					if((logfee <= prepay) && (prepay>0)){
//						logfee <= prepare，只减预付款，并记收费记录，现金为0，
						get_prePay = logfee;
						get_logfee = logfee;
						paysign="1";
						paytype = "3";

					}else if((logfee > prepay) && (prepay>0)){
//					  logfee > prepare, 预付款清零，剩余记欠款，产生预付款和欠款两个收费交易
						get_prePay = prepay;
						get_logfee = logfee - prepay;
						paysign = "0";
						paytype = "1";
						fee_sql = " insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,paysign,paytype,tranid) values ('"+rdid+"','117',"+get_prePay+",sysdate,'"+loginid+"','"+UserLib+"','"+machineno+"',1,'3',"+Common.getCirfinTranID()+")";

					}
//					预付款记录
					prePay_sql = " insert into cir_fin (RDID,FEETYPE,FEE,REGTIME,REGMAN,REGLIB,PAYSIGN,FEEMEMO,TRANID) values('"+rdid+"','115',"+"-"+get_prePay+",sysdate,'"+loginid+"','"+UserLib+"',1,'',"+Common.getCirfinTranID()+")";
					rdaccountsql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+get_prePay+") where rdid='"+rdid+"'";
					// With no positive balance, only the full fee is recorded, as an unpaid 117
					// row; no prepayment statements are added.
					if(prepay<=0){
						prePay_sql = "";
						rdaccountsql = "";
						get_logfee = logfee;
						paysign="0";
						paytype = "1";
					}
//					上机费记录
					machine_sql = " insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,paysign,paytype,tranid) values ('"+rdid+"','117',"+get_logfee+",sysdate,'"+loginid+"','"+UserLib+"','"+machineno+"',"+paysign+",'"+paytype+"',"+Common.getCirfinTranID()+")";
					// The batch runs in this order: session update, balance update, prepayment
					// record, prepaid part, fee record. The statements are joined with "]]" for
					// batchDML.
					if(!"".equals(rdaccountsql)) {
						sql += "]]" + rdaccountsql;
					}
					if(!"".equals(prePay_sql)) {
						sql += "]]" + prePay_sql;
					}
					if(!"".equals(fee_sql)) {
						sql += "]]" + fee_sql;
					}
					sql += "]]" + machine_sql;
				}
				// The connection's auto-commit mode is saved, switched off for the batch, and
				// restored in finally, so callers keep their own mode.
				boolean isAutoSubmit = true;
				try{
					//获取对应数据库连接的自动commit方式
					isAutoSubmit = con.getAutoCommit();
					//取消自动commit
					con.setAutoCommit(false);
					String str = DbUtil.batchDML(con,sql);
					// Any "-1" in batchDML's result rolls back the whole row: the session stays
					// open and no money moves.
					if(str.indexOf("-1")!=-1){
						con.rollback();
						logOut = false;
						logMoney = false;
					}else{
						con.commit();
						logOut = true;
						logMoney = true;
					}
				} catch(Exception e){
					logMoney = false;
					con.rollback();
					System.out.println("The method of doAllLogOut for class EleReadingUtil Throws SQLException:" + sql.toString());
				} finally {
					try{
						con.setAutoCommit(isAutoSubmit);
					}
					catch(Exception e){}
				}
				// The logs are written after the commit; the "30218" entry records the prepaid
				// amount and the fee.
				if(logOut&&logMoney){
					success++;
					us.log(con, "40d02", 3, rdid,machineno , logfee + "");
					us.log(con, "30218", "", rdid, "下机成功，预付款：" + get_prePay,
					       logfee + "");
				} else{
					failure++;
					us.log(con, "40d02", 3, rdid,machineno , logfee + "收费失败");
					fail_rdid += "读者["+rdid+"]下机失败，上机费"+logfee+"，";
				}
			}
		}catch(SQLException sqle){
			System.out.println("The method of doAllLogOut for class EleReadingUtil Throws SQLException:" + sql.toString());
		}
		// Zero rows yields the all-success text with a count of 0. If the loop stopped on an
		// exception without a counted failure, neither branch matches and an empty message is
		// added.
		if(rd_count==success && failure==0){
			retStr = "全部共"+rd_count+"个读者下机，全部下机成功！";
		}else if(failure>0){
			retStr = "全部共"+rd_count+"个读者下机，成功"+success+"个，失败"+failure+"个，"+fail_rdid+"失败的没扣预付款，也没记欠账，请您查询日志再进行下机操作！";
		}
		addMsg("ER138",retStr);
		return wrapReturn(con,1,"rdid","",us.getSessionXML());
	}


	/**
	 * 执行下机操作
	 * @param us
	 * @param con  数据库连接
	 * @param rowid P_elereading表的rowid
	 * @param logfee 上机费
	 * @param rdid 读者id
	 * @param sFocus 聚焦对象
	 * @param machineno 机器号
	 * @param isCSEleReading 是否按预付款扣除部分和不足部分分别记收费记录
	 * @param type 下机类型，写入日志
	 * @return String (xml/String)
	 */
	public String doLogOut(UserSession us,Connection con,String rowid,double logfee,String rdid,String sFocus,String machineno,boolean isCSEleReading,int type){
		boolean returnVal = false;
		String sql = "update P_elereading set costtime=(sysdate-startdate)*24*60,enddate=sysdate,States=1,FEE="+logfee+" where rowid='"+rowid+"' and libcode='"+this.user_lib+"'";
		String checkSql = "select States from P_elereading where rowid='"+rowid+"' and libcode='"+this.user_lib+"'";
		String retState = "";
		boolean checked = false;
		try{
			// If this lookup fails, retState stays "", which is not "0", so the session is treated
			// as already closed and nothing is written.
			retState = DbUtil.sqlSELECT(con,checkSql);
		}catch(SQLException e){
			e.printStackTrace();
		}
		String isAutoAccount = getIsAutoAccount(con,this.user_lib);
		String isPreAutoAccount = getIsPreAutoAccount(con,this.user_lib);
		double prepay = 0.0;
		try{
			prepay = Double.parseDouble(DbUtil.sqlSELECT(con,"select prepay from rdaccount where rdid='"+rdid+"'"));
		}catch(NumberFormatException e){
			prepay = 0.0;
			e.printStackTrace();
		}catch(SQLException e){
			prepay = 0.0;
			e.printStackTrace();
		}
		String paySign = "1";
//        计算是在线记账还是离线记账
		if(isAutoAccount.equals("1") || (isPreAutoAccount.equals("1") && logfee > prepay)) paySign = "0";

		String feeSource = "现金";

		if(!retState.equals("0")){
			checked = true;
		}else{
          // A zero fee only closes the session row; no cir_fin row is written.
          if(logfee > 0){
            String paytype = "1";
    //        如果是自动扣除预付款则进行自动扣除
            if(logfee <= prepay && isPreAutoAccount.equals("1"))
            {
              try{
            	paytype = "3";
                String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+logfee+") where rdid='"+rdid+"'";
                sql += "]]" + presql;

                //插入预付款收费记录
                String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,paysign,tranid) values ('"+rdid+"','115',-"+logfee+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+machineno+"',1,"+Common.getCirfinTranID()+")";
                sql += "]]" + Csql;
              } catch (Exception e) {}
            }
            String csAccountSql = "";
            // When both auto modes are off, the amount deducted is the smaller of the balance and
            // the fee; for example, fee 5 and balance 3 deduct 3.
            if(!isAutoAccount.equals("1") && isPreAutoAccount.equals("0"))
            {
                //			不是记账机器则同时处理预付款，欠款等情况
                double preFee = getPrepareFee(con,rdid);
                double servicePrice = logfee;
                double downfee = 0.0;
                if (preFee >= servicePrice) {
                  downfee = servicePrice;
                } else {
                  downfee = preFee;
                }
                if (downfee > 0) {
                  sql = sql +
                      "]]update rdaccount set PREPAY=(nvl(PREPAY,0)-"+downfee+") where rdid='"+rdid+"'";
                  feeSource =  "预付款:" + downfee;
                  sql = sql + "]]insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign,tranid) values" +
                      " ('"+rdid+"','115',-"+downfee+",sysdate,'"+user_loginid+"','"+user_lib+"',1,"+Common.getCirfinTranID()+")";
                  // With isCSEleReading on, the fee is split into a paid row of 3 (type 3) and an
                  // unpaid row of 2 carrying a memo, and these rows replace the single fee row
                  // below.
                  if(isCSEleReading){
                    csAccountSql +=  "]]insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,paysign,paytype,tranid) values" +
                        " ('"+rdid+"','117',"+downfee+",sysdate,'"+user_loginid+"','"+user_lib+"','"+machineno+"',1,'3',"+Common.getCirfinTranID()+")";
                    if(logfee - downfee > 0){
                      csAccountSql +=  "]]insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,paysign,feememo,tranid) values" +
                          " ('"+rdid+"','117',"+(logfee - downfee)+",sysdate,'"+user_loginid+"','"+user_lib+"','"+machineno+"',0,'预付款不足已支付部分',"+Common.getCirfinTranID()+")";
                    }
                  }
                }
            }
            // When no split was built, because there was no balance, isCSEleReading was false or
            // an auto mode applied, one 117 row records the full fee with the paySign chosen
            // earlier.
            if(isCSEleReading&&!csAccountSql.equals("")){
              sql += csAccountSql;
            }else{
                sql += " ]] insert into cir_fin (RDID,FEETYPE,FEE,REGTIME,REGMAN,REGLIB,barcode,PAYSIGN,FEEMEMO,paytype,TRANID)";
                sql += " values('"+rdid+"','117',"+logfee+",sysdate,'"+user_loginid+"','"+user_lib+"','"+machineno+"',"+paySign+",'','"+paytype+"',"+Common.getCirfinTranID()+")";
            }
          }
		}
		if(checked){
			addMsg("ER199","读者已经在别处成功下机。无需下机！");
		}else{
			String res = "";
			boolean isAutoSubmit = true;
			try{
				isAutoSubmit = con.getAutoCommit();
				/** 取消自动commit */
				con.setAutoCommit(false);
				// A "-1" anywhere in the batch result rolls everything back and reports RE135;
				// otherwise the batch is committed and RE136 is added.
				res = DbUtil.batchDML(con,sql);
				if(res.indexOf("-1")!=-1){
					con.rollback();
					returnVal = false;
					addMsg("RE135","下机失败！");
					System.out.println("下机失败！"+ sql);
				}else{
					returnVal = true;
					/** 提交批量更新数据 */
					con.commit();
					addMsg("RE136","下机成功！");
					// 下机成功后写入读者操作日志
					us.log(con, "40d02", type, rdid,machineno , logfee + "");
					//连动记录收费日志
					if(logfee>0){
						if(!isAutoAccount.equals("1")){
							us.log(con, "30218", "", rdid, feeSource ,
							       logfee + "");
						}else{
							us.log(con, "30018", "", rdid, feeSource ,
							       logfee + "");
						}
					}
				}
			}catch(SQLException sqle){
				returnVal = false;
				System.out.println("The method of doLogOut for class EleReadingUtil Throws SQLException:" + sqle.toString());
			}finally{
				/*返回原先的数据库连接的自动commit方式*/
				try{
					con.setAutoCommit(isAutoSubmit);
				}catch(SQLException sqe){}
			}
		}
		// SUCCESS is 1 only after a commit. CURRENTFIN carries the fee in both cases.
		if(returnVal){
			return wrapReturn(con,1,sFocus,rdid,("<CURRENTFIN>"+logfee+"</CURRENTFIN>")+us.getSessionXML()+"<CAOZUO>logout</CAOZUO>");
		}else{
			return wrapReturn(con,0,sFocus,rdid,("<CURRENTFIN>"+logfee+"</CURRENTFIN>")+us.getSessionXML()+"<CAOZUO>logout</CAOZUO>");
		}

	}

	/**
	 * 执行下机操作，按读者id或机器号查找上机记录并计算上机费
	 * @param us
	 * @param con  数据库连接
	 * @param rdid 读者id
	 * @param sFocus 聚焦对象
	 * @param machineno 机器号
	 * @param type 下机类型，写入日志
	 * @return String (xml/String)
	 */
	public String doLogOut(UserSession us,Connection con,String rdid,String sFocus, String machineno, int type){
		String sql = "select rowid,Rdid,machineno,startDate,sysdate,ruleno from P_elereading where rdid='"+rdid+"' and libcode='"+this.user_lib+"' and States=0";
		String tmpMsg = "该读者["+rdid+"]未曾上机!";
//        	没有读者ID走手工输机器ID下机
		if((rdid==null)||(rdid.equals(""))){
			sFocus = "machine";
			tmpMsg = "机器["+machineno+"]不曾有人上!";
			sql = "select rowid,rdid,machineno,startdate,sysdate,ruleno from P_elereading where machineNo='"+machineno+"' and libcode='"+this.user_lib+"' and States=0";
		}
		String rowid = "";
		String ruleno_tmp = "";
		Timestamp startdate = null;
		Timestamp sysdate = null;
		Statement st = null;
		ResultSet res = null;
		try{
			st = con.createStatement();
			res = st.executeQuery(sql);
			// With several matching open rows, the last one read is the one settled.
			while (res.next()) {
				rowid = getUtil.getString(res,"rowid");
				rdid = getUtil.getString(res,"rdid");
				machineno = getUtil.getString(res,"machineno");
				startdate = res.getTimestamp(4);
				sysdate = res.getTimestamp(5);
				ruleno_tmp = getUtil.getString(res,"ruleno");
			}
		}catch(SQLException sqle){
			System.out.println("The methord doLogOut for class EleReadingUtil throws SQLException:" + sqle);
		}finally{
			try{
				if(st!=null) st.close();
			}catch(SQLException se){
				System.out.println("(close statement)The methord doLogOut for class EleReadingUtil throws SQLException:" + se);
			}
		}
		double logfee     = 0;
		if(startdate==null){
			addMsg("ER121",tmpMsg);
			return wrapReturn(con,0,sFocus,rdid,us.getSessionXML()+"<CAOZUO>logout</CAOZUO>");
		}else{
			ReadingRule tmpReaderRule = new ReadingRule(con,ruleno_tmp);
			logfee = this.getLogFee(con,startdate,sysdate,tmpReaderRule);
			logfee = Math.round(logfee * 100) / 100.0;
		}
//      	isCSEleReading 传 true
		return doLogOut(us,con,rowid,logfee,rdid,sFocus,machineno,true, type);
	}

	//计算上机累计费用
	public double getLogFee(Connection con, Timestamp startDate, Timestamp sysDate,ReadingRule readingRule) {
		if((startDate==null)||(sysDate==null)){
			return 0;
		}
		int costMin = 0; //上机时间(分钟)
		int notCostMin = 0;
		notCostMin = this.getNotCostMin(startDate,sysDate);
		costMin = (int) ((sysDate.getTime() - startDate.getTime()) / 1000 / 60); //上机时间(分钟)
		costMin = costMin - notCostMin;
		double costFee = 0; //上机费用

		costFee = countLogFee(costMin, readingRule.unittime, readingRule.fee,
						readingRule.overtime, readingRule.freefee);
		return costFee;

	}

	/**
	 * Example with unittime 30, fee 2, overtime 10 and freefee 1: 75 minutes give 2 units (4) plus
	 * a 15-minute remainder over 10 (2), so 6. 65 minutes give 4 + 1 = 5, and exactly 60 give 4.
	 */
	private double countLogFee(int costMin, int unittime_tmp, double fee_tmp,
			int overtime_tmp, double freefee_tmp){
			if(unittime_tmp==0)return 0.0;
			int int_time  = costMin / unittime_tmp;
			int over_time = costMin % unittime_tmp;
			double cost_fee = int_time * fee_tmp;
			// 不足单位时间的余数：不超过overtime_tmp分钟收freefee_tmp，否则收fee_tmp
			if(over_time != 0) {
				if (over_time <= overtime_tmp) {
                                cost_fee = cost_fee + freefee_tmp;
				} else {
                                cost_fee = cost_fee + fee_tmp;
				}
			}
				return cost_fee;
	}

	//检测读者类型是否在当前规则可上机的读者类型中
	private boolean isRdtypeCanLog(Connection con , String rdType){
		String rule_no_tmp = this.selReadingRule.ruleno;
		boolean returnVal = false;
		String sql = "select rdtypestr from P_elereadingrule where ruleno='"+rule_no_tmp+"'";
		String rdtypestr = "";
		try{
			rdtypestr = DbUtil.sqlSELECT(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method isRdtypeCanLog for class EleReadingUtil throws SQLException:"+sqle.toString());
		}
		if((rdtypestr!=null)&&(!rdtypestr.equals(""))&&(!rdtypestr.equals("-1"))){
			if(isRdtypeInStr(rdType,rdtypestr)){
				returnVal = true;
			}
		}
		return returnVal;
	}

	/**
	 * Compares whole ';'-separated tokens exactly: "B" matches "A;B;C", but " B" with a space does
	 * not, because tokens are not trimmed.
	 */
	private boolean isRdtypeInStr(String rdType,String rdTypeStr){
		boolean returnVal = false;
		if(rdType==null||rdType.equals("")||rdTypeStr==null){
			return returnVal;
		}
		String tmp_str = "";
		StringTokenizer st = new StringTokenizer(rdTypeStr,";");
		while(st.hasMoreElements()){
			tmp_str = st.nextToken();
			if(rdType.equals(tmp_str)){
				returnVal = true;
				break;
			}
		}
		return returnVal;
	}

	//获得读者信息
	public String getReaderInfo(Connection con, String rdbarno) {
		if (rdbarno == null || rdbarno.equals(""))
			return "";
		String retStr = "";
		String sql = "";

		try {
			String rdname = "";
			String rdid = "";
			String rdlib = "";
			String libname = "";
			String rdglobal = "0";
			String rdcfstate = "0";
			String rdstartdate = "";
			String rdenddate = "";
			String sprule = "";
			sql = "SELECT a.sprule,a.rdname,a.rdid,a.rdlib, a.rdglobal, to_char(a.rdstartdate,'YYYY-MM-DD') as rdstartdate , " +
					    "to_char(a.rdenddate,'YYYY-MM-DD') as rdenddate,a.rdcfstate, l.simplename libname  FROM reader a  , p_libcode l where a.rdid ='" +
					    rdbarno + "' AND trim(a.rdlib) = trim(l.libcode)";
			BulkTable bt = DbUtil.btQuery(con, 0, 0, sql);
			if (bt.getRowCounts() <= 0) {
				return "";
			} else {
				// Each value is concatenated with "", so a null column becomes the text "null".
				rdname = bt.getValue(0, "rdname") + "";
				rdid = rdbarno;
				rdlib = bt.getValue(0, "rdlib") + "";
				libname = bt.getValue(0, "libname") + "";
				rdstartdate = bt.getValue(0, "rdstartdate") + "";
				rdenddate = bt.getValue(0, "rdenddate") + "";
				rdglobal = bt.getValue(0, "rdglobal") + "";
				rdcfstate = bt.getValue(0, "rdcfstate") + "";
				sprule = bt.getValue(0, "sprule") + "";
				retStr = "<READER>" +
					 "<RDID>" + rdid + "</RDID>" +
					 "<RDNAME>" + rdname + "</RDNAME>" +
					 "<LIBRARYNAME>" + libname + "</LIBRARYNAME>" +
					 "<RDSTARTDATE>" + rdstartdate +
					 "</RDSTARTDATE>" +
					 "<RDENDDATE>" + rdenddate + "</RDENDDATE>" +
					 "<RDGLOBAL>" + rdglobal + "</RDGLOBAL>" +
					 "<RDCFSTATE>" + rdcfstate + "</RDCFSTATE>" +
					 "<RDLIB>" + rdlib + "</RDLIB>" +
					 "<MONEY>" + this.getReaderMoney(con, rdid) +
					 "</MONEY>" +
					 "<SPRULE>" + sprule + "</SPRULE>" +
					 "</READER>";
			}
		}
		catch (SQLException sqe) {
			retStr = "";
			System.out.println("The method getReaderInfo for class EleReadingUtil Throws SQLException:" +
					sqe.toString());
		}

		return retStr;
	}

	//获得读者预付款金额
	private double getPrepareFee(Connection con , String rdid){
		String sql = "select PREPAY from rdaccount where rdid='"+rdid+"'";
		String val = "";
		try{
			val = DbUtil.sqlSELECT(con,sql);
			if((val==null)||(val.equals("-1"))||(val.equals(""))||(val.equals("0"))){
				return 0;
			}
			return Double.parseDouble(val);
		}catch(SQLException sqle){
			System.out.println("The method getPrepareFee for class EleReadingUtil throws SQLException:"+sqle.toString());
			return 0.0;
		}catch(Exception e){
			System.out.println("The method getPrepareFee for class EleReadingUtil throws Exception:"+e.toString());
			return 0.0;
		}
	}

	/**
	 * Turns the operator's eleReadRule text "R1;R2" into the list 'R1','R2' and returns the
	 * matching rules. A missing value or an error gives the list '', which still runs the query.
	 */
	public String getRuleList(Connection con){
		String sql = "select eleReadRule from p_operator where loginid='" +
			     this.user_loginid + "' ";
    	String strRet = "";

    	try {
      		strRet = DbUtil.sqlSELECT(con, sql);
      		if (!strRet.equals("") && !strRet.equals("-1")) {
        		String[] arrRet = strRet.split(";");
        		strRet = "";
        		for (int i = 0; i < arrRet.length; i++) {
	          	if (i > 0) {
	            		strRet += ",";
	          	}
          		strRet += "'" + arrRet[i] + "'";
        	  	}
      	  	} else {
        		strRet = "''";
      	  	}
      	} catch (SQLException e) {
        	strRet = "''";
      	}
      	sql = "select ruleno,rulename from P_elereadingrule where ruleno in(" + strRet +
		  ")";
		String res = "";
		try{
			res = DbUtil.xmlQuery(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method getRuleList for class EleReadingManager Throws SQLException:" + sqle.toString());
		}
		// Results of 23 characters or fewer are returned unchanged; longer ones lose their first
		// 23 characters.
		if(res.length()>23){
			res = res.substring(23);
		}
		return res;
	}

	/**
	 * Assembles every action response: status, focus, all queued messages, reader details, today's
	 * date, the open sessions for this rule, balance, minutes the balance allows, the operator's
	 * rules and the config. It also adds an ER131 message about remaining minutes when a logon has
	 * just succeeded.
	 */
	public String wrapReturn(Connection con,int success, String sFocus, String rdid,String otherXMLString) {
		int pay = 1;
		String reader = "";
		String loanlist = "";
		//获得读者信息xml
		String UserLib = this.user_lib;
		try {
				reader = getReaderInfo(con, rdid);
		}
		catch (Exception e) {
			System.out.println(e.toString());
			addMsg("SPErr", "出现异常情况！");
		}

		GregorianCalendar today = new GregorianCalendar();
		// Month and day are not zero-padded, so a single-digit month appears as one digit.
		String todayStr = today.get(Calendar.YEAR) + "-" +
				  (1 + today.get(Calendar.MONTH)) +
				  "-" + today.get(Calendar.DAY_OF_MONTH);
		double prepareFee = this.getPrepareFee(con, rdid); //预付款
		int unit_time = this.selReadingRule.unittime;
		double unit_fee  = this.selReadingRule.fee;
		// Converts the balance into minutes under the selected rule; this is the default SPARETIME
		// when no logon has just happened.
		int sparetime = this.getSpareTime(prepareFee, unit_time, unit_fee, this.selReadingRule.overtime, this.selReadingRule.freefee);
		String mes = this.MsgtoString();
//		进行单次和每天限制处理
		if(mes.indexOf("ER188:上机成功!")!=-1){
			int tmpleavetime1 = 0;
			int tmpleavetime2 = 0;
			int tmpleavetime3 = 0;
			int tmpcosttime = 0;
			int tmpprecosttime = 0;
			int maxtime_tmp  = 0;
			int predaymaxtime_tmp = 0;
			if(this.selReadingRule.maxtime!=0){
				maxtime_tmp = this.selReadingRule.maxtime;
			}else{
				maxtime_tmp = this.readingconfig.maxtime;
			}
			if(this.selReadingRule.predaymaxtime!=0){
				predaymaxtime_tmp = this.selReadingRule.predaymaxtime;
			}else{
				predaymaxtime_tmp = this.readingconfig.predaymaxtime;
			}
			int leavetime = 0;
			// Example with both limits set: maxtime 60, daily limit 180, a balance worth 90
			// minutes and 150 minutes already used today give min(60, 30) = 30 minutes.
			if(maxtime_tmp!=0&&predaymaxtime_tmp!=0){
				if(prepareFee>0){
					if(sparetime>maxtime_tmp){
						tmpleavetime1 = maxtime_tmp;
					}else{
						tmpleavetime1 = sparetime;
					}
				}else{
					tmpleavetime1 = maxtime_tmp;
				}
				tmpcosttime = this.getReaderTodayCosttime(con,rdid);
				tmpleavetime2 = predaymaxtime_tmp-tmpcosttime;
				if(tmpleavetime1<tmpleavetime2){
					leavetime = tmpleavetime1;
				}else{
					leavetime = tmpleavetime2;
				}
				if(this.readingconfig.iscountpretime==1){
					tmpprecosttime = tmpcosttime;
					// For a positive maxtime this equals tmpcosttime % maxtime_tmp; 150 and 60
					// leave 30, so 30 minutes of the current block remain.
					while(tmpprecosttime>=maxtime_tmp){
						tmpprecosttime = tmpprecosttime - maxtime_tmp;
					}
					tmpleavetime3 = maxtime_tmp - tmpprecosttime;
					if(tmpleavetime3<leavetime){
						leavetime = tmpleavetime3;
					}
					if(prepareFee>0){
						addMsg("ER131","您的剩余款项为" + prepareFee + "元，预付款可上机时间为" + sparetime + "分钟，系统设置的每次最大上机时间为" + maxtime_tmp + "分钟,每日累计上机时间为" + predaymaxtime_tmp + "分钟，已上"+tmpcosttime+"分钟，还剩" + tmpleavetime2 + "分钟，当次已上" + tmpprecosttime + "分钟，您此次可以上机" + leavetime + "分钟。");
					}else{
						addMsg("ER131","每日累计上机时间为" + predaymaxtime_tmp + "分钟，已上"+tmpcosttime+"分钟，还剩" + tmpleavetime2 + "分钟，您此次可以上机" + leavetime + "分钟。");
					}
				}else{
					if(prepareFee>0){
						addMsg("ER131","您的剩余款项为" + prepareFee + "元，预付款可上机时间为" + sparetime + "分钟，系统设置的每次最大上机时间为" + maxtime_tmp + "分钟,每日累计上机时间为" + predaymaxtime_tmp + "分钟，已上"+tmpcosttime+"分钟，还剩" + tmpleavetime2 + "分钟，当次已上" + tmpprecosttime + "分钟，您此次可以上机" + leavetime + "分钟。");
					}else{
						addMsg("ER131","每日累计上机时间为" + predaymaxtime_tmp + "分钟，已上"+tmpcosttime+"分钟，还剩" + tmpleavetime2 + "分钟，您此次可以上机" + leavetime + "分钟。");
					}
				}
			}else if(maxtime_tmp!=0){
				if(prepareFee>0){
					if(sparetime>maxtime_tmp){
						leavetime = maxtime_tmp;
					}else{
						leavetime = sparetime;
					}
					if(this.readingconfig.iscountpretime==1){
						tmpprecosttime = this.getReaderTodayCosttime(con,rdid);
						while(tmpprecosttime>=maxtime_tmp){
							tmpprecosttime = tmpprecosttime - maxtime_tmp;
						}
						tmpleavetime3 = maxtime_tmp - tmpprecosttime;
						if(tmpleavetime3<leavetime){
							leavetime = tmpleavetime3;
						}
						addMsg("ER131","您的剩余款项为" + prepareFee + "元，预付款可上机时间为" + sparetime + "分钟，系统设置的每次最大上机时间为" + maxtime_tmp + "分钟，当次已上"+tmpprecosttime+"分钟，您可以上机" + leavetime + "分钟。");
					}else{
						addMsg("ER131","您的剩余款项为" + prepareFee + "元，预付款可上机时间为" + sparetime + "分钟，系统设置的每次最大上机时间为" + maxtime_tmp + "分钟，您可以上机" + leavetime + "分钟。");
					}
				}else{
					leavetime = maxtime_tmp;
					if(this.readingconfig.iscountpretime==1){
						tmpprecosttime = this.getReaderTodayCosttime(con,rdid);
						while(tmpprecosttime>=maxtime_tmp){
							tmpprecosttime = tmpprecosttime - maxtime_tmp;
						}
						tmpleavetime3 = maxtime_tmp - tmpprecosttime;
						if(tmpleavetime3<leavetime){
							leavetime = tmpleavetime3;
						}
						addMsg("ER131","系统设置的每次最大上机时间为" + maxtime_tmp + "分钟，当次已上"+tmpprecosttime+"分钟，您可以上机" + leavetime + "分钟。");
					}else{
						addMsg("ER131","系统设置的每次最大上机时间为" + maxtime_tmp + "分钟，您可以上机" + leavetime + "分钟。");
					}

				}
			}else if(predaymaxtime_tmp != 0){
				tmpcosttime = this.getReaderTodayCosttime(con,rdid);
				tmpleavetime2 = predaymaxtime_tmp - tmpcosttime;
				if(prepareFee>0){
					if(sparetime<tmpleavetime2){
						leavetime = sparetime;
					}else{
						leavetime = tmpleavetime2;
					}
					addMsg("ER131","您的剩余款项为" + prepareFee + "元，预付款可上机时间为" + sparetime + "分钟，系统设置的每日累计上机时间为" + predaymaxtime_tmp + "分钟，已上"+tmpcosttime+"分钟，还剩"+tmpleavetime2+"分钟，您此次可以上机" + leavetime + "分钟。");
				}else{
					leavetime = tmpleavetime2;
					addMsg("ER131","系统设置的每日累计上机时间为" + predaymaxtime_tmp + "分钟，，已上"+tmpcosttime+"分钟，还剩"+tmpleavetime2+"分钟，您此次可以上机" + leavetime + "分钟。");
				}
			}else{
				// No limits at all: the balance's minutes are the allowance, which is
				// Integer.MAX_VALUE when the rule fee is 0.
				leavetime = sparetime;
				addMsg("ER131","您的剩余款项为" + prepareFee + "元，预付款可上机时间为" + sparetime + "分钟,您可以上机" + leavetime + "分钟。");
			}
			sparetime = leavetime;
		}else if(prepareFee>0&&sparetime<2*unit_time){
			addMsg("ER131","您的剩余款项为" + prepareFee + "元，预付款上机时间为" + sparetime + "分钟");
		}
		String message = wrapMsg();
		// Every response queries the open-session list and the rule list again, so each action
		// costs at least these two extra queries.
		String retStr = "<RETURN>" +
				"<SUCCESS>" + success + "</SUCCESS>" +
				"<FOCUS>" + sFocus + "</FOCUS>" +
				"<PAY>" + pay + "</PAY>" + message +
				reader + loanlist + "<TODAYSTR>" + todayStr + "</TODAYSTR>" +
				"<LOGINLIST>"+getLoginList(con)+"</LOGINLIST>"+
				"<PREPAREFEE>"+prepareFee+"</PREPAREFEE>"+
				"<SPARETIME>"+sparetime+"</SPARETIME>"+
				"<RULELIST>"+getRuleList(con)+"</RULELIST>"+
				"<READINGRULENO>"+this.selReadingRule.ruleno+"</READINGRULENO>"+
				this.readingconfig.toXMLString() +
				otherXMLString +
				"</RETURN>";
		return retStr;
	}

	/**
	 *如果设置了个人默认规则,则返回默认规则编号
	 * @param loginid 操作员
	 * @param con 数据库连接
	 * @return 默认规则编号
	 */
	public static String getDefaultRuleno(Connection con,String loginid){
		String strRuleno = "";
		if(loginid!=null&&!loginid.equals("")){
			String sql = "select " +
				     "case when eleReadRule is null then n'' else case instr(eleReadRule,';') when 0 then eleReadRule else substr(eleReadRule,0,instr(eleReadRule,';')-1) end end " +
				     "from p_operator where loginid='" + loginid + "'";
			try{
        strRuleno = DbUtil.sqlSELECT(con, sql);
        strRuleno = strRuleno.equals("-1") ? "" : strRuleno;
      }catch(SQLException e){
      	
      }
		}
		return strRuleno;
	}


	/**
	 * Lists open sessions for this library and rule, newest first. The (+) outer join together
	 * with the machine filter keeps sessions on this library's machines and sessions with no
	 * machine.
	 */
	private String getLoginList(Connection con){
		String sql = "select e.rowid,e.rdid,e.machineno,to_char(e.startDate,'YYYY-MM-DD HH24:MI:SS') as startDate,to_char(e.Enddate,'YYYY-MM-DD HH24:MI:SS') as Enddate,e.Fee,e.Regman,e.Ruleno,e.States,r.RDNAME,m.machinename from P_elereading e,reader r,p_machine m";
		sql += " where r.rdid=e.rdid and e.machineno=m.machineno(+) and e.states=0 and e.libcode='"+this.user_lib+"' and (m.libcode='"+this.user_lib+"' or e.machineno is null)";
		sql += " and ruleno='"+this.selReadingRule.ruleno+"'";
		sql += " order by startdate desc";
		String res = "";
		try{
			res = DbUtil.xmlQuery(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method getLoginList for class EleReadingManager Throws SQLException:" + sqle.toString());
		}
		if(res.length()>23){
			res = res.substring(23);
		}
		return res;
	}

	/**
	 * Example with balance 5, fee 2, unittime 30, overtime 10 and freefee 1: 2 whole units give 60
	 * minutes; the remainder (int)(5 % 2) = 1 is at least freefee, so 10 more minutes give 70. A
	 * zero fee returns Integer.MAX_VALUE, a zero balance returns 0.
	 */
	private int getSpareTime(double preFee, int unittime, double fee, int overtime, double freefee) {
		if (fee == 0)	return Integer.MAX_VALUE;
		if(preFee==0){
		  return 0;
		}
		int int_part = (int) (preFee / fee);
		int returnVal = int_part * unittime;
		// The remainder is truncated to an int, so a remainder of 1.5 counts as 1 in the freefee
		// comparison.
		int over_part = (int) (preFee % fee);

		if(over_part>=freefee&&freefee!=0){
			returnVal = returnVal + overtime;
		}

		return returnVal;
	}

	/**
	 * 取电子阅览规则
	 */
	public static String getReadingRule(Connection con,String userlib_tmp){
		String sql = "select a.rowid,a.* from P_elereadingrule a";
		if(!userlib_tmp.equals("999")){
			sql += " where a.libcode ='"+userlib_tmp+"'";
		}
		String xmlString = "";
		try{
			xmlString = DbUtil.xmlQuery(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method of getReadingRule for class EleReadingUtil Throws SQLException:"+sqle.toString());
		}
		if(xmlString.length()>23){
			xmlString = xmlString.substring(23);
		}else{
			xmlString = "";
		}
		return "<READINGRULE>"+xmlString+"</READINGRULE>";
	}

	/**
	 * 取电子阅览配置信息
	 */
	public static String getReadingConfig(Connection con,String userlib_tmp){
		String sql = "select a.rowid,a.* from p_elereadingconf a";
		if(!userlib_tmp.equals("999")){
			sql += " where a.libcode ='"+userlib_tmp+"'";
		}
		String xmlString = "";
		try{
			xmlString = DbUtil.xmlQuery(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method of getReadingConfig for class EleReadingUtil Throws SQLException:"+sqle.toString());
		}
		if(xmlString.length()>23){
			xmlString = xmlString.substring(23);
		}else{
			xmlString = "";
		}
		return "<READINGCONFIG>"+xmlString+"</READINGCONFIG>";
	}

	/**
	 * 获得机器列表
	 * @param con
	 * @param user_lib_tmp
	 * @return
	 */
	private static String getMachineList(Connection con,String user_lib_tmp){
		String sql = "select rowid,MACHINENO,MACHINENAME,libcode from p_machine";
		sql += " where libcode='"+user_lib_tmp+"'";
		sql += "  order by MACHINENAME asc,MACHINENO asc";
		String res = "";
		try{
			res = DbUtil.xmlQuery(con,sql);
		}catch(SQLException sqle){
			System.out.println("The method getLoginList for class EleReadingManager Throws SQLException:" + sqle.toString());
		}
		if(res.length()>23){
			res = res.substring(23);
		}else{
			res = "";
		}
		return res;
	}

  /**
   * 获取上机中读者列表xml，到时的读者自动下机
   */
  public String getOverTimeReader(Connection con){
		StringBuffer returnSb = new StringBuffer();
		int beforetime_tmp  = this.readingconfig.beforetime;
		int maxtime_tmp  = this.readingconfig.maxtime;
		int predaymaxtime_tmp = this.readingconfig.predaymaxtime;
		int isloginmachine_tmp = this.readingconfig.isloginmachine;
		int alerttime_tmp = this.readingconfig.alerttime;
		String userlib_tmp = this.user_lib;
		returnSb.append("<RETURN>").
				 append("<ISLOGINMACHINE>"+isloginmachine_tmp+"</ISLOGINMACHINE>").
				 append("<ALTERTIME>"+alerttime_tmp+"</ALTERTIME>").
				 append("<DEFRULENO>"+this.selReadingRule.ruleno+"</DEFRULENO>");
		// No rule filter, unlike getLoginList, so sessions under every rule in the library are
		// polled.
		String sql = "select p.rdid,p.libcode,p.machineno,p.startdate,sysdate,p.regman,p.ruleno,p.states,r.rdname from p_elereading p,reader r where p.rdid=r.rdid and p.states=0";
		sql +=" and p.libcode ='"+userlib_tmp+"'";
		sql +="  order by p.machineno";
		String rdid = "";
		String libcode = "";
		String machineno = "";
		String regman = "";
		String ruleno = "";
		String states = "0";
		String msg = "";
		String rdname = "";
		Timestamp startdate = null;
		Timestamp sysdate = null;
		double logfee = 0.0;
		double preparefee = 0.0;
		int sparetime = 0;
		int costMin = 0;
		int leavetime = 0;
		int tmpleavetime1 = 0;
		/** 每日累计还可上机时间*/
		int tmpleavetime2 = 0;
		int tmpleavetime3 = 0;
		int tmpcosttime =  0;
		int tmpprecosttime =0;
		int machineStatus = 1;
		ReadingRule tmpReaderRule = null;
		Statement st = null;
		ResultSet rs = null;
		try{
			st = con.createStatement();
			rs = st.executeQuery(sql);
			returnSb.append("<ALLRDID><ROWSET>");
			while(rs.next()){
				msg = "";
				machineStatus = 1;
				rdid = getUtil.getString(rs,"rdid");
				rdname = getUtil.getString(rs,"rdname");
				libcode = getUtil.getString(rs,"libcode");
				machineno = getUtil.getString(rs,"machineno");
				regman = getUtil.getString(rs,"regman");
				ruleno = getUtil.getString(rs,"ruleno");
				startdate = rs.getTimestamp("startdate");
				sysdate = rs.getTimestamp("sysdate");
				tmpReaderRule = new ReadingRule(con,ruleno);
				preparefee = this.getPrepareFee(con,rdid);
				/** 规则值优先，规则未设置时取配置值*/
				if(tmpReaderRule.maxtime!=0){
					maxtime_tmp = tmpReaderRule.maxtime;
				}else{
					maxtime_tmp = this.readingconfig.maxtime;
				}
				if(tmpReaderRule.predaymaxtime!=0){
				 	predaymaxtime_tmp = tmpReaderRule.predaymaxtime;
				 }else{
				 	predaymaxtime_tmp = this.readingconfig.predaymaxtime;
				 }
				costMin = (int) ((sysdate.getTime() - startdate.getTime()) / 1000 / 60); //上机时间(分钟)
				// On a free date the balance does not limit the time. Example: maxtime 60, daily
				// limit 120, 20 minutes elapsed and 90 minutes finished today give min(40, 10) =
				// 10.
				if(isDateInDateContent(sysdate)){
					msg = "免费上机中";
					machineStatus = 1;
					sparetime = this.getSpareTime(preparefee, tmpReaderRule.unittime, tmpReaderRule.fee, tmpReaderRule.overtime, tmpReaderRule.freefee);
					if(maxtime_tmp!=0&&predaymaxtime_tmp!=0){
						tmpleavetime1 = maxtime_tmp - costMin;
						tmpcosttime = this.getReaderTodayCosttime(con,rdid);
						tmpleavetime2 = predaymaxtime_tmp-costMin-tmpcosttime;
						if(tmpleavetime1<tmpleavetime2){
							leavetime = tmpleavetime1;
						}else{
							leavetime = tmpleavetime2;
						}
						if(this.readingconfig.iscountpretime==1){
							tmpprecosttime = tmpcosttime;
							while(tmpprecosttime>=maxtime_tmp){
								tmpprecosttime = tmpprecosttime - maxtime_tmp;
							}
							tmpleavetime3 = maxtime_tmp-tmpprecosttime-costMin;
							if(tmpleavetime3<leavetime){
								leavetime = tmpleavetime3;
							}
						}
					}else if(maxtime_tmp!=0){
						leavetime = maxtime_tmp - costMin;
						if(this.readingconfig.iscountpretime==1){
							tmpprecosttime = this.getReaderTodayCosttime(con,rdid);
							while(tmpprecosttime>=maxtime_tmp){
								tmpprecosttime = tmpprecosttime - maxtime_tmp;
							}
							tmpleavetime3 = maxtime_tmp - tmpprecosttime - costMin;
							if(tmpleavetime3<leavetime){
								leavetime = tmpleavetime3;
							}
						}
					}else if(predaymaxtime_tmp!=0){
						tmpcosttime = this.getReaderTodayCosttime(con,rdid);
						leavetime = predaymaxtime_tmp - costMin - tmpcosttime;
					}else{
						// 10000 stands in for "no limit", so these sessions never reach the
						// warning or expiry states.
						leavetime = 10000;
					}
				}else if((preparefee==0)&&(this.readingconfig.iscontrolByprepay==0)){
					msg = "正常上机中";
					machineStatus = 1;
					sparetime = 0;
					if((maxtime_tmp!=0)&&(predaymaxtime_tmp!=0)){
						tmpleavetime1 = maxtime_tmp - costMin;
						tmpcosttime = this.getReaderTodayCosttime(con,rdid);
						tmpleavetime2 = predaymaxtime_tmp-costMin-tmpcosttime;
						if(tmpleavetime1<tmpleavetime2){
							leavetime = tmpleavetime1;
						}else{
							leavetime = tmpleavetime2;
						}
						if(this.readingconfig.iscountpretime==1){
							tmpprecosttime = tmpcosttime;
							while(tmpprecosttime>=maxtime_tmp){
								tmpprecosttime = tmpprecosttime - maxtime_tmp;
							}
							tmpleavetime3 = maxtime_tmp-tmpprecosttime-costMin;
							if(tmpleavetime3<leavetime){
								leavetime = tmpleavetime3;
							}
						}
					}else if(maxtime_tmp != 0){
						leavetime = maxtime_tmp - costMin;
						if(this.readingconfig.iscountpretime == 1){
							tmpprecosttime = this.getReaderTodayCosttime(con,rdid);
							while(tmpprecosttime >= maxtime_tmp){
								tmpprecosttime = tmpprecosttime - maxtime_tmp;
							}
							tmpleavetime3 = maxtime_tmp - tmpprecosttime - costMin;
							if(tmpleavetime3 < leavetime){
								leavetime = tmpleavetime3;
							}
					   	}
				   }else if(predaymaxtime_tmp!=0){
					   tmpcosttime = this.getReaderTodayCosttime(con,rdid);
					   leavetime = predaymaxtime_tmp - costMin - tmpcosttime ;
				   }else{
					   	leavetime = 10000;
				   }
				} else {
				 	sparetime = this.getSpareTime(preparefee, tmpReaderRule.unittime, tmpReaderRule.fee, tmpReaderRule.overtime, tmpReaderRule.freefee);
				 	 if(maxtime_tmp!=0&&predaymaxtime_tmp!=0){
						if(sparetime > maxtime_tmp){
							tmpleavetime1 = maxtime_tmp - costMin;
					   	}else{
					   		tmpleavetime1 = sparetime - costMin;
					   	}
					   	tmpcosttime = this.getReaderTodayCosttime(con,rdid);
					   	tmpleavetime2 = predaymaxtime_tmp-costMin-tmpcosttime;
					   	if(tmpleavetime1<tmpleavetime2){
					   		leavetime = tmpleavetime1;
					   	}else{
					   		leavetime = tmpleavetime2;
					   	}
					   	if(this.readingconfig.iscountpretime==1){
					   		tmpprecosttime = tmpcosttime;
					   		while(tmpprecosttime>=maxtime_tmp){
				   		 		tmpprecosttime = tmpprecosttime - maxtime_tmp;
					   		}
					   		tmpleavetime3 = maxtime_tmp-tmpprecosttime-costMin;
					   		if(tmpleavetime3<leavetime){
					   			leavetime = tmpleavetime3;
					   		}
					  	}
				  	}else if(maxtime_tmp!=0){
						if(sparetime > maxtime_tmp){
							leavetime = maxtime_tmp - costMin;
						}else{
							leavetime = sparetime - costMin;
						}
						if(this.readingconfig.iscountpretime==1){
							tmpprecosttime = this.getReaderTodayCosttime(con,rdid);
							while(tmpprecosttime>=maxtime_tmp){
								tmpprecosttime = tmpprecosttime - maxtime_tmp;
							}
							tmpleavetime3 = maxtime_tmp - tmpprecosttime - costMin;
							if(tmpleavetime3<leavetime){
								leavetime = tmpleavetime3;
							}
						}
					}else if(predaymaxtime_tmp != 0){
						tmpcosttime = this.getReaderTodayCosttime(con,rdid);
						leavetime = predaymaxtime_tmp - costMin - tmpcosttime ;
						if(sparetime-costMin<leavetime){
							leavetime = sparetime-costMin;
						}

				 }else{
					  leavetime = sparetime - costMin;
				 }
			 	}
			 	// This text is rebuilt for every row; the daily remainder uses finished minutes
			 	// only and ignores the open session.
			 	String tmpmsg = "读者已经上机"+ costMin +"分钟，";
				if(sparetime > 0){
					tmpmsg += "预付款可上机时间为"+sparetime+"分钟，";
				}
				if(maxtime_tmp != 0){
					tmpmsg += "当次最大可上机时间为"+maxtime_tmp+"分钟，";
				}
				if(predaymaxtime_tmp != 0){
				 	tmpcosttime = this.getReaderTodayCosttime(con,rdid);
				 	tmpmsg += "今日累计上机时间还剩"+(predaymaxtime_tmp - tmpcosttime)+"分钟，";
				}
			 	// Example with beforetime 5: 12 minutes left gives status 1, 3 minutes give 0, and
			 	// 0 or fewer give -1, which triggers logout.
			 	if (leavetime > beforetime_tmp) {
				 	msg = tmpmsg + "该读者剩余上机时间为" + leavetime + "分";
				 	machineStatus = 1;
			 	}else if(leavetime > 0 && leavetime <= beforetime_tmp)
			 	{
				 	machineStatus = 0;
				 	msg = tmpmsg + "该读者剩余上机时间为" + leavetime + "分！";
			 	}else if (leavetime <= 0){
				 	machineStatus = -1;
				 	if(leavetime == 0){
				 		msg = tmpmsg + "该读者上机已经达到最大上机时间!！";
				 	}else{
				 		msg = tmpmsg + "该读者上机已经超过最大上机时间!！";
				 	}
				 	// Builds a session for the operator who registered the row and a helper
				 	// instance for the row's rule that shares this config, then logs out by reader
				 	// with type 10. On success the row is skipped; on an exception it falls
				 	// through and is listed with 0 minutes left.
				 	leavetime = 0;
				 	try{
					 	UserSession tmpus = EleReadingCSUtil.getUserSession(con, libcode, regman,"127.0.0.1");
					 	tmpus.setLogtab("log_cir");
					 	EleReadingUtil tmpeu = new EleReadingUtil(con, libcode, regman, this.readingconfig, tmpReaderRule.ruleno);
					 	tmpeu.doLogOut(tmpus, con, rdid, "rdid", machineno, 10);
					 	continue;
				 	}catch(Exception e){
					 	System.out.println("读者【"+rdid+"】,机器【"+machineno+"】interlib上机状态检测下机失败！");
				 	}
			 	}else{
					 msg = "正常上机中";
					 machineStatus = 1;
				}
				String machinename = "";
				// The machine name is looked up per row only when registration is off; with
				// registration on, the full machine list is appended once at the end instead.
				if(isloginmachine_tmp!=1){
					try{
						if(!machineno.equals("")){
							machinename = DbUtil.sqlSELECT(con,"select MACHINENAME from p_machine where libcode='"+libcode+"' and machineno ='"+machineno+"'");
						}
					}catch(Exception e){
						System.out.println(e.toString()+",上机状态获取机器名错误："+machineno);
					}
				}
				returnSb.append("<ROW>").append("<RDID>"+rdid+"</RDID>").
				append("<RDNAME>"+rdname+"</RDNAME>").
				append("<LIBCODE>"+libcode+"</LIBCODE>").
				append("<MACHINENO>"+ machineno + "</MACHINENO>").
				append("<MACHINENAME>"+ machinename + "</MACHINENAME>").
				append("<REGMAN>"+regman+ "</REGMAN>").
				append("<RULENO>"+ruleno +"</RULENO>").
				append("<STARTDATE>"+ startdate +"</STARTDATE>").
				append("<SYSDATE>"+sysdate+"</SYSDATE>").
				append("<MACHINESTATUS>"+machineStatus+"</MACHINESTATUS>").
				append("<PREPAREFEE>"+preparefee+"</PREPAREFEE>").
				append("<MESSAGE>"+msg+"</MESSAGE>");
				if (preparefee == 0) {
					returnSb.append("<COSTTIME>" + costMin + "</COSTTIME>").
			  	append("<SPARETIME>" + leavetime + "</SPARETIME>");
				} else {
					returnSb.append("<COSTTIME>" + costMin + "</COSTTIME>").
			 	 	append("<SPARETIME>" + leavetime + "</SPARETIME>");
				}
			 	returnSb.append("</ROW>");
			}
			returnSb.append("</ROWSET></ALLRDID>");
		}catch(SQLException sqle){
			System.out.println("The method of getOverTimeReader for class EleReadingUtil Throws SQLException:"+sqle.toString());
		}finally{
			try{
				if(st!=null){st.close();}
			}catch(SQLException sqle){
				System.out.println(sqle.toString());
			}
		}
		// getMachineList is static but is called through this.
		if(isloginmachine_tmp==1){
			returnSb.append("<ALLMACHINE>" + this.getMachineList(con, userlib_tmp)+"</ALLMACHINE>");

		}
		returnSb.append("</RETURN>");
		return returnSb.toString();
	}

	/**
	 * 提供前台获取读者上机时间报警信息
	 * @param con
	 * @param readeno
	 * @return
	 */
  public String isReaderOverTime(Connection con,String readeno){
		StringBuffer returnSb = new StringBuffer();
		int beforetime_tmp  = this.readingconfig.beforetime;
		int maxtime_tmp  = this.readingconfig.maxtime;
		int predaymaxtime_tmp = this.readingconfig.predaymaxtime;
		if(this.selReadingRule.maxtime!=0){
				maxtime_tmp = this.selReadingRule.maxtime;
		}
		if(this.selReadingRule.predaymaxtime!=0){
			predaymaxtime_tmp = this.selReadingRule.predaymaxtime;
		}
		String userlib_tmp = this.user_lib;
		String userid = this.user_loginid;
		String sql = "select p.rdid,p.libcode,p.machineno,p.startdate,sysdate,p.regman,p.ruleno,p.states,r.rdname,p.rowid from p_elereading p,reader r where p.rdid='"+readeno+"' and p.rdid =r.rdid and p.states=0 and p.libcode ='"+userlib_tmp+"'";
		// rownum = 1 limits the result to one session even if several match.
		sql += " and p.regman = '"+userid+"' and rownum =1";
		String rdid = readeno;
		String libcode = "";
		String machineno = "";
		String regman = "";
		String ruleno = "";
		String states = "0";
		String msg = "";
		String rdname = "";
		Timestamp startdate = null;
		Timestamp sysdate = null;
		double preparefee = 0;
		int leavetime = 0;
		int sparetime = 0;
		int costMin = 0;
		int tmpleavetime1 = 0;
		int tmpleavetime2 = 0;
		int tmpcosttime = 0;
		int tmpleavetime3 = 0;
		int tmpprecosttime =0;
		int state = -1;
		ReadingRule tmpReaderRule = null;
		String updSql;
		Statement st = null;
		ResultSet rs = null;
		String message = "<message>\n"+
										 "<isshow>false</isshow>\n"+
										 "<showmsg>未查找到该读者的上机记录</showmsg>\n"+
										 "</message>\n";
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sysdateStr = "<systemtime>"+df.format(new Date())+"</systemtime>\n";
		boolean flag = false;
		try{
			st = con.createStatement();
			rs = st.executeQuery(sql);
			returnSb.append("<rowset>\n");
			while(rs.next()){
//				更新测试时间
				flag = true;
				msg = "";
				state = -1;
				rdid = getUtil.getString(rs,"rdid");
				rdname = getUtil.getString(rs,"rdname");
				libcode = getUtil.getString(rs,"libcode");
				machineno = getUtil.getString(rs,"machineno");
				regman = getUtil.getString(rs,"regman");
				ruleno = getUtil.getString(rs,"ruleno");
				startdate = rs.getTimestamp("startdate");
				sysdate = rs.getTimestamp("sysdate");
				tmpReaderRule = new ReadingRule(con,ruleno);
				preparefee = this.getPrepareFee(con,rdid);
				String rowid = rs.getString("rowid");
				// Marks the row with the time of this poll; a failed update is only printed and
				// does not stop the check.
				updSql = "update p_elereading set testtime=sysdate where rowid='"+rowid+"'";
				try{
						String num = DbUtil.sqlDML(con,updSql);
						if(!num.equals("1")){
							System.out.println("电子阅览室轮循更新时间失败！"+updSql);
						}
				}catch (SQLException e){
					System.out.println("电子阅览室轮循更新时间失败！"+updSql);
				}
//				测试时间更新完成

				costMin = (int) ((sysdate.getTime() - startdate.getTime()) / 1000 / 60); //上机时间(分钟)
				if(isDateInDateContent(sysdate)){
						msg = "免费上机中";
						state = 0;
						sparetime = this.getSpareTime(preparefee, tmpReaderRule.unittime,tmpReaderRule.fee, tmpReaderRule.overtime, tmpReaderRule.freefee);
						if(maxtime_tmp!=0&&predaymaxtime_tmp!=0){
							tmpleavetime1 = maxtime_tmp - costMin;
							tmpcosttime = this.getReaderTodayCosttime(con,rdid);
							tmpleavetime2 = predaymaxtime_tmp-costMin-tmpcosttime;
							if(tmpleavetime1<tmpleavetime2){
									leavetime = tmpleavetime1;
							}else{
									leavetime = tmpleavetime2;
							}
							if(this.readingconfig.iscountpretime==1){
								tmpprecosttime = tmpcosttime;
								while(tmpprecosttime>=maxtime_tmp){
									tmpprecosttime = tmpprecosttime - maxtime_tmp;
								}
								tmpleavetime3 = maxtime_tmp-tmpprecosttime-costMin;
								if(tmpleavetime3<leavetime){
									leavetime = tmpleavetime3;
								}
							}
						}else if(maxtime_tmp!=0){
							leavetime = maxtime_tmp - costMin;
							if(this.readingconfig.iscountpretime==1){
								tmpprecosttime = this.getReaderTodayCosttime(con,rdid);
								while(tmpprecosttime>=maxtime_tmp){
									tmpprecosttime = tmpprecosttime - maxtime_tmp;
								}
								tmpleavetime3 = maxtime_tmp - tmpprecosttime - costMin;
								if(tmpleavetime3<leavetime){
									leavetime = tmpleavetime3;
								}
							}
						}else if(predaymaxtime_tmp!=0){
							tmpcosttime = this.getReaderTodayCosttime(con,rdid);
							leavetime = predaymaxtime_tmp - costMin - tmpcosttime;
						}else{
							leavetime = 10000;
						}
				}else if((preparefee==0)&&(this.readingconfig.iscontrolByprepay==0)){
						msg = "正常上机中";
						state = 0;
						sparetime = 0;
						if((maxtime_tmp!=0)&&(predaymaxtime_tmp!=0)){
							tmpleavetime1 = maxtime_tmp - costMin;
							tmpcosttime = this.getReaderTodayCosttime(con,rdid);
							tmpleavetime2 = predaymaxtime_tmp-costMin-tmpcosttime;

							if(tmpleavetime1<tmpleavetime2){
								leavetime = tmpleavetime1;
							}else{
								leavetime = tmpleavetime2;
							}
							if(this.readingconfig.iscountpretime==1){
								tmpprecosttime = tmpcosttime;
								while(tmpprecosttime>=maxtime_tmp){
									tmpprecosttime = tmpprecosttime - maxtime_tmp;
								}
								tmpleavetime3 = maxtime_tmp-tmpprecosttime-costMin;
								if(tmpleavetime3<leavetime){
									leavetime = tmpleavetime3;
								}
							}
						}else if(maxtime_tmp != 0){
							leavetime = maxtime_tmp - costMin;
							if(this.readingconfig.iscountpretime == 1){
								tmpprecosttime = this.getReaderTodayCosttime(con,rdid);
								while(tmpprecosttime >= maxtime_tmp){
									tmpprecosttime = tmpprecosttime - maxtime_tmp;
								}
								tmpleavetime3 = maxtime_tmp - tmpprecosttime - costMin;
								if(tmpleavetime3 < leavetime){
									leavetime = tmpleavetime3;
								}
							}
						}else if(predaymaxtime_tmp!=0){
							tmpcosttime = this.getReaderTodayCosttime(con,rdid);
							leavetime = predaymaxtime_tmp - costMin - tmpcosttime ;
						}else{
							leavetime = 10000;
						}
				}else{
					sparetime = this.getSpareTime(preparefee, tmpReaderRule.unittime, tmpReaderRule.fee, tmpReaderRule.overtime, tmpReaderRule.freefee);
					if(maxtime_tmp!=0&&predaymaxtime_tmp!=0){
						if(sparetime > maxtime_tmp){
							tmpleavetime1 = maxtime_tmp - costMin;
						}else{
							tmpleavetime1 = sparetime - costMin;
						}
						tmpcosttime = this.getReaderTodayCosttime(con,rdid);
						tmpleavetime2 = predaymaxtime_tmp-costMin-tmpcosttime;
						if(tmpleavetime1<tmpleavetime2){
							leavetime = tmpleavetime1;
						}else{
							leavetime = tmpleavetime2;
						}
						if(this.readingconfig.iscountpretime==1){
							tmpprecosttime = tmpcosttime;
							while(tmpprecosttime>=maxtime_tmp){
								tmpprecosttime = tmpprecosttime - maxtime_tmp;
							}
							tmpleavetime3 = maxtime_tmp-tmpprecosttime-costMin;
							if(tmpleavetime3<leavetime){
								leavetime = tmpleavetime3;
							}
						}
					}else if(maxtime_tmp!=0){
						if(sparetime > maxtime_tmp){
							leavetime = maxtime_tmp - costMin;
						}else{
							leavetime = sparetime - costMin;
						}
						if(this.readingconfig.iscountpretime==1){
							tmpprecosttime = this.getReaderTodayCosttime(con,rdid);
							while(tmpprecosttime>=maxtime_tmp){
								tmpprecosttime = tmpprecosttime - maxtime_tmp;
							}
							tmpleavetime3 = maxtime_tmp - tmpprecosttime - costMin;
							if(tmpleavetime3<leavetime){
								leavetime = tmpleavetime3;
							}
						}
					}else if(predaymaxtime_tmp != 0){
							tmpcosttime = this.getReaderTodayCosttime(con,rdid);
							leavetime = predaymaxtime_tmp - costMin - tmpcosttime ;
						if(sparetime-costMin<leavetime){
							leavetime = sparetime-costMin;
						}
					}else{
						leavetime = sparetime - costMin;
					}
				}
				String tmpmsg = "读者已经上机"+ costMin +"分钟，";
				if(sparetime > 0){
					tmpmsg += "预付款可上机时间为"+sparetime+"分钟，";
				}
				if(maxtime_tmp != 0){
					tmpmsg += "当次最大可上机时间为"+maxtime_tmp+"分钟，";
				}
				if(predaymaxtime_tmp != 0){
					tmpcosttime = this.getReaderTodayCosttime(con,rdid);
					tmpmsg += "今日累计上机时间还剩"+(predaymaxtime_tmp - tmpcosttime)+"分钟，";
				}
				if (leavetime > beforetime_tmp) {
				 msg = tmpmsg + "该读者剩余上机时间为" + leavetime + "分";
				 state = 0;
				} else if(leavetime > 0 && leavetime <= beforetime_tmp)
				{
				 state = 2;
				 msg = tmpmsg + "该读者剩余上机时间为" + leavetime + "分！";
				} else if (leavetime <= 0){
				 state = 3;
				 if(leavetime == 0){
					msg = tmpmsg + "该读者上机已经达到最大上机时间!！";
				 }else{
					msg = tmpmsg + "该读者上机已经超过最大上机时间!！";
				 }
				 try{
					UserSession tmpus = EleReadingCSUtil.getUserSession(con, libcode, regman,"127.0.0.1");
					tmpus.setLogtab("log_cir");
					// Logs out through this instance, so its library and operator filters apply;
					// the row's fee is still priced by the session's own rule inside doLogOut.
					this.doLogOut(tmpus, con, rdid, "rdid", machineno, 5);
				 }catch(Exception e){
					System.out.println("读者【"+rdid+"】,机器【"+machineno+"】cs轮循下机失败！");
				 }
				leavetime = 0;
				} else{
				 msg = "正常上机中";
				 state = 0;
				}
				// Only the low-time and expired states set isshow to true, which tells the client
				// to show the message.
				if(state == 2 || state == 3){
					message = "<message>\n<isshow>true</isshow>\n<showmsg>"+msg+"</showmsg>\n</message>";
				} else {
					message = "<message>\n<isshow>false</isshow>\n<showmsg>"+msg+"</showmsg>\n</message>";
				}
				returnSb.append(message).append(sysdateStr).append("<reader>\n").
								 append("<rdid>" + rdid + "</rdid>\n").
								 append("<rdname>" + rdname + "</rdname>\n").
								 append("<libcode>" + libcode + "</libcode>\n").
								 append("<machineno>" + machineno + "</machineno>\n").
								 append("<regman>" + regman + "</regman>\n").
								 append("<ruleno>" + ruleno + "</ruleno>\n").
								 append("<startdate>" + startdate + "</startdate>\n").
								 append("<sysdate>" + sysdate + "</sysdate>\n").
								 append("<state>" + state + "</state>\n").
								 append("<preparefee>" + preparefee + "</preparefee>\n").
								 append("<sparetime>" + sparetime + "</sparetime>\n").
								 append("<sysmaxtime>" + maxtime_tmp + "</sysmaxtime>").
								append("<costtime>" + costMin + "</costtime>").
								append("<leavingtime>" + leavetime + "</leavingtime>");
								 returnSb.append("</reader>\n");
			}
			if(flag){
				returnSb.append("</rowset>");
			}else{
				// With no matching session, the default "not found" message and state -1 are
				// returned.
				returnSb.append(message).append(sysdateStr).append("<reader>\n<rdid>"+rdid+ "</rdid>\n<state>" + state + "</state>\n</reader>\n").append("</rowset>");
			}
		}catch(SQLException sqle){
			System.out.println("检测读者上机时间异常1:"+sqle.toString());
			sqle.printStackTrace();
			// Any exception returns at once with the state of the last row processed, or -1 if
			// none was reached.
			message = "<message>\n<isshow>flase</isshow>\n<showmsg>查找状态异常</showmsg>\n</message>\n";
			return "<rowset>\n"+message+sysdateStr+"<reader>\n<rdid>"+rdid+ "</rdid>\n<state>" + state + "</state>\n</reader>\n</rowset>";
		}catch(Exception sqle){
			System.out.println("检测读者上机时间异常2:"+sqle.toString());
			sqle.printStackTrace();
			message = "<message>\n<isshow>flase</isshow>\n<showmsg>查找状态异常</showmsg>\n</message>\n";
			return "<rowset>\n"+message+sysdateStr+"<reader>\n<rdid>"+rdid+ "</rdid>\n<state>" + state + "</state>\n</reader>\n</rowset>";
		}finally{
			try{
				if(st!=null){st.close();}
			}catch(SQLException sqle){
				System.out.println(sqle.toString());
			}
		}
		return returnSb.toString();
	}

	/**
	 *取自动记账情况配置
	 *0不自动记账，1表示自动记账
	 * @param con
	 * @param userlib_tem
	 * @return
	 */
	public String getIsAutoAccount(Connection con,String userlib_tem){
		String chAutoSql = "select ISAUTOACCOUNT from p_elereadingconf where LIBCODE='"+userlib_tem+"'";
		String val = "";
		try{
			val = DbUtil.sqlSELECT(con,chAutoSql);
			if((val==null)||(val.equals("-1"))||(val.equals(""))||(val.equals("0"))){
				val = "0";
			}else{
				val = "1";
			}
		}catch(SQLException sqle){
			System.out.println("The method getIsAutoAccount for class EleReadingUtil throws SQLException:"+sqle.toString());
		}catch(Exception e){
			System.out.println("The method getIsAutoAccount for class EleReadingUtil throws Exception:"+e.toString());
		}
		return val;
	}

	/**
	 *取预付款自动记账情况配置
	 *0不自动记账，1表示自动记账
	 * @param con
	 * @param userlib_tem
	 * @return
	 */
	public String getIsPreAutoAccount(Connection con,String userlib_tem){
		// Same normalisation as getIsAutoAccount. On a query error "" is returned, which doLogOut
		// treats as neither "0" nor "1", so its prepayment-deduction branches are skipped.
		String chAutoSql = "select ISPREAUTOACCOUNT from p_elereadingconf where LIBCODE='"+userlib_tem+"'";
		String val = "";
		try{
			val = DbUtil.sqlSELECT(con,chAutoSql);
			if((val==null)||(val.equals("-1"))||(val.equals(""))||(val.equals("0"))){
				val = "0";
			}else{
				val = "1";
			}
		}catch(SQLException sqle){
			System.out.println("The method getIsPreAutoAccount for class EleReadingUtil throws SQLException:"+sqle.toString());
		}catch(Exception e){
			System.out.println("The method getIsPreAutoAccount for class EleReadingUtil throws Exception:"+e.toString());
		}
		return val;
	}

	/**
	 * 处理Null字串
	 * @param in
	 * @return
	 */
  public static String initStr(String in) {

		// Also maps the literal text "null" to "", which covers values already converted from null
		// to text.
		if (in == null || in.equals("null")) {
			in = "";
		}
		return in;
  }

	/**
	 * 查询条件拼装
	 * @param selecttype
	 * @param startData
	 * @param endData
	 * @return 拼装的查询条件语句
	 */
	public static String eleReadingSearchWhereStr(String selecttype,String startData,String endData){
		// The combined condition reduces to startData being empty.
		if((startData.equals("") || endData.equals("")) && startData.equals("")){
			if(!endData.equals("")){
				startData = endData;
				endData = "";
			}else{
				return "";
			}
		}
		startData = StringUtil.changeForSafeSql(startData);
		endData = StringUtil.changeForSafeSql(endData);
		String returnStr = "";
		//枚举，如读者序列、读者性别、读者记录状态等
		if(selecttype.equals("r.rdcfstate") || selecttype.equals("r.rdsex") || selecttype.equals("r.rdglobal")
			 || selecttype.equals("e.states") || selecttype.equals("e.fee")){
			if(!startData.equals("") && !endData.equals("")){
				returnStr = " and ("+selecttype+" between '"+startData+"' and '"+endData+"')";
			}else if(!startData.equals("")){
				returnStr = " and "+selecttype+"='"+startData+"'";
			}
		}else if(selecttype.equals("r.rdborndate") ||  selecttype.equals("r.rdintime") ||  selecttype.equals("r.rdstartdate") ||
						 selecttype.equals("r.rdenddate") ||  selecttype.equals("e.startdate") ||  selecttype.equals("e.enddate")){
			if(!startData.equals("") && !endData.equals("")){
				// Adding 1 day to the end's to_date makes the end day inclusive, so a range from S
				// to E covers every time on day E.
				returnStr = " and ("+selecttype+" between to_date('"+startData+"','YYYY-MM-DD') and to_date('"+endData+"','YYYY-MM-DD')+1)";
			}else if(!startData.equals("")){
				returnStr = " and to_char("+selecttype+",'YYYY-MM-DD')='"+startData+"'";
			}
		}else{
			if(!startData.equals("") && !endData.equals("")){
				returnStr  = " and ("+selecttype+" between '"+startData+"' and '"+endData+"')";
			}else if(!startData.equals("")){
				returnStr  = " and "+selecttype+" like '"+startData+"%'";
			}
		}
		return returnStr;
	}

	/**
	 * 判断日期是否为免费上机时间
	 * 1 取出免费时间段
	 * 2 判断是“yyyy-MM-dd”格式还是“yyyy-MM-dd~yyyy-MM-dd”格式
	 * 3 如果是“yyyy-MM-dd”格式，那么判断日期是否和免费日期相等
	 * 4 如果是“yyyy-MM-dd~yyyy-MM-dd”格式，那么转换成util.Date格式，然后判断日期是否在该日期范围内
	 * 5 如果该范围是颠倒的，那么就用日期和其中某个免费日期，判断是否相等
	 */
	public boolean isDateInDateContent(Date date){
		if(readingconfig.dateContent==null||readingconfig.dateContent.equals("")) return false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(date);
		String dateContent = this.readingconfig.dateContent;
		if(dateContent.indexOf(";")!=-1 || dateContent.indexOf("~")!=-1){
			String[] array = dateContent.split(";");
			for(int i=0;i<array.length;i++){
				String dateStr = array[i];
				if(dateStr.indexOf("~")!=-1){
					String[] date2Array = dateStr.split("~");
					if(date2Array.length==2){
						Date minDate = getUtilDate(date2Array[0]);
						Date maxDate = getUtilDate(date2Array[1]);
						if(minDate!=null&&maxDate!=null&&(today.equals(date2Array[0])||today.equals(date2Array[1])||(date.after(minDate)&&date.before(maxDate)))){
							return true;
						}
					}
				}else{
					if(today.equals(dateStr)) return true;
				}
			}
			return false;
		}else{
			if(today.equals(dateContent)){
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 * Returns null when the text does not parse, which makes isDateInDateContent skip that range.
	 */
	public Date getUtilDate(String str){
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = df.parse(str);
		} catch (ParseException ex) {
			return date;
		}
		return date;
	}

	/**
	 *  获取免费上机分钟数
	 */
	public int getNotCostMin(Timestamp startDate, Timestamp sysDate){
		int notCostMin = 0;//不记费分钟
		if(	readingconfig.dateContent==null
				||readingconfig.dateContent.equals("")) return notCostMin;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(sysDate.getTime());
		Date date2 = c.getTime();
		c.setTimeInMillis(startDate.getTime());
		Date date1 = c.getTime();
		Date tmpdate = date1;//从开始时间起逐日计算
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		c.setTime(getUtilDate(sdf.format(tmpdate)));
		c.add(Calendar.DATE,1);//tmpdate2  开始日期的第二天日期
		Date tmpdate2 = c.getTime();
		// Each pass advances both bounds one day, so the loop runs once per calendar day touched
		// by the session.
		while(tmpdate.before(date2)){
			//当天为免费日期时，累计当天内的上机分钟数
			if(isDateInDateContent(tmpdate)){
				if(tmpdate2.before(date2)){
					notCostMin = notCostMin +  (int) ((tmpdate2.getTime() - tmpdate.getTime()) / 1000 / 60);
				}else{
					notCostMin = notCostMin +  (int) ((date2.getTime() - tmpdate.getTime()) / 1000 / 60);
				}
			}
			tmpdate = tmpdate2;
			c.add(Calendar.DATE,1);
			tmpdate2 = c.getTime();
		}
		return notCostMin;
	}
	
	/**
   * 根据读者id获知该读者今天登记总次数
   * 没有则返回0
   * @return 今天的登记次数
   */
  private int getReaderTodaytimes(Connection con,String rdid_tmp){
    String sql  = "select count(*) from p_elereading where rdid='" + rdid_tmp + "' and " +
    		"(to_char(sysdate,'YYYY-MM-DD')= to_char(startdate,'YYYY-MM-DD') or to_char(sysdate,'YYYY-MM-DD')= to_char(enddate,'YYYY-MM-DD'))";
    int    num  = 0;
    String res  = "0";
    try {
      res = DbUtil.sqlSELECT(con,sql);
      if (res == null || res.indexOf("-1") != -1) {
        res = "0";
      }
      num = Integer.parseInt(res);
    }catch(SQLException sqle) {
      System.out.println("The method of getReaderTodaytimes for calss EleReadingUtil throws SQLException:" + sqle.toString());
    }
    return num;
  }

  /**
   * 根据读者id获知该读者今天登记上机时间
   * 没有则返回0
   * @return 今天的上机时间
   */
  private int getReaderTodayCosttime(Connection con, String rdid_tmp) {
    String sql = "select sum(costtime) from p_elereading where rdid='" +
        rdid_tmp + "' and to_char(enddate,'YYYY-MM-DD')=to_char(sysdate,'YYYY-MM-DD') and states=1";
    int num  = 0;
    String res = "0";
    try {
      res = DbUtil.sqlSELECT(con, sql);
      if (res == null || res.trim().equals("") || res.indexOf("-1") != -1) {
        res = "0";
      }
      num = Integer.parseInt(res);
    }catch (SQLException sqle) {
      System.out.println(
          "The method of getReaderTodayCosttime for calss EleReadingUtil throws SQLException:" +
          sqle.toString());
    }
    return num;
	}

  /**
	 * 根据读者id获知该电子阅览控制上机
     * 1不限制上机
     * 0正常
	 * @return 该读者的电子阅览控制参数
	 */
  private int getReaderElereadingControl(Connection con,String rdid_tmp){
    String sql  = "select elereadingnocontrol from reader where rdid='"+rdid_tmp+"'";
    int    num  = 0;
    String res  = "0";
    try {
      res = DbUtil.sqlSELECT(con,sql);
      if (res == null || res.trim().equals("") || res.indexOf("-1") != -1) {
        res = "0";
      }
      num = Integer.parseInt(res);
    } catch (SQLException sqle) {
      System.out.println("The method of getReaderTodayCosttime for calss EleReadingUtil throws SQLException:" + sqle.toString());
    }
    return num;
  }

	/**
	 * Opens a pooled connection and builds one instance, which runs the rule and config queries.
	 * The JVM then exits with status 1 whether or not anything failed.
	 */
	public static void main(String[] args) throws Exception {
		DbConnectionCache cp = DbConnectionCache.getInstance();
		System.out.println("----begin Test");
		Connection con = null;
		try {
			con = cp.getConnection();

			EleReadingUtil eu = new EleReadingUtil(con, "QDFY","222222", "eleno");
			int costMin = 0;//上机时间(分钟)

			System.out.println("costMin[" +costMin+"]");
			System.out.println("----end Test");
		}
		catch (Exception e) {
		}
		finally {
			try {
				if (con != null && !con.isClosed())con.close();
			}catch (SQLException e) {
				System.out.println("关闭连接出错：" + e.toString());
			}
		}
		System.exit(1);
	}
}
