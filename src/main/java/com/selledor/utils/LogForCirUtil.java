/*
 * Writes circulation SQL statements to the log4j logger named "Cirfin", configuring log4j from the
 * log4j resource bundle on first use. logCirSql calls initLogger while no logger exists, and
 * initLogger loads the configuration only while isLoad is false. Errors are printed to standard
 * output instead of thrown. logCirSqlBatch splits a batch on "]]" and rewrites each sysdate
 * reference into a fixed to_date literal of the current time before logging, so the logged text
 * carries the moment it was written rather than a function call.
 */
package com.selledor.utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class LogForCirUtil {

    //日志对象（来自log4j）
    private static  Logger  log = null;

    public static  boolean isLoad = false;

    /**
     * SimpleDateFormat is not thread-safe, which is why formatNow locks on the shared instance
     * before formatting.
     */
    public static SimpleDateFormat dateFormat =
              new SimpleDateFormat ("yyyy-MM-dd");//精确到天
    public static SimpleDateFormat timeFormat =
              new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");//精确到秒，
    /**
     * Oracle to_date masks that match the Java patterns above; sqlTimeFormat must change together
     * with timeFormat, and sqlDateFormat with dateFormat.
     */
    public static String sqlTimeFormat = "YYYY-MM-DD HH24:MI:SS";
    public static String sqlDateFormat = "YYYY-MM-DD";

    private static String formatNow(SimpleDateFormat format)
    {
    	synchronized (format)
    	{
    		return format.format(new Date());
    	}
    }

    //流通需要记录SQL

    public static void logCirSql(String msg)
    {
	    	try
	    	{
	    		if(log==null)	    		
	    			initLogger();
				log.info(msg);
	    	}
	    	catch(Exception error)
	    	{
	    		System.out.println("log4j记载日志失败："+error.toString());
	    	}	    	 
    }
    
    /**
     * 将sql语句中的系统时间改为具体时间字符串
     * @param sql
     * @return
     */
    public static String changSysdateToTime(String sql)
    {
	    // Builds e.g. to_date('<now as yyyy-MM-dd HH:mm:ss>','YYYY-MM-DD HH24:MI:SS'); the literal
	    // holds no regex-special characters, so it is safe as a replaceAll replacement.
	    String toDateString = "to_date('"+formatNow(timeFormat)+"','";
	    toDateString += sqlTimeFormat;
	    toDateString +="')";
    	if (sql != null)
    	{
    		// Only these three spellings are replaced; a mixed form such as "SysDate" is left as
    		// is.
    		if(sql.contains("SYSDATE"))
    			sql = sql.replaceAll("SYSDATE",toDateString);
    		if(sql.contains("sysdate"))
    			sql = sql.replaceAll("sysdate", toDateString);
    		if(sql.contains("Sysdate"))
    			sql = sql.replaceAll("Sysdate", toDateString);
    	}
    	return sql;
    }
    /**
     * Same rewrite as changSysdateToTime but at day precision, using dateFormat and sqlDateFormat.
     */
    public static String changSysdateToDate(String sql)
    {
	    String toDateString = "to_date('"+formatNow(dateFormat)+"','";
	    toDateString += sqlDateFormat;
	    toDateString +="')";
    	
    	if (sql != null)
    	{
    		if(sql.contains("SYSDATE"))
    			sql = sql.replaceAll("SYSDATE",toDateString);
    		if(sql.contains("sysdate"))
    			sql = sql.replaceAll("sysdate", toDateString);
    		if(sql.contains("Sysdate"))
    			sql = sql.replaceAll("Sysdate", toDateString);
    	}
    	return sql;
    }
    
    public static void logCirSqlBatch(String sqlStr)
    {
	   	String tmpS = "";
	   	try
	   	{
		    if (sqlStr == null||sqlStr.trim().equals(""))
		    	return;
		    // Blank pieces between separators, including one after a trailing "]]", are skipped;
		    // each remaining statement gets time-precision substitution.
		    String[] sqlA = sqlStr.split("]]");
		    for(int i=0;i<sqlA.length;i++)
		    {
		    	tmpS = sqlA[i];
		    	if(tmpS.trim().equals(""))
		    		continue;
		    	logCirSql(changSysdateToTime(tmpS.trim()));
		    }
	   	}
	    catch(Exception error)
	    {
	    	System.out.println("LogForCirUtil.logCirSqlBatch"+error.toString());
	    }
	    
    }
    
    
    /**
     * 初始化配置文件 
     * @throws Exception
     */
    //log4j配置只加载一次
    public static void initLogger() throws  Exception
    {
		  // isLoad and log are checked separately, so the logger is fetched even when
		  // configuration was already loaded by an earlier call.
		  if(!isLoad)
		  	 loadConfig();
		  if (log == null)
		   	 log = Logger.getLogger("Cirfin");	
    }
    
    /**
     * 加载config
     * @throws IOException
     */
    private static void loadConfig()  throws IOException
    {
        PropertyConfigurator.configure(loadParams("log4j"));
		  isLoad = true;
    }  
    /**读取配置文件*/
    private static Properties loadParams(String paraFileName) throws  IOException
    {
    	// Copies every bundle key into Properties because PropertyConfigurator.configure takes
    	// Properties; a missing bundle throws MissingResourceException, which logCirSql catches.
    	Properties  properties = new Properties();
    	ResourceBundle bundle = ResourceBundle.getBundle(paraFileName);
    	Enumeration e = bundle.getKeys();
    	String key = null;
    	while(e.hasMoreElements())
    	{
    		key = (String) e.nextElement();
    		properties.put(key,bundle.getObject(key));
    	}
    
    	return properties;
    }
}
