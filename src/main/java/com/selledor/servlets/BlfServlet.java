/*
 * Answers a lookup by ID card number and name against a remote HTTP service and writes the outcome
 * as a JSON object with success 1 plus data, or success 0 plus msg. The app id, app key and base
 * URL come from WebHeaderCache. A signed authorization call (BLF_AUTH00001) always runs first. The
 * signed query (BLF_00001, which also carries serialNo) runs only when that call returns code
 * "0000" and data.isauth equals 1. getParameter builds both query strings, with esc escaping the
 * values placed inside the JSON args.
 */
package com.selledor.servlets;

import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.HttpClientUtil;
import com.selledor.utils.WebHeaderCache;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 白鹭分查询接口
 */
public class BlfServlet extends HttpServlet {

	/**
	 * Set once in init and shared by every request this servlet instance handles.
	 */
	DbConnectionCache cp;
	public void destroy() {
		super.destroy();
	}
	
    //doGet方法
  	public void doGet(HttpServletRequest req, HttpServletResponse res)
  	  throws ServletException, IOException {
  		// Must run before the first getParameter call, or non-ASCII names may be decoded with the
  		// container's default charset.
  		req.setCharacterEncoding("UTF-8");
  		res.setContentType("text/html;charset=utf-8");

  		String  idcard=req.getParameter("idcard");
  		String name = req.getParameter("name");
  		// Trimming happens before the values reach getParameter, so surrounding spaces never enter
  		// the signed args.
  		if(name!=null){
  			name = name.trim(); 
  		}
  		if(idcard!=null){
  			idcard = idcard.trim();
  		}
  		String  serialNo=req.getParameter("serialNo");//流水号
  		PrintWriter out = res.getWriter();
  		Map<String,Object> dataMap = new HashMap<String,Object>();  		
  		Connection con = null;
  		try {
  			con = cp.getConnection();
  			
  			String appid="";
  			String appkey="";
  			String url ="";
  			
  			appid = WebHeaderCache.getBlfAppid();
  			appkey = WebHeaderCache.getBlfAppkey();	
  			url = WebHeaderCache.getBlfUrl();
  			// Any empty setting stops the request before a remote call; the return still passes
  			// through finally, which flushes and closes the writer and releases the connection.
  			if("".equals(url) || "".equals(appid) || "".equals(appkey)){
  				dataMap.put("success", 0);
  				dataMap.put("msg", "白鹭分参数有空值，请到interlib配置文件检查参数");
  				out.println(JSONObject.fromObject(dataMap));
  				return;
  			}
			if(url.endsWith("/")){
				url=url.substring(0, url.lastIndexOf("/"));
			}
		
  			
  			//1首先先判断是否得到了授权
			String content = HttpClientUtil.getHttpContent(url+getParameter(appkey,appid,"BLF_AUTH00001",idcard,name,""));
			// The reply must be JSON with a "code" key; a non-JSON body or a missing key throws
			// and ends in the generic error message from the catch block.
			JSONObject contentJson = JSONObject.fromObject(content);

			if("0000".equals(contentJson.getString("code"))){
				// getInt throws if data or isauth is absent, which also lands in the catch block.
				if(contentJson.getJSONObject("data").getInt("isauth")==1){
					//2直接调用
					content = HttpClientUtil.getHttpContent(url+getParameter(appkey,appid,"BLF_00001",idcard,name,serialNo));
					contentJson = JSONObject.fromObject(content);
					if("0000".equals(contentJson.getString("code"))){
						dataMap.put("success", 1);
						dataMap.put("data", contentJson.getJSONObject("data"));
					}else {
						dataMap.put("success", 0);
						dataMap.put("msg", contentJson.getString("msg"));
					}
					
				}else{
					//用户未授权
					dataMap.put("success", 0);
					dataMap.put("msg", "用戶未授权查询白鹭分！");
				}
			}else {
				dataMap.put("success", 0);
				dataMap.put("msg", contentJson.getString("msg"));
			}
			
			System.out.println(JSONObject.fromObject(dataMap));
			out.println(JSONObject.fromObject(dataMap));
  		} catch (Exception e) {
  			e.printStackTrace();
  			dataMap.put("success", 0);
  			dataMap.put("msg", "白鹭分查询异常");
  			out.println(JSONObject.fromObject(dataMap));
  		}finally{
  			out.flush(); 
  			out.close();
  			// A failure while closing is swallowed so it cannot replace the response already
  			// written.
  			try{
  				if(con != null && !con.isClosed()){
  					con.close();
  				}
  			}catch(SQLException sqle){
  				con = null;
  			}
  		}
  	} 
  	
