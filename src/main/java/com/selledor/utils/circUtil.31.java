package com.selledor.utils;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public final class circUtil {
	
	// Msg消息定义
	String sVersion = "";
	
	double calcReturnFee(Connection con,circRuleItem cRI,
			Timestamp loandate, Timestamp returndate,String rdate,String rdid){
		double money = 0.0;
		GregorianCalendar gc = new GregorianCalendar();
		setTime2GC(rdate, gc);
		
		//如果规则出自借阅规则
		if(cRI.lrItem.rulestate==1){
			//顺延应还日期
			returndate = delayDate(con,cRI.libcode,returndate);
			
			int overdate=getDaysInRange(returndate,gc.getTime());
				
			//减去期间内的延期日数
			int freeDateNum = 0;
			try{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = format.format(returndate);
				// 单引号转义
				String freeDateNumstr = DbUtil.sqlSELECT(con,"select count(distinct singledate) from delaydate where  libcode = '"+String.valueOf(cRI.libcode).replace("'", "''")+"' and singledate between to_date('"+dateStr+"','YYYY-MM-DD') and to_date('"+String.valueOf(rdate).replace("'", "''")+"','YYYY-MM-DD')");
				if (freeDateNumstr != null && !freeDateNumstr.equals("-1") && !freeDateNumstr.equals("") )
					freeDateNum = Integer.parseInt(freeDateNumstr);
				
			}catch(Exception e){
				freeDateNum=0;
				System.out.println("获取延期日数异常："+e.getMessage());
			}
			overdate = overdate - freeDateNum;
			
			
			//如果超期天数大于允许免交期限
			if(overdate>cRI.lrItem.overfree){
				int rate = 1;
				if(overdate>cRI.lrItem.overrate && cRI.lrItem.overrate>0){
					// 加倍罚款选项：1.超过加倍期部分罚款费率×2  2.全部天数罚款费率×2
					if(cRI.lrItem.doublepaytype==1){
						money =  (cRI.lrItem.overrate*rate*cRI.lrItem.overfee+
								(overdate-cRI.lrItem.overrate)*cRI.lrItem.overfee*2);
					} else {
						rate = 2;
						money = overdate*rate*cRI.lrItem.overfee;
					}
				} else {
					money = overdate*rate*cRI.lrItem.overfee;
				}
			}
			
		//如果规则为租借收费
		} else if(cRI.lrItem.rulestate==2){
			//如果按天收取
			if(cRI.lrItem.renttype==1){
				int overdate = getDaysInRange(loandate,gc.getTime());
				// rentfeetype为9时多计一天
				if(cRI.lrItem.rentfeetype==9) overdate +=1;
				money = overdate*cRI.lrItem.rentfee;
			//按小时收取
			} else {
				int overhours = getHoursInRange(loandate,gc.getTime());
				money = overhours*cRI.lrItem.rentfee;
			}
			
		//如果规则出自时段规则
		} else if(cRI.lrItem.rulestate==3){
			//按时段，每小时费率收取
			if(cRI.lrItem.endtime!=null && cRI.lrItem.starttime!=null){
				int overhours = getHoursInRange(returndate,gc.getTime());
				money = overhours*cRI.lrItem.overfee;
			//按时段，每天费率收取
			} else if(cRI.lrItem.enddate!=null && cRI.lrItem.startdate!=null){
				//顺延应还日期
				returndate = delayDate(con,cRI.libcode,returndate);
				
				int overdate=getDaysInRange(returndate,gc.getTime());
				
				//减去期间内的延期日数
				int freeDateNum = 0;
				try{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					String dateStr = format.format(returndate);
					// 单引号转义
					String freeDateNumstr = DbUtil.sqlSELECT(con,"select count(distinct singledate) from delaydate where  libcode = '"+String.valueOf(cRI.libcode).replace("'", "''")+"' and singledate between to_date('"+dateStr+"','YYYY-MM-DD') and to_date('"+String.valueOf(rdate).replace("'", "''")+"','YYYY-MM-DD')");
					if (freeDateNumstr != null && !freeDateNumstr.equals("-1") && !freeDateNumstr.equals("") )
						freeDateNum = Integer.parseInt(freeDateNumstr);
					
				}catch(Exception e){
					freeDateNum=0;
					System.out.println("获取延期日数异常："+e.getMessage());
				}
				overdate = overdate - freeDateNum;
				
				
				money = overdate*cRI.lrItem.overfee;
			}
		}
		
		//如果滞纳金超过限制，按最大值收取
		if( money > cRI.lrItem.maxfee  && cRI.lrItem.maxfee > 0.0d) {
			money = cRI.lrItem.maxfee;
		}
		
		//判断读者还书当天过期罚款最高金额(<=0表示不限制)
		if(money>0&&cRI.lrItem.maxpayfeepreday>0.0d){
				double havecost=0.0d;
				//获取当天已产生的过期罚款
				havecost=overduefee(con,rdid,cRI.lrItem.libcode);
				//超出当天最高金额
				if(money+havecost>cRI.lrItem.maxpayfeepreday){					
					double tmpmoney=money;
					if(havecost==0.0d){
						money=cRI.lrItem.maxpayfeepreday;						
					}else{
						money=cRI.lrItem.maxpayfeepreday-havecost;	
						if(money<0.0d){
							money=0.0d;
						}
					}
					addMsg("FIN","本应产生滞纳金【"+
							tmpmoney+
							"】，由于馆【"+cRI.lrItem.libcode+"】借阅规则【"+
							cRI.lrItem.ruleno+
							"】设置了读者还书当天过期罚款最高金额："+
							cRI.lrItem.maxpayfeepreday+
							",今天读者所借馆【"+cRI.lrItem.libcode+"】图书已产生滞纳金【"+
							havecost+
							"】,此次应收滞纳金【"+
							money+"】元");
				}
		}
		//判断当前日期是否还书免费当前日期
		if(isFreeDay(con,cRI.lrItem.libcode)){
			money = 0.0;
			addMsg("FIN_01","该书所属馆【"+cRI.lrItem.libcode+"】当前开展活动“还书免滞纳金”,免除该项滞纳金！");
		}
		return money;
	}
	//取读者当天在指定馆的过期罚款
	public static double overduefee(
			Connection con,
			String rdid,
			String libcode){
		double costfee=0.0d;
		String sql="select sum(fee) from cir_fin where " +
				   "rdid='"+String.valueOf(rdid).replace("'", "''")+"' and "+
				   "feetype='201' and "+
				   "orglib='"+String.valueOf(libcode).replace("'", "''")+"' and "+
 					"(regtime between to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') and sysdate)";
		
		try{
			String ret=DbUtil.sqlSELECT(con,sql);
			if(ret.trim().equals("")||ret.equals("-1"))ret="0";
			costfee=Double.parseDouble(ret);
		}catch(Exception e){
			System.out.println("circUtil.overduefee异常："+e.toString());
		}
		
		return 	costfee;
	}
	public void setTime2GC(String rdate, GregorianCalendar gc){
		int year, month, day;
    	String tp;
    	
    	int pos1 = rdate.indexOf("-");
    	int pos2 = rdate.lastIndexOf("-");
    	if(pos1<=0||pos1==pos2) return;
    	
    	tp = rdate.substring(0,pos1);
    	year = Integer.valueOf(tp).intValue();
    	
    	tp = rdate.substring(pos1+1,pos2);
    	month = Integer.valueOf(tp).intValue();
    	
    	tp = rdate.substring(pos2+1);
    	day = Integer.valueOf(tp).intValue();
    	
    	gc.set(year, month-1, day);
	}
	
	//取读者信息与借阅信息
	String getReaderInfo(Connection con, String rdbarno){
		String retStr ="";
		String sql = "";
		Statement s = null;
		ResultSet res = null;
		try{
			//取出数据库信息
		    s = con.createStatement();
		    String rdname = "";
		    String rdid = "";
		    String libname = "";
		    String rdunit = "";
		    int borrownum = 0;
		    int maxloannum = 0;
		    int libborrownum = 0;
		    int libmaxloannum = 0;
			//判断是否含有滞纳金
			double money = getReaderMoney(con,rdbarno);
			double deposit = 0.0;
		    int rdglobal = 0;
		    String rdtype = "";
		    int rdcfstate = 0;
		    Date rdstartdate = new Date();
		    Date rdenddate = new Date();
		    int rdscore = 0;
		    String remark = "";
		    int isShowRemark = 0;
		    
		    String customRemark = "";
	    	int isShowCustomRemark = 0;
	    	String period = "";
  	   	    String class_num = "";
		    //读者基本信息
		    sql = "SELECT a.rdname,a.rdid,a.rdlib, a.rdglobal, a.rdstartdate , a.rdenddate," +
		    		"a.rdcfstate,a.rdunit,a.rdscore, l.simplename libname , p.descripe descripe, r.deposit deposit,a.isshowremark, a.rdremark,a.isshowcustomremark, a.rdcustomremark, a.period,a.class_num,departmant,rdsort1,grade" +
		    	      " FROM p_libcode l , p_rctype p right outer join reader a on a.rdtype=p.readertype left outer join rdaccount r on a.rdid = r.rdid where a.rdid ='"+ String.valueOf(rdbarno).replace("'", "''") +"' AND a.rdlib = l.libcode";
			res = s.executeQuery(sql);
			if(res.next()){
				rdname  = getUtil.getString(res,"rdname");
				rdid    = getUtil.getString(res,"rdid"); 
				libname = getUtil.getString(res,"libname") + sVersion;
				rdstartdate = res.getDate("rdstartdate");      
	        	rdenddate = res.getDate("rdenddate");      
	        	rdglobal = getUtil.getInt(res,"rdglobal");
	        	rdcfstate = getUtil.getInt(res,"rdcfstate");
				rdtype = getUtil.getString(res,"descripe");
	        	deposit = getUtil.getDouble(res,"deposit");
	        	rdunit = getUtil.getString(res,"rdunit");
	        	rdscore = getUtil.getInt(res,"rdscore"); 
	        	isShowRemark = getUtil.getInt(res,"isshowremark");
	        	remark = getUtil.getString(res,"rdremark");
	        	isShowCustomRemark = getUtil.getInt(res,"isshowcustomremark");
	        	customRemark = getUtil.getString(res,"rdcustomremark");
	        	period = getUtil.getString(res,"period");
	        	class_num = getUtil.getString(res,"class_num");
	        }
			
			//借阅权限
			maxloannum = getMaxLoanNum(con,rdbarno);
	    	//借阅数量
	    	borrownum =getLocalLoanedNum(con,rdbarno);
	    	
			libmaxloannum = getLibMaxLoanNum(con,rdbarno);
			//借当前分馆本数
	    	libborrownum = getLibLoanedNum(con,rdbarno);
	        
	        //取得读者账号里预付款余额，目前显示预付款金额(单位:元)
	        String prePayMoney = "";
	    	prePayMoney = DbUtil.sqlSELECT(con,"select nvl(prepay,0) as prepay from rdaccount where rdid='"+String.valueOf(rdbarno).replace("'", "''")+"'");
	    	
	        retStr = wrapReader(rdid, rdname, libname, Integer.toString(borrownum), 
	        		Integer.toString(maxloannum), Integer.toString(libborrownum), 
					Integer.toString(libmaxloannum), String.valueOf(money), rdstartdate.toString(), rdenddate.toString(), 
					Integer.toString(rdglobal), Integer.toString(rdcfstate),rdtype,
					String.valueOf(deposit),rdunit,prePayMoney,String.valueOf(rdscore),isShowRemark,remark,isShowCustomRemark,
					   customRemark,period,class_num); 
		} catch(SQLException sqe) {
			retStr = sqe.toString() + ":" + sql;
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}				
		return retStr;
	}
	
	String getLibraryName(Connection con, String libcode){
		String libname = "";
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT simplename libname  FROM p_libcode where trim(libcode) ='"+ String.valueOf(libcode).replace("'", "''") + "'";
			res = s.executeQuery(sql);
			if(res.next()){
				libname = getUtil.getString(res,"libname");
			}
		} catch(SQLException sqe) {
			libname = sqe.toString();
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return libname;
	}
	
	String getLocalName(Connection con, String libcode, String localcode){
		String localname = "";
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT name  FROM p_local where trim(libcode) ='"+ String.valueOf(libcode).replace("'", "''") + "' AND trim(localcode) = '"+String.valueOf(localcode).replace("'", "''")+"'";
			res = s.executeQuery(sql);
			if(res.next()){
				localname = getUtil.getString(res,"name");
			}
		} catch(SQLException sqe) {
			localname = sqe.toString();
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return localname;
	}
	
	public String getLocalName(Connection con, String localcode){
		String localname = "";
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT name  FROM p_local where trim(localcode) = '"+String.valueOf(localcode).replace("'", "''")+"'";
			res = s.executeQuery(sql);
			if(res.next()){
				localname = getUtil.getString(res,"name");
			}
		} catch(SQLException sqe) {
			localname = sqe.toString();
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return localname;
	}
	
	public String getCirtypeName(Connection con, String cirtype){
		String cirtypeName = "";
		cirtype=cirtype.trim();
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT name  FROM p_bctype where trim(cirtype) = '"+cirtype.replace("'", "''")+"'";
			res = s.executeQuery(sql);
			if(res.next()){
				cirtypeName = getUtil.getString(res,"name");
			}
		} catch(SQLException sqe) {
			cirtypeName = sqe.toString();
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return cirtypeName;
	}
	
	
	
	double getReaderDeposit(Connection con, String rdbarno){
		double money = 0.0;
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT a.deposit as money  FROM reader r , rdaccount a WHERE r.rdid = '"+
		    	     String.valueOf(rdbarno).replace("'", "''") + "' AND r.rdid = a.rdid";
			res = s.executeQuery(sql);
			if(res.next()){
				money = getUtil.getDouble(res,"money"); 
			}
		} catch(SQLException sqe) {
			money = 0.0;
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return money;
	}
	
	public double getReaderMoney(Connection con, String rdbarno){
		double money = 0.0;
		Statement s = null;
		ResultSet res = null;
		try{
		    s = con.createStatement();
		    String sql = "SELECT 0 - SUM(fee) AS money  FROM cir_fin WHERE paysign = 0 AND rdid = '"+String.valueOf(rdbarno).replace("'", "''")+"'";
			res = s.executeQuery(sql);
			if(res.next()){
				money = getUtil.getDouble(res,"money");
			}
		} catch(SQLException sqe) {
			// 查询失败时返回0
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}
		return money;
	}
	
	
	//取书目信息
	public String getBookInfo(Connection con, String barcode){
		String retStr = "";
		Statement s = null;
		ResultSet res = null;
		try{
			String title = "";
			String isbn = "";
			String issn = "";
			String publish = "";
			String pubdate = "";
			String author = "";
			String attachment = "";
			String libname = "";
			String liblocal = "";
			String callno = "";
			double price1 = 0.0;
			double price2 = 0.0;
			s = con.createStatement();
			
			//获取书目信息
			String sql = "SELECT b.title ,  b.publisher , b.isbn , b.issn , b.pubdate,b.author, "
				+ "(b.attachment || (case when h.isattachmentlost =1 then '(已丢失)'else '' end)) as attachment,"
				+ "  h.singleprice , h.totalprice , h.orglib , h.orglocal , h.callno ,  h.barcode  "
				+ "FROM biblios b , holding h  " 
				+ "WHERE b.bookrecno = h.bookrecno AND h.barcode = '" + String.valueOf(barcode).replace("'", "''") + "'";

			res = s.executeQuery(sql);
			if(res.next()){
				title  = getUtil.getString(res,"title");
				isbn = getUtil.getString(res, "isbn");
				issn = getUtil.getString(res, "issn");
				publish = getUtil.getString(res, "publisher");
				pubdate = getUtil.getString(res, "pubdate");
				author = getUtil.getString(res,"author");
				attachment = getUtil.getString(res,"attachment");
				libname = getUtil.getString(res, "orglib");
		    	liblocal = getUtil.getString(res,"orglocal");
		    	callno = getUtil.getString(res, "callno");
		    	price1 = getUtil.getDouble(res,"singleprice");
		    	price2 = getUtil.getDouble(res,"totalprice");
			}		
			liblocal = getLocalName(con, libname, liblocal);
			libname = getLibraryName(con,libname);
			
			if(isbn != null && isbn.trim().length() > 0)
				retStr = wrapBook(barcode, title, isbn, publish, pubdate, author, 
						attachment, libname, liblocal, callno, String.valueOf(price1) + "/" + String.valueOf(price2));
			else
				retStr = wrapBook(barcode, title, issn, publish, pubdate, author, 
						attachment, libname, liblocal, callno, String.valueOf(price1) + "/" + String.valueOf(price2));
		} catch(SQLException sqe) {
			retStr = "-1";
		} finally {
			try{
				if(res!=null)res.close();
				if(s!=null)s.close();
			}catch(Exception e){
			}
		}		
		return retStr;
	}
}
