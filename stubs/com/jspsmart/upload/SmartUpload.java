package com.jspsmart.upload;

import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Stands in for jspSmartUpload's com.jspsmart.upload.SmartUpload (not served by any registry):
 * the members the servlets call, handing the multipart parsing on to commons-fileupload.
 * Form fields go to getRequest(), file inputs (chosen or not) to getFiles().
 */
public class SmartUpload {

	public static final int SAVE_PHYSICAL = 2;

	private HttpServletRequest request;
	private final Request formRequest = new Request();
	private final Files files = new Files();

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response) throws ServletException {
		// config and response are ignored here, unlike jspSmartUpload, which keeps them.
		this.request = request;
	}

	public void upload() throws ServletException {
		String charset = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
		try {
			List<FileItem> items = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
			for (FileItem item : items) {
				if (item.isFormField())
					formRequest.putParameter(item.getFieldName(), item.getString(charset));
				else
					files.addFile(new File(item));
			}
		} catch (FileUploadException e) {
			throw new ServletException(e.toString());
		} catch (java.io.UnsupportedEncodingException e) {
			throw new ServletException(e.toString());
		}
	}

	public Files getFiles() {
		return files;
	}

	public Request getRequest() {
		return formRequest;
	}
}
