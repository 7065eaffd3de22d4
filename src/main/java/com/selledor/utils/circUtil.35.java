package com.selledor.utils;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

public final class circUtil {
	
	public UserSession us;
	Vector vMsg;
	
	/**
	 * 电话续借传入rdid和条码
	 * @param barno String
	 * @return String
	 */
	public String telrenewOne(Connection con, String strRdid, String barno){

		String xml = TelRenewBook(con, strRdid, barno, "telePhone");//电话续借，
		
		//MSGlist，内容为消息
		String msg = wrapMsg();
		//bookTitle:图书的名称
		String title = "";
		try{

			title = DbUtil.sqlSELECT(con,"select title from biblios where bookrecno in " +
											"(select bookrecno from holding where barcode='"+escapeLiteral(barno)+"') and rownum<2");
			
			msg = msg.replaceAll("条码号\\["+barno+"\\]",title);
			// 修改点号
			msg = msg.replaceAll("\\.","点");
			
		}catch(Exception e){}
		
		/**
		 * 没有消息时，从续借返回的XML中取出<MESSAGE>部分
		 */
		if(msg.equals("") || msg.equals("<MESSAGE></MESSAGE>"))
		{
			if(xml!=null)
			{
				if(xml.indexOf("<SUCCESS>")!=-1)
				{
					int startindex = xml.indexOf("<MESSAGE>");
					int lastindex=xml.lastIndexOf("</MESSAGE>");
					if(startindex!=-1 && lastindex!=-1 && startindex<lastindex+10)
						msg = xml.substring(startindex,lastindex+10);
				}
			}
		}
		String xmlString = "<MSG>\n"+msg+"\n</MSG>";
		return xmlString;
		
	}
	
	
	
	/**
	 * 全部续借，
	 * @param rdid String
	 * @throws Exception
	 * @return String
	 */
	public String renewAll(Connection con, String rdid)
	throws Exception{
		/**
		 * 先取出读者所有的loan_work.barcode
		 */
		String sql = "SELECT barcode FROM loan_work WHERE rdid = '" + escapeLiteral(rdid) + "'";
		String all = DbUtil.sqlSELECT(con,sql);
		String[] s = all.split("\\[\\[");
		// 记录续借书目的数量
		int success = 0;
		String xmlString = "<MSG>\n";
		int l1; int l2;
		/**
		 * 判断群际
		 */
		
		ClusterLoanClientUtil.loadParaments(con);
		if(ClusterLoanClientUtil.isClusterLoan){
			sql = "select barcode from rdclusterloan where rdid ='"+escapeLiteral(rdid)+"'";
			String all2 = DbUtil.sqlSELECT(con,sql);
			String[] s2 = all2.split(" \\[\\[ ");
			if(!all2.trim().equals("") && s2!=null && s2.length!=0){
				if(s.length!=0 && !all.trim().equals("")){
					l1 = s.length;
					l2 = s2.length;
					String[] sNew = new String[l1+l2];
					for (int i = 0 ; i < l1 ; i++) {
						sNew[i] = s[i];
					}
					for (int i = 0 ; i < l2 ; i++) {
						sNew[i+l1] = s2[i];
					}
					s = sNew;
				}else{
					s = s2;
					all = all2;
				}
			}
		}
	//图书的条码为空时不进行续借处理
		if(s.length!=0 && !all.trim().equals("")){
			for (int loop = 0 ; loop < s.length ; loop++) {
				vMsg.clear();
				
				//msg format: <MESSAGE> MSG </MESSAGE>
				//msg format: <SUCCESS>{<MESSAGE>MSG</MESSAGE>}*</SUCCESS>
				String xml = TelRenewBook(con, rdid,s[loop].trim(),"telePhone");
				
				int startindex = xml.indexOf("<MESSAGE>");
				int lastindex=xml.lastIndexOf("</MESSAGE>");
				if(startindex!=-1 && lastindex!=-1 && startindex+9<lastindex){
					String messageXML = xml.substring(startindex+9,lastindex);
					while((messageXML.indexOf("<MESSAGE>")!=-1) && (messageXML.indexOf("</MESSAGE>")!=-1)){
						String tmp = messageXML.substring(messageXML.indexOf("<MESSAGE>")+9,messageXML.indexOf("</MESSAGE>"));
						if(tmp.indexOf("续借处理成功") != -1){
							success++;	
						}
						// 修改点号
						tmp = tmp.replaceAll("\\.","点");
						xmlString += tmp;
						
						//to the end of the string
						messageXML = messageXML.substring(messageXML.indexOf("</MESSAGE>")+10);
					}
				}
			}
		} else {
			xmlString += "您没有借书！";
		}
	
		if(success == s.length && s.length > 0){
			xmlString = "<MSG>\n全部"+success+"册图书续借成功。详情：" + xmlString.substring(6);
		} else if(success > 0 && success < s.length){
			xmlString = "<MSG>\n读者共借"+s.length+"册图书，其中"+success+"册图书续借成功。详情：" + xmlString.substring(6);
		} else if (!all.trim().equals("")){
			xmlString = "<MSG>\n全部"+s.length+"册图书续借失败。详情：" + xmlString.substring(6);
		}
		xmlString += "\n</MSG>";
		return xmlString;
	}
	
