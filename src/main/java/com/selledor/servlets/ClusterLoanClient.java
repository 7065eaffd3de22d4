/*
 * Handles a branch library's side of cluster lending. A cluster centre calls it over HTTP with a
 * cmdACT parameter and gets back a small XML fragment, or a JSON object for the two fee-serial
 * commands. processRequest borrows one connection, reloads the cluster settings and then walks
 * three independent if/else chains keyed on cmdACT. Each branch cleans its parameters, reads or
 * changes tables such as holding, reader, rdclusterloan, cir_fin and log_cir, and writes exactly
 * one reply through xmlUtils. Most state-changing commands come in pairs: a forward action and a
 * "_rollback" command whose SQL does the inverse, so the two must be changed together. The private
 * helpers resolve reader ids from card or certificate numbers, check passwords and validate
 * numeric text before it is spliced unquoted into SQL.
 */
package com.selledor.servlets;

import com.selledor.clusterloan.BookInfo;
import com.selledor.clusterloan.ReaderInfo;
import com.selledor.clusterloan.StoreCenter;
import com.selledor.clusterloan.XMLTools;
import com.selledor.utils.Account;
import com.selledor.utils.BarcodeUtil;
import com.selledor.utils.BulkTable;
import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.Common;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LogForCirUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.circFinUtil;
import com.selledor.utils.circUtilRemote;
import com.selledor.utils.loanSta;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One servlet instance serves every request, so the fields hold only the shared connection cache
 * and a fixed library code. All per-request values stay in locals of processRequest, which keeps
 * concurrent requests from seeing each other's data.
 */
public class ClusterLoanClient extends HttpServlet {

    /**
     * Connection cache taken once in init. Every request borrows one connection from it and closes
     * that connection in processRequest's finally block, whichever branch ran and whether or not
     * it failed.
     */
    DbConnectionCache cp;
    /**
     * Fixed library code passed to BarcodeUtil.init whenever a reader or book barcode has to be
     * translated. No other code in this class reads it.
     */
    String gLib = "999";

    /**
     * Takes the connection cache singleton before any request is served, so processRequest can use
     * cp without a null check.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            // Turns any failure into a ServletException carrying only the cause's text. The
            // container then refuses to put the servlet into service.
            throw new ServletException(e.toString());
        }
    }

    /**
     * Nothing to release here: connections are opened and closed per request, and the cache itself
     * is left alone.
     */
    public void destroy() {
    }

