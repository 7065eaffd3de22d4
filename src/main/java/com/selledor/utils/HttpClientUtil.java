/*
 * Issues HTTP GET requests with Apache HttpClient, creating a DefaultHttpClient per call and
 * shutting its connection manager down in finally. getHttpContent returns the trimmed response
 * body, or empty on failure. getHttpSFZ sends a QR-code value to a remote service and reads its
 * JSON reply. It returns the sfzhm field from the decoded data part, or an error text.
 */
package com.selledor.utils;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HttpClientUtil {

	/**
	 * 获取GET链接响应信息
	 */
	public static String getHttpContent(String url) throws Exception {

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		String httpContent = "";
		try {
			System.out.println("HttpClient url:" + url);
			// Connect and read timeouts are both 8000 milliseconds.
			httpclient.getParams().setIntParameter("http.connection.timeout", 8000);
			httpclient.getParams().setIntParameter("http.socket.timeout", 8000);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler throws for status codes of 300 and above, so such replies are
			// logged and give an empty result.
			httpContent = httpclient.execute(httpget, responseHandler);
			System.out.println("httpContent:" + httpContent);
		} catch (Exception e) {
			System.out.println("HttpClientException:" + e.toString());
			httpclient.getConnectionManager().shutdown();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		// trimToEmpty turns a null body into "" as well as stripping whitespace.
		return StringUtils.trimToEmpty(httpContent);
	}

	public static void main(String[] args) throws Exception {

		getHttpSFZ("00092292");

	}

	/**
	 * httpclient方法通过二维码获得身份证号码
	 * 
	 * @param code
	 *            二维码内容
	 */
	public static String getHttpSFZ(String code) {

		HttpClient httpclient = new DefaultHttpClient();
		String baseUrlStr = "http://citizen-card.example:8003/smej3.3/Drsmk_Service.asmx/get_Qr_code_content";
		String queryStr = "loginID=YOUR_LOGIN_ID&loginPWD=YOUR_LOGIN_PASSWORD&code=" + code;
		HttpGet httpget = new HttpGet(baseUrlStr + "?" + queryStr);
		String sfz = "";
		String httpContent = "";
		try {
			// Connect timeout is 5 seconds and read timeout 10 seconds.
			httpclient.getParams().setIntParameter("http.connection.timeout", 5000);
			httpclient.getParams().setIntParameter("http.socket.timeout", 10000);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			httpContent = httpclient.execute(httpget, responseHandler);
			httpget.abort();
			System.out.println(httpContent);

		} catch (Exception e) {
			System.out.println("Login1:" + e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		try {
			// If the request failed, httpContent is still empty, parsing throws here, and the
			// method returns "".
			JSONObject dataJson = new JSONObject(httpContent);
			boolean success = dataJson.getBoolean("success");
			String dataStr = "";
			String error = dataJson.getString("error");
			String msg = "";

			// The data is read only when success is true and error equals "1"; otherwise the
			// result is the error code and msg joined by a colon.
			if (success & error.equals("1")) {
				dataStr = dataJson.getString("data");
				System.out.println(dataStr);
				// The data string goes through DESA.desStr, and the result is parsed as JSON for
				// its sfzhm field.
				String desDataStr = DESA.desStr(dataStr);
				System.out.println("desDataStr decrypted");
				JSONObject dataJson2 = new JSONObject(desDataStr);
				sfz = dataJson2.getString("sfzhm");
				System.out.println("sfz obtained");
			} else {
				msg = dataJson.getString("msg");
				sfz = error + ":" + msg;
				System.out.println(sfz);
			}

		} catch (Exception e) {
			System.out.println("Login2:" + e.toString());
		}

		return sfz;
	}

}