	/**
	 * 只针对续借群内借阅的图书
	 * @param rdid String
	 * @return String
	 * @throws Exception
	 */
	public String renewAllCulter(Connection con, String rdid)
	throws Exception{
		String xmlString = "<MSG>\n";
		
		ClusterLoanClientUtil.loadParaments(con);
		if(!ClusterLoanClientUtil.isClusterLoan){
			xmlString += "本中心没有开通群际互借！";
		}
		String sql = "select barcode from rdclusterloan where rdid ='"+escapeLiteral(rdid)+"'";
		String all = DbUtil.sqlSELECT(con,sql);
		String[] s = all.split(" \\[\\[ ");
		
		if(s!=null && !all.trim().equals("") && !all.trim().equals("-1") && s.length!=0){
			for (int loop = 0 ; loop < s.length ; loop++) {
				//msg format: <MESSAGE> MSG </MESSAGE>
				//msg format: <SUCCESS>{<MESSAGE>MSG</MESSAGE>}*</SUCCESS>
				String xml = TelRenewBook(con, rdid,s[loop].trim(),"telePhone");
				int startindex = xml.indexOf("<MESSAGE>");
				int lastindex=xml.lastIndexOf("</MESSAGE>");
				if(startindex!=-1 && lastindex!=-1 && startindex+9<lastindex){
					String messageXML = xml.substring(startindex+9,lastindex);
					while((messageXML.indexOf("<MESSAGE>")!=-1) && (messageXML.indexOf("</MESSAGE>")!=-1)){
						xmlString += messageXML.substring(messageXML.indexOf("<MESSAGE>")+9,messageXML.indexOf("</MESSAGE>"));
						//to the end of the string
						messageXML = messageXML.substring(messageXML.indexOf("</MESSAGE>")+10);
					}
				}
			}
		} else {
			xmlString += "群际您没有借书！";
		}
		xmlString += "\n</MSG>";
		return xmlString;
	}

	/**
	 * 取消单个预约信息
	 * @param rdid String
	 * @param bookrecno String
	 * @throws Exception
	 * @return String
	 */
	public String cancelOne(Connection con, String rdid, String bookrecno)
	throws Exception{
		//取消预约
		String sql = "UPDATE reservation SET state = 0 , canceldate = SYSDATE , duetime = SYSDATE  WHERE bookrecno = " + bookrecno + " AND rdid = '"+escapeLiteral(rdid)+"'";
		DbUtil.batchDML(con, sql);
		LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
		//获取标题
		String msg = DbUtil.sqlSELECT(con,"SELECT title FROM biblios WHERE bookrecno = " + bookrecno);
		String xmlString = "<MSG>\n"+msg+"已经取消预约"+"\n</MSG>";
		return xmlString;
	}

