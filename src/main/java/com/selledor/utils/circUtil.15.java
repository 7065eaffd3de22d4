package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class circUtil {

	String sLibCode="";	
	
	
	/**
	 * 获取延期后到期时间
	 * @param con 数据库连接
	 * @param time 原到期时间
	 * @param libcode 延期规则发布图书馆
	 * @return 跳过延期日期后的到期时间字符串
	 */
	public static String getDelayDateStr(Connection con,Timestamp time,String libcode){
		String strTime = time.toString();	

		try{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			String tmpDate = format.format(time);					
			Date date = format.parse(tmpDate);

		String strResult = "";
		// 单引号转义，防止SQL注入
		String safeLibcode = libcode == null ? null : libcode.replace("'", "''");
		
		boolean flag = true;
		while(true == flag){				
			String strDelayDatesSql = " select count(distinct(singledate)) from delaydate where singledate=to_date('"+format.format(date)+"','yyyy-MM-dd') and "+
										" libcode='"+safeLibcode+"'";				
										
			String countResult = DbUtil.sqlSELECT(con,strDelayDatesSql);
			int count = 0;
			if(!countResult.trim().equals("") && !countResult.equals("-1"))
				count = Integer.parseInt(countResult);
			if(0 < count){
				Calendar cal = Calendar.getInstance();
				try{
					cal.setTime(date);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					date = cal.getTime();
				}catch(Exception e){
					e.printStackTrace();
				}
				flag = true;
			}else{
				flag = false;	
			}							
		}
		
		strResult = format.format(date);	
		if(!strResult.trim().equals("")) strTime = strResult+" "+strTime.substring(11);
		}catch(Exception e){
			System.out.println("获取延期后的日期异常:"+e.getMessage());
		}
		return strTime;						
	}


	/**
	 * 功能: 判断读者是否有在流通中心借阅该条码的数据
	 * @param con  数据库连接
	 * @param bookbarno 条码号
	 * @return boolean 是否有在流通中心借阅该条码的数据
	 */
	boolean hasLoanRecord(Connection con,String bookbarno){
		String sql = "select rdid " + " , barcode " +
				"from loan_work where barcode = ?";
		
		PreparedStatement stmt =null;
		ResultSet res = null;
		try{
			stmt = con.prepareStatement(sql);
			stmt.setString(1, bookbarno);
			res = stmt.executeQuery();
			if(res.next())
				return true;
		}catch(SQLException e){
			e.printStackTrace();
			return false;
		}finally{
			try{
				if(res!=null) res.close();
				if(stmt!=null) stmt.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;	
	}
	

    /**
     * 获取条码号对应图书的借阅时间
     * @param con   数据库连接
     * @param bookbarno 条码号
     * @return 借阅时间
     */
    Date getLoanDate(Connection con,String bookbarno){
        String sql = "select loandate from loan_work where barcode=?";
        java.util.Date loandate = null;
        PreparedStatement st = null;
        java.sql.ResultSet rs = null;
        try{
        st = con.prepareStatement(sql);
        st.setString(1, bookbarno);
        rs = st.executeQuery();
        if(rs.next()){
        	loandate = rs.getTimestamp(1);
           }
        }catch(SQLException e){
        }finally{
        	try{
            rs.close();
            st.close();
        	}catch(Exception e1){            
            }
        }
        return loandate;
    }
    

	/**
	 * 图书是否可以续借
	 * @param con 数据库连接
	 * @param bookbarno 条码号
	 * @return 是否可以续借
	 */
	boolean isBookRenewable(Connection con, String bookbarno) {
		boolean ret = true;
		PreparedStatement s = null;
		ResultSet res = null;
		
		String sql = "";
		try {
			sql = "SELECT barcode,state,cirtype,orglocal,orglib "
					+ " FROM holding WHERE barcode =?";
			s = con.prepareStatement(sql);
			s.setString(1, bookbarno);

			res = s.executeQuery();
			if (res.next()) {
				String cirtype = getUtil.getString(res, "cirtype");
				String orglib = getUtil.getString(res, "orglib");//图书物主
				String orglocal = getUtil.getString(res, "orglocal");
				// 判断当前数据库中是否有外借记录
				if(!hasLoanRecord(con,bookbarno)){
					addMsg("313", "条码["+bookbarno+"]无对应外借记录，不能进行续借！");
					ret = false;
				} else {		
					if (!orglib.equals(sLibCode)) {//跨馆图书
						String rdlibtype = getRdlibtype(con,bookbarno);
						circRuleItem tempItem = getCircRuleItem(rdlibtype,cirtype,orglib,orglocal);
						if (tempItem == null) {
							addMsg("305", "该读者不能在馆际借还该类图书。请去: [" + orglib + "]续借!");
							ret = false;
						}
					} else{//本馆图书
						if (!isInWorkSite(orglocal)) {
							addMsg("304", "条码["+bookbarno+"]不是本室图书，请去: [" + this.getLocalName(con,orglocal) + "]续借!");
							ret = false;
						}
					}
					// 图书续借时对预约规则的判断
					resUtil resutil = new resUtil();
					if(!resutil.canRenew(con,sLibCode,bookbarno)){
						addMsg("RES", "该图书有人预约，根据本馆规则不能续借!");
						ret = false;
					}
				}
			} else {
				addMsg("302", "条码[" + bookbarno + "]没有找到!");
				ret = false;
			}
		} catch (SQLException sqe) {
			addMsg("313", "查询失败， 因为 : " + sqe.toString());
			ret = false;
		} finally {
			try {
				if (res != null) res.close();
				if (s != null) s.close();
			} catch (Exception e) {

			}
		}
		return ret;
	}
	
}