    /**
     * Single dispatcher for GET and POST. It reads the shared location parameters first, takes a
     * connection, reloads the settings and runs the branch that matches cmdACT. Any exception
     * inside the try ends in an error page, and the connection is always closed.
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Parameters carry Chinese text such as titles and memos. The request must therefore be
        // decoded as UTF-8 before the first getParameter call; once a parameter has been read, the
        // setting no longer applies.
        req.setCharacterEncoding("UTF-8");
        res.setHeader("Cache-Control", "no-cache");//HTTP 1.1
        res.setHeader("Pragma", "no-cache");//HTTP 1.0 
        res.setDateHeader("Expires", 0);//Prevents caching at the proxy server 
        // xmlString is the body each branch writes. Its empty starting value is what gets sent
        // when a branch leaves it untouched, for example after a swallowed exception.
        String xmlString = "";
        String retString = "";

        String readerXML = "";
        String sessionXML = "";
        // cmdACT picks the branch. Every chain below calls equals on it, so the parameter has to
        // be present on every request.
        String cmdACT = req.getParameter("cmdACT");

        // Caller address as WebHeaderCache works it out. Only clusterCheckReader forwards it; the
        // fee and log commands use the cluster_ip parameter instead.
        String ip = WebHeaderCache.getUserIp(req);
        // opretsite and tmpSiteLocal are candidate locations for a returned or repaired book. The
        // book-return and book-damage branches prefer opretsite, then tmpSiteLocal, then
        // sWorkSite. trimNull turns a missing parameter into "", so those checks can compare with
        // equals.
        String tmpSiteLocal = StringUtil.changeForSafeSql(StoreCenter.trimNull(req.getParameter("tmpSiteLocal")));
        String opretsite = StringUtil.changeForSafeSql(StoreCenter.trimNull(req.getParameter("opretsite")));
        // These two codes choose how the book-return and book-damage branches set curlib and
        // curlocal. Each stays 0 when its parameter is absent or empty.
        int innerlibreturnlocalway = 0;
        int outterlibreturnlocalway = 0;
        String ilrlwStr = StoreCenter.trimNull(req.getParameter("innerlibreturnlocalway"));
        String olrlwStr = StoreCenter.trimNull(req.getParameter("outterlibreturnlocalway"));

        // Parsing runs before the try block. A non-numeric value such as "x" therefore throws
        // NumberFormatException straight out of processRequest, before a connection is taken and
        // without the XML error page.
        if (!"".equals(ilrlwStr)) {
            innerlibreturnlocalway =Integer.valueOf(ilrlwStr);
        }
        if (!"".equals(olrlwStr)) {
            outterlibreturnlocalway = Integer.valueOf(olrlwStr);
        }
        // A ";"-separated list of locations. returnInHoldByOrglocalListMap turns it into a lookup
        // set, which only the way-4 rule of the return and damage commands consults.
        String inholdbyorglocallist = StringUtil.changeForSafeSql(StoreCenter.trimNull(req.getParameter("inholdbyorglocallist")));

        Connection con = null;
        try {
            // One connection serves the whole request. Every branch below shares it, and the
            // finally block closes it.
            con = cp.getConnection();
            // Reloads the static cluster settings, including ClusterLoanClientUtil.isClusterLoan,
            // on every request before any branch runs.
            ClusterLoanClientUtil.loadParaments(con);

            //isConnect 集群中心判断是否能连接
            if (cmdACT.equals("isConnect")) {
                // Reachability probe answered with a fixed true, without any query of its own.
                // This if stands alone, so the later chains are still tested, but none of them
                // matches "isConnect".
                xmlString = "<RESULT>true</RESULT>";
                xmlUtils.showXMLPage(res, xmlString);
            }

            // Second independent chain: label number to barcode lookup and the two flags that mark
            // a cluster as reachable or not.
            if (cmdACT.equals("getUIDBarcode")) {
                String labelno = req.getParameter("uid");
                labelno = StringUtil.changeForSafeSql(labelno);
                // A missing or blank uid skips the query and answers with an empty BARCODE element
                // instead of failing.
                if (labelno == null || labelno.trim().equals("")) {
                    xmlString = "<BARCODE></BARCODE>";
                } else {
                    // Trimmed after the blank check, so a uid such as " 123 " is looked up as
                    // "123".
                    labelno = labelno.trim();
                    try {
                        // rownum<2 keeps only the first holding row when several rows share the
                        // label number.
                        String sql = "select barcode from holding where labelno ='" + labelno + "' and rownum<2";
                        String ret = DbUtil.sqlSELECT(con, sql);
                        // The code treats the text "-1" from DbUtil.sqlSELECT as a failed query.
                        // That case and null both yield an empty BARCODE, so the caller cannot
                        // tell an unknown label from an error.
                        if (ret == null || ret.equals("-1")) {
                            xmlString = "<BARCODE></BARCODE>";
                        } else {
                            xmlString = "<BARCODE>" + ret + "</BARCODE>";
                        }
                    } catch (Exception e) {
                        System.out.println("labelno获取条码号失败" + e.toString());
                    }
                }
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("isCanConnect")) {
                String clustercode = req.getParameter("clustercode");
                clustercode = StringUtil.changeForSafeSql(clustercode);
                xmlString = "<RESULT>false</RESULT>";
                if (!(clustercode == null || clustercode.trim().equals(""))) {
                    String sql = "update p_cluster_info set iscannotconnect=0 where clustercode='"
                            + clustercode + "'";
                    try {
                        // A failed update or an exception is swallowed and leaves the default
                        // false reply. The caller only learns that the flag was not set.
                        String ret = DbUtil.sqlDML(con, sql);
                        if (ret != null && ret.equals("1")) {
                            xmlString = "<RESULT>true</RESULT>";
                        }
                    } catch (Exception e) {
                    }
                }
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("isNotConnect")) {
                String clustercode = req.getParameter("clustercode");
                clustercode = StringUtil.changeForSafeSql(clustercode);
                xmlString = "<RESULT>false</RESULT>";
                if (!(clustercode == null || clustercode.trim().equals(""))) {
                    String sql = "update p_cluster_info set iscannotconnect=1 where clustercode='"
                            + clustercode + "'";
                    try {
                        String ret = DbUtil.sqlDML(con, sql);
                        if (ret != null && ret.equals("1")) {
                            xmlString = "<RESULT>true</RESULT>";
                        }
                    } catch (Exception e) {
                    }
                }
                xmlUtils.showXMLPage(res, xmlString);
            }

            // Third chain, holding the reader, book and fee commands. The getReaderInfo branch has
            // an empty body, so that command gets no reply written at all.
            if (cmdACT.equals("getReaderInfo")) {

            } else if (cmdACT.equals("getRemoteInfo_XML")) {
                // Returns reader and book data in one REMOTEINFO document. strRdid is rewritten
                // below according to isIDCard, while tmp keeps the cleaned but untranslated input
                // for the certificate lookup and its fallback.
                String strRdid = req.getParameter("rdid");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String tmp = strRdid;//保存未经条码规则处理过的rdid
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                //是否需要条码处理  0-不用处理 1-需要处理           
                String isBarcodeNeedHandle = req.getParameter("isBarcodeNeedHandle");
                // Only the value "1" turns on book barcode translation. Any other value, or none,
                // uses the barcode exactly as sent.
                if (isBarcodeNeedHandle != null && isBarcodeNeedHandle.equals("1")) {
                    // A fresh BarcodeUtil is set up with the connection and gLib each time, so
                    // translation rules come from the database on every call.
                    BarcodeUtil barUtil = new BarcodeUtil();
                    barUtil.init(con, gLib);
                    barcode = barUtil.translateBookbar(barcode);
                }
                // Both objects start empty so that objectToXMLStr can still be called below when
                // rdid or barcode is missing and no lookup replaces them.
                ReaderInfo ri = new ReaderInfo();// 用于直接得到本地的读者
                BookInfo bi = new BookInfo();

                String isIDCard = req.getParameter("isIDCard");

                // isIDCard "1" treats the input as a card number and swaps in the reader id found
                // in reader_cardInfo. Example: card C7 linked to reader R1 gives strRdid R1. An
                // unknown card, reported as "" or "-1", leaves strRdid as C7.
                if (isIDCard != null && isIDCard.equals("1")) {
                    String tmpstrRdid;
                    tmpstrRdid = getICCardRdid(con, strRdid);
                    if (tmpstrRdid.equals("") || tmpstrRdid.equals("-1")) {
                        ;
                    } else {
                        strRdid = tmpstrRdid;
                    }
                } else if (isIDCard != null && isIDCard.equals("2")) {
                    //按证件号查找读者证号，找不到时仍用原值
                    strRdid = getRdidForCertify(con, tmp);
                    // The fallback keys only on null and empty. The card branch above also treats
                    // "-1" as not found, so the two modes differ on a failed query.
                    if (strRdid == null || strRdid.equals("")) {
                        strRdid = tmp;
                    }
                } else if (isIDCard != null && isIDCard.equals("0")) {
                    //是否需要条码处理  0-不用处理 1-需要处理                   
                    String isRdidNeedHandle = req.getParameter("isRdidNeedHandle");
                    // isIDCard "0" and the final else behave the same: the input is a reader
                    // barcode, translated through BarcodeUtil only when isRdidNeedHandle is "1".
                    if (isRdidNeedHandle != null && isRdidNeedHandle.equals("1")) {
                        BarcodeUtil barUtil = new BarcodeUtil();
                        barUtil.init(con, gLib);
                        strRdid = barUtil.translateReaderbar(strRdid);
                    }
                } else {
                    //是否需要条码处理  0-不用处理 1-需要处理                   
                    String isRdidNeedHandle = req.getParameter("isRdidNeedHandle");
                    // Reached when isIDCard is missing or has any value other than "0", "1" or
                    // "2". It uses the same optional translation as the "0" mode.
                    if (isRdidNeedHandle != null && isRdidNeedHandle.equals("1")) {
                        BarcodeUtil barUtil = new BarcodeUtil();
                        barUtil.init(con, gLib);
                        strRdid = barUtil.translateReaderbar(strRdid);
                    }
                }
                // The reader is looked up only with a non-empty id. Otherwise ri stays empty
                // unless the book's borrower fills it below.
                if (strRdid != null && !strRdid.equals("")) {
                    ri = new ReaderInfo(con, strRdid);
                }

                if (barcode != null && !barcode.equals("")) {
                    // BookInfo must be loaded before the borrower fallback, because that fallback
                    // reads bi.loaned_rdid.
                    bi = new BookInfo(con, barcode);
                }
                //下面是当bi中loaned_rdid有值 ，rdid没有值  这种情况是根据图书的借阅人匹配读者
                if ((strRdid == null || strRdid.equals("")) && !bi.loaned_rdid.equals("")) {
                    // Example: rdid empty and barcode B1 currently lent to R9 gives reader R9 next
                    // to the book. When an rdid was given, the borrower is never consulted, even
                    // if it is a different reader.
                    ri = new ReaderInfo(con, bi.loaned_rdid);
                }

                // The reader fragment always comes first inside REMOTEINFO, each fragment wrapped
                // in its own fixed element.
                xmlString = "<REMOTEINFO><REMOTEREADERINFO>" + ri.objectToXMLStr() + "</REMOTEREADERINFO><REMOTEBOOKINFO>" + bi.objectToXMLStr() + "</REMOTEBOOKINFO></REMOTEINFO>";

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("getReaderInfo_XML")) {
                // Reader-only variant of getRemoteInfo_XML. It resolves the id with the same four
                // isIDCard modes, keeping the untranslated input in tmp.
                String strRdid = req.getParameter("rdid");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String tmp = strRdid;//保存未经条码规则处理过的rdid
                String isIDCard = req.getParameter("isIDCard");

                if (isIDCard != null && isIDCard.equals("1")) {
                    String tmpstrRdid;
                    // Same card resolution as above: an empty or "-1" card lookup keeps the typed
                    // value as the reader id.
                    tmpstrRdid = getICCardRdid(con, strRdid);
                    if (tmpstrRdid.equals("") || tmpstrRdid.equals("-1")) {
                        ;
                    } else {
                        strRdid = tmpstrRdid;
                    }
                } else if (isIDCard != null && isIDCard.equals("2")) {
                    //按证件号查找读者证号，找不到时仍用原值
                    strRdid = getRdidForCertify(con, tmp);
                    // Certificate lookup uses tmp. An empty result falls back to the original
                    // input.
                    if (strRdid == null || strRdid.equals("")) {
                        strRdid = tmp;
                    }
                } else if (isIDCard != null && isIDCard.equals("0")) {
                    //是否需要条码处理  0-不用处理 1-需要处理                   
                    String isRdidNeedHandle = req.getParameter("isRdidNeedHandle");
                    // Barcode translation only when isRdidNeedHandle is "1"; otherwise the cleaned
                    // input is used as the reader id.
                    if (isRdidNeedHandle != null && isRdidNeedHandle.equals("1")) {
                        BarcodeUtil barUtil = new BarcodeUtil();
                        barUtil.init(con, gLib);
                        strRdid = barUtil.translateReaderbar(strRdid);
                    }
                } else {
                    //是否需要条码处理  0-不用处理 1-需要处理                   
                    String isRdidNeedHandle = req.getParameter("isRdidNeedHandle");
                    if (isRdidNeedHandle != null && isRdidNeedHandle.equals("1")) {
                        BarcodeUtil barUtil = new BarcodeUtil();
                        barUtil.init(con, gLib);
                        strRdid = barUtil.translateReaderbar(strRdid);
                    }
                }

                // Built unconditionally, unlike getRemoteInfo_XML, which skips ReaderInfo for an
                // empty id. An empty id here still produces whatever XML ReaderInfo gives for it.
                ReaderInfo ri = new ReaderInfo(con, strRdid); // 用于直接得到本地的读者

                xmlString = ri.objectToXMLStr();
                System.out.println(strRdid + "分中心返回给集群中心的读者信息类：xmlString=\n" + xmlString);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("clusterGetLib")) {
                // Reloads the settings once more so the isClusterLoan check below sees the current
                // configuration. Then every request parameter, packed into a BulkTable, is relayed
                // through requestSendDirected and the centre's answer is passed back as it came.
                ClusterLoanClientUtil.loadParaments(con);
                xmlString = "";
                if (ClusterLoanClientUtil.isClusterLoan) {
                    ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
                    BulkTable requestParaBt = XMLTools.getRequestParaBt(req);
                    xmlString = clcu.requestSendDirected(requestParaBt);
                    if (xmlString.indexOf("</RETURN>") != -1) {
                        xmlString = xmlString.replaceAll("</RETURN>", "</RETURN>");
                    }
                } else {
                    // Without cluster lending configured, the reply is a fixed RETURN/MESSAGE
                    // document saying that no cluster centre is set, and nothing is relayed.
                    xmlString = "<RETURN><MESSAGE>没有设置集群中心！</MESSAGE></RETURN>";

                }

                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("clusterGetReaderType")) {
                // Same relay pattern as clusterGetLib: the settings are reloaded and this
                // request's parameters are forwarded through requestSendDirected.
                ClusterLoanClientUtil.loadParaments(con);
                xmlString = "";
                if (ClusterLoanClientUtil.isClusterLoan) {
                    ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
                    BulkTable requestParaBt = XMLTools.getRequestParaBt(req);
                    xmlString = clcu.requestSendDirected(requestParaBt);
                    if (xmlString.indexOf("</RETURN>") != -1) {
                        xmlString = xmlString.replaceAll("</RETURN>", "</RETURN>");
                    }
                } else {
                    // Same fixed not-configured reply as clusterGetLib.
                    xmlString = "<RETURN><MESSAGE>没有设置集群中心！</MESSAGE></RETURN>";
                }
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("clusterCheckReader")) {

                // The reader check goes out with four explicit values rather than the whole
                // parameter set: rdid, password, the caller IP worked out at the top, and
                // isIDCard.
                ClusterLoanClientUtil.loadParaments(con);
                String rdid = req.getParameter("rdid");
                rdid = StringUtil.changeForSafeSql(rdid);
                String rdpasswd = req.getParameter("rdpasswd");
                rdpasswd = StringUtil.changeForSafeSql(rdpasswd);

                String isIDCard = req.getParameter("isIDCard");
                // A missing isIDCard is sent as "" rather than null, so the forwarded call always
                // receives a string.
                if (isIDCard == null) {
                    isIDCard = "";
                }
                xmlString = "";
                if (ClusterLoanClientUtil.isClusterLoan) {
                    ClusterLoanClientUtil clcu = new ClusterLoanClientUtil();
                    // Uses the four-argument requestSendDirected overload, whose answer is
                    // returned unchanged when it contains a RETURN element.
                    xmlString = clcu.requestSendDirected(rdid, rdpasswd, ip, isIDCard);
                    if (xmlString.indexOf("</RETURN>") != -1) {
                        xmlString = xmlString.replaceAll("</RETURN>", "</RETURN>");
                    }
                } else {
                    xmlString = "<RETURN><MESSAGE>没有设置集群中心！</MESSAGE></RETURN>";
                }
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("checkReaderPasswd")) {
                // Local password check for the centre. It resolves the reader id, computes a sign
                // code with isPasswdRight, and merges SIGN and MESSAGE into the reader's own XML.
                String strRdid = req.getParameter("rdid");
                String rdpasswd = req.getParameter("rdpasswd");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                rdpasswd = StringUtil.changeForSafeSql(rdpasswd);
                String isIDCard = req.getParameter("isIDCard");

                // Card mode "1" keeps the input when no card matches. Every other mode first tries
                // the input as a reader id and, if no such reader exists, replaces strRdid with
                // the card lookup result, even when that result is "" or "-1".
                if (isIDCard != null && isIDCard.equals("1")) {
                    String tmpstrRdid;
                    tmpstrRdid = getICCardRdid(con, strRdid);
                    if (tmpstrRdid.equals("") || tmpstrRdid.equals("-1")) {
                        ;
                    } else {
                        strRdid = tmpstrRdid;
                    }
                } else {
                    if (!isReaderExist(con, strRdid)) {
                        //读者证号不存在时按卡号查找读者证号
                        strRdid = getICCardRdid(con, strRdid);
                    }
                }

                String message = "";
                String xml = "";
                int sign = 0;
                // An empty resolved id skips the check and leaves sign 0, which is reported as
                // reader not found. An exception thrown from the check also leaves sign 0.
                if (!strRdid.equals("")) {
                    try {
                        sign = isPasswdRight(con, strRdid, rdpasswd);
                    } catch (Exception e) {
                    }
                }
                // Sign codes map to messages: 1 password correct, 2 password wrong, 0 reader
                // missing. Anything else, in practice -1 from a failed count query, becomes a
                // general error.
                if (sign == 1) {
                    message = "密码正确！";
                } else if (sign == 2) {
                    message = "密码错误！";
                } else if (sign == 0) {
                    message = "读者不存在！";
                } else {
                    message = "出错！";
                }
                // SIGN and MESSAGE are bare sibling elements; they only end up inside a document
                // when the splice below finds a RETURN element.
                xml = "<SIGN>" + sign + "</SIGN>" + "<MESSAGE>" + message + "</MESSAGE>";

                // ReaderInfo is built whatever the sign, so the centre receives reader data even
                // alongside a wrong-password or not-found sign.
                ReaderInfo ri = new ReaderInfo(con, strRdid); // 用于直接得到本地的读者

                xmlString = ri.objectToXMLStr();

                // SIGN and MESSAGE are inserted right after the first "<RETURN>". Example:
                // "<RETURN><RDID>R1</RDID></RETURN>" with sign 1 becomes
                // "<RETURN><SIGN>1</SIGN><MESSAGE>…</MESSAGE><RDID>R1</RDID></RETURN>". If the
                // reader XML has no "<RETURN>", the sign is not sent at all.
                if (xmlString.indexOf("<RETURN>") != -1) {
                    xmlString = "<RETURN>" + xml + xmlString.substring(xmlString.indexOf("<RETURN>") + "<RETURN>".length());
                }
                System.out.println(strRdid + "分中心返回给集群中心的读者信息类：xmlString=\n" + xmlString);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("culsterReaderPay")) {
                // Takes a fee payment for a local reader. Money, pay type, the payment platform's
                // serial number and the two cluster codes go to circUtilRemote, which either pays
                // or skips.
                String strRdid = req.getParameter("rdid");
                strRdid = StringUtil.changeForSafeSql(strRdid);
                String moneyStr = req.getParameter("money");
                String paytype = req.getParameter("payType");
                String curfun = req.getParameter("curfun");
                String SerialNo = req.getParameter("SerialNo");//支付平台支付时的交易流水号
                String barcode = req.getParameter("barcode");
                int sign = 0;
                String localcentercode = req.getParameter("localcentercode");
                String rdculstercode = req.getParameter("rdculstercode");
                // The operator session is built from cluster_loginid, cluster_ip and
                // cluster_libcode. getLoginUser returns null when any of these is empty, and the
                // next line calls a method on the session, so all three are needed.
                UserSession us = this.getLoginUser(req);
                // Names log_cir as the session's log table before the session is handed to
                // circUtilRemote.
                us.setLogtab("log_cir");
                circUtilRemote c = new circUtilRemote();
                // The remote helper takes its library code from the operator session, not from the
                // reader or the book.
                c.setLibCode(us.getLibcode());
                c.us = us;
                // isMoneyRight decides between pay and skip. skip is called with an empty barcode,
                // whatever barcode was sent.
                if (c.isMoneyRight(con, strRdid, moneyStr)) {
                    xmlString = c.pay(con, strRdid, barcode, curfun, paytype, rdculstercode, localcentercode, SerialNo);
                } else {
                    xmlString = c.skip(con, strRdid, "", curfun);
                }
                System.out.println("分中心返回给集群中心的收款信息：xmlString=\n" + xmlString);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("getBookInfo_XML")) {
                // Returns book data by barcode, with the same optional translation as
                // getRemoteInfo_XML. BookInfo is built even for an empty barcode.
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String isBarcodeNeedHandle = req.getParameter("isBarcodeNeedHandle");
                if (isBarcodeNeedHandle != null && isBarcodeNeedHandle.equals("1")) {
                    BarcodeUtil barUtil = new BarcodeUtil();
                    barUtil.init(con, gLib);
                    barcode = barUtil.translateBookbar(barcode);
                }
                BookInfo bi = new BookInfo(con, barcode);

                xmlString = bi.objectToXMLStr();
                System.out.println(barcode + "分中心返回给集群中心的文献信息类：xmlString=\n" + xmlString);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderLoanedInfo")) {
                // Records a loan of another branch's book against a local reader: one
                // rdclusterloan row plus one counter increment on reader, sent as a single batch.
                xmlString = "";
                String rdid = req.getParameter("rdid");
                rdid = StringUtil.changeForSafeSql(rdid);
                // rdlib is only compared with orglib below, never spliced into SQL, so it is not
                // cleaned.
                String rdlib = req.getParameter("rdlib");
                String barcode = XMLTools.trimString(req.getParameter("barcode")); //图书条码号
                barcode = StringUtil.changeForSafeSql(barcode);
                String cirtype = XMLTools.trimString(req.getParameter("cirtype")); //借阅类型 

                String orglib = XMLTools.trimString(req.getParameter("orglib")); //图书所属馆代码
                String orglocal = XMLTools.trimString(req.getParameter("orglocal")); //图书所属分馆
                // Prices get "0" as trimString's fallback, so their unquoted numeric slots in the
                // insert are filled when the parameter is missing.
                String singleprice = XMLTools.trimString(req.getParameter("singleprice"), "0"); //图书单价
                String totalprice = XMLTools.trimString(req.getParameter("totalprice"), "0"); //图书总价
                String title = XMLTools.trimString(req.getParameter("title")); //图书名称
                // Quotes in the title are escaped by doubling them for the SQL literal: O'Neil
                // goes in as O''Neil.
                title = title.replaceAll("'", "''");
                String libname = XMLTools.trimString(req.getParameter("libname")); //图书所在馆名称

                String loandate = XMLTools.trimString(req.getParameter("loandate")); //借阅日期 
                String returndate = XMLTools.trimString(req.getParameter("returndate")); //应还日期 
                String volinfo = XMLTools.trimString(req.getParameter("volinfo")); //卷期信息
                String callno = XMLTools.trimString(req.getParameter("callno")); //索书号
                String loanattachment = XMLTools.trimString(req.getParameter("loanattachment")); //附件
                // The attachment flag is normalised: only "1" is kept, and anything else, null
                // included, becomes "0".
                if (loanattachment == null || !loanattachment.equals("1")) {
                    loanattachment = "0";
                }
                String bookrecno = XMLTools.trimString(req.getParameter("bookrecno")); //文献记录号
                if (bookrecno == null) {
                    bookrecno = "";
                }
                // An empty or missing loannumsign becomes "0" before validation, so its unquoted
                // column always gets a value.
                String loannumsign = XMLTools.trimString(req.getParameter("loannumsign")); //是否需要占册

                if (loannumsign == null || loannumsign.equals("")) {
                    loannumsign = "0";
                }

                cirtype = StringUtil.changeForSafeSql(cirtype);
                orglib = StringUtil.changeForSafeSql(orglib);
                orglocal = StringUtil.changeForSafeSql(orglocal);
                libname = StringUtil.changeForSafeSql(libname);
                loandate = StringUtil.changeForSafeSql(loandate);
                returndate = StringUtil.changeForSafeSql(returndate);
                volinfo = StringUtil.changeForSafeSql(volinfo);
                callno = StringUtil.changeForSafeSql(callno);
                bookrecno = StringUtil.changeForSafeSql(bookrecno);
                // These three values go into the SQL unquoted, so checkNumber must accept them. A
                // rejection throws IllegalArgumentException into the outer catch, which writes the
                // error page instead of a MESSAGE.
                singleprice = checkNumber(singleprice);
                totalprice = checkNumber(totalprice);
                loannumsign = checkNumber(loannumsign);
                // Both rdid and a barcode are required. Without them nothing runs and the reply is
                // an empty MESSAGE.
                if ((rdid != null && !rdid.equals("")) && (!barcode.equals(""))) {
                    // Both dates must arrive as YYYY-MM-DD, because to_date parses them with that
                    // mask; another layout makes the insert fail and the batch answer false.
                    String sql = "insert into rdclusterloan (rdid,barcode,cirtype,orglib,orglocal,singleprice,totalprice,title,libname,loandate,returndate,volinfo,callno,attachment,bookrecno,loannumsign) "
                            + " values ('" + rdid + "','" + barcode + "','" + cirtype + "','" + orglib + "','" + orglocal + "'," + singleprice + "," + totalprice + ",'" + title + "','" + libname
                            + "',to_date('" + loandate + "','YYYY-MM-DD')," + "to_date('" + returndate + "','YYYY-MM-DD'),'" + volinfo + "','" + callno + "','" + loanattachment + "','" + bookrecno + "'," + loannumsign + ")";
                    System.out.println("reader_sql=" + sql);
                    // Counter choice: when the reader's library equals the book's owning library,
                    // the loan counts in totalloannum, otherwise in totalinterlibnum. Example:
                    // rdlib A with orglib A raises totalloannum, and orglib B raises
                    // totalinterlibnum.
                    String colName = "totalinterlibnum";
                    if (rdlib.equals(orglib)) {
                        colName = "totalloannum";
                    }
                    // Statements are joined with "]]", the separator this file uses for every
                    // batch given to DbUtil.batchDML. nvl treats a null counter as 0, so the first
                    // loan sets it to 1.
                    sql += ("]]"
                            + "update reader set " + colName + "=nvl(" + colName + ",0)+1 where rdid='" + rdid + "'");
                    // The current auto-commit mode is saved so the finally block can put the
                    // connection back as it found it.
                    boolean isAutoCommit = true;
                    System.out.println("sql=" + sql);
                    try {
                        isAutoCommit = con.getAutoCommit();
                        // The whole insert-and-update string goes to batchDML in one call, so both
                        // statements succeed or fail as one result.
                        String ret = DbUtil.batchDML(con, sql);
                        System.out.println("ret=" + ret);
                        // The batch result is searched for "-1", the failure marker of any single
                        // statement. One failure rolls the batch back and answers false.
                        if (ret.indexOf("-1") != -1) {
                            xmlString = "false";
                            con.rollback();
                        } else {
                            // Only a successful batch is written to the circulation SQL log, and
                            // that happens before the commit.
                            LogForCirUtil.logCirSqlBatch(sql);
                            xmlString = "true";
                            con.commit();
                        }

                    } catch (SQLException sqle) {
                        // A SQLException rolls back and leaves xmlString empty, so the reply is an
                        // empty MESSAGE rather than false.
                        con.rollback();
                        System.out.println("借书时，修改读者信息出错：" + sqle + "\n" + sql);
                    } finally {
                        // Runs on success, failure and exception alike, so the connection is
                        // closed with the mode it arrived with.
                        con.setAutoCommit(isAutoCommit);
                    }
                }
                // Every reader and book update command wraps its true, false or empty result in a
                // MESSAGE element.
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderLoanedInfo_rollback")) {
                // Undoes updateReaderLoanedInfo: it deletes the loan row and lowers the counter
                // that the forward command raised, chosen by the same rdlib and orglib comparison.
                xmlString = "";
                String rdid = XMLTools.trimString(req.getParameter("rdid"));
                rdid = StringUtil.changeForSafeSql(rdid);
                String barcode = XMLTools.trimString(req.getParameter("barcode"));
                barcode = StringUtil.changeForSafeSql(barcode);
                String isNull = XMLTools.trimString(req.getParameter("isNull"));
                String rdlib = XMLTools.trimString(req.getParameter("rdlib"));
                rdlib = StringUtil.changeForSafeSql(rdlib);
                String orglib = XMLTools.trimString(req.getParameter("orglib"));
                orglib = StringUtil.changeForSafeSql(orglib);
                if (rdid != null && !rdid.equals("")) {
                    String sql = "delete from rdclusterloan WHERE rdid = '" + rdid + "' and barcode='" + barcode + "'";
                    // isNull "true" widens the delete to every rdclusterloan row of the reader,
                    // whatever barcode was sent.
                    if (isNull != null && isNull.equals("true")) {
                        sql = "delete from rdclusterloan WHERE rdid = '" + rdid + "'";
                    }
                    String colName = "totalinterlibnum";
                    if (rdlib.equals(orglib)) {
                        colName = "totalloannum";
                    }
                    // The guard nvl(col,0)>0 keeps the counter from going below zero: 3 becomes 2,
                    // while rows holding 0 or null are left as they are. Null rows never pass the
                    // guard, so the nvl(col,1) default never takes effect.
                    sql += ("]]"
                            + "update reader set " + colName + "=nvl(" + colName + ",1)-1 where rdid='" + rdid + "' and nvl(" + colName + ",0)>0");
                    boolean isAutoCommit = true;
                    System.out.println("sql=" + sql);
                    try {
                        isAutoCommit = con.getAutoCommit();
                        // Same commit pattern as the forward command: "-1" anywhere in the result
                        // rolls back and answers false.
                        String ret = DbUtil.batchDML(con, sql);
                        System.out.println("ret=" + ret);
                        if (ret.indexOf("-1") != -1) {
                            xmlString = "false";
                            con.rollback();
                        } else {
                            LogForCirUtil.logCirSqlBatch(sql);
                            xmlString = "true";
                            con.commit();
                        }
                    } catch (SQLException sqle) {
                        System.out.println("借书时，修改读者信息出错：" + sqle);
                        con.rollback();
                    } finally {
                        con.setAutoCommit(isAutoCommit);
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderReturnInfo")) {//集群还书
                xmlString = "";
                String rdid = XMLTools.trimString(req.getParameter("rdid")); //读者证号
                rdid = StringUtil.changeForSafeSql(rdid);
                String barcode = XMLTools.trimString(req.getParameter("barcode")); //图书条码号
                barcode = StringUtil.changeForSafeSql(barcode);
                String isNull = XMLTools.trimString(req.getParameter("isNull"));
                String loandateStr = "";
                String returndateStr = "";
                //将还书的逾期等事件流水同步到cir_fin表
                String title = "";
                // All work needs a reader id. Without one the reply is an empty MESSAGE and no row
                // is touched.
                if (rdid != null && !rdid.equals("")) {
                    //查询出 title、loandate、returndate
                    String sql = " select title, to_char(loandate,'YYYY-MM-DD') loandate, to_char(returndate,'YYYY-MM-DD') returndate from rdclusterloan WHERE rdid = '" + rdid + "' and barcode='" + barcode + "' ";
                    // This select returns title, loandate, returndate in that order. The lost and
                    // damage commands select loandate, returndate, title, so the column indexes
                    // below differ per command.
                    String rStr = DbUtil.sqlSELECT(con, sql);
                    if (!"".equals(rStr) && !"-1".equals(rStr)) {
                        // Columns come back joined by "]]". Java's split drops trailing empty
                        // strings, so a row with a null return date yields two columns and fills
                        // only title and loandate. An empty or "-1" result leaves all three empty.
                        String[] cols = rStr.split("\\]\\]");
                        if (cols.length > 2) {
                            
                            title = cols[0];
                            loandateStr = cols[1];
                            returndateStr = cols[2];
                        } else if(cols.length > 1){
                            title = cols[0];
                            loandateStr = cols[1];
                        }else{
                            title = cols[0];
                        }
                    }
                    
                    
                    // The delete goes first in the batch, so every fee statement appended below
                    // can start with the "]]" separator without checking for an empty string.
                    sql = "delete from rdclusterloan WHERE rdid = '" + rdid + "' and barcode='" + barcode + "'";
                    // isNull "true" clears all of the reader's cluster loans, not only the one for
                    // this barcode.
                    if (isNull != null && isNull.equals("true")) {
                        sql = "delete from rdclusterloan WHERE rdid = '" + rdid + "'";
                    }
                    
                    // Money becomes a double. Concatenating it later prints Java's form, so an
                    // amount of 5 appears as 5.0 in cir_fin.fee and as '5.0' in log_cir.data4.
                    double money = XMLTools.getDouble(XMLTools.trimString(req.getParameter("money")), "0");
                    String regman = XMLTools.trimString(req.getParameter("regman"));
                    String reglib = XMLTools.trimString(req.getParameter("reglib"));
                    String orglib = XMLTools.trimString(req.getParameter("orglib"));
                    String localcode = XMLTools.trimString(req.getParameter("orglocal"));
                    String bookrecno = XMLTools.trimString(req.getParameter("bookrecno"));
                    String feememo = XMLTools.trimString(req.getParameter("feememo"));
                    String rdlib = XMLTools.trimString(req.getParameter("rdlib"));
                    String cluster_ip = XMLTools.trimString(req.getParameter("cluster_ip"));
                    // New fee rows start at paysign 0 with type Account.OVERDATE. The attachment
                    // block below switches the type to Account.OTHER.
                    String paysign = "0";
                    String feetype = Account.OVERDATE;

                    double lostAttachmentMoney = XMLTools.getDouble(XMLTools.trimString(req.getParameter("lostAttachmentMoney")), "0"); //附件丢失款总金额
                    String lostAttachmentFeeMemo = XMLTools.trimString(req.getParameter("lostAttachmentFeeMemo")); //附件丢失款说明
                    String attachment = XMLTools.trimString(req.getParameter("attachment"));//是否有附件
                    regman = StringUtil.changeForSafeSql(regman);
                    reglib = StringUtil.changeForSafeSql(reglib);
                    orglib = StringUtil.changeForSafeSql(orglib);
                    localcode = StringUtil.changeForSafeSql(localcode);
                    // bookrecno is spliced as a number, so it must pass checkNumber. The other
                    // text fields here are quoted literals.
                    bookrecno = checkNumber(bookrecno);
                    feememo = StringUtil.changeForSafeSql(feememo);
                    rdlib = StringUtil.changeForSafeSql(rdlib);
                    cluster_ip = StringUtil.changeForSafeSql(cluster_ip);
                    lostAttachmentFeeMemo = StringUtil.changeForSafeSql(lostAttachmentFeeMemo);
                    title = XMLTools.trimString(title); //名称 
                    // The title read back from rdclusterloan is escaped again because it is
                    // inserted once more as a literal into cir_fin.
                    title = title.replaceAll("'", "''");

                    //-------------cir_fin---------------
                    if (money > 0.0) {
                        // A positive fine adds one cir_fin row, carrying the loan's dates and
                        // title, and one log_cir row of type 30010; zero or negative amounts add
                        // nothing. The transaction id is fetched from Common.getCirfinTranID
                        // separately for each inserted fee row.
                        sql = sql + "]]" + "INSERT INTO cir_fin " + " ( " + " rdid,feetype,fee,regtime,regman,reglib, "
                                + " orglib,localcode,barcode,bookrecno, " + " paysign ,feememo,tranid,loandate,returndate,title "
                                + " ) "
                                + " VALUES('" + rdid + "','" + feetype + "'," + money
                                + " , SYSDATE " + ",'" + regman + "' , '" + reglib + "',"
                                + "'" + orglib + "','" + localcode + "','" + barcode + "'," + bookrecno
                                + "," + paysign + ",'" + feememo 
                                + "'," + Common.getCirfinTranID() + ", to_date('"+loandateStr+"','YYYY-MM-DD') " + ", to_date('"+returndateStr+"','YYYY-MM-DD') " + ", '" + title + "' "
                                + ")";
                        // data1 to data4 of the log row hold bookrecno, reader id, barcode and the
                        // amount as text, and regtime comes from SYSDATE.
                        sql += "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30010','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }

                    // The attachment-loss fee overwrites feetype, money and feememo, so the fine
                    // block above must be built first or it would record the wrong amount. This
                    // row is logged as type 30014.
                    if (lostAttachmentMoney > 0.0) {
                        feetype = Account.OTHER;
                        money = lostAttachmentMoney;
                        feememo = lostAttachmentFeeMemo;
                        sql = sql + "]]" + "INSERT INTO cir_fin " + " ( " + " rdid,feetype,fee,regtime,regman,reglib, "
                                + " orglib,localcode,barcode,bookrecno, " + " paysign ,feememo,tranid,loandate,returndate,title "
                                + " ) "
                                + " VALUES('" + rdid + "','" + feetype + "'," + money
                                + " , SYSDATE " + ",'" + regman + "' , '" + reglib + "',"
                                + "'" + orglib + "','" + localcode + "','" + barcode + "'," + bookrecno
                                + "," + paysign + ",'" + feememo 
                                + "'," + Common.getCirfinTranID() + ", to_date('"+loandateStr+"','YYYY-MM-DD') " + ", to_date('"+returndateStr+"','YYYY-MM-DD') " + ", '" + title + "' "
                                + ")";
                        sql += "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30014','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }

                    // The saved mode is restored in the finally block below.
                    boolean isAutoCommit = true;
                    System.out.println("sql=" + sql);
                    try {
                        isAutoCommit = con.getAutoCommit();
                        // Auto-commit is switched off so the delete and every fee insert commit or
                        // roll back as one unit.
                        con.setAutoCommit(false);
                        String ret = DbUtil.batchDML(con, sql);//执行多个更新
                        System.out.println("ret=" + ret);
                        // Any "-1" in the batch result undoes the delete as well, so the loan row
                        // survives a failed fee insert.
                        if (ret.indexOf("-1") != -1) {
                            xmlString = "false";
                            con.rollback(); //rollback status of table
                        } else {
                            LogForCirUtil.logCirSqlBatch(sql);
                            xmlString = "true";
                            con.commit();
                        }
                    } catch (SQLException sqle) {
                        System.out.println("借还书时，修改读者信息出错：" + sqle);
                        con.rollback();
                    } finally {
                        con.setAutoCommit(isAutoCommit); // 恢复原状态
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderReturnInfo_rollback")) {
                // Undoes a cluster return: it cancels the unpaid fee rows the return created and
                // re-inserts the rdclusterloan row from the values the caller sends back.
                xmlString = "";
                String rdid = req.getParameter("rdid"); //读者证号
                rdid = StringUtil.changeForSafeSql(rdid);
                String barcode = XMLTools.trimString(req.getParameter("barcode")); //图书条码号
                barcode = StringUtil.changeForSafeSql(barcode);
                String cirtype = XMLTools.trimString(req.getParameter("cirtype")); //借阅类型 
                cirtype = StringUtil.changeForSafeSql(cirtype);
                String orglib = XMLTools.trimString(req.getParameter("orglib")); //图书所属馆代码
                orglib = StringUtil.changeForSafeSql(orglib);
                String orglocal = XMLTools.trimString(req.getParameter("orglocal")); //图书所属分馆
                orglocal = StringUtil.changeForSafeSql(orglocal);
                String singleprice = XMLTools.trimString(req.getParameter("singleprice"), "0"); //图书单价
                singleprice = StringUtil.changeForSafeSql(singleprice);
                String totalprice = XMLTools.trimString(req.getParameter("totalprice"), "0"); //图书总价
                totalprice = StringUtil.changeForSafeSql(totalprice);
                String title = XMLTools.trimString(req.getParameter("title")); //图书名称
                title = title.replaceAll("'", "''");
                String libname = XMLTools.trimString(req.getParameter("libname")); //图书所在馆名称
                libname = StringUtil.changeForSafeSql(libname);
                String loandate = XMLTools.trimString(req.getParameter("loandate")); //借阅日期 
                loandate = StringUtil.changeForSafeSql(loandate);
                String returndate = XMLTools.trimString(req.getParameter("returndate")); //应还日期 
                returndate = StringUtil.changeForSafeSql(returndate);
                String volinfo = XMLTools.trimString(req.getParameter("volinfo")); //卷期信息
                volinfo = StringUtil.changeForSafeSql(volinfo);
                String callno = XMLTools.trimString(req.getParameter("callno")); //索书号
                callno = StringUtil.changeForSafeSql(callno);
                // The amount decides whether a cancellation is attempted. It is also written into
                // the log row, in Java's double form.
                double money = XMLTools.getDouble(XMLTools.trimString(req.getParameter("money")), "0");//逾期费用
                String regman = XMLTools.trimString(req.getParameter("regman"));
                regman = StringUtil.changeForSafeSql(regman);
                String reglib = XMLTools.trimString(req.getParameter("reglib"));
                reglib = StringUtil.changeForSafeSql(reglib);
                // localcode mirrors orglocal because the return stored the book's orglocal
                // parameter in cir_fin.localcode, and the match below needs the same value.
                String localcode = orglocal;
                String bookrecno = XMLTools.trimString(req.getParameter("bookrecno"));
                bookrecno = StringUtil.changeForSafeSql(bookrecno);
                String feememo = XMLTools.trimString(req.getParameter("feememo"));
                feememo = StringUtil.changeForSafeSql(feememo);
                String rdlib = XMLTools.trimString(req.getParameter("rdlib"));
                rdlib = StringUtil.changeForSafeSql(rdlib);
                String cluster_ip = XMLTools.trimString(req.getParameter("cluster_ip"));
                // The cancellation starts by looking for Account.OVERDATE rows, the type the
                // return gave its main fee.
                String feetype = Account.OVERDATE;

                double lostAttachmentMoney = XMLTools.getDouble(XMLTools.trimString(req.getParameter("lostAttachmentMoney")), "0"); //附件丢失款总金额
                String lostAttachmentFeeMemo = XMLTools.trimString(req.getParameter("lostAttachmentFeeMemo")); //附件丢失款说明
                lostAttachmentFeeMemo = StringUtil.changeForSafeSql(lostAttachmentFeeMemo);
                String loanattachment = XMLTools.trimString(req.getParameter("loanattachment")); //0-不需归还附件 1-需要归还附件
                if (loanattachment == null || !loanattachment.equals("1")) {
                    loanattachment = "0";
                }

                // Without a reader id nothing is undone and the reply is an empty MESSAGE.
                if (rdid != null && !rdid.equals("")) {

                    // sql starts empty here, unlike the forward command, so each later block
                    // checks it before adding the "]]" separator.
                    String sql = "";
                    if (money > 0.0) {
                        // The fee row is found by every field the return wrote plus paysign 0, so
                        // only rows still at paysign 0 change. Matched rows get paysign 3 and the
                        // memo with a cancellation suffix; the WHERE still sees the old memo,
                        // since it is evaluated against the row before the SET.
                        sql = sql + "update cir_fin set paysign=3,feememo='" + feememo + "后又取消' where rdid='" + rdid + "'" + " and feetype='" + feetype
                                + "' and regman='" + regman + "'" + " and reglib='" + reglib + "' and orglib='" + orglib + "' and localcode='" + localcode
                                + "' and barcode='" + barcode + "' and bookrecno=" + bookrecno + " and paysign=0 and feememo='" + feememo + "'";
                        // The main-fee cancellation is logged with type 30040.
                        sql = sql + "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30040','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }

                    // The attachment-fee cancellation switches to Account.OTHER and logs type
                    // 30044. The separator is added only when a statement already precedes it.
                    if (lostAttachmentMoney > 0.0) {
                        feetype = Account.OTHER;
                        money = lostAttachmentMoney;
                        feememo = lostAttachmentFeeMemo;
                        if (!sql.equals("")) {
                            sql = sql + "]]";
                        }
                        sql = sql + "update cir_fin set paysign=3,feememo='" + feememo + "后又取消' where rdid='" + rdid + "'" + " and feetype='" + feetype
                                + "' and regman='" + regman + "'" + " and reglib='" + reglib + "' and orglib='" + orglib + "' and localcode='" + localcode
                                + "' and barcode='" + barcode + "' and bookrecno=" + bookrecno + " and paysign=0 and feememo='" + feememo + "'";
                        sql = sql + "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4)"
                                + " values "
                                + "('30044','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ")";
                    }

                    // The loan row is re-created only when a barcode is known, again joined with
                    // "]]" only if something precedes it.
                    if (!barcode.equals("")) {
                        if (!sql.equals("")) {
                            sql = sql + "]]";
                        }
                        // The re-insert sets the attachment flag but not bookrecno or loannumsign,
                        // so those columns are not restored from the request.
                        sql = sql + "insert into rdclusterloan (rdid,barcode,cirtype,orglib,orglocal,singleprice,totalprice,title,libname,loandate,returndate,volinfo,callno,attachment)  "
                                + "values ('" + rdid + "','" + barcode + "','" + cirtype + "','" + orglib + "','" + orglocal + "'," + singleprice + "," + totalprice + ",'" + title + "','" + libname + "',to_date('" + loandate
                                + "','YYYY-MM-DD'),to_date('" + returndate + "','YYYY-MM-DD'),'" + volinfo + "','" + callno + "','" + loanattachment + "')";
                    }
                    System.out.println("reader_sql=" + sql);
                    // With no fee and no barcode there is nothing to undo, and the reply is true
                    // without touching the database.
                    if (sql.equals("")) {
                        xmlString = "true";//不需要执行update/insert操作，则直接返回成功
                    } else {
                        boolean isAutoCommit = true;
                        System.out.println("sql=" + sql);
                        try {
                            isAutoCommit = con.getAutoCommit();
                            String ret = DbUtil.batchDML(con, sql);
                            System.out.println("ret=" + ret);
                            // A "-1" anywhere in the combined cancel and re-insert batch rolls it
                            // back and answers false.
                            if (ret.indexOf("-1") != -1) {
                                xmlString = "false";
                                con.rollback(); //rollback status of table

                            } else {
                                LogForCirUtil.logCirSqlBatch(sql);
                                xmlString = "true";
                                con.commit();
                            }
                        } catch (SQLException sqle) {
                            System.out.println("还书时，回退读者信息出错：" + sqle);
                            con.rollback();
                        } finally {
                            con.setAutoCommit(isAutoCommit); // 恢复原状态
                        }
                    }
                }

                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookLoanedInfo")) {
                // Book side of a loan: it sets holding.state to 3 for the barcode and raises loan
                // statistics through loanSta.
                xmlString = "";
                String barcode = req.getParameter("barcode"); //图书条码号
                barcode = StringUtil.changeForSafeSql(barcode);
                String m_bInterlib = req.getParameter("m_bInterlib"); //是否馆际借阅 
                if (barcode != null && !barcode.equals("")) {
                    String sql = "update holding set state=3 where barcode='" + barcode + "'";
                    System.out.println("book_sql=" + sql);
                    String ret = DbUtil.sqlDML(con, sql);
                    System.out.println("ret=" + ret);
                    // sqlDML's result is searched for "-1" the same way as the batch results; any
                    // other text counts as success.
                    if (ret.indexOf("-1") != -1) {
                        xmlString = "false";
                    } else {
                        LogForCirUtil.logCirSql(sql);
                        xmlString = "true";
                    }
                    // The statistics calls run after the state change whatever its result. The
                    // interlibrary counter is raised only when m_bInterlib is "1".
                    loanSta.incTotalLoanNum(con, barcode);
                    if (m_bInterlib.equals("1")) {
                        loanSta.incTotalLibNum(con, barcode);
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookLoanedInfo_rollback")) {
                // Undoes updateBookLoanedInfo in one batch: state goes back to 2 and loan_sta's
                // counters are lowered.
                xmlString = "";
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String m_bInterlib = req.getParameter("m_bInterlib");
                if (barcode != null && !barcode.equals("")) {
                    String sql = "update holding set state=2 where barcode='" + barcode + "'";
                    // A null counter is set to 0 instead of staying null, and any other value
                    // drops by one, so 5 becomes 4.
                    sql = sql + "]]UPDATE loan_sta SET totalloannum = CASE WHEN totalloannum IS NULL THEN 0 ELSE totalloannum -1 END "
                            + " WHERE barcode = '" + barcode + "'";

                    // totallibnum is lowered only when m_bInterlib is "1", matching the forward
                    // command's condition.
                    if (m_bInterlib.equals("1")) {
                        sql = sql + "]]UPDATE loan_sta SET totallibnum = CASE WHEN totallibnum IS NULL THEN 0 ELSE totallibnum -1 END "
                                + " WHERE barcode = '" + barcode + "'";
                    }

                    System.out.println("sql=" + sql);
                    // The batch result decides the reply. A successful batch is logged to the
                    // circulation SQL log.
                    String ret = DbUtil.batchDML(con, sql);
                    System.out.println("ret=" + ret);
                    if (ret.indexOf("-1") != -1) {
                        xmlString = "false";
                    } else {
                        LogForCirUtil.logCirSqlBatch(sql);
                        xmlString = "true";
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookReturnInfo")) {
                // Book side of a return. It builds one holding update that sets state 2 and,
                // depending on m_iOther and the location-way code, the current library and
                // location. The update runs only when a barcode is given.
                xmlString = "";
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String m_iOther = req.getParameter("m_iOther"); //是否分馆规则是馆内还书规则，并且是馆外   1:馆外    2:馆内
                if (m_iOther == null) {
                    m_iOther = "";
                }
                String sLibCode = req.getParameter("sLibCode");
                sLibCode = StringUtil.changeForSafeSql(sLibCode);
                String sWorkSite = req.getParameter("sWorkSite");
                sWorkSite = StringUtil.changeForSafeSql(sWorkSite);
                // Only the part before the first ";" of sWorkSite is used, so "S1;S2" becomes
                // "S1".
                if (sWorkSite != null) {
                    if (sWorkSite.indexOf(";") != -1) {
                        sWorkSite = sWorkSite.substring(0, sWorkSite.indexOf(";"));
                    }
                }
                String lostAttachmentMoney = req.getParameter("lostAttachmentMoney"); //附件丢失款总金额
                String lostAttachmentSql = "";
                // Any non-empty lostAttachmentMoney, even "0", adds isAttachmentlost=1 to
                // whichever update is built below.
                if ((lostAttachmentMoney != null) && (!lostAttachmentMoney.equals(""))) {
                    lostAttachmentSql = ",isAttachmentlost=1 ";
                }
                String bookOrglocal = req.getParameter("orglocal");
                bookOrglocal = StringUtil.changeForSafeSql(bookOrglocal);
                // Lookup set built from inholdbyorglocallist. Only the way-4 rule for m_iOther
                // values other than "1" consults it.
                Map<String, Object> map = returnInHoldByOrglocalListMap(inholdbyorglocallist);
                String tmpCurl = "";

                // tmpCurl is the first non-empty value of opretsite, tmpSiteLocal and sWorkSite.
                // Example: empty opretsite and tmpSiteLocal T2 give T2.
                if (! "".equals(opretsite)) {
                    tmpCurl = opretsite;
                } else if (! "".equals(tmpSiteLocal)) {
                    tmpCurl = tmpSiteLocal;
                } else {
                    tmpCurl = sWorkSite;
                }
               
                
                String sql = "";
                // m_iOther "1" uses outterlibreturnlocalway. "2" and every other value, including
                // "", use innerlibreturnlocalway.
                if (m_iOther.equals("1")) {//馆外
                    // Way 0 here moves the book to the caller's library sLibCode and, when tmpCurl
                    // is non-empty, to that location. An empty tmpCurl leaves curlocal unchanged.
                    if (outterlibreturnlocalway == 0) {
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'";
                        if (!tmpCurl.equals("")) {
                            sql = sql + ", curlocal = '" + tmpCurl + "'";
                        }
                        sql = sql + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (outterlibreturnlocalway == 1) {//当前分馆
                        // Way 1 uses sWorkSite directly, so opretsite and tmpSiteLocal are
                        // ignored.
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + sWorkSite + "'" + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (outterlibreturnlocalway == 2) {//原分馆
                        // Way 2 copies the holding row's own orglocal column inside SQL, while
                        // curlib still becomes sLibCode.
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = orglocal "
                                + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (outterlibreturnlocalway == 3) {//虚拟地址
                        // Way 3 changes only the state, leaving curlib and curlocal where they
                        // were.
                        sql = "UPDATE holding SET state = 2 "
                                + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else {//4
                        // Any code outside 0 to 3 lands here. The site repeats tmpCurl's priority
                        // of opretsite, then tmpSiteLocal, then sWorkSite.
                        String site = "";
                        if (! "".equals(opretsite)) {
                            site = opretsite;
                        } else if (! "".equals(tmpSiteLocal)) {
                            site = tmpSiteLocal;
                        } else {
                            site = sWorkSite;
                        }
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + site + "'"
                                + " " + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    }
                } else if (m_iOther.equals("2")) {//馆内
                    // Way 0 for returns that use the inner code restores both curlib and curlocal
                    // from the holding row's orglib and orglocal.
                    if (innerlibreturnlocalway == 0) {//原位置
                        sql = "UPDATE holding SET state = 2 ,  curlib = orglib  , curlocal = orglocal "
                                + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 1) {//当前位置
                        // Same as outer way 1: the caller's library and first work site.
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + sWorkSite + "'" + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 2) {//原分馆
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = orglocal "
                                + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 3) {//虚拟地址
                        sql = "UPDATE holding SET state = 2 "
                                + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else {//4
                        // Way 4 uses the book's orglocal parameter when it appears in the
                        // inholdbyorglocallist set, otherwise sWorkSite. Example: list "L1;L2"
                        // with orglocal L2 gives curlocal L2, and orglocal L3 gives sWorkSite.
                        String site = "";
                        if (map.containsKey(bookOrglocal)){
                            site = bookOrglocal;
                        } else {
                            site = sWorkSite;
                        }
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + site + "'"
                                + " " + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    }
                } else {//未区分馆内馆外
                    // When m_iOther is neither "1" nor "2", the rules of the "2" branch apply
                    // unchanged.
                    if (innerlibreturnlocalway == 0) {//原位置
                        sql = "UPDATE holding SET state = 2 ,  curlib = orglib  , curlocal = orglocal "
                                + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 1) {//当前位置
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + sWorkSite + "'" + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 2) {//原分馆
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = orglocal "
                                + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 3) {//虚拟地址
                        sql = "UPDATE holding SET state = 2 "
                                + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    } else {//4
                        String site = "";
                        if (map.containsKey(bookOrglocal)){
                            site = bookOrglocal;
                        } else {
                            site = sWorkSite;
                        }
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + site + "'"
                                + " " + (lostAttachmentSql)
                                + " WHERE barcode = '" + barcode + "'";
                    }
                }

                // The SQL is always built but runs only with a non-empty barcode. Otherwise the
                // reply is an empty MESSAGE.
                if (barcode != null && !barcode.equals("")) {
                    System.out.println("book_return_sql=" + sql);
                    String ret = DbUtil.sqlDML(con, sql);
                    System.out.println("ret=" + ret);
                    if (ret.indexOf("-1") != -1) {
                        xmlString = "false";
                    } else {
                        LogForCirUtil.logCirSql(sql);
                        xmlString = "true";
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookReturnInfo_rollback")) {
                xmlString = "";
                // Undoes a book return: state goes back to 3, and curlib and curlocal are set to
                // the values passed in.
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String curlib = req.getParameter("curlib");
                curlib = StringUtil.changeForSafeSql(curlib);
                String curlocal = req.getParameter("curlocal");
                curlocal = StringUtil.changeForSafeSql(curlocal);
                String sql = "";
                sql = "UPDATE holding SET state = 3 ,  curlib = '" + curlib + "'"
                        + ",curlocal ='" + curlocal + "'"
                        + " WHERE barcode = '" + barcode + "'";

                // An empty barcode skips the update and answers with an empty MESSAGE.
                if (barcode != null && !barcode.equals("")) {
                    System.out.println("book_return_sql=" + sql);
                    String ret = DbUtil.sqlDML(con, sql);
                    System.out.println("ret=" + ret);
                    if (ret.indexOf("-1") != -1) {
                        xmlString = "false";
                    } else {
                        LogForCirUtil.logCirSql(sql);
                        xmlString = "true";
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderRenewInfo")) {
                xmlString = "";
                // Reader side of a renewal: it extends the loan's return date, counts the renewal
                // on the loan row and on the reader, and optionally records a fee, all in one
                // batch.
                String rdid = XMLTools.trimString(req.getParameter("rdid"));
                rdid = StringUtil.changeForSafeSql(rdid);
                String barcode = XMLTools.trimString(req.getParameter("barcode"));
                barcode = StringUtil.changeForSafeSql(barcode);
                System.out.println("续借怎么回事呢？没有进行财经的处理吗？？晕了！！");
                if (rdid != null && !rdid.equals("")) {
                    String sql = "";
                    // money stays text in this command and is spliced unquoted, so it goes through
                    // checkNumber below.
                    String money = XMLTools.trimString(req.getParameter("money"), "0");
                    String regman = XMLTools.trimString(req.getParameter("regman"));
                    String reglib = XMLTools.trimString(req.getParameter("reglib"));
                    String orglib = XMLTools.trimString(req.getParameter("orglib"));
                    String localcode = XMLTools.trimString(req.getParameter("orglocal"));
                    String bookrecno = XMLTools.trimString(req.getParameter("bookrecno"));
                    String feememo = XMLTools.trimString(req.getParameter("feememo"));
                    String rdlib = XMLTools.trimString(req.getParameter("rdlib"));
                    String cluster_ip = XMLTools.trimString(req.getParameter("cluster_ip"));
                    // As in the return command, new fee rows start at paysign 0 with type
                    // Account.OVERDATE.
                    String paysign = "0";
                    String feetype = Account.OVERDATE;
                    // days has "0" as trimString's fallback and passes checkNumber, because it is
                    // added to a date unquoted.
                    String days = XMLTools.trimString(req.getParameter("days"), "0");
                    days = checkNumber(days);
                    money = checkNumber(money);
                    regman = StringUtil.changeForSafeSql(regman);
                    reglib = StringUtil.changeForSafeSql(reglib);
                    orglib = StringUtil.changeForSafeSql(orglib);
                    localcode = StringUtil.changeForSafeSql(localcode);
                    bookrecno = checkNumber(bookrecno);
                    feememo = StringUtil.changeForSafeSql(feememo);
                    rdlib = StringUtil.changeForSafeSql(rdlib);
                    cluster_ip = StringUtil.changeForSafeSql(cluster_ip);
                    // Adds days to returndate, or to SYSDATE when returndate is null: days 14
                    // moves a return date D to D + 14. loancount starts from 0 when null. The
                    // WHERE clause matches on barcode alone.
                    sql = "UPDATE rdclusterloan SET loancount=nvl(loancount,0)+1, RETURNDATE = CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end "
                            + "+ " + days + " WHERE barcode = '" + barcode + "'";
                    // The reader's TOTALRENEWNUM also treats null as 0, so the first renewal
                    // stores 1.
                    sql = sql + "]]" + "update reader set TOTALRENEWNUM=nvl(TOTALRENEWNUM,0)+1 where rdid='" + rdid + "'";
                    // money is text here, so only "" and "0" skip the fee. "0.0" would still
                    // insert a row of amount 0.0.
                    if (money != null &&! money.equals("") &&! money.equals("0")) {
                        // Renewal fees use Account.OVERDATE and log type 30010 and, unlike the
                        // return path, carry no loan dates or title.
                        sql = sql + "]]" + "INSERT INTO cir_fin " + " ( " + " rdid,feetype,fee,regtime,regman,reglib, "
                                + " orglib,localcode,barcode,bookrecno, " + " paysign ,feememo,tranid "
                                + " ) "
                                + " VALUES('" + rdid + "','" + feetype + "'," + money
                                + " , SYSDATE " + ",'" + regman + "' , '" + reglib + "',"
                                + "'" + orglib + "','" + localcode + "','" + barcode + "'," + bookrecno
                                + "," + paysign + ",'" + feememo 
                                + "'," + Common.getCirfinTranID() 
                                + ")";
                        sql += "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30010','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }
                    boolean isAutoCommit = true;
                    System.out.println("sql=" + sql);
                    try {
                        // The auto-commit mode is only saved and restored here. The commit or
                        // rollback below depends on the "-1" scan, as in the loan command.
                        isAutoCommit = con.getAutoCommit();
                        String ret = DbUtil.batchDML(con, sql);
                        System.out.println("ret=" + ret);
                        if (ret.indexOf("-1") != -1) {
                            xmlString = "false";
                            con.rollback();
                        } else {
                            LogForCirUtil.logCirSqlBatch(sql);
                            xmlString = "true";
                            con.commit();
                        }
                        System.out.println("sql=" + sql);
                    } catch (SQLException sqle) {
                        System.out.println("借还书时，修改读者信息出错：" + sqle);
                        con.rollback();
                    } finally {
                        con.setAutoCommit(isAutoCommit);
                    }
                }

                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookRenewInfo")) {
                xmlString = "";
                // The renew counter is changed through loanSta and nothing else runs. xmlString is
                // never set, so the reply is always an empty MESSAGE.
                String barcode = req.getParameter("barcode"); //图书条码号
                barcode = StringUtil.changeForSafeSql(barcode);
                String sql = "";
                sql = "";
                if (barcode != null && !barcode.equals("")) {
                    loanSta.incTotalRenewNum(con, barcode);
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderLostInfo")) {
                xmlString = "";
                // Reader side of a lost book. It has the same shape as the return command, but the
                // main fee is typed Account.LOST and logged as 30012.
                String rdid = XMLTools.trimString(req.getParameter("rdid")); //读者证号
                rdid = StringUtil.changeForSafeSql(rdid);
                String barcode = XMLTools.trimString(req.getParameter("barcode"));
                barcode = StringUtil.changeForSafeSql(barcode);
                String isNull = XMLTools.trimString(req.getParameter("isNull"));
                String loandateStr = "";
                String returndateStr = "";
                //将丢失等事件流水同步到cir_fin表
                String title = "";
                if (rdid != null && !rdid.equals("")) {
                    //查询出 loandate、returndate、title
                    String sql = "select to_char(loandate,'YYYY-MM-DD') loandate,to_char(returndate,'YYYY-MM-DD') returndate,title from rdclusterloan WHERE rdid = '" + rdid + "' and barcode='" + barcode + "'";
                    // This select returns loandate, returndate, title in that order, so cols[0] is
                    // the loan date here, not the title.
                    String rStr = DbUtil.sqlSELECT(con, sql);
                    if (!"".equals(rStr) && !"-1".equals(rStr)) {
                        String[] cols = rStr.split("\\]\\]");
                        // A null title is a trailing empty column that split drops, which leaves
                        // two columns and an empty title.
                        if (cols.length > 2) {
                            loandateStr = cols[0];
                            returndateStr = cols[1];
                            title = cols[2];
                        } else if(cols.length > 1){
                            loandateStr = cols[0];
                            returndateStr = cols[1];
                        }else{
                            loandateStr = cols[0];
                        }
                    }

                    // The delete leads the batch, so each fee statement below can be prefixed with
                    // "]]".
                    sql = "delete from rdclusterloan WHERE rdid = '" + rdid + "' and barcode='" + barcode + "'";
                    if (isNull != null && isNull.equals("true")) {
                        sql = "delete from rdclusterloan WHERE rdid = '" + rdid + "'";
                    }
                    double money = XMLTools.getDouble(XMLTools.trimString(req.getParameter("money")), "0");
                    String regman = XMLTools.trimString(req.getParameter("regman"));
                    String reglib = XMLTools.trimString(req.getParameter("reglib"));
                    String orglib = XMLTools.trimString(req.getParameter("orglib"));
                    String localcode = XMLTools.trimString(req.getParameter("orglocal"));
                    String bookrecno = XMLTools.trimString(req.getParameter("bookrecno"));
                    String feememo = XMLTools.trimString(req.getParameter("feememo"));
                    String rdlib = XMLTools.trimString(req.getParameter("rdlib"));
                    String cluster_ip = XMLTools.trimString(req.getParameter("cluster_ip"));
                    String paysign = "0";
                    // The lost-book fee type; the attachment block below switches it to
                    // Account.OTHER.
                    String feetype = Account.LOST;

                    double lostAttachmentMoney = XMLTools.getDouble(XMLTools.trimString(req.getParameter("lostAttachmentMoney")), "0"); //附件丢失款总金额
                    String lostAttachmentFeeMemo = XMLTools.trimString(req.getParameter("lostAttachmentFeeMemo")); //附件丢失款说明
                    regman = StringUtil.changeForSafeSql(regman);
                    reglib = StringUtil.changeForSafeSql(reglib);
                    orglib = StringUtil.changeForSafeSql(orglib);
                    localcode = StringUtil.changeForSafeSql(localcode);
                    // bookrecno is spliced unquoted into both cir_fin and log_cir, so it must be
                    // numeric.
                    bookrecno = checkNumber(bookrecno);
                    feememo = StringUtil.changeForSafeSql(feememo);
                    rdlib = StringUtil.changeForSafeSql(rdlib);
                    cluster_ip = StringUtil.changeForSafeSql(cluster_ip);
                    lostAttachmentFeeMemo = StringUtil.changeForSafeSql(lostAttachmentFeeMemo);
                    String attachment = XMLTools.trimString(req.getParameter("attachment"));//是否有附件
                    title = XMLTools.trimString(title); //名称 
                    title = title.replaceAll("'", "''");

                    //-------------cir_fin---------------
                    if (money > 0.0) {
                        // A positive lost-book fee inserts a cir_fin row with the loan's dates and
                        // title, plus a log_cir row of type 30012.
                        sql = sql + "]]" + "INSERT INTO cir_fin " + " ( " + " rdid,feetype,fee,regtime,regman,reglib, "
                                + " orglib,localcode,barcode,bookrecno, " + " paysign ,feememo,tranid,loandate,returndate,title "
                                + " ) "
                                + " VALUES('" + rdid + "','" + feetype + "'," + money
                                + " , SYSDATE " + ",'" + regman + "' , '" + reglib + "',"
                                + "'" + orglib + "','" + localcode + "','" + barcode + "'," + bookrecno
                                + "," + paysign + ",'" + feememo 
                                + "'," + Common.getCirfinTranID() + ", to_date('"+loandateStr+"','YYYY-MM-DD') " + ", to_date('"+returndateStr+"','YYYY-MM-DD') " + " ,'" + title + "' "
                                + ")";
                        sql += "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30012','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }

                    // The attachment-loss fee is built after the main fee because it overwrites
                    // feetype, money and feememo. It is logged as 30014.
                    if (lostAttachmentMoney > 0.0) {
                        feetype = Account.OTHER;
                        money = lostAttachmentMoney;
                        feememo = lostAttachmentFeeMemo;
                        sql = sql + "]]" + "INSERT INTO cir_fin " + " ( " + " rdid,feetype,fee,regtime,regman,reglib, "
                                + " orglib,localcode,barcode,bookrecno, " + " paysign ,feememo,tranid,loandate,returndate,title "
                                + " ) "
                                + " VALUES('" + rdid + "','" + feetype + "'," + money
                                + " , SYSDATE " + ",'" + regman + "' , '" + reglib + "',"
                                + "'" + orglib + "','" + localcode + "','" + barcode + "'," + bookrecno
                                + "," + paysign + ",'" + feememo 
                                + "'," + Common.getCirfinTranID() + ", to_date('"+loandateStr+"','YYYY-MM-DD') " + ", to_date('"+returndateStr+"','YYYY-MM-DD') " + " ,'" + title + "' "+ ")";
                        sql += "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30014','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }
                    // Same save, run, commit-or-rollback and restore sequence as the other reader
                    // batches. A "-1" keeps the loan row, because the delete is rolled back too.
                    boolean isAutoCommit = true;
                    System.out.println("sql=" + sql);
                    try {
                        isAutoCommit = con.getAutoCommit();
                        String ret = DbUtil.batchDML(con, sql);
                        System.out.println("ret=" + ret);
                        if (ret.indexOf("-1") != -1) {
                            xmlString = "false";
                            con.rollback();
                        } else {
                            LogForCirUtil.logCirSqlBatch(sql);
                            xmlString = "true";
                            con.commit();
                        }
                    } catch (SQLException sqle) {
                        System.out.println("借还书时，修改读者信息出错：" + sqle);
                        con.rollback();
                    } finally {
                        con.setAutoCommit(isAutoCommit);
                    }
                }

                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderLostInfo_rollback")) {
                // Undoes the lost-book record: it cancels the matching unpaid LOST and attachment
                // fees and restores the rdclusterloan row from the parameters.
                xmlString = "";
                String rdid = req.getParameter("rdid");
                rdid = StringUtil.changeForSafeSql(rdid);
                String barcode = XMLTools.trimString(req.getParameter("barcode"));
                barcode = StringUtil.changeForSafeSql(barcode);
                String cirtype = XMLTools.trimString(req.getParameter("cirtype"));
                cirtype = StringUtil.changeForSafeSql(cirtype);
                String orglib = XMLTools.trimString(req.getParameter("orglib"));
                orglib = StringUtil.changeForSafeSql(orglib);
                String orglocal = XMLTools.trimString(req.getParameter("orglocal"));
                orglocal = StringUtil.changeForSafeSql(orglocal);
                String singleprice = XMLTools.trimString(req.getParameter("singleprice"), "0");
                singleprice = StringUtil.changeForSafeSql(singleprice);
                String totalprice = XMLTools.trimString(req.getParameter("totalprice"), "0");
                totalprice = StringUtil.changeForSafeSql(totalprice);
                String title = XMLTools.trimString(req.getParameter("title"));
                title = title.replaceAll("'", "''");
                String libname = XMLTools.trimString(req.getParameter("libname"));
                libname = StringUtil.changeForSafeSql(libname);
                String loandate = XMLTools.trimString(req.getParameter("loandate"));
                loandate = StringUtil.changeForSafeSql(loandate);
                String returndate = XMLTools.trimString(req.getParameter("returndate"));
                returndate = StringUtil.changeForSafeSql(returndate);
                String volinfo = XMLTools.trimString(req.getParameter("volinfo"));
                volinfo = StringUtil.changeForSafeSql(volinfo);
                String callno = XMLTools.trimString(req.getParameter("callno"));
                callno = StringUtil.changeForSafeSql(callno);
                double money = XMLTools.getDouble(XMLTools.trimString(req.getParameter("money")), "0");
                String regman = XMLTools.trimString(req.getParameter("regman"));
                regman = StringUtil.changeForSafeSql(regman);
                String reglib = XMLTools.trimString(req.getParameter("reglib"));
                reglib = StringUtil.changeForSafeSql(reglib);
                // localcode mirrors orglocal, the value the lost command stored in
                // cir_fin.localcode, so the match below can find the row.
                String localcode = orglocal;
                String bookrecno = XMLTools.trimString(req.getParameter("bookrecno"));
                bookrecno = StringUtil.changeForSafeSql(bookrecno);
                String feememo = XMLTools.trimString(req.getParameter("feememo"));
                feememo = StringUtil.changeForSafeSql(feememo);
                String rdlib = XMLTools.trimString(req.getParameter("rdlib"));
                rdlib = StringUtil.changeForSafeSql(rdlib);
                String cluster_ip = XMLTools.trimString(req.getParameter("cluster_ip"));
                String paysign = "3";
                String feetype = Account.LOST;

                double lostAttachmentMoney = XMLTools.getDouble(XMLTools.trimString(req.getParameter("lostAttachmentMoney")), "0"); //附件丢失款总金额
                String lostAttachmentFeeMemo = XMLTools.trimString(req.getParameter("lostAttachmentFeeMemo")); //附件丢失款说明
                String attachment = XMLTools.trimString(req.getParameter("attachment"));//是否有附件

                // Without a reader id nothing is undone and the reply is an empty MESSAGE.
                if (rdid != null && !rdid.equals("")) {

                    String sql = "";
                    if (money > 0.0) {
                        // The matching uses the same field set as the return rollback. The main
                        // fee's cancellation is logged as 30042.
                        sql = sql + "update cir_fin set paysign=3,feememo='" + feememo + "后又取消' where rdid='" + rdid + "'" + " and feetype='" + feetype
                                + "' and regman='" + regman + "'" + " and reglib='" + reglib + "' and orglib='" + orglib + "' and localcode='" + localcode
                                + "' and barcode='" + barcode + "' and bookrecno=" + bookrecno + " and paysign=0 and feememo='" + feememo + "'";
                        sql = sql + "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30042','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }

                    // The attachment fee cancellation uses Account.OTHER and log type 30044,
                    // joined with "]]" only when a statement precedes it.
                    if (lostAttachmentMoney > 0.0) {
                        feetype = Account.OTHER;
                        money = lostAttachmentMoney;
                        feememo = lostAttachmentFeeMemo;
                        if (!sql.equals("")) {
                            sql = sql + "]]";
                        }
                        sql = sql + "update cir_fin set paysign=3,feememo='" + feememo + "后又取消' where rdid='" + rdid + "'" + " and feetype='" + feetype
                                + "' and regman='" + regman + "'" + " and reglib='" + reglib + "' and orglib='" + orglib + "' and localcode='" + localcode
                                + "' and barcode='" + barcode + "' and bookrecno=" + bookrecno + " and paysign=0 and feememo='" + feememo + "'";
                        sql = sql + "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30044','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }

                    if (!barcode.equals("")) {
                        if (!sql.equals("")) {
                            sql = sql + "]]";
                        }
                        // This re-insert omits the attachment column that the return rollback
                        // sets, so the restored row does not carry the attachment flag.
                        sql = sql + "insert into rdclusterloan (rdid,barcode,cirtype,orglib,orglocal,singleprice,totalprice,title,libname,loandate,returndate,volinfo,callno)  "
                                + "values ('" + rdid + "','" + barcode + "','" + cirtype + "','" + orglib + "','" + orglocal + "'," + singleprice + "," + totalprice + ",'" + title + "','" + libname + "',to_date('" + loandate
                                + "','YYYY-MM-DD'),to_date('" + returndate + "','YYYY-MM-DD'),'" + volinfo + "','" + callno + "')";
                    }
                    System.out.println("reader_sql=" + sql);
                    // No fee and no barcode means nothing to undo, and the reply is true without a
                    // database call.
                    if (sql.equals("")) {
                        xmlString = "true";//不需要执行update/insert操作，则直接返回成功
                    } else {
                        boolean isAutoCommit = true;
                        System.out.println("sql=" + sql);
                        try {
                            isAutoCommit = con.getAutoCommit();
                            String ret = DbUtil.batchDML(con, sql);
                            System.out.println("ret=" + ret);
                            if (ret.indexOf("-1") != -1) {
                                xmlString = "false";
                                con.rollback(); //rollback status of table

                            } else {
                                LogForCirUtil.logCirSqlBatch(sql);
                                xmlString = "true";
                                con.commit();
                            }
                        } catch (SQLException sqle) {
                            System.out.println("丢书时，回退读者信息出错：" + sqle);
                            con.rollback();
                        } finally {
                            con.setAutoCommit(isAutoCommit); //恢复原状态
                        }
                    }
                }

                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookLostInfo")) {
                xmlString = "";
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String sql = "";
                // Sets holding.state to 4. updateBookLostInfo_rollback later writes back whatever
                // state the caller supplies.
                sql = "UPDATE holding SET state = 4 WHERE barcode = '" + barcode + "'";
                // The update runs only with a non-empty barcode. Otherwise the reply is an empty
                // MESSAGE.
                if (barcode != null && !barcode.equals("")) {
                    System.out.println("book_Lost_sql=" + sql);
                    String ret = DbUtil.sqlDML(con, sql);
                    System.out.println("ret=" + ret);
                    if (ret.indexOf("-1") != -1) {
                        xmlString = "false";
                    } else {
                        LogForCirUtil.logCirSql(sql);
                        xmlString = "true";
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookLostInfo_rollback")) {
                xmlString = "";
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String state = req.getParameter("state");
                String sql = "";
                // state is spliced unquoted, so it must pass checkNumber. "3" is accepted, while
                // "3;" throws and ends in the error page.
                state = checkNumber(state);
                sql = "UPDATE holding SET state = " + state + " "
                        + " WHERE barcode = '" + barcode + "'";
                if (barcode != null && !barcode.equals("")) {
                    System.out.println("book_Lost_sql_rollback=" + sql);
                    String ret = DbUtil.sqlDML(con, sql);
                    System.out.println("ret=" + ret);
                    if (ret.indexOf("-1") != -1) {
                        xmlString = "false";
                    } else {
                        LogForCirUtil.logCirSql(sql);
                        xmlString = "true";
                    }
                }

                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderDamageInfo")) {
                xmlString = "";
                // Reader side of damage handling. It deletes the loan row and can add up to three
                // fee rows: an overdue fine, a lost attachment and damage compensation, each with
                // its own log_cir entry.
                String rdid = XMLTools.trimString(req.getParameter("rdid"));
                rdid = StringUtil.changeForSafeSql(rdid);
                String barcode = XMLTools.trimString(req.getParameter("barcode"));
                barcode = StringUtil.changeForSafeSql(barcode);
                String isNull = XMLTools.trimString(req.getParameter("isNull"));
                String loandateStr = "";
                String returndateStr = "";
                //将污损等事件流水同步到cir_fin表
                String title = "";
                if (rdid != null && !rdid.equals("")) {
                    //查询出 loandate、returndate、title
                    String sql = "select to_char(loandate,'YYYY-MM-DD') loandate, to_char(returndate,'YYYY-MM-DD') returndate,title from rdclusterloan WHERE rdid = '" + rdid + "' and barcode='" + barcode + "' ";
                    // Like the lost command, this select returns loandate, returndate, title in
                    // that order, so cols[0] is the loan date.
                    String rStr = DbUtil.sqlSELECT(con, sql);
                    if (!"".equals(rStr) && !"-1".equals(rStr)) {
                        String[] cols = rStr.split("\\]\\]");
                        if (cols.length > 2) {
                            loandateStr = cols[0];
                            returndateStr = cols[1];
                            title = cols[2];
                        } else if(cols.length > 1){
                            loandateStr = cols[0];
                            returndateStr = cols[1];
                        }else{
                            loandateStr = cols[0];
                        }
                    }
                    
                    // The delete comes first so every fee block below can append with "]]".
                    sql = "delete from rdclusterloan WHERE rdid = '" + rdid + "' and barcode='" + barcode + "'";
                    if (isNull != null && isNull.equals("true")) {
                        sql = "delete from rdclusterloan WHERE rdid = '" + rdid + "'";
                    }
                    double money = XMLTools.getDouble(XMLTools.trimString(req.getParameter("money")), "0");
                    String regman = XMLTools.trimString(req.getParameter("regman"));
                    String reglib = XMLTools.trimString(req.getParameter("reglib"));
                    String orglib = XMLTools.trimString(req.getParameter("orglib"));
                    String localcode = XMLTools.trimString(req.getParameter("orglocal"));
                    String bookrecno = XMLTools.trimString(req.getParameter("bookrecno"));
                    String feememo = XMLTools.trimString(req.getParameter("feememo"));
                    String rdlib = XMLTools.trimString(req.getParameter("rdlib"));
                    String cluster_ip = XMLTools.trimString(req.getParameter("cluster_ip"));
                    String paysign = "0";
                    String feetype = Account.OVERDATE;

                    double lostAttachmentMoney = XMLTools.getDouble(XMLTools.trimString(req.getParameter("lostAttachmentMoney")), "0"); //附件丢失款总金额
                    String lostAttachmentFeeMemo = XMLTools.trimString(req.getParameter("lostAttachmentFeeMemo")); //附件丢失款说明
                    String attachment = XMLTools.trimString(req.getParameter("attachment"));//是否有附件

                    // damagemoney and its memo exist only in this command and its rollback.
                    double damagemoney = XMLTools.getDouble(XMLTools.trimString(req.getParameter("damagemoney")), "0"); //污损赔款金额
                    String damagemoneyFeeMemo = XMLTools.trimString(req.getParameter("damagemoneyFeeMemo")); //污损赔款说明
                    regman = StringUtil.changeForSafeSql(regman);
                    reglib = StringUtil.changeForSafeSql(reglib);
                    orglib = StringUtil.changeForSafeSql(orglib);
                    localcode = StringUtil.changeForSafeSql(localcode);
                    bookrecno = checkNumber(bookrecno);
                    feememo = StringUtil.changeForSafeSql(feememo);
                    rdlib = StringUtil.changeForSafeSql(rdlib);
                    cluster_ip = StringUtil.changeForSafeSql(cluster_ip);
                    lostAttachmentFeeMemo = StringUtil.changeForSafeSql(lostAttachmentFeeMemo);
                    damagemoneyFeeMemo = StringUtil.changeForSafeSql(damagemoneyFeeMemo);
                                    
                    title = XMLTools.trimString(title); //名称 
                    title = title.replaceAll("'", "''");
                    // The main fee keeps Account.OVERDATE and log type 30010 even in the damage
                    // command.
                    if (money > 0.0) {
                        feetype = Account.OVERDATE;
                        sql = sql + "]]" + "INSERT INTO cir_fin " + " ( " + " rdid,feetype,fee,regtime,regman,reglib, "
                                + " orglib,localcode,barcode,bookrecno, " + " paysign ,feememo,tranid,loandate,returndate,title "
                                + " ) "
                                + " VALUES('" + rdid + "','" + feetype + "'," + money
                                + " , SYSDATE " + ",'" + regman + "' , '" + reglib + "',"
                                + "'" + orglib + "','" + localcode + "','" + barcode + "'," + bookrecno
                                + "," + paysign + ",'" + feememo 
                                + "'," + Common.getCirfinTranID()+ ", to_date('"+loandateStr+"','YYYY-MM-DD') " + ", to_date('"+returndateStr+"','YYYY-MM-DD') " + ", '" + title + "' "
                                + ")";
                        sql += "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30010','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }
                    // The attachment-loss fee is typed Account.OTHER and logged as 30014. It
                    // overwrites money and feememo for the blocks that follow.
                    if (lostAttachmentMoney > 0.0) {
                        feetype = Account.OTHER;
                        money = lostAttachmentMoney;
                        feememo = lostAttachmentFeeMemo;
                        sql = sql + "]]" + "INSERT INTO cir_fin " + " ( " + " rdid,feetype,fee,regtime,regman,reglib, "
                                + " orglib,localcode,barcode,bookrecno, " + " paysign ,feememo,tranid,loandate,returndate,title  "
                                + " ) "
                                + " VALUES('" + rdid + "','" + feetype + "'," + money
                                + " , SYSDATE " + ",'" + regman + "' , '" + reglib + "',"
                                + "'" + orglib + "','" + localcode + "','" + barcode + "'," + bookrecno
                                + "," + paysign + ",'" + feememo
                                + "'," + Common.getCirfinTranID() + ", to_date('"+loandateStr+"','YYYY-MM-DD') " + ", to_date('"+returndateStr+"','YYYY-MM-DD') " + ", '" + title + "' "
                                + ")";
                        sql += "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30014','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }
                    // The damage fee comes last, typed Account.DAMAGE with log type 30011. Each
                    // block overwrites money and feememo, so the overdue block must stay first to
                    // record the original amount.
                    if (damagemoney > 0.0) {
                        feetype = Account.DAMAGE;
                        money = damagemoney;
                        feememo = damagemoneyFeeMemo;
                        sql = sql + "]]" + "INSERT INTO cir_fin " + " ( " + " rdid,feetype,fee,regtime,regman,reglib, "
                                + " orglib,localcode,barcode,bookrecno, " + " paysign ,feememo,tranid,loandate,returndate,title "
                                + " ) "
                                + " VALUES('" + rdid + "','" + feetype + "'," + money
                                + " , SYSDATE " + ",'" + regman + "' , '" + reglib + "',"
                                + "'" + orglib + "','" + localcode + "','" + barcode + "'," + bookrecno
                                + "," + paysign + ",'" + feememo 
                                + "'," + Common.getCirfinTranID() + ", to_date('"+loandateStr+"','YYYY-MM-DD') " + ", to_date('"+returndateStr+"','YYYY-MM-DD') " + ", '" + title + "' "
                                + ")";
                        sql += "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30011','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }
                    // All the statements built above, the delete and up to six inserts, succeed or
                    // fail together on the "-1" scan.
                    boolean isAutoCommit = true;
                    System.out.println("sql=" + sql);
                    try {
                        isAutoCommit = con.getAutoCommit();
                        String ret = DbUtil.batchDML(con, sql);
                        System.out.println("ret=" + ret);
                        if (ret.indexOf("-1") != -1) {
                            xmlString = "false";
                            con.rollback(); //rollback status of table
                        } else {
                            LogForCirUtil.logCirSqlBatch(sql);
                            xmlString = "true";
                            con.commit();
                        }
                    } catch (SQLException sqle) {
                        System.out.println("借还书时，修改读者信息出错：" + sqle);
                        con.rollback();
                    } finally {
                        con.setAutoCommit(isAutoCommit);
                    }
                }

                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateReaderDamageInfo_rollback")) {
                xmlString = "";
                // Undoes the damage record: it cancels up to three unpaid fee rows by exact match
                // and restores the loan row.
                String rdid = req.getParameter("rdid");
                rdid = StringUtil.changeForSafeSql(rdid);
                String barcode = XMLTools.trimString(req.getParameter("barcode"));
                barcode = StringUtil.changeForSafeSql(barcode);
                String cirtype = XMLTools.trimString(req.getParameter("cirtype"));
                cirtype = StringUtil.changeForSafeSql(cirtype);
                String orglib = XMLTools.trimString(req.getParameter("orglib"));
                orglib = StringUtil.changeForSafeSql(orglib);
                String orglocal = XMLTools.trimString(req.getParameter("orglocal"));
                orglocal = StringUtil.changeForSafeSql(orglocal);
                String singleprice = XMLTools.trimString(req.getParameter("singleprice"), "0");
                singleprice = StringUtil.changeForSafeSql(singleprice);
                String totalprice = XMLTools.trimString(req.getParameter("totalprice"), "0");
                totalprice = StringUtil.changeForSafeSql(totalprice);
                String title = XMLTools.trimString(req.getParameter("title"));
                title = title.replaceAll("'", "''");
                String libname = XMLTools.trimString(req.getParameter("libname"));
                libname = StringUtil.changeForSafeSql(libname);
                String loandate = XMLTools.trimString(req.getParameter("loandate"));
                loandate = StringUtil.changeForSafeSql(loandate);
                String returndate = XMLTools.trimString(req.getParameter("returndate"));
                returndate = StringUtil.changeForSafeSql(returndate);
                String volinfo = XMLTools.trimString(req.getParameter("volinfo"));
                volinfo = StringUtil.changeForSafeSql(volinfo);
                String callno = XMLTools.trimString(req.getParameter("callno"));
                callno = StringUtil.changeForSafeSql(callno);
                double money = XMLTools.getDouble(XMLTools.trimString(req.getParameter("money")), "0");
                String regman = XMLTools.trimString(req.getParameter("regman"));
                regman = StringUtil.changeForSafeSql(regman);
                String reglib = XMLTools.trimString(req.getParameter("reglib"));
                reglib = StringUtil.changeForSafeSql(reglib);
                // localcode again mirrors orglocal to match what the damage command stored.
                String localcode = orglocal;
                String bookrecno = XMLTools.trimString(req.getParameter("bookrecno"));
                bookrecno = StringUtil.changeForSafeSql(bookrecno);
                String feememo = XMLTools.trimString(req.getParameter("feememo"));
                feememo = StringUtil.changeForSafeSql(feememo);
                String rdlib = XMLTools.trimString(req.getParameter("rdlib"));
                rdlib = StringUtil.changeForSafeSql(rdlib);
                String cluster_ip = XMLTools.trimString(req.getParameter("cluster_ip"));
                String paysign = "3";
                String feetype = Account.OVERDATE;

                double lostAttachmentMoney = XMLTools.getDouble(XMLTools.trimString(req.getParameter("lostAttachmentMoney")), "0"); //附件丢失款总金额
                String lostAttachmentFeeMemo = XMLTools.trimString(req.getParameter("lostAttachmentFeeMemo")); //附件丢失款说明
                lostAttachmentFeeMemo = StringUtil.changeForSafeSql(lostAttachmentFeeMemo);
                String attachment = XMLTools.trimString(req.getParameter("attachment"));//是否有附件

                double damagemoney = XMLTools.getDouble(XMLTools.trimString(req.getParameter("damagemoney")), "0"); //污损赔款金额
                String damagemoneyFeeMemo = XMLTools.trimString(req.getParameter("damagemoneyFeeMemo")); //污损赔款说明
                damagemoneyFeeMemo = StringUtil.changeForSafeSql(damagemoneyFeeMemo);

                if (rdid != null && !rdid.equals("")) {

                    String sql = "";
                    // The main fee cancellation matches Account.OVERDATE rows and logs type 30040.
                    if (money > 0.0) {
                        sql = sql + "update cir_fin set paysign=3,feememo='" + feememo + "后又取消' where rdid='" + rdid + "'" + " and feetype='" + feetype
                                + "' and regman='" + regman + "'" + " and reglib='" + reglib + "' and orglib='" + orglib + "' and localcode='" + localcode
                                + "' and barcode='" + barcode + "' and bookrecno=" + bookrecno + " and paysign=0 and feememo='" + feememo + "'";
                        sql = sql + "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4)"
                                + " values "
                                + "('30040','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ")";
                    }

                    // The attachment fee cancellation switches to Account.OTHER and logs type
                    // 30044.
                    if (lostAttachmentMoney > 0.0) {
                        feetype = Account.OTHER;
                        money = lostAttachmentMoney;
                        feememo = lostAttachmentFeeMemo;
                        if (!sql.equals("")) {
                            sql = sql + "]]";
                        }
                        sql = sql + "update cir_fin set paysign=3,feememo='" + feememo + "后又取消' where rdid='" + rdid + "'" + " and feetype='" + feetype
                                + "' and regman='" + regman + "'" + " and reglib='" + reglib + "' and orglib='" + orglib + "' and localcode='" + localcode
                                + "' and barcode='" + barcode + "' and bookrecno=" + bookrecno + " and paysign=0 and feememo='" + feememo + "'";
                        sql = sql + "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4)"
                                + " values "
                                + "('30044','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ")";
                    }

                    // The damage fee cancellation switches to Account.DAMAGE and logs type 30041.
                    // Because each block overwrites money and feememo, each one must set its own
                    // values before building its SQL.
                    if (damagemoney > 0.0) {
                        feetype = Account.DAMAGE;
                        money = damagemoney;
                        feememo = damagemoneyFeeMemo;
                        if (!sql.equals("")) {
                            sql = sql + "]]";
                        }
                        sql = sql + "update cir_fin set paysign=3,feememo='" + feememo + "后又取消' where rdid='" + rdid + "'" + " and feetype='" + feetype
                                + "' and regman='" + regman + "'" + " and reglib='" + reglib + "' and orglib='" + orglib + "' and localcode='" + localcode
                                + "' and barcode='" + barcode + "' and bookrecno=" + bookrecno + " and paysign=0 and feememo='" + feememo + "'";
                        sql = sql + "]]insert into log_cir "
                                + "(logtype,libcode,userid,ipaddr,tablename,data1,"
                                + "data2,data3,data4,regtime)"
                                + " values "
                                + "('30041','" + rdlib + "','" + regman + "','" + cluster_ip + "','log_cir'," + bookrecno + ",'"
                                + rdid + "','" + barcode + "','" + money + "'" + ",SYSDATE)";
                    }

                    // The loan row is re-created only with a barcode. Its insert lists the same
                    // columns as the lost rollback, without attachment.
                    if (!barcode.equals("")) {
                        if (!sql.equals("")) {
                            sql = sql + "]]";
                        }
                        sql = sql + "insert into rdclusterloan (rdid,barcode,cirtype,orglib,orglocal,singleprice,totalprice,title,libname,loandate,returndate,volinfo,callno)  "
                                + "values ('" + rdid + "','" + barcode + "','" + cirtype + "','" + orglib + "','" + orglocal + "'," + singleprice + "," + totalprice + ",'" + title + "','" + libname + "',to_date('" + loandate
                                + "','YYYY-MM-DD'),to_date('" + returndate + "','YYYY-MM-DD'),'" + volinfo + "','" + callno + "')";
                    }
                    System.out.println("reader_sql=" + sql);
                    // With nothing to cancel or restore, the reply is true without a database
                    // call.
                    if (sql.equals("")) {
                        xmlString = "true";//不需要执行update/insert操作，则直接返回成功
                    } else {
                        boolean isAutoCommit = true;
                        System.out.println("sql=" + sql);
                        try {
                            isAutoCommit = con.getAutoCommit();
                            String ret = DbUtil.batchDML(con, sql);
                            System.out.println("ret=" + ret);
                            if (ret.indexOf("-1") != -1) {
                                xmlString = "false";
                                con.rollback(); //rollback status of table

                            } else {
                                LogForCirUtil.logCirSqlBatch(sql);
                                xmlString = "true";
                                con.commit();
                            }
                        } catch (SQLException sqle) {
                            System.out.println("丢书时，回退读者信息出错：" + sqle);
                            con.rollback();
                        } finally {
                            con.setAutoCommit(isAutoCommit); //恢复原状态
                        }
                    }
                }

                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookDamageInfo")) {
                xmlString = "";
                // Book side of damage handling. It applies the same location rules as
                // updateBookReturnInfo, but never sets isAttachmentlost.
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String m_iOther = req.getParameter("m_iOther"); //是否分馆规则是馆内还书规则，并且是馆外   1:馆外    2:馆内
                if (m_iOther == null) {
                    m_iOther = "";
                }
                String sLibCode = req.getParameter("sLibCode");
                sLibCode = StringUtil.changeForSafeSql(sLibCode);
                String sWorkSite = req.getParameter("sWorkSite");
                sWorkSite = StringUtil.changeForSafeSql(sWorkSite);
                if (sWorkSite != null) {
                    if (sWorkSite.indexOf(";") != -1) {
                        sWorkSite = sWorkSite.substring(0, sWorkSite.indexOf(";"));
                    }
                }
                String bookOrglocal = req.getParameter("orglocal");
                bookOrglocal = StringUtil.changeForSafeSql(bookOrglocal);
                // The lookup set for way 4, built the same way as in the return command.
                Map<String, Object> map = returnInHoldByOrglocalListMap(inholdbyorglocallist);
                String sql = "";
                String tmpCurl = "";
                // The same priority of opretsite, tmpSiteLocal, sWorkSite as in the return
                // command, used by way 0 of both the outer and the fallback branch.
                if (! "".equals(opretsite)) {
                    tmpCurl = opretsite;
                } else if (! "".equals(tmpSiteLocal)) {
                    tmpCurl = tmpSiteLocal;
                } else {
                    tmpCurl = sWorkSite;
                }
                // m_iOther "1" uses the outer code; "2" and any other value use the inner code.
                if (m_iOther.equals("1")) {//馆外
                    // Outer way 0 sets curlib to sLibCode and curlocal to tmpCurl only when
                    // tmpCurl is non-empty.
                    if (outterlibreturnlocalway == 0) {//原位置
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'";
                        if (!tmpCurl.equals("")) {
                            sql = sql + (", curlocal = '" + tmpCurl + "'");
                        }
                        sql = sql + " WHERE barcode = '" + barcode + "'";
                    } else if (outterlibreturnlocalway == 1) {//当前位置
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + sWorkSite + "'"
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (outterlibreturnlocalway == 2) {//原分馆
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = orglocal "
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (outterlibreturnlocalway == 3) {//虚拟地址
                        sql = "UPDATE holding SET state = 2 "
                                + " WHERE barcode = '" + barcode + "'";
                    } else {//4
                        // Outer way 4 picks the site by the same priority as tmpCurl.
                        String site = "";
                        if (! "".equals(opretsite)) {
                            site = opretsite;
                        } else if (! "".equals(tmpSiteLocal)) {
                            site = tmpSiteLocal;
                        } else {
                            site = sWorkSite;
                        }
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + site + "' "
                                + " WHERE barcode = '" + barcode + "'";
                    }
                } else if (m_iOther.equals("2")) {//馆内
                    if (innerlibreturnlocalway == 0) {//原位置
                        // Inner way 0 restores orglib and orglocal from the holding row itself.
                        sql = "UPDATE holding SET state = 2 ,  curlib = orglib  , curlocal = orglocal "
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 1) {//当前位置
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + sWorkSite + "'"
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 2) {//原分馆
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = orglocal "
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 3) {//虚拟地址
                        sql = "UPDATE holding SET state = 2 "
                                + " WHERE barcode = '" + barcode + "'";
                    } else {//4
                        // Inner way 4 keeps the book's orglocal when it is in the lookup set,
                        // otherwise uses sWorkSite.
                        String site = "";
                        if (map.containsKey(bookOrglocal)){
                            site = bookOrglocal;
                        } else {
                            site = sWorkSite;
                        }
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + site + "' "
                                + " WHERE barcode = '" + barcode + "'";
                    }
                } else {//未区分馆内馆外
                    // In this fallback branch way 0 differs from updateBookReturnInfo: curlib
                    // becomes sLibCode and curlocal becomes tmpCurl when non-empty, instead of
                    // restoring orglib and orglocal.
                    if (innerlibreturnlocalway == 0) {//原位置
                        sql = "UPDATE holding SET state = 2 , curlib = '" + sLibCode + "'";
                        if (!tmpCurl.equals("")) {
                            sql = sql + (", curlocal = '" + tmpCurl + "'");
                        }
                        sql = sql + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 1) {//当前位置
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + sWorkSite + "'"
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 2) {//原分馆
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = orglocal "
                                + " WHERE barcode = '" + barcode + "'";
                    } else if (innerlibreturnlocalway == 3) {//虚拟地址
                        sql = "UPDATE holding SET state = 2 "
                                + " WHERE barcode = '" + barcode + "'";
                    } else {//4
                        String site = "";
                        if (map.containsKey(bookOrglocal)){
                            site = bookOrglocal;
                        } else {
                            site = sWorkSite;
                        }
                        sql = "UPDATE holding SET state = 2 ,  curlib = '" + sLibCode + "'"
                                + ", curlocal = '" + site + "' "
                                + " WHERE barcode = '" + barcode + "'";
                    }
                }

                // As in the return command, the SQL runs only with a non-empty barcode.
                if (barcode != null && !barcode.equals("")) {
                    System.out.println("book_Lost_sql=" + sql);
                    String ret = DbUtil.sqlDML(con, sql);
                    System.out.println("ret=" + ret);
                    if (ret.indexOf("-1") != -1) {
                        xmlString = "false";
                    } else {
                        LogForCirUtil.logCirSql(sql);
                        xmlString = "true";
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("updateBookDamageInfo_rollback")) {
                xmlString = "";
                // Undoes the damage update. state, curlib and curlocal all come from the caller,
                // and state passes checkNumber because it is spliced unquoted.
                String barcode = req.getParameter("barcode");
                barcode = StringUtil.changeForSafeSql(barcode);
                String curlib = req.getParameter("curlib");
                curlib = StringUtil.changeForSafeSql(curlib);
                String curlocal = req.getParameter("curlocal");
                curlocal = StringUtil.changeForSafeSql(curlocal);
                String state = req.getParameter("state");
                String sql = "";
                state = checkNumber(state);
                sql = "UPDATE holding SET state = " + state + ",curlib='" + curlib + "',curlocal='" + curlocal + "' "
                        + " WHERE barcode = '" + barcode + "'";
                if (barcode != null && !barcode.equals("")) {
                    System.out.println("book_Damage_sql_rollback=" + sql);
                    String ret = DbUtil.sqlDML(con, sql);
                    System.out.println("ret=" + ret);
                    if (ret.indexOf("-1") != -1) {
                        xmlString = "false";
                    } else {
                        LogForCirUtil.logCirSql(sql);
                        xmlString = "true";
                    }
                }
                xmlString = "<MESSAGE>" + xmlString + "</MESSAGE>";
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("getFinList")) {
                // Returns a reader's fee list built by circFinUtil.listFin with an empty usXML.
                // rdid is passed on as received.
                String rdid = req.getParameter("rdid");
                String usXML = "";
                circFinUtil cUtil = new circFinUtil();
                xmlString = cUtil.listFin(con, rdid, usXML);
                xmlUtils.showXMLPage(res, xmlString);
            } else if (cmdACT.equals("cancelColonyMoney")) {
                // Cancels cluster fees through circFinUtil.cancelFin. rows is a comma-separated
                // list, so "3,5" becomes {"3","5"}, and the parameter must be present because
                // split is called on it directly.
                String rdid = req.getParameter("rdid");
                String usXML = req.getParameter("usXML");
                String rows = req.getParameter("rows");
                String[] rowssp = rows.split(",");
                String money = req.getParameter("money");
                String paytype = req.getParameter("payType");
                String curfun = req.getParameter("curfun");
                int sign = 0;
                String localcentercode = req.getParameter("localcentercode");
                String rdclustercode = req.getParameter("rdclustercode");
                String usip = req.getParameter("ip");
                String libcode = req.getParameter("libcode");
                String usID = req.getParameter("usID");
                circFinUtil cUtil = new circFinUtil();
                UserSession us = this.getLoginUser(req);
                // usXML, the two cluster codes, the operator IP, library code and user id all come
                // from request parameters.
                xmlString = cUtil.cancelFin(con, rdid,
                        rowssp, money, usXML, rdclustercode, localcentercode, usip, libcode, usID);
                xmlUtils.showXMLPage(res, xmlString);
            }else if (cmdACT.equals("getClusterFinJson")) {
            	// Builds a JSON order of the reader's unpaid cir_fin rows (paysign 0): one entry
            	// per row with the fee type's describe text and its fee, plus the total and a
            	// serial number. It is sent through showXMLPage even though the body is JSON.
            	String rdid = req.getParameter("rdid");
            	rdid = StringUtil.changeForSafeSql(rdid);
            	String sql = "select (select ft.describe from fintype ft where ft.feetype=cf.feetype) describe,fee,SERIALNO from CIR_FIN cf where rdid='"+rdid+"' and paysign=0";
            	String rStr = DbUtil.sqlSELECT(con, sql);
            	String serialNo = "";
                String detailJson = "[";
            	if (!"".equals(rStr) && !"-1".equals(rStr)) {
                	 // Rows are separated by "[[" and columns by "]]". Example:
                	 // "Overdue]]1.5]]S1[[Lost]]20]]S1" gives
                	 // [{"good_name":"Overdue","good_price":1.5},{"good_name":"Lost","good_price":20}].
                	 String[] rowArr = rStr.split("\\[\\[");
                	 for(int i=0; i<rowArr.length; i++){
                		 String[] colArr = rowArr[i].split("\\]\\]");
                		 String describe = "";
                		 String fee = "";
                		 if(colArr.length > 0){
                			 describe = colArr[0].trim();
                		 }
                		 if(colArr.length > 1){
                			 fee = colArr[1].trim();
                		 }
                		 if(colArr.length > 2){
                			 // serialNo is overwritten by every row that has a third column, so
                			 // the last such row wins. A null SERIALNO is a trailing empty column
                			 // that split drops.
                			 serialNo = colArr[2].trim();
                		 }
                		 // fee goes in unquoted as a JSON number, while describe is wrapped in
                		 // quotes as it came from the query.
                		 String dataJson = "{\"good_name\":\""+describe+"\",\"good_price\":"+fee+"}";
                		 // The comma goes before every entry except the first, so the array never
                		 // has a trailing comma.
                		 if (i>0) {
                			 detailJson += ",";
                		 }
                		 detailJson += dataJson;
                	 }
                }
                detailJson +="]";
                // The total comes from a separate SUM query. An empty or "-1" result becomes 0, so
                // a reader with no unpaid rows and an empty SUM result gets
                // {"totalFee":0,"orderDetail":[],"serialNo":""}.
                rStr = DbUtil.sqlSELECT(con, "SELECT SUM(fee) AS money FROM cir_fin WHERE paysign = 0 AND rdid = '"+rdid+"'");
                if ("".equals(rStr.trim()) || "-1".equals(rStr)) {
                	rStr = "0";
                }
                String jsonStr = "{\"totalFee\":"+rStr+",\"orderDetail\":"+detailJson+",\"serialNo\":\""+serialNo+"\"}";
            	
            	xmlUtils.showXMLPage(res, jsonStr);
            } else if (cmdACT.equals("updateClusterCirFinSerialNo")) {
            	// Stamps the payment serial number on every unpaid cir_fin row of the reader.
            	// success is true only if at least one row changed.
            	String rdid = req.getParameter("rdid");
            	rdid = StringUtil.changeForSafeSql(rdid);
                String serialNo = req.getParameter("SerialNo");
                serialNo = StringUtil.changeForSafeSql(serialNo);
                System.out.println("读者分集群接收到的流水号：====>>>>>>"+serialNo);
                System.out.println("update cir_fin set serialno='"+serialNo+"' where paysign = 0 AND rdid = '"+rdid+"' ");
            	String numStr = DbUtil.sqlDML(con,"update cir_fin set serialno='"+serialNo+"' where paysign = 0 AND rdid = '"+rdid+"' ");
            	System.out.println("numStr:" + numStr);
            	boolean success = false;
            	// numStr must be an integer string: "3" gives true, "0" and "-1" give false, and
            	// non-numeric text throws NumberFormatException into the outer catch.
            	if (Integer.valueOf(numStr) == -1 || Integer.valueOf(numStr) == 0 ) {
            		success = false;
            	} else {
            		success  = true;
            	}
            	// The flag is sent as a quoted string, "true" or "false", not as a JSON boolean.
            	String jsonStr = "{\"success\":\""+success+"\"}";
            	xmlUtils.showXMLPage(res, jsonStr);
            }
            
        } catch (Exception e) {
            // Any exception from a branch, including checkNumber's IllegalArgumentException, ends
            // here and is answered with an error page carrying the exception text.
            xmlUtils.errorHTML(res, "数据库操作失败，原因: " + e.toString());
            e.printStackTrace();
        } finally {
            try {
                // Closing runs on every path, the error path included. A failure while closing
                // only clears the local reference.
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e) {
                con = null;
            }
        }
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share one dispatcher, so a caller can send any command with either method.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
    
     /**
      * Maps null to "" so getLoginUser can compare with equals. Any non-null input, whitespace
      * included, comes back unchanged.
      */
     private String trimNull(String in) {
        if (in == null) {
            return "";
        } else {
            return in;
        }
    }
    
