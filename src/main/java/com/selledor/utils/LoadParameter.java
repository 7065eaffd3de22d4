/*
 * Reads settings from the SysConfig resource bundle into one shared static Properties table and
 * answers lookups from it. Both lookup methods load the table the first time they find it empty,
 * so no setup call is needed. loadAllParaFile replaces the table with a fresh one before
 * reloading. Missing keys come back as an empty string or as false, never null.
 */
package com.selledor.utils;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * <p>
 * Title: 读取参数配置文件
 * </p>
 */
public class LoadParameter
{
	  /**
	   * Emptiness is the only signal that a load is still needed, so a bundle with no keys
	   * triggers a reload on every lookup.
	   */
	  private static Properties paraPro = new Properties(); // the hash table
	  //配置是否默认从网络提取封面信息(true-提取,其他或null-不提取)
	  public static final String WEB_ISGETCOVERFROMWEB="Web_IsGetCoverFromWeb";
	  //配置是否使用lucene检索(true-使用,其他或null-不使用)
	  public static final String WEB_ISLUCENESEARCH="Web_IsLuceneSearch";
	
	  /**
	   * 得到参数值
	   * @param paraName String 参数名
	   * @return String 参数值
	   */
	  public static String getParameter(String paraName)
	  {
		if (paraPro.isEmpty())
		{
		  loadAllParaFile();
		}
	
		String paraValue = paraPro.getProperty(paraName);
		if (paraValue == null)
		{
		  paraValue = "";
		}
	
		return paraValue;
	  }
	
	  /**
	   * 是否true为值的参数
	   * @param paraName String 参数名
	   * @return boolean 指定参数读出后的值是否为true
	   */
	  public static boolean isTruePara(String paraName)
	  {
		if (paraPro.isEmpty())
		{
		  loadAllParaFile();
		}
	
		String paraValue = paraPro.getProperty(paraName);
		// Only the exact lowercase text "true" yields true; "TRUE" or " true" give false.
		if (paraValue == null || paraValue.equals(""))
		{
		  paraValue = "false";
		}
		if (paraValue.equals("true"))
		{
		  return true;
		}
		else
		{
		  return false;
		}
	  }
	
	  /**
	   * 读参数文件
	   * @param fileName String
	   * @return boolean 读取成功,返回true,否则false;
	   */
	  public static boolean loadParaFile(String fileName)
	  {
		ResourceBundle resourcebundle = null;
		try
		{
		  // 读取参数文件
		  resourcebundle = ResourceBundle.getBundle(fileName);
	
		  Enumeration e = resourcebundle.getKeys();
		  String key = null;
		  while (e.hasMoreElements())
		  {
			key = (String) e.nextElement();
			paraPro.put(key, resourcebundle.getObject(key));
		  }
		}
		catch (Exception ex)
		{
		  System.out.println("The method loadParaFile for class LoadParameter Throws Exception:" + ex.toString());
		  return false;
		}
		return true;
	  }
	
	  /**
	   * 读取所有参数配置文件
	   * @return boolean 始终返回false
	   */
	  public static boolean loadAllParaFile()
	  {
		paraPro = new Properties();
		loadParaFile("SysConfig");
		return false;
	  }
public static void main(String[] args)
{
}

}