	/**
	 * 取消所有预约（包含预借和待领的）
	 * @param rdid String
	 * @throws Exception
	 * @return String
	 */
	public String cancelAll(Connection con, String rdid)
	throws Exception{
		String sql = "SELECT title FROM biblios WHERE bookrecno IN (SELECT  bookrecno FROM reservation WHERE rdid = '" + escapeLiteral(rdid) + "' AND (state = 1 OR state = 2))" ;
		String msg = DbUtil.sqlSELECT(con,sql);
		
		sql = "UPDATE reservation SET state = 0 , canceldate = SYSDATE , duetime = SYSDATE  WHERE rdid = '" + escapeLiteral(rdid) +"' AND (state = 1 OR state = 2)";
		DbUtil.batchDML(con, sql);
		LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
		String xmlString = "<MSG>\n";
		if(msg.trim().length()==0){
			xmlString += "您没有需要处理的预约！";
		}else{
			msg = msg.replaceAll("\\[\\[","  ");
			xmlString += msg+"已经取消预约";
		}
		xmlString += "\n</MSG>";
		
		return xmlString;
	}

	/**
	 * 修改读者密码
	 * @param rdid String
	 * @param passwd String
	 * @throws Exception
	 * @return String
	 */
	public String updateReader(Connection con, String rdid, String passwd)
	throws Exception{
		String sql = "UPDATE reader SET rdpasswd = '" + escapeLiteral(passwd) + "'" +
		" WHERE rdid = '" + escapeLiteral(rdid) + "'";
		String ret = DbUtil.batchDML(con, sql);
		String xmlString = "";
		//数据库没有更新
		if(ret.equals("-1")){
			xmlString = "<MSG>\n更改密码失败！\n</MSG>";
		} else {
			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
			xmlString = "<MSG>\n0\n</MSG>";
		}
		return xmlString;
	}
	
	/**
	 * 更改读者状态至已挂失
	 * @throws Exception
	 */
	public String lostReader(Connection con, String rdid)
	throws Exception{
		//更改状态
		String sql = "UPDATE reader SET rdcfstate = 3 WHERE rdid = '"+ escapeLiteral(rdid) + "'";
		String ret = DbUtil.batchDML(con, sql);
		String xmlString = "";
		if(ret.equals("-1")){
			xmlString = "<MSG>\n您的读者证挂失失败！\n</MSG>";
		} else {
			LogForCirUtil.logCirSql(LogForCirUtil.changSysdateToTime(sql));
			xmlString = "<MSG>\n0\n</MSG>";
		}
		return xmlString;
	}
	
