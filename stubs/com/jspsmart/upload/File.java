package com.jspsmart.upload;

import org.apache.commons.fileupload.FileItem;

/**
 * Stands in for jspSmartUpload's com.jspsmart.upload.File: one file input of a multipart request
 * (a commons-fileupload FileItem). An input left empty is "missing".
 */
public class File {

	public static final int SAVEAS_PHYSICAL = 2;

	private final FileItem item;

	File(FileItem item) {
		this.item = item;
	}

	/** the path as the browser sent it */
	public String getFilePathName() {
		return item.getName() == null ? "" : item.getName();
	}

	public String getFileName() {
		String path = getFilePathName();
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}

	public int getSize() {
		return (int) item.getSize();
	}

	public boolean isMissing() {
		return getFileName().length() == 0 && item.getSize() == 0;
	}

	public void saveAs(String destFilePathName, int optionSaveAs) throws java.io.IOException {
		try {
			// optionSaveAs is ignored: the path is always a file system path, unlike
			// jspSmartUpload's virtual option.
			item.write(new java.io.File(destFilePathName));
		} catch (java.io.IOException e) {
			throw e;
		} catch (Exception e) {
			throw new java.io.IOException(e.toString());
		}
	}
}