    /**
     * Builds an operator session from the cluster_* parameters. Login id, IP and library code are
     * required, and any empty one yields null; the work site may be empty.
     */
    private UserSession getLoginUser(HttpServletRequest req) {
        UserSession us = new UserSession();
        String loginid = this.trimNull(req.getParameter("cluster_loginid"));
        String ipaddress = this.trimNull(req.getParameter("cluster_ip"));
        String libcode = this.trimNull(req.getParameter("cluster_libcode"));
        String worksite = this.trimNull(req.getParameter("cluster_worksite"));
        if (loginid.equals("") || ipaddress.equals("") || libcode.equals("")){
            return null;
        }
        us.setLoginID(loginid);
        us.setIP(ipaddress);
        us.setLibcode(libcode);
        us.setWorkSite(worksite);
        return us;
    }
    
    /**
     * Maps a card number to a reader id through reader_cardInfo. The result is trimmed. An
     * exception is only printed and leaves "", so callers treat both "" and "-1" as not found.
     */
    private String getICCardRdid(Connection con, String cardid) {
        String rdid = "";
        // rownum=1 keeps a single row when the card number appears more than once.
        String sql = "select rdid from reader_cardInfo where cardid='" + cardid+"' and rownum=1";
        try {
            rdid = DbUtil.sqlSELECT(con, sql);
            if (rdid != null) {
                rdid = rdid.trim();
            }
        } catch (Exception e) {
            System.out.println("ClusterLoanClient.getICCardRdid(),sql:" + sql);
        }
        return rdid;
    }

