/*
 * Accepts multipart form uploads, checks each file's extension, size and target folder, saves
 * accepted files under the web application's /tmp directory, and reports the outcome as an XML
 * document rendered through a caller-supplied XSL. doPost must let SmartUpload parse the body
 * before reading any form field, because in a multipart request the fields are only reachable
 * through SmartUpload's own Request object. The cmdACT field chooses both the extra image checks
 * and the shape of the reply XML. Requests from sessions without an "op" attribute get an empty
 * response.
 */
package com.selledor.servlets;

import com.jspsmart.upload.File;
import com.jspsmart.upload.Request;
import com.jspsmart.upload.SmartUpload;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class servletUpload extends HttpServlet {
	DbConnectionCache cp;
	/**
	 * Kept here because init overrides the base method without calling super, so the inherited
	 * holder stays empty; getServletConfig and SmartUpload.initialize both read this copy.
	 */
	private ServletConfig config;

	@Override
	public final void init(ServletConfig config) throws ServletException {
		this.config = config;
		try {
			cp = DbConnectionCache.getInstance();

		} catch (Exception e) {
			// Only the exception text is kept, and throwing here stops the servlet from being put
			// into service.
			throw new ServletException(e.toString());
		}

	}

	@Override
	public final ServletConfig getServletConfig() {
		return this.config;
	}

	@Override
	public void destroy() {
	}

	/**
	 * Uploads are handled only by doPost; a GET gets this fixed notice page and nothing is parsed
	 * or saved.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		PrintWriter out = response.getWriter();

	    out.println("<HTML>");
	    out.println("<BODY BGCOLOR='white'>");
	    out.println("<H1>jspSmartUpload : Servlet Sample</H1>");
	    out.println("<HR><BR>");
	    out.println("The method of the HTML form must be POST.");
	    out.println("</BODY>");
	    out.println("</HTML>");
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Both encodings are set before getWriter and before the body is parsed so non-ASCII
		// messages and field values come through as UTF-8.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		String xmlString = "";
		String retString = "";
		int count = 0;
		String localPath = "";
		String serverPath = "";

		try {

			// 使用jspSmartUpload组件上传文件
			SmartUpload mySmartUpload = new SmartUpload();
			Request uplReq = null;
			// initialize and upload must run in this order before getRequest, since the multipart
			// body is parsed by upload and request.getParameter would not see these fields.
			mySmartUpload.initialize(config, request, response);
			mySmartUpload.upload();

			uplReq = mySmartUpload.getRequest();
			String cmdACT = uplReq.getParameter("cmdACT");

			String xsl = uplReq.getParameter("xsl");
			String closeXSL = uplReq.getParameter("closeXSL");
			String msg = "";
			String isUploaded = "false";
			// 判断用户是否已登录，未登录则直接返回
			HttpSession session = request.getSession(true);
			// The body has already been parsed at this point, but nothing has been written to disk
			// yet.
			if (session.getAttribute("op") == null) {
				return;
			}

			try {
				// 文件验证及上传
				for (int i = 0; i < mySmartUpload.getFiles().getCount(); i++) {
					File myFile = mySmartUpload.getFiles()
							.getFile(i);

					// 拦截jsp、php、asp、exe等系统文件格式，不允许上传
					String fileType = myFile.getFilePathName();
					// The extension is the text after the last dot, lower-cased: "Photo.JPG" gives
					// "jpg"; a name with no dot yields the whole name, since lastIndexOf returns
					// -1.
					fileType = fileType.substring(fileType.lastIndexOf(".") + 1);
					fileType = fileType.toLowerCase();
					if (fileType.equals("jsp") || fileType.equals("jspx")
							|| fileType.equals("jspf") || fileType.equals("php")
							|| fileType.equals("asp") || fileType.equals("aspx")
							|| fileType.equals("exe") || fileType.equals("war")
							|| fileType.equals("html") || fileType.equals("htm")
							|| fileType.equals("xhtml") || fileType.equals("xht")
							|| fileType.equals("shtml") || fileType.equals("svg")
							|| fileType.equals("svgz")) {
						xmlUtils.errorHTML(response, "文件格式，系统拒绝上传!",
								closeXSL);
						return;
					}

					// Only the "loading" and "change" commands add the image rules: jpg extension
					// and at most 100 * 1024 = 102400 bytes.
					if (cmdACT.equals("loading") || cmdACT.equals("change")) {
						if (!fileType.equals("jpg")
								&& !fileType.equals("JPG")) {
							xmlUtils.errorHTML(response,
									"您上传的图片文件不是jpg格式的，系统拒绝上传!",
									closeXSL);
							return;
						}
						if (myFile.getSize() > 100 * 1024) {
							xmlUtils.errorHTML(response,
									"您上传的图片文件大小超过100K，系统拒绝上传!",
									closeXSL);
							return;
						}

					}

					// Every upload is capped at 1024 * 15000 = 15,360,000 bytes.
					if (myFile.getSize() > 1024 * 15000) {
						xmlUtils.errorHTML(response, "您上传的文件大小已超过了15M，系统拒绝上传!",
								closeXSL);
						return;
					}

					// Empty file fields are skipped, so they never set isUploaded or the message.
					if (!myFile.isMissing()) {
						// The resolved target's parent must be /tmp itself, so a file name that
						// carries separators or ".." segments is refused before saveAs runs.
						if (!isInsideFolder(request.getRealPath("/tmp/"),
								request.getRealPath("/tmp/" + myFile.getFileName()))) {
							xmlUtils.errorHTML(response, "文件名不合法，系统拒绝上传!",
									closeXSL);
							return;
						}
						myFile.saveAs(request.getRealPath("/tmp/"
								+ myFile.getFileName()), mySmartUpload.SAVE_PHYSICAL);
						localPath = myFile.getFilePathName();
						serverPath = request.getRealPath("/tmp/"
								+ myFile.getFileName());
						msg = "文件上传成功！";
						isUploaded = "true";
					}
				}

			} catch (Exception e) {
				// An exception keeps whatever isUploaded value earlier files set, and the reply
				// message carries the exception text.
				msg = "文件上传失败！原因：" + e.toString();
			}
			
			// Each reply escapes every value with xmlUtils.escapeText before building the XML; an
			// unrecognised cmdACT writes no output.
			if (cmdACT.equals("loading")) {
				String changeXML = "<UPLOADINFO>\n<RDID></RDID>\n"
						+ "<SERVERPATH>" + xmlUtils.escapeText(serverPath) + "</SERVERPATH>\n"
						+ "<LOCALPATH>" + xmlUtils.escapeText(localPath) + "</LOCALPATH>\n"
						+ "<MESSAGE>" + xmlUtils.escapeText(msg) + "</MESSAGE>\n" + "<CMDACTION>"
						+ "loading" + "</CMDACTION>\n" + "<ISUPLOADED>"
						+ isUploaded + "</ISUPLOADED>\n" + "</UPLOADINFO>";
				xmlUtils.showXSLPage(response, changeXML, xsl);
				return;
			} else if (cmdACT.equals("change")) {
				// Only the "change" reply echoes the rdid form field in RDID; "loading" sends it
				// empty and "uploadFile" omits it.
				String rdid = uplReq.getParameter("rdid");
				String changeXML = "<UPLOADINFO>\n" + "<RDID>" + xmlUtils.escapeText(rdid) + "</RDID>\n"
						+ "<SERVERPATH>" + xmlUtils.escapeText(serverPath) + "</SERVERPATH>\n"
						+ "<LOCALPATH>" + xmlUtils.escapeText(localPath) + "</LOCALPATH>\n"
						+ "<MESSAGE>" + xmlUtils.escapeText(msg) + "</MESSAGE>\n" + "<CMDACTION>"
						+ "change" + "</CMDACTION>\n" + "<ISUPLOADED>"
						+ isUploaded + "</ISUPLOADED>\n" + "</UPLOADINFO>";
				xmlUtils.showXSLPage(response, changeXML, xsl);
				return;
			} else if (cmdACT.equals("uploadFile")) {
				String uploadXML = "<UPLOADINFO>\n" + "<SERVERPATH>"
						+ xmlUtils.escapeText(serverPath) + "</SERVERPATH>\n" + "<LOCALPATH>"
						+ xmlUtils.escapeText(localPath) + "</LOCALPATH>\n" + "<MESSAGE>" + xmlUtils.escapeText(msg)
						+ "</MESSAGE>\n" + "<ISUPLOADED>" + isUploaded
						+ "</ISUPLOADED>\n" + "</UPLOADINFO>";
				xmlUtils.showXSLPage(response, uploadXML, xsl);
				return;
			}

		} catch (Exception ex) {
			// Any error outside the per-file loop ends the request silently with no output.
			return;
		}

	}

	/**
	 * Both paths are canonicalised, which resolves ".." and symbolic links, and the target's
	 * parent directory must equal the base exactly: with base /app/tmp, "/app/tmp/../a.jpg" has
	 * parent /app and returns false, and "/app/tmp/sub/a.jpg" returns false too. A null path,
	 * which getRealPath can return, also gives false.
	 */
	private static boolean isInsideFolder(String basePath, String targetPath)
			throws IOException {
		if (basePath == null || targetPath == null) {
			return false;
		}
		java.io.File base = new java.io.File(basePath).getCanonicalFile();
		java.io.File parent = new java.io.File(targetPath).getCanonicalFile()
				.getParentFile();
		return parent != null && parent.equals(base);
	}
}
