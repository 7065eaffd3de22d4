package com.selledor.utils;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

final public class circUtil
{	
	public UserSession us ;
	private String loan_time , return_time;//借还时间
 	String payFromOtherCardNo = "";
	Vector vMsg;	
	
	String sLibCode  = "";
	
	//根据已知日期,计算出应该顺延的日期
	/// <param name="con">数据库链接</param>
	/// <param name="libcode">图书馆号</param>
	/// <param name="d">日期</param>
	Timestamp delayDate(Connection con,String libcode, Timestamp d)
	{	
		Timestamp ret = d;		;
		GregorianCalendar   gc=new GregorianCalendar(); 
		gc.setTime(ret); 		

		Timestamp singledate = null;
		int delaytype = 1;
		
		String sDate = gc.get(Calendar.YEAR)+"-"+(gc.get(Calendar.MONTH)+1)+"-"+gc.get(Calendar.DATE);				
		
		String sql = "SELECT (singledate+1) as singledate FROM delaydate WHERE "
									+ " libcode = '"+libcode+"' AND (singledate+1) > TO_DATE('"+sDate+"','YYYY-MM-DD','NLS_DATE_LANGUAGE = American')"
									+ " ORDER BY singledate";
									
		boolean overtype1 = false;
		boolean overtype2 = false;
		Statement s = null;
		ResultSet res = null;
		try
		{	
			s = con.createStatement();
			res = s.executeQuery(sql);
			boolean bt = false;
			while(res.next())
			{
				singledate = res.getTimestamp("singledate");
				bt = isTomorrow(ret,singledate);
												 		
				if(compareDay(ret,singledate)<0 && !bt)
				{	
					break;
				}
				else if(bt)
				{			
					ret = singledate;		
				}		
			}	
		}
		catch(SQLException e)
		{	
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}	
		return ret;
	}

	//以今天为准计算顺延日期
	/// <param name="con">数据库链接</param>
	/// <param name="libcode">图书馆号</param>
	Timestamp delayDate(Connection con,String libcode)
	{
		Date today = new Date();
		GregorianCalendar   gc=new GregorianCalendar(); 
		gc.setTime(today); 
		Timestamp d = new Timestamp(gc.getTimeInMillis()); 
		return delayDate(con,libcode,d);
	}

	//已借书的总金额
	double getLoanedValue(Connection con,String rdid)
	{
		double allValue = 0;
		Statement s = null;
		ResultSet res = null;
		try
		{	
			s = con.createStatement();
			String sql = "SELECT SUM(h.singleprice) allvalue " +
								" FROM loan_work l , holding h " +
								" WHERE l.rdid = '"+rdid+"' AND l.barcode = h.barcode";
			res = s.executeQuery(sql);
			if(res.next())
				allValue = getUtil.getDouble(res,"allvalue");
			//加上集群读者的
			if(ClusterLoanClientUtil.isClusterLoan){
				sql = "select sum(singleprice) as  allvalue from rdclusterloan where rdid='" + rdid + "'";
				res = s.executeQuery(sql);
				if(res.next())
					allValue = allValue +  getUtil.getDouble(res,"allvalue");
			}
		}
		catch(SQLException sqe)
		{
			
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}		
		return allValue;
	}

	//最大钱数
	double getMaxValue(Connection con,String rdtype,String rdid)
	{
		double maxValue = 0;		
		double rate = 0;
		double deposite = 0;
		Statement s = null;
		ResultSet res = null;
		try
		{	
			s = con.createStatement();
			String sql = "SELECT rate FROM p_rctype  WHERE readertype = '"+rdtype+"'";
			res = s.executeQuery(sql);
			if(res.next())
				rate = getUtil.getDouble(res,"rate");
			sql = "select deposit from rdaccount where rdid='"+rdid+"'";
			res = s.executeQuery(sql);
			if(res.next())
				deposite = getUtil.getDouble(res,"deposit");
			maxValue = rate*deposite;
		}
		catch(SQLException sqe)
		{
			System.out.println("判断读者借阅最大钱数:rate="+rate+"deposite="+deposite+"maxValue="+maxValue+"异常"+sqe.toString());
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}		
		return maxValue;
	}