    /**
     * Two queries: a count decides whether the reader exists, then the stored password is trimmed
     * and compared with rdpasswd by exact, case-sensitive equals. Example: stored "abc " with
     * input "abc" gives 1, and input "ABC" gives 2.
     */
    private int isPasswdRight(Connection con, String rdid, String rdpasswd) {
        String rdidPasswdStr = "";
        int sign = 0;// 0-读者不存在 -1-出错 1-密码正确 2-密码错误
        String sql = "select count(*) from reader where rdid='" + rdid + "'";
        try {
            String ret = DbUtil.sqlSELECT(con, sql);//  return 0--- 读者不存在
            // The count query's text decides the branch: "0" means no reader, "-1" a failed query,
            // and any other count goes on to the password comparison.
            if (ret.equals("0")) {
                sign = 0; //无记录的情况下
            } else if (ret.equals("-1")) {
                sign = -1; //查询出错
            } else {
                sql = "select rdpasswd from reader where rdid='" + rdid + "'";
                rdidPasswdStr = DbUtil.sqlSELECT(con, sql);
                if (rdidPasswdStr != null) {
                    rdidPasswdStr = rdidPasswdStr.trim();
                }

                // A null password from the second query makes this equals throw. The catch then
                // returns the sign still at 0, reported as reader not found.
                if (rdidPasswdStr.equals(rdpasswd)) {
                    sign = 1;
                } else {
                    sign = 2;
                }
            }

        } catch (Exception e) {
            System.out.println("ClusterLoanClient.isPasswdRight()");
        }
        return sign;
    }

