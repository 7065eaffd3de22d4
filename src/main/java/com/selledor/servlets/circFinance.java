/*
 * Serves the fine and fee desk of circulation: each GET or POST goes through processRequest, which
 * checks the logged-in UserSession, borrows a connection from the cache set up in init, and
 * branches on the cmdACT parameter, which defaults to list. Branches either delegate to
 * circFinUtil for listing, paying, refunding and cancelling fines, forward requests through
 * ClusterLoanClientUtil, or build SQL with escapeSql and run it through DbUtil. The service-fee
 * branches use isDateStringValid and getIntervalDays to work out refunds. JSON and cluster
 * branches write their reply and return early. The rest fall through to a shared trailer that adds
 * settings and privilege flags inside RETURN and renders the page, and the finally block closes
 * the connection if it is still open.
 */
package com.selledor.servlets;

import com.selledor.clusterloan.XMLTools;
import com.selledor.utils.BulkTable;
import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.Common;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LogForCirUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.circFinUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class circFinance extends HttpServlet  {
    /**
     * Connection cache shared by all requests to this servlet; it is set once in init, and each
     * request borrows its own connection from it.
     */
    DbConnectionCache cp;

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch(Exception e)    {
            // A failure to get the cache instance stops the servlet from starting, because the
            // cause is wrapped in a ServletException.
            throw new ServletException(e.toString());   
        }
    }

    public void destroy() {
    }

    //从此步骤：以下是处理流程
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Sets UTF-8 before any parameter is read, so the Chinese text in the form fields decodes
        // correctly. The three headers after it stop browsers and proxies from caching the fine
        // data.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);
        String debugStr ="<debug>0000</debug>"; //0000:initial;
        String xmlString="";
        String cmdACT = req.getParameter("cmdACT");
        
        String xsl = req.getParameter("xsl");
        
        String rdid = req.getParameter("rdid");
        
        String pay = req.getParameter("pay");
        
        String money = req.getParameter("money");
        
        // Holds the identifiers of the selected fine records, one value per "rownum" field. It is
        // null when the form sent none, and the pay, payCard and colonyCancel branches check for
        // that null.
        String rows [] = req.getParameterValues("rownum"); 
        
        HttpSession session = req.getSession(true);
        
        //初始化当前登录的人员信息
        UserSession us = (UserSession) session.getAttribute("op");
        // Without a logged-in operator in the session, the request is redirected to the login
        // notice and nothing touches the database.
        if (us==null)
        {
            res.sendRedirect("noLogin.html");
            return;
        }
        // Points the session at the circulation log table so that later calls such as us.log and
        // the circFinUtil helpers write to it.
        us.setLogtab("log_cir");  //日志表名
        Connection con = null;
        try
        {
            con = cp.getConnection();
            circFinUtil cUtil = new circFinUtil();
            // The helper needs the operator session before its methods run, so this call must come
            // before any cUtil method is used.
            cUtil.SetUserSession(us);
            if (cmdACT == null)
                cmdACT = "list";
           if (cmdACT.equals("list"))       {
                if (!us.hasPriv("circFinance_list"))
                {
                    xmlUtils.errorHTML(res,"您没有列出未付罚款的权限！");
                    con.close();
                    return;
                }
                // An empty rdid, or the literal text "null", only returns the operator's session
                // XML, so the page can render with no reader loaded.
                if (rdid==null || rdid.equals("") || rdid.equals("null"))       
                    xmlString = "<RETURN>"+us.getSessionXML()+"</RETURN>";
                else{
                	// pay equal to "2" sends the listing to the reader's home cluster instead of
                	// the local tables, and this path returns early without passing through the
                	// shared trailer.
                	if("2".equals(pay)){
                		ClusterLoanClientUtil.loadParaments(con);
                		String rdculstercode = req.getParameter("rdculstercode");
                		// loadParaments must run first so that isClusterLoan reflects the settings
                		// stored in the database.
                		if (!ClusterLoanClientUtil.isClusterLoan || rdculstercode==null||rdculstercode.equals("")) {
                			xmlUtils.errorHTML(res,"未开通集群流通或者rdculstercode为空！");
                			con.close();
                			return;
                		}
                		BulkTable requestParaBt = XMLTools.getRequestParaBt(req);
                		ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
                		xmlString = clcu.requestSendDirected(requestParaBt, us, rdid, "", rdculstercode);
                		// After this step the stylesheet is always circFinColony.xsl, whatever the
                		// request asked for.
                		if(xsl!="circFinColony.xsl")
                			xsl = "circFinColony.xsl";
                		if(xmlString.contains("</RETURN>"))
                			xmlString = xmlString.replaceAll("</RETURN>", us.getSessionXML())+"</RETURN>";
                		if (xsl.length()>0){
                			xmlUtils.showXSLPage(res,xmlString,xsl);
            				return;
                		}
                		xmlUtils.showXMLPage(res,xmlString);
            			return;
                	}
                	// The query returns the count as text, and Integer.parseInt turns it into a
                	// number. Text that is not numeric throws, and the outer catch turns that into
                	// a ServletException.
                	String num=com.selledor.utils.DbUtil.sqlSELECT(con,"select count(*) from reader where rdid='"+escapeSql(rdid)+"' ");
                	int count=Integer.parseInt(num);
                	if(count<1){
                		xmlUtils.errorHTML(res,"无此读者！");
                		con.close();
                		return;
                	}
                	xmlString = cUtil.listFin(con,rdid);
                }
            }
            else if (cmdACT.equals("pay"))
            {
                if (!us.hasPriv("circFinance_pay"))
                {
                    xmlUtils.errorHTML(res,"您没有支付未付罚款的权限！");
                    con.close();
                    return;
                }
                if (rows==null)
                {
                    xmlUtils.showHTMLPage(res,"必须要选择一个罚款记录!");
                    con.close();
                    return;
                }
                String payType="";
                // This try block only wraps a plain getParameter call. The value stays null when
                // the field is missing.
                try {   payType=req.getParameter("payType");  }catch(Exception e) {}		                
                if (rows.length>0 )
                {
                	// The original payType value, which may be null or empty, is kept here and
                	// passed to payFin. The defaulted value set just below is used only for the
                	// cash-privilege check.
                	String paytype=payType;
                	if(payType==null || payType.equals(""))
                		payType="1";
                	// A missing or empty payType counts as cash ("1"), so an operator without the
                	// circFinance_PayCash privilege is refused even when no pay type was sent.
                	if ( (payType.equals("1")) && (!us.hasPriv("circFinance_PayCash"))) {
                	    xmlUtils.errorHTML(res,"您没有现金支付未付罚款的权限！");
                	    con.close();
                	    return; 
                	}
                    xmlString = cUtil.payFin(con,rdid,rows,money,paytype,"");
                }
            }
            else if (cmdACT.equals("payCard"))
            {
               if (!us.hasPriv("circFinance_pay"))
               {
                   xmlUtils.errorHTML(res,"您没有支付未付罚款的权限！");
                   con.close();
                   return;
               }
               // Card payments carry a serial number. A missing one becomes an empty string, and
               // money defaults to "0" before the call to payFin.
               String seriaNo=req.getParameter("seriaNo");
               if (rows==null)
               {
                   xmlUtils.showHTMLPage(res,"必须要选择一个罚款记录!");
                   con.close();
                   return;
               }
               if(seriaNo==null)
            	   seriaNo="";
               if (rows.length>0 )
               {
            	   if(money==null || money.equals(""))
            		   money="0";
                   // The pay type is fixed to "2" for this branch, whatever the request sent.
                   String paytype="2";//刷卡
                   xmlString = cUtil.payFin(con,rdid,rows,money,paytype,seriaNo);
               }
            }
            else if (cmdACT.equals("unpay"))
            {
                if (!us.hasPriv("circFinance_unpay"))
                {
                    xmlUtils.errorHTML(res,"您没有退还罚款的权限！");
                    con.close();
                    return;
                }
                // Unpay and cancel are both passed straight to the helper with the raw rows and
                // money. Unlike the pay branches, they do not check here whether rows is null.
                xmlString = cUtil.unpayFin(con,rdid,rows,money);
            }
            else if (cmdACT.equals("cancel"))
            {
                if (!us.hasPriv("circFinance_cancel"))
                {
                    xmlUtils.errorHTML(res,"您没有取消未付罚款的权限！");
                    con.close();
                    return;
                }
                xmlString = cUtil.cancelFin(con,rdid,rows,money);
            }
            else if (cmdACT.equals("colonyCancel")) {
            	if (!us.hasPriv("circFinance_cancel"))
                {
                    xmlUtils.errorHTML(res,"您没有取消未付罚款的权限！");
                    con.close();
                    return;
                }
            	if (rows==null)
                {
                    xmlUtils.showHTMLPage(res,"必须要选择一个罚款记录!");
                    con.close();
                    return;
                }
            	// The selected row ids are joined with a trailing comma; for example, rows
            	// {"3","7"} give "3,7,". This is the form sent to the cluster centre.
            	String rowStr = "";
            	for (int i = 0; i < rows.length; i++) {
					rowStr += rows[i]+",";
				}
            	ClusterLoanClientUtil.loadParaments(con);
            	String rdculstercode = req.getParameter("rdculstercode");
            	BulkTable requestParaBt = XMLTools.getRequestParaBt(req);
            	ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
            	xmlString = clcu.requestSendDirected(requestParaBt, us, rdid, "", rowStr, money, rdculstercode);
            	// A SIGN of "1" in the cluster reply means it also returned SQL to replay locally.
            	// Each "##"-separated item holds an OPERATORSQL element, which is run with
            	// batchDML. A result of "-1" is only printed; any other result is written to the
            	// circulation log.
            	if(XMLTools.getValueFromXMLString(xmlString, "SIGN").equals("1")){
            		String sqllist=XMLTools.getValueFromXMLString(xmlString, "OPERATORSQLLIST");
            		System.out.println(sqllist);
            		String[] split = sqllist.split("##");
            		for (int i = 0; i < split.length; i++) {
						String sql=XMLTools.getValueFromXMLString(split[i], "OPERATORSQL");
						String me=DbUtil.batchDML(con, sql);
						if(me.matches("-1"))
							System.out.println("集群中心记载日志失败：sql=\n"+sql);
						else{
							LogForCirUtil.logCirSqlBatch(sql);
						}
					}
            	}
            	// Removes the OPERATORSQLLIST element, and then the SIGN element, before display.
            	// The offsets 18 and 7 are the lengths of the closing tags "</OPERATORSQLLIST>"
            	// and "</SIGN>", so the text after each tag is kept.
            	if(xmlString.indexOf("<OPERATORSQLLIST>")!=-1)
            		xmlString = xmlString.substring(0,xmlString.indexOf("<OPERATORSQLLIST>"))+xmlString.substring(xmlString.indexOf("</OPERATORSQLLIST>")+18);
                if(xmlString.indexOf("<SIGN>")!=-1)
                	xmlString = xmlString.substring(0,xmlString.indexOf("<SIGN>"))+xmlString.substring(xmlString.indexOf("</SIGN>")+7);
                if(xmlString.indexOf("</RETURN>")!=-1)
                	xmlString = xmlString.replaceAll("</RETURN>", us.getSessionXML()+"</RETURN>");
                if(xsl!="circFinColony.xsl")
        			xsl = "circFinColony.xsl";
                if (xsl.length()>0){
        			xmlUtils.showXSLPage(res,xmlString,xsl);
    				return;
        		}
        		xmlUtils.showXMLPage(res,xmlString);
    			return;
            } else if (cmdACT.equals("listRetSerChge"))
            {
            	String sql_rdtype="";
            	String sql_type_rule="";
            	String sql_fin="";
            	String sql_spec="";
            	String retStr="";
            	String[] retArr=null;
            	String rdtype="";
            	String sprule="";
            	String[] spArr=null;
            	String rules="";
            	String [] rulesArr=null;
            	String ruleID="";
            	String ruleDate="";
            	
            	String oweFee="";
            	String serFee="";
            	String []serArr=null;
            	String valDate="";
            	double perSerFee=0.0;
            	// The number of days counted as one month in every fee calculation below. It
            	// defaults to 30, and the setPerDays parameter can override it.
            	int perMonNum=30;
            	String setDate="";
            	double f=0.0;
            	
            	int days=0;
            	int mons=0;
            	double retSerFee=0.0;
            	String endDate="";
            	double specSerFee=0.0;
            	String [] speArr=null;
            	String specValDate="";
            	double retSpecMoney=0.0;
            	double specPerFee=0.0;
            	String retMsg="";
            	boolean isReader=true;
            	// The chosen month length and end date are also stored in the session. Later
            	// requests and the SETVAL element in the reply read them back from there, even
            	// when the current request omits them.
            	if(req.getParameter("setPerDays")!=null){
            		session.setAttribute("days", req.getParameter("setPerDays"));
            		perMonNum=Integer.parseInt(req.getParameter("setPerDays"));
            	}
            	if(req.getParameter("setSerDate")!=null){//服务费终止日期
            		session.setAttribute("setSerDate", req.getParameter("setSerDate"));
            		setDate=req.getParameter("setSerDate");
            	}
            	if(rdid!=null && !rdid.equals("") && !rdid.equals("null")){
                	// With no end date given, a fixed default date is used. An end date that fails
                	// the strict yyyy-MM-dd check stops the branch with an error page.
                	if(setDate.equals(""))
                		setDate="2011-07-01";
                	if(this.isDateStringValid(setDate)==false){
                		retMsg="你设置的终止日期不正确,请重新设置!";
                		xmlUtils.errorHTML(res,retMsg);
                		return;
                	}
                	String usLib="";
                	String filterLib="";
                	usLib=us.getLibcode();
                	// Operators whose library code is "999" see readers from every library. All
                	// others are limited to readers whose rdlib matches their own library.
                	if(!usLib.equals("999"))
                		filterLib=" and rdlib='"+usLib+"'";
                	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                	java.util.Date endSetDate=sdf.parse(setDate);
                	DecimalFormat df=new DecimalFormat("#0.0");
                	// Returns the reader type, the special-service rule string and the day
                	// difference between the card's end date and the chosen end date, joined by
                	// "]]". An empty result means no such reader is visible to this operator.
                	sql_type_rule="select rdtype,sprule, rdenddate-to_date('"+escapeSql(setDate)+"','yyyy-mm-dd') as days from reader where rdid='"+escapeSql(rdid)+"'  "+filterLib;
    				retStr=com.selledor.utils.DbUtil.sqlSELECT(con, sql_type_rule);
    				if (retStr.equals("")){
    					isReader=false;
    					xmlUtils.errorHTML(res,"无此读者！");
    					con.close();
    					return;
    				}
    				String is_return_sql="select count(*) from cir_fin where feetype='301' and  rdid='"+escapeSql(rdid)+"'";
    				String isReturnStr=DbUtil.sqlSELECT(con,is_return_sql);
    				// Checks whether the reader already has a row with fee type 301, the type the
    				// retSerFee branch inserts. A count other than "0", or a query failure ("-1"),
    				// blocks a second refund.
    				if(isReturnStr.equals("-1")||!isReturnStr.equals("0")){
    					retMsg=retMsg+" 该读者已经退过服务费了!";
    					isReader=false;
    				}
    				//验证读者证的状态,如果是1 表示该读者是正常状态
    				String is_val_reader_sql="select rdcfstate from reader where rdid='"+escapeSql(rdid)+"' and rdenddate+1>to_date('"+escapeSql(setDate)+"','yyyy-mm-dd')";
    				String valStr=DbUtil.sqlSELECT(con,is_val_reader_sql);
    				
    				// Checks from here on do not stop the branch. Each one adds to retMsg and
    				// clears isReader, so the reply can list every reason a refund is not allowed.
    				if(valStr.equals("") || valStr.equals("-1")){
    					//如果该查询语句出错
    					if(valStr.equals("-1")){
    						retMsg=retMsg+" 服务费终止的日期不正确!";
    						isReader=false;
    						xmlUtils.errorHTML(res,retMsg);
    						con.close();
    						return;
    					}else{
    						retMsg=retMsg+" 读者证已经过期!";
    						isReader=false;
    					}//判断是否终止日期大于读者证的到期日期
    				}else{
    					if(!valStr.equals("1")){
    						//该读者证状态不是正常状态
    						retMsg=retMsg+" 该读者不是有效状态!";
    						isReader=false;
    					}
    				}
    				//日期监测 --- 服务费的终止日期不能小于读者证启用日期
    				String is_valstart_reader_sql="select count(*) from reader where rdid='"+escapeSql(rdid)+"' and rdstartdate<to_date('"+escapeSql(setDate)+"','yyyy-mm-dd')";
    				String valStartStr=DbUtil.sqlSELECT(con,is_valstart_reader_sql);
    				if(!valStartStr.equals("1")){
    					if(valStartStr.equals("-1")){
    						//如果该查询语句出错
    						retMsg=retMsg+" 服务费终止的日期不正确!";
    						isReader=false;
    					}else{
    						//该读者证的启用日期大于服务费终止的日期 --
    						retMsg=retMsg+" 该读者证的启用日期大于服务费终止的日期!";
    						isReader=false;
    					}
    				}
    				String sql_retBook = "select count(*) from loan_work where rdid='"+escapeSql(rdid)+"'";
    				String retBookStr = DbUtil.sqlSELECT(con,sql_retBook);
    				if(!retBookStr.equals("0")){
    					retMsg =retMsg+" 有普通外借的书没还!";
    					isReader=false;
    				}
    				String sql_retSerBook = "select count(*) from ser_loanwork where rdid='"+escapeSql(rdid)+"'";
    				String retSerBookStr = DbUtil.sqlSELECT(con,sql_retSerBook);
    				if(!retSerBookStr.equals("0")){
    					retMsg =retMsg+" 有专项外借的书没还!";
    					isReader=false;
    				}
    				// A sum over unpaid fines is empty only when the reader has no unpaid rows.
    				// Any non-blank text, even a zero total, is treated as outstanding debt.
    				sql_fin="select sum(fee) from cir_fin where paysign=0 and rdid='"+escapeSql(rdid)+"'";
    				oweFee=DbUtil.sqlSELECT(con,sql_fin);
    				if(!oweFee.trim().equals("")){
    					retMsg=retMsg+" 还有欠款没付!";
    					isReader=false;
    				}
    				// The fee calculation runs only when the reader row split into fields and no
    				// earlier check failed.
    				if ((retStr.indexOf("]]"))!=-1 && isReader){
    					retArr=retStr.split("]]");
    					rdtype=retArr[0];//读者类型
    					sprule=retArr[1];//专项服务的规则
    				
    					//开始分析读者证的设定天数。
    					String dayStr=retArr[2];
    					// A day difference whose text begins with "-1" is reported as an expired
    					// card. A difference of "0" is counted as one day, so an end date equal to
    					// the card's end still gives a non-zero service period.
    					if(dayStr.indexOf("-1")==0){
    						retMsg =retMsg+" 读者证已经过期!";
    						isReader=false;
    					}else if(dayStr.equals("0")){
    						dayStr="1";
    						days=Integer.parseInt(dayStr);
    						mons=(int)Math.ceil(Double.parseDouble(days+"")/perMonNum);
    					}
    					else{
    						days=Integer.parseInt(dayStr);
    						mons=(int)Math.ceil(Double.parseDouble(days+"")/perMonNum);
    					}
    					//读者服务费
    					boolean is_right=false;
    					if(!rdtype.equals("") && isReader==true){
    						// Reads the type's total service fee and validity length in days,
    						// joined by "]]". A fee that is empty or "0" produces the "nothing to
    						// refund" message instead of a calculation.
    						sql_rdtype="select servicefee,valdate from p_rctype where readertype='"+rdtype+"'";
    						String retSer =com.selledor.utils.DbUtil.sqlSELECT(con, sql_rdtype);
    						if((!retSer.equals(""))&&(retSer.indexOf("]]"))!=-1){
    							serArr=retSer.split("]]");
    							serFee=serArr[0];//服务费
    							if((!serFee.equals("")) && !serFee.equals("0")){
    								valDate=serArr[1];//读者有效期
    								if(!valDate.equals("")){
    									// Converts the validity into months, rounded half-up. For
    									// example, 365 days with a 30-day month gives 12.2, which
    									// rounds to 12, and a 120 fee then costs 10 per month.
    									int monMuns= Integer.parseInt((new BigDecimal(Double.parseDouble(valDate)/perMonNum)).setScale(0,BigDecimal.ROUND_HALF_UP).toString());
    									if(monMuns!=0){
    										String feeStr= ((Double.parseDouble(serFee))/monMuns)+"";
    										perSerFee=Double.parseDouble(feeStr);//每个月要收的服务费
    										// The months used are the validity minus the remaining
    										// days, divided by the month length with integer
    										// division; this replaces the mons value set earlier.
    										// For example, with 365 valid and 100 remaining,
    										// 265/30 gives 8 months used, so the refund is 120 -
    										// 10*8 = 40.0.
    										mons= (Integer.parseInt(valDate)- days)/perMonNum;//退的月
    										//是否一个月内多不足月退了
    										if((double)days/perMonNum<1 && monMuns==mons)
    											mons=mons-1;
    										retSerFee=Double.parseDouble(serFee)-(perSerFee*mons);//应退的服务费
    										// Rounds the refund half-up to one decimal place. Only
    										// a non-zero result marks the ordinary fee as
    										// refundable.
    										retSerFee=Double.parseDouble((new BigDecimal(retSerFee).setScale(1,BigDecimal.ROUND_HALF_UP))+"");
    										if(retSerFee!=0)
    											is_right=true;
    										retMsg = retMsg+" 该类型读者应退的服务费为"+df.format(retSerFee)+"!";
    									}
    								}
    							}else{
    								retMsg = retMsg+" 该类型读者的服务费为0,不须退!";
    							}
    						}
    					}
    					//具体专项服务
    					int specMonMuns=0;
    					boolean is_spec_right=false;
    					// The special-service rule string is read as "ruleID:startDate" entries
    					// separated by ";". It is parsed only when it contains a ";".
    					if(sprule.indexOf(";")!=-1){
    						spArr=sprule.split(";");
    						for(int i=0;i<spArr.length;i++){
    							rules=spArr[i];
    							if(rules.indexOf(":")!=-1 && !rules.equals("")){
    								rulesArr=rules.split(":");
    								ruleID=rulesArr[0];
    								ruleDate=rulesArr[1];
    								sql_spec="select spvalidate,price from p_serloan where ruleno='"+escapeSql(ruleID)+"'";
    								String specStr =com.selledor.utils.DbUtil.sqlSELECT(con, sql_spec);
    								if(specStr!=null && (specStr.indexOf("]]"))!=-1){
    									speArr=specStr.split("]]");
    									specValDate=speArr[0];//专项服务期限
    									specSerFee=Double.parseDouble(speArr[1]);//专项服务费
    									// Each rule's validity (spvalidate) and price are spread
    									// over months rounded half-up. A rule whose validity
    									// rounds to zero months is skipped, which avoids dividing
    									// by zero.
    									specMonMuns= Integer.parseInt((new BigDecimal(Double.parseDouble(specValDate)/perMonNum)).setScale(0,BigDecimal.ROUND_HALF_UP).toString());
    									if(specMonMuns==0)
    										continue;
    									String specFeeStr= (specSerFee/specMonMuns)+"";
    									specPerFee=Double.parseDouble(specFeeStr);
    								}
    								java.util.Date stDate=sdf.parse(ruleDate);
    								//从专项服务的生效日期算起，到服务费终止日期的服务天数。
    								int specDays=this.getIntervalDays(stDate,endSetDate);
    								// A rule is refunded only while it has started (specDays > 0)
    								// and has not run past its validity. For example, with
    								// validity 180, price 60 and 30-day months, the cost is 10 per
    								// month, and 75 days used floor to 2 months, so 60 - 20 = 40
    								// is added.
    								if(((Integer.parseInt(specValDate))-specDays)>0 && specDays>0){//判断专项服务是否过期
    									int specMons=0;
    									specMons=(int)Math.floor((double)specDays/perMonNum);//退的月
    									if(specMonMuns==specMons)
    										specMons=specMons-1;
    									// Refunds from all rules add up in retSpecMoney, which is
    									// rounded to one decimal place after each addition.
    									retSpecMoney+=specSerFee-(specPerFee*specMons);
    									retSpecMoney=Double.parseDouble((new BigDecimal(retSpecMoney+"").setScale(1,BigDecimal.ROUND_HALF_UP))+"");
    									if(retSpecMoney!=0)
    										is_spec_right=true;
    								}else{
    									is_spec_right=false;
    									if(specDays==-1){
    										retMsg=retMsg+"该读者的专项服务费是在终止收服务之后!";
    									}else{
    										retMsg=retMsg+"该读者的专项服务费已经超期!";
    									}
    								}
    							}
    						}
    					}
    					// The closing message depends on which parts are refundable. If neither
    					// the ordinary fee nor any special-service fee is refundable, isReader is
    					// cleared, so the page does not offer a refund.
    					if(isReader==true && is_spec_right==true &is_right==true){
    						retMsg=retMsg+" 该读者应退的专项服务费为"+retSpecMoney+"元!";
    						retMsg=retMsg+" 总共要退服务费为"+(retSpecMoney+retSerFee)+"元!";
    					}else if(isReader==true && is_spec_right==true &is_right==false){
    						
    						retMsg=retMsg+" 该读者应退的专项服务费为"+retSpecMoney+"元!";
    					}
    					else if(is_right==false &&is_spec_right==false && isReader==true){
    						retMsg=retMsg+"该读者没有服务费要退!";
    						isReader=false;
    					}
    				}
    				String readerXML="<READER><PATH>ShowPhoto?RDID="+rdid+"</PATH><WIDTH>140</WIDTH><HEIGHT>165</HEIGHT></READER>";
    				String sessionXML = "<RETURN>" + us.getSessionXML();
    				sessionXML += "<SETVAL><DAYS>"+session.getAttribute("days")+"</DAYS><DATE>"+session.getAttribute("setSerDate")+"</DATE></SETVAL>";
    				sessionXML +="<MESSAGE>"+retMsg+"</MESSAGE>";
    				sessionXML +="<ISRIGHT>"+isReader+"</ISRIGHT>";
    				// The total offered for refund is the special-service amount plus the ordinary
    				// fee. The retSerFee branch later sends this value back as the amount to
    				// record.
    				sessionXML +="<RETSERFEE>"+(retSpecMoney+retSerFee)+"</RETSERFEE>";
    				sessionXML += readerXML+"</RETURN>";
    				// usedDays is the number of days from the card's start to the chosen end date,
    				// or -1 when that difference is not positive.
    				String reader_sql = "select rdid,rdname,descripe,rdlib,to_char(rdstartdate,'yyyy-mm-dd') as rdstartdate,to_char(rdenddate,'yyyy-mm-dd') as rdenddate,rdphoto,rdcertify,case when (to_date('"+escapeSql(setDate)+"','yyyy-MM-dd')-rdstartdate)>0 then (to_date('"+escapeSql(setDate)+"','yyyy-MM-dd')-rdstartdate) else -1 end as usedDays from reader r,p_rctype p where r.rdtype=p.readertype and rdid='"+escapeSql(rdid)+"'";
    				String mod = "oneXSL";
    				xmlString = com.selledor.utils.DbUtil.doSEL(con, reader_sql, mod, xsl);
    				// Cuts the text down to start at the ROWSET element before the session XML is
    				// merged into it.
    				xmlString = xmlString.substring(xmlString.indexOf("<ROWSET"));
    				xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
            	}else{
            		String retDateXML="";
            		// With no reader given, the page gets an empty ROWSET. It repeats the stored
            		// month length and end date only when both are in the session.
            		if(session.getAttribute("days")!=null && session.getAttribute("setSerDate")!=null)
            			retDateXML="<SETVAL><DAYS>"+session.getAttribute("days")+"</DAYS><DATE>"+session.getAttribute("setSerDate")+"</DATE></SETVAL>";
            		xmlString="<ROWSET><RETURN>"+us.getSessionXML()+retDateXML+"</RETURN></ROWSET>";
            	}	
            }else if(cmdACT.equals("retSerFee")){
                if (!us.hasPriv("circFinance_unpay"))
                {
                    xmlUtils.errorHTML(res,"您没有退还服务费的权限！");
                    con.close();
                    return;
                }
            	String serFee=req.getParameter("retSerFee");
            	String setDate="";
            	// Only a null rdid is rejected here. The same fee-type-301 count as in the listing
            	// guards against refunding a reader twice.
            	if(rdid==null){
            		xmlUtils.errorHTML(res,"读者不存在!");
            		con.close();
            		return;
            	}else{
            		String is_return_sql="select count(*) from cir_fin where feetype='301' and  rdid='"+escapeSql(rdid)+"'";
					String isReturnStr=DbUtil.sqlSELECT(con,is_return_sql);
					if(isReturnStr.equals("-1")||!isReturnStr.equals("0")){
						xmlUtils.errorHTML(res,"该读者已经退过服务费了");
						con.close();
						return;
					}
					//退服务费
					setDate=req.getParameter("setSerDate");
            		String retMsg="";
            		try {
            			// Parsing through BigDecimal rejects any amount that is not a number
            			// before it is placed into SQL. toPlainString keeps it out of exponent
            			// form; for example, "1E+2" becomes "100".
            			serFee = new BigDecimal(serFee.trim()).toPlainString();
            		} catch (RuntimeException e) {
            			xmlUtils.errorHTML(res,"退费不成功!");
            			con.close();
            			return;
            		}
            		// The refund is recorded as an already-paid (paysign 1) fee type 301 row with
            		// a negative amount and a new transaction id from Common.
            		String sitem = "insert into cir_fin (rdid , feetype,fee ,regtime,regman,reglib,paysign,tranid) ";
            		sitem += "values('" + escapeSql(rdid) + "',";
            		sitem += "'" + "301" + "',-";
            		sitem += serFee+",";
            		sitem += "SYSDATE,";
            		sitem += "'" + us.getLoginID() + "',";
            		sitem += "'" + us.getLibcode() + "',";
            		sitem += " 1,"+Common.getCirfinTranID()+")";
            		// Adds the refund date, the amount and the old start and end dates to the
            		// front of the reader's remark. Reader types outside the listed three get a
            		// far-future end date, and readers of those three types get card state 5
            		// instead.
            		String update_reader="update reader set rdremark=(to_char(SYSDATE,'yyyy-mm-dd')||'退还服务费为:"+serFee+" ')||to_char(rdstartdate,'yyyy-MM-dd')||'---'||to_char(rdenddate,'yyyy-MM-dd')||rdremark,rdenddate=(case when rdtype not in('024','025','026') then to_date('2099-12-31','yyyy-MM-dd') else rdenddate end),rdcfstate=(case when rdtype  in('024','025','026') then 5 else rdcfstate end) where rdid='"+escapeSql(rdid)+"'";
	            	// Joins the insert and the update with "]]" so that batchDML runs both in one
	            	// call. A result of "-1" is shown as a failed refund.
	            	sitem += "]]"+update_reader;
            		String retStr = DbUtil.batchDML(con,sitem);
	            	if (retStr.equals("-1"))
	            	{
	            	    xmlUtils.errorHTML(res,"退费不成功!");
	     				con.close();
	     				return;
	            	}
	                else
	                {
	                    LogForCirUtil.logCirSqlBatch(sitem);
	                    // On success, the batch is logged to the circulation log and the operation
	                    // is logged under its code with the amount. The reader is then shown again
	                    // with a success message.
	                    us.log(con,"50g01","",rdid,serFee,"");
	                    retMsg="成功退费!";
	                    String reader_sql = "select rdid,rdname,descripe,rdlib,to_char(rdstartdate,'yyyy-mm-dd') as rdstartdate,to_char(rdenddate,'yyyy-mm-dd') as rdenddate,rdphoto,rdcertify,case when (to_date('"+escapeSql(setDate)+"','yyyy-MM-dd')-rdstartdate)>0 then (to_date('"+escapeSql(setDate)+"','yyyy-MM-dd')-rdstartdate) else -1 end as usedDays from reader r,p_rctype p where r.rdtype=p.readertype and rdid='"+escapeSql(rdid)+"'";
	                    String sessionXML = "<RETURN>" + us.getSessionXML();
    					sessionXML += "<SETVAL><DAYS>"+session.getAttribute("days")+"</DAYS><DATE>"+session.getAttribute("setSerDate")+"</DATE></SETVAL>";
    					sessionXML +="<MESSAGE>"+retMsg+"</MESSAGE>";
    					sessionXML +="</RETURN>";
    					String mod = "oneXSL";
    					xmlString = com.selledor.utils.DbUtil.doSEL(con, reader_sql, mod, xsl);
    					xmlString = xmlString.substring(xmlString.indexOf("<ROWSET"));
    					xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
	                }
            	}
            }
            else if(cmdACT.equals("staticServiceFee")){
            	String filterLib="";
            	String setDays=req.getParameter("days");
            	String setDate=req.getParameter("date");
            	// If either the days or the date parameter is missing, both fall back to defaults:
            	// 31 days and a fixed date.
            	if(setDays==null || setDate==null){
            		setDays="31";
                	setDate="2011-07-01";
            	}
            	if(!"999".equals(us.getLibcode()))
            		filterLib=" and r.rdlib='"+us.getLibcode()+"'";
            	// Selects readers in card state 1 who have not yet had a fee-type-301 refund,
            	// whose type has a service fee or who have a special rule, and whose card ends
            	// after the given date. This query is not limited to the operator's library; the
            	// special-rule query is.
            	String sql="select r.rdid,r.rdtype,r.rdenddate,p.servicefee,p.valdate,p.descripe,r.sprule from reader r,p_rctype p where r.rdtype=p.readertype and r.rdcfstate=1  and r.rdid not in(select rdid from cir_fin where feetype='301') and (p.servicefee>0 or r.sprule is not null) and rdenddate> to_date('"+escapeSql(setDate)+"','yyyy-mm-dd')";
            	String sql_spec="select r.rdid,r.sprule,r.rdtype,p.descripe from reader r,p_rctype p where r.rdtype=p.readertype and sprule is not null"+filterLib;
            	String sql_type="select readertype,descripe from p_rctype";
            	circFinUtil cir = new circFinUtil();
            	
            	xmlString=cir.getSerFin(con,sql,sql_spec,setDays,setDate);
            	// This report always renders through serviceFeeSta.xsl. The SETVAL element it gets
            	// comes from session values, not from this request's days and date.
            	xsl="serviceFeeSta.xsl";
            	String sessionXML = "<RETURN>" + us.getSessionXML();
            	sessionXML += "<SETVAL><DAYS>"+session.getAttribute("days")+"</DAYS><DATE>"+session.getAttribute("setSerDate")+"</DATE></SETVAL>";
            	sessionXML +="</RETURN>";
            	String mod = "oneXSL";
            	xmlString = xmlUtils.xmlMerg(xmlString,sessionXML);
            	
            }else if(cmdACT.equals("getFinJson")){
            	res.setContentType("text/html; charset=UTF-8");
            	rdid = req.getParameter("rdid");
            	String sql ="select (select ft.describe from fintype ft where ft.feetype=cf.feetype) describe,fee,SERIALNO from CIR_FIN cf where rdid='"+escapeSql(rdid)+"' and paysign=0";
            	String rStr = DbUtil.sqlSELECT(con, sql);
            	String serialNo = "";
            	String detailJson = "[";
            	if(!"".equals(rStr) && !"-1".equals(rStr)){
            		// Rows of the result are split on "[[" and columns on "]]". Each row becomes
            		// one item such as {"good_name":"describe","good_price":fee}, and items are
            		// separated by commas.
            		String[] rowArr = rStr.split("\\[\\[");
            		for(int i=0;i<rowArr.length;i++){
           				String r = rowArr[i];
            			String[] colArr = r.split("\\]\\]");
            			String describe = "";
            			String fee = "";
            			if(colArr.length > 0){
            				describe = colArr[0].trim();
            			}
            			if(colArr.length > 1){
            				fee = colArr[1].trim();
            			}
            			if(colArr.length > 2){
            				// serialNo keeps the third column of the last row that has one, so a
            				// single serial number is reported for all unpaid fines.
            				serialNo = colArr[2].trim();
            			}
            			String dataJson = "{\"good_name\":\""+describe+"\",\"good_price\":"+fee+"}";
            			if(i>0){
            				detailJson += ",";
            			}
            			detailJson += dataJson;
            		}
            	}
            	detailJson += "]";
            	
            	sql = "SELECT SUM(fee) AS money FROM cir_fin WHERE paysign = 0 AND rdid = '"+escapeSql(rdid)+"'";
            	rStr = DbUtil.sqlSELECT(con, sql);
            	// A blank total or a failed query gives totalFee 0, so the JSON stays parseable
            	// when the reader owes nothing.
            	if(StringUtils.isBlank(rStr) || "-1".equals(rStr))
            		rStr="0";
            	
            	String jsonStr = "{\"totalFee\":"+rStr+",\"orderDetail\":"+detailJson+",\"serialNo\":\""+serialNo+"\"}";
            	PrintWriter out =  res.getWriter();
            	out.print(jsonStr);
            	out.flush();
            	out.close();
            	return;
            }else if(cmdACT.equals("getClusterFinJson")){
            	res.setContentType("text/html; charset=UTF-8");
            	rdid = req.getParameter("rdid");
            	String rdclustercode = req.getParameter("rdclustercode");
            	
            	BulkTable requestParaBt = XMLTools.getRequestParaBt(req);
        		ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
        		xmlString = clcu.requestSendDirected(requestParaBt, us, rdid, "", rdclustercode);
        		// Strips an empty RETURN element from the cluster reply and writes the rest to the
        		// client unchanged, bypassing the XSL trailer.
        		if(!"".equals(xmlString)&&xmlString.indexOf("<RETURN>")!=-1)
        			xmlString = xmlString.replaceAll("<RETURN></RETURN>", "");
            	
            	PrintWriter out =  res.getWriter();
            	out.print(xmlString);
            	out.flush();
            	out.close();
            	return;
            }else if(cmdACT.equals("updateCirFinSerialNo")){
            	String serialNo = req.getParameter("SerialNo");
            	rdid = req.getParameter("rdid");
            	// Stamps the given serial number on all of the reader's unpaid fines.
            	String sql = "update cir_fin set serialno='"+escapeSql(serialNo)+"' where paysign = 0 AND rdid = '"+escapeSql(rdid)+"' ";
            	String numStr = DbUtil.sqlDML(con, sql);
            	boolean success = false;
            	// A text result that is not numeric throws here and ends in a ServletException.
            	// Otherwise success is true only when at least one row was updated.
            	if(Integer.valueOf(numStr) == -1 || Integer.valueOf(numStr)==0){
            		success = false;
            	}else{
            		success = true;
            	}
            	PrintWriter out =  res.getWriter();
            	out.print("{\"success\":\""+success+"\"}");
            	out.flush();
            	out.close();
            	return;
            }
            else if(cmdACT.equals("updateClusterCirFinSerialNo")){
            	String serialNo = req.getParameter("SerialNo");
            	rdid = req.getParameter("rdid");
            	
            	String rdclustercode = req.getParameter("rdclustercode");
            	BulkTable requestParaBt = XMLTools.getRequestParaBt(req);
        		ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
        		// The cluster centre handles the serial-number update, and its reply is returned
        		// raw, minus any empty RETURN element.
        		xmlString = clcu.requestSendDirected(requestParaBt, us, rdid, "", rdclustercode);
        		if(!"".equals(xmlString)&&xmlString.indexOf("<RETURN>")!=-1)
        			xmlString = xmlString.replaceAll("<RETURN></RETURN>", "");
            	
            	PrintWriter out =  res.getWriter();
            	out.print(xmlString);
            	out.flush();
            	out.close();
            	return;
            }
            //OP & actions
            boolean isCanRerefund = true;
            // The refund-to-other-library flag is true by default and is turned off only for
            // operators holding the circFinance_banotherlibrefund privilege.
            if(us.hasPriv("circFinance_banotherlibrefund")){
            	isCanRerefund = false;
            }
            
            try{
            	String is_exchange_arrearage = "0";//不允许欠款积分兑换
                String exchange_money = "0.0";//积分兑换金额标准
                // Reads the library's points-exchange switch and exchange amount, joined by "]]".
                // A missing second column keeps the "0.0" amount, and any exception leaves the
                // reply without these elements.
                String integralstr = DbUtil.sqlSELECT(con, "select is_exchange_arrearage,exchange_money from p_integral where libcode ='"+us.getLibcode()+"'");
                String[] array = integralstr.split("]]");
                if(array.length>1){
                	is_exchange_arrearage = array[0].trim();
                    exchange_money = array[1].trim();
                }else{
                	is_exchange_arrearage = array[0].trim();
                }
                xmlString = xmlString.replaceAll("</RETURN>", "<IS_EXCHANGE_ARRERAGE>"+is_exchange_arrearage+"</IS_EXCHANGE_ARRERAGE>"+
                  		"<EXCHANGE_MONEY>"+exchange_money+"</EXCHANGE_MONEY>\n</RETURN>");
            }catch(Exception e){
            	
            }
            
            // Applies only when the reply begins with RETURN. Everything from the first closing
            // RETURN tag onward is dropped and replaced by the flag and a new closing tag, so
            // ROWSET replies are left without this flag.
            if(xmlString.indexOf("<RETURN>")==0){
            	xmlString = xmlString.substring(0, xmlString.indexOf("</RETURN>"))+"<ISCANREFUNDOTHERLIB>"+isCanRerefund+"</ISCANREFUNDOTHERLIB></RETURN>";
            }
            
            String libraryId = DbUtil.sqlSELECT(con, "select libraryid from LIBRARY_CONFIG");
            // A blank or failed lookup gives an empty LIBRARYID element instead of "-1".
            if(StringUtils.isBlank(libraryId) || "-1".equals(libraryId)) libraryId = "";
            if(xmlString.indexOf("<RETURN>")!=-1){
            	xmlString = xmlString.replaceAll("</RETURN>", "<LIBRARYID>"+libraryId+"</LIBRARYID></RETURN>");
            }
            
            String doOtherFin = "false";//是否办理他人欠款
            if(us.hasPriv("circService_doOtherFin")){
            	doOtherFin = "true";//有办理他人欠款权限
            }
            
            if(xmlString.indexOf("<RETURN>")!=-1){
            	xmlString = xmlString.replaceAll("</RETURN>", "<DOOTHERFIN>"+doOtherFin+"</DOOTHERFIN></RETURN>");
            }
            
            // A non-empty stylesheet name renders the page on the server through that XSL;
            // otherwise the raw XML is sent.
            if (xsl.length()>0)
                xmlUtils.showXSLPage(res,xmlString,xsl);
            else
                xmlUtils.showXMLPage(res,xmlString);
            con.close();
        }
        catch (Exception e)
        {
            // Any failure in the branches, including parse errors on numeric text, is reported as
            // a ServletException that carries only the exception's text.
            throw new ServletException(e.toString());
        }
        finally
        {
            try
            {  
        	// Closes the connection only if it is still open, because many branches close it
        	// before returning.
        	if ((con!=null) && (!con.isClosed()))
        	    con.close();
            }
            catch (SQLException e)
            {
                throw new ServletException(e.toString());   
            }
        }       
    }
    
		
    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal; for example, a'b
     * becomes a''b. Null is returned unchanged.
     */
    private static String escapeSql(String s) {
    	if (s == null)
    		return null;
    	return s.replace("'", "''");
    }

    public boolean isDateStringValid(String s){
    	/**
    	 * 判断日期是否合法
    	 */
    	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
    	if(s==null)
    		return false;
    	try
    	{
    		// Parses and formats again, and accepts the text only if it comes back identical.
    		// Unpadded fields or out-of-range values that lenient parsing rolls over therefore
    		// fail the check.
    		return s.equals( sdf.format(sdf.parse(s)) );
    	}
    	catch(ParseException ex)
    	{
    		return false;
    	}
    }
    
    public int getIntervalDays(java.util.Date startday,java.util.Date endday) {
    	// A start after the end gives -1, which callers read as "starts after the end date". Equal
    	// dates give 0.
    	if(startday.after(endday)){
    		return -1;}
    	long sl = startday.getTime();
    	long el = endday.getTime();
    	long ei = el - sl;
    	// Integer division by the milliseconds in a day (86,400,000) truncates part days; for
    	// example, 10.5 days of difference returns 10.
    	return (int) (ei / (1000 * 60 * 60 * 24));// 毫秒换算为天数
    }
 
 
    //GET 方法
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        // GET and POST share one handler, so every command can be sent either way.
        processRequest(request, response);
    }

    //POST 方法
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        processRequest(request, response);
    }

    //Return the servlet info
    public java.lang.String getServletInfo() {
        return "Short description";
    }

}