	//写circlog的操作日志信息
	void writeLog(Connection con,String logtype,String libcode,String userid
		,String sessionid,String tablename,String data2,String data3,String data4) throws SQLException
	{	
		writeLog( con,logtype,libcode,userid,sessionid,tablename,0,data2,data3,data4);
	}

	void writeLog(Connection con,String logtype,String libcode,String userid
		,String sessionid,String tablename,int data1,String data2,String data3,String data4) throws SQLException
	{	
		us.log_cir(con,logtype,data1,data2,data3,data4,loan_time,return_time);
	}
	
	//页面初始化	
	/// <param name="curfun">操作类型</param>
	public String initPage(int curfun)
	{
		String xmlString = "";		

		if(curfun==1||curfun==4)
			xmlString = wrapReturn(0,"","","","","rdid",curfun,0);
		else
			xmlString = wrapReturn(0,"","","","","barcode",curfun,0);

		return xmlString;
	}

	//缴费	
	//<param name="rdid">读者ID</param>
	//<param name="barcode">条码号</param>
	//<param name="curfun">操作类型</param>
	/// <param name="paytype">付款方式</param>
	public String pay(Connection con,String rdid,String barcode,String curfun,String paytype)
	{
		vMsg.clear();
		String xmlString = "";
		
		String sql = "";
		String updateFeememo = "";
		if (payFromOtherCardNo != null && !payFromOtherCardNo.equals("")) {
			updateFeememo = ",feememo=feememo||'"+payFromOtherCardNo+"'";
		}
		
		
		sql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE\t,regman = '"+ us.getLoginID()+"',reglib='"+sLibCode+"',paytype='"+paytype+"'"+updateFeememo
				+ " WHERE paysign = 0 AND rdid = '"+rdid+"'";	
		Statement s = null;
		ResultSet res = null;
		boolean isDetBalance = false;
		int pay = 0;
		try
		{
			s = con.createStatement();
			String tmpsql = "SELECT rdid,feetype,fee,barcode,bookrecno,tranid FROM CIR_FIN "
				+" WHERE paysign = 0 AND rdid = '"+rdid+"' order by fee asc";
			res = s.executeQuery(tmpsql);
			String moneyStr = "0";
			if(paytype.equals("4")){
				moneyStr = DbUtil.sqlSELECT(con,"select sum(fee) FROM CIR_FIN "
						+" WHERE paysign = 0 AND rdid = '"+rdid+"'");
			}
				
			while(res.next())
			{	
				String bar = getUtil.getString(res,"barcode");
				String feetype = getUtil.getString(res,"feetype");
				String bookrecno = getUtil.getString(res,"bookrecno");
				String tranid = getUtil.getString(res,"tranid");
				double fee = getUtil.getDouble(res,"fee");
				
				if (paytype.equals("3")) { // 预付费的情况
					String chk_sql = "select is_insuffic_pay_of_pre from p_libpara where libcode='"
							+ us.getLibcode() + "'";
					String chkprePay = DbUtil.sqlSELECT(con, chk_sql);
					if (chkprePay.equals("1")) { // 允许余额不足的情况下预付费
						String pre_sql = "select nvl(PREPAY,'0') as prepay from rdaccount where rdid='"
								+ rdid + "'";
						String balanceStr = DbUtil.sqlSELECT(con, pre_sql);
						double premoney = Double.parseDouble(balanceStr);
						if (premoney < fee) {// 余额不足，先扣尽余额
							isDetBalance = true;
							if (premoney != 0) {
								String presql = "update rdaccount set PREPAY=0 where rdid='"
										+ rdid + "'";

								String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) "
										+ "values ('"
										+ rdid
										+ "','115',-"
										+ premoney
										+ ",sysdate,'"
										+ us.getLoginID()
										+ "','"
										+ us.getLibcode()
										+ "','"
										+ bar + "','" + bookrecno + "',1," + Common.getCirfinTranID() +")";
								DbUtil.sqlDML(con, Csql);
								LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(Csql));

								String upStr = DbUtil.sqlDML(con, presql);
								LogForCirUtil.logCirSql(presql);
								if (upStr == null || upStr.equals("")
										|| upStr.equals("-1")) {
									System.out.println("[" + rdid + "]条码["
											+ bar + "]罚款从预付款扣除[" + fee
											+ "]失败!");
								}

								String insertsql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paytype,paysign,tranid) "
										+ "values ('"
										+ rdid
										+ "','"
										+ feetype
										+ "',"
										+ premoney
										+ ",sysdate,'"
										+ us.getLoginID()
										+ "','"
										+ us.getLibcode()
										+ "','"
										+ bar
										+ "','"
										+ bookrecno + "',3,1," + Common.getCirfinTranID() +")";

								String sql_tmp = "UPDATE cir_fin SET  fee=fee-"
										+ premoney
										+ "  WHERE  paysign = 0 and rdid = '"
										+ rdid
										+ "' and tranid='" + tranid+ "'";
								sql_tmp += " ]] " + insertsql;
								DbUtil.batchDML(con, sql_tmp);
								LogForCirUtil.logCirSqlBatch(sql_tmp);

								// 减完之后
								fee = premoney;

								addMsg("205-2", "罚款从预付款扣除" + premoney + "成功！");
							} else {
								break;
							}
						} else {//钱够
								if(premoney != 0){
									String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+rdid+"'";					
									String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) "+
													"values ('"+rdid+"','115',-"+fee+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+
													bar+"','"+bookrecno+"',1," + Common.getCirfinTranID() + ")";
									DbUtil.sqlDML(con,Csql);
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(Csql));
									String upStr = DbUtil.sqlDML(con, presql);
									LogForCirUtil.logCirSql(presql);
									if (upStr == null || upStr.equals("")
											|| upStr.equals("-1")) {
										System.out.println("[" + rdid + "]条码["
												+ bar + "]罚款从预付款扣除[" + fee
												+ "]失败!");
									}
									
									String updsql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE"
										+ "\t,regman = '"+ us.getLoginID()+"',reglib='"+sLibCode+"',paytype='"+paytype+"'"
										+ " WHERE paysign = 0 AND rdid = '"+rdid+"' and tranid='"+tranid+"'";
									DbUtil.sqlDML(con, updsql);
									LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(updsql));
									addMsg("205-2", "罚款从预付款扣除" + fee + "成功！");
								} else {
									break;
								}
							}
					}else{
						String presql = "update rdaccount set PREPAY=(nvl(PREPAY,'0')-"+fee+") where rdid='"+rdid+"'";					
						String Csql = "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,barcode,bookrecno,paysign,tranid) "+
										"values ('"+rdid+"','115',-"+fee+",sysdate,'"+us.getLoginID()+"','"+us.getLibcode()+"','"+
										bar+"','"+bookrecno+"',1," + Common.getCirfinTranID() + ")";
						DbUtil.sqlDML(con,Csql);
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(Csql));
						String upStr = DbUtil.sqlDML(con, presql);
						LogForCirUtil.logCirSql(presql);
						if (upStr == null || upStr.equals("") || upStr.equals("-1")) {
							System.out.println("[" + rdid + "]条码[" + bar + "]罚款从预付款扣除[" + fee + "]失败!");
						}
					}
				}
				
				String logtype = "";
				if(feetype.equals("107"))
					logtype = "30023";
				else if(feetype.equals("201"))
					logtype = "30020";
				else if(feetype.equals("202"))
					logtype = "30021";
				else if(feetype.equals("203"))
					logtype = "30022";
				else if(feetype.equals("206"))
					logtype = "30026";
				else if(feetype.equals("117"))
					logtype = "30218";
				else
					logtype = "30024";
				us.log(con,logtype,paytype,rdid,bar,String.valueOf(fee));
			}
			
			System.out.println("isDetBalance:"+isDetBalance);
			if(!isDetBalance){
				DbUtil.batchDML(con,sql);
			}else{
				pay = 1;
			}
			if(paytype.equals("4") && !moneyStr.trim().equals("") && !moneyStr.equals("0")){
				String chk_sql = "select exchange_money from p_integral where libcode='"+us.getLibcode()+ "'";	
				String exchange_money = DbUtil.sqlSELECT(con, chk_sql);
				double postScore = 0;
				try{
					double rate = Double.parseDouble(exchange_money);		
					double money = Double.parseDouble(moneyStr);
					postScore = money / rate;
					postScore = Math.ceil(calculate(postScore, 2, BigDecimal.ROUND_UP));
					String jifenSql = "update reader set rdscore = rdscore - "+postScore+" where rdid = '"+rdid+"'";
					String retStr3 = DbUtil.sqlDML(con, jifenSql);
					if(!retStr3.equals("-1")){
						LogForCirUtil.logCirSql(jifenSql);
						String rdname = DbUtil.sqlSELECT(con,"select rdname from reader where rdid ='"+rdid+"'");
						String insertLogSql = "insert into integral_log " +
								"(libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode)" +
								" values ('"+us.getLibcode()+"', '"+rdid+"','"+rdname+"', 1, '004', 0, "+(-postScore)+", SYSDATE, '"+us.getLoginID()+"','"+us.getIP()+"','积分抵扣欠款"+moneyStr+"，扣除积分："+(-postScore)+"','')";
						DbUtil.sqlDML(con,insertLogSql);
						LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(insertLogSql));
						addMsg("JF", "积分抵扣欠款"+moneyStr+"，扣除积分："+(-postScore));
					}
				}catch(Exception ex){	
				}				
			}
		}
		catch(SQLException sqe)
		{	
			xmlString = sqe.toString();
			return xmlString;
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}
		 
		String returnStr = finMsg(con,rdid,barcode,curfun,pay,vMsg);
		return returnStr;		
	}

	//缴费	
	//<param name="rdid">读者ID</param>
	//<param name="barcode">条码号</param>
	//<param name="curfun">操作类型</param>
	/// <param name="paytype">付款方式</param>
	public String pay(Connection con,String rdid,String barcode,String curfun,String paytype, String SerialNo)
	{
		vMsg.clear();
		String xmlString = "";
		
		String sql = "";
		String updateFeememo = "";
		if (payFromOtherCardNo != null && !payFromOtherCardNo.equals("")) {
			updateFeememo = ",feememo=feememo||'"+payFromOtherCardNo+"'";
		}
		if(SerialNo == null) SerialNo = "";
		
		sql = "UPDATE cir_fin SET paysign = 1 , regtime = SYSDATE\t,regman = '"+ us.getLoginID()+"',reglib='"+sLibCode+"',paytype='"+paytype+"'"+updateFeememo
			+ " , SerialNo='"+SerialNo+"'"
				+ " WHERE paysign = 0 AND rdid = '"+rdid+"'";	
		Statement s = null;
		ResultSet res = null;
		boolean isDetBalance = false;
		int pay = 0;
		try
		{
			s = con.createStatement();
			String tmpsql = "SELECT rdid,feetype,fee,barcode,bookrecno,tranid FROM CIR_FIN "
				+" WHERE paysign = 0 AND rdid = '"+rdid+"' order by fee asc";
			res = s.executeQuery(tmpsql);
			
			while(res.next())
			{	
				String bar = getUtil.getString(res,"barcode");
				String feetype = getUtil.getString(res,"feetype");
				String bookrecno = getUtil.getString(res,"bookrecno");
				String tranid = getUtil.getString(res,"tranid");
				double fee = getUtil.getDouble(res,"fee");
				
				if (paytype.equals("3")) { // 预付费的情况
					
				}
				
				String logtype = "";
				if(feetype.equals("107"))
					logtype = "30023";
				else if(feetype.equals("201"))
					logtype = "30020";
				else if(feetype.equals("202"))
					logtype = "30021";
				else if(feetype.equals("203"))
					logtype = "30022";
				else if(feetype.equals("206"))
					logtype = "30026";
				else if(feetype.equals("117"))
					logtype = "30218";
				else
					logtype = "30024";
				us.log(con,logtype,paytype,rdid,bar,String.valueOf(fee));
			}
			
			if(!isDetBalance){
				DbUtil.batchDML(con,sql);
			}else{
				pay = 1;
			}
		}
		catch(SQLException sqe)
		{	
			xmlString = sqe.toString();
			return xmlString;
		}finally
		{
			try
			{ 
				if(res!=null)
					res.close();
				if(s!=null)
					s.close();
			}
			catch(Exception ex2)
			{					
			}							    
		}
		 
		String returnStr = finMsg(con,rdid,barcode,curfun,pay,vMsg);
		return returnStr;		
	}

	//跳过并返回
	public String skip(Connection con,String rdid,String barcode,String curfun)
	{
		String returnStr = finMsg(con,rdid,barcode,curfun,0);		
		return returnStr;
	}

}
