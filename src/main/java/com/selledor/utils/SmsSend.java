/*
 * Posts one SMS request to an HTTP gateway and returns a status string. It returns "0" when the
 * reply contains <return>1</return> and the raw reply body otherwise. A null address or a bad
 * phone number gives a Chinese error message, and "-1" is returned when the request throws.
 */
package com.selledor.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * 短信发送工具类
 * 
 */
public final class SmsSend {
	/**
	 * 
	 * @param url		短信接口地址
	 * @param user
	 * @param userpasswd
	 * @param rdloginid
	 * @param content
	 * @return
	 */
	public static String sendSms(String url,String user,String userpasswd,String rdloginid,String content){
		String result = "-1";
		
		if(url==null){
			result = "短信接口地址为空";
			return result;
		}
		
		// Appends the endpoint path when absent, so a base ending in /smsserver becomes
		// /smsserver/sms/SendSms, with no doubled slash when the base ends in /.
		if(url.indexOf("sms/SendSms")==-1){
			//动态补全地址
			if(url.endsWith("/")){
				url =url+"sms/SendSms";
			}else{
				url =url+"/sms/SendSms";
			}
		}
		
		// The trimmed number must be exactly 11 characters; otherwise no request is made.
		if(rdloginid==null || rdloginid.trim().equals("") || rdloginid.trim().length() !=11){
			result="手机号码未填或者不正确！";
			return result;
		}
		
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost(url); 
			
			
			List<BasicNameValuePair> formparams = new ArrayList<BasicNameValuePair>(); 
			formparams.add(new BasicNameValuePair("smsUser",user));  
			formparams.add(new BasicNameValuePair("smsPassword",userpasswd));  
			formparams.add(new BasicNameValuePair("phone",rdloginid.trim())); 
			
			formparams.add(new BasicNameValuePair("content",content));  
			formparams.add(new BasicNameValuePair("sendFirst","1"));  
			
			
			
			// Form fields are encoded as GBK, not UTF-8.
			UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams, "GBK");  
			httppost.setEntity(uefEntity); 
			
			
			
			// BasicResponseHandler throws for status 300 or above; that lands in the IOException
			// catch and the result stays -1.
			ResponseHandler<String> responseHandler = new BasicResponseHandler();   
			result= httpClient.execute(httppost, responseHandler);
			
			if(result.indexOf("<return>1</return>") !=-1){
				result = "0";
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			try {
				// Releases the client's connections whether or not the send succeeded.
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
		
	
	}
	
	/**
	 * Sends one sample approval message to a fixed test number and prints the returned status
	 * string.
	 */
	public static void main(String[] args) {
		
		String content = "您的注册信息已经审核通过。可登陆官网“我的图书馆”（读者证号为身份证，密码默认为身份证后六位）或关注我馆微信账号，绑定读者证后，可在“个人资料”页下载或者拍照我的二维码电子证。";
		String result = SmsSend.sendSms("http://203.0.113.10:5588/smsserver", "smsuser01","YOUR_SMS_PASSWORD" , "13800000000", content);
		System.out.println(result);
	}
}
