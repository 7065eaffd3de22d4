/*
 * Prepares electronic reading room data for an operator. init resolves the default rule number,
 * branch code, reading configuration and selected rule. getUserSession builds and caches a session
 * from p_operator, p_libcode and p_op_compets. Static helpers read reader or operator passwords
 * and choose the reading rule for a reader at a branch. DbUtil.sqlSELECT results are treated as
 * "-1" for failure and as "]]"-separated columns, and string literals spliced into SQL pass
 * through escapeLiteral. init must run before the instance getUserSession, which queries by the
 * userid it sets.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EleReadingCSUtil {
	/**
	 * Filled by init one at a time, so after a false return some may still hold values from the
	 * failed attempt.
	 */
	public String libcode = null;
	public String userid = null;
	public String roleno = null;
	
	public EleReadingUtil.ReadingConfig readingconfig = null;
	public EleReadingUtil.ReadingRule selReadingRule = null;
	
	/**
	 * Session cache for the instance getUserSession; once set, it is returned without querying
	 * again, even if userid changes.
	 */
	public UserSession us = null;

    public boolean istodayfree = false;

    public EleReadingCSUtil() {

    }

    /**
     * Doubles each single quote so the value stays inside a quoted SQL literal. Example: O'Neil
     * becomes O''Neil. A null value stays null and is concatenated as the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

   /**
    * 通过工作员登录id来初始化。注意，此处的分馆取工作员登录帐户的分馆。
    * @param con
    * @param loginid
    * @return
    */
    public boolean init(Connection con,String loginid){
    	if(loginid!=null&&!loginid.equals("")){
    		this.userid=loginid;
    		// Without a default rule number, init stops before any branch lookup.
    		this.roleno=EleReadingUtil.getDefaultRuleno(con,this.userid);
    		if(roleno==null||roleno.equals("")){
    			System.out.println("错误！操作员没有设置默认电子阅览室规则！");
    			return false;
    		}
    		
    		String sql = "select libcode from p_operator where loginid='" + escapeLiteral(this.userid) + "'";
    		String res = "";
    		try {
    			res = DbUtil.sqlSELECT(con,sql);
    			// "-1", null or blank text are all treated as a missing branch code.
    			if(res==null||res.equals("-1")||res.trim().equals("")){
    				System.out.println("错误！没有找到分馆代码！");
    				return false;
    			}else{
    				this.libcode = res;
    			}
    			EleReadingUtil eu =  new EleReadingUtil(con, this.libcode, this.userid, this.roleno);
    			this.readingconfig=eu.getReadingConfig(con);
    			this.selReadingRule=eu.getSelReadingRule(con);
    			// An empty libcode in the config or an empty ruleno in the selected rule is how a
    			// missing configuration or rule is detected.
    			if(this.readingconfig.libcode.equals("")){
    				System.out.println("错误！没有找到参数配置！");
    				return false;
    			}
    			if(this.selReadingRule.ruleno.equals("")){
    				System.out.println("错误！没有找到电子预览室规则！");
    				return false;
    			}
    			return true;
    		} catch (SQLException sqle) {
    			System.out.println("The method of init for class EleReadingCSUtil Throws SQLException:" + sqle.toString());
    			return false;
    		}
    		
    	}else{
    		return false;
    	}
    }
  /**
   * 取出当前工作员的账户对象，已取过则直接返回。工作员不存在时返回null。
   * @param con
   * @param ip
   */
    public UserSession getUserSession(Connection con,String ip){
    	// A lookup that finds no operator leaves us null, so the next call queries again.
    	if(this.us==null){
    		String sql = "select recno,libcode,loginid,name,worksite,isdisplayname,style,marcname,booktype,ISSHOWWORKSITE from p_operator where loginid ='" + escapeLiteral(this.userid) + "'";
    		try {
    			String retStr = DbUtil.sqlSELECT(con,sql);
    			// A null from sqlSELECT throws here and is caught, leaving us null.
    			if (retStr.equals("-1") || retStr.trim().equals("")) {
    				return null;
    			}
    			// Columns are split on "]]" with empty ones kept, so the ten setters take
    			// fields in select-column order. Too few fields throw
    			// ArrayIndexOutOfBoundsException. Because us is already assigned, the partly filled
    			// session is returned now and on later calls.
    			String[] cols = retStr.split("]]", -1);
    			us = new UserSession();
    			us.setID(cols[0]);
    			us.setLibcode(cols[1]);
    			us.setLoginID(cols[2]);
    			us.setName(cols[3]);
    			us.setWorkSite(cols[4]);
    			us.setIsDisplayName(cols[5]);
    			us.setStyle(cols[6]);
    			us.setMarcName(cols[7]);
    			us.setBooktype(cols[8]);
    			us.setIsshoworksite(cols[9]);
    			us.setIP(ip);
    			// The branch short name is looked up for the operator's own libcode column.
    			String libname = DbUtil.sqlSELECT(con,"select SIMPLENAME from p_libcode where libcode='" + escapeLiteral(us.getLibcode()) + "'");
    			
    			us.setLibName(libname);
    			//需要修改
    			us.setLogtab("log_cir");
    			
    			sql = "select competno from p_op_compets where operatorrecno=" + us.getID();
    			String priv = DbUtil.sqlSELECT(con, sql);
    			// When sqlSELECT returns "-1", no privilege is set on the session.
    			if (!priv.equals("-1")) {
    				us.setPrivilege(priv);
    			}
    			us.setSessionXML();
    		} catch (Exception e) {
    			System.out.println("设置UserSession异常：" + e.toString());
    		}
    	}
    	return us;
    }
    
    /**
     * Builds a fresh session on every call, and looks up the branch short name for the lib
     * argument, not the operator's libcode. An exception after the session is created returns it
     * partly filled; an exception before that returns null.
     */
    public static UserSession getUserSession(Connection con,String lib, String loginid,String ip){
		UserSession usSession = null;
		String sql = "select recno,libcode,loginid,name,worksite,isdisplayname,style,marcname,booktype,ISSHOWWORKSITE from p_operator where loginid ='"
				+ escapeLiteral(loginid) + "'";
		try {
			String retStr = DbUtil.sqlSELECT(con,sql);
			if (retStr.equals("-1") || retStr.trim().equals("")) {
				return null;
			}
			String[] cols = retStr.split("]]", -1);
			usSession = new UserSession();
			usSession.setID(cols[0]);
			usSession.setLibcode(cols[1]);
			usSession.setLoginID(cols[2]);
			usSession.setName(cols[3]);
			usSession.setWorkSite(cols[4]);
			usSession.setIsDisplayName(cols[5]);
			usSession.setStyle(cols[6]);
			usSession.setMarcName(cols[7]);
			usSession.setBooktype(cols[8]);
			usSession.setIsshoworksite(cols[9]);
			usSession.setIP(ip);
			String libname = DbUtil.sqlSELECT(con,"select SIMPLENAME from p_libcode where libcode='" + escapeLiteral(lib)
					+ "'");
			
			usSession.setLibName(libname);
			//需要修改
			usSession.setLogtab("log_cir");
			
			sql = "select competno from p_op_compets where operatorrecno="
					+ usSession.getID();
			String priv = DbUtil.sqlSELECT(con, sql);
			if (!priv.equals("-1")) {
				usSession.setPrivilege(priv);
			}
			usSession.setSessionXML();
		} catch (Exception e) {
			System.out.println("设置UserSession异常22：" + e.toString());
		}
		return usSession;
	}

    public static String getRdpassword(Connection con, String rdid) {

        // "-1" is returned both when no reader row exists and when the query fails. A NULL
        // password becomes "", and with several rows the last one wins.
        String rdpasswd = "-1";
        String sql = "select rdpasswd from reader where rdid =?";
        PreparedStatement s = null;
        ResultSet res = null;
        try {
            s = con.prepareStatement(sql);
            s.setString(1, rdid);
            res = s.executeQuery();
            while (res.next()) {
            	rdpasswd = res.getString("rdpasswd");
            	if(rdpasswd==null){
            		rdpasswd="";
            	}
            }
        } catch (SQLException sqe) {
            System.out.print("getRdpassword:" + sqe.toString());
            rdpasswd = "-1";
        }finally{
        	
    		// Each close is tried on its own, so a failure closing the ResultSet still lets the
    		// statement close.
    		if(res != null){				
    			try {
    				res.close();
    			} catch (Exception e) {}
    			res = null;	
    		}
    		if(s != null){
    			try{
    				s.close();
    			 }catch (Exception e) {
    			}
    			s = null;
    			}     		
    	}      
        return rdpasswd;
    }
    
    /**
     * 根据工作员登录id，返回密码
     * @param con
     * @param loginid
     * @return
     */
    public static String getAdminpassword(Connection con, String loginid) {
        // Same contract as getRdpassword: "-1" for no row or an SQL error, "" for a NULL password,
        // the last row when there are several.
        String passwd = "-1";
        String sql = "select passwd from p_operator where loginid=?";
        PreparedStatement s = null;
        ResultSet res = null;
        try {
            s = con.prepareStatement(sql);
            s.setString(1, loginid);
            res = s.executeQuery();
            while (res.next()) {
            	passwd = res.getString("passwd");
            	if(passwd==null){
            		passwd="";
            	}
            }
        } catch (SQLException sqe) {
            System.out.print("getAdminpassword:" + sqe.toString());
            passwd = "-1";
        }finally{
    		if(res != null){				
    			try {
    				res.close();
    			} catch (Exception e) {}
    			res = null;	
    		}
    	
    		if(s != null){
    			try{
    				s.close();
    			 }catch (Exception e) {}
    			s = null;
    			}     		
    	}
        return passwd;
    }
    
    public static String getRdidRuleNo(Connection con, String rdid,String libcode,String loginid) {

        String ruleNo = "-1";
        String sql = "select rdlib,rdtype,rdlibtype from reader where rdid = '"
                + escapeLiteral(rdid) + "'";
        String rdinfoStr = "";
        try {
            rdinfoStr = DbUtil.sqlSELECT(con,sql);
        } catch (SQLException e) {
            System.out.print("getRdidRuleNo:" + e.toString());
            return "-1";
        }
        // eleReadRule holds the operator's allowed rule numbers separated by ';', which become a
        // quoted IN list. Example: "R1;R2" becomes 'R1','R2'. An empty value, "-1" or a query
        // error gives '' so the IN clause stays syntactically valid.
        String sql2="select eleReadRule from p_operator where loginid='"+escapeLiteral(loginid)+"' ";
        String strRet = "";
        try {
        	
			strRet = DbUtil.sqlSELECT(con, sql2);
			if(!strRet.equals("")&&!strRet.equals("-1"))
			{
				String[] arrRet=strRet.split(";");
				strRet="";
				for(int i=0;i<arrRet.length;i++){
					if(i>0){
						strRet+=",";
					}
					strRet+="'"+escapeLiteral(arrRet[i])+"'";
				}
			}
			else
			{
				strRet="''";
			}
		} catch (SQLException e1) {
			strRet="''";
		}
        // Trailing empty strings are kept, so an empty rdlibtype still yields three parts.
        // An unknown reader fails this check.
        String[] rdinfo = rdinfoStr.split("]]", -1);
        if (rdinfo.length != 3) {
            return "-1";
        }
        String rdlibcode = rdinfo[0];
        String rdtype = rdinfo[1];
        String rdLibtype=rdinfo[2];
        // A reader registered at another branch is classified by rdlibtype instead of rdtype; when
        // that is blank, no rule applies and "-1" is returned.
        if(!rdlibcode.equals(libcode))
        {
        	rdtype=rdLibtype;
        	if(rdtype.trim().equals("")){
        		return "-1";
        	}
        }
        // Wrapping in ';' makes a type match only as a whole item. Example: rdtypestr "A;B" becomes
        // ";A;B;", which "%;B;%" matches. rownum=1 limits the result to one rule.
        sql = "select ruleno from p_elereadingrule where (';'|| rdtypestr ||';') like ?"
                + " and libcode =? and ruleno in("+strRet+") and rownum=1";
        PreparedStatement s = null;
        ResultSet res = null;      
        try {
            s = con.prepareStatement(sql);
            s.setString(1, "%;" + rdtype + ";%");
            // Rules are limited to the requested branch, not the reader's own branch.
            s.setString(2, libcode);
            res = s.executeQuery();
            // ruleNo stays "-1" when no rule matches; a NULL ruleno becomes "".
            while (res.next()) {
                ruleNo = res.getString("ruleno");
                if(ruleNo==null){
                	ruleNo="";
                }
            }
        } catch (SQLException sqe) {
            System.out.print("getRdidRuleNo:" + sqe.toString());
            ruleNo = "-1";
        }finally{
        	
    		if(res != null){				
    			try {
    				res.close();
    			} catch (Exception e) {}
    			res = null;	
    		}
    		if(s != null){
    			try{
    				s.close();
    			 }catch (Exception e) {
    			}
    			s = null;
    			}     		
    	}
        
        return ruleNo;
    }
}
