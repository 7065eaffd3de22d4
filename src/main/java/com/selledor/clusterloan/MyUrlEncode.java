/*
 * Collects name/value pairs in insertion order and renders them as a URL-encoded query, either
 * alone through getQuery or after a base address through getURL. The base comes from a string, a
 * URL, or a cluster row whose protocol, address, port and root directory are joined into rootPath
 * before the relative path is added. Pairs are kept as small Properties objects in a Vector, and
 * nothing is encoded until getQuery runs with the chosen charset.
 */
package com.selledor.clusterloan;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

import com.selledor.utils.RowHash;

/**
 * 带参数的URL：基础地址加参数，参数按字符集编码（远程检索与集群借阅共用）
 */
public class MyUrlEncode{
	/**
	 * getQuery falls back to this charset when its argument is null or empty.
	 */
	public final String DEFAULT_ENCODE_CHARSET = "ISO-8859-1";
	private String baseStr = "";
	private Vector paraV = new Vector();
	public MyUrlEncode(String baseUrlStr){
		baseStr = baseUrlStr;
	}
	public MyUrlEncode(URL baseUrl){
		baseStr = baseUrl.toString();
	}
	public MyUrlEncode(){
	}
	public void setParameter(String paraName,String ParaValue){
		// Properties is a Hashtable, so a null name or value throws NullPointerException here;
		// addParameter replaces a null value with an empty string first. Duplicate names are all
		// kept and all emitted.
		Properties paraPro = new Properties();
		paraPro.setProperty("paraName",paraName);
		paraPro.setProperty("paraValue",ParaValue);
		paraV.add(paraPro);
	}
	public String getURL(String charset){
		String tmpStr = getQuery(charset);
		
		if (!tmpStr.equals("")){//去掉最后一个多余的'&'
			// Strips that trailing "&". A "?" is added unless the base already ends with '?'.
			// An empty base throws here.
			tmpStr = tmpStr.substring(0,tmpStr.length()-1);
		}
		
		if(this.baseStr.charAt(this.baseStr.length()-1) == '?'){
			tmpStr = this.baseStr + tmpStr;
		}else if (!(tmpStr.equals(""))){
			tmpStr = this.baseStr + "?" + tmpStr;
		}
		// Prints the length in characters and in bytes of the platform default charset.
		System.out.println(tmpStr.length() + "请求长度=" + tmpStr.getBytes().length);
		return tmpStr;
	}
	public String getQuery(String charset){
		// With an unsupported charset the first encode call throws, so the catch prints the error
		// and the method returns an empty query.
		if (charset == null || charset.equals("")){charset = DEFAULT_ENCODE_CHARSET;}
		StringBuffer urlBuffer = new StringBuffer();
		String paraVal = "";
		String paraName = "";
		Properties paraPro = new Properties();
		try{
			for (int i=0;i<this.paraV.size();i++){
				paraPro = (Properties)this.paraV.get(i);
				paraName = (String)paraPro.get("paraName");
				paraVal = (String)paraPro.get("paraValue");
				if (paraName != null){
					if(!paraName.equals("")){
						// Every pair is followed by "&", so the query always ends with "&".
						// Pairs with a null or empty name are skipped. Example: a=1 and b="x
						// y" give "a=1&b=x+y&".
						urlBuffer.append(URLEncoder.encode(paraName,charset) + "=" + URLEncoder.encode(paraVal,charset) + "&");
					}
				}
			}
		}catch(UnsupportedEncodingException ue){
			System.out.println("url编译错误：" + ue.toString());
		}
		return urlBuffer.toString();
	}
	public String getBaseUrl(){
		return baseStr;
	}
	public String clustercode = "";
	public String clustername = "";
	private String rootPath = "";

	/**
	 * 集群中心的地址：protocol://ipaddress:port/rootdir，加上相对路径
	 */
	public MyUrlEncode(RowHash clusterInfo, String relativeStr){
		clustercode = str(clusterInfo.get("clustercode"));
		clustername = str(clusterInfo.get("clustername"));
		String protocol = str(clusterInfo.get("protocol"));
		if (protocol.equals("")){protocol = "http";}
		String port = str(clusterInfo.get("port"));
		String rootdir = str(clusterInfo.get("rootdir"));
		if (!rootdir.equals("") && !rootdir.startsWith("/")){rootdir = "/" + rootdir;}
		if (rootdir.endsWith("/")){rootdir = rootdir.substring(0, rootdir.length() - 1);}
		rootPath = protocol + "://" + str(clusterInfo.get("ipaddress")) + (port.equals("") ? "" : ":" + port) + rootdir;
		// rootPath never ends with a slash, so relativeStr must bring its own leading separator.
		baseStr = rootPath + relativeStr;
	}
	private static String str(Object o){
		// Null becomes an empty string and anything else is trimmed, so missing keys in the
		// cluster row read as empty.
		return o == null ? "" : o.toString().trim();
	}
	public void addParameter(String paraName,String ParaValue){
		setParameter(paraName, ParaValue == null ? "" : ParaValue);
	}
	public String getRootPath(){
		return rootPath;
	}
}
