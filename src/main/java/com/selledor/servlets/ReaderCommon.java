/*
 * Serves reader-administration commands from one servlet: recording fees and deposits, storing and
 * printing reader-card layouts, printing business and fee receipts, self-service card renewal,
 * reader loan queries, serial numbers and yearly late-fee totals. doGet and doPost both hand over
 * to processRequest. It checks the session operator unless the command is a self-service or query
 * one, borrows one connection from the shared cache and adds the library id to the session XML. It
 * then runs the branch named by cmdACT. Most branches build SQL, run it through DbUtil, merge XML
 * fragments with xmlUtils and render the page through an XSL stylesheet; the connection is closed
 * on every exit.
 */
package com.selledor.servlets;

import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.Common;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One servlet instance serves all requests at once, so the only field is the connection cache;
 * every value that belongs to a request lives in locals of processRequest.
 */
public class ReaderCommon extends HttpServlet {
    /**
     * Set once in init and shared by all requests; each request takes its own connection from it
     * and closes that connection before leaving processRequest.
     */
    DbConnectionCache cp;
    
    /**
     * super.init must run first so the container's config is stored; if the cache cannot be
     * obtained, the exception is rethrown as ServletException and the container does not put the
     * servlet into service.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    /**
     * Nothing to release here, because connections are taken and closed per request rather than
     * held by the servlet.
     */
    @Override
    public void destroy() {
    }

    /**
     * Single entry point for both HTTP methods, acting as a dispatcher on the cmdACT parameter.
     * Exactly one branch runs, and each branch writes its own response, usually an XML document
     * rendered through a stylesheet, or a message page via errorHTML. Any exception escaping a
     * branch produces the generic failure page, and the finally block returns the connection.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Must come before the first getParameter call, because the container decodes the request
        // body only once, using whatever encoding is set at that moment.
        req.setCharacterEncoding("UTF-8");
        // Three headers cover HTTP/1.1 caches, HTTP/1.0 caches and expiry; an Expires value of 0
        // is the epoch, so the page counts as already stale.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        Connection con = null;

        String xmlString = "";
        String retString = "";
        String sql = "";
        String sessionXML = "";
        String xsl = "";
        String mod = "";
        String gLib = "999";
        try {
            // sql, mod and xsl come straight from the client. Several branches pass them on
            // unchanged to DbUtil, including delCardPrint, newCardPrint, updateCardPrint,
            // cardShow, readerQUERYin and readerQUERY; batchCardSearch appends sql after its own
            // select.
            String cmdACT = req.getParameter("cmdACT");
            sql = req.getParameter("sql");
            mod = req.getParameter("mod");
            xsl = req.getParameter("xsl");

            String httpXML = "";
            String searchString = "";
            String libCode = "";
            String libName = "";
            String countXML = "";

            // Passing true creates a session when none exists, so anonymous self-service requests
            // also get one, even though they need no operator in it.
            HttpSession session = req.getSession(true);
            UserSession us = (UserSession) session.getAttribute("op");

            // indexOf is a substring test, so readerDelaySelf_link, readerDelaySelfWenTu,
            // readerDelaySelfWenTu_link and readerQUERYin also skip the login check. On those
            // paths us may be null, libCode and libName stay empty, and sessionXML holds only the
            // library id added below.
            if(cmdACT == null || (cmdACT.indexOf("readerDelaySelf") == -1 && cmdACT.indexOf("readerQUERY") == -1)){
            	if (us == null){
            		res.sendRedirect("noLogin.html");
            		return;
            	}else{
            		libCode = us.getLibcode();
            		libName = us.getLibName();
            		sessionXML = us.getSessionXML();
            		// The log table is set on every logged-in request, before any branch calls
            		// us.log.
            		us.setLogtab("log_cir");
            	}
			}

            // One connection serves the whole request; branches that return early close it
            // themselves, and the finally block closes it only if it is still open.
            con = cp.getConnection();
            
            // Every branch, including the anonymous ones, gets a LIBRARYID element appended to
            // sessionXML before any page is built.
            String libraryId = DbUtil.sqlSELECT(con, "select libraryid from LIBRARY_CONFIG");
            sessionXML += "<LIBRARYID>"+ libraryId+"</LIBRARYID>";
            
            // Builds the fine-entry form. The privilege check comes first, then a check that the
            // reader exists, and only then the lookup tables are loaded for the form.
            if (cmdACT.equals("readerFIN")) {
                 if (!us.hasPriv("ReaderCommon_readerFin")) {
                    xmlUtils.errorHTML(res, "您没有罚款处理的权限！", "../common/closeXSL.xsl");
                    // Closing here is harmless for the finally block, which checks isClosed before
                    // closing again.
                    con.close();
                    return;
                }

                String rdid = req.getParameter("RDID");
                String timeString = getCurrentTime("");
                String isHaveRd = "";
                // count(*) comes back as text, so existence is tested by comparing with the string
                // "0" rather than a number.
                String haveRdSQL = "select count(*) from reader where rdid='" + StringUtil.changeForSafeSql(rdid) + "'";
                isHaveRd = DbUtil.sqlSELECT(con, haveRdSQL);

                if (isHaveRd.equals("0")) {
                    xmlUtils.errorHTML(res, "查找不到读者证号为：" + rdid + " 的读者!");
                    con.close();
                    return;
                }

                // Library code 999 sees every location; any other library gets only its own
                // p_local rows, for example libCode "001" adds where libcode='001'. The "]]" marks
                // separate the three selects for DbUtil's batchXSL mode, which renders each result
                // set into one document.
                if (libCode.equals("999")) {
                    sql = "select * from fintype ]] select * from p_libcode ]] select * from p_local";
                } else {
                    sql = "select * from fintype ]] select * from p_libcode ]] select * from p_local where libcode='" + libCode + "'";
                }

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", "FormReaderFIN.xsl");

                // NOWTIME is today as yyyy-MM-dd, because getCurrentTime falls back to that
                // pattern when given an empty format.
                String finXML = "<FININFO>\n" +
                            "<RDID>"+ rdid +"</RDID>\n"+
                            "<NOWTIME>" + timeString + "</NOWTIME>\n" +
                            "<USER>" + us.getLoginID() + "</USER>\n" +
                            "<LIBCODE>" + us.getLibcode() + "</LIBCODE>" +
                        "</FININFO>\n";

                xmlString = xmlUtils.xmlMerg(xmlString, finXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("readerUpdFIN")) {/* Update the FIN content */
                String paysign = "";
                String feetype = "";
                String cir_finSQL = "";
                String feeNum = "";

                String rdid = req.getParameter("rdid");
                feetype = req.getParameter("feetype");
                // sqlNum turns the fee into a plain decimal, for example " 12.50 " becomes "12.50"
                // and "1E+1" becomes "10". Text that is not a number throws NumberFormatException
                // here, before anything is written, and the outer catch shows the failure page.
                String fee = sqlNum(req.getParameter("fee"));
                req.getParameter("regtime");
                String orgLib = req.getParameter("orgLib");
                String localCode = req.getParameter("localCode");
                String barcode = req.getParameter("barcode");
                String bookrecno = req.getParameter("bookrecno");
                paysign = req.getParameter("paysign");

                // Only cash payment (paysign "1") needs the extra privilege; entries with any
                // other paysign pass this check.
                if (paysign.equals("1")) {
                    if (!us.hasPriv("circFinance_PayCash")) {
                        xmlUtils.errorHTML(res, "您没有现金支付罚款的权限！");
                        con.close();
                        return;
                    }
                }

                String feememo = req.getParameter("feememo");
                // These account statements are built up front but run only in the deposit
                // branches; the refund branch replaces updatePaySQL with a subtracting version.
                String insertPaySQL = "insert into rdaccount (rdid,deposit,arrearage) " +
                                      "values('" + StringUtil.changeForSafeSql(rdid) + "'," + fee + ",0)";

                String updatePaySQL = "update rdaccount set " +
                                      "deposit=deposit+" + fee +
                                      " where rdid='" + StringUtil.changeForSafeSql(rdid) + "'";

                String accountCheck = "select count(*) from rdaccount where rdid='" + StringUtil.changeForSafeSql(rdid) + "'";
                String cir_ok = "";
                // Starts as "-1" so that when the account count is neither "0" nor "1", for
                // example "2" or an error result, no account statement runs and the cir_fin insert
                // is skipped, reported as a failed deposit.
                String account_ok = "-1";
                String cir_rt = "";
                String account_rt = "";
                String isHaveAccount = "";
                // feeNum is the amount written to cir_fin, while fee stays positive for the
                // rdaccount arithmetic, the refund comparison and the log entries.
                feeNum = fee;

                // A blank record number becomes 0 so that sqlNum gets a parseable number for the
                // numeric column.
                if (bookrecno == null || bookrecno.equals("")) {
                    bookrecno = "0";
                }

                // Example: feetype 108 with fee "20" gives feeNum "-20", so cir_fin holds -20
                // while rdaccount is reduced by 20.
                if (feetype.equals("108") || feetype.equals("205") || feetype.equals("301")) {
                    //退款类费用记为负数
                    feeNum = "-" + fee;
                }

                // regtime comes from the database clock and reglib from the session's library. The
                // transaction id is fetched while the string is built, so one is drawn even when
                // the insert is later skipped.
                cir_finSQL = "insert into cir_fin (rdid,feetype,fee,regtime,regman,reglib,orglib,localcode,barcode,bookrecno,paysign,feememo,tranid) " +
                             "values ('" + StringUtil.changeForSafeSql(rdid) + "','" + StringUtil.changeForSafeSql(feetype) + "'," + feeNum + ",SYSDATE,'" + us.getLoginID() + "','" +
                             libCode + "','" + StringUtil.changeForSafeSql(orgLib) + "','" + StringUtil.changeForSafeSql(localCode) + "','" + StringUtil.changeForSafeSql(barcode) + "'," + sqlNum(bookrecno) + "," +
                             sqlNum(paysign) + ",'" + StringUtil.changeForSafeSql(feememo) + "'," + Common.getCirfinTranID() + ")";

