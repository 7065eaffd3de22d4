/*
 * Sends the parameters of a MyUrlEncode as a form POST on its own thread and keeps the reply text.
 * Callers start it, wait with join for a bounded time, read getResult, and call stop to abandon a
 * reply still pending. result stays empty until the whole reply has been read.
 */
package com.selledor.clusterloan;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在线程里把请求（参数放在POST正文）发到一个地址，取回应答文本
 */
public class SendThread implements Runnable {

	private final MyUrlEncode url;
	private final String charset;
	private final Thread thread;
	private volatile String result = "";
	private volatile HttpURLConnection connection;

	public SendThread(MyUrlEncode url, String charset) {
		this.url = url;
		this.charset = charset;
		this.thread = new Thread(this);
	}

	public void run() {
		try {
			connection = (HttpURLConnection) new URL(url.getBaseUrl()).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// Only connecting has a 10-second limit; a slow reply is bounded by the caller's join
			// and stop.
			connection.setConnectTimeout(10000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			OutputStream out = connection.getOutputStream();
			// The URL is opened without the query, which goes in the body instead, trailing "&"
			// included; getQuery output is URL-encoded ASCII, so ISO-8859-1 writes one byte per
			// character.
			out.write(url.getQuery(charset).getBytes("ISO-8859-1"));
			out.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
			StringBuilder sb = new StringBuilder();
			String line;
			// readLine drops line breaks, so a multi-line reply is joined into one line.
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			in.close();
			result = sb.toString();
		} catch (Exception e) {
			// On any failure the error is printed and result stays empty.
			System.out.println("SendThread " + url.getBaseUrl() + ": " + e);
		}
	}

	public void start() {
		thread.start();
	}

	public void join(int millis) throws InterruptedException {
		thread.join(millis);
	}

	/**
	 * 不再等待：断开连接
	 */
	public void stop() {
		// Copied to a local because run may set connection at the same time; null means no
		// connection has been opened yet.
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
		thread.interrupt();
	}

	public String getResult() {
		return result == null ? "" : result;
	}
}
