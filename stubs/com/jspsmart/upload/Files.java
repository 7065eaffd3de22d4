package com.jspsmart.upload;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for jspSmartUpload's com.jspsmart.upload.Files: the file inputs of a multipart
 * request in form order.
 */
public class Files {

	private final List<File> files = new ArrayList<File>();

	void addFile(File file) {
		files.add(file);
	}

	public int getCount() {
		return files.size();
	}

	public File getFile(int index) {
		return files.get(index);
	}
}
