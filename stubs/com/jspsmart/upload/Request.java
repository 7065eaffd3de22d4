package com.jspsmart.upload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for jspSmartUpload's com.jspsmart.upload.Request: the form fields of a multipart
 * request, filled by SmartUpload.upload().
 */
public class Request {

	private final Map<String, List<String>> params = new HashMap<String, List<String>>();

	void putParameter(String name, String value) {
		List<String> values = params.get(name);
		if (values == null) {
			values = new ArrayList<String>();
			params.put(name, values);
		}
		values.add(value);
	}

	public String getParameter(String name) {
		List<String> values = params.get(name);
		return values == null ? null : values.get(0);
	}
}