    /**
     * Resolves a certificate number to one reader id. The result is trimmed, and an exception is
     * only printed and leaves "", which the callers replace with the original input.
     */
    private String getRdidForCertify(Connection con, String rdcertify) {
        String rdid = "";
        //按证件号查询对应的读者证号（有多个读者的情况下，取RDCFSTATE最小的读者证号）
        String sql = "select rdid from (select rdid ,rownum as rn from (select rdid,RDCFSTATE from reader where RDCERTIFY='" + rdcertify + "' order by RDCFSTATE asc)) where rn=1";
        try {
            // The ordering sits in the innermost query because rownum is assigned before ORDER BY
            // at the same level. Numbering the already ordered rows one level out and keeping rn=1
            // returns the first row of that order.
            rdid = DbUtil.sqlSELECT(con, sql);
            if (rdid != null) {
                rdid = rdid.trim();
            }
        } catch (Exception e) {
            System.out.println("ClusterLoanClient.getICCardRdid(),sql:" + sql);
        }
        return rdid;
    }

    /**
     * True only when the lookup returns a non-blank value other than "-1". Null, blank, "-1" or
     * any exception all mean the reader does not exist.
     */
    private boolean isReaderExist(Connection con, String trdid) {
        boolean flag = true;
        String rdid = "";
        String sql = "select rdid from reader where rdid='" + trdid + "'";
        try {
            rdid = DbUtil.sqlSELECT(con, sql);
            if (rdid == null || rdid.equals("-1") || rdid.trim().equals("")) {
                flag = false;
            }
        } catch (Exception e) {
            flag = false;
            System.out.println("ClusterLoanClient.isReaderExist(),sql:" + sql);
        }
        return flag;
    }
    
    /**
     * Turns a ";"-separated list into a map whose keys equal their values, used only for
     * containsKey. "L1;L2" gives {L1=L1, L2=L2} and "" gives an empty map. A duplicate such as
     * "L1;L1" collapses to one key, and trailing separators add no key because split drops
     * trailing empty strings.
     */
    private Map<String, Object> returnInHoldByOrglocalListMap(String ihbol){
        Map<String, Object> map = new HashMap<String, Object>();
        if (! "".equals(ihbol)){
            String[] arr = ihbol.split(";");
            for (String local : arr) {
                map.put(local, local);
            }
            return map;
        } else {
            return map;
        }
    }

    /**
     * Guards values that go into SQL without quotes. The pattern allows an optional minus, digits
     * and an optional fraction: "12", "-3.5" and "7." pass, while "1e3", " 5" and "1,000" throw
     * IllegalArgumentException. null and "" come back unchanged, and so do "-" and ".".
     */
    private String checkNumber(String in) {
        if (in != null && !in.matches("-?\\d*(\\.\\d*)?")) {
            throw new IllegalArgumentException("not a number");
        }
        return in;
    }
    

}
