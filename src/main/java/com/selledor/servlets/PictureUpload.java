/*
 * Reports the result of an image upload back through an XSL page. The static MultipartFormHandle
 * parses the multipart request and saves into the web app's /tmp directory. doPost holds its lock
 * for the whole request: it reads rdid, xsl and cmdACT, works out the saved file name, clears the
 * handler, then checks the file on disk. The outcome is an UPLOADINFO XML document rendered with
 * the stylesheet named in the request.
 */
package com.selledor.servlets;

import com.imgzip.picture.MultipartFormHandle;
import com.selledor.utils.xmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PictureUpload extends HttpServlet {
    private static final String CONTENT_TYPE = "text/html";
    /**
     * A single handler shared by every request, which holds request values between init and clear;
     * every use is inside synchronized (mf) so two uploads cannot mix their values.
     */
    private static MultipartFormHandle mf = MultipartFormHandle.getInstance();
    /**
     * Written on each request, and only inside the lock.
     */
    private String dirName;
    private ServletContext context;

    public void init() throws ServletException {

    }

    //Process the HTTP Get request
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET sets the content type and is then handled exactly as POST.
        response.setContentType(CONTENT_TYPE);
        doPost(request, response);
    }

    //Process the HTTP Post request
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            synchronized (mf) {
            String serverPath;
            String localPath = "";
            String msg = "文件上传失败！";
            String isUploaded = "flase";
            //初始化保存文件文件夹
            dirName = request.getRealPath("/tmp/");
            //初始化各个参数
            mf.init(dirName, request);
            String rdid = mf.getProgramValue("rdid");

            //用于获取返回页面XSL
            String xsl = mf.getProgramValue("xsl");
            String loadType = mf.getProgramValue("cmdACT");
            String param = mf.getForwardProgramParam();
            // Takes the text from just after "=" at "=_"+rdid up to the last "&". With rdid "R7"
            // and param "a=1&f=_R7.JPG&z=2" this gives "_R7.JPG"; if "=_R7" is absent, indexOf
            // gives -1 and the cut starts at index 0.
            String filename = param.substring(param.indexOf("=_" + rdid) + 1, param.lastIndexOf("&"));
            // getName keeps only the last path component, so the lookup stays directly under
            // dirName.
            filename = new File(filename).getName();
            //清空对象中变量值
            mf.clear();
            //取得保存在本地的路径
            serverPath = dirName + File.separator + filename;
            //查看文件是否存在
            File tmpFile = new File(serverPath);
            if (tmpFile.isFile()) {
                // Size is shown in whole kilobytes by integer division, so 2600 bytes shows as 2K.
                msg = "文件上传成功，图片压缩后文件大小为" + (tmpFile.length() / 1024) + "K！";
                isUploaded = "true";
            } else {
                // If the derived name is not a file, the name "_" + rdid + ".JPG" is tried
                // instead.
                serverPath = dirName + File.separator + "_" + rdid + ".JPG";
                tmpFile = new File(serverPath);
                if (tmpFile.isFile()) {
                    msg = "文件上传成功，图片压缩后文件大小为" + (tmpFile.length() / 1024) + "K！";
                    isUploaded = "true";
                }
            }
            //将结果输出
            String changeXML = "<UPLOADINFO>";
            changeXML += "\n<RDID>" + xmlUtils.escapeText(rdid) + "</RDID>";
            //服务器上保存了图片
            changeXML += "\n<SERVERPATH>" + xmlUtils.escapeText(serverPath) + "</SERVERPATH>";
            //获取和保存在本地的路径相同的路径
            changeXML += "\n<LOCALPATH>" + xmlUtils.escapeText(localPath) + "</LOCALPATH>";
            changeXML += "\n<MESSAGE>" + msg + "</MESSAGE>";
            changeXML += "\n<CMDACTION>" + xmlUtils.escapeText(loadType) + "</CMDACTION>";
            changeXML += "\n<ISUPLOADED>" + isUploaded + "</ISUPLOADED>";
            changeXML += "\n</UPLOADINFO>";
            xmlUtils.showXSLPage(response, changeXML, xsl);
            }
        } catch (Exception Ex) {
            // Any failure, including parsing, is rethrown as a ServletException that carries only
            // the message text.
            throw new ServletException(Ex.getMessage());
        }
    }

    //Clean up resources
    public void destroy() {
    }

    /**
     * Writes a minimal HTML page around s and closes the writer.
     */
    private void errorMessage(String s, HttpServletResponse response) throws IOException {
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title> error message</title>");
        out.println("</head>");
        out.println("<body>");
        out.println(s + "</center>");
        out.println("</body>");
        out.println("</html>");
        out.flush();
        out.close();
    }
}
