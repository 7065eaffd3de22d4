/*
 * Runs a logged-in reader's in-site mail: it checks the session reader, makes sure the four system
 * folders exist, and settles on a current folder. It then branches on cmdACT to list, filter,
 * view, edit, send, move or delete messages, or to add, rename, delete or empty folders. Read
 * actions build SQL (often several statements joined with "]]"), get XML from DbUtil, merge in
 * header XML from WebHeaderCache and render through xmlUtils. Write actions answer with a short
 * text page. Each request uses one connection from cp, which is closed in finally; cp and
 * headerColumnsXML are set once in init and then only read.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.WebHeaderCache;
import com.selledor.utils.WebSession;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/*读者站内邮件：由cmdACT选择操作（邮件列表、按读取状态显示、查看、编辑、发送、移动、删除，以及邮件文件夹的管理、修改、删除和清空）*/
public class WebEMail extends HttpServlet
{
    /**
     * Set once in init. Every request borrows its own connection through getConnection and closes
     * it before returning.
     */
    DbConnectionCache cp; //缓存中所养的数据库连接
    /**
     * Header template XML read from headerconfig.xml in init. It is passed to every header build,
     * so it stays empty only until init has run.
     */
    private String headerColumnsXML = "";

    //转义拼入SQL字符串的值：单引号加倍，并拆开批处理分隔符"]]"
    private static String sqlText(String value)
    {
        // A null input stays null. If a caller concatenates it, Java writes the four letters null
        // into the SQL text.
        if (value == null)
            return null;
        // Quotes are doubled before "]]" is split, e.g. "it's]]x" becomes "it''s] ]x". This keeps
        // user text from closing a literal or being read as a statement break in the joined SQL
        // strings built below.
        return value.replace("'", "''").replace("]]", "] ]");
    }

    //ID列表只保留数字和逗号
    private static String idList(String value)
    {
        if (value == null)
            return null;
        // Removes everything except digits and commas, e.g. "12, 15;x" becomes "12,15". Input with
        // no digits becomes the empty string.
        return value.replaceAll("[^0-9,]", "");
    }