  	//doPost方法
  	public void doPost(HttpServletRequest request, HttpServletResponse response)
  		throws ServletException,IOException{
  		doGet(request,response);
  	}


	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// 得到数据库连接池实例：
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			// Wrapping the failure stops the container from putting the servlet into service with
			// no pool.
			throw new ServletException(e.toString());
		}
	}

	/**
	 * 构造带签名的接口请求参数
	 */
	public String getParameter(String appkey,String appid,String api,String idcard,String name,String serialNo) throws UnsupportedEncodingException{
		String parameter="";
		String args="";
		// The args JSON depends on the api name: the authorization call sends only idcard and
		// name, and every other api also sends serialNo.
		if("BLF_AUTH00001".equals(api)){
			args="{\"idcard\":\""+esc(idcard)+"\",\"name\":\""+esc(name)+"\"}";
		}else if("BLF_AUTH00002".equals(api)){
			args="{\"idcard\":\""+esc(idcard)+"\",\"name\":\""+esc(name)+"\",isauth:\"1\"}";
		}else{
			args="{\"idcard\":\""+esc(idcard)+"\",\"name\":\""+esc(name)+"\",\"serialNo\":\""+esc(serialNo)+"\"}";
		}
		// The signature covers the raw, unencoded args, e.g. MD5 of
		// "key|id|BLF_AUTH00001|{"idcard":"1","name":"A"}".
		String sign1 = appkey+"|"+appid+"|"+api+"|"+args;
		System.out.println(args);
		
		String md5Sign = DigestUtils.md5Hex((sign1).getBytes("utf-8"));
		
		// Only args is URL-encoded, while the sign is computed before encoding, so the receiving
		// side must decode args before verifying.
		parameter  ="?appid="+appid+"&api="+api+"&args="+ URLEncoder.encode(args,"utf-8")+"&sign="+md5Sign;		
		return parameter;
	}
	
	private static String esc(String s){
		if(s==null){
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes are not doubled again,
		// e.g. a"b\c becomes a\"b\\c.
		return s.replace("\\","\\\\").replace("\"","\\\"");
	}
	
	/**
	 * Builds a larger args map for the BLF_YXHL00001 api, signs it the same way getParameter does,
	 * prints the URL both with and without encoded args, and fetches the encoded one.
	 */
	public static void main(String[] args) throws Exception{
		Map<String,Object> map = new HashMap<String,Object>();

		map.put("idcard", "110101199001010000");
		map.put("name", "王小明");
		map.put("serialNo", "201711061334231230007");
		map.put("input_time", "2016/11/06");
		map.put("effect_time", "2016/11/06");
		map.put("item_type", "0");
		map.put("item_title", "公共自行车基础数据");
		map.put("item_content", "公共自行车正常归还");
		map.put("item_money", "500");
		map.put("start_time", "2016/10/06");
		map.put("end_time", "2016/11/06");
		 
		System.out.println(JSONObject.fromObject(map));
		
		String sign = "YOUR_APP_KEY|YOUR_APP_ID|BLF_YXHL00001|"+JSONObject.fromObject(map).toString();
		
		
		String md5sign = DigestUtils.md5Hex((sign).getBytes("utf-8"));
		
		String  url ="http://203.0.113.10:9003/smBlfH5/serverAction_api?appid=YOUR_APP_ID&api=BLF_YXHL00001&args="+ URLEncoder.encode(JSONObject.fromObject(map).toString(),"utf-8")+"&sign="+md5sign;
		
		String  url1 ="http://203.0.113.10:9003/smBlfH5/serverAction_api?appid=YOUR_APP_ID&api=BLF_YXHL00001&args="+ JSONObject.fromObject(map).toString()+"&sign="+md5sign;
		System.out.println(url);
		System.out.println(url1);
		String content = HttpClientUtil.getHttpContent(url);
		System.out.println(content);
	}
	

}
