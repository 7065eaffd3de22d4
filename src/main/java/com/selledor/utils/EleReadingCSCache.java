/*
 * Holds electronic-reading settings from the "eleReadingCS" resource bundle in static fields,
 * loaded lazily by the getters. Each getter reloads the whole bundle while its own raw string is
 * null or empty, so a missing key causes a reload on every call.
 */
package com.selledor.utils;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

public class EleReadingCSCache {
	
	private static String libcodeStr = null;
	private static String useridStr = null;
	private static String ip = null;
	private static String pecquefreStr = null;
	private static String checktimeStr = null;
	
	private static int pecquefre = 0;
	private static int checktime = 0;

    public static void loadConfig() {
		try
		{
			Properties properties = new Properties();
			ResourceBundle resourcebundle = ResourceBundle.getBundle("eleReadingCS");
			Enumeration enumeration = resourcebundle.getKeys();
			while(enumeration.hasMoreElements()) 
			{
				String s1 = (String)enumeration.nextElement();
				properties.put(s1, resourcebundle.getObject(s1));
			}
			libcodeStr = properties.getProperty("libcode");// 分馆代码
			useridStr = properties.getProperty("userid");// 用户
			ip = properties.getProperty("ip");// IP
			pecquefreStr = properties.getProperty("pecquefre");// 时间频率
			checktimeStr = properties.getProperty("checktime");// 检查时间
			
			// If pecquefre is not a number, the exception also skips the checktime parse. Both
			// ints keep their previous values, and since both strings are now set, the getters
			// stop reloading.
			if( null != pecquefreStr && !pecquefreStr.equals(""))
			{
				pecquefre = Integer.parseInt(pecquefreStr);
			}
			if( null !=checktimeStr && !checktimeStr.equals(""))
			{
				checktime = Integer.parseInt(checktimeStr);
			}
		}
		catch( Exception e)
		{
			// Failures are only printed; fields not yet reassigned keep their earlier values.
			e.printStackTrace();
		}
    }

    public static String getLibcodeStr() {
        if (libcodeStr == null || libcodeStr.length() == 0) {
            loadConfig();
        }
        return libcodeStr;
    }
    
    public static String getUseridStr() {
        if (useridStr == null || useridStr.length() == 0) {
            loadConfig();
        }
        return useridStr;
    }
    
    public static String getIP() {
        if (ip == null || ip.length() == 0) {
            loadConfig();
        }
        return ip;
    }
    
    public static int getPecquefre() {
        if (pecquefreStr == null || pecquefreStr.length() == 0) {
            loadConfig();
        }
        return pecquefre;
    }

    public static int getChecktime() {
        if (checktimeStr == null || checktimeStr.length() == 0) {
            loadConfig();
        }
        return checktime;
    }
}
