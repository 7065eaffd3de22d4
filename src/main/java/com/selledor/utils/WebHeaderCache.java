/*
 * Holds library configuration values in static fields shared by the whole process, filled from the
 * libraryConfig resource bundle, a database lookup or a GBK-encoded config file, and builds the
 * XML fragments that pages combine with session data. Most getters load lazily: while their field
 * is null or empty they call loadConfig, which re-reads the whole bundle and overwrites every
 * field at once, so one call can fill values that other getters return without checking. Resolved
 * values stay cached for the life of the class, since nothing here clears them. The XML helpers
 * only concatenate strings and insert every argument verbatim, without escaping.
 */
package com.selledor.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class WebHeaderCache {
    /**
     * Cached text from the first <headerInfos> marker of the config file onward, set once by
     * getHeaderConfigXML and then reused whatever file name later calls pass.
     */
    private static String headerConfigXML;
    private static String libraryName;
    private static String printXslName;
    private static String primeBookDate;

    private static String superstarURL;//超星数字图书馆访问网址
    private static String apabiURL;
    private static String weipuURL;//维普资讯数字图书馆访问网址
    private static String shushenURL;//书生数字图书馆访问网址
    private static String tonghuangURL;// 桐簧数字图书馆访问网址
    private static String oneSiteSearchURL;//一站式检索系统访问网址
    private static String shareSearchURL;//联合检索系统访问网址
    private static String commonage;//用户自行定义数字图书馆访问网址标识
    private static String opacURL;

    private static String isCardidChangeRdid;//是否将读者证条码号转换为系统持有的条码号
    private static String isOpenClusterLoan;  //是否开通集群借阅功能
    private static String isTjCigaretteFactory;
    private static String isGZLib;
    private static String isYXLibCardInfoPrint;

    private static String editMarcAddFields;
    private static String isSchool;

    private static String interlibWeb1800;
    private static String web1800ID;
    private static String ipFromHeader;
    private static String xiamenkaipiao_webservice_url;
    private static String huangpu_jixiaopinggu_url;
    private static String blfUrl;
    private static String blfAppid;
    private static String blfAppkey;
    private static String blfReaderTypes;
	private static String ischeckJQ;

    
    /**
     * Queries the name for library code 999 only while nothing non-empty is cached, so after the
     * first success the connection is not used. A failing query is swallowed and the field keeps
     * its value, which is null on a first failure, so the lookup is tried again on the next call.
     */
    public static String getLibraryName(Connection con) {
        String sql = "select name from p_libcode where libcode='999'";
        if (libraryName == null || libraryName.length() == 0) {			
			try {
				libraryName = com.selledor.utils.DbUtil.sqlSELECT(con,sql);			
			}
			catch (Exception ex) {
				
			}			
        }
        return libraryName; 
    }
    

    /**
     * Copies every key of the libraryConfig bundle into a Properties object, then assigns each
     * cached field from its key, so a key missing from the bundle sets its field to null and
     * replaces any earlier value. If the bundle cannot be found or read, the exception is
     * swallowed before any field is assigned, and all fields keep their previous values.
     */
    public static void loadConfig() {
        try{           
           Properties prop = new Properties();
           ResourceBundle rbf = ResourceBundle.getBundle("libraryConfig");
	       Enumeration keys = rbf.getKeys();
	       while (keys.hasMoreElements()) {
	            String key = (String) keys.nextElement();
	            prop.put(key,rbf.getObject(key));
	        }   
           printXslName = prop.getProperty("fileName");
           primeBookDate = prop.getProperty("primeBookDate");
           superstarURL = prop.getProperty("superstarURL");
           apabiURL = prop.getProperty("apabiURL");
           weipuURL = prop.getProperty("weipuURL");
           shushenURL = prop.getProperty("shushenURL");
           tonghuangURL = prop.getProperty("tonghuangURL");
           oneSiteSearchURL = prop.getProperty("oneSiteSearchURL");
           shareSearchURL = prop.getProperty("shareSearchURL");
           opacURL = prop.getProperty("OPAC_URL");
           isCardidChangeRdid = prop.getProperty("is_hnlib_cardid_change_rdid");
           isOpenClusterLoan = prop.getProperty("is_open_cluster_loan");
           isTjCigaretteFactory = prop.getProperty("is_tj_cigarette_factory");
           isGZLib = prop.getProperty("is_gzlib");
           isYXLibCardInfoPrint = prop.getProperty("is_yxlib_print");
           editMarcAddFields = prop.getProperty("edit_marc_add_fields");
           isSchool = prop.getProperty("is_school");
           interlibWeb1800 = prop.getProperty("interlib_web1800");
           web1800ID = prop.getProperty("web1800_800ID");
           ipFromHeader = prop.getProperty("ipFromHeader");
           xiamenkaipiao_webservice_url = prop.getProperty("xiamenkaipiao_webservice_url");
           huangpu_jixiaopinggu_url = prop.getProperty("huangpu_jixiaopinggu_url");
           blfUrl = prop.getProperty("blfUrl");
           blfAppid = prop.getProperty("blfAppid");
           blfAppkey = prop.getProperty("blfAppkey");
           blfReaderTypes = prop.getProperty("blfReaderTypes");
		   ischeckJQ = prop.getProperty("ischeckJQ");
        }
        catch (Exception e) {
        }
    }
    
     /**
      * Reads the value under urlPara followed by URL, so "superstar" gives the key superstarURL,
      * stores it in the shared commonage field and returns it. It also refreshes printXslName and
      * primeBookDate. When the bundle fails to load, the value left by the previous call is
      * returned unchanged.
      */
     public static String loadConfigBy_url(String urlPara) {
        try{
           Properties prop = new Properties();
           ResourceBundle rbf = ResourceBundle.getBundle("libraryConfig");
	       Enumeration keys = rbf.getKeys();
	       while (keys.hasMoreElements()) {
	            String key = (String) keys.nextElement();
	            prop.put(key,rbf.getObject(key));
	        }
           printXslName = prop.getProperty("fileName");
           primeBookDate = prop.getProperty("primeBookDate");
           commonage = prop.getProperty(urlPara + "URL");
        }
        catch (Exception e) {           
        }
        return commonage;
    }
    
    /**
     * Getters in this pattern reload the whole bundle whenever their field is null or empty. A key
     * absent from the bundle therefore costs a full reload on every call, because absence is never
     * cached.
     */
    public static String getPrintXslName() {
        if(printXslName ==null || printXslName.length()==0){
            loadConfig();
        }
        return printXslName;
    }

    public static String getPrimeBookDate() {
        if(primeBookDate==null || primeBookDate.length()==0){
            loadConfig();
        }
        return primeBookDate;
    }

    /**
     * This getter and the five after it do no lazy load. They return null until loadConfig has
     * run, either directly or through another getter.
     */
    public static String getSuperstarURL() {
        return superstarURL;
    }

    public static String getApabiURL() {
        return apabiURL;
    }    
    
    
    public static String getWeipuURL() {
        return weipuURL;
    }    

    public static String getShushenURL() {
        return shushenURL;
    }
    
    public static String getTonghuangURL() {
	    return tonghuangURL;    
    }

    public static String getOneSiteSearchURL() {
        return oneSiteSearchURL;
    }

    public static String getShareSearchURL() {
        return shareSearchURL;
    }

    public static String getOpacURL() {
        if(opacURL==null || opacURL.length()==0){
            loadConfig();
        }
	    return opacURL;    
    }
    
	public static String getIsCardidChangeRdid() {
        if(isCardidChangeRdid==null || isCardidChangeRdid.length()==0){
            loadConfig();
        }
	    return isCardidChangeRdid; 
	}
    
    public static String getIsOpenClusterLoan() {
        if(isOpenClusterLoan==null || isOpenClusterLoan.length()==0){
            loadConfig();
        }
	    return isOpenClusterLoan; 		
    }	
    
    public static String getIsTjCigaretteFactory() {
        if(isTjCigaretteFactory==null || isTjCigaretteFactory.length()==0){
            loadConfig();
        }
	    return isTjCigaretteFactory; 		
    }	
    public static String getIsGZLib() {
        if(isGZLib==null || isGZLib.length()==0){
            loadConfig();
        }
	    return isGZLib; 		
	}

    public static String getIsYXLibCardPrint() {
        if(isYXLibCardInfoPrint==null || isYXLibCardInfoPrint.length()==0){
            loadConfig();
        }
	    return isYXLibCardInfoPrint; 		
	}
	public static String getEditMarcAddFields() {
        if(editMarcAddFields==null || editMarcAddFields.length()==0){
            loadConfig();
        }
	    return editMarcAddFields; 		
	}

	public static String getIsSchool() {
		if (isSchool == null || isSchool.length() == 0) {
			loadConfig();
		}
		return isSchool;
	}
    
    public static String getInterlibWeb1800(){    	
        if(interlibWeb1800==null || interlibWeb1800.length()==0){
            loadConfig();
        }
        return interlibWeb1800;
    }
    public static String getWeb1800ID(){    	
        if(web1800ID==null || web1800ID.length()==0){
            loadConfig();
        }
        return web1800ID;
    }
    public static String getIpFromHeader(){    	
        if(web1800ID==null || web1800ID.length()==0){
            loadConfig();
        }
        return ipFromHeader;
    }
    
    public static String getXMKPWebServiceUrl(){
        if(xiamenkaipiao_webservice_url==null || xiamenkaipiao_webservice_url.length()==0){
            loadConfig();
        }
        return xiamenkaipiao_webservice_url;
    }
    public static String getHuangpu_jixiaopinggu_url(){
        if(huangpu_jixiaopinggu_url==null || huangpu_jixiaopinggu_url.length()==0){
            loadConfig();
        }
        return huangpu_jixiaopinggu_url;
    }
    
    public static String getBlfUrl(){
        if(blfUrl==null || blfUrl.length()==0){
            loadConfig();
        }
        return blfUrl;
    }
    
	public static String getBlfAppid(){
        if(blfAppid==null || blfAppid.length()==0){
            loadConfig();
        }
        return blfAppid;
    }
	
	public static String getBlfAppkey(){
        if(blfAppkey==null || blfAppkey.length()==0){
            loadConfig();
        }
        return blfAppkey;
    }	
	
	public static String getBlfReaderTypes(){
        if(blfReaderTypes==null || blfReaderTypes.length()==0){
            loadConfig();
        }
        return blfReaderTypes;
    }
	
	/**
	 * Unlike the other flags, this one defaults to "1" when the key is absent or only whitespace.
	 * That default is then cached, so later calls skip loadConfig.
	 */
	public static String getIsCheckJQ() {
        if(ischeckJQ==null || ischeckJQ.length()==0){
            loadConfig();
        }
        if(ischeckJQ==null || ischeckJQ.trim().length()==0){
            ischeckJQ="1";
        }
		   
	    return ischeckJQ; 
	}
	
    /**
     * 获取IP地址
     * @param req
     * @return
     */
    public static String getUserIp(HttpServletRequest req){
    	String ip = "";
    	// When no header name is configured, the socket peer address is used. Otherwise the named
    	// header wins if it is present and non-empty.
    	String ipFromHeader = getIpFromHeader();
    	if(ipFromHeader==null || ipFromHeader.equals("")){
    		ip = req.getRemoteAddr();
    	}else{
	        String headerVal = "";	
	        headerVal = req.getHeader(ipFromHeader);
	        System.out.println("ipFromHeader="+ipFromHeader+";headerVal="+headerVal);
	        if(headerVal==null || headerVal.equals("")) 
	           ip = req.getRemoteAddr();
	        else{
	        	ip = headerVal;
	        	if(headerVal.indexOf(",")>0){
	        		ip = headerVal.substring(0,headerVal.indexOf(","));
	        	}
	        }
    	}    	
    	return ip;
    }
    /**
     * 合并成Rowset
     * @param usSessionXml
     * @param headerXML
     * @return
     */
    public static String getHeaderXmlWithRowset( String usSessionXml,String headerXML,String columnID,String libName, String loginFlag){
    	    // Wraps the same sequence that getHeaderXml produces in a ROWSET element. Arguments
    	    // are appended verbatim, and a null String argument appears as the text null, as
    	    // StringBuffer.append renders it.
    	    StringBuffer sessionRowsetBuff =new StringBuffer();
    	    sessionRowsetBuff.append("<ROWSET>");
    	    sessionRowsetBuff.append(usSessionXml);  //session xml
    	    sessionRowsetBuff.append(headerXML);
    	    sessionRowsetBuff.append("<columnID>").append(columnID).append("</columnID>");
    	    sessionRowsetBuff.append("<libraryName>").append(libName).append("</libraryName>");
            sessionRowsetBuff.append("<loginFlag>").append(loginFlag).append("</loginFlag>");
    	    sessionRowsetBuff.append("</ROWSET>");
    	
    	return sessionRowsetBuff.toString();
    }
    /**
     *  一般不加ROWSET
     * @param usSessionXml
     * @param headerXML
     * @param columnID
     * @param libName
     * @param loginFlag
     * @return
     */
    public static String getHeaderXml(  String usSessionXml,String headerXML,String columnID,String libName, String loginFlag){
	    // Uses the same element order as getHeaderXmlWithRowset but leaves out the enclosing
	    // ROWSET, for callers that supply their own root.
	    StringBuffer sessionBuff =new StringBuffer();
	    sessionBuff.append(usSessionXml);  //session xml
	    sessionBuff.append(headerXML);
	    sessionBuff.append("<columnID>").append(columnID).append("</columnID>");
	    sessionBuff.append("<libraryName>").append(libName).append("</libraryName>");
        sessionBuff.append("<loginFlag>").append(loginFlag).append("</loginFlag>");
	    
	    return sessionBuff.toString();
    }
    /**
     * 合并ROWSET和message
     * @param sessionXml
     * @param message
     * @return
     */
    public static String getMergMessageXML( String sessionXml, String message){
    	// The message text goes inside MESSAGE unescaped, so any markup characters in it become
    	// part of the XML.
    	return "<ROWSET>\n"+sessionXml + "\n<MESSAGE>"+message+"</MESSAGE>\n"+ "</ROWSET>";
    }
    
    /**
     * 读取配置文件中的headerInfos配置信息
     * @param configFileName
     * @return
     */
    public static String getHeaderConfigXML(String configFileName){
    	// Once filled, the cache ignores configFileName, so the first successful file decides the
    	// result for all later calls. If the file lacks <headerInfos> or cannot be read, the field
    	// stays empty and the file is read again on the next call.
    	if(headerConfigXML==null || headerConfigXML.length()==0){
	    	StringBuffer xmlBuffer = new StringBuffer();
	    	try{
	    		InputStreamReader read = new InputStreamReader(new FileInputStream(configFileName),"gbk");//这儿的编码一定要按文件要求                                
	    		BufferedReader bufFile = new BufferedReader(read);
	    		String fileLineStr="";
	    		while ((fileLineStr=bufFile.readLine()) != null) {
	    		    if(fileLineStr!=null){
	    			    // Each line is trimmed and rejoined with a newline, so indentation is
	    			    // dropped from the cached text.
	    			    fileLineStr = fileLineStr.trim();
	    			    xmlBuffer.append(fileLineStr).append("\n");
	    		    }
	    		}
	    		String headerXML = xmlBuffer.toString();
	    		if(headerXML.indexOf("<headerInfos>")!=-1){
	    			// Everything before the first <headerInfos>, such as an XML declaration, is
	    			// cut off, and the rest runs to the end of the file.
	    			headerConfigXML  = headerXML.substring(headerXML.indexOf("<headerInfos>")) ;
	    		}
	    		bufFile = null;
	    	}
	    	catch(Exception e ){
	    		// Read failures are only printed. The method then returns whatever is cached,
	    		// which is null on a first failure.
	    		System.out.println("this is reading file Exception."+e.toString());
	    	}
    	}
    	return headerConfigXML;
    	
    }    
}
