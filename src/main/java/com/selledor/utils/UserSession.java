/*
 * Holds one logged-in operator's session state: identity, library and site codes, display and sort
 * preferences, privileges and per-library return settings. It also writes operation log rows on
 * that operator's behalf. setPrivilege fills the list that hasPriv checks, and setSessionXML
 * snapshots selected fields into the string getSessionXML returns. The log and log_cir overloads
 * build INSERT statements from libcode, loginID and ip plus caller data, run them through
 * DbUtil.sqlDML and mirror log_cir rows to LogForCirUtil. setLogtab must run before the log
 * overloads, and the log_cir fallbacks switch logtab to log_cir for all later calls.
 */
package com.selledor.utils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class UserSession implements Serializable {
    /**
     * Initialized here because neither constructor sets it, so getID and setSessionXML see an
     * empty string until setID runs.
     */
    private String ID = "";

    private String loginID;

    private String name;

    private String worksite;

    private String isdisplayname;
    private String score;
    private String libcode;
    private String libname;

    private String role;

    private String privilege;
    private String xml;
    private String ip;
    private String logtab;
    private String marcname;
    private String style;
    private String booktype;
    private String order_by;
    private String order_by_type;
    private String isshowworksite;
	private String telNO;
    private String email;
    private String passwd;
    //存储用户所能操作的各馆的 异地还书还本方式Map
    private Map<String,String> returnLocalMap;
    //该值为操作员当前站点 设置的 还书地点，和原地还点不同 保存后需修改；
    private String tmpSiteLocal;
    //1 为本地  2 为异地
    private int innerlibreturnlocalway;
    private int outterlibreturnlocalway;
    //该属性记录 登录后首字母  需要记录的属性有BA,BB,OB,BD,HD,CA
    private String inholdbyorglocallist;
    
	public String getInholdbyorglocallist() {
		return inholdbyorglocallist;
	}

	public void setInholdbyorglocallist(String inholdbyorglocallist) {
		this.inholdbyorglocallist = inholdbyorglocallist;
	}

	public int getInnerlibreturnlocalway() {
		return innerlibreturnlocalway;
	}

	public void setInnerlibreturnlocalway(int innerlibreturnlocalway) {
		this.innerlibreturnlocalway = innerlibreturnlocalway;
	}

	public int getOutterlibreturnlocalway() {
		return outterlibreturnlocalway;
	}

	public void setOutterlibreturnlocalway(int outterlibreturnlocalway) {
		this.outterlibreturnlocalway = outterlibreturnlocalway;
	}

	public String getTmpSiteLocal() {
		return tmpSiteLocal;
	}

	public void setTmpSiteLocal(String tmpSiteLocal) {
		this.tmpSiteLocal = tmpSiteLocal;
	}

	//return4opreate表示 当前馆能够操作的分馆列表
	private String opretsite;
	
	public String getOpretsite() {
		return opretsite;
	}

	public void setOpretsite(String opretsite) {
		this.opretsite = opretsite;
	}

	public Map<String, String> getReturnLocalMap() {
		return returnLocalMap;
	}

	public void setReturnLocalMap(Map<String, String> returnLocalMap) {
		this.returnLocalMap = returnLocalMap;
	}
	/**
	 * Delegates to HashMap.put, so a repeated library code replaces the earlier value.
	 */
	public void addReturnLocalMap(String key, String value){
		this.returnLocalMap.put(key, value);
	}	
	/**
	 * Returns an empty string when the code has no entry or its value is blank after trimming;
	 * otherwise it returns the stored value untrimmed. For example, a value of two spaces gives an
	 * empty string, while " X" comes back as " X".
	 */
	public String getLibReturnLocal(String argslibcode){
		String returnlocal = this.returnLocalMap.get(argslibcode);
		if(returnlocal == null || returnlocal.trim().equals(""))
			return "";
		else
			return returnlocal;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelNO() {
		return telNO;
	}

	public void setTelNO(String telNO) {
		this.telNO = telNO;
	}

	/**
	 * Raw Vector of trimmed privilege entries. Only setPrivilege fills it, hasPriv reads it, and
	 * both constructors create it empty.
	 */
	Vector privilegeV;

    /**
     * Sets the fields used by setSessionXML, plus telNO, email, opretsite and tmpSiteLocal, to
     * empty strings, except score "0" and order_by "indate". passwd and inholdbyorglocallist stay
     * null.
     */
    public UserSession() {
        this.loginID = "";
        this.name = "";
        this.worksite = "";
        this.isdisplayname = "";
        this.score = "0";
        this.libcode = "";
        this.libname = "";
        this.role = "";
        this.privilege = "";
        this.xml = "";
        this.ip = "";
        this.logtab = "";
        this.marcname="";
        this.style="";
        this.booktype="";
        this.order_by="indate";
        this.order_by_type="";
        this.isshowworksite="";
        this.privilegeV = new Vector();
        this.telNO = "";
        this.email = "";
        this.returnLocalMap = new HashMap<String,String>();
        this.opretsite="";
        this.tmpSiteLocal="";
    }

    /**
     * Takes login, IP, library, work site and display flag from the caller and blanks most other
     * fields. Unlike the no-argument constructor, it leaves order_by, order_by_type,
     * isshowworksite, telNO and email null, so setSessionXML writes the text null for the first
     * three.
     */
    public UserSession(String loginid_tmp, String ip_tmp, String libcode_tmp,
                       String worksite_tmp, String isdisplayname_tmp) {
        this.loginID = loginid_tmp;
        this.name = "";
        this.worksite = worksite_tmp;
        this.isdisplayname = isdisplayname_tmp;
        this.score = "0";
        this.libcode = libcode_tmp;
        this.libname = "";
        this.role = "";
        this.privilege = "";
        this.xml = "";
        this.ip = ip_tmp;
        this.logtab = "";
        this.booktype="";
        this.marcname="";
        this.style="";
        this.privilegeV = new Vector();
        this.returnLocalMap = new HashMap<String,String>();
        this.opretsite="";
        this.tmpSiteLocal="";
    }



      public void  setStyle(String in){
       style=in;
      }
      public   String getStyle(){
       return  style;
      }

      public void  setMarcName(String in){
        marcname=in;
      }
      public   String getMarcName(){
        return  marcname;
     }
    public void setID(String in) {
        ID = in;
    }

    public void setIP(String in) {
        ip = in;
    }

    public String getIP() {
        return ip;
    }

    public String getID() {
        return ID;
    }

    public void setLoginID(String in) {
        loginID = in;
    }

    public String getLoginID() {
        return loginID;
    }

    public void setName(String in) {
        name = in;
    }

    public String getName() {
        return name;
    }

    public void setWorkSite(String in) {
        worksite = in;
    }

    public String getWorkSite() {
        return worksite;
    }

    public void setIsDisplayName(String in) {
        isdisplayname = in;
    }

    public String getIsDisplayName() {
        return isdisplayname;
    }

    public void setScore(String in) {
        score = in;
    }

    public String getScore() {
        return score;
    }

    public void setLibcode(String in) {
        libcode = in;
    }

    public void setLibName(String in) {
        libname = in;
    }

    public String getLibcode() {
        return libcode;
    }

    public String getLibName() {
        return libname;
    }

    public void setRole(String in) {
        role = in;
    }
    public void setLogtab(String in) {
        logtab = in;
    }

    public String getRole() {
        return role;
    }

    /**
     * Appends to privilegeV without clearing it, so a second call adds to the entries of the first
     * while privilege keeps only the newest string. For example, "READ [[ LOAN [[  " splits into
     * READ, LOAN and a single space; the space trims to empty and is dropped, leaving two entries.
     * A null argument throws at split.
     */
    public void setPrivilege(String in) {
        this.privilege = in;
        // 权限串以 " [[ " 分隔，逐项去空格后存入权限列表
        String[] privilegeArr = this.privilege.split(" \\[\\[ ");
        for(int i=0;i<privilegeArr.length;i++){
            privilegeArr[i]=privilegeArr[i].trim();
            if(!privilegeArr[i].equals("")){
                privilegeV.add(privilegeArr[i]);
            }
        }
        privilegeArr=null;
    }

    public String getPrivilege() {
        return privilege;
    }

    /**
     * Exact, case-sensitive match against trimmed entries, so hasPriv(" READ") is false even after
     * setPrivilege("READ").
     */
    public boolean hasPriv(String priv) {
    	 return privilegeV.contains(priv);
    }

    /**
     * Copies the current field values into the snapshot as they are. The snapshot goes stale after
     * any setter until this method is called again.
     */
    public void setSessionXML() {
        xml = "<SESSION>"
                + "<ID>" + this.ID + "</ID>"
                + "<LOGINID>" + this.loginID + "</LOGINID>"
                + "<LIBCODE>" + this.libcode + "</LIBCODE>"
                + "<LIBNAME>" + this.libname + "</LIBNAME>"
                + "<SCORE>" + this.score + "</SCORE>"
                + "<NAME>" + this.name + "</NAME>"
                + "<WORKSITE>" + this.worksite + "</WORKSITE>"
                + "<ISDISPLAYNAME>" + this.isdisplayname + "</ISDISPLAYNAME>"
                + "<ROLE>" + this.role + "</ROLE>"
                + "<STYLE>" + this.style + "</STYLE>"
                + "<MARCNAME>" + this.marcname + "</MARCNAME>"
                + "<BOOKTYPE>" + this.booktype + "</BOOKTYPE>"
                + "<ORDERBY>" + this.order_by + "</ORDERBY>"
                + "<ORDERBYTYPE>" + this.order_by_type + "</ORDERBYTYPE>"
                + "<ISSHOWWORKSITE>" + this.isshowworksite + "</ISSHOWWORKSITE>"
                + "</SESSION>";
    }


    /**
     * Returns the text from the last setSessionXML call, or the empty string both constructors
     * set.
     */
    public String getSessionXML() {
        return xml;
    }

    /**
     * Doubles each single quote so the value can sit inside a SQL string literal; for example,
     * it's becomes it''s. String.valueOf turns a null argument into the text null rather than
     * throwing.
     */
    private static String esc(String value) {
        return String.valueOf(value).replace("'", "''");
    }


    /**
     * Writes one row to the table named by logtab, so setLogtab must have run first; with the
     * default empty string the statement names no table. dat1 goes in unquoted as a number, and
     * regtime is the database's SYSDATE. When logtab equals log_cir, ignoring case, the same SQL
     * goes through LogForCirUtil.changSysdateToTime and then logCirSql.
     */
    public void log(Connection con, String logtype, int dat1, String dat2, String dat3, String dat4) throws SQLException{
        String logSQL = "insert into " + this.logtab
                + " (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,regtime) values ("
                + "'" + esc(logtype) + "',"
                + "'" + esc(libcode) + "',"
                + "'" + esc(loginID) + "',"
                + "'" + esc(ip) + "',"
                + dat1 + ","
                + "'" + esc(dat2) + "',"
                + "'" + esc(dat3) + "',"
                + "'" + esc(dat4) + "',SYSDATE)";
        DbUtil.sqlDML(con, logSQL);
        if (this.logtab.toLowerCase().equals("log_cir")) {
            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
        }
    }
   /**
    * regtime is spliced in unquoted, so it must be a SQL expression such as the to_date(...) text
    * the regtime log_cir overload builds, not a bare date string.
    */
   public void  log(Connection con, String logtype, int dat1, String dat2, String dat3, String dat4,String regtime) throws SQLException{
        String logSQL = "insert into " + this.logtab
                + " (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,REGTIME) values ("
                + "'" + esc(logtype) + "',"
                + "'" + esc(libcode) + "',"
                + "'" + esc(loginID) + "',"
                + "'" + esc(ip) + "',"
                + dat1 + ","
                + "'" + esc(dat2) + "',"
                + "'" + esc(dat3) + "',"
                + "'" + esc(dat4) + "',"+regtime+")";
        DbUtil.sqlDML(con, logSQL);
        if (this.logtab.toLowerCase().equals("log_cir")) {
            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
        }
    }

   /**
    * loantime, returntime and regtime are all inserted unquoted, so each must be a SQL expression
    * such as SYSDATE or a to_date call. Only the text columns pass through esc.
    */
   public void  log(Connection con, String logtype, int dat1, String dat2, String dat3, String dat4,String loantime,String returntime ,String regtime) throws SQLException{
        String logSQL = "insert into " + this.logtab
                + " (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,loan_time,return_time,REGTIME) values ("
                + "'" + esc(logtype) + "',"
                + "'" + esc(libcode) + "',"
                + "'" + esc(loginID) + "',"
                + "'" + esc(ip) + "',"
                + dat1 + ","
                + "'" + esc(dat2) + "',"
                + "'" + esc(dat3) + "',"
                + "'" + esc(dat4) + "',"
                +loantime+","
                +returntime+","
                +regtime+")";
        DbUtil.sqlDML(con, logSQL);
        if (this.logtab.toLowerCase().equals("log_cir")) {
            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
        }
    }

    /**
     * An empty dat1 becomes SQL null; any other value is inserted unquoted, so it must be numeric
     * text such as 12. A null dat1 throws NullPointerException at the equals check.
     */
    public void log(Connection con, String logtype, String dat1, String dat2, String dat3, String dat4) throws SQLException {
        if (dat1.equals("")) {
            dat1 = "null";
        }
        String logSQL = "insert into " + this.logtab
                + " (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,regtime) values ("
                + "'" + esc(logtype) + "',"
                + "'" + esc(libcode) + "',"
                + "'" + esc(loginID) + "',"
                + "'" + esc(ip) + "',"
                + dat1 + ","
                + "'" + esc(dat2) + "',"
                + "'" + esc(dat3) + "',"
                + "'" + esc(dat4) + "',SYSDATE)";
        DbUtil.sqlDML(con, logSQL);
        if (this.logtab.toLowerCase().equals("log_cir")) {
            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
        }
    }

    /**
     * Works like the four-data String overload, with a fifth quoted text column, data5.
     */
    public void log(Connection con, String logtype, String dat1, String dat2, String dat3, String dat4, String dat5) throws SQLException {
        if (dat1.equals("")) {
            dat1 = "null";
        }
        String logSQL = "insert into " + this.logtab
                + " (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,data5,regtime) values ("
                + "'" + esc(logtype) + "',"
                + "'" + esc(libcode) + "',"
                + "'" + esc(loginID) + "',"
                + "'" + esc(ip) + "',"
                + dat1 + ","
                + "'" + esc(dat2) + "',"
                + "'" + esc(dat3) + "',"
                + "'" + esc(dat4) + "',"
                + "'" + esc(dat5) + "',SYSDATE)";
        DbUtil.sqlDML(con, logSQL);
        if (this.logtab.toLowerCase().equals("log_cir")) {
            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
        }
    }

    /**
     * With both times non-empty, writes straight to log_cir, converting the times with to_date in
     * YYYY-MM-DD HH24:MI:SS form, and always mirrors the row to LogForCirUtil. Otherwise it falls
     * back to the four-data log, which uses SYSDATE and drops the times.
     */
    public void log_cir(Connection con, String logtype, String dat1, String dat2, String dat3, String dat4, String loanTime, String returnTime) throws SQLException {
        String logSQL;
        if (loanTime != null && !loanTime.equals("") && returnTime != null && !returnTime.equals("")) {
            if (dat1.equals("")) {
                dat1 = "null";
            }
            logSQL = "insert into "
                    + " log_cir "
                    + " (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,loan_time,return_time,"
                    + "regtime) values ("
                    + "'" + esc(logtype) + "',"
                    + "'" + esc(libcode) + "',"
                    + "'" + esc(loginID) + "',"
                    + "'" + esc(ip) + "',"
                    + dat1 + ","
                    + "'" + esc(dat2) + "',"
                    + "'" + esc(dat3) + "',"
                    + "'" + esc(dat4) + "',"
                    + " to_date('" + esc(loanTime) + "','YYYY-MM-DD HH24:MI:SS')" + ","
                    + " to_date('" + esc(returnTime) + "','YYYY-MM-DD HH24:MI:SS')" + ","
                    + "SYSDATE)";
            DbUtil.sqlDML(con, logSQL);
            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
        } else {
            // Overwrites the session's logtab for good, so every later log call on this session
            // also writes to log_cir. The fallback needs this because log reads the table name
            // from this field.
            this.logtab = "log_cir";
            this.log(con, logtype, dat1, dat2, dat3, dat4);
        }
    }
  
      /**
       * Unlike the other log_cir overloads, regtime is also converted with to_date instead of
       * using SYSDATE. If either time is missing, regtime is wrapped in the same to_date text and
       * passed to the log overload that takes a raw regtime expression.
       */
      public void log_cir(Connection con, String logtype, int dat1, String dat2, String dat3, String dat4, String loanTime, String returnTime,String regtime) throws SQLException {
        String logSQL;
        if (loanTime != null && !loanTime.equals("") && returnTime != null && !returnTime.equals("")) {
            logSQL = "insert into "
                    + " log_cir "
                    + " (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,loan_time,return_time,"
                    +"regtime) values ("
                    + "'" + esc(logtype) + "',"
                    + "'" + esc(libcode) + "',"
                    + "'" + esc(loginID) + "',"
                    + "'" + esc(ip) + "',"
                    + dat1 + ","
                    + "'" + esc(dat2) + "',"
                    + "'" + esc(dat3) + "',"
                    + "'" + esc(dat4) + "',"
                    + " to_date('" + esc(loanTime) + "','YYYY-MM-DD HH24:MI:SS')" + ","
                    + " to_date('" + esc(returnTime) + "','YYYY-MM-DD HH24:MI:SS')" + ","
                    + " to_date('" + esc(regtime) + "','YYYY-MM-DD HH24:MI:SS')" + ")";
            DbUtil.sqlDML(con, logSQL);
            LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
        } else {
            this.logtab = "log_cir";
            this.log(con, logtype, dat1, dat2, dat3, dat4," to_date('" + esc(regtime) + "','YYYY-MM-DD HH24:MI:SS')");
        }
    }

    /**
     * Only the two-time branch checks the sqlDML result: -1 throws an SQLException carrying the
     * statement and skips the mirror. The fallback through log does not check it.
     */
    public void log_cir(Connection con, String logtype, int dat1, String dat2, String dat3, String dat4, String loanTime, String returnTime) throws SQLException {
         String logSQL;
        if (loanTime != null && !loanTime.equals("") && returnTime != null && !returnTime.equals("")) {
            logSQL = "insert into "
                    + " log_cir "
                    + " (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,loan_time,return_time,"
                    +"regtime) values ("
                    + "'" + esc(logtype) + "',"
                    + "'" + esc(libcode) + "',"
                    + "'" + esc(loginID) + "',"
                    + "'" + esc(ip) + "',"
                    + dat1 + ","
                    + "'" + esc(dat2) + "',"
                    + "'" + esc(dat3) + "',"
                    + "'" + esc(dat4) + "',"
                    + " to_date('" + esc(loanTime) + "','YYYY-MM-DD HH24:MI:SS')" + ","
                    + " to_date('" + esc(returnTime) + "','YYYY-MM-DD HH24:MI:SS')" + ","
                    + "SYSDATE)";
             String ret=DbUtil.sqlDML(con, logSQL);
            if(ret.equals("-1")){
            	throw new SQLException("日志记录失败有误！"+logSQL);
            }else{
            	LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(logSQL));
            }
            
        } else {
            this.logtab = "log_cir";
            this.log(con, logtype, dat1, dat2, dat3, dat4);
        }  
    }

	public String getBooktype() {
		return booktype;
	}

	public void setBooktype(String booktype) {
		this.booktype = booktype;
	}
	
	
	  public String getOrder_by() {
			return order_by;
		}

		public void setOrder_by(String order_by) {
			this.order_by = order_by;
		}

		public String getOrder_by_type() {
			return order_by_type;
		}

		public void setOrder_by_type(String order_by_type) {
			this.order_by_type = order_by_type;
		}

		public String getIsshoworksite() {
			return isshowworksite;
		}

		public void setIsshoworksite(String isshoworksite) {
			this.isshowworksite = isshoworksite;
		}
	
}