    /**
     * Runs once before any request. It loads the shared connection cache and the header template
     * that processRequest later reads on every call.
     */
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        // The header config is looked up on disk under the web application's /WEB-INF/classes
        // directory.
        String configFilePath = config.getServletContext().getRealPath("/WEB-INF/classes");
        try
        {
            //得到缓存中所养的数据库连接
            cp = DbConnectionCache.getInstance();
            //得到缓存中所缓存的头信息模板
            String filePath = configFilePath + File.separator
                    + "headerconfig.xml";
            headerColumnsXML = WebHeaderCache.getHeaderConfigXML(filePath);
        }
        catch (Exception ex)
        {
            // Only the exception's text is passed on, not the exception as a cause. A failure here
            // keeps the servlet from being put into service.
            throw new ServletException(ex.toString());
        }
    }

    /**
     * Nothing to release here, because each request closes its own connection.
     */
    public void destroy()
    {

    }

    /**
     * Shared entry for GET and POST. The order is: headers and paging, session check,
     * default-folder setup, folderID resolution, then one cmdACT branch. Every early return still
     * passes through the finally block, which closes the connection.
     */
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        // Must run before the first getParameter call, or the container may already have decoded
        // the parameters with another charset.
        request.setCharacterEncoding("UTF-8");
        // These three headers stop browsers and proxies from showing a cached mailbox page after
        // mail changes.
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
        String xmlString = "";
        String retString = "";
        String libraryName = "";
        String sessionRowsetXML = "";
        String sessionXML = "";
        String cmdACT = request.getParameter("cmdACT");
        String sql = "";
        String mod = request.getParameter("mod");
        String xsl = request.getParameter("xsl");
        String columnID = request.getParameter("columnID");
        // A missing or empty columnID falls back to "3". It is used only to build the header XML.
        if (columnID == null || columnID.length() == 0)
        {
            columnID = "3";
        }
        // Defaults for paging in listMAIL and dispMod. A missing or non-numeric rows or pageNo,
        // e.g. rows=abc, leaves 20 and 0 in place.
        int pagerows = 20;
        int page = 0;
        //初始化
        try
        {
            pagerows = Integer.parseInt(request.getParameter("rows"));
        }
        catch (Exception ex)
        {
        }
        try
        {
            page = Integer.parseInt(request.getParameter("pageNo"));
        }
        catch (Exception ex)
        {
        }
        /*从session中取得当前读者*/
        HttpSession session = request.getSession(true);
        // The reader object stored under "rd" at login. getSession(true) creates a session for
        // anonymous visitors, so us is null for them, not the session.
        WebSession us = (WebSession) session.getAttribute("rd");
        String rdID = "";
        // Stays 0 until it is parsed from the request or looked up as the reader's inbox.
        int folderID = 0;
        //得到数据库连接
        Connection con = null;
        try
        {
            // The only connection for this request. It is closed on the normal path at the end of
            // the try block, and by finally otherwise.
            con = cp.getConnection();
            libraryName = WebHeaderCache.getLibraryName(con);
            //得到XML格式的带有行集的用户信息
            sessionRowsetXML = WebHeaderCache
                    .getHeaderXmlWithRowset(us == null ? ""
                            : us.getSessionXML(), headerColumnsXML,
                            columnID, libraryName, us == null ? "NO"
                                    : "YES");
            //得到XML格式的用户信息
            sessionXML = WebHeaderCache.getHeaderXml(us == null ? "" : us
                    .getSessionXML(), headerColumnsXML, columnID,
                    libraryName, us == null ? "NO" : "YES");
            // Without a session reader, a login prompt is shown and the request ends before any
            // mail table is touched.
            if (us == null)
            {
                String message = "请先登录。";
                sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
                xmlUtils.showXSLPage(response, sessionXML, "message.xsl");
                return;
            }
            /*验证身份*/
            rdID = us.getRdId();
            // A session object with no reader ID is treated the same as no login.
            if (rdID == null)
            {
                String message = "请先登录。";
                sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
                xmlUtils.showXSLPage(response, sessionXML, "message.xsl");
                return;
            }
            //生成该用户的默认目录
            try
            {
                // Sets up a reader on first use. If the reader owns no folder, or the count comes
                // back empty, the four system folders are created.
                sql = "select count(*) from message_folder where memberID = '"
                        + rdID + "'";
                retString = DbUtil.sqlSELECT(con, sql);
                if (retString.equals("0") || retString.length() == 0)
                {
                    // Inbox, drafts, sent and deleted get folderOrder 1 to 4. Later checks depend
                    // on these numbers: folderOrder<=4 selects the sidebar folders, orders below 6
                    // cannot be renamed or deleted, and orders below 4 cannot be emptied.
                    String insertSql = "insert into message_folder(id,folderName,memberID,folderOrder) values(message_folder_seq.nextval,'收件箱','"
                            + rdID
                            + "',1)"
                            + " ]] insert into message_folder(id,folderName,memberID,folderOrder) values(message_folder_seq.nextval,'草稿箱','"
                            + rdID
                            + "',2)"
                            + " ]] insert into message_folder(id,folderName,memberID,folderOrder) values(message_folder_seq.nextval,'发件箱','"
                            + rdID
                            + "',3)"
                            + " ]] insert into message_folder(id,folderName,memberID,folderOrder) values(message_folder_seq.nextval,'已删除','"
                            + rdID + "',4)";
                    // The four inserts are joined with "]]" and sent as one batchDML call. Any
                    // error here is swallowed and the request goes on.
                    DbUtil.doDML(con, insertSql, "batchDML");
                }
            }
            catch (Exception ex0)
            {
            }
            //当folderID不能确定时，使用收件箱
            try
            {
                // A numeric folderID parameter is used as given. If it is missing or not a number,
                // the reader's inbox id is looked up instead.
                folderID = Integer.parseInt(request.getParameter("folderID"));
            }
            catch (Exception ex)
            {
                sql = "SELECT id FROM message_folder WHERE folderName='收件箱' and memberID='"
                        + rdID + "'";
                try
                {
                    // If the lookup fails, or returns nothing numeric (for example when no inbox
                    // exists), an error page is shown and the request stops.
                    retString = DbUtil.sqlSELECT(con, sql);
                }
                catch (Exception getIDE)
                {
                    xmlUtils.errorHTML(response, "执行数据库出错!");
                    return;
                }
                try
                {
                    folderID = Integer.parseInt(retString);
                }
                catch (Exception switchIntE)
                {
                    xmlUtils.errorHTML(response, "不能读取邮件,请重试!");
                    return;
                }
            }
            // With no cmdACT the mailbox listing is shown. This also replaces any mod and xsl sent
            // with the request.
            if (cmdACT == null || cmdACT.equals(""))
            {
                cmdACT = "listMAIL";
                mod = "batchXSL";
                xsl = "listMAIL.xsl";
            }
            // The folder name is read first, limited to the reader's own folders, so it can be put
            // into each mail row as a constant FOLDERNAME column.
            if (cmdACT.equals("listMAIL"))
            {
                //生成xmlString
                //零,得到目录名
                sql = "select folderName from message_folder where id="
                        + folderID + " and memberID='" + rdID + "'";
                retString = DbUtil.sqlSELECT(con, sql);
                //一，得到邮件表
                sql = "select publicMessage,messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,messageIP,messageBody,TO_CHAR(messageCreationDate,'yyyy-mm-dd hh24:mi:ss') as MESSAGECREATIONDATE,'"
                        + sqlText(retString)
                        + "' as FOLDERNAME,"
                        + "'"
                        + rdID
                        + "' as RDID from forum_message"
                        + " where (folderID="
                        + folderID
                        + " and folderID in (select id from message_folder where memberID='" + rdID + "')"
                        + " and publicMessage=0) or publicMessage=1 "
                        + "order by publicMessage DESC,messageReadStatus,messageCreationDate DESC";
                // xmlAdmin applies paging with pagerows rows on page number page.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, pagerows, page);
                //把邮件表包进ROWSET1
                xmlString = xmlString
                        .replaceAll("\\<ROWSET\\>", "<ROWSET><ROWSET1>")
                        .replaceAll("\\<\\/ROWSET\\>", "</ROWSET1></ROWSET>")
                        .replaceAll("cnt", "num");
                // If xmlAdmin answers with the string "0", the same query runs again through doSEL
                // in oneXSL mode.
                if (xmlString.equals("0"))
                    xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);
                //二，得到目录表(默认为收件箱);同时得到邮件总数与新邮件数
                sql = "select "
                        + folderID
                        + " as FOLDERID,id,folderName,memberID,folderOrder,"
                        //邮件总数与未读邮件数
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0) as ALLMESSAGE,"
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and b.messageReadStatus=0 and b.publicMessage=0) as NEWMESSAGE,"
                        //先得到年月日，再得到时分秒
                        + "TO_CHAR(folderCreationDate,'yyyy-mm-dd hh24:mi:ss') as FOLDERCREATIONDATE,"
                        + "TO_CHAR(folderModifiedDate,'yyyy-mm-dd hh24:mi:ss') as FOLDERMODIFIEDDATE "
                        + "from message_folder a where memberID='"
                        + rdID
                        + "' and folderOrder<=4 order by folderOrder,folderModifiedDate";
                // A null result becomes "" so the string replacements below cannot throw.
                retString = DbUtil.xmlQuery(con, sql);
                if (retString == null)
                    retString = "";
                // Removes the XML declaration so the fragment can be merged. All opening ROWSET
                // tags are renamed, but only the first closing tag.
                retString = retString.replaceAll("\\<\\?xml version = \\'1.0\\'\\?\\>",
                        "").replaceAll("<ROWSET>", "<ROWSET2>").replaceFirst(
                        "</ROWSET>", "</ROWSET2>");
                xmlString = xmlUtils.xmlMerg(xmlString, retString);
                //第一步产生表格的数据
                if (xmlString.equals("0"))
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                //第二步加上头头信息
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                // Sends the merged XML. Whether it is styled depends on the template named inside
                // it, which comes from xsl.
                xmlUtils.showXMLPage(response, xmlString);
            }
            else if (cmdACT.equals("dispMod"))
            {
                //para为读取状态：0未读，1已读，2全部；广播消息(publicMessage=1)总是显示
                int mode = 0;
                try
                {
                    // A missing or non-numeric para gives 0, so only unread private mail is
                    // listed.
                    mode = Integer.parseInt(request.getParameter("para"));
                }
                catch (Exception ex)
                {
                    mode = 0;
                }
                //生成xmlString
                //零,得到目录名
                sql = "select folderName from message_folder where id="
                        + folderID + " and memberID='" + rdID + "'";
                retString = DbUtil.sqlSELECT(con, sql);
                //一，得到邮件表
                sql = "select publicMessage,messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,messageIP,messageBody,TO_CHAR(messageCreationDate,'yyyy-mm-dd hh24:mi:ss') as MESSAGECREATIONDATE,'"
                        + sqlText(retString)
                        + "' as folderName,"
                        + "'"
                        + rdID
                        + "' as RDID from forum_message "
                        + "where (folderID="
                        + folderID + " and folderID in (select id from message_folder where memberID='" + rdID + "')"
                        + " and publicMessage=0)";
                //readstatus 0==未读，readstatus 1==已读
                if (mode == 2)
                {
                    // Mode 2 adds no status filter: every private message in the folder, plus
                    // broadcasts.
                    sql += "  or publicMessage=1 order by publicMessage DESC,messageReadStatus,messageCreationDate DESC";
                }
                else
                {
                    // Example for mode 1: "(...publicMessage=0) and messageReadStatus=1 or
                    // publicMessage=1". AND binds tighter than OR, so broadcasts are always listed
                    // whatever their status. Any other number, e.g. 5, is compared to the status
                    // as it is.
                    sql += " and messageReadStatus=" + mode
                            + " or publicMessage=1 order by publicMessage DESC,messageReadStatus,messageCreationDate DESC";
                }
                // Paging, wrapping into ROWSET1/ROWSET2 and the header merge work exactly as in
                // listMAIL.
                xmlString = DbUtil.xmlAdmin(con, sql, xsl, pagerows, page);
                //把邮件表包进ROWSET1
                xmlString = xmlString
                        .replaceAll("\\<ROWSET\\>", "<ROWSET><ROWSET1>")
                        .replaceAll("\\<\\/ROWSET\\>", "</ROWSET1></ROWSET>")
                        .replaceAll("cnt", "num");
                if (xmlString.equals("0"))
                    xmlString = DbUtil.doSEL(con, sql, "oneXSL", xsl);
                //二，得到目录表(默认为收件箱);同时得到邮件总数与新邮件数
                sql = "select "
                        + folderID
                        + " as FOLDERID,id,folderName,memberID,folderOrder,"
                        //邮件总数与未读邮件数
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0) as ALLMESSAGE,"
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0 and b.messageReadStatus=0) as NEWMESSAGE,"
                        //先得到年月日，再得到时分秒
                        + "TO_CHAR(folderCreationDate,'yyyy-mm-dd hh24:mi:ss') as FOLDERCREATIONDATE,"
                        + "TO_CHAR(folderModifiedDate,'yyyy-mm-dd hh24:mi:ss') as FOLDERMODIFIEDDATE "
                        + "from message_folder a where memberID='"
                        + rdID
                        + "' and folderOrder<=4 order by folderOrder,folderModifiedDate";
                retString = DbUtil.xmlQuery(con, sql);
                if (retString == null)
                    retString = "";
                retString = retString.replaceAll("\\<\\?xml version = \\'1.0\\'\\?\\>",
                        "").replaceAll("<ROWSET>", "<ROWSET2>").replaceFirst(
                        "</ROWSET>", "</ROWSET2>");
                xmlString = xmlUtils.xmlMerg(xmlString, retString);
                //第一步产生表格的数据
                if (xmlString.equals("0"))
                    xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                //第二步加上头头信息
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(response, xmlString);
            }
            else if (cmdACT.equals("viewMAIL"))
            {
                // Unlike editMAIL, this needs a numeric para; otherwise an error page is shown.
                int messageID = 0;
                try
                {
                    messageID = Integer.parseInt(request.getParameter("para"));
                }
                catch (Exception getMessageE)
                {
                    xmlUtils.errorHTML(response, "读取邮件错误，请重试！");
                    return;
                }
                //把邮件标记成已读
                sql = "update forum_message set messageReadStatus=1 where messageID="
                        + messageID + " and publicMessage=0"
                        + " and folderID in (select id from message_folder where memberID='" + rdID + "')";
                retString = DbUtil.sqlDML(con, sql);
                // matches("-1") needs the whole string to be -1, which is how sqlDML reports
                // failure here. Zero updated rows is not treated as an error.
                if (retString.matches("-1"))
                {
                    xmlUtils.errorHTML(response, "重置邮件状态错误！");
                    return;
                }
                //一，得到邮件表
                sql = "select publicMessage,messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,MessageIP,messageBody,TO_CHAR(messageCreationDate,'yyyy-mm-dd hh24:mi:ss') as MESSAGECREATIONDATE from forum_message where messageID="
                        + messageID + " and (publicMessage<>0 or folderID in (select id from message_folder where memberID='" + rdID + "'))";
                //二，得到目录表(默认为收件箱);同时得到邮件总数与新邮件数
                sql += "]]select "
                        + folderID
                        + " as FOLDERID,id,folderName,memberID,folderOrder,"
                        //邮件总数与未读邮件数
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0) as ALLMESSAGE,"
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0 and b.messageReadStatus=0) as NEWMESSAGE,"
                        //先得到年月日，再得到时分秒
                        + "TO_CHAR(folderCreationDate,'yyyy-mm-dd hh:mi:ss') as FOLDERCREATIONDATE,"
                        + "TO_CHAR(folderModifiedDate,'yyyy-mm-dd hh:mi:ss') as FOLDERMODIFIEDDATE "
                        + "from message_folder a where memberID='"
                        + rdID
                        + "' and folderOrder<=4 order by folderOrder,folderModifiedDate";
                //第一步产生表格的数据
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                //第二步加上头头信息
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(response, xmlString);
            }
            else if (cmdACT.equals("editMAIL"))
            {
                //para 代表messageID；有readerID时改用newMAIL.xsl
                int messageID = 0;
                try
                {
                    messageID = Integer.parseInt(request.getParameter("para"));
                }
                catch (Exception ex0)
                {
                }
                String readerID = request.getParameter("readerID");
                try
                {
                    // A non-empty readerID switches to the compose template newMAIL.xsl in
                    // batchXSL mode. Without one, readerID becomes "" so the READERID column is
                    // still present.
                    if (readerID != null && !readerID.equals(""))
                    {
                        mod = "batchXSL";
                        xsl = "newMAIL.xsl";
                    }
                    else
                    {
                        readerID = "";
                    }
                }
                catch (Exception newMAILE)
                {
                    readerID = "0";
                }
                //一，得到目录表(默认为收件箱);同时得到邮件总数与新邮件数
                sql = "select '"
                        + sqlText(readerID)
                        + "' as READERID,"
                        + folderID
                        + " as FOLDERID,id,folderName,memberID,folderOrder,"
                        //邮件总数与未读邮件数
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0 ) as ALLMESSAGE,"
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and b.publicMessage=0 and b.messageReadStatus=0) as NEWMESSAGE,"
                        //先得到年月日，再得到时分秒
                        + "TO_CHAR(folderCreationDate,'yyyy-mm-dd hh24:mi:ss') as FOLDERCREATIONDATE,"
                        + "TO_CHAR(folderModifiedDate,'yyyy-mm-dd hh24:mi:ss') as FOLDERMODIFIEDDATE "
                        + "from message_folder a where memberID='"
                        + rdID
                        + "' and folderOrder<=4 order by folderOrder,folderModifiedDate]]";
                //二，得到邮件表
                sql += "select messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,messageIP,messageBody,TO_CHAR(messageCreationDate,'yyyy-mm-dd hh24:mi:ss') as MESSAGECREATIONDATE from forum_message where folderID="
                        + folderID + " and messageID=" + messageID
                        + " and folderID in (select id from message_folder where memberID='" + rdID + "')";
                //第一步产生表格的数据
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                //第二步加上头头信息
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(response, xmlString);
            }
            else if (cmdACT.equals("newMAIL"))
            {
                //发送或保存新邮件;收件人以逗号或分号分隔，取引号前的部分作为收件人ID
                String sendmailmod = request.getParameter("sendmode");
                String saveSendBox = request.getParameter("savetosendbox");
                String messageSenderID = rdID;//发件地址;session中的ID
                String messageToList = request.getParameter("messageToList");//收件人列表
                if (messageToList == null)
                    messageToList = "";
                String messageTopic = sqlText(request.getParameter("messageTopic"));//邮件标题
                String messageBody = sqlText(request.getParameter("messageBody"));//邮件内容
                // ';' becomes ',' and the full-width quote becomes '"' before splitting. Example:
                // r1"x";r2 gives the pieces r1"x" and r2, and the IDs r1 and r2. IDs are not
                // trimmed. An empty list still yields one element, the empty string.
                String[] reces = messageToList.replace(';', ',').replace('“', '"')
                        .split(",");
                String folderName = request.getParameter("folderName");
                String dirFolder = "收件箱";
                String messageflag = "发送";
                //发送模式，选择保存或发送
                if (sendmailmod != null && !sendmailmod.equals("发送")
                        && (folderName == null || folderName.equals("")))
                {
                    dirFolder = "草稿箱";
                    messageflag = "保存";
                }
                // The sender's copy goes to the sender's own 发件箱 and is always written first. A
                // "]]" follows it only when recipient inserts will come after it.
                if (saveSendBox != null
                        && saveSendBox.equals("savetosendbox"))
                {
                    sql = "insert into forum_message(messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,messageIP,messageBody)"
                            + "values(forum_message_seq.nextval,(select id from message_folder where folderName='发件箱' and  memberID='"
                            + rdID
                            + "'),'"
                            + messageSenderID
                            + "',(select rdName "
                            + "from reader where rdID='"
                            + rdID
                            + "'),'"
                            + sqlText(messageToList)
                            + "','"
                            + messageTopic
                            + "',"
                            + "0,'"
                            + request.getRemoteAddr()
                            + "','"
                            + messageBody + "')";
                    if (reces.length > 0)
                        sql += "]]";
                }
                else
                {
                    sql = "";
                }
                // Each recipient gets a quota check, then one insert appended to the batch. Both
                // the delivery and the draft rows are filed under the recipient's memberID.
                for (int i = 0; i < reces.length; i++)
                {
                    if (reces[i] == null)
                        reces[i] = "";
                    String[] rece = reces[i].split("\"");
                    rece[0] = sqlText(rece[0]);
                    String sql1 = "";
                    // Counts the messages already in the recipient's target folder. A count that
                    // is not numeric is taken as 0, so no cleanup runs.
                    sql1 = "select count(messageID) from forum_message where folderID=(select id from message_folder where folderName='"
                            + dirFolder
                            + "' and "
                            + "memberID='"
                            + rece[0] + "')";
                    retString = DbUtil.sqlSELECT(con, sql1);
                    int temp = 0;
                    try
                    {
                        temp = Integer.parseInt(retString);
                    }
                    catch (Exception ex0)
                    {
                    }
                    // At 100 or more, the recipient's read messages created within the last 7 days
                    // are moved to 已删除. This runs at once as its own oneDML statement, so it stays
                    // in effect even if the send below fails.
                    if (temp >= 100)
                    {
                        //将7天内创建的已读邮件移入已删除
                        sql1 = "update forum_message set folderID=(select id from message_folder where folderName='已删除' and memberID='"
                                + rece[0]
                                + "') "
                                + "where folderID="
                                + "(select id from message_folder where folderName='"
                                + dirFolder
                                + "' and "
                                + "memberID='"
                                + rece[0]
                                + "') and messageCreationDate>=(sysdate-7) and "
                                + "messageReadStatus=1";
                        retString = DbUtil.doDML(con, sql1, "oneDML");
                        sql1 = "select count(messageID) from forum_message where folderID=(select id from message_folder where folderName='已删除' and memberID='"
                                + rece[0] + "')";
                        retString = DbUtil.sqlSELECT(con, sql1);
                        int temp1 = 0;
                        try
                        {
                            temp1 = Integer.parseInt(retString);
                        }
                        catch (Exception ex0)
                        {
                        }
                        // If 已删除 then holds 100 or more messages, its read messages from the last
                        // 7 days are deleted. Older and unread messages are kept in both steps.
                        if (temp1 >= 100)
                        {
                            //将已删除中7天内创建的已读邮件彻底删除
                            sql1 = "delete from forum_message where folderID=(select id from message_folder where folderName='已删除' and memberID='"
                                    + rece[0]
                                    + "') and messageCreationDate>=(sysdate-7) and "
                                    + "messageReadStatus=1";
                            retString = DbUtil.doDML(con, sql1, "oneDML");
                        }
                    }
                    // The sender name comes from the reader table, and the client address is
                    // stored as messageIP. The full list text is stored unchanged on every copy,
                    // and publicMessage is set to 0.
                    sql += "insert into forum_message(messageID,folderID,messageSenderID,messageSenderName,messageToList,messageTopic,messageReadStatus,messageIP,messageBody,publicMessage)"
                            + "values(forum_message_seq.nextval,(select id from message_folder where folderName='"
                            + dirFolder
                            + "' and  "
                            + "memberID='"
                            + rece[0]
                            + "'),'"
                            + messageSenderID
                            + "',(select rdName "
                            + "from reader where rdID='"
                            + rdID
                            + "'),'"
                            + sqlText(messageToList)
                            + "','"
                            + messageTopic
                            + "',"
                            + "0,'"
                            + request.getRemoteAddr()
                            + "','"
                            + messageBody
                            + "',0)";
                    // The separator goes only between statements, never after the last one, so the
                    // joined string never ends in "]]".
                    if (i + 1 < reces.length)
                        sql += "]]";
                }
                //至此结束了sql
                if (sql.indexOf("]]") == -1)
                    mod = "oneDML";
                // The whole batch runs here. "-1" means failure; any other result is reported as
                // success.
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1"))
                {
                    xmlUtils.errorHTML(response, messageflag + "邮件失败");
                }
                else
                {
                    xmlUtils.errorHTML(response, messageflag + "邮件成功");
                }
            }
            else if (cmdACT.equals("updMAIL"))
            {
                //处理邮件;移动信,para为"目录名|||邮件ID列表"
                String paraReq = request.getParameter("para");
                String[] para = paraReq.split("\\|\\|\\|");
                // Only messages already in the reader's folders are moved. If no folder has the
                // given name, the subquery supplies no id.
                sql = "update forum_message set folderID=(select id from message_folder where memberID='"
                        + rdID
                        + "' and folderName='"
                        + sqlText(para[0])
                        + "') "
                        + "where messageID in ("
                        + idList(para[1]) + ")"
                        + " and folderID in (select id from message_folder where memberID='" + rdID + "')";
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1"))
                {
                    xmlUtils.errorHTML(response, "移动邮件失败");
                }
                else
                {
                    xmlUtils.errorHTML(response, "移动邮件成功");
                }
            }
            else if (cmdACT.equals("delMAIL"))
            {
                //删除邮件
                String messageID = request.getParameter("para");
                // The ID list passes through idList. Only messages in the reader's own folders can
                // be deleted.
                sql = "delete from forum_message where messageID in ("
                        + idList(messageID) + ")"
                        + " and folderID in (select id from message_folder where memberID='" + rdID + "')";
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1"))
                {
                    xmlUtils.errorHTML(response, "删除邮件失败");
                }
                else
                {
                    xmlUtils.errorHTML(response, "删除邮件成功");
                }
            }
            else if (cmdACT.equals("manaFOLDER"))
            {
                // The first select lists all of the reader's folders, custom ones included, with
                // unread and total private counts, for the management table. The second is the
                // usual system-folder sidebar. Both go to one doSEL call.
                sql = "select folder.id,folder.folderName,folder.folderOrder,(select count(*) from forum_message where messageReadStatus=0 and folderID=folder.id and publicMessage=0) as unread,(select count(*) from forum_message where folderID=folder.id and publicMessage=0)as allmail from message_folder folder where memberID='"
                        + rdID + "' order by folder.folderOrder";
                sql += "]]select id,folderName,memberID,folderOrder,"
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and publicMessage=0) as ALLMESSAGE,"
                        + "(select count(messageID) from forum_message b where a.id=b.folderID and publicMessage=0 and b.messageReadStatus=0) as NEWMESSAGE,"
                        + "TO_CHAR(folderCreationDate,'yyyy-mm-dd hh24:mi:ss') as FOLDERCREATIONDATE,"
                        + "TO_CHAR(folderModifiedDate,'yyyy-mm-dd hh24:mi:ss') as FOLDERMODIFIEDDATE from message_folder a where memberID='"
                        + rdID
                        + "' and folderOrder<=4 order by folderOrder,folderModifiedDate";
                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                xmlUtils.showXMLPage(response, xmlString);
            }
            else if (cmdACT.equals("changeFolder"))
            {
                // An id that is missing or not numeric stays 0, which means a new folder is
                // created.
                int id = 0;
                try
                {
                    id = Integer.parseInt(request.getParameter("id"));
                }
                catch (Exception ex0)
                {
                }
                String folderName = sqlText(request.getParameter("folderName"));
                int folderOrder = 0;
                try
                {
                    folderOrder = Integer.parseInt(request
                            .getParameter("folderOrder"));
                }
                catch (Exception changeFolderE)
                {
                    xmlUtils.errorHTML(response, "你输入的序号不是数字！");
                    return;
                }
                // Orders 1 to 5 are kept for the system, so the smallest allowed is 6: 5 is
                // refused and 6 is accepted.
                if (folderOrder < 6)
                {
                    xmlUtils.errorHTML(response, "用户自定义目录序号必须在5以上！");
                    return;
                }
                if (id == 0)
                {
                    //新增邮件目录
                    sql = "select count(id) from message_folder where (folderName='"
                            + folderName
                            + "' or folderOrder="
                            + folderOrder
                            + ") and memberID='" + rdID + "'";
                    retString = DbUtil.sqlSELECT(con, sql);
                    if (Integer.parseInt(retString) != 0)
                    {
                        xmlUtils.errorHTML(response, "目录名或目录序号不能重复,请改正！");
                        return;
                    }
                    sql = "INSERT INTO message_folder(id,folderName,memberID,folderOrder) VALUES(message_folder_seq.nextval,'"
                            + folderName
                            + "','"
                            + rdID
                            + "',"
                            + folderOrder + ")";
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1"))
                    {
                        xmlUtils.errorHTML(response, "新增邮件目录操作失败");
                    }
                    else
                    {
                        xmlUtils.errorHTML(response, "新增邮件目录操作成功");
                    }
                }
                else
                {
                    // One guarded UPDATE: the folder must belong to the reader, must have order 6
                    // or more (system folders cannot be renamed), and no other folder of the
                    // reader may share the new name or order. The result is the number of updated
                    // rows.
                    sql = "UPDATE message_folder SET folderName='"
                            + folderName
                            + "',folderOrder="
                            + folderOrder
                            + " WHERE id="
                            + id + " and memberID='" + rdID + "' and folderOrder>=6"
                            + " and (SELECT COUNT(*) FROM message_folder WHERE (folderName='"
                            + folderName + "'" + " or folderOrder="
                            + folderOrder + ") and memberID='" + rdID
                            + "' and id<>" + id + ")=0";
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1"))
                    {
                        xmlUtils.errorHTML(response, "修改邮件目录操作失败");
                    }
                    else
                    {
                        // A result of 0 covers any guard failing, not only duplicates, but every
                        // such case gets the duplicate message.
                        if (Integer.parseInt(retString) == 0)
                        {
                            xmlUtils.errorHTML(response, "目录名或目录序号不能重复,请改正");
                        }
                        else
                        {
                            xmlUtils.errorHTML(response, "修改邮件目录操作成功");
                        }
                    }
                }
            }
            else if (cmdACT.equals("deleteFolder"))
            {
                int id = 0;
                try
                {
                    // Unlike changeFolder, a missing or non-numeric id is refused here.
                    id = Integer.parseInt(request.getParameter("id"));
                }
                catch (Exception deleteFolderE)
                {
                    xmlUtils.errorHTML(response, "操作错误，请重试！");
                    return;
                }
                //防止用户自行把系统邮箱删除掉
                sql = "SELECT folderOrder FROM message_folder WHERE id=" + id;
                retString = DbUtil.sqlSELECT(con, sql);
                try
                {
                    if (Integer.parseInt(retString) < 6)
                    {
                        xmlUtils.errorHTML(response, "系统邮箱不允许删除！");
                        return;
                    }
                }
                catch (Exception ex0)
                {
                }
                // Only the reader's own folder is deleted, and only when it holds no messages.
                // Zero deleted rows is reported as "not empty" below.
                sql = "DELETE FROM message_folder WHERE id="
                        + id + " and memberID='" + rdID + "'"
                        + " and "
                        + "(SELECT COUNT(*) FROM forum_message WHERE folderID="
                        + id + ")=0";
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1"))
                {
                    xmlUtils.errorHTML(response, "删除邮件目录失败");
                }
                else
                {
                    if (retString.matches("0"))
                    {
                        xmlUtils.errorHTML(response, "邮件目录不为空,请先清空邮件");
                    }
                    else
                    {
                        xmlUtils.errorHTML(response, "删除邮件目录成功");
                    }
                }
            }
            else if (cmdACT.equals("clearMail"))
            {
                //清空邮箱
                int id = 0;
                String readerID = null;
                try
                {
                    // A missing or non-numeric id becomes 0. The request is refused only when
                    // readerID is also absent.
                    id = Integer.parseInt(request.getParameter("id"));
                }
                catch (Exception clearMailE)
                {
                    id = 0;
                }
                try
                {
                    readerID = request.getParameter("readerID");
                }
                catch (Exception dExp)
                {
                    readerID = null;
                }
                if (id == 0 && readerID == null)
                {
                    xmlUtils.errorHTML(response, "操作错误，请重试！");
                    return;
                }
                //防止用户自行把系统邮箱清空掉
                sql = "SELECT folderOrder FROM message_folder WHERE id=" + id;
                retString = DbUtil.sqlSELECT(con, sql);
                try
                {
                    if (Integer.parseInt(retString) < 4)
                    {
                        xmlUtils.errorHTML(response,
                                "该邮箱不允许清空，请使用彻底删除");
                        return;
                    }
                }
                catch (Exception ex0)
                {
                }
                // Deletes every message in that folder, but only if the folder belongs to the
                // reader.
                sql = "DELETE FROM forum_message WHERE folderID=" + id
                        + " and folderID in (select id from message_folder where memberID='" + rdID + "')";
                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1"))
                {
                    xmlUtils.errorHTML(response, "清空邮件失败");
                }
                else
                {
                    xmlUtils.errorHTML(response, "清空邮件成功");
                }
            }
            // Closes the connection on the normal path. finally handles early returns and
            // exceptions.
            con.close();
        }
        catch (Exception ex)
        {
            // Any uncaught error from the branches ends here, and its exception text is shown to
            // the user on the message page.
            String message = "为安全期间此网页不可显示！！！  原因："
                    + ex.toString();
            sessionXML = WebHeaderCache.getMergMessageXML(sessionXML, message);
            xmlUtils.showXSLPage(response, sessionXML, "message.xsl");
            return;
        }
        finally
        {
            try
            {
                // The isClosed check avoids closing a connection twice. A failure while closing is
                // ignored.
                if (con != null && !con.isClosed())
                    con.close();
            }
            catch (SQLException ex1)
            {
            }
        }
    }

    /** 
     * Handles the HTTP <code>GET</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        // GET and POST are handled the same way, so every action, deletes included, can be
        // triggered by either method.
        processRequest(request, response);
    }

    /** 
     * Handles the HTTP <code>POST</code> method.
     * @param request servlet request
     * @param response servlet response
     */
    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }

    /** 
     * Returns a short description of the servlet.
     */
    public String getServletInfo()
    {
        return "Short description";
    }
}
