/*
 * Reads one reader row by rdid and posts every column as a URL-encoded form field to
 * baseRequestURL. It then reports whether the server answered HTTP 200. Column names are
 * lowercased and null values are sent as empty strings. A sign field, the MD5 hex of rdid followed
 * by encodeKey, is appended last. Any exception, and a missing reader row, yields false instead of
 * propagating.
 */
package com.selledor.utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 把读者信息同步到外部服务器：以表单 POST 读者记录的各字段到 baseRequestURL，
 * 附 sign = MD5(rdid + encodeKey)；服务器回应 200 即为成功。
 */
public class ReaderSync {
	private String baseRequestURL;
	private String encodeKey;

	public ReaderSync(String baseRequestURL, String encodeKey) {
		this.baseRequestURL = baseRequestURL;
		// A null key becomes an empty string, so the sign is the MD5 of rdid alone rather than of
		// rdid followed by the text null.
		this.encodeKey = encodeKey == null ? "" : encodeKey;
	}

	public boolean updateReader(Connection con, String rdid) {
		StringBuilder form = new StringBuilder();
		try {
			PreparedStatement ps = con.prepareStatement("select * from reader where rdid=?");
			ps.setString(1, rdid);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				rs.close();
				ps.close();
				return false;
			}
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String v = rs.getString(i);
				// Each pair ends with '&', so that trailing separator is what joins the last
				// column to the sign field appended below.
				form.append(URLEncoder.encode(md.getColumnName(i).toLowerCase(), "UTF-8")).append('=')
						.append(URLEncoder.encode(v == null ? "" : v, "UTF-8")).append('&');
			}
			rs.close();
			ps.close();
			form.append("sign=").append(DigestUtils.md5Hex((rdid + encodeKey).getBytes("UTF-8")));

			HttpURLConnection http = (HttpURLConnection) new URL(baseRequestURL).openConnection();
			http.setRequestMethod("POST");
			http.setDoOutput(true);
			http.setConnectTimeout(10000);
			http.setReadTimeout(30000);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = http.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			int code = http.getResponseCode();
			http.disconnect();
			return code == 200;
		} catch (Exception e) {
			return false;
		}
	}
}