                // The cir_fin row is written only after the account statement reports success.
                // Both outcomes are joined into one message, so the operator sees a partial
                // result, such as a deposit stored while the financial record failed.
                if (feetype.equals("101")) {/* if is the deposit*/
                    isHaveAccount = DbUtil.sqlSELECT(con, accountCheck);
                    if (isHaveAccount.equals("0")) {
                        account_ok = DbUtil.doDML(con, insertPaySQL, "oneDML");
                    }

                    if (isHaveAccount.equals("1")) {
                        account_ok = DbUtil.doDML(con, updatePaySQL, "oneDML");
                    }
                    
					if (!account_ok.equals("-1")) {
						cir_ok = DbUtil.doDML(con, cir_finSQL, "oneDML");
						
						if (!cir_ok.equals("-1")) {
							us.log(con, "30207", 0, rdid, "", fee + "");
							cir_rt = "财经记录存入成功！";
						} else {
							cir_rt = "财经记录存入失败！";
						}
						
						account_rt = "押金存入读者账号成功！";
                    }else{
                        account_rt = "押金存入读者账号失败！";
                    }
                    // errorHTML is the generic message page here and is used for success text as
                    // well.
                    xmlUtils.errorHTML(res, account_rt + cir_rt);
                } else if (feetype.equals("108")) { /* 退还押金 */
                    String overDepositSQL = "select deposit from rdaccount where rdid='" + StringUtil.changeForSafeSql(rdid) + "'";
                    isHaveAccount = DbUtil.sqlSELECT(con, accountCheck);
                    updatePaySQL = "update rdaccount set " +
                                         "deposit=deposit-" + fee +
                                         " where rdid='" + StringUtil.changeForSafeSql(rdid) + "'";

                    if (isHaveAccount.equals("0")) {
                        xmlUtils.errorHTML(res, "检索不到读者[" + rdid + "]的账号记录,不能退还押金！");
                        con.close();
                        return;
                    }

                    String isOverDeposit = DbUtil.sqlSELECT(con, overDepositSQL);
                    isOverDeposit = isOverDeposit.trim();

                    // A missing or null deposit counts as 0, so any positive refund is then
                    // refused.
                    if (isOverDeposit.equals("")) {
                        isOverDeposit = "0";
                    }

                    double depositNum = Double.parseDouble(isOverDeposit);
                    double feeNumber = Double.parseDouble(fee);

                    if (depositNum < feeNumber) {
                        xmlUtils.errorHTML(res, "读者押金：" + depositNum + "元，少于要求的退还金额：" + feeNumber + "元，拒绝处理！");
                        con.close();
                        return;
                    }

                    account_ok = DbUtil.doDML(con, updatePaySQL, "oneDML");

                    if (!account_ok.equals("-1")) {
						cir_ok = DbUtil.doDML(con, cir_finSQL, "oneDML");
						
						if (!cir_ok.equals("-1")) {
							us.log(con, "30208", 0, rdid, "", fee + "");
							cir_rt = "财经记录存入成功！";
						} else {
							cir_rt = "财经记录存入失败！";
						}
						
                        account_rt = "押金退还成功！";
                    }else{
                        account_rt = "押金退还失败！";
                    }
                    xmlUtils.errorHTML(res, account_rt + cir_rt);
                } else {  /* not is the deposit*/
                    cir_ok = DbUtil.doDML(con, cir_finSQL, "oneDML");

                    if (paysign.equals("1") && !cir_ok.equals("-1")) {
                        switch (Integer.parseInt(feetype)) {
                            case 102: 
                                us.log(con, "30203", 0, rdid, "", fee + "");
                                break;
                            case 105:
                                us.log(con, "30206", 0, rdid, "", fee + "");
                                break;
							 case 201: us.log(con, "30020", 0, rdid, barcode, fee
							                  + ""); break;
							 case 202: us.log(con, "30021", 0, rdid, barcode,
							                  fee + ""); break;
							 case 203: us.log(con, "30022", 0, rdid, barcode, fee + ""); break;
							 case 205:
							 	us.log(con, "30213", 0, rdid, barcode, fee + "");
							 	break;
							 case 301:
							 	us.log(con, "50g01", 0, rdid,barcode, fee + "");
							 	break;
							 case 107:
							 	us.log(con, "30023", 0, rdid,barcode, fee + "");
							 	break;
							 // Fee types with no case of their own share one general log code.
							 default:
							 	us.log(con, "30211", 0, rdid, "", fee + "");
							 	break;
						 }
                    }

                    if (paysign.equals("0") && !cir_ok.equals("-1")) {/* if not pay money,add log*/
                        switch (Integer.parseInt(feetype)) {
							case 107:
							 	us.log(con, "30013", 0, rdid,barcode, fee + "");
							 	break;
							 case 201: us.log(con, "30010", 0, rdid, barcode, fee + ""); break;
							 case 202: us.log(con, "30011", 0, rdid, barcode,fee + ""); break;
							 case 203: us.log(con, "30012", 0, rdid, barcode, fee + ""); break;
							 default: us.log(con, "30211", 0, rdid, "", fee + "");
                        }
                    }
                    
                    if (!cir_ok.equals("-1")) {
                        cir_rt = "财经记录存入成功！";
                    } else {
                        cir_rt = "财经记录存入失败！";
                    }
                    // account_rt is still empty on this path, so only the cir_fin result is shown.
                    xmlUtils.errorHTML(res, account_rt + cir_rt);
                }
            }else if(cmdACT.equals("cardPrintSet")){//打印读者证的设置
            	String rdid = req.getParameter("rdid");
            	sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,rdtype,rdspecialty from reader where rdid='" + rdid + "'";
            		
            	String libNameSQL = "select name from p_libcode where libcode='" + libCode + "'";
            	libName = DbUtil.sqlSELECT(con, libNameSQL);

            	String rdname = "";
            	String rdsex = "";
            	String rdborndate = "";
            	String rdenddate = "";
            	String rdtype = "";
            	String rdspecialty = "";
            	String sysMsg = "";
            	String isHaveP = "0";
            	
            	if(rdid.endsWith("P")){
            		isHaveP = "1";
            	}
            	
            	String msgXML = "<SYSMSG>\n" +
	        						"<HAVEP>" + isHaveP + "</HAVEP>\n" +
	        						"<LIBNAME>" + libName + "</LIBNAME>\n" +
	        					"</SYSMSG>";
            	
    			xmlString = DbUtil.doSEL(con, sql, "oneXSL", "FormCardPrint.xsl");

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
    			xmlUtils.showXMLPage(res, xmlString);
            }
            else if (cmdACT.equals("delCardPrint")) {/* 删除读者证打印格式 */
                String card_no = req.getParameter("CARD_NO");
                String rdid = req.getParameter("RDID");
                // The connection's original auto-commit setting is saved and restored in finally,
                // so it is put back the way it was taken, whichever path ran.
                boolean bCommit = con.getAutoCommit();
                try {
                    con.setAutoCommit(false);
                    retString = DbUtil.doDML(con, sql, mod);
                    // matches("-1") has no special regex characters, so it holds only for the
                    // exact text "-1", the same as equals.
                    if (retString.matches("-1")) {
                        con.rollback();
                        // The rebuilt page is a four-query batch: the reader, the current default
                        // format (is_check=1), the library name, and every format's rowid and
                        // number for the picker.
                        sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate," +
                        "to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
                                "select * from book_card_print where is_check=1]]" +
                                "select name from p_libcode where libcode='"+libCode+"']]"+
                                "select rowid,card_no from book_card_print";
                        mod = "batchXSL";
                        sessionXML += "<MESSAGE>"+"删除操作失败!"+"</MESSAGE>";
                        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                        xmlUtils.showXMLPage(res, xmlString);
                    }else {
                        con.commit();
                        sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate," +
                        "to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
                                "select * from book_card_print where is_check=1]]" +
                                "select name from p_libcode where libcode='"+libCode+"']]"+
                                "select rowid,card_no from book_card_print";
                        mod = "batchXSL";
                        sessionXML += "<MESSAGE>"+"删除操作成功!"+"</MESSAGE>";
                        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                        xmlUtils.showXMLPage(res, xmlString);
                    }

                } catch (Exception e) {
                    con.rollback();
                    System.out.println(e.toString());
                } finally {
                    con.setAutoCommit(bCommit);

                }
            }
            else if (cmdACT.equals("newCardPrint")) {/* 新增读者证打印格式 */
                String card_no = req.getParameter("CARD_NO");
                String rdid = req.getParameter("RDID");
                String DEFAULT = req.getParameter("DEFAULT");
                if(DEFAULT.equals("1")){
                	sql = "update book_card_print set is_check=0 where is_check=1 ]]" + sql;
                	mod = "batchDML";
                }

                boolean bCommit = con.getAutoCommit();
                try {
                    con.setAutoCommit(false);
                    retString = DbUtil.doDML(con, sql, mod);
                    // On failure the page shows the current default layout; on success the page
                    // shows the layout just added, selected by its card_no.
                    if (retString.equals("-1")) {
                        con.rollback();
                        sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
                                "select * from book_card_print where is_check=1]]" +
                                "select name from p_libcode where libcode='"+libCode+"']]"+
                                "select rowid,card_no from book_card_print";

                        mod = "batchXSL";
                        sessionXML += "<MESSAGE>"+"增加操作失败!"+"</MESSAGE>";

                        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                        xmlUtils.showXMLPage(res, xmlString);
                    } else {
                        con.commit();
                        sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
                                "select * from book_card_print where card_no='" + card_no + "']]" +
                                "select name from p_libcode where libcode='"+libCode+"']]"+
                                "select rowid,card_no from book_card_print";
                        mod = "batchXSL";
                        sessionXML += "<MESSAGE>"+"增加操作成功!"+"</MESSAGE>";
                        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                        xmlUtils.showXMLPage(res, xmlString);
                    }

                } catch (Exception e) {
                    con.rollback();
                    System.out.println(e.toString());
                } finally {
                    con.setAutoCommit(bCommit);

                }
            }
            else if(cmdACT.equals("updateCardPrint")){
            	String card_no = req.getParameter("CARD_NO");
            	String rdid = req.getParameter("RDID");
            	String DEFAULT = req.getParameter("DEFAULT");

            	if(DEFAULT.equals("1")){
            		sql = "update book_card_print set is_check=0 where is_check=1]]"+sql;
                	mod = "batchDML";
            	}

            	boolean bCommit = con.getAutoCommit();

            	try{
            		con.setAutoCommit(false);
            		retString = DbUtil.doDML(con, sql, mod);

            		if(retString.matches("-1")){
            			con.rollback();

                        sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
								"select * from book_card_print where card_no='" + card_no + "']]" +
								"select name from p_libcode where libcode='"+libCode+"']]"+
								"select rowid,card_no from book_card_print";
                         mod = "batchXSL";
                         sessionXML += "<MESSAGE>"+"修改操作失败!"+"</MESSAGE>";

                         xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                         xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                         xmlUtils.showXMLPage(res, xmlString);
            		} else {
            			con.commit();
                        sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
								"select * from book_card_print where card_no='" + card_no + "']]" +
								"select name from p_libcode where libcode='"+libCode+"']]"+
								"select rowid,card_no from book_card_print";
                        mod = "batchXSL";
                        sessionXML += "<MESSAGE>"+"修改操作成功!"+"</MESSAGE>";
                        xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                        xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                        xmlUtils.showXMLPage(res, xmlString);
            		}
            	}catch(Exception e){
            		con.rollback();
                    System.out.println(e.toString());
            	}finally{
            		con.setAutoCommit(bCommit);
            	}
            }
            else if(cmdACT.equals("listBusinessPrint")){
            	String rdid = req.getParameter("rdid");
            	String printType = req.getParameter("printType");
            	String title = "";
            	String oldType = "";
            	String newType = "";
            	String logType = "30101";
            	String retData = "";
            	String errorMsg = "";
            	String libFilter = "";
            	String retCount = "";
            	String dataN = "data2";
            	
            	// Library 999 may print for any reader; other libraries only for readers whose
            	// rdlib equals their own code.
            	if(libCode.equals("999")){
            		libFilter = "";
            	}
            	else{
            		libFilter = "and rdlib= '" + libCode + "'";
            	}

            	if(printType != null && !printType.equals("")){
            		if(printType.equals("addPrint")){
                		errorMsg = "该读者没有办证记录!";
                	}
                	else if(printType.equals("updPrint")){
                		logType = "30102";
                		errorMsg = "该读者没有类型变更业务记录!";
                	}
                	else if(printType.equals("reAddPrint")){
                		logType = "30310";
                		errorMsg = "该读者没有补卡业务记录!";
                		dataN = "data4";
                	}
                	else if(printType.equals("chgIdPrint")){
                		logType = "30309";
                		errorMsg = "该读者没有换卡业务记录!";
                		dataN = "data4";
                	}
            	}

					sql = "select rdid,rdsex,rdname,rdloginid,rdcertify,rdtype,rdaddress,rdpostcode,rdsort5,rdemail,rdphone,rdunit,rdremark from reader where rdid='" + rdid + "' " + libFilter;
					
	            	// The subquery finds this reader's latest regtime for the log type, so logSql
	            	// returns the newest entry, and logCountSql counts rows at that time to tell
	            	// whether any entry exists.
	            	String logSql = "select data4,to_char(regtime,'YYYYMMDD') as retime from log_cir where "+dataN+"='" + rdid + "' and LOGTYPE='" + logType +"'  and regtime in( select max(regtime) from log_cir where LOGTYPE='" + logType + "' and "+dataN+"='" + rdid + "') ";
	            	String logCountSql = "select count(*) from log_cir where "+dataN+"='" + rdid + "' and LOGTYPE='" + logType +"'  and regtime in( select max(regtime) from log_cir where LOGTYPE='" + logType + "' and "+dataN+"='" + rdid + "') ";

	            	//类型变更时只取新旧类型不同的记录
            		if(printType.equals("updPrint")){
            			logSql = "select data4,to_char(regtime,'YYYYMMDD') as retime from log_cir where "+dataN+"='" + rdid + "' and LOGTYPE='" + logType +"'  and regtime in( select max(regtime) from log_cir where LOGTYPE='" + logType + "' and "+dataN+"='" + rdid + "' " +
            					" and substr(DATA4,0,length(data4)/2-1)!=substr(data4,length(data4)/2+2,length(data4)))";
                    			logCountSql = "select count(*) from log_cir where " +dataN+"='" + rdid + "' and LOGTYPE='" + logType +"'  and regtime in( select max(regtime) from log_cir where LOGTYPE='" + logType + "' and "+dataN+"='" + rdid + "' " +
                    					" and substr(DATA4,0,length(data4)/2-1)!=substr(data4,length(data4)/2+2,length(data4)))";
            		}else if(printType.equals("chgIdPrint") || printType.equals("reAddPrint")){
            			// data4 already holds the card number matched by dataN here, so data2 is
            			// read instead and later shown as the old card id.
            			logSql = "select data2,to_char(regtime,'YYYYMMDD') as retime from log_cir where "+dataN+"='" + rdid + "' and LOGTYPE='" + logType +"'  and regtime in( select max(regtime) from log_cir where LOGTYPE='" + logType + "' and "+dataN+"='" + rdid + "') ";
            		}
	            	
	            	retCount = DbUtil.sqlSELECT(con,logCountSql);
	            	
	            	// A null, "-1" or "0" count stops with the message for that print type; the
	            	// finally block still closes the connection.
	            	if(retCount == null || "-1".equals(retCount) || retCount.equals("0")){
	            		xmlUtils.errorHTML(res, errorMsg);
	            		return;
	            	}
	            	
	            	String regtime = "";
	            	String data4 = "";
	            	
	            	retData = DbUtil.sqlSELECT(con, logSql);

	            	// sqlSELECT returns the selected columns joined by "]]", so "X]]Y" gives data4
	            	// "X" and regtime "Y"; without a separator both stay empty.
	            	if(retData.indexOf("]]")!=-1){
	            		String[] arr = retData.split("]]");
	            		data4 = arr[0];
	            		regtime = arr[1];
	            	}
	            	
	            	retData = data4;
	            	
	            	if(printType != null && !printType.equals("")){
	            		if(printType.equals("addPrint")){
	                		title = "示例单位办理读者卡业务凭证";
	            		}
	                	else if(printType.equals("updPrint")){
	                		title = "示例单位读者卡服务类型变更业务凭证";
	                		if(retData != null && !retData.equals("-1")){
	                			// For a type change the pair is split on "to": "AtoB" gives old
	                			// type "A" and new type "B", and any further parts are ignored.
	                			if(retData.indexOf("to")!=-1){
	                				String[] retArr = retData.split("to");

	                				for(int i=0;i<retArr.length;i++){
	                					if(i==0){
	                						oldType = retArr[i];
	                					}else if(i==1){
	                						newType = retArr[i];
	                					}
	                				}
	                			}
	                		}
	                	}
	                	else if(printType.equals("reAddPrint")){
	                		title = "示例单位补卡业务凭证";
	                	}
	                	else if(printType.equals("chgIdPrint")){
	                		title = "示例单位IC卡升级业务凭证";
	                		oldType = data4;
	                	}
	            	}

	            	// The old type code is replaced by its description for printing; the new type
	            	// stays a code.
	            	String oldRdtypeSql = "select descripe from p_rctype where readertype='" + oldType + "'";
	            	String olddesc = DbUtil.sqlSELECT(con, oldRdtypeSql);
					
	            	oldType = olddesc;
	            	// The page batch grows to: reader row, latest log row, the reader's card id,
	            	// and (when the reader's type was found) its p_rctype row.
	            	sql += "]]" + logSql;
	            	sql += "]]select cardid from reader_cardInfo where rdid='" + rdid + "'";
	            	
	            	String rdtypeSql = "select rdtype from reader where rdid='" + rdid + "'";
					String ret = DbUtil.sqlSELECT(con, rdtypeSql);
					String getTypeSql = "";
					String cirtype = "008";
					String isRightCir = "false";
					// When p_cirrule holds a row for circulation type 008 and this reader type,
					// RIGHTCIR is true and borrownum is reported 2 lower, for example 10 becomes
					// 8.
					String cirRuleSql = "select count(*) from p_cirrule where CIRTYPE='"+ cirtype+"' and READERTYPE='"+ ret +"'";
					
					String cirStr = DbUtil.sqlSELECT(con, cirRuleSql);
					if (cirStr!=null && !cirStr.equals("0") && !cirStr.equals("-1") && !cirStr.equals("")) {
						isRightCir = "true";
					}
					if(ret != null && !ret.equals("-1")){
						getTypeSql = "select readertype,deposity,idfee,borrownum,descripe from p_rctype where readertype='" + ret + "'";

						if(isRightCir.equals("true")){
							getTypeSql = "select readertype,deposity,idfee,borrownum-2 as borrownum,descripe from p_rctype where readertype='" + ret + "'";

						}
						sql += " ]] " + getTypeSql ;
					}

	            	// The receipt counter restarts each day. p_libpara.regDate for the operator's
	            	// library holds the day of the last print; when it differs from today,
	            	// SEQBPRINT is dropped and created again from 1. An empty date, meaning no row
	            	// yet, causes no reset.
	            	SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
					String nowdate =sdf.format(new Date());
					//判断当前日期，据当前日期，如果有则进行加1操作，否则则清0开始计数。每天更新一次
					String print_rd_seq= "select to_char(regDate,'yyyyMMdd')  from p_libpara where rownum=1 and libcode='"+us.getLibcode()+"'";
					String drop_seq = "drop  sequence SEQBPRINT";
					String create_sql =  "create sequence SEQBPRINT  start with 1 increment by 1";

					String curDate =DbUtil.sqlSELECT(con,print_rd_seq);
					if(curDate!=null &&!curDate.equals("") && !curDate.equals(nowdate)){
						String retStr = DbUtil.sqlDML(con,drop_seq);
						if(retStr.equals("-1")){
							xmlUtils.errorHTML(res, "删除索引失败!");
							return;
						}else{
							String isCreate = DbUtil.sqlDML(con, create_sql);
							if(isCreate.equals("-1")){
								xmlUtils.errorHTML(res, "创建索引失败!");
								return;
							}
						}
					}


					// Receipt number is YT, today as yyyyMMdd, then the sequence value left-padded
					// to four digits, so the seventh print of a day ends in 0007.
					String seqSql = " select 'YT'||to_char(sysdate,'yyyyMMdd')||lpad(SEQBPRINT.nextval,4,'0') from dual";
					String seqNum = "";
					String seqRet = DbUtil.sqlSELECT(con,seqSql);
					
					// Stamping today into p_libpara comes after the sequence is read, so the reset
					// check above always compares against the previous print's day; the row is
					// inserted the first time and updated afterwards.
					String insert_sql = "insert into p_libpara(libcode,regDate) values('"+us.getLibcode()+"',sysdate)";
					String update_sql = "update  p_libpara set regDate=sysdate where libcode='"+us.getLibcode()+"'";
					String count_sql = "select count(*) from p_libpara where libcode='"+us.getLibcode()+"'";
					String countStr = DbUtil.sqlSELECT(con,count_sql);
					if(countStr.equals("0")){
						String retStr = DbUtil.sqlDML(con,insert_sql);
						if(retStr.equals("-1")){
							xmlUtils.errorHTML(res, "插入日期出错");
							return;
						}
					}else{
						String retStr = DbUtil.sqlDML(con,update_sql);
						if(retStr.equals("-1")){
							xmlUtils.errorHTML(res, "更新日期出错");
							return;
						}
					}
					

					seqNum = seqRet;
					DbUtil.sqlSELECT(con, getTypeSql);

	            	// SEQNUM, the type names, the old card id and RIGHTCIR go to the stylesheet
	            	// beside the batch results; PRINTTYPE lets one stylesheet lay out all four
	            	// receipt kinds.
	            	String msgXML = "<SYSMSG>\n"+
	            						"<SEQNUM>"+seqNum+"</SEQNUM>\n"+
	            						"<NOWDATE>"+nowdate+"</NOWDATE>\n"+
	            						"<TITLE>"+title+"</TITLE>\n"+
	            						"<OLDTYPE>"+oldType+"</OLDTYPE>\n"+
	            						"<NEWTYPE>"+newType+"</NEWTYPE>\n"+
	            						"<OLDCARDID>"+data4+"</OLDCARDID>\n"+
	            						"<RIGHTCIR>" + isRightCir + "</RIGHTCIR>\n" +
	            						"<PRINTTYPE>"+printType+"</PRINTTYPE>\n"+
	            					"</SYSMSG>";

            		xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
            		sessionXML += "<MESSAGE>"+""+"</MESSAGE>";
	                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
	                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
	                xmlUtils.showXMLPage(res, xmlString);
            }
            else if (cmdACT.equals("listCardPrint")) { /* 打印读者证 */
                String rdid = req.getParameter("rdid");
                sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
                				"select * from book_card_print where is_check=1]]" +
                				"select name from p_libcode where libcode='"+libCode+"']]"+
                				"select rowid,card_no from book_card_print";
                
                String isHaveP = "0";
                
                if(rdid.endsWith("P")){
                	isHaveP = "1";
                }
                String msgXML = "<SYSMSG>\n" +
                					"<HAVEP>" + isHaveP + "</HAVEP>\n" +
                					"<LIBNAME>" + libName + "</LIBNAME>\n" +
                				"</SYSMSG>";

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

                sessionXML += "<MESSAGE>"+""+"</MESSAGE>";

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if (cmdACT.equals("listCardPrint_jingmeng")) { /* 打印读者证 */
                String rdid = req.getParameter("rdid");
                sql = "select r.rdid,r.rdname,r.rdunit, rdaddress,to_char(rdstartdate,'yyyy') as year,to_char(rdstartdate,'mm') as mon,to_char(rdstartdate,'dd') as dd,p.descripe,p.valdate/365 as valdate from reader r,p_rctype p where r.rdtype=p.readertype "+
                				" and rdid='" + rdid + "'";
             
                String readerXML = "<READER><PATH>ShowPhoto?RDID="+rdid+"</PATH></READER>";

                xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);

                sessionXML += "<MESSAGE>"+""+"</MESSAGE>";

                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, readerXML);
                xmlUtils.showXMLPage(res, xmlString);
            }
            else if(cmdACT.equals("showCardPrint") ) {/* 查询打印读者证 */
            	String rdid = req.getParameter("RDID");
                String card_no = req.getParameter("CARD_NO");
                sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
                "select * from book_card_print where card_no='" + card_no + "']]" +
                "select name from p_libcode where libcode='" + libCode +"'";
                
                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);
                sessionXML += "<MESSAGE>"+""+"</MESSAGE>";
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(res, xmlString);
            }

            else if (cmdACT.equals("selectCardPrint") ) {/* 选择打印读者证 */
                String card_no = req.getParameter("CARD_NO");
                String rdid = req.getParameter("RDID");
                sql = "select rdunit,rdid,rdname,rdsex,to_char(rdborndate,'YYYY-MM-DD') as rdborndate,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate,rdtype,rdspecialty  from reader where rdid='" + rdid + "']]" +
                "select * from book_card_print where card_no='" + card_no + "']]" +
                "select name from p_libcode where libcode='" + libCode +"']]"+
                "select card_no from book_card_print";
                String isHaveP = "0";
                
                if(rdid.endsWith("P")){
                	isHaveP = "1";
                }

                String msgXML = "<SYSMSG>\n" +
									"<HAVEP>" + isHaveP + "</HAVEP>\n" +
									"<LIBNAME>" + libName + "</LIBNAME>\n" +
								"</SYSMSG>";

                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

                sessionXML += "<MESSAGE>"+""+"</MESSAGE>";
                xmlString = xmlUtils.xmlMerg(xmlString, card_no);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
                xmlUtils.showXMLPage(res, xmlString);
            }

            else if (cmdACT.equals("batchCardSearch")) {/* 初始化打印读者证 */
                ResultSet rs = null;
                Statement stmt = null;
                String rdunit = "";
                String rdid = "";
                int rdsex = 0;
                String rdname = "";
                String rdenddate = "";
                String rdstartdate = "";
                StringBuffer retBuffer = new StringBuffer();
                String libname = libName;
                
                // If the name lookup throws, the session's library name is kept.
                try {
                	libname = DbUtil.sqlSELECT(con, "select name from p_libcode where libcode='" + libCode +"'");
                } catch (Exception e) {
                }
                
                retBuffer.append("<?xml version='1.0' ?>\n" +
                        "<ROWSET><LIBNAME>"+libname+"</LIBNAME>\n" +
                        "<SHOWINFO>\n" +
                        "<CARD>\n");

                String maxNumber= req.getParameter("maxNumber");
                
                // Without maxNumber the cap is 15000 rows.
                if(maxNumber == null || maxNumber.equals("")){
                	maxNumber = "15000";
                }
                
                int max_number = Integer.parseInt(maxNumber);
                
                String cardXML = "";
                int totalnum = 0;
                String newsql = "select rdunit,rdid,rdname,rdsex,to_char(rdenddate,'YYYY-MM-DD') as rdenddate,to_char(rdstartdate,'YYYY-MM-DD') as rdstartdate from reader ";
                newsql += sql;

                try {
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(newsql);
                    // rs.next() is evaluated before the cap test, and the test is <=, so up to
                    // maxNumber+1 rows are written; with maxNumber 2 the rows for totalnum 0, 1
                    // and 2 appear.
                    while (rs.next() && totalnum <= max_number) {
                            rdunit = rs.getString("rdunit");
                            rdid = rs.getString("rdid");
                            rdname = rs.getString("rdname");
                            rdenddate = rs.getString("rdenddate");
                            rdstartdate = rs.getString("rdstartdate");
                            // getInt returns 0 for a null rdsex, so a missing value prints as 0.
                            rdsex = rs.getInt("rdsex");

                    retBuffer.append("<ROW>");
                    // Text columns go through changeXMLToValue before being placed inside tags,
                    // since names and units can contain XML special characters.
                    retBuffer.append("<RDUNIT>" + xmlUtils.changeXMLToValue(rdunit)+"</RDUNIT>"+
                                     "<RDID>" + xmlUtils.changeXMLToValue(rdid)+"</RDID>"+
                                     "<RDNAME>" +xmlUtils.changeXMLToValue(rdname)+"</RDNAME>"+
                                     "<RDENDDATE>"+  xmlUtils.changeXMLToValue(rdenddate)+"</RDENDDATE>"+
                                     "<RDSTARTDATE>"+  xmlUtils.changeXMLToValue(rdstartdate)+"</RDSTARTDATE>");
                    retBuffer.append("<RDSEX>" + rdsex + "</RDSEX>");
                    retBuffer.append("</ROW>\n");
                    totalnum++;
                    }
                } catch (Exception e) {
                } finally {
                    try{
                        rs.close();
                        stmt.close();
                    }catch(Exception e){}
                }

                // TOTALNUM is the number of ROW elements written, and sessionXML is placed inside
                // ROWSET so the client sees the operator data too.
                retBuffer.append("</CARD>\n" +
                        "<TOTALNUM>" + totalnum + "</TOTALNUM>\n" +
                        "</SHOWINFO>\n" +
                        sessionXML
                        + "</ROWSET>\n");

                String CONTENTTYPEXML = "text/xml; charset=UTF-8";

                res.setStatus(HttpServletResponse.SC_OK);
                res.setContentType(CONTENTTYPEXML);

                // Closing the writer commits the response; nothing else is written for this
                // command.
                PrintWriter out = res.getWriter();
                out.print(retBuffer);
                out.close();
            }
            
            //获取读者证打印格式
            else if (cmdACT.equals("getCardPrintFormat")) {
            	sql = "select readerprint from p_libpara where libcode='" + libCode +"' and rownum<2";
                String sql1 = "select readerprint from p_libpara where libcode='999' and rownum<2";
                String sql2 = "select * from book_card_print where is_check=1";

                ResultSet rs = null;
                ResultSetMetaData rsmd = null;
                Statement stmt = null;

                String tmp = "";
                String colstr  = "";
                String colvalue = "";

                try {
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(sql2);
                    rsmd = rs.getMetaData();
                    int columnCount = rsmd.getColumnCount();
                    while (rs.next()) {
                        for (int i = 1; i <= columnCount; i++) {
                            colstr = rsmd.getColumnName(i);
                            colvalue = rs.getString(i);
                            tmp += "<" + colstr.toUpperCase() + ">" + colvalue + "</" + colstr.toUpperCase() + ">";
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try{
                        rs.close();
                        stmt.close();
                    }catch(Exception e){}
                }

                xmlString = DbUtil.sqlSELECT(con, sql) + DbUtil.sqlSELECT(con, sql1) +
                		"<CARD_FORMAT>" + tmp + "</CARD_FORMAT>";
                xmlString = "<FORMAT>" +xmlString+ "</FORMAT>";
                xmlUtils.showXMLPage(res, xmlString);
            }
            
            //保存读者证打印格式
          	else if(cmdACT.equals("cardPrintFormatSave")){
          		String formatXML = req.getParameter("formatXML");

          		sql = "select count(*) from p_libpara where libcode='" + libCode +"' and rownum<2";
          		if(DbUtil.sqlSELECT(con, sql).equals("1")){
          			sql = "update p_libpara set readerprint='" + StringUtil.changeForSafeSql(formatXML) + "' where libcode='" + libCode +"'";
          		}else{
          			sql = "insert into p_libpara(libcode,readerprint,subclassno) values ('" + libCode +"','" + StringUtil.changeForSafeSql(formatXML) + "','')";
          		}

          		xmlString = DbUtil.sqlDML(con, sql);
          		xmlString = "<ROWSET>" +xmlString+ "</ROWSET>";
                xmlUtils.showXMLPage(res, xmlString);
          	}
                    
            //上传读者照片
            else if (cmdACT.equals("uploadPhoto")) {
                String uploadType = req.getParameter("handlephoto");
                String rdid = req.getParameter("RDID");
                rdid = rdid.trim();

                if (rdid.length() == 0) {
                    Random rands = new Random();

                    //生成字符数组
                    String[] randArray1 = {"a", "b", "c", "d", "e", "f", "g"};
                    String[] randArray2 = {"h", "i", "j", "k", "l", "m", "n"};
                    String[] randArray3 = {"o", "p", "q", "r", "s", "t", "u"};
                    String[] randArray4 = {"1", "2", "3", "4", "5", "6", "7"};
                    int rd1 = rands.nextInt(7);
                    int rd2 = rands.nextInt(7);
                    int rd3 = rands.nextInt(7);
                    int rd4 = rands.nextInt(7);

                    rdid = randArray1[rd1] + randArray2[rd2] + randArray3[rd3] + randArray4[rd4];
                }
                
                String loadXML = "<LOADINFO>\n" +
                            "<UPLOADTYPE>" + uploadType + "</UPLOADTYPE>\n" +
                            "<RDID>" + rdid + "</RDID>\n" +
                        "</LOADINFO>\n";

                xmlUtils.showXSLPage(res, loadXML, "upload.xsl");
            }
            else if (cmdACT.equals("uploadLink")){ {/* 准备跳转到上传连接文件的页面 */
                String loadXML = "<LOADINFO>\n" +
                                 "<UPLOADTYPE></UPLOADTYPE>\n" +
                                 "<RDID></RDID>\n" +
                "</LOADINFO>\n";
                xmlUtils.showXSLPage(res,loadXML,xsl);
            }
            }
       else if(cmdACT.equals("cardShow")){

	        String rdunit = req.getParameter("rdunit");
	        String rdid = req.getParameter("rdid");
	        String cardLong = req.getParameter("long");
	        String cardWidth = req.getParameter("width");
	        String pho_height = req.getParameter("pho_height");
	        String pho_width = req.getParameter("pho_width");
	        String dleft = req.getParameter("dleft");
	        String dtop = req.getParameter("dtop");
	        String nleft = req.getParameter("nleft");
	        String ntop = req.getParameter("ntop");
	        String nameFontSize = req.getParameter("nameFontSize");
	        String nameFontFamily = req.getParameter("nameFontFamily");
	        String departmentFontSize = req.getParameter("departmentFontSize");
	        String departmentFontFamily = req.getParameter("departmentFontFamily");
	        String rdname = req.getParameter("rdname");
	        String rdsex = req.getParameter("rdsex");
	        String bgColor = req.getParameter("bgColor");
	        String nameColor = req.getParameter("nameColor");
	        String alignType = req.getParameter("alignType");
	        String cardName = req.getParameter("cardName");
	        String age = req.getParameter("age");
	        String rdtype = req.getParameter("rdtype");
	        String rdenddate = req.getParameter("rdenddate");

	         if(rdsex.equals("1")){
	        	 rdsex = "男";
	         }
	         if(rdsex.equals("0")){
	        	 rdsex = "女";
	         }

	         if(age == null || age.equals("null")){
	        	 age = "";
	         }

	        String sysMsg = "";

            String msgXML = "<READER>\n"+
            				"<CARDLONG>"+ cardLong +"</CARDLONG>\n"+
            				"<CARDWIDTH>"+ cardWidth +"</CARDWIDTH>\n"+
            				"<PHOHEIGHT>"+ pho_height +"</PHOHEIGHT>\n"+
            				"<PHOWIDTH>"+ pho_width +"</PHOWIDTH>\n"+
            				"<BGCOLOR>"+ bgColor +"</BGCOLOR>\n"+
            				"<NAMECOLOR>"+ nameColor +"</NAMECOLOR>\n"+
            				"<ALIGNTYPE>"+ alignType +"</ALIGNTYPE>\n"+
            				"<CARDNAME>"+ cardName +"</CARDNAME>\n"+
            				"<RDUNIT>"+ rdunit +"</RDUNIT>"+
            				"<RDID>"+ rdid +"</RDID>\n"+
            				"<RDNAME>"+ rdname +"</RDNAME>\n"+
            				"<RDSEX>"+ rdsex +"</RDSEX>\n"+
            				"<RDENDDATE>"+ rdenddate +"</RDENDDATE>\n"+
            				"<RDTYPE>"+ rdtype +"</RDTYPE>\n"+
            				"<AGE>"+ age +"</AGE>\n"+
            				"<DLEFT>"+ dleft +"</DLEFT>\n"+
            				"<DTOP>" + dtop + "</DTOP>\n" +
            				"<NLEFT>"+ nleft +"</NLEFT>\n"+
            				"<NTOP>"+ ntop +"</NTOP>\n" +
            				"<NAMEFONTSIZE>" + nameFontSize +"</NAMEFONTSIZE>\n" +
            				"<NAMEFONTFAMILY>" + nameFontFamily +"</NAMEFONTFAMILY>" +
            				"<DEPARTMENTFONTSIZE>" + departmentFontSize +"</DEPARTMENTFONTSIZE>\n" +
            				"<DEPARTMENTFONTFAMILY>" + departmentFontFamily +"</DEPARTMENTFONTFAMILY>" +
            			  "</READER>";

                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
                xmlUtils.showXMLPage(res, xmlString);
       }

            // changeList***************************************
		else if(cmdACT.equals("changeItems")){
			req.setCharacterEncoding("utf-8");
		String rdid = req.getParameter("rdid");
		String returnF = req.getParameter("returnF");
		String isAllPay="";
		isAllPay = req.getParameter("allPay");
		String clusterRdName = req.getParameter("clusterRdName"); //从中心提供的sql查询的读者姓名
		if(clusterRdName==null){clusterRdName="";}
		// The name arrives URL-encoded and is trimmed before decoding; a missing value becomes
		// empty first, so decode always gets a string.
		clusterRdName = URLDecoder.decode(clusterRdName.trim(),"utf-8");
		String clusterRdEnddate = req.getParameter("clusterRdEnddate"); //从中心提供的sql查询的读者有效期

		// Today as yyyy-MM-dd; "between TO_DATE(d) and TO_DATE(d)+1" covers midnight to the next
		// midnight.
		String dateStr = getCurrentTime("");

		
		//读者不在中心库时，从CIR_FIN_CLUSTER查询收费项目
		if(!ClusterLoanClientUtil.isReaderInCenter(con, rdid)){
			String listTitle = "本次收费项目";
			String finSQL = "select a.feetype,b.describe,a.fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,a.barcode,a.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from CIR_FIN_CLUSTER a,fintype b where a.feetype=b.feetype and a.rdid='"+rdid+"' and a.paysign=1 and a.feetype not in ('108','205','112','114','110','301') "+
								" and (a.regtime between TO_DATE('"+dateStr+"','YYYY-MM-DD') and TO_DATE('"+dateStr+"','YYYY-MM-DD')+1)  order by a.regtime desc	";
				String printSQL = "select width from fin_print where libcode='" + libCode + "'";
				String numSQL = "select num from fin_print where libcode='" + libCode + "'";
				String printWidth = DbUtil.sqlSELECT(con, printSQL);
				String numStr = DbUtil.sqlSELECT(con, numSQL);
				//选择退费项目
			if(returnF.equals("1")){
				finSQL = "select a.feetype,b.describe,ABS(a.fee) as fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,a.barcode,a.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from CIR_FIN_CLUSTER a,fintype b where a.feetype=b.feetype and a.rdid='"+rdid+"' and a.feetype in ('108','205','112','114','110','301') "+
				" and (a.regtime between TO_DATE('"+dateStr+"','YYYY-MM-DD') and TO_DATE('"+dateStr+"','YYYY-MM-DD')+1)  order by a.regtime desc";
				listTitle = "本次退费项目";
			}
			//选择未交费项目
			else if(returnF.equals("2")){
				finSQL = "select a.feetype,b.describe,ABS(a.fee) as fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,a.barcode,a.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from CIR_FIN_CLUSTER a,fintype b where a.feetype=b.feetype and a.rdid='"+rdid+"' and a.paysign=0 and a.feetype not in ('108','205','112','114','110','301') "+
				"and (a.regtime between TO_DATE('"+dateStr+"','YYYY-MM-DD') and TO_DATE('"+dateStr+"','YYYY-MM-DD')+1)  order by a.regtime desc";
				listTitle = "本次未交费项目";
			}
			//选择所有未交费项目
			else if(returnF.equals("3")){
				finSQL = "select a.feetype,b.describe,ABS(a.fee) as fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,a.barcode,a.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from CIR_FIN_CLUSTER a,fintype b where a.feetype=b.feetype and a.rdid='"+rdid+"' and a.paysign=0 and a.feetype not in ('108','205','112','114','110','301')   order by a.regtime desc";
				listTitle="所有未交费项目";
			}else if((returnF.equals("4") || (isAllPay !=null && isAllPay.equals("1")) )){//办证全缴费用
				returnF = "4";
					finSQL = "select a.feetype,b.describe,ABS(a.fee) as fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,a.barcode,a.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from CIR_FIN_CLUSTER a,fintype b where a.feetype=b.feetype and a.rdid='"+rdid+"' " +
											"and (a.regtime between TO_DATE('"+dateStr+"','YYYY-MM-DD')-20 and TO_DATE('"+dateStr+"','YYYY-MM-DD')+1) order by a.regtime desc";
					listTitle="本次所有款项项目";
			}
			// Without a fin_print row for the library the receipt uses a width of 46% and 3
			// copies.
			printWidth = printWidth.trim();
			numStr = numStr.trim();
			if (printWidth.length() == 0) {
				printWidth = "46%";
			}
			if (numStr.length() == 0) {
				numStr = "3";
			}
			String changeXML = "<RDID>"+rdid+"</RDID>\n"+
							   "<LISTTITLE>" + listTitle + "</LISTTITLE>\n" +
							   "<RETURNF>" + returnF + "</RETURNF>\n" +
							   "<PRINTWIDTH>" + printWidth + "</PRINTWIDTH>\n"+
							   "<PRINTNUM>" + numStr+ "</PRINTNUM>\n"+
							   "<READERADMINREPEATABLEPRINT>" + us.hasPriv("readerAdmin_repeatablePrint") + "</READERADMINREPEATABLEPRINT>" +
							   "<CLUSTERRDNAME>" + clusterRdName + "</CLUSTERRDNAME>\n"+
							   "<CLUSTERRDENDDATE>" + clusterRdEnddate + "</CLUSTERRDENDDATE>\n"+
							   "<CLUSTERPRINTFLAG>1</CLUSTERPRINTFLAG>\n";

			// The return keeps this path from also listing cir_fin rows. CLUSTERPRINTFLAG 1 is
			// what changeList reads as clusterPrintFlag to print the cluster name and end date in
			// place of local reader data.
			xmlString = DbUtil.doSEL(con, finSQL, "oneXSL", xsl);
			xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
			xmlString = xmlUtils.xmlMerg(xmlString, changeXML);
			xmlUtils.showXMLPage(res, xmlString);
			return;
		}
		
		//查询是否允许重复打印
		String notRepeatablePrint = DbUtil.sqlSELECT(con, "select not_repeatable_print from p_libpara where libcode = '" + us.getLibcode() + "'");
		//如果查询不到。则看作设置成允许重复打印
		if(StringUtils.isBlank(notRepeatablePrint)) {
			notRepeatablePrint = "0";
		}
		// The printSign filter applies only when the library forbids reprints, and the
		// repeat-print privilege removes it again, so that privilege always sees printed items
		// too.
		String printSign = "";
		if("1".equals(notRepeatablePrint)){
			printSign = " and (a.printSign = 0 or a.printSign is null)";
		}
		
		//具备重复打印权限时不限制打印标识
		if(us.hasPriv("readerAdmin_repeatablePrint")){
			printSign = "";
		}
		
		String regmanWhere = "";
		String regLibWhere = "";

		//不具备查看本馆其他操作员收费项目的权限时，只查本人登记的项目
		if(!us.hasPriv("readerAdmin_printSelLibOtherRegmanFin")){
			regmanWhere = " and a.regman='"+us.getLoginID()+"' ";
		}else{
			//否则查本馆的收费项目
			regLibWhere = " and a.reglib = '"+us.getLibcode()+"' ";
		}
		String listTitle = "本次收费项目";
		// holding and biblios are outer-joined, so fees without a barcode are still listed with a
		// null title.
		String finSQL = "select a.feetype,b.describe,a.fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,h.barcode,c.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from cir_fin a,fintype b,holding h,biblios c "
				 +	"where a.feetype=b.feetype " 
				 +	"and a.barcode=h.barcode(+) "
				 +	"and h.bookrecno=c.bookrecno(+) "
				 +	"and a.rdid='"+rdid+"' and a.paysign=1 "
				 + " and a.feetype not in ('108','205','112','114','110','301') "
				 + regmanWhere
				 + regLibWhere
				 + "and (a.regtime between TO_DATE('"+dateStr+"','YYYY-MM-DD') and TO_DATE('"+dateStr+"','YYYY-MM-DD')+1) "
				 +	printSign
				 +	" order by a.regtime desc";
				String printSQL = "select width from fin_print where libcode='" + libCode + "'";
				String numSQL = "select num from fin_print where libcode='" + libCode + "'";
				String printWidth = DbUtil.sqlSELECT(con, printSQL);
				String numStr = DbUtil.sqlSELECT(con, numSQL);
				if (returnF.equals("1")) {
					finSQL = "select a.feetype,b.describe,ABS(a.fee) as fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,h.barcode,c.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from cir_fin a,fintype b,holding h,biblios c "
					+	"where a.feetype=b.feetype "
					+	"and a.barcode=h.barcode(+) "
					+	"and h.bookrecno=c.bookrecno(+) "
					+	"and a.rdid='" + rdid+ "' and a.feetype in ('108','205','112','114','110','301') "
					+	regmanWhere
					+	regLibWhere
					+	"and (a.regtime between TO_DATE('"+dateStr+"','YYYY-MM-DD') and TO_DATE('"+dateStr+"','YYYY-MM-DD')+1) "
					+	printSign
					+ " order by a.regtime desc";
					listTitle = "本次退费项目";
				} else if (returnF.equals("2")) {
					finSQL = "select a.feetype,b.describe,ABS(a.fee) as fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,h.barcode,c.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from cir_fin a,fintype b,holding h,biblios c "
						+	"where a.feetype=b.feetype "
						+	"and a.barcode=h.barcode(+) "
						+	"and h.bookrecno=c.bookrecno(+) "
						+	"and a.rdid='"+rdid+"' and a.paysign=0 and a.feetype not in ('108','205','112','114','110','301') "
						+	regmanWhere
						+	regLibWhere
						+	"and (a.regtime between TO_DATE('"+dateStr+"','YYYY-MM-DD') and TO_DATE('"+dateStr+"','YYYY-MM-DD')+1) "
						+	printSign
						+	" order by a.regtime desc";
					listTitle = "本次未交费项目";
				} else if (returnF.equals("3")) {
					// The all-unpaid list has no date window, but the operator and printSign
					// filters still apply.
					finSQL = "select a.feetype,b.describe,ABS(a.fee) as fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,h.barcode,c.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from cir_fin a,fintype b,holding h,biblios c "
						+	"where a.feetype=b.feetype "
						+	"and a.barcode=h.barcode(+) "
						+	"and h.bookrecno=c.bookrecno(+) "
						+ 	"and a.rdid='"+rdid+"' and a.paysign=0 and a.feetype not in ('108','205','112','114','110','301')  "
						+	regmanWhere
						+	regLibWhere
						+	printSign
						+   " order by a.regtime desc";
					listTitle = "所有未交费项目";
				} else if (returnF.equals("4") || (isAllPay !=null && isAllPay.equals("1")) ) {
					returnF = "4";
						finSQL = "select a.feetype,b.describe,ABS(a.fee) as fee,to_char(a.regtime,'YYYY-MM-DD HH24:MI:SS') as regtime,h.barcode,c.title,to_char(a.loandate,'YYYY-MM-DD HH24:MI:SS') loandate,to_char(a.returndate,'YYYY-MM-DD HH24:MI:SS') returndate, a.tranid, a.regman from cir_fin a,fintype b,holding h,biblios c "
							+	"where a.feetype=b.feetype "
							+	"and a.barcode=h.barcode(+) "
							+	"and h.bookrecno=c.bookrecno(+) "
							+	"and a.rdid='"+rdid+"' "
							+	regmanWhere
							+	regLibWhere
							+	"and (a.regtime between TO_DATE('"+dateStr+"','YYYY-MM-DD')-20 and TO_DATE('"+dateStr+"','YYYY-MM-DD')+1) "
							+	printSign
							+	" order by a.regtime desc";
						listTitle="本次所有款项项目";
				}
				printWidth = printWidth.trim();
				numStr = numStr.trim();
				if (printWidth.length() == 0) {
					printWidth = "46%";
				}
				if (numStr.length() == 0) {
					numStr = "3";
				}
				// NOTREPEATABLEPRINT is sent only on this path, so the page can tell whether
				// printing marks items.
				String changeXML = "<RDID>"+rdid+"</RDID>\n"+
								   "<LISTTITLE>" + listTitle + "</LISTTITLE>\n" +
								   "<RETURNF>" + returnF + "</RETURNF>\n" +
								   "<PRINTWIDTH>" + printWidth + "</PRINTWIDTH>\n"+
								   "<PRINTNUM>" + numStr+ "</PRINTNUM>\n"+
								   "<NOTREPEATABLEPRINT>" + notRepeatablePrint + "</NOTREPEATABLEPRINT>\n"+
								   "<READERADMINREPEATABLEPRINT>" + us.hasPriv("readerAdmin_repeatablePrint") + "</READERADMINREPEATABLEPRINT>";

				xmlString = DbUtil.doSEL(con, finSQL, "oneXSL", xsl);
				xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
				xmlString = xmlUtils.xmlMerg(xmlString, changeXML);
				xmlUtils.showXMLPage(res, xmlString);
	}

	else if (cmdACT.equals("changeList")) {
			req.setCharacterEncoding("utf-8");
		Date today = new Date();
		String year = 1900 + today.getYear() + "";
		String month = today.getMonth()+1 + "";
		String date = today.getDate() + "";
		SimpleDateFormat sdf =new SimpleDateFormat("HH:mm:ss");
		String time =sdf.format(today);
		String rdid = req.getParameter("rdid");
		String listInfo = req.getParameter("listInfo");
		String returnF = req.getParameter("returnF");
		String ifChange = req.getParameter("ifChange");
		String printWidth = req.getParameter("printWidth");
		String printNum = req.getParameter("printNum");
		String clusterRdName = req.getParameter("clusterRdName");
		String clusterRdEnddate = req.getParameter("clusterRdEnddate");
		String clusterPrintFlag = req.getParameter("clusterPrintFlag");
		if(clusterPrintFlag == null){clusterPrintFlag = "0";}
		
		if (clusterRdName == null) {
			clusterRdName = "";
		}
		if (clusterRdEnddate==null) {
			clusterRdEnddate = "";
		}
		
		String rdName = "";
		String rdcertify = "";
		String endDate = "";
		String errorMsg = "";
		String listXML = "";
		double totalFee = 0.0;
		String listTitle = "本次收费项目";

		if (returnF.equals("1")) {
			listTitle = "本次退费项目";
		}else if (returnF.equals("2")) {
			listTitle = "本次未交费项目";
		}else if (returnF.equals("3")) {
			listTitle = "所有未交费项目";
		}else if (returnF.equals("4")) {
			listTitle = "本次所有款项项目";
		}

		// ifChange "1" stores the chosen width and copy count for the library, updating its
		// fin_print row or inserting one.
		if(ifChange.equals("1")){
			String isExistSQL = "select count(*) from fin_print where libcode='" + libCode + "'";

			String isExist = DbUtil.sqlSELECT(con, isExistSQL);
			String executeSQL = "";

			if(isExist.equals("1")){
				executeSQL = "update fin_print set width='" + printWidth + "',num='" + printNum + "' where libcode='" + libCode + "'";
			}else{
				executeSQL = "insert into fin_print (libcode,width,num) values ('" + libCode + "','" + printWidth + "','" + printNum + "')";
			}

			DbUtil.doDML(con, executeSQL, "oneDML");
		}

		String libNameSQL = "select name from p_libcode where libcode='" + libCode + "'";
		String readerSQL = "select rdname,TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate,rdcertify from reader where rdid='" + rdid + "'";

		libName = DbUtil.sqlSELECT(con, libNameSQL);

		if(printWidth.length() == 0){
			printWidth =  "46%";
		}
		
		System.out.println("clusterRdName:"+clusterRdName);
		System.out.println("clusterRdEnddate:"+clusterRdEnddate);
		String depositStr = "";
		
		if("1".equals(clusterPrintFlag)){//集群打印时使用中心提供的读者姓名和有效期
			rdName = clusterRdName;
			endDate = clusterRdEnddate;
		}
		else{
			// The deposit is read only for local readers; cluster prints leave DEPOSIT empty.
			String accountSql = "select DEPOSIT from rdaccount where rdid='"+rdid+"'";
			depositStr = DbUtil.sqlSELECT(con,accountSql);//馆内账户的预缴金
			String reader = DbUtil.sqlSELECT(con, readerSQL);
			// An empty result means no reader row; otherwise the "]]"-joined columns give name,
			// end date and ID number in that order.
			if(reader.length() != 0){
				String[] rdArray = reader.split("]]");
				
				if(rdArray.length>1){
					rdName = rdArray[0].trim();
					endDate = rdArray[1].trim();
					rdcertify = rdArray[2].trim();
				}
			}else{
				errorMsg = "没有读者信息！";
			}
		}
		
		
		String hiddenRdid = "   select IS_HIDDEN_AFTER_FOUR from p_libpara where libcode='" + us.getLibcode() + "'";
		String ret = DbUtil.sqlSELECT(con, hiddenRdid);

		// When the library setting is "1", the last four characters are masked: "A12345678" prints
		// as "A1234****". Numbers of four characters or fewer are left as they are.
		if (ret.equals("1")) {
			if (rdid.length() > 4) {
				rdid = rdid.substring(0, rdid.length() - 4) + "****";
			}
		}

		// Items are separated by ';' and fields by '~' in the order
		// type~fee~barcode~title~loandate~returndate~regtime~regman. Items with fewer than two
		// fields are skipped, and missing trailing fields become empty elements. Example:
		// "101~20;201~1.5~B1" gives two LIST entries and a total of 21.5.
		listInfo = listInfo.trim();
		if (listInfo.length() != 0) {
			String[] listArray = listInfo.split(";");
			if (listArray.length > 0) {
				for (int i = 0; i < listArray.length; i++) {
					String[] feeArray = listArray[i].split("~");
					if (feeArray.length > 1) {
						listXML += "<LIST>\n"+
									"<FINTYPE>" + feeArray[0] + "</FINTYPE>\n";
						if (feeArray.length > 2) {
							listXML += "<BARCODE>" + feeArray[2] + "</BARCODE>";
						}else{
							listXML += "<BARCODE></BARCODE>";
						}
						if (feeArray.length > 3) {
							// '&' is escaped before '<' so that the '&' of the inserted "&lt;" is
							// not escaped a second time.
							listXML += "<TITLE>" + feeArray[3].replaceAll("&","&amp;").replaceAll("<","&lt;") + "</TITLE>";
						}else{
							listXML += "<TITLE></TITLE>";
						}
						if (feeArray.length > 4) {
							listXML += "<LOANDATE>" + feeArray[4] + "</LOANDATE>";
						}else{
							listXML += "<LOANDATE></LOANDATE>";
						}
						if (feeArray.length > 5) {
							listXML += "<RETURNDATE>" + feeArray[5] + "</RETURNDATE>";
						}else{
							listXML += "<RETURNDATE></RETURNDATE>";
						}
						if (feeArray.length > 6) {
							listXML += "<REGTIME>" + feeArray[6] + "</REGTIME>";
						}else{
							listXML += "<REGTIME></REGTIME>";
						}
						if (feeArray.length > 7) {
							listXML += "<REGMAN>" + feeArray[7] + "</REGMAN>";
						}else{
							listXML += "<REGMAN></REGMAN>";
						}
						
						listXML += "<FEE>" + feeArray[1] + "</FEE>\n"+
									   "</LIST>\n";
						double fee = 0.0;
						try{
						// A fee that does not parse counts as 0 in the total but is still printed
						// as sent.
						fee = Double.parseDouble(feeArray[1]);
						}catch(Exception e){fee=0.0;}
						totalFee += fee;
					}
				}
			}
		}else{
			errorMsg = "没有读者收费项目！";
		}

		// The total is printed as Java's double text, so 20 prints as "20.0" and 21.5 as "21.5".
		String totalFeeStr = totalFee + "";
		listXML = "<CHANGELIST>\n"+
				"<LISTTITLE>" + listTitle + "</LISTTITLE>\n" +
				"<LIBNAME>"+libName+"</LIBNAME>\n" +
				"<YEAR>"+year+"</YEAR>\n" +
				"<MONTH>"+month+"</MONTH>\n" +
				"<DATE>"+date+"</DATE>\n" +
				"<TIME>"+time+"</TIME>\n" +
				"<RDID>"+rdid+"</RDID>\n" +
				"<RDNAME>"+rdName+"</RDNAME>\n" +
				"<RDCERTIFY>"+rdcertify+"</RDCERTIFY>\n" +
				"<ENDDATE>"+endDate+"</ENDDATE>\n" +
				"<ERROR>"+errorMsg+"</ERROR>\n" +
				"<PRINTWIDTH>"+printWidth+"</PRINTWIDTH>\n" +
				"<PRINTNUM>" + printNum + "</PRINTNUM>\n" +
				"<TOTALFEE>"+totalFeeStr+"</TOTALFEE>\n" +
				"<FINLIST>"+listXML+"</FINLIST>\n"+
				"<DEPOSIT>"+depositStr+"</DEPOSIT>\n" +
				"<RETURNF>"+returnF+"</RETURNF>\n" +
				sessionXML + "</CHANGELIST>\n";

		// The configuration is loaded from the database before the id is read. Three library ids
		// get their own receipt stylesheet; every other library uses the xsl from the request.
		LibraryConfig.loadConfig(con);
		if(LibraryConfig.getLibraryID().equals("P2HBE027006")){
			xsl = "changeList_whser.xsl";
		}else if(LibraryConfig.getLibraryID().equals("P1ZJ0571017")){
			xsl = "changeList_zj.xsl";
		}else if(LibraryConfig.getLibraryID().equals("P2SD0532010")){
			xsl = "changeList_qdlib.xsl";
		}
		
		xmlUtils.showXSLPage(res, listXML, xsl);
	}
            
            //changeList_loan ***************************************
        else if(cmdACT.equals("changeList_loan")){
        Date today = new Date();
        String year = 1900 + today.getYear() + "";
        String month = today.getMonth()+1 + "";
        String date = today.getDate() + "";

        String rdid = req.getParameter("rdid");
        String listInfo = req.getParameter("listInfo");
        String returnF = req.getParameter("returnF");
        String ifChange = req.getParameter("ifChange");
        String printWidth = req.getParameter("printWidth");
        if(printWidth == null) printWidth = "";
        String printNum = req.getParameter("printNum");
        if(printNum == null) printNum = "";
        String feetype = req.getParameter("feetype");
        String fee = req.getParameter("fee");
        String retStr = "";
        
		String rdName = "";
		String endDate = "";
		String errorMsg = "";
		String listXML = "";
		double totalFee = 0.0;
		String listTitle = "收费项目";

		String isExistSQL = "select width,num from fin_print where libcode='" + libCode + "'";
		String libNameSQL = "select name from p_libcode where libcode='" + libCode + "'";
		String readerSQL = "select rdname,TO_CHAR(rdenddate,'YYYY-MM-DD') as rdenddate from reader where rdid='" + rdid + "'";
		String reader = DbUtil.sqlSELECT(con,readerSQL);
		libName = DbUtil.sqlSELECT(con,libNameSQL);
		reader = reader.trim();
		retStr = DbUtil.sqlSELECT(con,isExistSQL);

		// Stored fin_print values, returned as "width]]num", override the request; without a row
		// the width defaults to 46% only when none was sent, and the copy count is always 3.
		if(retStr.length()!=0){
			String[] configArray = retStr.split("]]");
			if(configArray.length>1){
				printWidth = configArray[0];
				printNum = configArray[1];
			}
		}else{
			if(printWidth.length() == 0){
				printWidth =  "46%";
			}
			printNum = "3";
		}

		if(reader.length() != 0){
			String[] rdArray = reader.split("]]");
			if(rdArray.length>1){
				rdName = rdArray[0];
				endDate = rdArray[1];
			}
		}else{
			errorMsg = "没有读者信息！";
		}

        String hiddenRdid = "   select IS_HIDDEN_AFTER_FOUR from p_libpara where libcode='" + us.getLibcode() + "'";
        String ret = DbUtil.sqlSELECT(con, hiddenRdid);

        if (ret.equals("1")) {
            if (rdid.length() > 4) {
                rdid = rdid.substring(0, rdid.length() - 4) + "****";
            }
        }

        if(feetype == null || feetype.equals("")){
            feetype = "滞纳金";
        }

        listXML += "<LIST>\n"+
                    "<FINTYPE>" + feetype + "</FINTYPE>\n" +
                    "<FEE>" + Math.abs(Double.parseDouble(fee)) + "</FEE>\n"+
                    "</LIST>\n";

        totalFee = Math.abs(Double.parseDouble(fee));
        String totalFeeStr = totalFee + "";
        listXML = "<CHANGELIST>\n"+
                "<LISTTITLE>" + listTitle + "</LISTTITLE>\n" +
                "<LIBNAME>"+libName+"</LIBNAME>\n" +
                "<YEAR>"+year+"</YEAR>\n" +
                "<MONTH>"+month+"</MONTH>\n" +
                "<DATE>"+date+"</DATE>\n" +
                "<RDID>"+rdid+"</RDID>\n" +
                "<RDNAME>"+rdName+"</RDNAME>\n" +
                "<ENDDATE>"+endDate+"</ENDDATE>\n" +
                "<ERROR>"+errorMsg+"</ERROR>\n" +
                "<PRINTWIDTH>"+printWidth+"</PRINTWIDTH>\n" +
                "<PRINTNUM>" + printNum + "</PRINTNUM>\n" +
                "<TOTALFEE>"+totalFeeStr+"</TOTALFEE>\n" +
                "<FINLIST>"+listXML+"</FINLIST>\n"+
                sessionXML + "</CHANGELIST>\n";

        xmlUtils.showXSLPage(res, listXML, xsl);
    }

        //readerDelaySelf_link ***************************************
        else if(cmdACT.equals("readerDelaySelf_link")){
        	String xmlstring = "<ROWSET></ROWSET>";
        	xsl = "readerDelaySelf.xsl";
            xmlUtils.showXSLPage(res, xmlstring, xsl);
    	}

    	//ReaderDelaySelfbyhand***************************************
        else if(cmdACT.equals("readerDelaySelf")){
        String xmlstring = "<ROWSET></ROWSET>";
        xsl = "readerDelaySelf.xsl";
        String rdid = req.getParameter("rdid");
        String message = "";
        if (rdid == null || rdid.equals("")){
        	message = "请输入读者证号！";
        	xmlstring = "<ROWSET><MESSAGE>"+message+"</MESSAGE></ROWSET>";
    		xmlUtils.showXSLPage(res, xmlstring, xsl);
        	return;
        }

        String tmpSql = "";
        try {
        	// countReader binds the card number as a parameter; "-1" or "0" both mean it cannot be
        	// used.
        	String ret = countReader(con, rdid);
        	if(ret.equals("-1") || ret.equals("0")){
        		message = "系统不存在证号为["+rdid+"]的读者！";
        		xmlstring = "<ROWSET><MESSAGE>"+message+"</MESSAGE></ROWSET>";
        		xmlUtils.showXSLPage(res, xmlstring, xsl);
        		return;
        	}
        	// Doubling single quotes keeps the number inside its SQL literal, for example a'b
        	// becomes a''b.
        	String rdidLit = rdid.replace("'", "''");
        	sql = "select r.rdid,r.rdname,r.rdsex,r.rdcfstate,r.rdtype,b1.descripe as rdtypename,r.rdlibtype,b2.descripe as rdlibtypename,TO_CHAR(r.rdintime,'YYYY-MM-DD') as rdintime,TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,r.totalloannum,r.totalresnum,r.totalrenewnum,r.totalinterlibnum,r.totalpeccancy from READER r,p_rctype b1,p_rctype b2 where r.rdtype=b1.readertype(+) and r.rdlibtype=b2.readertype(+) and rdid='"+rdidLit+"'"+
					    "]]select deposit,arrearage,prepay,nvl(spdeposit,0) as spdeposit from rdaccount where rdid ='"+rdidLit+"'"+
					    "]]select sum(fee) as arrearage from cir_fin where paysign=0 and rdid='"+rdidLit+"'"+
					    "]]select count(*) as loannum from loan_work where rdid ='"+rdidLit+"'"+
			            "]]select to_char(min(returndate),'YYYY-MM-DD') as returndate  from loan_work where rdid ='"+rdidLit+"'"+
					    "]]select count(*) as loannum from ser_loanwork where rdid ='"+rdidLit+"'"+
		          		"]]select to_char(min(returndate),'YYYY-MM-DD') as returndate  from ser_loanwork where rdid ='"+rdidLit+"'";
        	xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

        	// "to_date(to_char(sysdate…))+1" is tomorrow at midnight, so a card ending today
        	// counts as expired and one ending tomorrow does not.
        	tmpSql = "select count(*) from reader where rdid='"+rdidLit+"' and rdcfstate=1 and rdenddate<to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')+1";
        	ret = DbUtil.sqlSELECT(con,tmpSql);
        	if(ret.equals("-1") || ret.equals("0")){
        		// The second count separates the two refusals: a card not in state 1, and a card
        		// still valid.
        		tmpSql = "select count(*) from reader where rdid='"+rdidLit+"' and rdcfstate=1";
        		ret = DbUtil.sqlSELECT(con,tmpSql);
        		if(ret.equals("0")){
        			message = "借阅证不在有效状态不可以核证！";
        		}else{
        			message = "借阅证未过期不可以核证！";
        		}
        	}else{
        		String updateSql = "update reader set rdenddate=sysdate+365 where rdid='"+rdidLit+"'";
        		ret = DbUtil.sqlDML(con,updateSql);
        		// Only a result of "1", one row updated, counts as success and triggers reading
        		// back the new end date.
        		if(ret.equals("1")){
        			message = "核证成功！";
        			tmpSql = "select to_char(rdenddate,'YYYY-MM-DD') from reader where rdid='"+rdidLit+"'";
        			ret = DbUtil.sqlSELECT(con,tmpSql);
        			message += "有效期到"+ret;
        		}
        	}
        }catch(Exception e){
        	System.out.println("核证失败："+e.toString());
        }
        xmlString = xmlUtils.xmlMerg(xmlString, "<MESSAGE>"+message+"</MESSAGE>");
        xmlUtils.showXMLPage(res, xmlString);

        }else if (cmdACT.equals("getSerialNumber")) {
            //获取序列号
            String type = req.getParameter("type");
            String loginid = req.getParameter("loginid");

            if(type==null || type.equals("")) {
				type = "00";
			}
            if(loginid!=null && !loginid.equals("")) {
				if(loginid.length()>7) {
					loginid = loginid.substring(0, 7);
				}
			}else {
				loginid = "0000";
			}

            String serNum = getSeriesNO(type, loginid);

            //去掉单引号
            serNum = serNum.replaceAll("'","");
            xmlString = "<RETURN><SERIALNUMBER>"+serNum+"</SERIALNUMBER></RETURN>";
            xmlUtils.showXMLPage(res, xmlString);
        }

		else if(cmdACT.equals("readerDelaySelfWenTu_link")){
			String xmlstring = "<ROWSET></ROWSET>";
			xsl = "readerDelay_WenTu.xsl";

			xmlUtils.showXSLPage(res, xmlstring, xsl);
        }

        //readerDelaySelf_WenTu ******************************************
        else if (cmdACT.equals("readerDelaySelfWenTu")) {
        	String xmlstring = "<ROWSET></ROWSET>";
            xsl = "readerDelay_WenTu.xsl";
            String rdid = req.getParameter("rdid");
            String dateNum = req.getParameter("dateNum");
            if (dateNum == null || dateNum.equals("")) {
            	dateNum = "365";
            }
            dateNum = String.valueOf(Integer.parseInt(dateNum.trim()));

            String message = "";
            if (rdid == null || rdid.equals("")) {
                message = "请输入读者证号！";
                xmlstring = "<ROWSET><MESSAGE>" + message + "</MESSAGE></ROWSET>";
                xmlUtils.showXSLPage(res, xmlstring, xsl);
                return;
            }


        	String tmpSql = "";

            try {
            	String ret = countReader(con, rdid);
                if (ret.equals("-1") || ret.equals("0")) {
                    message = "系统不存在证号为[" + rdid + "]的读者！";
                    xmlstring = "<ROWSET><MESSAGE>" + message + "</MESSAGE></ROWSET>";
                    xmlUtils.showXSLPage(res, xmlstring, xsl);
                    return;
                }

                String rdidLit = rdid.replace("'", "''");
                sql = "select r.rdid,r.rdname,r.rdsex,r.rdcertify,r.rdcfstate,r.rdtype,b1.descripe as rdtypename," +
                "r.rdlibtype,b2.descripe as rdlibtypename,TO_CHAR(r.rdintime,'YYYY-MM-DD') as rdintime," +
                "TO_CHAR(r.rdenddate,'YYYY-MM-DD') as rdenddate,rdloginid,othercardno,workcardno from READER r,p_rctype b1," +
                "p_rctype b2 where r.rdtype=b1.readertype(+) and r.rdlibtype=b2.readertype(+) and rdid='" + rdidLit + "'"+
                "]]select deposit,arrearage,prepay,nvl(spdeposit,0) as spdeposit from rdaccount where rdid ='" + rdidLit + "'";


                xmlString = DbUtil.doSEL(con, sql, "batchXSL", xsl);

                // Example: a card ending in 60 days qualifies, while one ending in 100 days gets
                // the still-valid message.
                tmpSql = "select count(*) from reader where rdid='" + rdidLit +
                         "' and rdcfstate in (1,2) and rdenddate-90<to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')+1";

                ret = DbUtil.sqlSELECT(con, tmpSql);

                if (ret.equals("-1") || ret.equals("0")) {
                	tmpSql = "select count(*) from reader where rdid='" + rdidLit + "' and rdcfstate in (1,2)";
                	ret = DbUtil.sqlSELECT(con, tmpSql);

                	if (ret.equals("0")) {
                		message = "借阅证不在有效状态或验证状态不可以延期！";
                    } else {
                    	message = "借阅证还有一段时间过期，不需要延期！";
                    }
                } else {
                    // An expired card is extended from today and a valid one from its current end
                    // date, for example a card ending in 30 days gets end date plus 365; the state
                    // is set back to 1 either way.
                    String updateSql = "update reader set rdenddate= (case when rdenddate<sysdate then to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD') else rdenddate END) +" + dateNum + ",rdcfstate=1 where rdid='" + rdidLit + "'";
                    ret = DbUtil.sqlDML(con, updateSql);

                    if (ret.equals("1")) {
                    	message = "读者证【" + rdid + "】延期成功！";
                        tmpSql = "select to_char(rdenddate,'YYYY-MM-DD') from reader where rdid='" + rdidLit + "'";
                        ret = DbUtil.sqlSELECT(con, tmpSql);
                        message += "有效期到" + ret + "。";

                        //记录日志
                        String libcode = "";
                        String loginid = rdidLit;
                        String data3 = "";

                        if(us != null){
                        	loginid = us.getLoginID();
                        	libcode = us.getLibcode();
                        }

                        //获取读者所属馆和读者状态
                        String str = DbUtil.sqlSELECT(con,"select rdlib,rdcfstate from reader where rdid='"+rdidLit+"'");
                        if(str.indexOf("]]")!=-1){
                            String[] array = str.split("\\]\\]");
                            if(array.length>1){
                            	if(libcode.equals("")){
									libcode = array[0];
								}
                                data3=array[1];
                            }else{
                                if(libcode.equals("")){
									libcode = array[0];
								}
                            }
                        }

                        // data4 receives ret, which still holds the new end date read just above.
                        String logSql = "insert into log_cir(logtype,libcode,userid,ipaddr,data2,data3,data4) values('30106','"+ libcode+"','" + loginid + "','"+req.getRemoteAddr()+"','"+rdidLit.trim()+"','"+data3+"','"+ret+"')";
                        ret = DbUtil.sqlDML(con, logSql);

                        if(!ret.equals("1")){
                        	System.out.println("示例单位延期记录日志失败："+logSql);
                        }
                    }
                }

            }catch (Exception e) {
                System.out.println("延期失败："+e.toString());
            }

            xmlString = xmlUtils.xmlMerg(xmlString, "<MESSAGE>"+message+"</MESSAGE>");
            xmlUtils.showXMLPage(res, xmlString);
        }

        //ReaderQUERYin ***************************************
        else if (cmdACT.equals("readerQUERYin")) { /* initial book search page*/
            if (!us.hasPriv("LoanQuery_readerQUERYin")) {
                xmlUtils.errorHTML(res, "您没有读者借阅查询的权限！");
                con.close();
                return;
            }

            if(sql == null || sql.equals("")) {
				sql = "select * from p_booktype";
			}

            xsl = "readerQuery_self.xsl";
            xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);
            xmlUtils.showXMLPage(res, xmlString);
        }

        //ReaderQUERY ***************************************
        else if (cmdACT.equals("readerQUERY")) {/* query book_action*/
            if (!us.hasPriv("LoanQuery_readerQUERYin")) {
                xmlUtils.errorHTML(res, "您没有读者借阅查询的权限！");
                con.close();
                return;
            }

            String rdid = req.getParameter("rdid");
            // sign defaults to "1" and is passed back to the page unchanged.
            String sign = req.getParameter("sign") == null ? "1" : req.getParameter("sign");

            String num = countReader(con, rdid);
            String msgXML = "<MESSAGE><BOOKQUERY>true</BOOKQUERY></MESSAGE>";

            if (!num.equals("1")) {
				msgXML = "<MESSAGE><BOOKQUERY>false</BOOKQUERY>" +
				"<READER>" + rdid + "</READER>" +
				"</MESSAGE>";

				mod = "oneXSL";
				xsl = "readerQuery_self.xsl";
				sql = "select * from p_booktype";
				xmlString = DbUtil.doSEL(con, sql, mod, xsl);

				xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
				xmlUtils.showXMLPage(res, xmlString);
				con.close();
				return;
			}

            String rdidLit = rdid.replace("'", "''");
            // Adds the reader's loaned barcodes that have an active reservation at the operator's
            // library: state 1, cancel date after today, and volume info equal or null on both
            // sides.
            String tmpSql = "select l.barcode from loan_work l where rdid='" + rdidLit + "' "+
		    "AND exists("+
			   "SELECT h.barcode FROM holding h, reservation r"+
			    " WHERE h.bookrecno = r.bookrecno "+
			    " AND r.reslib='" + us.getLibcode() + "'"+
			    " AND r.state = 1"+
			    " AND h.barcode=l.barcode"+
			    " AND ((h.volinfo is null and r.volinfo is null) OR (h.volinfo=r.volinfo))"+
			    " AND r.canceldate>to_date(to_char(sysdate,'YYYY-MM-DD'),'YYYY-MM-DD')"+
				")";

            sql = sql + " ]] " + tmpSql;

            xmlString = DbUtil.doSEL(con, sql, mod, xsl);
            xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
            xmlString = xmlUtils.xmlMerg(xmlString, "<SIGN>" + sign + "</SIGN>");
            xmlUtils.showXMLPage(res, xmlString);
        }

        //getYearFee*******************************************
        else if (cmdACT.equals("getYearFee")) {/* get the year fee*/
            String rdid = req.getParameter("rdid");
            String fee = getYearFee(con, rdid);

            xmlString = "<RETURN><YEARFEE>" + fee + "</YEARFEE></RETURN>";
            xmlUtils.showXMLPage(res, xmlString);
		}

			 	//updateCirFinPrintSign *******************************************
		else if (cmdACT.equals("updateCirFinPrintSign")) {/* update printSign打印标识*/

			String itemString = req.getParameter("itemString");
			String[] itemArr = itemString.split(";");
			//更新组成itemArr数组元素的itemString的字段部分
			for (String item:itemArr) {
				String[] fieldArr = item.split("~");
				String tranid =  fieldArr[8];
				//更改printSign = 1
				DbUtil.sqlDML(con, "update cir_fin set printSign = 1 where tranid = '"+ StringUtil.changeForSafeSql(tranid) + "' AND (printSign = 0 or printSign is null)");
			}
		}

        // Closing here means the finally block finds the connection closed and skips its own
        // close.
        con.close();
        return;
        } catch (Exception e) {
            xmlUtils.errorHTML(res, "操作失败!");
            return;
        } finally {
    		// Runs on every exit, including early returns, so each borrowed connection is closed
    		// once; a SQLException while closing is ignored.
    		try {
    			if(con!=null && !con.isClosed())
    				con.close();
    		} catch (SQLException e) {
    		}
    	}
    }


    /**
     * GET and POST accept the same commands, since both go to processRequest.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }


    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }


    public String getServletInfo() {
        return "Short description";
    }

     /**
     * 获取当前时间，可以根据情况来传入不同的格式yyyy表示4位数年，yy表示2位数年，MM表示2位数月，dd表示两位数日，
     * 未传入格式时使用yyyy-MM-dd
     * @param format 时间格式
     * @return 根据时间格式返回当前字符型时间
     *
     */

    public static String getCurrentTime(String format){
        // Default format: an empty or null format gives yyyy-MM-dd, and "yyyyMMdd" would give
        // eight digits.
        java.util.Date date = new java.util.Date();
        if(format==null || format.equals(""))
            format = "yyyy-MM-dd";
                // A new formatter is made on each call because SimpleDateFormat is not thread-safe
                // and this static method is shared by all requests.
                SimpleDateFormat sdf =new SimpleDateFormat(format);
              return  sdf.format(date);
        }

    /**生成流水号
     * @param type 流水号类型
     * @param login 操作员号
     * @return 类型+00+yyyyMMddHHmmssSSS+操作员号+4位随机数
     */
    private static String getSeriesNO(String type, String login) {
        // With type "00" and login "0000" the result has 2+2+17+4+4 = 29 characters; two numbers
        // taken in the same millisecond with the same login differ only in the random digits.
        return type+"00"+(new SimpleDateFormat("yyyyMMddHHmmssSSS")).format(new Date())+login+RandomStringUtils.randomNumeric(4);
    }

    /** 获取一年内滞纳金
     * @param con --Connection
     * @param rdid --rdid
     * @return --总滞纳金
     */
    private String getYearFee(Connection con, String rdid){
    	// Starts as "0" and stays so if the query throws. The sum covers fee type 201 registered
    	// in the 365 days up to now, excluding paysign 2.
    	String fee = "0";

    	String sql =	"select sum(fee) from cir_fin where rdid='"+StringUtil.changeForSafeSql(rdid)+"' and feetype='201' and " +
						"regtime between sysdate-365 and sysdate and paysign <>2";
    	try {
    		fee = DbUtil.sqlSELECT(con, sql);
    	} catch (SQLException e) {
    		System.out.println("获取一年内滞纳金出错！"+sql);
    	}
    	return fee;
    }

    /**
     * Counts readers with this card number using a bound parameter and returns the count as text,
     * or "0" when no row comes back; the nested finally blocks close the result set and then the
     * statement, even when reading fails.
     */
    private static String countReader(Connection con, String rdid) throws SQLException {
        PreparedStatement ps = con.prepareStatement("select count(*) from reader where rdid=?");
        try {
            ps.setString(1, rdid);
            ResultSet rs = ps.executeQuery();
            try {
                return rs.next() ? rs.getString(1) : "0";
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * null passes through; anything else is trimmed and rewritten as a plain decimal without
     * exponent, for example "1.50" stays "1.50" and "1E+1" becomes "10", while text that is not a
     * number throws NumberFormatException.
     */
    private static String sqlNum(String s) {
        return s == null ? null : new BigDecimal(s.trim()).toPlainString();
    }
}
