package com.selledor.servlets;

import com.jspsmart.upload.Request;
import com.jspsmart.upload.SmartUpload;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sql.BLOB;

public class SysPara extends HttpServlet {

    DbConnectionCache cp;

    protected void processRequest_upload(HttpServletRequest req,
            HttpServletResponse res) throws ServletException, IOException {
        req.setCharacterEncoding("GBK");
        res.setHeader("Cache-Control", "no-cache");
        res.setHeader("Pragma", "no-cache");
        res.setDateHeader("Expires", 0);

        HttpSession session = req.getSession(true);
        // check session
        UserSession us = (UserSession) session.getAttribute("op");
        if (us == null) { // no login
            res.sendRedirect("noLogin.html");
            return;
        }
        // has logined
        us.setLogtab("log_sys");
        String sessionXML = us.getSessionXML();

        Connection con = null;

        String datFILE = "";
        String uploadDirPath = getServletConfig().getServletContext()
                .getRealPath("/tmp");
        boolean haveUploadFile = false;

        Request uplreq = null;

        try {
            String retString = "0";

            con = cp.getConnection();
            // 初始化，加载资源，获得相关对象
            SmartUpload mySmartUpload = new SmartUpload();
            mySmartUpload.initialize(getServletConfig(), req, res);
            // 上传文件
            mySmartUpload.upload();
            // 分析上传的文件
            int i;
            for (i = 0; i < mySmartUpload.getFiles().getCount(); i++) {
                // 获得待处理的文件
                com.jspsmart.upload.File myFile = mySmartUpload.getFiles()
                        .getFile(i);
                // 将待处理的文件存放在文件系统中
                if (!myFile.isMissing()) {// 文件已存在
                    haveUploadFile = true;
                    myFile.saveAs(uploadDirPath + "/" + myFile.getFileName(),
                            mySmartUpload.SAVE_PHYSICAL);
                    datFILE = uploadDirPath + "/" + myFile.getFileName();
                }
            } // for

            // 取得请求参数
            uplreq = mySmartUpload.getRequest();

            String cmdACT = uplreq.getParameter("cmdACT");
            String sql = uplreq.getParameter("sql");
            sql = URLDecoder.decode(sql, "UTF8");

            String link_name = uplreq.getParameter("link_name");
            if (link_name != null)
                link_name = URLDecoder.decode(
                        uplreq.getParameter("link_name"), "UTF8");

            String mod = uplreq.getParameter("mod");
            String xsl = uplreq.getParameter("xsl");
            String rowid = uplreq.getParameter("ROWID");
            if (cmdACT.equals("newRESOURCELINK")) { // new more resource link
                // check access right
                if (!us.hasPriv("SysPara_newRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有增加OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }
                if (haveUploadFile) { // have image file
                    // check file exist
                    File up_File = new File(datFILE);
                    if (!up_File.isFile()) {
                        xmlUtils.errorHTML(res,
                                "服务器没有取得上传的文件,上传失败!");
                        return;
                    }
                    // check file size
                    long up_File_length = up_File.length(); // File_Size
                    if (up_File_length > 50 * 1024) {
                        xmlUtils
                                .errorHTML(
                                        res,
                                        "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                        up_File.delete();
                        return;
                    }

                    // substitute {{recno}} by recno = seq
                    boolean isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);

                    String recno = DbUtil
                            .sqlSELECT(con,
                                    "select resource_link_sq.nextval from dual");
                    sql = dcheckUtil.replaceAll(sql, "{{recno}}", recno);
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        con.rollback();
                        con.setAutoCommit(isAutoCommit);
                        xmlUtils.errorHTML(res,
                                "新增记录操作失败!");
                        return;
                    } else {
                        // add log for ok
                        us.log(con, "00620", "null", link_name, "", "");
                        // get image inputStream
                        FileInputStream in = new FileInputStream(up_File);

                        Statement stmt = null;
                        ResultSet rs = null;

                        // first update empty blob for lock database
                        String updateSQL = "update resource_link set link_image=empty_blob() where recno='"
                                + recno + "'";
                        // second query rowset
                        String querySQL = "select link_image from resource_link where recno='"
                                + recno + "' FOR UPDATE";

                        try {
                            // CREATE STATEMnET
                            stmt = con.createStatement();
                            // execute update
                            stmt.execute(updateSQL);
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                            // execute query
                            stmt = con.createStatement();
                            rs = stmt.executeQuery(querySQL);

                            // put image into table
                            if (rs.next()) {
                                int bytesRead = 0;
                                BLOB myBlob = (BLOB) rs.getBlob("link_image");

                                byte[] byteBuffer = new byte[(int) up_File_length];
                                long offset = 1;

                                while ((bytesRead = in.read(byteBuffer)) > 0) {
                                    myBlob.putBytes(offset, byteBuffer);
                                    offset += bytesRead;
                                }
                                myBlob = null;
                                byteBuffer = null;
                            }
                            in.close();
                            con.commit();
                            // delete temp file
                            up_File.delete();
                            xmlUtils.errorHTML(res,
                                    "新增记录操作成功 !");

                        } catch (Exception e) {
                            System.out.println(e.toString());
                            con.rollback();
                            xmlUtils.errorHTML(res,
                                    "上传失败！", "");

                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            con.setAutoCommit(isAutoCommit);

                        }
                    }// retstring end
                } else { // no image upload
                    // substitute {{recno}} by seq
                    String recno = DbUtil
                            .sqlSELECT(con,
                                    "select resource_link_sq.nextval from dual");
                    sql = dcheckUtil.replaceAll(sql, "{{recno}}", recno);
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res,
                                "新增记录操作失败!");
                    } else {
                        // add log for ok
                        us.log(con, "00620", "null", link_name, "", "");
                        xmlUtils.errorHTML(res,
                                "新增记录操作成功 !");
                    }
                } // if else
            } // if cmdACT
            if (cmdACT.equals("addResourceLinkImage")) { // add resource
                // link image
                // check access right
                if (!us.hasPriv("SysPara_newRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有增加OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }
                // check file exist
                File up_File = new File(datFILE);
                if (!up_File.isFile()) {
                    xmlUtils.errorHTML(res,
                            "服务器没有取得上传的文件,上传失败!");
                    return;

                }
                // check file size
                long up_File_length = up_File.length(); // File_Size
                if (up_File_length > 50 * 1024) {
                    xmlUtils.errorHTML(res,
                            "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                    up_File.delete();
                    return;
                }

                // get image inputStream
                FileInputStream in = new FileInputStream(up_File);

                Statement stmt = null;
                ResultSet rs = null;

                // first update empty blob for lock database
                String updateSQL = "update resource_link set link_image=empty_blob() where recno='"
                        + rowid + "'";

                // second query rowset
                String querySQL = "select link_image from resource_link where recno='"
                        + rowid + "' FOR UPDATE";

                boolean isAutoCommit = true;
                try {
                    // CREATE STATEMnET
                    isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);

                    stmt = con.createStatement();

                    // execute update
                    stmt.execute(updateSQL);
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    // execute query
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(querySQL);

                    // put image into table
                    if (rs.next()) {
                        int bytesRead = 0;
                        BLOB myBlob = (BLOB) rs.getBlob("link_image");

                        byte[] byteBuffer = new byte[(int) up_File_length];
                        long offset = 1;

                        while ((bytesRead = in.read(byteBuffer)) > 0) {
                            myBlob.putBytes(offset, byteBuffer);
                            offset += bytesRead;
                        }
                        myBlob = null;
                        byteBuffer = null;
                    }
                    in.close();
                    con.commit();
                    // delete temp file
                    up_File.delete();

                    mod = "oneXSL";
                    xsl = "editResourceLink.xsl";

                    sql = "select t.charset,t.LINK_NAME,t.LINK_DESC,t.LINK_URL,t.LINK_IMAGE,t.SHOW_IMAGE,t.SEARCH_MOD,t.IS_ENCODE,t.IS_REMOVE_XG,t.SHOW_ORDER,t.RECNO,rowid from resource_link t where recno = "
                            + rowid;
                    String xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlString = xmlString.replaceFirst("<ROWSET>",
                            "<ROWSET><CHANGEPIC>successpic</CHANGEPIC>");
                    xmlUtils.showXMLPage(res, xmlString);

                } catch (Exception e) {
                    e.printStackTrace();
                    con.rollback();
                    xmlUtils.errorHTML(res,
                            "上传失败！", "");

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    con.setAutoCommit(isAutoCommit);
                }

            } // addResourceLinkImage
            if (cmdACT.equals("delRESOURCELINK")) {
                // check access right
                if (!us.hasPriv("SysPara_delRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有删除OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,
                            "删除记录操作失败!");
                } else {
                    // add log for ok
                    us.log(con, "00619", "null",
                            uplreq.getParameter("ROWID"), "", "");
                    xmlUtils.errorHTML(res,
                            "删除记录操作成功!");
                }
            }
            if (cmdACT.equals("delLINKIMAGE")) {
                // check access right
                if (!us.hasPriv("SysPara_delRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有删除OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,
                            "删除图片操作失败!");
                } else {
                    // add log for ok
                    us.log(con, "00619", "null",
                            uplreq.getParameter("ROWID"), "", "");
                    xmlUtils.errorHTML(res,
                            "删除图片操作成功!");
                }

            }
            if (cmdACT.equals("updRESOURCELINK")) { // update more resource
                // link
                // check access right
                if (!us.hasPriv("SysPara_newRESOURCELINK")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有修改OPAC书目查询相关资源的权限！");
                    con.close();
                    return;
                }
                if (haveUploadFile) { // have image file
                    // check file exist
                    File up_File = new File(datFILE);
                    if (!up_File.isFile()) {
                        xmlUtils.errorHTML(res,
                                "服务器没有取得上传的文件,上传失败!");
                        return;
                    }
                    // check file size
                    long up_File_length = up_File.length(); // File_Size
                    if (up_File_length > 50 * 1024) {
                        xmlUtils
                                .errorHTML(
                                        res,
                                        "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                        up_File.delete();
                        return;
                    }
                    boolean isAutoCommit = con.getAutoCommit();
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        con.rollback();
                        con.setAutoCommit(isAutoCommit);
                        xmlUtils.errorHTML(res,
                                "修改记录操作失败!");
                        return;
                    } else {
                        // add log for ok
                        us.log(con, "00621", "null", link_name, "", "");
                        con.setAutoCommit(false);
                        // get image inputStream
                        FileInputStream in = new FileInputStream(up_File);

                        Statement stmt = null;
                        ResultSet rs = null;

                        // first update empty blob for lock database
                        String updateSQL = "update resource_link set link_image=empty_blob() where recno="
                                + rowid;
                        // second query rowset
                        String querySQL = "select link_image from resource_link where recno="
                                + rowid + " FOR UPDATE";

                        try {
                            // CREATE STATEMnET
                            stmt = con.createStatement();

                            // execute update
                            stmt.execute(updateSQL);
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                            // execute query
                            stmt = con.createStatement();
                            rs = stmt.executeQuery(querySQL);

                            // put image into table
                            if (rs.next()) {
                                int bytesRead = 0;
                                BLOB myBlob = (BLOB) rs.getBlob("link_image");

                                byte[] byteBuffer = new byte[(int) up_File_length];
                                long offset = 1;

                                while ((bytesRead = in.read(byteBuffer)) > 0) {
                                    myBlob.putBytes(offset, byteBuffer);
                                    offset += bytesRead;
                                }
                                myBlob = null;
                                byteBuffer = null;
                            }
                            in.close();
                            con.commit();
                            // delete temp file
                            up_File.delete();

                            mod = "oneXSL";
                            xsl = "editResourceLink.xsl";
                            sql = "select t.charset,t.LINK_NAME,t.LINK_DESC,t.LINK_URL,t.LINK_IMAGE,t.SHOW_IMAGE,t.SEARCH_MOD,t.IS_ENCODE,t.IS_REMOVE_XG,t.SHOW_ORDER,t.RECNO,rowid from resource_link t where recno = "
                                    + rowid;
                            String xmlString = DbUtil.doSEL(con, sql,
                                    mod, xsl);
                            xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                            xmlString = xmlString.replaceFirst("<ROWSET>",
                                    "<ROWSET><CHANGEPIC>success</CHANGEPIC>");
                            xmlUtils.showXMLPage(res, xmlString);

                        } catch (Exception e) {
                            e.printStackTrace();
                            con.rollback();
                            xmlUtils.errorHTML(res,
                                    "上传失败！", "");

                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            con.setAutoCommit(isAutoCommit);
                        }
                    }
                } else { // no image upload
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res,
                                "修改记录操作失败!");
                    } else {
                        // add log for ok
                        us.log(con, "00621", "null", new String(
                                uplreq.getParameter("LINKNAME").getBytes(),
                                "UTF8"), "", "");
                        xmlUtils.errorHTML(res,
                                "修改记录操作成功 !");
                    }
                } // if else
            } // if cmdACT
            if (cmdACT.equals("newPBOOKTYPE")) { // new book type
                // check access right
                if (!us.hasPriv("SysPara_newPBOOKTYPE")) {
                    xmlUtils.errorHTML(res,
                            "您没有增加文献类型的权限！");
                    con.close();
                    return;
                }
                if (haveUploadFile) { // have image file
                    // check file exist
                    File up_File = new File(datFILE);
                    if (!up_File.isFile()) {
                        xmlUtils.errorHTML(res,
                                "服务器没有取得上传的文件,上传失败!");
                        return;
                    }
                    // check file size
                    long up_File_length = up_File.length(); // File_Size
                    if (up_File_length > 50 * 1024) {
                        xmlUtils
                                .errorHTML(
                                        res,
                                        "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                        up_File.delete();
                        return;
                    }

                    boolean isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        con.rollback();
                        con.setAutoCommit(isAutoCommit);
                        xmlUtils.errorHTML(res,
                                "新增记录操作失败!");
                        return;
                    } else {
                        // add log for ok
                        us.log(con, "00622", "null",
                                uplreq.getParameter("TYPENO"), "", "");
                        // get image inputStream
                        FileInputStream in = new FileInputStream(up_File);

                        Statement stmt = null;
                        ResultSet rs = null;

                        // first update empty blob for lock database
                        String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                                + uplreq.getParameter("TYPENO");
                        // second query rowset
                        String querySQL = "select icon from p_booktype where typeno="
                                + uplreq.getParameter("TYPENO") + " FOR UPDATE";

                        try {
                            // CREATE STATEMnET
                            stmt = con.createStatement();
                            // execute update
                            stmt.execute(updateSQL);
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                            // execute query
                            stmt = con.createStatement();
                            rs = stmt.executeQuery(querySQL);

                            // put image into table
                            if (rs.next()) {
                                int bytesRead = 0;
                                BLOB myBlob = (BLOB) rs.getBlob("icon");

                                byte[] byteBuffer = new byte[(int) up_File_length];
                                long offset = 1;

                                while ((bytesRead = in.read(byteBuffer)) > 0) {
                                    myBlob.putBytes(offset, byteBuffer);
                                    offset += bytesRead;
                                }
                                myBlob = null;
                                byteBuffer = null;
                            }
                            in.close();
                            con.commit();
                            // delete temp file
                            up_File.delete();
                            xmlUtils.errorHTML(res,
                                    "新增记录操作成功 !");

                        } catch (Exception e) {
                            System.out.println(e.toString());
                            con.rollback();
                            xmlUtils.errorHTML(res,
                                    "上传失败！", "");

                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            con.setAutoCommit(isAutoCommit);

                        }
                    }// retstring end
                } else { // no image upload
                    retString = DbUtil.doDML(con, sql, mod);

                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res,
                                "新增记录操作失败!");
                    } else {
                        // use a system icon chosen by name
                        String iconname = uplreq.getParameter("iconname");
                        if (!(iconname == null || "".equals(iconname))) {
                            String iconpath = getServletContext()
                                    .getRealPath("admin/img/" + iconname);
                            File up_File = new File(iconpath);
                            if (!up_File.isFile()) {
                                xmlUtils
                                        .errorHTML(res,
                                                "服务器上没有该图标,更换图标操作失败!");
                                return;
                            }
                            // check file size
                            long up_File_length = up_File.length(); // File_Size
                            if (up_File_length > 50 * 1024) {
                                xmlUtils
                                        .errorHTML(
                                                res,
                                                "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                                up_File.delete();
                                return;
                            }
                            // get image inputStream
                            FileInputStream in = new FileInputStream(up_File);

                            Statement stmt = null;
                            ResultSet rs = null;

                            // first update empty blob for lock database
                            String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                                    + rowid;
                            // second query rowset
                            String querySQL = "select icon from p_booktype where typeno="
                                    + rowid + " FOR UPDATE";
                            boolean isAutoCommit = true;
                            try {
                                // CREATE STATEMnET
                                isAutoCommit = con.getAutoCommit();
                                con.setAutoCommit(false);

                                stmt = con.createStatement();

                                // execute update
                                stmt.execute(updateSQL);
                                try {
                                    stmt.close();
                                } catch (Exception e) {
                                }
                                // execute query
                                stmt = con.createStatement();
                                rs = stmt.executeQuery(querySQL);

                                // put image into table
                                if (rs.next()) {
                                    int bytesRead = 0;
                                    BLOB myBlob = (BLOB) rs.getBlob("icon");

                                    byte[] byteBuffer = new byte[(int) up_File_length];
                                    long offset = 1;

                                    while ((bytesRead = in.read(byteBuffer)) > 0) {
                                        myBlob.putBytes(offset, byteBuffer);
                                        offset += bytesRead;
                                    }
                                    myBlob = null;
                                    byteBuffer = null;
                                }
                                in.close();
                                con.commit();

                            } catch (Exception e) {
                                e.printStackTrace();
                                con.rollback();
                                xmlUtils.errorHTML(res,
                                        "系统提供默认图标写入失败！", "");

                            } finally {
                                if (rs != null) {
                                    rs.close();
                                }
                                if (stmt != null) {
                                    stmt.close();
                                }
                                con.setAutoCommit(isAutoCommit);

                            }
                        }
                        // add log for ok
                        us.log(con, "00622", "null",
                                uplreq.getParameter("TYPENO"), "", "");
                        xmlUtils.errorHTML(res,
                                "新增记录操作成功 !");
                    }
                } // if else
            } // newPBOOKTYPE
            if (cmdACT.equals("delPBOOKTYPE")) {
                // check access right
                if (!us.hasPriv("SysPara_delPBOOKTYPE")) {
                    xmlUtils.errorHTML(res,
                            "您没有删除文献类型的权限！");
                    con.close();
                    return;
                }

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,
                            "删除记录操作失败!");
                } else {
                    // add log for ok
                    us.log(con, "00623", "null",
                            uplreq.getParameter("ROWID"), "", "");
                    xmlUtils.errorHTML(res,
                            "删除记录操作成功!");
                }
            }
            if (cmdACT.equals("delPBOOKTYPEICON")) {
                // check access right
                if (!us.hasPriv("SysPara_delPBOOKTYPE")) {
                    xmlUtils.errorHTML(res,
                            "您没有删除文献类型的权限！");
                    con.close();
                    return;
                }

                retString = DbUtil.doDML(con, sql, mod);
                if (retString.matches("-1")) {
                    xmlUtils.errorHTML(res,
                            "删除图片操作失败!");
                } else {
                    // add log for ok
                    us.log(con, "00623", "null",
                            uplreq.getParameter("ROWID"), "", "");
                    xmlUtils.errorHTML(res,
                            "删除图片操作成功!");
                }
            }
            if (cmdACT.equals("addPBOOKTYPEICON")) { // add book type icon
                // check file exist
                File up_File = new File(datFILE);
                if (!up_File.isFile()) {
                    xmlUtils.errorHTML(res,
                            "服务器没有取得上传的文件,上传失败!");
                    return;

                }
                // check file size
                long up_File_length = up_File.length(); // File_Size
                if (up_File_length > 50 * 1024) {
                    xmlUtils.errorHTML(res,
                            "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                    up_File.delete();
                    return;
                }

                // get image inputStream
                FileInputStream in = new FileInputStream(up_File);

                Statement stmt = null;
                ResultSet rs = null;

                // first update empty blob for lock database
                String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                        + rowid;

                // second query rowset
                String querySQL = "select icon from p_booktype where typeno="
                        + rowid + " FOR UPDATE";
                boolean isAutoCommit = true;
                try {
                    // CREATE STATEMnET
                    isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);

                    stmt = con.createStatement();

                    // execute update
                    stmt.execute(updateSQL);
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    // execute query
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(querySQL);

                    // put image into table
                    if (rs.next()) {
                        int bytesRead = 0;
                        BLOB myBlob = (BLOB) rs.getBlob("icon");

                        byte[] byteBuffer = new byte[(int) up_File_length];
                        long offset = 1;

                        while ((bytesRead = in.read(byteBuffer)) > 0) {
                            myBlob.putBytes(offset, byteBuffer);
                            offset += bytesRead;
                        }
                        myBlob = null;
                        byteBuffer = null;
                    }
                    in.close();
                    con.commit();
                    // delete temp file
                    up_File.delete();

                    mod = "oneXSL";
                    xsl = "editPBooktype.xsl";

                    sql = "select t.TYPENO,t.TYPENAME,t.ICON,rowid from p_booktype t where typeno = "
                            + rowid;
                    String xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlString = xmlString.replaceFirst("<ROWSET>",
                            "<ROWSET><CHANGEPIC>successpic</CHANGEPIC>");
                    xmlUtils.showXMLPage(res, xmlString);

                } catch (Exception e) {
                    e.printStackTrace();
                    con.rollback();
                    xmlUtils.errorHTML(res,
                            "上传失败！", "");

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    con.setAutoCommit(isAutoCommit);
                }

            } // PBOOKTYPEICON
            if (cmdACT.equals("updPBOOKTYPE")) { // update book type
                // check access right
                if (!us.hasPriv("SysPara_newPBOOKTYPE")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有修改文献类型的权限！");
                    con.close();
                    return;
                }
                if (haveUploadFile) { // have image file
                    // check file exist
                    File up_File = new File(datFILE);
                    if (!up_File.isFile()) {
                        xmlUtils.errorHTML(res,
                                "服务器没有取得上传的文件,上传失败!");
                        return;
                    }
                    // check file size
                    long up_File_length = up_File.length(); // File_Size
                    if (up_File_length > 50 * 1024) {
                        xmlUtils
                                .errorHTML(
                                        res,
                                        "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                        up_File.delete();
                        return;
                    }
                    boolean isAutoCommit = con.getAutoCommit();
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        con.rollback();
                        con.setAutoCommit(isAutoCommit);
                        xmlUtils.errorHTML(res,
                                "修改记录操作失败!");
                        return;
                    } else {
                        // add log for ok
                        us.log(con, "00624", "null",
                                uplreq.getParameter("TYPENO"), "", "");
                        con.setAutoCommit(false);
                        // get image inputStream
                        FileInputStream in = new FileInputStream(up_File);

                        Statement stmt = null;
                        ResultSet rs = null;

                        // first update empty blob for lock database
                        String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                                + rowid;
                        // second query rowset
                        String querySQL = "select icon from p_booktype where typeno="
                                + rowid + " FOR UPDATE";

                        try {
                            // CREATE STATEMnET
                            stmt = con.createStatement();

                            // execute update
                            stmt.execute(updateSQL);
                            try {
                                stmt.close();
                            } catch (Exception e) {
                            }
                            // execute query
                            stmt = con.createStatement();
                            rs = stmt.executeQuery(querySQL);

                            // put image into table
                            if (rs.next()) {
                                int bytesRead = 0;
                                BLOB myBlob = (BLOB) rs.getBlob("icon");

                                byte[] byteBuffer = new byte[(int) up_File_length];
                                long offset = 1;

                                while ((bytesRead = in.read(byteBuffer)) > 0) {
                                    myBlob.putBytes(offset, byteBuffer);
                                    offset += bytesRead;
                                }
                                myBlob = null;
                                byteBuffer = null;
                            }
                            in.close();
                            con.commit();
                            // delete temp file
                            up_File.delete();
                            mod = "oneXSL";
                            xsl = "editPBooktype.xsl";
                            sql = "select t.TYPENO,t.TYPENAME,t.ICON,rowid from p_booktype t where typeno = "
                                    + rowid;
                            String xmlString = DbUtil.doSEL(con, sql,
                                    mod, xsl);
                            xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                            xmlString = xmlString.replaceFirst("<ROWSET>",
                                    "<ROWSET><CHANGEPIC>success</CHANGEPIC>");
                            xmlUtils.showXMLPage(res, xmlString);

                        } catch (Exception e) {
                            e.printStackTrace();
                            con.rollback();
                            xmlUtils.errorHTML(res,
                                    "上传失败！", "");

                        } finally {
                            if (rs != null) {
                                rs.close();
                            }
                            if (stmt != null) {
                                stmt.close();
                            }
                            con.setAutoCommit(isAutoCommit);
                        }
                    }
                } else { // no image upload
                    retString = DbUtil.doDML(con, sql, mod);
                    if (retString.matches("-1")) {
                        xmlUtils.errorHTML(res,
                                "修改记录操作失败!");
                    } else {
                        // add log for ok
                        us.log(con, "00624", "null",
                                uplreq.getParameter("TYPENO"), "", "");
                        xmlUtils.errorHTML(res,
                                "修改记录操作成功 !");
                    }
                } // if else
            } // if cmdACT
            if (cmdACT.equals("changePBOOKTYPEICON")) { // change book type
                // icon to a system icon
                // check access right
                if (!us.hasPriv("SysPara_newPBOOKTYPE")) {
                    xmlUtils
                            .errorHTML(
                                    res,
                                    "您没有修改文献类型的权限！");
                    con.close();
                    return;
                }
                String iconname = uplreq.getParameter("iconname");
                String iconpath = getServletContext().getRealPath(
                        "admin/img/" + iconname);
                File up_File = new File(iconpath);
                if (!up_File.isFile()) {
                    xmlUtils.errorHTML(res,
                            "服务器上没有该图标,更换图标操作失败!");
                    return;
                }
                // check file size
                long up_File_length = up_File.length(); // File_Size
                if (up_File_length > 50 * 1024) {
                    xmlUtils.errorHTML(res,
                            "图片太大，服务器拒绝处理。图片大小不能超过50KB!");
                    up_File.delete();
                    return;
                }
                // get image inputStream
                FileInputStream in = new FileInputStream(up_File);

                Statement stmt = null;
                ResultSet rs = null;

                // first update empty blob for lock database
                String updateSQL = "update p_booktype set icon=empty_blob() where typeno="
                        + rowid;
                // second query rowset
                String querySQL = "select icon from p_booktype where typeno="
                        + rowid + " FOR UPDATE";
                boolean isAutoCommit = true;
                try {
                    // CREATE STATEMnET
                    isAutoCommit = con.getAutoCommit();
                    con.setAutoCommit(false);

                    stmt = con.createStatement();

                    // execute update
                    stmt.execute(updateSQL);
                    try {
                        stmt.close();
                    } catch (Exception e) {
                    }
                    // execute query
                    stmt = con.createStatement();
                    rs = stmt.executeQuery(querySQL);

                    // put image into table
                    if (rs.next()) {
                        int bytesRead = 0;
                        BLOB myBlob = (BLOB) rs.getBlob("icon");

                        byte[] byteBuffer = new byte[(int) up_File_length];
                        long offset = 1;

                        while ((bytesRead = in.read(byteBuffer)) > 0) {
                            myBlob.putBytes(offset, byteBuffer);
                            offset += bytesRead;
                        }
                        myBlob = null;
                        byteBuffer = null;
                    }
                    in.close();
                    con.commit();

                    mod = "oneXSL";
                    xsl = "editPBooktype.xsl";
                    sql = "select t.TYPENO,t.TYPENAME,t.ICON,rowid from p_booktype t where typeno = "
                            + rowid;
                    String xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                    xmlString = xmlUtils.xmlMerg(xmlString, sessionXML);
                    xmlString = xmlString.replaceFirst("<ROWSET>",
                            "<ROWSET><CHANGEPIC>successpic</CHANGEPIC>");
                    xmlUtils.showXMLPage(res, xmlString);

                } catch (Exception e) {
                    e.printStackTrace();
                    con.rollback();
                    xmlUtils.errorHTML(res,
                            "上传失败！", "");

                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                    con.setAutoCommit(isAutoCommit);
                }

            } // if cmdACT
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (con != null && !con.isClosed()) {
                    con.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                con = null;
            }
        }
    }

}
