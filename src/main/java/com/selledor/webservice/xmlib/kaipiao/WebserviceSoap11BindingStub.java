/*
 * Posts one XML payload to a fixed endpoint as a SOAP 1.1 request and returns the text inside the
 * reply's return element. execute escapes the payload into the body, writes it with POST, reads
 * the whole reply, and unescapes the result. An error status or a reply without return throws,
 * with the status and raw reply in the message.
 */
package com.selledor.webservice.xmlib.kaipiao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 开票服务的 SOAP 1.1 客户端：execute 把报文作为参数发给服务地址，返回服务的应答报文。
 */
public class WebserviceSoap11BindingStub {

	private URL endpoint;

	public WebserviceSoap11BindingStub(URL endpoint, Object service) {
		this.endpoint = endpoint;
	}

	public String execute(String xml) throws Exception {
		// The payload is escaped, so it travels as character data inside the xml element rather
		// than as nested markup.
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<execute><xml>" + StringEscapeUtils.escapeXml(xml) + "</xml></execute>"
				+ "</soapenv:Body></soapenv:Envelope>";
		HttpURLConnection http = (HttpURLConnection) endpoint.openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setConnectTimeout(8000);
		http.setReadTimeout(30000);
		http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		http.setRequestProperty("SOAPAction", "\"execute\"");
		OutputStream os = http.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		int code = http.getResponseCode();
		// Statuses of 400 and up are read from the error stream, so a fault body still reaches the
		// exception message below; a null stream is skipped by the loop test.
		InputStream is = code < 400 ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; is != null && (n = is.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		http.disconnect();
		String reply = bos.toString("UTF-8");
		int start = reply.indexOf("<return>");
		int end = reply.lastIndexOf("</return>");
		// A reply fails when the status is an error, "<return>" is absent, or the last "</return>"
		// sits before the first "<return>".
		if (code >= 400 || start < 0 || end < start) {
			throw new Exception("开票服务应答错误(" + code + ")：" + reply);
		}
		// start + 8 skips the eight characters of "<return>"; unescaping undoes the escaping the
		// reply applies to the returned XML.
		return StringEscapeUtils.unescapeXml(reply.substring(start + 8, end));
	}
}
