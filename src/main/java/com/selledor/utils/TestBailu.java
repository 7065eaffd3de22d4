/*
 * Queries a remote score service for one reader in two signed HTTP steps and builds a suspension
 * remark from the reply. checkBlf passes fixed credentials and reader data to dueWithBlf.
 * dueWithBlf first calls the BLF_AUTH00001 api, and only when that returns code 0000 with isauth 1
 * does it call BLF_00001 with a fresh generateSerialno value. getParameter signs and builds each
 * query string, and HttpClientUtil fetches the JSON reply.
 */
package com.selledor.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

public class TestBailu {

	public static SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static void main(String[] args) {
		TestBailu test=new TestBailu();
		test.checkBlf();
	}
	
	public void checkBlf(){
	try{
		String appid="YOUR_APP_ID";
		String appkey="YOUR_APP_KEY";
		String blfUrl="http://api.example:9001/smBlfH5/serverAction_api";
		String name = "张三";
		String idcard = "000000000000000000";
		String rdlib = "XM";
		String rdid = "DA0000000";
	
		
				dueWithBlf(name,idcard,rdlib,rdid,appid,appkey,blfUrl);
		
	}catch(Exception e){
		e.printStackTrace();
	}
	
	
	
}

	/**
	 * The args JSON is built by string concatenation, and serialNo is added only for apis other
	 * than BLF_AUTH00001. The sign is the MD5 hex of the UTF-8 bytes of appkey|appid|api|args,
	 * using args before URL encoding, while the query string carries args URL-encoded and never
	 * carries appkey.
	 */
	public String getParameter(String appkey,String appid,String api,String idcard,String name,String serialNo) throws UnsupportedEncodingException{
		String parameter="";
		String args = "";
		//BLF_AUTH00001 参数
		if("BLF_AUTH00001".equals(api)){
		    args = "{\"idcard\":\""+idcard+"\",\"name\":\""+name+"\"}";
		}else{
		    //BLF_00001 参数
	        args = "{\"idcard\":\""+idcard+"\",\"name\":\""+name+"\",\"serialNo\":\""+serialNo+"\"}";
		}
		String sign1 = appkey+"|"+appid+"|"+api+"|"+args;
		String md5Sign = DigestUtils.md5Hex(  sign1.getBytes("utf-8") );
		parameter = "?appid="+appid+"&api="+api+"&args="+URLEncoder.encode(args,"utf-8")+"&sign="+md5Sign;
		return parameter;
	}

	/**
	 * Appends 20 independent digits 0 to 9, so the result always has length 20 and may start with
	 * zeros.
	 */
	public static String  generateSerialno(){

	    Random r = new Random();      

	    StringBuffer sb = new StringBuffer();

	    for(int i=0;i<20;i++){

	        sb.append(r.nextInt(10));

	    }

	    return sb.toString();

	}
	
	
	/**
	 * Any code other than 0000 prints the reply's msg. An exception from the HTTP call or JSON
	 * parsing is printed and swallowed, so the caller never sees a failure.
	 */
	public void dueWithBlf(String name,String idcard,String rdlib,String rdid,String appid,String appkey,String url){
		try{
			String content = HttpClientUtil.getHttpContent(url+getParameter(appkey,appid,"BLF_AUTH00001",idcard,name,""));
			JSONObject contentJson = JSONObject.fromObject(content);
			String today=sdf.format(new Date());
			String rdremark ="";
			String logstr="insert into log_cir(logtype,libcode,userid,data2,data3,data4,regtime) values('30110','"+rdlib+"','system','"+rdid.trim()+"','4','已暂停',SYSDATE)";
			
			if("0000".equals(contentJson.getString("code"))){
				if(contentJson.getJSONObject("data").getInt("isauth")==1){
					content = HttpClientUtil.getHttpContent(url+getParameter(appkey,appid,"BLF_00001",idcard,name,generateSerialno()));
				

					contentJson = JSONObject.fromObject(content);
					if("0000".equals(contentJson.getString("code"))){
						int blf = contentJson.getJSONObject("data").getInt("BLF");
						// A score of 599 sets the low-score remark with today's date, while 600
						// leaves rdremark empty.
						if(blf < 600){
							rdremark=";白鹭分低于600分，暂停读者证,"+today;
							
						}
					}else{
						System.out.println(contentJson.getString("msg"));
					}
				}else{
					rdremark=";白鹭分查询授权关闭，暂停读者证，"+today;
					
				}
			}else{
				System.out.println(contentJson.getString("msg"));

			}
			
		}catch(Exception e){ 
			e.printStackTrace();
		}

	}

}
