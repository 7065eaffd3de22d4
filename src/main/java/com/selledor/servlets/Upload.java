/*
 * Receives MARC data files and drives their preview, database loading and export. processRequest
 * reads the form, either multipart with the file saved as <name>.dat under the web app's tmp
 * directory, or plain parameters that name that file, and then runs the branch chosen by cmdACT.
 * Upload branches split the file on record terminators and cache up to 51 valid marcUtil records
 * in the session attribute "marcV". View branches page through that cache and load branches reread
 * the saved file, so an upload request must come first. Load branches match records against stored
 * bibliographic data, insert or update rows and holdings, and report counts as XSL-rendered XML.
 */
package com.selledor.servlets;

import com.interlib.solr.service.BiblioSolrService;
import com.interlib.solr.service.impl.BiblioSolrServiceImpl;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.Common;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.Isbn;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.MarcOut;
import com.selledor.utils.RowHash;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.compose_marc;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

import sun.io.MalformedInputException;

/**
 * One instance serves every request. Its only fields are the connection cache and upload
 * directory, set once in init, plus constants; all per-request state lives in locals of
 * processRequest or in the HTTP session.
 */
public class Upload extends HttpServlet {

    /**
     * Shared pool from DbConnectionCache.getInstance(). processRequest takes one connection per
     * request, swaps it for a fresh one inside the load loops, and closes whatever it holds in its
     * finally block.
     */
    private DbConnectionCache cp = null;
    /**
     * Holds the single character whose code is RT. processRequest declares a local String with the
     * same name, so inside that method rDL_1 always means the delimiter the client sent.
     */
    private String rDL_1 = Character.toString((char) RT);
    /**
     * Absolute path of the web app's /tmp directory, from getRealPath. Uploaded .dat files,
     * exportLoad.xls, outMarc*.marc files and download requests all resolve against it.
     * getRealPath returns null when the container cannot map the path, and every path built from
     * it would then start with "null/".
     */
    private String uploadDirPath;
    /**
     * Character code 29, which every file parser here treats as the end of one record. Text after
     * its last occurrence is dropped or carried into the next chunk, and the byte readers cut a
     * record when they meet this byte.
     */
    public final static int RT = 29;
    public final static int FT = 30;
    /**
     * Character code 31, passed as a one-character string to compose_marc.getMarcCallno as the
     * subfield separator when a call number is composed.
     */
    public final static int US = 31;
    /**
     * Carriage return (13) and line feed (10). The byte-level readers of the _hold commands drop
     * every carriage return and turn every line feed into a space before they decode a record.
     */
    public final static int ENTER_1 = 13;
    public final static int ENTER_2 = 10;