	/**
	 * 预付款扣除
	 */
	public String prePay(Connection con, String rdid,String price,String libcode, String workSite) 
	throws Exception
	{
		double preFee;
		double servicePrice;			
		double downfee = 0; /*此次借书扣划金额*/
		String retXML = "";
		//预付款小于价格
		preFee  = getPrepareFee(con, rdid);
		servicePrice = Double.parseDouble(price);
		String feeSource = "";
		
		if (preFee <  servicePrice) {
			retXML = "<RETRURN><CODE>0</CODE><MSG>预付款不足</MSG></RETRURN>";
			return retXML;
		}
		
		downfee  = servicePrice;					

		String sql = "";
		
		sql +="insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign,LOCALCODE,tranid,PAYTYPE) values" ;
		sql +=" ('"+escapeLiteral(rdid)+"','103',"+downfee+",sysdate,'"+escapeLiteral(us.getLoginID())+"','"+escapeLiteral(libcode)+"'" +
				",1,"+"'"+escapeLiteral(workSite)+"',"+Common.getCirfinTranID()+",'3')]] ";
	
		sql += "update rdaccount set PREPAY=(nvl(PREPAY,0)-"+downfee+") where rdid='"+escapeLiteral(rdid)+"' ]] ";
			
		feeSource = "预付款:"+downfee ;
				
		sql += "insert into cir_fin(rdid,feetype,fee,regtime,regman,reglib,paysign,LOCALCODE,tranid) values" ;
		sql += " ('"+escapeLiteral(rdid)+"','115',-"+downfee+",sysdate,'"+escapeLiteral(us.getLoginID())+"','"+escapeLiteral(libcode)+"',1" +
				","+"'"+escapeLiteral(workSite)+"',"+Common.getCirfinTranID()+")]] ";
		sql +=" insert into log_cir  (logtype,libcode,userid,ipaddr,data1,data2,data3,data4,regtime) values ('30204','"+escapeLiteral(libcode)+"','','','','"+escapeLiteral(rdid)+"','"+escapeLiteral(workSite)+"','"+downfee+"',SYSDATE)";
		System.out.println("sql:"+sql);
		String ret = DbUtil.batchDML(con, sql);
		LogForCirUtil.logCirSqlBatch(sql);
		//扣款失败
		if(ret.equals("-1")){
			retXML = "<RETRURN><CODE>0</CODE><MSG>预付款不足</MSG></RETRURN>";
		}
        else{
        
       		retXML = "<RETRURN><CODE>1</CODE><MSG>预付款扣除成功</MSG></RETRURN>";
        }
           
        return retXML;
	}	
	/**
	 * 获取读者预付款金额，出错或没有时返回0
	 */
	private double getPrepareFee(Connection con ,String rdid) {

		/*获取读者预付款金额*/
		String sql = "select PREPAY from rdaccount where rdid='"+escapeLiteral(rdid)+"'";		
		String val = "";
		
		try {
			val = DbUtil.sqlSELECT(con,sql);
		
			if (val == null || val.equals("-1") || val.trim().equals("") || val.equals("0"))
				return 0;
			return Double.parseDouble(val);
		} catch(SQLException sqle) {
			System.out.println("The method getPrepareFee for class readerAdmin throws SQLException:" + sqle.toString());
			return 0;			
		} catch(Exception e) {
			System.out.println("The method getPrepareFee for class readerAdmin throws Exception:" + e.toString());
			return 0;
		}									
	}
	
	
	public int getReaderSign(Connection con, int sign, String rdid)
	{
		//sign 0 means the reader is adult; otherwise returns the reader's childnum.
		//if error or no value, returns 1
		if (sign == 0) return 0;
		String sql = "select childnum from reader where rdid='"+escapeLiteral(rdid)+"'";		
		String val = "";
		
		try {
			val = DbUtil.sqlSELECT(con,sql);
		
			if (val == null || val.equals("-1") || val.trim().equals("") || val.equals("0"))
				return 1;
			return Integer.parseInt(val);
		} catch(SQLException sqle) {
			System.out.println("The method getReaderSign for class circUitl throws SQLException:" + sqle.toString());		
		} catch(Exception e) {
			System.out.println("The method getReaderSign for class circUitl throws SQLException:" + e.toString());
		}			
		return 1;
			
	}
	
	public boolean isClearShelfno(Connection con, String barcode)
	{
		//param barcode , barcode of the holding
		//return a boolean variable, "true" means clear shelfno
		boolean isClearShelfno = false;
		
		String sql = "select IS_LOAN_CLEAR_SHELFNO from P_LIBPARA where libcode in (select orglib from holding where " +
		"barcode='"+escapeLiteral(barcode)+"')";		
		String val = "";
		
		try {
			val = DbUtil.sqlSELECT(con,sql);
		
			if (val != null && val.equals("1"))
				isClearShelfno = true;
			
		} catch(SQLException sqle) {
			System.out.println("The method isClearShelfno for class circUitl throws SQLException:" + sqle.toString());		
		} catch(Exception e) {
			System.out.println("The method isClearShelfno for class circUitl throws SQLException:" + e.toString());
		}			
	    
		return isClearShelfno;
	}

	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
			
}
