/*
 * Sends a form-encoded GET or POST and returns the response body as UTF-8 text. Parameters are
 * URL-encoded in the map's iteration order; GET appends them to the URL and POST writes them as
 * the body. Any exception is printed and turns into an empty string.
 */
package com.selledor.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 向外部支付服务发 HTTP 请求，返回应答正文
 */
public class NetUtil {

	public static String request(String url, Map<String, Object> params, String method) {
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				// Null values are sent as empty, so {a=1,b=null} gives a=1&b=.
				query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
			}
			boolean post = "POST".equalsIgnoreCase(method);
			if (!post && query.length() > 0) {
				// Joins an existing query string with & when the URL already contains ?.
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(post ? "POST" : "GET");
			// Thirty-second connect and read limits keep a stalled server from holding the caller
			// indefinitely.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			// For status 400 and above the error stream is read, so an error body is returned
			// instead of an exception; a null stream gives an empty string.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) > 0) {
					buf.write(b, 0, n);
				}
				in.close();
			}
			return buf.toString("UTF-8");
		} catch (Exception e) {
			System.out.println("NetUtil.request " + url + " : " + e.toString());
			return "";
		}
	}
}