    /**
     * Resolves the upload directory and obtains the connection cache once. A failure getting the
     * cache is rethrown as ServletException, so the servlet does not come into service without a
     * database source.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        uploadDirPath = config.getServletContext().getRealPath("/tmp");
        try {
            cp = DbConnectionCache.getInstance();
        } catch (Exception e) {
            throw new ServletException(e.toString());
        }
    }

    public void destroy() {
    }

    /**
     * Handles GET and POST alike. It gathers parameters, checks the login and fills default MARC
     * and book types from the CalSession, then runs exactly one cmdACT branch; most branches end
     * with return. Whatever happens, the finally block writes marcV back to the session and closes
     * the connection, and any exception in a branch is rethrown as ServletException.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse res)
            throws ServletException, IOException {
        // Sets UTF-8 for body parameters. It must run before the first getParameter or
        // parseRequest call, because the servlet API ignores the encoding once parameters have
        // been read.
        request.setCharacterEncoding("UTF-8");
        // The three no-cache headers keep browsers and proxies from reusing an earlier preview or
        // load report for the same URL.
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        // Holds the record currently parsed or viewed. View branches take it from marcV, and load
        // branches replace it for every record read.
        marcUtil marc = null;
        StringBuffer bfXML = new StringBuffer();
        // Empty rowset that listVendor fills with matched rows during loadDB. The summary and
        // session XML are merged into it before rendering.
        bfXML.append("<ROWSET>\n</ROWSET>");
        String datFILE = null;
        RequestContext requestContext = new ServletRequestContext(request);
        // All form values start as empty strings, so a multipart request that omits a field leaves
        // "" rather than null. GBK is the default file charset and is replaced only by a non-empty
        // marc_file_charset_in at the check below.
        String cmdACT = "", xslPage = "", rDL_1 = "",  //marc记录分隔符
                fDL_1 = "", //字段分隔符
                sDL_1 = "", //子字段分隔符
                mType = "", bType = "", vendor = "", batch = "",
                marc_file_charset = "GBK", marc_file_charset_in = "";

        //判断表单类型
        if (FileUpload.isMultipartContent(requestContext)) {
            // obtain file
            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Items too large to keep in memory are buffered as temporary files in the same tmp
            // directory that holds the saved uploads.
            factory.setRepository(new File(uploadDirPath));
            ServletFileUpload upload = new ServletFileUpload(factory);
            // A negative size maximum turns off the request size limit in commons-fileupload, so a
            // file of any size is accepted.
            upload.setSizeMax(-1);
            List items = new ArrayList();
            try {
                // If parsing fails the error is only printed and items stays the empty list. No
                // field is then read, datFILE stays null and cmdACT stays "", which ends in the
                // final else branch without output.
                items = upload.parseRequest(request);
            } catch (FileUploadException e1) {
                System.out.println("文件上传发生错误" + e1.getMessage());
            }

            // Each part is either a text field, matched by name below, or a file part. Unknown
            // field names are ignored, and a later part with the same name overwrites an earlier
            // one.
            Iterator it = items.iterator();
            while (it.hasNext()) {
                FileItem fileItem = (FileItem) it.next();
                if (fileItem.isFormField()) {
                    // Debug output only; the GBK re-decoding here is not used for any value.
                    System.out.println(fileItem.getFieldName() + "   "
                            + fileItem.getName() + " "
                            + fileItem.getString() + "  "
                            + new String(fileItem.getString().getBytes("iso8859-1"), "gbk"));

                    // When a part carries no charset, FileItem.getString() decodes its bytes as
                    // ISO-8859-1, which maps each byte to one char. getBytes("iso8859-1")
                    // therefore recovers the original bytes, and decoding them as UTF-8 yields the
                    // text the browser sent. For example, the three bytes E4 B8 AD become three
                    // Latin-1 chars, then the same three bytes, then one Chinese character.
                    if ("cmdACT".equals(fileItem.getFieldName())) {
                        cmdACT = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("xsl".equals(fileItem.getFieldName())) {
                        xslPage = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("rDL_1".equals(fileItem.getFieldName())) {
                        rDL_1 = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("fDL_1".equals(fileItem.getFieldName())) {
                        fDL_1 = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("sDL_1".equals(fileItem.getFieldName())) {
                        sDL_1 = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("mType".equals(fileItem.getFieldName())) {
                        mType = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("bType".equals(fileItem.getFieldName())) {
                        bType = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("vendor".equals(fileItem.getFieldName())) {
                        vendor = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("batch".equals(fileItem.getFieldName())) {
                        batch = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    } else if ("marc_file_charset_in".equals(fileItem.getFieldName())) {
                        marc_file_charset_in = new String(fileItem.getString().getBytes("iso8859-1"), "utf-8");
                    }
                } else {
                    System.out.println(fileItem.getFieldName() + "   "
                            + fileItem.getName() + "   "
                            + fileItem.isInMemory() + "    "
                            + fileItem.getContentType() + "   "
                            + fileItem.getSize());
                    // Only a part with a file name and non-zero size is saved. getName() keeps the
                    // last path segment, so "books/a.iso" is written to uploadDirPath +
                    // "/a.iso.dat" and that same path goes into datFILE. When several file parts
                    // arrive, datFILE names the last one written.
                    if (fileItem.getName() != null && fileItem.getSize() != 0) {
                        File fullFile = new File(fileItem.getName());
                        File newFile = new File(uploadDirPath + "/" + fullFile.getName() + ".dat");
                        datFILE = uploadDirPath + "/" + fullFile.getName() + ".dat";
                        try {
                            // A write failure is only printed. datFILE is already set, so a later
                            // branch that opens it throws, and the outer catch turns that into a
                            // ServletException.
                            fileItem.write(newFile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("文件没有选择 或 文件内容为空");
                    }
                }
            }
        } else {
            // Follow-up requests send back the DATFILE value echoed by an upload page. Only its
            // last name segment is kept and rejoined to uploadDirPath, so "/any/dir/a.iso.dat"
            // reads uploadDirPath + "/a.iso.dat".
            datFILE = request.getParameter("datFILE");
            if (datFILE != null) {
                datFILE = uploadDirPath + "/" + new File(datFILE).getName();
            }
            // Unlike the multipart path, these values may be null. A missing cmdACT makes the
            // first cmdACT.equals call in the dispatch throw, which ends as a ServletException.
            cmdACT = request.getParameter("cmdACT");
            xslPage = request.getParameter("xsl");
            rDL_1 = request.getParameter("rDL_1");
            fDL_1 = request.getParameter("fDL_1");
            sDL_1 = request.getParameter("sDL_1");
            mType = request.getParameter("mType");
            bType = request.getParameter("bType");
            vendor = request.getParameter("vendor");
            batch = request.getParameter("batch");
            marc_file_charset_in = request.getParameter("marc_file_charset_in");
        }

        // marc_file_charset stays GBK when the field is absent or empty. Otherwise the given name
        // is used for every file read and record decode in this request, and an unknown charset
        // name makes InputStreamReader or new String throw.
        if (marc_file_charset_in != null) {
            if (!marc_file_charset_in.equals("")) {
                marc_file_charset = marc_file_charset_in;
            }
        }

        String tmpS = "", xmlString = "";
        // marcV is the preview cache written by the upload branches. It is read here for the view
        // branches and always written back in the finally block, so setting the local to null
        // clears the session entry.
        HttpSession session = request.getSession(true);
        Vector marcV = (Vector) session.getAttribute("marcV");
        // A missing UserSession under "op" redirects to noLogin.html before any connection is
        // taken. The redirect target is relative to the servlet's URL.
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) {
            res.sendRedirect("noLogin.html");
            return;
        }
        Connection con = null;
        CalSession cs = null;
        // Library code of the logged-in user. It is stored later with every old-to-new record
        // number mapping.
        String user_libcode = us.getLibcode();

        try {
            // Every branch below uses this one connection. The load loops close it and take fresh
            // ones, and the finally block closes the last one held.
            con = cp.getConnection();
            cs = (CalSession) session.getAttribute("cal");
            // A CalSession is built once per HTTP session. It gets the login ID, loads its
            // settings through init(con), and is cached under "cal" so later requests reuse it.
            if (cs == null) {
                cs = new CalSession();
                cs.setLoginID(us.getLoginID());
                cs.init(con);
                session.setAttribute("cal", cs);
            }
            // Default log table for the acquisition commands; loadSERDAT switches to "log_ser"
            // before it logs.
            us.setLogtab("log_acq");

            // A blank or missing MARC type falls back to the CalSession's type.
            if (mType == null || mType.trim().equals("")) {
                mType = cs.getMarcType();
            }

            // Null and blank bType both take the CalSession's book type. bType must end up
            // numeric, because several queries below call Integer.parseInt(bType.trim()), which
            // throws NumberFormatException otherwise.
            if (bType != null && bType.trim().equals("")) {
                bType = cs.getBookType();
            } else if (bType == null) {
                bType = cs.getBookType();
            }

            // Parses the whole uploaded file, reports how many records it holds and how many are
            // valid, and caches the first valid ones for marcVIEW. The file stays on disk for
            // loadDB unless it has no valid record.
            if (cmdACT.equals("upldMARCDAT")) {//上传MARC数据文件
                String errS = "";
                //parse file
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(datFILE), marc_file_charset));
                // file2String reads the full file into memory in the chosen charset, and the
                // reader is closed right after.
                String marcDATS = Common.file2String(in);
                in.close();
                // Keeps the text up to and including the last RT, so a trailing partial record is
                // dropped: "A<RT>B<RT>xx" becomes "A<RT>B<RT>". With no RT at all, lastIndexOf
                // gives -1, substring(0, 0) gives "", and the token count below is 0.
                marcDATS = marcDATS.substring(0, marcDATS.lastIndexOf(Character.toString((char) RT)) + 1);
                // StringTokenizer skips empty tokens, so adjacent RT characters do not yield empty
                // records.
                StringTokenizer marcST = new StringTokenizer(marcDATS, Character.toString((char) RT));
                // Decodes %XX and + escapes in the vendor name with unescape below before it is
                // echoed into the XML.
                vendor = unescape(vendor);

                // totalNUM counts every record, valid or not; rightNUM below counts only those
                // marcUtil accepts.
                int totalNUM = marcST.countTokens();
                int rightNUM = 0;
                // A file with no RT gets an error page; the connection is closed, the upload
                // deleted, and the branch returns. The finally block then sees a closed connection
                // and skips it.
                if (totalNUM <= 0) {
                    errS = "该文件不是规范的ＭＡＲＣ数据文件！";
                    xmlString = "<FILEPARSE>\n"
                            + "<VENDOR>" + vendor + "</VENDOR>\n"
                            + "<BATCH>" + batch + "</BATCH>\n"
                            + "<MTYPE>" + mType + "</MTYPE>\n"
                            + "<BTYPE>" + bType + "</BTYPE>\n"
                            + "<RDL_1>" + rDL_1 + "</RDL_1>\n"
                            + "<FDL_1>" + fDL_1 + "</FDL_1>\n"
                            + "<SDL_1>" + sDL_1 + "</SDL_1>\n"
                            + "<MARCFILECHARSET>" + marc_file_charset + "</MARCFILECHARSET>\n"
                            + "<DATFILE>" + datFILE + "</DATFILE>\n"
                            + "<ERRS>" + errS + "</ERRS>\n"
                            + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                            + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</FILEPARSE>";
                    xmlUtils.showXSLPage(res, xmlString, xslPage);
                    if (con != null) {
                        if (!con.isClosed()) {
                            con.close();
                        }
                    }
                    File delFile = new File(datFILE);
                    if (delFile.isFile()) {
                        delFile.delete();
                    }
                    return;
                }

                // A new vector replaces the session cache, so the previous upload's preview is
                // discarded even if this file turns out to be invalid.
                marcV = new Vector();
                while (marcST.hasMoreTokens()) {
                    tmpS = marcST.nextToken();
                    marc = new marcUtil(mType, bType, tmpS, fDL_1, sDL_1, rDL_1, marc_file_charset);
                    if (marc.isRight()) {
                        // Sizes 0 through 50 pass this check, so at most 51 valid records are
                        // cached while rightNUM keeps counting. A file with 120 valid records
                        // caches 51 and reports RIGHT 120.
                        if (marcV.size() < 51) {
                            marcV.add(marc);
                        }
                        rightNUM++;
                    }
                }

                // With no valid record, the upload is deleted and the cache cleared. The response
                // below is still built and carries the error text in ERRS.
                if (rightNUM == 0) {
                    errS = "该文件不是规范的ＭＡＲＣ数据文件！";
                    File delFile = new File(datFILE);
                    if (delFile.isFile()) {
                        delFile.delete();
                    }
                    marcV = null;
                }
                // Fetches the index settings for this MARC and book type as XML. When the result
                // is longer than 23 characters, the first 23 are dropped and the rest is embedded
                // in MARCIDX.
                tmpS = "select LANGUAGE,AUTIDX,CLAIDX,CTRLIDX,ISBNIDX,ORDIDX,PUBIDX,SUBIDX,TITIDX,UNIIDX from p_marc where marcname='" + StringUtil.changeForSafeSql(mType) + "' and booktype=" + Integer.parseInt(bType.trim());
                tmpS = DbUtil.xmlQuery(con, tmpS);
                if (tmpS.length() > 23) {
                    tmpS = tmpS.substring(23);
                }

                String researchConfig = "";
                // Reads the stored matching rule for this MARC and book type so it can be echoed
                // in RESEARCH; the saveResearch branch is what writes it.
                researchConfig = "select researchsign from p_research where marcname='" + StringUtil.changeForSafeSql(mType) + "' and booktype=" + Integer.parseInt(bType.trim());
                researchConfig = DbUtil.sqlSELECT(con, researchConfig);

                xmlString = "<FILEPARSE>\n"
                        + "<VENDOR>" + vendor + "</VENDOR>\n"
                        + "<BATCH>" + batch + "</BATCH>\n"
                        + "<MTYPE>" + mType + "</MTYPE>\n"
                        + "<BTYPE>" + bType + "</BTYPE>\n"
                        + "<RDL_1>" + rDL_1 + "</RDL_1>\n"
                        + "<FDL_1>" + fDL_1 + "</FDL_1>\n"
                        + "<SDL_1>" + sDL_1 + "</SDL_1>\n"
                        + "<MARCFILECHARSET>" + marc_file_charset + "</MARCFILECHARSET>\n"
                        + "<DATFILE>" + datFILE + "</DATFILE>\n"
                        + "<ERRS>" + errS + "</ERRS>\n"
                        + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                        + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + "<MARCIDX>" + tmpS + "</MARCIDX>"
                        + "<RESEARCH>" + researchConfig + "</RESEARCH>"
                        + "</FILEPARSE>";
                // Rendered with the XSL page named by the client's xsl parameter.
                xmlUtils.showXSLPage(res, xmlString, xslPage);
                return;
            } else if (cmdACT.equals("marcVIEW")) {//MARC记录预览
                // Both indices are required; a missing or non-numeric value throws
                // NumberFormatException.
                int totalNUM = new Integer(request.getParameter("totalNUM")).intValue();
                int marcNO = new Integer(request.getParameter("marcNO")).intValue();

                // delStr is a comma-separated list handed to marc.delField one entry at a time.
                // Null, empty and the literal text "null" all mean nothing is deleted.
                String delStr = "";
                try {
                    delStr = request.getParameter("delStr");
                } catch (Exception e) {
                    delStr = "";
                }
                //如果执行是删除字段操作，删除特殊字符前面的内容
                String[] spStr = null;
                if (delStr == null || delStr.equals("") || delStr.equals("null")) {
                } else {
                    spStr = delStr.split(",");
                }

                // Clamps the page to the cache. With totalNUM 60, marcNO 55 and 51 cached records,
                // totalNUM becomes 51, marcNO 50, marcPRE 49 and marcNEXT 51.
                if (totalNUM > marcV.size()) {
                    totalNUM = marcV.size();
                }
                if (marcNO >= totalNUM) {
                    marcNO = totalNUM - 1;
                }
                // Only an empty cache leaves marcNO out of range, since totalNUM 0 makes marcNO
                // -1. marc then stays null and the isRight() call below throws.
                if (marcNO < 0 || marcNO >= totalNUM) {
                } else {
                    marc = (marcUtil) marcV.elementAt(marcNO);
                }

                int marcPRE = 0;
                int marcNEXT = 0;
                if (marcNO > 0) {
                    marcPRE = marcNO - 1;
                }
                // After clamping, marcNO is always below totalNUM, so marcNEXT is marcNO + 1 and
                // equals totalNUM on the last record. The XSL page receives it unchanged.
                if (marcNO < totalNUM) {
                    marcNEXT = marcNO + 1;
                }

                // The listed fields are removed from the cached record object taken from marcV
                // before it is rendered.
                if (spStr != null) {
                    for (int i = 0; i < spStr.length; i++) {
                        marc.delField(spStr[i]);
                    }
                }

                // A valid record is rendered field by field. An invalid one is shown as raw source
                // with an error flag, without escaping.
                if (marc.isRight()) {
                    xmlString = "<MARCVIEW>\n"
                            + "<MARCPRE>" + marcPRE + "</MARCPRE>\n"
                            + "<MARCNEXT>" + marcNEXT + "</MARCNEXT>\n"
                            + "<RIGHT>1</RIGHT>\n"
                            + "<ERR>0</ERR>\n"
                            + "<CONTENT>" + marc.outPutField() + "</CONTENT>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</MARCVIEW>\n";
                } else {
                    xmlString = "<MARCVIEW>\n"
                            + "<MARCPRE>" + marcPRE + "</MARCPRE>\n"
                            + "<MARCNEXT>" + marcNEXT + "</MARCNEXT>\n"
                            + "<RIGHT>0</RIGHT>\n"
                            + "<ERR>ＭＡＲＣ格式错误！</ERR>\n"
                            + "<MARC><SRC>" + marc.getMarcContent() + "</SRC></MARC>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</MARCVIEW>\n";
                }

                xmlUtils.showXSLPage(res, xmlString, xslPage);
                return;
            } else if (cmdACT.equals("loadDB")) {//加载到数据库
                int existNUM = 0, existBIB = 0, rightNUM = 0, failNUM = 0;
                String retS = "";

                // vendor and batch come from the request parameters here, replacing what the form
                // parsing stored, and they are not unescaped.
                vendor = request.getParameter("vendor");
                batch = request.getParameter("batch");

                String delStr = "";
                try {
                    delStr = request.getParameter("delStr");
                } catch (Exception e) {
                    delStr = "";
                }

                //如果执行是删除字段操作，删除特殊字符前面的内容
                String[] spStr = null;
                if (delStr == null || delStr.equals("") || delStr.equals("null")) {
                } else {
                    spStr = delStr.split(",");
                }
                
                // Both lookup tables are built once for the whole load and attached to every
                // record, so they are not reread per record.
                BulkTable uniBT = marcUtil.initUniBT(con, mType, bType);
                BulkTable idxBT = marcUtil.initIdxBT(con, mType, bType);

                //parse file
                BufferedReader bufferedreader = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(datFILE), marc_file_charset));

                String userLib = us.getLibcode();
                DbUtil.sqlSELECT(con, "select libcode from p_batch where batchno = '" + batch + "'");

                String marcSTR = "", tmps = "", restSTR = "";
                boolean flag = false, isExit = false;

                //输出已存在的Excel
                String fileName = "exportLoad.xls";
                // Every loadDB and loadSERDAT run writes this one fixed file name under
                // uploadDirPath, so a later download gets the spreadsheet of the last run.
                FileOutputStream fos = new FileOutputStream(this.uploadDirPath + "/" + fileName);
                jxl.write.WritableWorkbook workbook = jxl.Workbook.createWorkbook(fos);
                jxl.write.WritableSheet sheet = workbook.createSheet("Sheet1", 0);
                //字体及格式设置
                jxl.write.WritableFont NormalFont = new jxl.write.WritableFont(jxl.write.WritableFont.ARIAL, 10);
                jxl.write.WritableFont BoldFont = new jxl.write.WritableFont(jxl.write.WritableFont.ARIAL, 14, jxl.write.WritableFont.BOLD);
                jxl.write.WritableCellFormat wcf_title = new jxl.write.WritableCellFormat(BoldFont);
                wcf_title.setAlignment(jxl.format.Alignment.CENTRE);
                wcf_title.setWrap(false);
                jxl.write.WritableCellFormat wcf_left = new jxl.write.WritableCellFormat(NormalFont);
                wcf_left.setWrap(false);
                // Row 0 is a merged title across columns 0 to 11 and row 1 holds the column
                // headings, so data rows start at row 2.
                sheet.mergeCells(0, 0, 11, 0);
                sheet.addCell(new jxl.write.Label(0, 0, "查重到的书目", wcf_title));
                sheet.addCell(new jxl.write.Label(0, 1, "书目记录号", wcf_left));
                sheet.addCell(new jxl.write.Label(1, 1, "ISBN", wcf_left));
                sheet.addCell(new jxl.write.Label(2, 1, "价格", wcf_left));
                sheet.addCell(new jxl.write.Label(3, 1, "题名", wcf_left));
                sheet.addCell(new jxl.write.Label(4, 1, "著者", wcf_left));
                sheet.addCell(new jxl.write.Label(5, 1, "出版社", wcf_left));
                sheet.addCell(new jxl.write.Label(6, 1, "版次", wcf_left));
                sheet.addCell(new jxl.write.Label(7, 1, "出版日期", wcf_left));
                sheet.addCell(new jxl.write.Label(8, 1, "本馆复本数", wcf_left));
                sheet.addCell(new jxl.write.Label(9, 1, "中心馆复本数", wcf_left));
                sheet.addCell(new jxl.write.Label(10, 1, "本馆预订复本数", wcf_left));
                sheet.addCell(new jxl.write.Label(11, 1, "中心馆预订复本数", wcf_left));
                // readLine strips line ends, so up to 50 lines are joined without separators into
                // one chunk. Once readLine returns null, flag is set and the remaining iterations
                // of the for loop read nothing more.
                while (!flag) {
                    marcSTR = "";
                    for (int j = 0; j < 50; j++) {
                        if ((tmps = bufferedreader.readLine()) != null) {
                            marcSTR += tmps;
                        } else {
                            flag = true;
                        }
                    }
                    // restSTR carries the text after the last RT into the next chunk. A chunk
                    // "A<RT>B<RT>C1" processes A and B and keeps "C1", which is prefixed to the
                    // next chunk so "C1C2<RT>" is parsed whole. A chunk with no RT is carried
                    // forward entirely, and text left without an RT at the end of the file is
                    // never parsed.
                    marcSTR = restSTR + marcSTR;
                    restSTR = marcSTR.substring(marcSTR.lastIndexOf(Character.toString((char) RT)) + 1);
                    marcSTR = marcSTR.substring(0, marcSTR.lastIndexOf(Character.toString((char) RT)) + 1);
                    StringTokenizer stringtokenizer = new StringTokenizer(marcSTR, Character.toString((char) RT));

                    while (stringtokenizer.hasMoreTokens()) {
                        tmps = stringtokenizer.nextToken();
                        marc = new marcUtil(mType, bType, tmps, fDL_1, sDL_1, rDL_1, marc_file_charset);
                        if (marc.isRight()) {
                            // Each valid record gets a fresh connection from the cache; the old
                            // one is closed first.
                            con.close();
                            con = cp.getConnection();

                            marc.setUniBT(uniBT);
                            marc.setIdxBT(idxBT);

                            marc.setVendor(vendor);
                            marc.setBatch(batch);
                            marc.setCreateman(us.getLoginID());

                            String researchsign = request.getParameter("researchsign");
                            // isExistBibFree runs the matching rule named by researchsign, and
                            // isExist() and getBookRecno() below report its result.
                            marc.isExistBibFree(con, researchsign);

                            // The counts stay "0" unless the record matched, and they are passed
                            // to insBookVendor either way.
                            String bookrecno = null, holdcount = "0", libholdcount = "0", ordercount = "0", libordercount = "0";
                            String orglocals = "";
                            if (marc.isExist()) {
                                bookrecno = marc.getBookRecno();
                                existBIB++; //本书目已存在
                                // libholdcount is the holding count over all libraries. holdcount,
                                // the count for the user's library, is queried only when that
                                // total is above zero. A blank or "null" result is taken as 0, and
                                // any other non-numeric text makes Integer.parseInt throw.
                                libholdcount = DbUtil.sqlSELECT(con, "select count(*) from holding where bookrecno=" + bookrecno);
                                if (libholdcount.trim().equals("") || libholdcount.trim().equals("null")) {
                                    libholdcount = "0";
                                } else if (Integer.parseInt(libholdcount) > 0) {
                                    holdcount = DbUtil.sqlSELECT(con, "select count(*) from holding where bookrecno=" + bookrecno + " and orglib='" + userLib + "'");
                                    if (holdcount.trim().equals("") || holdcount.trim().equals("null")) {
                                        holdcount = "0";
                                    } else {
                                        // Gets per-location holding counts for the user's library.
                                        // Every "]]" in the result is replaced by ":" before the
                                        // text is passed to insBookVendor.
                                        orglocals = DbUtil.sqlSELECT(con, "select count(*),p.name from holding h,p_local p where "
                                                + "h.orglocal=p.localcode and h.bookrecno=" + bookrecno + " and h.orglib='" + userLib + "'" + " group by p.name");
                                        orglocals = orglocals.replaceAll("]]", ":");
                                    }
                                }

                                // Same pattern for ordered copies: first the total COPIES over
                                // book_order, then the user's library share, queried only when the
                                // total is above zero.
                                libordercount = DbUtil.sqlSELECT(con, "select sum(COPIES) from book_order where bookrecno=" + bookrecno);
                                if (libordercount.trim().equals("") || libordercount.trim().equals("null")) {
                                    libordercount = "0";
                                } else if (Integer.parseInt(libordercount) > 0) {
                                    ordercount = DbUtil.sqlSELECT(con, "select sum(COPIES) from book_order where bookrecno=" + bookrecno + " and libcode='" + userLib + "'");
                                    if (ordercount.trim().equals("") || ordercount.trim().equals("null")) {
                                        ordercount = "0";
                                    }
                                }

                                // isExit tells the success branch below to list and export this
                                // record; it is reset after use.
                                isExit = true;
                            }
                            try {
                                //如果存在要删除的字段，做删除
                                if (spStr != null) {
                                    for (int i = 0; i < spStr.length; i++) {
                                        marc.delField(spStr[i]);
                                    }
                                }

                                // insBookVendor receives the matched record number (null when
                                // there is none) and all the counts. Any "-1" inside the returned
                                // text is treated as failure.
                                retS = marc.insBookVendor(con, batch, vendor, bookrecno, holdcount, libholdcount, ordercount, libordercount, orglocals);

                            } catch (SQLException e) {
                                // break leaves only the token loop. The rest of the current chunk
                                // is skipped without being counted, and reading resumes with the
                                // next 50 lines.
                                System.out.println(retS);
                                retS = "-1";
                                break;
                            }

                            // indexOf("-1") matches "-1" anywhere in the returned text, not only
                            // as the whole result.
                            if (retS.indexOf("-1") == -1) {
                                rightNUM++;
                                if (isExit) {
                                    // The XML list stops at 2000 matched records, while the
                                    // spreadsheet gets every one.
                                    if (existBIB < 2001) {
                                        marc.listVendor(con, marc.getBookRecno(), bfXML, existBIB);
                                    }

                                    // Reads back the book_vendor row stored for this record. The
                                    // result is split on "]]", and only a split of exactly 13
                                    // parts is written. String.split drops trailing empty strings,
                                    // so a row whose last columns are empty yields fewer parts and
                                    // is skipped. Any exception here is ignored.
                                    String listSql = "select bookrecno,isbn,issn,price,title,author,publisher,edition,pubdate,holdcount,"
                                            + "libholdcount,ordercount,libordercount from book_vendor where recno=" + marc.getBookRecno();
                                    try {
                                        String retStr = DbUtil.sqlSELECT(con, listSql);
                                        if (retStr.indexOf("]]") != -1) {
                                            String[] arr = retStr.split("\\]\\]");
                                            if (arr.length == 13) {
                                                // The ISBN column falls back to the ISSN in arr[2]
                                                // when the ISBN is blank.
                                                String isbn = arr[1];//isbn
                                                if (isbn == null || isbn.trim().equals("")) {
                                                    isbn = arr[2];
                                                }
                                                // Row existBIB + 1 puts the first match (existBIB 1)
                                                // in row 2, just under the headings.
                                                sheet.addCell(new jxl.write.Label(0, existBIB + 1, arr[0], wcf_left));
                                                //isbn
                                                sheet.addCell(new jxl.write.Label(1, existBIB + 1, isbn, wcf_left));
                                                //价格
                                                sheet.addCell(new jxl.write.Label(2, existBIB + 1, arr[3], wcf_left));
                                                //题名
                                                sheet.addCell(new jxl.write.Label(3, existBIB + 1, arr[4], wcf_left));
                                                //著者
                                                sheet.addCell(new jxl.write.Label(4, existBIB + 1, arr[5], wcf_left));
                                                //出版社
                                                sheet.addCell(new jxl.write.Label(5, existBIB + 1, arr[6], wcf_left));
                                                //版次
                                                sheet.addCell(new jxl.write.Label(6, existBIB + 1, arr[7], wcf_left));
                                                //出版日期
                                                sheet.addCell(new jxl.write.Label(7, existBIB + 1, arr[8], wcf_left));
                                                //本馆复本数
                                                sheet.addCell(new jxl.write.Label(8, existBIB + 1, arr[9], wcf_left));
                                                //中心馆复本数
                                                sheet.addCell(new jxl.write.Label(9, existBIB + 1, arr[10], wcf_left));
                                                //本馆预订复本数
                                                sheet.addCell(new jxl.write.Label(10, existBIB + 1, arr[11], wcf_left));
                                                //中心馆预订复本数
                                                sheet.addCell(new jxl.write.Label(11, existBIB + 1, arr[12], wcf_left));
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }

                                    isExit = false;
                                }
                            } else {
                                failNUM++;
                            }
                        } else {
                            failNUM++;
                        }
                    }
                }
                // workbook.write() emits the whole file to fos; the workbook and the stream are
                // then closed.
                fos.flush();
                workbook.write();
                workbook.close();
                fos.close();

                String filestr = "";
                // FILENAME is sent only when more than 2000 records matched, which is when the XML
                // list was cut short and the spreadsheet holds the full list.
                if (existBIB > 2000) {
                    filestr = "<FILENAME>" + fileName + "</FILENAME>";
                }

                bufferedreader.close();
                // Logs action code 10105 with the success count, the batch and the failure count.
                us.log(con, "10105", rightNUM, batch, failNUM + "", "");

                xmlString = bfXML.toString();

                // existNUM is not incremented in this branch, so EXIST is always 0; matches are
                // reported in EXISTBIB.
                String msgXML = "<MARCLOAD>\n"
                        + "<VENDOR>" + vendor + "</VENDOR>\n"
                        + "<BATCH>" + batch + "</BATCH>\n"
                        + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                        + "<EXIST>" + existNUM + "</EXIST>\n"
                        + "<EXISTBIB>" + existBIB + "</EXISTBIB>\n"
                        + "<FAIL>" + failNUM + "</FAIL>\n"
                        + "<MTYPE>" + mType + "</MTYPE>\n"
                        + "<BTYPE>" + bType + "</BTYPE>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + filestr
                        + "</MARCLOAD>\n";

                // Uses a fixed result page instead of the xsl parameter.
                String xsl = "../order/showChkRepeatResult.xsl";
                String sessionXML = us.getSessionXML();
                // The summary and the user's session XML are merged into the rowset built by
                // listVendor.
                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXSLPage(res, xmlString, xsl);

                // The upload is deleted and the session cache cleared after the page is written.
                File delFile = new File(datFILE);//delete the uploaded file    
                if (delFile.isFile()) {
                    delFile.delete();
                }
                marcV = null;
                return;
            } else if (cmdACT.equals("upldMIDDAT")) {//上传中间文件
                String errS = "";
                //parse file
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(datFILE), marc_file_charset));
                String marcDATS = Common.file2String(in);
                in.close();
                marcDATS = marcDATS.substring(0, marcDATS.lastIndexOf(Character.toString((char) RT)) + 1);
                StringTokenizer marcST = new StringTokenizer(marcDATS, Character.toString((char) RT));

                int totalNUM = marcST.countTokens();
                int rightNUM = 0;

                if (totalNUM <= 0) {
                    errS = "该文件不是规范的ＭＡＲＣ数据文件！";
                    xmlString = "<FILEPARSE>\n"
                            + "<MTYPE>" + mType + "</MTYPE>\n"
                            + "<BTYPE>" + bType + "</BTYPE>\n"
                            + "<RDL_1>" + rDL_1 + "</RDL_1>\n"
                            + "<FDL_1>" + fDL_1 + "</FDL_1>\n"
                            + "<SDL_1>" + sDL_1 + "</SDL_1>\n"
                            + "<MARCFILECHARSET>" + marc_file_charset + "</MARCFILECHARSET>\n"
                            + "<DATFILE>" + datFILE + "</DATFILE>\n"
                            + "<ERRS>" + errS + "</ERRS>\n"
                            + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                            + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</FILEPARSE>";
                    xmlUtils.showXSLPage(res, xmlString, xslPage);
                    if (con != null) {
                        if (!con.isClosed()) {
                            con.close();
                        }
                    }
                    File delFile = new File(datFILE);
                    if (delFile.isFile()) {
                        delFile.delete();
                    }
                    return;
                }

                int testCount = 0;
                marcV = new Vector();
                // Here rightNUM counts only cached records, and the loop stops when a 52nd valid
                // record is found, so RIGHT is at most 51.
                while (marcST.hasMoreTokens()) {
                    tmpS = marcST.nextToken();
                    marc = new marcUtil(mType, bType, tmpS, fDL_1, sDL_1, rDL_1, marc_file_charset);
                    if (marc.isRight()) {
                        if (marcV.size() < 51) {
                            marcV.add(marc);
                            rightNUM++;
                        } else {
                            break;
                        }
                    }
                    // testCount counts every token scanned. The 2001st token sets the error and
                    // stops the scan, unless a 52nd valid record stopped it first.
                    if (++testCount > 2000) {
                        errS = "该文件前2000条中的合格数目仅有" + rightNUM + "条,合格率太低,不允许接收!";
                        break;
                    }
                }
                if (rightNUM == 0) {
                    errS = "该文件不是规范的ＭＡＲＣ数据文件！";
                    File delFile = new File(datFILE);
                    if (delFile.isFile()) {
                        delFile.delete();
                    }
                    marcV = null;
                }

                xmlString = "<FILEPARSE>\n"
                        + "<MTYPE>" + mType + "</MTYPE>\n"
                        + "<BTYPE>" + bType + "</BTYPE>\n"
                        + "<RDL_1>" + rDL_1 + "</RDL_1>\n"
                        + "<FDL_1>" + fDL_1 + "</FDL_1>\n"
                        + "<SDL_1>" + sDL_1 + "</SDL_1>\n"
                        + "<MARCFILECHARSET>" + marc_file_charset + "</MARCFILECHARSET>\n"
                        + "<DATFILE>" + datFILE + "</DATFILE>\n"
                        + "<ERRS>" + errS + "</ERRS>\n"
                        + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                        + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + "</FILEPARSE>";

                xmlUtils.showXSLPage(res, xmlString, xslPage);

                // The connection is closed here as well; the finally block only closes a
                // connection that is still open.
                if (con != null) {
                    if (!con.isClosed()) {
                        con.close();
                    }
                }
                return;
            } else if (cmdACT.equals("loadMIDDB")) {//加载中间文件
                int existNUM = 0, rightNUM = 0, failNUM = 0;
                String retS = "";

                String delStr = "";
                try {
                    delStr = request.getParameter("delStr");
                } catch (Exception e) {
                    delStr = "";
                }

                //如果执行是删除字段操作，删除特殊字符前面的内容
                String[] spStr = null;
                if (delStr == null || delStr.equals("") || delStr.equals("null")) {
                } else {
                    spStr = delStr.split(",");
                }

                BulkTable uniBT = marcUtil.initUniBT(con, mType, bType);
                BulkTable idxBT = marcUtil.initIdxBT(con, mType, bType);

                //parse file
                BufferedReader bufferedreader = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(datFILE), marc_file_charset));

                // rDL_1 must be a decimal character code, so "29" gives the RT character. A
                // non-numeric value throws NumberFormatException before anything is read.
                String rSp = Character.toString((char) (Integer.parseInt(rDL_1)));

                char[] buffCha = new char[10240];
                String sDat = "";
                String beforeStr = "", afterStr = "";
                String marcStr = "";
                int ip = 0;
                int opsition = 0;
                // One fresh connection is taken per block, not per record.
                while ((opsition = bufferedreader.read(buffCha)) != -1) {
                    sDat = String.copyValueOf(buffCha, 0, opsition);

                    con.close();
                    con = cp.getConnection();

                    // afterStr holds the partial record left from the previous block and is
                    // prepended to the first record of this block only. Block 1 "A<D>B" inserts A
                    // and keeps "B"; block 2 "C<D>" then yields "BC<D>". Text after the last
                    // delimiter at the end of the file is never inserted.
                    while (sDat.indexOf(rSp) != -1) {
                        beforeStr = sDat.substring(0, sDat.indexOf(rSp) + rSp.length());
                        marcStr = afterStr + beforeStr;
                        // Only line feeds are removed from a record; carriage returns stay in the
                        // text passed to marcUtil.
                        marcStr = marcStr.replaceAll("\n", "");
                        marc = new marcUtil(mType, bType, marcStr, fDL_1, sDL_1, rDL_1, marc_file_charset);

                        marc.setCreateman(us.getLoginID());
                        // Field deletions and lookup tables are applied only to valid records;
                        // invalid ones just count as failures.
                        if (marc.isRight()) {
                            //如果存在要删除的字段，做删除
                            if (spStr != null) {
                                for (int i = 0; i < spStr.length; i++) {
                                    marc.delField(spStr[i]);
                                }
                            }

                            marc.setUniBT(uniBT);
                            marc.setIdxBT(idxBT);

                            retS = marc.insMid(con);
                            if (retS.indexOf("-1") == -1) {
                                rightNUM++;
                            } else {
                                failNUM++;
                            }
                        } else {
                            failNUM++;
                        }
                        sDat = sDat.substring(sDat.indexOf(rSp) + rSp.length());
                        afterStr = "";
                    }
                    afterStr = sDat;
                }

                bufferedreader.close();
                // Logs action code 10107 with the success and failure counts.
                us.log(con, "10107", rightNUM, "", failNUM + "", "");

                // existNUM is never incremented here, so EXIST is always 0.
                xmlString = "<MARCLOAD>\n"
                        + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                        + "<EXIST>" + existNUM + "</EXIST>\n"
                        + "<FAIL>" + failNUM + "</FAIL>\n"
                        + "<MTYPE>" + mType + "</MTYPE>\n"
                        + "<BTYPE>" + bType + "</BTYPE>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + "</MARCLOAD>\n";

                xmlUtils.showXSLPage(res, xmlString, xslPage);

                File delFile = new File(datFILE);//delete the uploaded file    
                if (delFile.isFile()) {
                    delFile.delete();
                }
                marcV = null;
                return;
            } else if (cmdACT.equals("upldSERDAT")) {//上传期刊MARC数据文件
                vendor = request.getParameter("vendor");

                String year = request.getParameter("year");
                String errS = "";
                batch = request.getParameter("batch");

                //parse file
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(datFILE), marc_file_charset));
                String marcDATS = Common.file2String(in);
                in.close();
                marcDATS = marcDATS.substring(0, marcDATS.lastIndexOf(Character.toString((char) RT)) + 1);
                StringTokenizer marcST = new StringTokenizer(marcDATS, Character.toString((char) RT));

                int totalNUM = marcST.countTokens();
                int rightNUM = 0;

                if (totalNUM <= 0) {
                    errS = "该文件不是规范的ＭＡＲＣ数据文件！";
                    xmlString = "<FILEPARSE>\n"
                            + "<VENDOR>" + vendor + "</VENDOR>\n"
                            + "<YEAR>" + year + "</YEAR>\n"
                            + "<BATCH>" + batch + "</BATCH>\n"
                            + "<MTYPE>" + mType + "</MTYPE>\n"
                            + "<BTYPE>" + bType + "</BTYPE>\n"
                            + "<RDL_1>" + rDL_1 + "</RDL_1>\n"
                            + "<FDL_1>" + fDL_1 + "</FDL_1>\n"
                            + "<SDL_1>" + sDL_1 + "</SDL_1>\n"
                            + "<MARCFILECHARSET>" + marc_file_charset + "</MARCFILECHARSET>\n"
                            + "<DATFILE>" + datFILE + "</DATFILE>\n"
                            + "<ERRS>" + errS + "</ERRS>\n"
                            + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                            + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</FILEPARSE>";

                    xmlUtils.showXSLPage(res, xmlString, xslPage);

                    if (con != null) {
                        if (!con.isClosed()) {
                            con.close();
                        }
                    }
                    File delFile = new File(datFILE);
                    if (delFile.isFile()) {
                        delFile.delete();
                    }
                    return;
                }
                marcV = new Vector();
                while (marcST.hasMoreTokens()) {
                    tmpS = marcST.nextToken();
                    marc = new marcUtil(mType, bType, tmpS, fDL_1, sDL_1, rDL_1, marc_file_charset);
                    if (marc.isRight()) {
                        if (marcV.size() < 51) {
                            marcV.add(marc);
                        }
                        rightNUM++;
                    }
                }

                if (rightNUM == 0) {
                    errS = "该文件不是规范的ＭＡＲＣ数据文件！";
                    File delFile = new File(datFILE);
                    if (delFile.isFile()) {
                        delFile.delete();
                    }
                    marcV = null;
                }

                // Same index settings and matching rule lookups as the book upload, echoed in
                // MARCIDX and RESEARCH.
                tmpS = "select LANGUAGE,AUTIDX,CLAIDX,CTRLIDX,ISBNIDX,ORDIDX,PUBIDX,SUBIDX,TITIDX,UNIIDX from p_marc where marcname='" + StringUtil.changeForSafeSql(mType) + "' and booktype=" + Integer.parseInt(bType.trim());
                tmpS = DbUtil.xmlQuery(con, tmpS);
                if (tmpS.length() > 23) {
                    tmpS = tmpS.substring(23);
                }

                String researchConfig = "";
                researchConfig = "select researchsign from p_research where marcname='" + StringUtil.changeForSafeSql(mType) + "' and booktype=" + Integer.parseInt(bType.trim());
                researchConfig = DbUtil.sqlSELECT(con, researchConfig);

                xmlString = "<FILEPARSE>\n"
                        + "<VENDOR>" + vendor + "</VENDOR>\n"
                        + "<YEAR>" + year + "</YEAR>\n"
                        + "<BATCH>" + batch + "</BATCH>\n"
                        + "<MTYPE>" + mType + "</MTYPE>\n"
                        + "<BTYPE>" + bType + "</BTYPE>\n"
                        + "<RDL_1>" + rDL_1 + "</RDL_1>\n"
                        + "<FDL_1>" + fDL_1 + "</FDL_1>\n"
                        + "<SDL_1>" + sDL_1 + "</SDL_1>\n"
                        + "<MARCFILECHARSET>" + marc_file_charset + "</MARCFILECHARSET>\n"
                        + "<DATFILE>" + datFILE + "</DATFILE>\n"
                        + "<ERRS>" + errS + "</ERRS>\n"
                        + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                        + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + "<MARCIDX>" + tmpS + "</MARCIDX>"
                        + "<RESEARCH>" + researchConfig + "</RESEARCH>"
                        + "</FILEPARSE>";

                xmlUtils.showXSLPage(res, xmlString, xslPage);
                return;
            } else if (cmdACT.equals("marcviewSERDAT")) {//MARC期刊记录预览
                int totalNUM = new Integer(request.getParameter("totalNUM")).intValue();
                int marcNO = new Integer(request.getParameter("marcNO")).intValue();

                if (totalNUM > marcV.size()) {
                    totalNUM = marcV.size();
                }

                if (marcNO >= totalNUM) {
                    marcNO = totalNUM - 1;
                }

                if (marcNO < 0 || marcNO >= totalNUM) {
                } else {
                    marc = (marcUtil) marcV.elementAt(marcNO);
                }

                int marcPRE = 0;
                int marcNEXT = 0;
                if (marcNO > 0) {
                    marcPRE = marcNO - 1;
                }
                if (marcNO < totalNUM) {
                    marcNEXT = marcNO + 1;
                }

                if (marc.isRight()) {
                    xmlString = "<MARCVIEW>\n"
                            + "<MARCPRE>" + marcPRE + "</MARCPRE>\n"
                            + "<MARCNEXT>" + marcNEXT + "</MARCNEXT>\n"
                            + "<RIGHT>1</RIGHT>\n"
                            + "<ERR>0</ERR>\n"
                            + "<CONTENT>" + marc.outPutField() + "</CONTENT>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</MARCVIEW>\n";
                } else {
                    xmlString = "<MARCVIEW>\n"
                            + "<MARCPRE>" + marcPRE + "</MARCPRE>\n"
                            + "<MARCNEXT>" + marcNEXT + "</MARCNEXT>\n"
                            + "<RIGHT>0</RIGHT>\n"
                            + "<ERR>ＭＡＲＣ格式错误！</ERR>\n"
                            + "<MARC><SRC>" + marc.getMarcContent() + "</SRC></MARC>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "</MARCVIEW>\n";
                }
                xmlUtils.showXSLPage(res, xmlString, xslPage);
                return;
            } else if (cmdACT.equals("loadSERDAT")) {//加载期刊到数据库
                int existNUM = 0, existBIB = 0, rightNUM = 0, failNUM = 0;
                StringBuffer buffXML = new StringBuffer();
                buffXML.append("<ROWSET>\n</ROWSET>");
                String retS = "";
                String userLib = us.getLibcode();
                BufferedReader bufferedreader = new BufferedReader(
                        new InputStreamReader(
                        new FileInputStream(datFILE), marc_file_charset));
                String year = request.getParameter("year");
                batch = request.getParameter("batch");
                vendor = request.getParameter("vendor");


                BulkTable uniBT = marcUtil.initUniBT(con, mType, bType);
                BulkTable idxBT = marcUtil.initIdxBT(con, mType, bType);

                DbUtil.sqlSELECT(con, "select libcode from p_serbatch where batchno = '" + batch + "'");


                String researchsign = request.getParameter("researchsign");
                //输出已存在的Excel
                String fileName = "exportLoad.xls";
                FileOutputStream fos = new FileOutputStream(this.uploadDirPath + "/" + fileName);
                jxl.write.WritableWorkbook workbook = jxl.Workbook.createWorkbook(fos);
                jxl.write.WritableSheet sheet = workbook.createSheet("Sheet1", 0);
                //字体及格式设置
                jxl.write.WritableFont NormalFont = new jxl.write.WritableFont(jxl.write.WritableFont.ARIAL, 10);
                jxl.write.WritableFont BoldFont = new jxl.write.WritableFont(jxl.write.WritableFont.ARIAL, 14, jxl.write.WritableFont.BOLD);
                jxl.write.WritableCellFormat wcf_title = new jxl.write.WritableCellFormat(BoldFont);
                wcf_title.setAlignment(jxl.format.Alignment.CENTRE);
                wcf_title.setWrap(false);
                jxl.write.WritableCellFormat wcf_left = new jxl.write.WritableCellFormat(NormalFont);
                wcf_left.setWrap(false);
                // The title row is merged over columns 0 to 11, while the headings fill columns 0
                // to 10.
                sheet.mergeCells(0, 0, 11, 0);
                sheet.addCell(new jxl.write.Label(0, 0, "查重到的书目", wcf_title));
                sheet.addCell(new jxl.write.Label(0, 1, "书目记录号", wcf_left));
                sheet.addCell(new jxl.write.Label(1, 1, "ISSN", wcf_left));
                sheet.addCell(new jxl.write.Label(2, 1, "价格", wcf_left));
                sheet.addCell(new jxl.write.Label(3, 1, "题名", wcf_left));
                sheet.addCell(new jxl.write.Label(4, 1, "著者", wcf_left));
                sheet.addCell(new jxl.write.Label(5, 1, "出版社", wcf_left));
                sheet.addCell(new jxl.write.Label(6, 1, "统一刊号", wcf_left));
                sheet.addCell(new jxl.write.Label(7, 1, "订购号", wcf_left));
                sheet.addCell(new jxl.write.Label(8, 1, "出版周期", wcf_left));
                sheet.addCell(new jxl.write.Label(9, 1, "本馆预订复本数", wcf_left));
                sheet.addCell(new jxl.write.Label(10, 1, "中心馆预订复本数", wcf_left));

                boolean isExit = false;
                String marcSTR = "", tmps = "", delStr = "", restSTR = "";

                try {
                    delStr = request.getParameter("delStr");
                } catch (Exception e) {
                    delStr = "";
                }

                //如果执行是删除字段操作，删除特殊字符前面的内容
                String[] spStr = null;
                if (delStr == null || delStr.equals("") || delStr.equals("null")) {
                } else {
                    spStr = delStr.split(",");
                }
                boolean flag = false;

                while (!flag) {
                    marcSTR = "";
                    for (int j = 0; j < 50; j++) {
                        if ((tmps = bufferedreader.readLine()) != null) {
                            marcSTR += tmps;
                        } else {
                            flag = true;
                        }
                    }
                    marcSTR = restSTR + marcSTR;
                    restSTR = marcSTR.substring(marcSTR.lastIndexOf(Character.toString((char) RT)) + 1);
                    marcSTR = marcSTR.substring(0, marcSTR.lastIndexOf(Character.toString((char) RT)) + 1);
                    StringTokenizer stringtokenizer = new StringTokenizer(marcSTR, Character.toString((char) RT));

                    while (stringtokenizer.hasMoreTokens()) {
                        tmps = stringtokenizer.nextToken();
                        marc = new marcUtil(mType, bType, tmps, fDL_1, sDL_1, rDL_1, marc_file_charset);

                        if (marc.isRight()) {
                            con.close();
                            con = cp.getConnection();

                            marc.setBatch(batch);
                            marc.setVendor(vendor);

                            marc.setUniBT(uniBT);
                            marc.setIdxBT(idxBT);

                            marc.setCreateman(us.getLoginID());

                            // Set before matching so that isExistBibFree runs with the
                            // order-lookup flag on.
                            marc.setIsOrderFindbook(true);
                            marc.isExistBibFree(con, researchsign);

                            String bookrecno = null;
                            String bookrecnos = "";
                            String ordercount = "0";
                            String libordercount = "0";
                            if (marc.isExist()) {
                                // Several matches arrive joined by " [[ ". They become a comma
                                // list for the IN clauses, and the first becomes bookrecno: "12 [[
                                // 34" gives bookrecnos "12,34" and bookrecno "12".
                                bookrecnos = marc.getBookRecno();
                                if (bookrecnos != null && bookrecnos.indexOf(" [[ ") != -1) {
                                    bookrecnos = bookrecnos.replaceAll(" \\[\\[ ", ",");
                                }
                                if (bookrecnos.indexOf(",") != -1) {
                                    bookrecno = bookrecnos.substring(0, bookrecnos.indexOf(","));
                                } else {
                                    bookrecno = bookrecnos;
                                }

                                existBIB++; //本书目已存在

                                // Total copies ordered for any of the matched records in the given
                                // year with ordertype 0, 1 or 2. The user's library share is
                                // queried only when that total is above zero.
                                libordercount = DbUtil.sqlSELECT(con, "select sum(COPIES) from ser_order where bookrecno in (" + bookrecnos + ") "
                                        + "and ordertype in(1,2,0) and ordyear ='" + year + "'");
                                if (libordercount.trim().equals("") || libordercount.trim().equals("null")) {
                                    libordercount = "0";
                                } else if (Integer.parseInt(libordercount) > 0) {
                                    ordercount = DbUtil.sqlSELECT(con, "select sum(COPIES) from ser_order where bookrecno in (" + bookrecnos + ")"
                                            + " and ordertype in(1,2,0) and ordyear ='" + year + "' and libcode='" + userLib + "'");
                                    if (ordercount.trim().equals("") || ordercount.trim().equals("null")) {
                                        ordercount = "0";
                                    }
                                }

                                isExit = true;
                            }

                            try {
                                //如果存在要删除的字段，做删除
                                if (spStr != null) {
                                    for (int i = 0; i < spStr.length; i++) {
                                        marc.delField(spStr[i]);
                                    }
                                }
                                // insBib_ser receives both the first matched number and the full
                                // comma list, plus the two order counts.
                                retS = marc.insBib_ser(con, year, bookrecno, bookrecnos, ordercount, libordercount);

                                // Failure is again any "-1" in the returned text. Success updates
                                // the list, export and counters only for records flagged by
                                // isExit.
                                if (retS.indexOf("-1") != -1) {
                                    failNUM++;
                                } else {
                                    rightNUM++;
                                    if (isExit) {
                                        // As in loadDB, the XML list stops at 2000 matches.
                                        if (existBIB < 2001) {
                                            marc.listSerVendor(con, marc.getBookRecno(), buffXML, existBIB);
                                        }

                                        String listSql = "select bookrecno,isbn,issn,price,title,author,publisher,UNIONNO,ORDERNO,FREQUENCY,"
                                                + "ordercount,libordercount from book_vendor where recno=" + marc.getBookRecno();
                                        try {
                                            String retStr = DbUtil.sqlSELECT(con, listSql);
                                            if (retStr.indexOf("]]") != -1) {
                                                String[] arr = retStr.split("\\]\\]");
                                                // Serial rows have 12 columns. Column 1 takes the
                                                // ISBN and falls back to the ISSN when the ISBN is
                                                // blank.
                                                if (arr.length == 12) {
                                                    String isbn = arr[1];//isbn
                                                    if (isbn == null || isbn.trim().equals("")) {
                                                        isbn = arr[2];
                                                    }

                                                    sheet.addCell(new jxl.write.Label(0, existBIB + 1, arr[0], wcf_left));
                                                    //isbn
                                                    sheet.addCell(new jxl.write.Label(1, existBIB + 1, isbn, wcf_left));
                                                    //价格
                                                    sheet.addCell(new jxl.write.Label(2, existBIB + 1, arr[3], wcf_left));
                                                    //题名
                                                    sheet.addCell(new jxl.write.Label(3, existBIB + 1, arr[4], wcf_left));
                                                    //著者
                                                    sheet.addCell(new jxl.write.Label(4, existBIB + 1, arr[5], wcf_left));
                                                    //出版社
                                                    sheet.addCell(new jxl.write.Label(5, existBIB + 1, arr[6], wcf_left));
                                                    //统一刊号
                                                    sheet.addCell(new jxl.write.Label(6, existBIB + 1, arr[7], wcf_left));
                                                    //订购号
                                                    sheet.addCell(new jxl.write.Label(7, existBIB + 1, arr[8], wcf_left));
                                                    //出版周期
                                                    sheet.addCell(new jxl.write.Label(8, existBIB + 1, arr[9], wcf_left));
                                                    //本馆预订复本数
                                                    sheet.addCell(new jxl.write.Label(9, existBIB + 1, arr[10], wcf_left));
                                                    //中心馆预订复本数
                                                    sheet.addCell(new jxl.write.Label(10, existBIB + 1, arr[11], wcf_left));
                                                }
                                            }
                                        } catch (Exception ex) {
                                        }
                                        isExit = false;
                                    }
                                }
                            } catch (SQLException e) {
                                // Unlike loadDB, an SQLException here counts one failure and the
                                // token loop goes on with the next record.
                                System.out.println(retS);
                                retS = "-1";
                                failNUM++;
                            }
                        } else {
                            failNUM++;
                        }
                    }
                }
                fos.flush();
                workbook.write();
                workbook.close();
                fos.close();

                String filestr = "";
                if (existBIB > 2000) {
                    filestr = "<FILENAME>" + fileName + "</FILENAME>";
                }

                bufferedreader.close();
                // Serial loads log to log_ser with action code 40101, the vendor and the year.
                us.setLogtab("log_ser");
                us.log(con, "40101", rightNUM, vendor, year, failNUM + "");

                xmlString = buffXML.toString();

                String msgXML = "<MARCLOAD>\n"
                        + "<VENDOR>" + vendor + "</VENDOR>\n"
                        + "<YEAR>" + year + "</YEAR>\n"
                        + "<BATCH>" + batch + "</BATCH>\n"
                        + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                        + "<EXIST>" + existNUM + "</EXIST>\n"
                        + "<EXISTBIB>" + existBIB + "</EXISTBIB>\n"
                        + "<FAIL>" + failNUM + "</FAIL>\n"
                        + "<MTYPE>" + mType + "</MTYPE>\n"
                        + "<BTYPE>" + bType + "</BTYPE>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + filestr
                        + "</MARCLOAD>\n";
                // Fixed serial result page, independent of the xsl parameter.
                String xsl = "../series/showChkRepeatResult.xsl";
                String sessionXML = us.getSessionXML();
                xmlString = xmlUtils.xmlMerg(xmlString, msgXML);
                xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);

                xmlUtils.showXSLPage(res, xmlString, xsl);

                File delFile = new File(datFILE);//delete the uploaded file    
                if (delFile.isFile()) {
                    delFile.delete();
                }
                marcV = null;
                return;
            } /*
             * 图书查重：上传MARC数据文件并预览
             */ else if (cmdACT.equals("upldMARCDAT_hold")) {
                // Preview for the duplicate-check load. It reads the file byte by byte, cuts
                // records at RT, and decodes each one with the file charset. It caches up to 50
                // valid records and stops early on too many records or an unrecognizable file.
                // rDL_1 must be a decimal character code, as in loadMIDDB.
                String errS = "";
                int totalNUM = 0, rightNUM = 0, testCount = 0, k = 0;
                //parse file
                String rSp = Character.toString((char) (Integer.parseInt(rDL_1)));

                char[] buffCha = new char[102400];
                String sDat = "";
                String marcStr = "";
                int ip = 0;
                int opsition = 0;
                marcV = new Vector();
                // Holds the bytes of the record being built. A record longer than 8192000 bytes
                // overruns it, the store throws, and the request ends as a ServletException.
                byte[] b_arr = new byte[8192000];
                int arr_count = 0;
                InputStream input = null;
                input = new FileInputStream(new File(datFILE));
                while ((opsition = input.read()) != -1) {
                    // Carriage returns are dropped and line feeds become spaces, so a record
                    // broken across lines is rejoined with a space where each line ended.
                    if (opsition == ENTER_1 || opsition == ENTER_2) {
                        if (opsition == ENTER_2) {
                            b_arr[arr_count++] = (byte) 32;
                        }
                        continue;
                    }
                    // Bytes other than RT are buffered; the RT byte itself is kept as the last
                    // byte of the record.
                    if (opsition != RT) {
                        b_arr[arr_count++] = (byte) opsition;
                        continue;
                    }

                    /**
                     * 成功读取一条记录正常处理           
                     */
                    b_arr[arr_count++] = (byte) opsition;

                    sDat = new String(b_arr, 0, arr_count, marc_file_charset);
                    // A decoded record shorter than 24 characters is not treated as a record. Its
                    // closing RT is turned into a space and reading continues, so the fragment
                    // becomes the start of the next record: 10 bytes plus RT give 11 characters
                    // and are merged.
                    if (sDat.length() < 24) {
                        b_arr[arr_count - 1] = (byte) 32;
                        continue;
                    }

                    // The buffer is reset only after a record of 24 or more characters is
                    // accepted.
                    arr_count = 0;

                    // The size check runs at each record end before parsing, so the scan stops
                    // when a record arrives after 50 are cached. The < 51 test below never rejects
                    // a record here.
                    if (marcV.size() > 49) {
                        break;
                    }
                    /*
                     * 读取超过2000条仍未取满预览记录时，拒绝接收
                     */
                    if (testCount > 2000) {
                        // testCount counts parsed records. Once more than 2000 have been parsed
                        // without filling the cache, the scan stops with this error text.
                        errS = "该文件前2000条中的合格数目仅有" + rightNUM + "条,合格率太低,不允许接收!";
                        break;
                    }

                    // k advances only while no record has contained rSp. Because k++ returns the
                    // old value, the 202nd such record (k already 201) stops the scan.
                    if (totalNUM == 0 && k++ > 200) {//如果读取前200条数据都无法识别，提示文件不是规范的MARC数据
                        errS = "该文件不是规范的ＭＡＲＣ数据文件！";
                        break;
                    }

                    // Only text containing the chosen delimiter is counted and parsed. With rDL_1
                    // "29", every record qualifies because it ends with RT.
                    if (sDat.indexOf(rSp) != -1) {//正常的一行数据                                                       
                        try {

                            marcStr = sDat;
                            totalNUM++;
                            testCount++;
                            marc = new marcUtil(mType, bType, marcStr, fDL_1, sDL_1, rDL_1, marc_file_charset);
                            if (marc.isRight()) {
                                if (marcV.size() < 51) {
                                    marcV.add(marc);
                                }
                                rightNUM++;
                            }
                        } //解析出错时只打印，继续读取
                        catch (NullPointerException y) {
                            // Parse errors are printed and the record skipped; reading continues
                            // with the next record.
                            System.out.println("出错=" + y.toString() + "\n" + marcStr);
                        } catch (MalformedInputException m) {
                            System.out.println("读取文件出错=" + m + "\n" + marcStr);
                        } catch (Exception e) {
                            System.out.println("出错=" + e.toString() + "\n" + marcStr);
                        }
                    }
                }
                //没有识别出记录或没有合格记录时，判断文件不是规范的marc数据
                if (totalNUM <= 0 || rightNUM == 0) {
                    // When no record was found or none is valid, an error page is sent, the
                    // connection closed, and the cache cleared.
                    errS = "该文件不是规范的ＭＡＲＣ数据文件！";
                    xmlString = "<FILEPARSE>\n"
                            + "<MTYPE>" + mType + "</MTYPE>\n"
                            + "<BTYPE>" + bType + "</BTYPE>\n"
                            + "<RDL_1>" + rDL_1 + "</RDL_1>\n"
                            + "<FDL_1>" + fDL_1 + "</FDL_1>\n"
                            + "<SDL_1>" + sDL_1 + "</SDL_1>\n"
                            + "<MARCFILECHARSET>" + marc_file_charset + "</MARCFILECHARSET>\n"
                            + "<DATFILE>" + datFILE + "</DATFILE>\n"
                            + "<ERRS>" + errS + "</ERRS>\n"
                            + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                            + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                            + "<STYLE>" + us.getStyle() + "</STYLE>"
                            + "<BOOKAREA>" + cs.getBookArea() + "</BOOKAREA>"
                            + "</FILEPARSE>";
                    xmlUtils.showXSLPage(res, xmlString, xslPage);
                    if (con != null) {
                        if (!con.isClosed()) {
                            con.close();
                        }
                    }
                    File delFile = new File(datFILE);
                    delFile.isFile();
                    marcV = null;
                    return;
                }

                tmpS = "select LANGUAGE,AUTIDX,CLAIDX,CTRLIDX,ISBNIDX,ORDIDX,PUBIDX,SUBIDX,TITIDX,UNIIDX from p_marc where marcname='" + StringUtil.changeForSafeSql(mType) + "' and booktype=" + Integer.parseInt(bType.trim());
                tmpS = DbUtil.xmlQuery(con, tmpS);
                if (tmpS.length() > 23) {
                    tmpS = tmpS.substring(23);
                }

                String researchConfig = "";
                researchConfig = "select researchsign from p_research where marcname='" + StringUtil.changeForSafeSql(mType) + "' and booktype=" + Integer.parseInt(bType.trim());
                researchConfig = DbUtil.sqlSELECT(con, researchConfig);

                // The success response also carries testCount and the CalSession's book area.
                xmlString = "<FILEPARSE>\n"
                        + "<MTYPE>" + mType + "</MTYPE>\n"
                        + "<BTYPE>" + bType + "</BTYPE>\n"
                        + "<RDL_1>" + rDL_1 + "</RDL_1>\n"
                        + "<FDL_1>" + fDL_1 + "</FDL_1>\n"
                        + "<SDL_1>" + sDL_1 + "</SDL_1>\n"
                        + "<MARCFILECHARSET>" + marc_file_charset + "</MARCFILECHARSET>\n"
                        + "<DATFILE>" + datFILE + "</DATFILE>\n"
                        + "<ERRS>" + errS + "</ERRS>\n"
                        + "<TOTAL>" + totalNUM + "</TOTAL>\n"
                        + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                        + "<testCount>" + testCount + "</testCount>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + "<MARCIDX>" + tmpS + "</MARCIDX>"
                        + "<RESEARCH>" + researchConfig + "</RESEARCH>"
                        + "<BOOKAREA>" + cs.getBookArea() + "</BOOKAREA>"
                        + "</FILEPARSE>";

                xmlUtils.showXSLPage(res, xmlString, xslPage);

                return;

            } /*
             * 图书查重并入库
             */ else if (cmdACT.equals("loadDB_hold")
                    || cmdACT.equals("marcVIEW_hold")) {

                //配置文件
                LibraryConfig.loadConfig(con);//加载编目配置项
                // Both commands parse the same load options and holding mapping. marcVIEW_hold
                // renders one cached record with an optional holdings preview, while loadDB_hold
                // streams the whole file and writes to the database.
                BiblioSolrService biblioSolrService = null;
                // Solr indexing is on only when the catalogue setting equals 1. biblioSolrService
                // stays null otherwise, and every use below is guarded by builSolr.
                int isBuildSolr = LibraryConfig.getIsBuildSolr();
                boolean builSolr = false;
                if(isBuildSolr == 1){
                    builSolr = true;
                }
                if(builSolr){
                    biblioSolrService = new BiblioSolrServiceImpl();
                }
                //是否增加馆藏的配置项
                String isDoHold = request.getParameter("isDoHold");
                // Options arrive as strings compared with equals, and most default to "0" or ""
                // when absent.
                if (isDoHold == null) {
                    isDoHold = "0";
                }
                //匹配到书目时的处理方式
                String isDoWhenMore = request.getParameter("isDoWhenMore");
                //匹配规则选择
                String researchsign = request.getParameter("researchsign");
                //是否编目已的配置项
                String isDoFinish = request.getParameter("isDoFinish");
                // isDoWhenMore and researchsign above get no default. A null in either makes the
                // equals call that reads it throw inside the per-record try, so that record counts
                // as failed.
                if (isDoFinish == null) {
                    isDoFinish = "0";
                }
                //是否增加856的配置项
                String isAdd856 = request.getParameter("isAdd856");
                if (isAdd856 == null) {
                    isAdd856 = "0";
                }
                //增加新字段名称
                String addName = request.getParameter("addName");
                // addName defaults to 856 and names the field that do856Add copies from the file
                // into a matched record.
                if (addName == null || addName.equals("")) {
                    addName = "856";
                }
                //书区，非空时为记录生成新的控制号
                String bookArea = request.getParameter("bookArea");
                // A non-empty bookArea makes doCtrlnoThisMarc give each inserted or updated record
                // a new control number from that area.
                if (bookArea == null) {
                    bookArea = "";
                }
                String isDoKindno = request.getParameter("isDoKindno");
                if (isDoKindno == null) {
                    isDoKindno = "";
                }
                String isDoHoldBarcodes = request.getParameter("isDoHoldBarcodes");
                if (isDoHoldBarcodes == null) {
                    isDoHoldBarcodes = "0";
                }
                //是否增加905的配置项
                String isDo905 = request.getParameter("isDo905");
                if (isDo905 == null) {
                    isDo905 = "";
                }
                // isRegBookrecno "1" stores old-to-new number mappings. oldType and oldMARCField
                // describe where the old number came from and are saved with it.
                String isRegBookrecno = request.getParameter("isRegBookrecno");//是否记录老书目
                String oldType = "";
                oldType = request.getParameter("oldType");//老书目记录号来源字段
                String oldMARCField = "";
                oldMARCField = request.getParameter("oldMARCField");//老书目记录号来源字段名

                if (isRegBookrecno == null) {
                    isRegBookrecno = "";
                }

                // notFindDoType "1" writes unmatched records to an output file instead of
                // inserting them.
                String notFindDoType = request.getParameter("notFindDoType");//未找到时候处理
                if (notFindDoType == null) {
                    notFindDoType = "0";
                }

                // isISBN13 "1" leads to setIsbnPrimary(false) before matching; any other value
                // leads to setIsbnPrimary(true).
                String isISBN13 = request.getParameter("isISBN13");
                if (isISBN13 == null) {
                    isISBN13 = "0";
                }

                String composeCallno = request.getParameter("composeCallno");

                // The five arrays are parallel rows of the holding mapping form and are indexed by
                // the same i. The other four must be at least as long as sourceMarc, or indexing
                // throws.
                String[] sourceMarc = request.getParameterValues("sourceMarc");
                String[] holdColStr = request.getParameterValues("holdColStr");
                String[] defaultMod = request.getParameterValues("defaultMod");
                String[] defaultValue = request.getParameterValues("defaultValue");
                String[] isSameValue = request.getParameterValues("isSameValue");
                String isOldRecno = request.getParameter("isOldRecno");
                if (isOldRecno == null) {
                    isOldRecno = "0";
                }

                //组建配置项的主表 table对象
                BulkTable conditionBt = new BulkTable();
                // A row is kept when holdColStr is non-empty and either sourceMarc has at least 3
                // characters, or sourceMarc is empty with defaultMod "1" and a non-blank default.
                // So "905a" is kept, "" with mode "1" and value "A" is kept, and "90" is dropped.
                if (sourceMarc != null) {
                    for (int i = 0; i < sourceMarc.length; i++) {
                        String sourceMarc_tmp = sourceMarc[i].trim();
                        String holdColStr_tmp = holdColStr[i];
                        //本行表示不需要配置增加此库
                        if (holdColStr_tmp == null || holdColStr_tmp.equals("")) {
                            continue;
                        }

                        String defaultMod_tmp = defaultMod[i];
                        String defaultValue_tmp = defaultValue[i].trim();
                        String isSameValue_tmp = isSameValue[i].trim();

                        if ((sourceMarc_tmp.length() == 0 && defaultMod_tmp.equals("1") && !defaultValue_tmp.equals("")) || (sourceMarc_tmp.length() >= 3)) {
                            RowHash rowhash = new RowHash();
                            rowhash.put("sourceMarc", sourceMarc_tmp);
                            rowhash.put("holdColStr", holdColStr_tmp);
                            rowhash.put("defaultMod", defaultMod_tmp);
                            rowhash.put("defaultValue", defaultValue_tmp);
                            rowhash.put("isSameValue", isSameValue_tmp);
                            //插入一行
                            conditionBt.putValueByRow(rowhash);
                        }
                    }
                }

                //预览操作
                if (cmdACT.equals("marcVIEW_hold")) {
                    // Preview with the same clamping as marcVIEW; it needs marcV from
                    // upldMARCDAT_hold.
                    int totalNUM = new Integer(request.getParameter("totalNUM")).intValue();
                    int marcNO = new Integer(request.getParameter("marcNO")).intValue();
                    String isAfter = request.getParameter("isAfter");
                    //不能超出MARC的记录数
                    if (totalNUM > marcV.size()) {
                        totalNUM = marcV.size();
                    }
                    //不能超出MARC预览的记录数
                    if (marcNO >= totalNUM) {
                        marcNO = totalNUM - 1;
                    }
                    //记录小于0或大于总记录书时边际处理
                    if (marcNO < 0 || marcNO >= totalNUM) {
                    } else {
                        marc = (marcUtil) marcV.elementAt(marcNO);
                    }

                    int marcPRE = 0;
                    int marcNEXT = 0;
                    //前一条记录的位置
                    if (marcNO > 0) {
                        marcPRE = marcNO - 1;
                    }
                    //后一条记录的位置
                    if (marcNO < totalNUM) {
                        marcNEXT = marcNO + 1;
                    }

                    // When isAfter is absent or "0", the holdings preview is left out. Otherwise
                    // marcAddHold runs in "XML" mode with no record number, and its output fills
                    // HOLDLIST.
                    if (marc.isRight()) {
                        String oldrecno = "";
                        if (isOldRecno.equals("1")) {
                            oldrecno = marc.getOldBookrecno();
                        }
                        BulkTable fieldBt = marc.getFldBT();
                        // The call number is composed from the record's field table, with US as
                        // the subfield separator and the composeCallno rule.
                        String callno = compose_marc.getMarcCallno(Character.toString((char) US), fieldBt, composeCallno);//取得索书号
                        xmlString = "<MARCVIEW>\n"
                                + "<ISOLDRECNO>" + isOldRecno + "</ISOLDRECNO>\n"
                                + "<OLDRECNO>" + oldrecno + "</OLDRECNO>"
                                + "<MARCPRE>" + marcPRE + "</MARCPRE>\n" //上一个记录的位置
                                + "<MARCNEXT>" + marcNEXT + "</MARCNEXT>\n"
                                + "<RIGHT>1</RIGHT>\n"
                                + "<ERR>0</ERR>\n"
                                + "<CONTENT>" + marc.outPutField() + "</CONTENT>\n" //可编辑的字段内容
                                + ((isAfter == null || isAfter.equals("0")) ? "" : ("<HOLDLIST>" + compose_marc.marcAddHold("", con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "XML", isDoHoldBarcodes) + "</HOLDLIST>"))
                                + "<STYLE>" + us.getStyle() + "</STYLE>"
                                + "<BOOKAREA>" + cs.getBookArea() + "</BOOKAREA>"
                                + "</MARCVIEW>\n";

                        // Clears the local reference once the XML is built.
                        marc = null;
                    } else {
                        // The raw source is escaped for & and < here so that it can sit inside the
                        // XML document.
                        xmlString = "<MARCVIEW>\n"
                                + "<MARCPRE>" + marcPRE + "</MARCPRE>\n"
                                + "<MARCNEXT>" + marcNEXT + "</MARCNEXT>\n"
                                + "<RIGHT>0</RIGHT>\n"
                                + "<ERR>ＭＡＲＣ格式错误！</ERR>\n"
                                + "<MARC><SRC>" + marc.getMarcContent().replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</SRC></MARC>\n"
                                + "<STYLE>" + us.getStyle() + "</STYLE>"
                                + "<BOOKAREA>" + cs.getBookArea() + "</BOOKAREA>"
                                + "</MARCVIEW>\n";
                    }
                    xmlUtils.showXSLPage(res, xmlString, xslPage);
                    return;
                }


                int totalNum = 0;
                int existNUM = 0, rightNUM = 0, failNUM = 0, updBibNum = 0;
                // holdAddBib counts records for which a holding step ran. holdFailBib,
                // holdNullBib, holdRight and holdFail split that into failed calls, empty results,
                // and per-statement outcomes.
                int holdAddBib = 0,//增加馆藏书目数
                        holdFailBib = 0,//增加馆藏书目数失败
                        holdNullBib = 0,//增加馆藏书目为空
                        holdRight = 0,
                        holdFail = 0;
                StringBuffer holdFailMsgBuff = new StringBuffer();
                StringBuffer bibErrorMsgBuff = new StringBuffer();//书目记录错误
                StringBuffer bibFormatErrMsgBuff = new StringBuffer();//格式错误

                String retS = "";


                BulkTable uniBT = marcUtil.initUniBT(con, mType, bType);
                BulkTable idxBT = marcUtil.initIdxBT(con, mType, bType);


                String message = "";//处理出错信息
                File outMarcfile = null;
                String fileStr = "";
                OutputStreamWriter osw = null;
                StringBuffer outString = new StringBuffer();
                FileOutputStream fos = null;
                int outMarcNum = 0;
                // With notFindDoType "1", unmatched records are gathered in outString and written
                // at the end to outMarc<millis>.marc in the file charset. An error creating the
                // file is only printed, and osw then stays null.
                if (notFindDoType.equals("1")) {
                    try {
                        Calendar c = Calendar.getInstance();
                        fileStr = "outMarc" + c.getTimeInMillis() + ".marc";
                        outMarcfile = new File(uploadDirPath + "/" + fileStr);
                        fos = new FileOutputStream(outMarcfile);
                        osw = new OutputStreamWriter(fos, marc_file_charset);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Draws one value from biblios_sq before the load. Together with the value drawn
                // after it, the difference minus one counts the numbers taken in between: 1000
                // before and 1051 after give 50. Values drawn by other sessions in the meantime
                // are included.
                String bookrecnoBefore = DbUtil.sqlSELECT(con, "select biblios_sq.nextval from dual");



                // Delimiter from rDL_1 as a decimal code, as in the preview.
                String rSp = Character.toString((char) (Integer.parseInt(rDL_1)));

                byte[] b_arr = new byte[8192000];
                int arr_count = 0;
                InputStream input = null;
                String sDat = "";
                String marcStr = "";
                int ip = 0;
                int opsition = 0;

                //修改书目的变量
                String oldrecno = "";
                String tmpStr = "";
                BulkTable fieldBt = new BulkTable();
                String callno = "";

                String bookrecno = "";
                String tmpBarcode = "";
                try {
                    input = new FileInputStream(new File(datFILE));
                    // Same byte assembly as upldMARCDAT_hold, but without the preview limits:
                    // every record of 24 or more characters that contains rSp is processed.
                    while ((opsition = input.read()) != -1) {

                        try {

                            if (opsition == ENTER_1 || opsition == ENTER_2) {
                                if (opsition == ENTER_2) {
                                    b_arr[arr_count++] = (byte) 32;
                                }
                                continue;
                            }

                            if (opsition != RT) {
                                b_arr[arr_count++] = (byte) opsition;
                                continue;
                            }

                            /**
                             * 成功读取一条记录正常处理           
                             */
                            b_arr[arr_count++] = (byte) opsition;

                            sDat = new String(b_arr, 0, arr_count, marc_file_charset);
                            if (sDat.length() < 24) {
                                b_arr[arr_count - 1] = (byte) 32;
                                continue;
                            }

                            arr_count = 0;
                        } catch (Exception e) {
                            // A store past the end of the buffer lands here. The buffered bytes
                            // are printed, the buffer is emptied, and processing continues with
                            // that partial text in sDat.
                            System.out.println(e.toString());
                            sDat = new String(b_arr, 0, arr_count - 1, marc_file_charset);
                            System.out.println("超长marc的部分:" + sDat);
                            arr_count = 0;
                        }

                        // Takes a fresh connection at each record end, and again below for each
                        // valid record.
                        con.close();
                        con = cp.getConnection();
                        if (sDat.indexOf(rSp) != -1) {

                            try {
                                marcStr = sDat;
                                //新建对应的marc对象
                                marc = new marcUtil(mType, bType, marcStr, fDL_1, sDL_1, rDL_1, marc_file_charset);
                                totalNum++;
                                if (marc.isRight()) {//如果格式正确则入库操作
                                    // old_sign marks that no holding step ran. Any other value
                                    // left after the branches is counted in the holding totals.
                                    String holdRes = "old_sign";

                                    con.close();
                                    con = cp.getConnection();

                                    marc.setUniBT(uniBT);
                                    marc.setIdxBT(idxBT);

                                    marc.setCreateman(us.getLoginID());

                                    fieldBt = marc.getFldBT();
                                    callno = compose_marc.getMarcCallno(Character.toString((char) US), fieldBt, composeCallno);//取得索书号

                                    // With isOldRecno "1", the record's own old number decides. A
                                    // missing number means failure; a number found exactly once in
                                    // biblios means an existing record; anything else means the
                                    // record is inserted under that number.
                                    if (isOldRecno.equals("1")) {//有旧记录号
                                        oldrecno = marc.getOldBookrecno();
                                        if (oldrecno == null || oldrecno.equals("")) {//没有000字段对应的旧记录号
                                            System.out.println("无000字段:" + marcStr);
                                            // Failed records are listed by their ISBN field value
                                            // in BIBERRORMSG.
                                            bibErrorMsgBuff.append(marc.getFieldValueOne(marc.getUFLD_Field("isbn"))).append("\n");
                                            failNUM++;
                                        } else {
                                            tmpStr = "select count(*) from biblios where bookrecno=" + oldrecno;
                                            tmpStr = DbUtil.sqlSELECT(con, tmpStr);
                                            // Only a count of exactly "1" counts as present.
                                            if (tmpStr != null && tmpStr.equals("1")) {//已在系统中有此书
                                                existNUM++;
                                                bookrecno = oldrecno;
                                                // Mappings made here record type "1" and field
                                                // "000".
                                                if (isRegBookrecno.equals("1")) {//保存对应关系
                                                    oldrecno = marc.getOldBookrecno();
                                                    doAddBookrecnoSign(con, user_libcode, oldrecno, bookrecno, "1", "000");
                                                }
                                                // isDoWhenMore picks the action for a match. "-1"
                                                // only copies the added field and 905 into the
                                                // stored record. "0" does that and adds holdings.
                                                // "1" updates the stored record through updBib as
                                                // catalogued and adds holdings. "2" updates only
                                                // when the stored record has finish 1, otherwise
                                                // copies the fields, and then adds holdings.
                                                if (isDoWhenMore.equals("-1")) {//根据原系统书目记录号，定位一条书目记录后，在原记录增加一条字段                                        
                                                    if (isAdd856.equals("1")) { //判断是否增加856字段
                                                        do856Add(con, marc, bookrecno, addName);
                                                    }
                                                    if (isDo905.equals("1")) {
                                                        do905Add(con, marc, bookrecno);
                                                    }
                                                } else if (isDoWhenMore.equals("0")) {//如果有则不进行修改，且增加馆藏
                                                    if (isAdd856.equals("1")) { //判断是否增加856字段
                                                        do856Add(con, marc, bookrecno, addName);
                                                    }
                                                    if (isDo905.equals("1")) {
                                                        do905Add(con, marc, bookrecno);
                                                    }
                                                    //向馆藏表中插入记录
                                                    if (isDoHold.equals("1")) {
                                                        // Holdings run only with isDoHold "1", and the
                                                        // result is handled after the branches: "-1", "", or
                                                        // statements separated by "]]" that run one by one.
                                                        holdRes = compose_marc.marcAddHold(bookrecno, con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "sql", isDoHoldBarcodes);
                                                    }
                                                } else if (isDoWhenMore.equals("1")) {//如果有且执行修改，则增加馆藏且修改书目为已编编目
                                                    // The file record takes the stored number so that
                                                    // updBib changes that record. setAudit is added only
                                                    // when isDoFinish is "1".
                                                    marc.setBookRecno(bookrecno);
                                                    marc.setCatlog(true);
                                                    marc.setCatlogman(us.getLoginID());
                                                    if (isDoFinish.equals("1")) {
                                                        marc.setAudit(true);
                                                    }
                                                    if (!bookArea.equals("")) {
                                                        doCtrlnoThisMarc(con, marc, mType, bType, bookArea, bookrecno);
                                                    }

                                                    // Only a result without "-1" counts in updBibNum;
                                                    // holdings are attempted either way.
                                                    retS = marc.updBib(con);
                                                    if (retS.indexOf("-1") == -1) {
                                                        updBibNum++; //更改书目原数据成功
                                                    }

                                                    if (isDoHold.equals("1")) {
                                                        holdRes = compose_marc.marcAddHold(bookrecno, con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "sql", isDoHoldBarcodes);
                                                    }
                                                } else if (isDoWhenMore.equals("2")) {
                                                    // finish is read from biblios, and only "1" leads to
                                                    // the update path.
                                                    String isBookFinish = DbUtil.sqlSELECT(con, "select finish from biblios where bookrecno=" + bookrecno);
                                                    if ((isBookFinish != null && isBookFinish.equals("1"))) {
                                                        //如果书目已编目，则修改书目记录
                                                        marc.setBookRecno(bookrecno);
                                                        marc.setCatlog(true);
                                                        marc.setCatlogman(us.getLoginID());
                                                        if (isDoFinish.equals("1")) {
                                                            marc.setAudit(true);
                                                        }
                                                        if (!bookArea.equals("")) {
                                                            doCtrlnoThisMarc(con, marc, mType, bType, bookArea, bookrecno);
                                                        }
                                                        retS = marc.updBib(con);
                                                        if (retS.indexOf("-1") == -1) {
                                                            updBibNum++;
                                                        }
                                                    } else {
                                                        if (isAdd856.equals("1")) { //判断是否增加856字段
                                                            do856Add(con, marc, bookrecno, addName);
                                                        }
                                                        if (isDo905.equals("1")) {
                                                            do905Add(con, marc, bookrecno);
                                                        }
                                                    }
                                                    if (isDoHold.equals("1")) {
                                                        holdRes = compose_marc.marcAddHold(bookrecno, con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "sql", isDoHoldBarcodes);
                                                    }
                                                }
                                            } else {//系统中无此书，根据000字段插入此书目记录 

                                                // No stored record has the old number, so the file
                                                // record is inserted under that number through
                                                // insBib_NoneSq. It is marked finished as "9" when
                                                // isDoFinish is "1".
                                                marc.setBookRecno(oldrecno);
                                                if (isDoFinish.equals("1")) {
                                                    marc.setFinished("9");
                                                }
                                                if (!bookArea.equals("")) {
                                                    doCtrlnoThisMarc(con, marc, mType, bType, bookArea, "");
                                                }
                                                marc.setLibcode(us.getLibcode());
                                                retS = marc.insBib_NoneSq(con);
                                                if (retS.indexOf("-1") == -1) {//插入成功
                                                    rightNUM++;

                                                    bookrecno = oldrecno;
                                                    if (isDoHold.equals("1")) {
                                                        holdRes = compose_marc.marcAddHold(oldrecno, con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "sql", isDoHoldBarcodes);
                                                    }
                                                } else {
                                                    bibErrorMsgBuff.append(marc.getFieldValueOne(marc.getUFLD_Field("isbn"))).append("\n");
                                                    failNUM++;
                                                }
                                            }

                                        }
                                    } else {//无旧记录号
                                        // Without old numbers, a match is sought either by the
                                        // composed call number or by the rule named in
                                        // researchsign.
                                        if (researchsign.equals("callno")) {
                                            marc.isExistCallno(con, callno);
                                        } else {
                                            marc.setIsOrderFindbook(true);
                                            if (isISBN13.equals("1")) {
                                                marc.setIsbnPrimary(false);
                                            } else {
                                                marc.setIsbnPrimary(true);
                                            }
                                            marc.isExistBibFree(con, researchsign);
                                        }                                        

                                        // A match counts only when getBookRecno holds no "[[", the
                                        // form in which several numbers are joined in loadSERDAT.
                                        // A value containing "[[" falls to the insert branch
                                        // below, which clears the match flag first.
                                        if (marc.isExist() && marc.getBookRecno().indexOf("[[") == -1) {//已存在
                                            bookrecno = marc.getBookRecno();//书目记录号
                                            if (isRegBookrecno.equals("1")) {//保存对应关系
                                                oldrecno = marc.getOldBookrecno(oldMARCField);
                                                doAddBookrecnoSign(con, user_libcode, oldrecno, bookrecno, oldType, oldMARCField);
                                            }
                                            //更新Solr索引
                                            if(bookrecno != null && !bookrecno.equals("")){
                                                // The matched record is reindexed synchronously;
                                                // Long.parseLong needs a purely numeric record
                                                // number.
                                                if(builSolr){
                                                    biblioSolrService.index(Long.parseLong(bookrecno));
                                                }
                                            }
                                            existNUM++;
                                            // Same isDoWhenMore actions as for old numbers. These
                                            // branches do not call setBookRecno and rely on the
                                            // number that getBookRecno already returns.
                                            if (isDoWhenMore.equals("-1")) {//根据原系统书目记录号，定位一条书目记录后，在原记录增加一条字段                                        
                                                if (isAdd856.equals("1")) { //判断是否增加856字段
                                                    do856Add(con, marc, bookrecno, addName);
                                                }
                                                if (isDo905.equals("1")) {
                                                    do905Add(con, marc, bookrecno);
                                                }
                                            } else if (isDoWhenMore.equals("0")) {//如果有则不进行修改，且增加馆藏
                                                if (isAdd856.equals("1")) { //判断是否增加856字段
                                                    do856Add(con, marc, bookrecno, addName);
                                                }
                                                if (isDo905.equals("1")) {
                                                    do905Add(con, marc, bookrecno);
                                                }

                                                if (isDoHold.equals("1")) {
                                                    holdRes = compose_marc.marcAddHold(bookrecno, con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "sql", isDoHoldBarcodes);
                                                }
                                            } else if (isDoWhenMore.equals("1")) {//如果有且执行修改，则增加馆藏且修改书目为已编编目
                                                marc.setCatlog(true);
                                                marc.setCatlogman(us.getLoginID());
                                                if (isDoFinish.equals("1")) {
                                                    marc.setAudit(true);
                                                }
                                                if (!bookArea.equals("")) {
                                                    doCtrlnoThisMarc(con, marc, mType, bType, bookArea, bookrecno);
                                                }

                                                retS = marc.updBib(con);
                                                if (retS.indexOf("-1") == -1) {
                                                    updBibNum++; //更改书目原数据成功
                                                }
                                                if (isDoHold.equals("1")) {
                                                    holdRes = compose_marc.marcAddHold(bookrecno, con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "sql", isDoHoldBarcodes);
                                                }
                                            } else if (isDoWhenMore.equals("2")) {
                                                String isBookFinish = DbUtil.sqlSELECT(con, "select finish from biblios where bookrecno=" + bookrecno);
                                                if ((isBookFinish != null && isBookFinish.equals("1"))) {
                                                    //如果书目已编目，则修改书目记录
                                                    marc.setCatlog(true);
                                                    marc.setCatlogman(us.getLoginID());
                                                    if (isDoFinish.equals("1")) {
                                                        marc.setAudit(true);
                                                    }
                                                    if (!bookArea.equals("")) {
                                                        doCtrlnoThisMarc(con, marc, mType, bType, bookArea, bookrecno);
                                                    }
                                                    retS = marc.updBib(con);
                                                    if (retS.indexOf("-1") == -1) {
                                                        updBibNum++;
                                                    }
                                                } else {
                                                    if (isAdd856.equals("1")) { //判断是否增加856字段
                                                        do856Add(con, marc, bookrecno, addName);
                                                    }
                                                    if (isDo905.equals("1")) {
                                                        do905Add(con, marc, bookrecno);
                                                    }
                                                }
                                                if (isDoHold.equals("1")) {
                                                    holdRes = compose_marc.marcAddHold(bookrecno, con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "sql", isDoHoldBarcodes);
                                                }
                                            }
                                        } else if(!marc.isExist() && notFindDoType.equals("1")){//没找到,系统设置为输出
                                            // Unmatched records with notFindDoType "1" are not
                                            // inserted. Their raw text is appended while the
                                            // counter is at most 40000, and the counter keeps
                                            // counting past that for the message.
                                            if(outMarcNum <= 40000){
                                                outString.append(sDat);
                                            }
                                            outMarcNum ++;
                                        } else {
                                            // Reached when there is no match or several matches;
                                            // clearing the flag makes the record go in as new.
                                            if (marc.isExist()) {
                                                marc.setExit(false);
                                            }
                                            if (isDoFinish.equals("1")) {
                                                marc.setFinished("9");
                                            }
                                            if (!bookArea.equals("")) {
                                                doCtrlnoThisMarc(con, marc, mType, bType, bookArea, "");
                                            }
                                            marc.setLibcode(us.getLibcode());
                                            // After a successful insert, the new number is read
                                            // through getBookRecno and used for Solr, the mapping
                                            // and holdings.
                                            retS = marc.insBib(con);
                                            if (retS.indexOf("-1") == -1) {//插入成功
                                                rightNUM++;
                                                bookrecno = marc.getBookRecno();
                                                // New records are indexed asynchronously.
                                                if(builSolr){
                                                    biblioSolrService.indexAsync(Long.parseLong(bookrecno));
                                                }
                                                if (isRegBookrecno.equals("1")) {//保存对应关系
                                                    oldrecno = marc.getOldBookrecno(oldMARCField);
                                                    doAddBookrecnoSign(con, user_libcode, oldrecno, bookrecno, oldType, oldMARCField);
                                                }
                                                if (isDoHold.equals("1")) {
                                                    holdRes = compose_marc.marcAddHold(bookrecno, con, sDL_1, fieldBt, conditionBt, isDoHold, callno, "sql", isDoHoldBarcodes);
                                                }
                                            } else {
                                                bibErrorMsgBuff.append(marc.getFieldValueOne(marc.getUFLD_Field("isbn"))).append("\n");
                                                failNUM++;
                                            }
                                        }
                                    }
                                    // Holding outcomes: "-1" counts a failed record and "" a
                                    // record with nothing to add. Anything else is split on "]]",
                                    // and each non-blank statement is run with sqlDML.
                                    if (!holdRes.equals("old_sign")) {//如果配置了馆藏信息处理执行
                                        holdAddBib++;
                                        if (holdRes.equals("-1")) {
                                            holdFailBib++;
                                        } else if (holdRes.equals("")) {
                                            holdNullBib++;
                                        } else {
                                            String[] tmpArr = holdRes.split("]]");
                                            for (int k = 0; k < tmpArr.length; k++) {
                                                if(tmpArr[k].trim().equals("")){
                                                    continue;
                                                }
                                                String restr = DbUtil.sqlDML(con, tmpArr[k]);
                                                // A failed statement is listed in HOLDFAILMSG with
                                                // its barcode, ISBN and title.
                                                if (restr.equals("-1")) {
                                                    holdFail++;
                                                    System.out.println(tmpArr[k]);
                                                    tmpBarcode = getBarcode(tmpArr[k]);
                                                    holdFailMsgBuff.append(tmpBarcode).append(" ").append("[").append(marc.getISBN()).append("]").append(" ").append("[").append(marc.getTITLE()).append("]").append("\n");
                                                } else {
                                                    holdRight++;
                                                    // With isDoKindno "1", each successful statement
                                                    // also runs updKindno. It passes the statement index
                                                    // k so that getConditionOrglib picks the matching
                                                    // mapping row's library.
                                                    if (isDoKindno.equals("1")) {
                                                        compose_marc.updKindno(con, bookrecno, callno, mType, bType, compose_marc.getConditionOrglib(conditionBt, sDL_1, fieldBt, k));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Invalid records are printed and their raw text listed in
                                    // BIBFORMATFAILMSG.
                                    System.out.println("错误的marc：" + marcStr);
                                    bibFormatErrMsgBuff.append(marcStr).append("\n");
                                    failNUM++;
                                }
                            } catch (SQLException sqle) {
                                // Any failure while handling one record counts it as failed, and
                                // the loop moves on to the next record.
                                System.out.println("出错=" + sqle.toString() + "\n" + marcStr);
                                failNUM++;
                            } catch (NullPointerException y) {
                                System.out.println("出错=" + y.toString() + "\n" + marcStr);
                                failNUM++;
                            } catch (MalformedInputException m) {
                                System.out.println("读取文件出错=" + m + "\n" + marcStr);
                                failNUM++;
                            } catch (Exception e) {
                                System.out.println("出错=" + e.toString() + "\n" + marcStr);
                                failNUM++;
                            }

                        }
                    }
                } catch (IOException ioe) {
                    // An exception outside the per-record handling, such as a read error, stops
                    // the load. The counts so far are still reported, with an error message.
                    System.out.println("抛出IOexception" + retS + "\n" + ioe);
                    retS = "-1";
                    failNUM++;
                    message = "出错终止,请清除掉接收数据,然后重新操作!";
                } catch (Exception e) {
                    System.out.println(retS + "\n" + e);
                    retS = "-1";
                    failNUM++;
                    message = "出错终止,请清除掉接收数据,然后重新操作!";
                }

                // The collected unmatched records are written in one go, and then the streams are
                // closed.
                if (osw != null && input != null) {
                    osw.write(outString.toString());
                    input.close();
                }
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
                // If no record was unmatched, the empty output file is deleted and no file name is
                // reported.
                if(outMarcNum == 0 && outMarcfile != null && outMarcfile.exists()){
                    try{
                        if(outMarcfile.isFile()){
                            outMarcfile.delete();
                        }
                    }catch(Exception ee){
                    
                    }
                    fileStr = "";
                }
                // Adds a note when more than 40000 records should have been written out.
                if (notFindDoType.equals("1") && outMarcNum > 40000) {//没找到配置了输出的话
                    message = message + "应输出的marc数为:" + outMarcNum + ",超过了40000条，系统只输出前40000条到marc文件。";
                }
                
                String bookrecnoAfter = DbUtil.sqlSELECT(con, "select biblios_sq.nextval from dual");
                // Writes two log entries: action 11206 with the success, failure and holding
                // counts, then 11207 with both sequence values and the count drawn between them.
                us.log(con, "11206", rightNUM, failNUM + "", holdRight + "", holdFail + "");
                
                // Both sequence values must parse as long; see the worked numbers above.
                long bookrecnoBF  = Long.parseLong(bookrecnoBefore);
                long bookrecnoAF  = Long.parseLong(bookrecnoAfter);
                long addNum = bookrecnoAF - 1 - bookrecnoBF;
                us.log(con, "11207", bookrecnoBefore, bookrecnoAfter, addNum + "", "");

                xmlString = "<MARCLOAD>\n"
                        + "<TOTALNUM>" + totalNum + "</TOTALNUM>"
                        + "<RIGHT>" + rightNUM + "</RIGHT>\n"
                        + "<EXIST>" + existNUM + "</EXIST>\n"
                        + "<FAIL>" + failNUM + "</FAIL>\n"
                        + "<UPDBIBNUM>" + updBibNum + "</UPDBIBNUM>\n"
                        + "<HOLDADDBIB>" + holdAddBib + "</HOLDADDBIB>\n"
                        + "<HOLDFAILBIB>" + holdFailBib + "</HOLDFAILBIB>\n"
                        + "<HOLDNULLBIB>" + holdNullBib + "</HOLDNULLBIB>\n"
                        + "<HOLDFAIL>" + holdFail + "</HOLDFAIL>\n"
                        + "<HOLDRIGHT>" + holdRight + "</HOLDRIGHT>\n"
                        + "<MTYPE>" + mType + "</MTYPE>\n"
                        + "<BTYPE>" + bType + "</BTYPE>\n"
                        + "<STYLE>" + us.getStyle() + "</STYLE>"
                        + "<MESSAGE>" + message + "</MESSAGE>"
                        + "<HOLDFAILMSG>" + holdFailMsgBuff.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</HOLDFAILMSG>"
                        + "<BIBFORMATFAILMSG>" + bibFormatErrMsgBuff.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</BIBFORMATFAILMSG>"
                        + "<BIBERRORMSG>" + bibErrorMsgBuff.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</BIBERRORMSG>"
                        + "<OUTMARCFILE>" + fileStr + "</OUTMARCFILE>"
                        + "<OUTMARCNUM>" + outMarcNum + "</OUTMARCNUM>\n"
                        + "</MARCLOAD>\n";
              System.out.println("xmlString=\n"+xmlString);
                xmlUtils.showXSLPage(res, xmlString, xslPage);

                // The upload is deleted and the preview cache cleared once the report is written.
                File delFile = new File(datFILE);//delete the uploaded file    
                if (delFile.isFile()) {
                    delFile.delete();
                }

                marcV = null;

                return;

            } else if (cmdACT.equals("saveResearch")) {
                // Saves the matching rule for this MARC and book type in p_research, updating the
                // row when one exists, and answers with a plain XML message.
                String researchSign = request.getParameter("researchSign");
                String resultStr = "";

                resultStr = doSaveResearch(con, mType, bType, researchSign);

                // An empty result is replaced by the failure text.
                if (resultStr == null || resultStr.equals("")) {
                    resultStr = "保存失败！";
                }

                resultStr = "<MESSAGE>" + resultStr + "</MESSAGE>";
                xmlUtils.showXMLPage(res, resultStr);

                return;
            } else if (cmdACT.equals("saveResearchOrder")) {
                // Same save as saveResearch, against p_order_research.
                String researchSign = request.getParameter("researchSign");
                String resultStr = "";

                resultStr = doSaveResearchOrder(con, mType, bType, researchSign);

                if (resultStr == null || resultStr.equals("")) {
                    resultStr = "保存失败！";
                }

                resultStr = "<MESSAGE>" + resultStr + "</MESSAGE>";
                xmlUtils.showXMLPage(res, resultStr);

                return;
            } /*
             * 文件下载
             */ else if (cmdACT.equals("downLoad")) {
                // Streams a file from uploadDirPath as an attachment. Only the last name segment
                // of the file parameter is used to locate it, while the header repeats the
                // parameter as given.
                res.setContentType("application/x-download");
                String filenamedisplay = request.getParameter("file");

                if (filenamedisplay == null || filenamedisplay.equals("")) {
                    return;
                }

                String filenamedownload = uploadDirPath + "/" + new File(filenamedisplay).getName();
                res.addHeader("Content-disposition", "attachment;filename=" + filenamedisplay);

                InputStream is = null;
                ServletOutputStream sos = null;
                try {
                    is = new FileInputStream(filenamedownload);
                    sos = res.getOutputStream();

                    int byteRead;
                    byte[] buff = new byte[2048];
                    // Copies in 2048-byte blocks; after a full copy, the name is removed from
                    // MiddlesHandle.map.
                    while ((byteRead = is.read(buff)) != -1) {
                        sos.write(buff, 0, byteRead);
                    }
                    sos.flush();
                    if (MiddlesHandle.map.containsKey(filenamedisplay)) {
                        MiddlesHandle.map.remove(filenamedisplay);
                    }
                } catch (Exception e) {
                    // Errors are only printed, and whatever was already sent stays sent.
                    e.printStackTrace();
                } finally {
                    if (sos != null) {
                        sos.close();
                        sos = null;
                    }
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                }
            } else if (cmdACT.equals("outMarcBatch")) { //导出批套录的marc数据
                // Requires the DataClear_OutMarcBatch privilege. Without it an error page is sent
                // and the connection is closed here.
                if (!us.hasPriv("DataClear_OutMarcBatch")) {
                    xmlUtils.errorHTML(res, "您没有书目批套录的权限！");
                    con.close();
                    return;
                }

                boolean checked = false;
                // Options default when absent: holdings off, limits empty, callno "0", record
                // number "1", charset GBK, only-hold "0", match by isbn, ISBN13 "0", and book type
                // "1".
                if (request.getParameter("outholding") != null && request.getParameter("outholding").equals("1")) {
                    checked = true;

                }

                String limit0 = request.getParameter("limit0");
                if (limit0 == null || limit0.equals("")) {
                    limit0 = "";
                }

                String limit = request.getParameter("limit");
                if (limit == null || limit.equals("")) {
                    limit = "";
                }
                String retFormat = request.getParameter("retFormat");

                String delFied = request.getParameter("delField");
                String isOutCallno = request.getParameter("isOutCallno");
                if (isOutCallno == null || isOutCallno.equals("")) {
                    isOutCallno = "0";
                }

                String isOutbookrecno = request.getParameter("isOutbookrecno");
                if (isOutbookrecno == null || isOutbookrecno.equals("")) {
                    isOutbookrecno = "1";
                }
                String character = request.getParameter("character");
                if (character == null || character.equals("")) {
                    character = "GBK";
                }

                String isOutOnlyhold = request.getParameter("isOutOnlyhold");
                if (isOutOnlyhold == null || isOutOnlyhold.equals("")) {
                    isOutOnlyhold = "0";
                }

                String exptype = request.getParameter("exptype");
                if (exptype == null || exptype.equals("")) {
                    exptype = "isbn";
                }

                String isISBN13 = request.getParameter("isISBN13");
                if (isISBN13 == null || isISBN13.equals("")) {
                    isISBN13 = "0";
                }

                String booktype = request.getParameter("btype");
                if (booktype == null || booktype.equals("")) {
                    booktype = "1";
                }

                MarcOut marcout = new MarcOut();

                try {
                    // MarcOut.doMarcOutBatch reads the uploaded list in datFILE and returns XML,
                    // and the user's style is merged into it. An exception is only printed, and no
                    // page is written.
                    xmlString = marcout.doMarcOutBatch(con, datFILE, uploadDirPath, isOutOnlyhold, limit0, limit, exptype, isISBN13, booktype, checked, retFormat, delFied, isOutCallno, isOutbookrecno, character);

                    xmlString = xmlUtils.xmlMerg(xmlString, "<STYLE>" + us.getStyle() + "</STYLE>\n");
                    xmlUtils.showXSLPage(res, xmlString, xslPage);

                } catch (Exception e) {
                    System.out.println(e.toString());
                }

                return;

            } else if (cmdACT.equals("outMarcBatchExcel")) { //导出批套录的数据到Excel
                // Same privilege check as outMarcBatch.
                if (!us.hasPriv("DataClear_OutMarcBatch")) {
                    xmlUtils.errorHTML(res, "您没有书目批套录的权限！");
                    con.close();
                    return;
                }

                String excel_CHARACTER = "GBK";
                request.setCharacterEncoding("UTF-8");
                res.setHeader("Cache-Control", "no-cache");
                res.setHeader("Pragma", "no-cache");
                res.setDateHeader("Expires", 0);

                // reset() clears the buffer and any headers set earlier, so the attachment headers
                // below are the ones sent. The body is tab-separated text served as an Excel file.
                res.reset();
                res.setHeader("Content-disposition", "attachment;filename=report.xls");
                res.setContentType("application/vnd.ms-excel");

                ServletOutputStream servletout = res.getOutputStream();

                String exstrbuf = "", titstr = "";

                // The title line and column headings are written GBK-encoded before any data row.
                titstr = "\t\t\t\t\t\t "
                        + "批套录";

                exstrbuf = "\n" + "书录号\t" + "ISBN\t" + "ISSN\t" + "题名\t" + "作者\t" + "出版社\t" + "出版日期\t"
                        + "页数\t" + "价格\t" + "尺寸\t" + "分类号\t" + "索书号\t" + "复本数"
                        + "\n";
                // sqlBB is the start of the holdings query that doMarcOutToEXCEL extends once per
                // input line.
                String sqlBB = request.getParameter("sqlBB");

                String exptype = request.getParameter("exptype");
                if (exptype == null || exptype.equals("")) {
                    exptype = "isbn";
                }
                String character = request.getParameter("character");
                if (character == null || character.equals("")) {
                    character = "GBK";
                }
                if (exptype == null || exptype.equals("")) {
                    exptype = "isbn";
                }
                String isISBN13 = request.getParameter("isISBN13");
                if (isISBN13 == null || isISBN13.equals("")) {
                    isISBN13 = "0";
                }

                String booktype = request.getParameter("btype");
                if (booktype == null || booktype.equals("")) {
                    booktype = "1";
                }

                ResultSet rs = null;
                Statement stmt = null;
                servletout.write(titstr.getBytes(excel_CHARACTER));
                servletout.write(exstrbuf.getBytes(excel_CHARACTER));

                String sep = "\t";
                // Writes the data rows directly to the response stream.
                doMarcOutToEXCEL(con, datFILE, exptype, sqlBB, character, isISBN13, booktype, servletout);

                servletout.close();
                return;
            } else {
                // Unknown commands end without writing any output.
                return;
            }

        } catch (Exception e) {
            // Only the exception's toString is carried into the ServletException.
            throw new ServletException(e.toString());
        } finally {
            // Runs after every return above: the cache is saved and an open connection is closed.
            // A close failure just drops the reference.
            session.setAttribute("marcV", marcV);
            try {
                if (con != null) {
                    if (!con.isClosed()) {
                        con.close();
                    }
                }
            } catch (SQLException sqle) {
                con = null;
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     * @param req servlet request
     * @param res servlet response
     * @exception ServletException if a servlet-specific error occurs
     * @exception IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // GET and POST share processRequest, so commands work with either method.
        processRequest(req, res);
    }

    /**
     * value为null的情况转换
     */
    public static String notNull(String str) {
        // Returns "" for null and the string itself otherwise; every exported column passes
        // through it.
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * @param req servlet request
     * @param res servlet response
     * @exception ServletException if a servlet-specific error occurs
     * @exception IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Same handling as GET.
        processRequest(req, res);
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Fixed placeholder text returned to the container.
        return "Short description";
    }
    // </editor-fold>

    /*
     *输出批套录MARC格式到Excel
     */
    public void doMarcOutToEXCEL(Connection con,
            String file,
            String exptype,
            String sqlBB,
            String character,
            String isISBN13,
            String booktype,
            javax.servlet.ServletOutputStream servletout) {

        // Reads one ISBN or title per line from the uploaded file, builds a lookup against the
        // ISBN or title index, appends it to sqlBB, and writes each result row as a tab-separated
        // line. The query must return bookrecno, isbn, issn, title, author, publisher, pubdate,
        // page, price, booksize, classno, min(callno) and count(1), since rows are read by those
        // labels. Errors on a line are printed, and the next line is tried.
        FileInputStream is = null;
        BufferedReader br = null;
        ResultSet rs = null;
        Statement stmt = null;
        String lineStr = "";
        // Sentinel that lets the first line run. After that, a line equal to the one before it is
        // skipped, so only adjacent repeats are ignored.
        String oldLineStr = "重复读数据";
        try {
            is = new FileInputStream(file);
            br = new BufferedReader(new InputStreamReader(is, character));

            while ((lineStr = br.readLine()) != null) {

                if (lineStr.equals(oldLineStr)) {
                    continue;
                }
                oldLineStr = lineStr;

                String existSql = "";
                if (exptype.equals("isbn")) {
                    // Isbn.trim_ normalizes the line before lookup.
                    String isbn = Isbn.trim_(lineStr);
                    if (isISBN13 != null && isISBN13.equals("1")) {
                        String isbn_ = "";
                        try {
                            // With isISBN13 "1", the other ISBN form is searched too. A
                            // 13-character ISBN is converted to 10; a 10-character one is
                            // converted to 13 with prefix 978, or 977 for book type "2". Other
                            // lengths, or a conversion that throws, leave isbn_ empty, and only
                            // the given form is searched.
                            if (isbn.length() == 13) {
                                isbn_ = Isbn.change_ISBN13_to_ISBN10_trim(isbn);
                            } else if (isbn.length() == 10) {
                                if (booktype != null && booktype.equals("2")) {//期刊
                                    isbn_ = Isbn.change_ISBN10_to_ISBN13_trim(isbn, "977");
                                } else {
                                    isbn_ = Isbn.change_ISBN10_to_ISBN13_trim(isbn, "978");
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("isbn:" + isbn);
                        }
                        if (isbn_.equals("")) {
                            existSql = "select bookrecno from bib_isbnidx where upper(isbn)='" + StringUtil.changeForSafeSql(isbn.toUpperCase()) + "'";
                        } else {
                            existSql = "select bookrecno from bib_isbnidx where upper(isbn) in('" + StringUtil.changeForSafeSql(isbn.toUpperCase()) + "','" + StringUtil.changeForSafeSql(isbn_.toUpperCase()) + "')";
                        }
                    } else {
                        existSql = "select bookrecno from bib_isbnidx where upper(isbn)='" + StringUtil.changeForSafeSql(isbn.toUpperCase()) + "'";
                    }
                } else {
                    // Any exptype other than "isbn" matches the full upper-cased line as a title.
                    existSql = "select bookrecno from bib_titidx where upper(title)='" + StringUtil.changeForSafeSql(lineStr.toUpperCase()) + "'";
                }
                String sql = "";
                // If sqlBB already contains "where", the subquery is appended with "and" and no
                // leading space, so sqlBB has to end in whitespace; otherwise a where clause is
                // started. Both forms add the hld.bookrecno = b.bookrecno join and the group-by
                // that the result columns need.
                if (sqlBB.indexOf("where") != -1) {
                    sql = sqlBB
                            + "and hld.bookrecno in (select bookrecno from biblios where bookrecno in("
                            + existSql
                            + ")) and  hld.bookrecno= b.bookrecno group by b.bookrecno,b.ISBN,b.ISSN,b.TITLE,b.AUTHOR,"
                            + "b.PUBLISHER,b.pubdate,b.price,b.page,b.classno,b.booksize";
                } else {
                    sql = sqlBB
                            + "where hld.bookrecno in (select bookrecno from biblios where bookrecno in("
                            + existSql
                            + "))and  hld.bookrecno= b.bookrecno group by b.bookrecno,b.ISBN,b.ISSN,b.TITLE,b.AUTHOR,"
                            + "b.PUBLISHER,b.pubdate,b.price,b.page,b.classno,b.booksize";
                }
                System.out.println(sql);
                int outPutNum = 100;
                int totalNumber = 0;
                try {
                    // A new statement is created for each input line and closed in the finally
                    // below.
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(sql);
                    String sep = "\t";
                    StringBuffer exxsl = new StringBuffer();
                    while (rs.next()) {
                        totalNumber++;
                        exxsl.append(notNull(rs.getString("bookrecno"))).append(sep)
                                .append(notNull(rs.getString("isbn"))).append(sep)
                                .append(notNull(rs.getString("issn"))).append(sep)
                                .append(notNull(rs.getString("title"))).append(sep)
                                .append(notNull(rs.getString("author"))).append(sep)
                                .append(notNull(rs.getString("publisher"))).append(sep)
                                .append(notNull(rs.getString("pubdate"))).append(sep)
                                .append(notNull(rs.getString("page"))).append(sep)
                                .append(notNull(rs.getString("price"))).append(sep)
                                .append(notNull(rs.getString("booksize"))).append(sep)
                                .append(notNull(rs.getString("classno"))).append(sep)
                                .append(notNull(rs.getString("min(callno)"))).append(sep)
                                .append(notNull(rs.getString("count(1)"))).append(sep)
                                .append("\n");
                        if (totalNumber++ % outPutNum == 0) {
                            // Rows are buffered and written in batches, always GBK-encoded
                            // whatever charset the input used; the remainder is written after the
                            // loop.
                            servletout.write(exxsl.toString().getBytes("GBK"));
                            servletout.flush();
                            exxsl.delete(0, exxsl.length());
                        }
                    }
                    servletout.write(exxsl.toString().getBytes("GBK"));
                    servletout.flush();
                    exxsl = null;
                } catch (Exception e) {
                    System.out.println("isbn批套录导出Excel失败：" + e.toString());
                } finally {
                    try {
                        // Close errors are ignored; a null rs or stmt also lands in these empty
                        // catches.
                        rs.close();
                    } catch (Exception e) {
                    }
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the record a new control number from bookArea. getNewCtrlNo draws the number, and an
     * empty, "-1" or "9" result leaves the record untouched. Otherwise the control-number field is
     * rewritten in the field table and the record text is rebuilt from it with mergMarc, so the
     * table and the text stay in step. Errors are printed, and the record keeps its old number.
     */
    private void doCtrlnoThisMarc(Connection con, marcUtil marc, String mType, String bType, String bookArea, String repBookrecno) {
        String newCtrlno = "";
        BulkTable marcFieldBt = marc.getFldBT();
        try {
            if (newCtrlno == null || newCtrlno.equals("") || newCtrlno.equals("-1")) {
                newCtrlno = marcUtil.getNewCtrlNo(con, bookArea);
            }
            if (newCtrlno == null || newCtrlno.equals("") || newCtrlno.equals("-1") || newCtrlno.equals("9")) {
                return;
            }

            //将marc的控制号字段修改控制号
            marcFieldBt = compose_marc.marcUpdField_Ctrlno(marcFieldBt, newCtrlno);
            // A null table from marcUpdField_Ctrlno leaves the record as it was.
            if (marcFieldBt != null) {
                marc.setFldBT(marcFieldBt);
                marc.setMarcContent(marc.mergMarc(marcFieldBt));
            }

        } catch (java.io.IOException ioe) {
            System.out.println("The method doCtrlnoThisMarc for class Upload Throws IOException:" + ioe.toString());
        } catch (Exception e) {
            System.out.println("The method doCtrlnoThisMarc for class Upload Throws Exception:" + e.toString());
        }
        newCtrlno = null;
        marcFieldBt = null;
    }

    /**
     * Pulls the barcode out of a failed holding insert: the text after "sysdate,sysdate,'" up to
     * the next quote, or up to ")" when no quote follows. For "...,sysdate,sysdate,'B001','x')" it
     * returns "B001", and a statement without "sysdate,sysdate," gives "".
     */
    private String getBarcode(String sql) {
        if (sql.indexOf("sysdate,sysdate,") > -1) {
            sql = sql.substring(sql.indexOf("sysdate,sysdate,'") + ("sysdate,sysdate,'").length());
            if (sql.indexOf("'") > 0) {
                return sql.substring(0, sql.indexOf("'"));
            } else if (sql.indexOf(")") > 0) {
                return sql.substring(0, sql.indexOf(")"));
            }
        }
        return "";
    }

    /**
     * Copies every 905 field of the uploaded record into the stored record with the given number.
     * The stored record is loaded from biblios with its own lookup tables, each 905 is appended
     * through compose_marc.marcAddField, and the rebuilt text is saved with updBib. A load failure
     * is printed and the method returns without changes.
     */
    private void do905Add(Connection con, marcUtil marc, String bookrecno) {
        marcUtil newMarc = null;
        try {
            newMarc = new marcUtil(con, bookrecno, "biblios");
            newMarc.setUniBT(marcUtil.initUniBT(con, newMarc.getMType(), newMarc.getBType()));
            newMarc.setIdxBT(marcUtil.initIdxBT(con, newMarc.getMType(), newMarc.getBType()));
        } catch (SQLException sqle) {
            System.out.println("The method do905Add for class Upload Throws SQLException:" + sqle);
            return;
        } catch (IOException ioe) {
            System.out.println("The method do905Add for class Upload Throws IOException:" + ioe);
            return;
        } catch (Exception e) {
            System.out.println("The method do905Add for class Upload Throws Exception:" + e);
            return;
        }
        BulkTable newMarcBt = newMarc.getFldBT();
        BulkTable fileMarcBt = marc.getFldBT();
        RowHash rowhash = new RowHash();

        String tmpName = "", tmpIdx = "", tmpValue = "";
        for (int i = 0; i < fileMarcBt.getRowCounts(); i++) {
            tmpName = fileMarcBt.getValue(i, "name") + "";
            if (tmpName.equals("905")) {
                //得到指定字段的指定字段的下一条记录的数据[包含index,value,主字段名]
                rowhash = fileMarcBt.getRow(i + 1);
                // Reads idx and value through getRow(i + 1), the same index pairing
                // marcAddOrReplaceField uses when copying row i.
                tmpIdx = rowhash.get("idx") + "";
                tmpValue = rowhash.get("value") + "";
                try {
                    // A failed addition is printed and skipped, and the remaining 905 fields are
                    // still tried.
                    newMarcBt = compose_marc.marcAddField(newMarcBt, tmpName, "", tmpIdx, tmpValue, 1);
                } catch (Exception e) {
                    System.out.println("do905Add添加字段失败：" + e);
                }
            }
        }
        newMarc.setFldBT(newMarcBt);
        try {
            newMarc.setMarcContent(newMarc.mergMarc(newMarcBt));
            // updBib's result string is not checked; only exceptions are printed.
            newMarc.updBib(con);
        } catch (SQLException sqle) {
            System.out.println("The method do905Add for class Upload LAST Throws SQLException:" + sqle);
            return;
        } catch (IOException ioe) {
            System.out.println("The method do905Add for class Upload LAST Throws IOException:" + ioe);
            return;
        }
    }

    /**
     * Same flow as do905Add for the field named addName. Values that are blank after trimming are
     * skipped, and the rest are placed through marcAddOrReplaceField, which inserts them in
     * field-name order.
     */
    private void do856Add(Connection con, marcUtil marc, String bookrecno, String addName) {
        marcUtil newMarc = null;
        try {
            newMarc = new marcUtil(con, bookrecno, "biblios");
            newMarc.setUniBT(marcUtil.initUniBT(con, newMarc.getMType(), newMarc.getBType()));
            newMarc.setIdxBT(marcUtil.initIdxBT(con, newMarc.getMType(), newMarc.getBType()));
        } catch (SQLException sqle) {
            System.out.println("The method do856Add for class Upload Throws SQLException:" + sqle);
            return;
        } catch (IOException ioe) {
            System.out.println("The method do856Add for class Upload Throws IOException:" + ioe);
            return;
        } catch (Exception e) {
            System.out.println("The method do856Add for class Upload Throws Exception:" + e);
            return;
        }
        BulkTable newMarcBt = newMarc.getFldBT();
        BulkTable fileMarcBt = marc.getFldBT();
        RowHash rowhash = new RowHash();

        String tmpName = "", tmpIdx = "", tmpValue = "";
        for (int i = 0; i < fileMarcBt.getRowCounts(); i++) {
            tmpName = fileMarcBt.getValue(i, "name") + "";
            if (tmpName.equals(addName)) {
                //得到指定字段的指定字段的下一条记录的数据[包含index,value,主字段名]
                rowhash = fileMarcBt.getRow(i + 1);
                tmpIdx = rowhash.get("idx") + "";
                tmpValue = rowhash.get("value") + "";
                try {
                    if (!tmpValue.trim().equals("")) {
                        newMarcBt = marcAddOrReplaceField(newMarcBt, tmpName, "", tmpIdx, tmpValue);
                    }
                } catch (Exception e) {
                    System.out.println("do856Add添加字段失败：" + e);
                }
            }
        }
        newMarc.setFldBT(newMarcBt);
        try {
            newMarc.setMarcContent(newMarc.mergMarc(newMarcBt));
            newMarc.updBib(con);
        } catch (SQLException sqle) {
            System.out.println("The method do856Add for class Upload LAST Throws SQLException:" + sqle);
            return;
        } catch (IOException ioe) {
            System.out.println("The method do856Add for class Upload LAST Throws IOException:" + ioe);
            return;
        }
    }

    //适用于856指定位置的字段添加
    public BulkTable marcAddOrReplaceField(BulkTable bulktable, String marcName, String sub_idx, String marcIdx, String marcValue) throws Exception {
        // Returns a new table with one row (name, idx, sub_idx + value) inserted before the first
        // row whose trimmed name compares greater as a String, so ascending name order is kept.
        // Rows with the same name stay, and the new row goes after them: adding 856 to 100, 200,
        // 856, 900 places it between 856 and 900. When no name is greater, including for an empty
        // table, the row is appended at the end, and no input row is removed.
        BulkTable bt = new BulkTable();
        //循环过程中对marcName比较
        String marcName_tmp = "";
        //判断要添加的字段是不是应该加在中间
        boolean canAdd = true;
        RowHash rowhash = new RowHash();
        rowhash.put("name", marcName);
        rowhash.put("idx", marcIdx);
        rowhash.put("value", sub_idx + marcValue);

        for (int i = 0; i < bulktable.getRowCounts(); i++) {
            marcName_tmp = (bulktable.getValue(i, "name") + "").trim();
            //判断是否可以添加
            if (canAdd && marcName_tmp.compareTo(marcName) > 0) {
                bt.putValueByRow(rowhash);
                canAdd = false;
            }
            //按照原表的顺序加入数据 
            bt.putValueByRow(bulktable.getRow(i + 1));
        }
        if (canAdd) {
            bt.putValueByRow(rowhash);
        }
        return bt;
    }

    /**
     * Records one old-to-new number pair with the user's library and the source type and field; an
     * insert failure is only printed.
     */
    private void doAddBookrecnoSign(Connection con, String user_libcode, String oldrecno, String bookrecno,
            String oldType, String oldMARCField) {
        String sql = "insert into bookrecnosign (libcode,oldbookrecno,newbookrecno,oldtype,oldMARCfield) values('"
                + user_libcode + "','" + oldrecno + "','" + bookrecno + "','" + oldType + "','" + oldMARCField + "')";
        try {
            DbUtil.sqlDML(con, sql);
        } catch (SQLException sqle) {
            System.out.println("The method doAddBookrecnoSign for calss Upload Throws SQLException:" + sqle);
        }
    }

    //判断是否为multipart表单
    public boolean isMulti(javax.servlet.http.HttpServletRequest req) {
        // Returns true when the Content-Type contains multipart/form-data in any letter case.
        String s = req.getContentType();
        if (s != null && s.toLowerCase().indexOf("multipart/form-data") > -1) {
            return true;
        }
        return false;
    }

    /**
     * Reads a parameter from the jspsmart request for multipart posts and from the servlet request
     * otherwise.
     */
    public String getParameter(javax.servlet.http.HttpServletRequest req, com.jspsmart.upload.Request upreq, String para) {
        String s = req.getContentType();
        if (s != null && s.toLowerCase().indexOf("multipart/form-data") > -1) {
            return upreq.getParameter(para);
        }
        return req.getParameter(para);
    }

    /**
     * Turns %XX and + escapes into bytes and assembles them as UTF-8 into chars; other characters
     * are taken as their own code. A null string throws at length().
     */
    public static String unescape(String s) {
        StringBuffer sbuf = new StringBuffer();
        int l = s.length();
        int ch = -1;
        int b, sumb = 0;
        int more = -1;
        for (int i = 0; i < l; i++) {
            /* Get next byte b from URL segment s */
            switch (ch = s.charAt(i)) {
                // Each hex digit becomes 4 bits. A '%' followed by fewer than two characters makes
                // charAt throw StringIndexOutOfBoundsException.
                case '%':
                    ch = s.charAt(++i);
                    int hb = (Character.isDigit((char) ch) ? ch - '0'
                            : 10 + Character.toLowerCase((char) ch) - 'a') & 0xF;
                    ch = s.charAt(++i);
                    int lb = (Character.isDigit((char) ch) ? ch - '0'
                            : 10 + Character.toLowerCase((char) ch) - 'a') & 0xF;
                    b = (hb << 4) | lb;
                    break;
                // + decodes to a space, as in form encoding.
                case '+':
                    b = ' ';
                    break;
                default:
                    b = ch;
            }
            /* Decode byte b as UTF-8, sumb collects incomplete chars */
            if ((b & 0xc0) == 0x80) { // 10xxxxxx (continuation byte)
                // Worked example for "%E4%B8%AD": E4 matches 1110xxxx, so sumb is 4 and more is 2.
                // B8 gives (4<<6)|0x38 = 0x138 with more 1, and AD gives (0x138<<6)|0x2D = 0x4E2D
                // with more 0, so U+4E2D is appended. A continuation byte with no lead byte is
                // dropped, because more is already below 1.
                sumb = (sumb << 6) | (b & 0x3f); // Add 6 bits to sumb
                if (--more == 0) {
                    // A char is appended only when the last expected continuation byte arrives.
                    sbuf.append((char) sumb); // Add char to sbuffer
                }
            } else if ((b & 0x80) == 0x00) {      // 0xxxxxxx (yields 7 bits)
                sbuf.append((char) b);          // Store in sbuffer
            } else if ((b & 0xe0) == 0xc0) {   // 110xxxxx (yields 5 bits)
                sumb = b & 0x1f;
                more = 1;                       // Expect 1 more byte
            } else if ((b & 0xf0) == 0xe0) {   // 1110xxxx (yields 4 bits)
                sumb = b & 0x0f;
                more = 2;                       // Expect 2 more bytes
            } else if ((b & 0xf8) == 0xf0) {    // 11110xxx (yields 3 bits)
                sumb = b & 0x07;
                more = 3;                       // Expect 3 more bytes
            } else if ((b & 0xfc) == 0xf8) {    // 111110xx (yields 2 bits)
                sumb = b & 0x03;
                more = 4;                       // Expect 4 more bytes
            } else {
                sumb = b & 0x01;    // 1111110x (yields 1 bit)
                more = 5;                       // Expect 5 more bytes
            }
            /* We don't test if the UTF-8 encoding is well-formed */
        }
        return sbuf.toString();
    }

    /**
     * Upserts the matching rule: it updates when isExistResearch finds a row and inserts
     * otherwise, then returns the success or failure text for the page.
     */
    private String doSaveResearch(Connection con, String mType, String bType, String researchSign) {
        String returnStr = "";

        if (isExistResearch(con, mType, bType)) {
            returnStr = updateResearch(con, mType, bType, researchSign);
        } else {
            returnStr = insertResearch(con, mType, bType, researchSign);
        }

        return returnStr;
    }

    private boolean isExistResearch(Connection con, String mType, String bType) {
        // rownum<2 caps the count at one row, so the result is "0" or "1". A query error is taken
        // as no row, which leads to an insert attempt.
        String sql = "select count(*) from p_research where marcname='" + StringUtil.changeForSafeSql(mType) + "' and booktype=" + Integer.parseInt(bType.trim()) + " and rownum<2";
        try {
            sql = DbUtil.sqlSELECT(con, sql);
        } catch (SQLException sqle) {
            return false;
        }
        if (sql != null && sql.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * A "-1" result or an SQLException gives the failure text; anything else gives the success
     * text.
     */
    private String updateResearch(Connection con, String mType, String bType, String researchSign) {
        String sql = "update p_research set researchsign='" + researchSign + "' where MARCNAME='" + StringUtil.changeForSafeSql(mType) + "'"
                + " and booktype=" + Integer.parseInt(bType.trim());
        try {
            sql = DbUtil.sqlDML(con, sql);
        } catch (SQLException sqle) {
            return "保存失败！";
        }
        if (sql == null || sql.equals("-1")) {
            return "保存失败！";
        }
        return "保存成功！";
    }

    /**
     * Inserts the first rule row for this MARC and book type, with the same result texts as the
     * update.
     */
    private String insertResearch(Connection con, String mType, String bType, String researchSign) {
        String sql = "insert into p_research(MARCNAME,BOOKTYPE,RESEARCHSIGN) values ('"
                + StringUtil.changeForSafeSql(mType) + "'," + Integer.parseInt(bType.trim()) + ",'" + researchSign + "')";
        try {
            sql = DbUtil.sqlDML(con, sql);
        } catch (SQLException sqle) {
            return "保存失败！";
        }
        if (sql == null || sql.equals("-1")) {
            return "保存失败！";
        }
        return "保存成功！";
    }

    /**
     * Same upsert as doSaveResearch, against p_order_research through the three helpers below.
     */
    private String doSaveResearchOrder(Connection con, String mType, String bType, String researchSign) {
        String returnStr = "";

        if (isExistResearchOrder(con, mType, bType)) {
            returnStr = updateResearchOrder(con, mType, bType, researchSign);
        } else {
            returnStr = insertResearchOrder(con, mType, bType, researchSign);
        }

        return returnStr;
    }

    private boolean isExistResearchOrder(Connection con, String mType, String bType) {
        // Same capped count as isExistResearch; a query error again leads to an insert attempt.
        String sql = "select count(*) from p_order_research where marcname='" + StringUtil.changeForSafeSql(mType) + "' and booktype=" + Integer.parseInt(bType.trim()) + " and rownum<2";
        try {
            sql = DbUtil.sqlSELECT(con, sql);
        } catch (SQLException sqle) {
            return false;
        }
        if (sql != null && sql.equals("1")) {
            return true;
        }
        return false;
    }

    private String updateResearchOrder(Connection con, String mType, String bType, String researchSign) {
        String sql = "update p_order_research set researchsign='" + researchSign + "' where MARCNAME='" + StringUtil.changeForSafeSql(mType) + "'"
                + " and booktype=" + Integer.parseInt(bType.trim());
        try {
            sql = DbUtil.sqlDML(con, sql);
        } catch (SQLException sqle) {
            return "保存失败！";
        }
        if (sql == null || sql.equals("-1")) {
            return "保存失败！";
        }
        return "保存成功！";
    }

    private String insertResearchOrder(Connection con, String mType, String bType, String researchSign) {
        String sql = "insert into p_order_research(MARCNAME,BOOKTYPE,RESEARCHSIGN) values ('"
                + StringUtil.changeForSafeSql(mType) + "'," + Integer.parseInt(bType.trim()) + ",'" + researchSign + "')";
        try {
            sql = DbUtil.sqlDML(con, sql);
        } catch (SQLException sqle) {
            return "保存失败！";
        }
        if (sql == null || sql.equals("-1")) {
            return "保存失败！";
        }
        return "保存成功！";
    }
}
