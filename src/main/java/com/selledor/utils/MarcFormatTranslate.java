/*
 * Handles MARC records tied to a named source in the z3950add table: it reads that source's
 * settings, deletes configured fields from a record, and converts records between USMARC and
 * CNMARC or from CCCII to Unicode. delMarcField parses the source's autodeletefield text into a
 * table of delete conditions, passes it with the record's field table to
 * compose_marc.marcDelField_pre, then writes the resulting fields and the rebuilt MARC text back
 * into the marcUtil. The two MARC translators return their input unchanged when loading,
 * converting or the result fails.
 */
package com.selledor.utils;

import com.interlib.MarcChange.CCCII2Unicode;
import com.interlib.MarcChange.MarcTranslate;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

/****************************
 * 1.对marc转换格式处理，其中包括分析marc串，转换成目标类型的marc，〈CNMARC->USMARC->cnmarc...〉
 * 2.marc中特殊字符的转换
 * 3.marc字段处理：删除指定字段
 *
 */

public class MarcFormatTranslate 
{
	
	/**
	 * Single quotes in the source name are doubled before it goes into the SQL literal, and
	 * String.valueOf turns a null name into "null". Returns null when the query fails, yields
	 * nothing, or the text contains "-1" anywhere; otherwise one row per valid rule.
	 */
	private static BulkTable getDelConditionBt(Connection con,String zendName)
	{	
		//获取连接时设置的配置字符串
		String sql = "select autodeletefield from z3950add where name='"+String.valueOf(zendName).replace("'", "''")+"'";
		try
		{
			sql = DbUtil.sqlSELECT(con,sql);
		}
		catch(SQLException sqle)
		{
			System.out.println("获取Z3950下载书目后应删除的字段配置失败："+sqle);
			return null;
		}
		if (sql == null) return null;
		if (sql.equals("")) return null;
		if (sql.indexOf("-1")>-1) return null;		
		
		//设置条件的规则：[field name],[field idx],[subfield idx],[value],;
		//[]中为替代项,';'作为一组条件的结束标志
		BulkTable conditionBt = new BulkTable();
		
		String oneSet = "";
		
		// Example: "701,2,0,abc;" gives one row with marcNameDel 701, marcIdxDel 2, marcSubIdxDel
		// -1 and marcValueDel abc.
		StringTokenizer st=new StringTokenizer(sql,";");  		
   	while(st.hasMoreTokens())
		{
			oneSet = st.nextToken();
			if (oneSet == null || oneSet.equals("")) continue;
			String[] tmpArr = oneSet.split(",");
			// split drops trailing empty parts, so a rule with an empty value such as "701,1,1,"
			// yields three parts and is ignored.
			if (tmpArr.length==4)
			{					
				String marcName = tmpArr[0];
				String marcIdx = tmpArr[1];
				String marcSubIdx = tmpArr[2];
				String marcValue = tmpArr[3];
				
				if (marcName==null) marcName="";
				if (marcIdx==null) marcIdx="";
				if (marcSubIdx==null) marcSubIdx="";
				if (marcValue==null) marcValue="";
				
				marcName = marcName.trim();
				marcIdx = marcIdx.trim();
				marcSubIdx = marcSubIdx.trim();
				marcValue = marcValue.trim();
				
				// Tags shorter than three characters are dropped; an empty or "0" index or
				// subfield index is stored as "-1" for the deletion step.
				if (marcName.length()<3) continue;
				if (marcIdx.equals("")||marcIdx.equals("0")) marcIdx="-1";
				if (marcSubIdx.equals("")||marcSubIdx.trim().equals("0")) marcSubIdx="-1";
				
				RowHash rowhash=new RowHash();
				rowhash.put("marcNameDel",marcName);
				rowhash.put("marcIdxDel",marcIdx);
				rowhash.put("marcSubIdxDel",marcSubIdx);
				rowhash.put("marcValueDel",marcValue);
				            			
				conditionBt.putValueByRow(rowhash); 
			}
		}
		return conditionBt; 
	}
	/*
	 * 根据配置表中，下载书目后应删除的字段配置，删除marc记录中符合条件的字段
	 * @param marc marcUtil
	 */
	public static void delMarcField(Connection con,marcUtil marc,String zendName)
	{
		// conditionBt may be null; it is still passed to marcDelField_pre, and the record is
		// rewritten only when that call returns a non-null table.
		BulkTable conditionBt = getDelConditionBt(con,zendName);
		
		BulkTable marcFieldBt = marc.getFldBT();	
		try
		{
			//依据条件指定的规则，删除符合条件的字段
			marcFieldBt = compose_marc.marcDelField_pre(marcFieldBt,conditionBt);
			
			if (marcFieldBt != null)
			{
				//重置marcUtil中的marcBT，再根据marcBT重新生成marc数据
				marc.setFldBT(marcFieldBt);
				
				// The field table and the MARC text are updated together so both views of the
				// record match.
				marc.setMarcContent(marc.mergMarc(marcFieldBt));
			}
		}
		catch (Exception e)
		{
			System.out.println("从Z3950下载的书目删除某些字段失败:" + e.toString());
		}
	}

        
	/**
	 * 依据zend名获取用户设置的目标marc类型
	 * @param zendName
	 * @return String marcChangeSign
	 */
	public static String getMarcChangeSign(Connection con,String zendName)
	{
		//获取连接时设置的配置字符串
		String sql = "select marctranslate from z3950add where name='"+String.valueOf(zendName).replace("'", "''")+"'";
		try
		{
			sql = DbUtil.sqlSELECT(con,sql);
		}
		catch(SQLException sqle)
		{
			System.out.println("获取Z3950转换后的目标marc类型失败："+sqle);
			return "";
		}
		if (sql == null) return "";
		if (sql.equals("")) return "";
		// Applies the same "-1" rule as getDelConditionBt and returns "" rather than null for
		// every failure or absent setting.
		if (sql.indexOf("-1")>-1) return "";
		return sql;
	}
	/**
	 * 将USMARC转换成CNMARC
	 * @param strUSMARC
	 * @param classesDir 服务器上classs目录的路径
	 * @return 转换后的CNMARC
	 */
	public static String getCNMARC(String strUSMARC,String classesDir)
	{ 	
		MarcTranslate mt = MarcTranslate.getInstance("lc_cn");
		String nmarc = "";
		try
		{
			// The format file is loaded from classesDir on every call before translating with gbk;
			// an IOException, any other exception, or an empty result returns the input unchanged.
			mt.load(classesDir + File.separator + "LC_CN.FMT");
			nmarc = mt.translate(strUSMARC,"gbk");
		}
		catch(IOException ie)
		{
			System.out.println("提取USMARC到CNMARC的配置文件失败："+ie.toString());
			return strUSMARC;
		}
		catch (Exception e)
		{
			System.out.println("USMARC到CNMARC的转换失败："+"("+strUSMARC+")"+"\n" + e.toString());
			return strUSMARC;
		}		
		if (nmarc==null||nmarc.equals("")) return strUSMARC;
		return nmarc;
	}
	/**
	 * 将CNMARC转换成USMARC
	 * @param strCNMARC
	 * @param classesDir 服务器上classs目录的路径
	 * @return 转换后的USMARC
	 */
	public static String getUSMARC(String strCNMARC,String classesDir)
	{
		MarcTranslate mt = MarcTranslate.getInstance("cn_lc");
		String nmarc = "";
		try
		{
			// Mirror of getCNMARC, using the cn_lc mapping and the cn_lc.fmt file.
			mt.load(classesDir + File.separator + "cn_lc.fmt");
			nmarc = mt.translate(strCNMARC,"gbk");
		}
		catch(IOException ie)
		{
			System.out.println("提取CNMARC到USMARC的配置文件失败："+ie.toString());
			return strCNMARC;
		}
		catch (Exception e)
		{
			System.out.println("CNMARC到USMARC的转换失败："+"("+strCNMARC+")"+"\n" + e.toString());
			return strCNMARC;
		}
		if (nmarc==null||nmarc.equals("")) return strCNMARC;
		return nmarc;
	}
	/**
	 * CCCII转unicode
	 * @param strMarc
	 * @return
	 */
	public static String CCCII2Unicode(String strMarc)
	{
		CCCII2Unicode c2u = CCCII2Unicode.getInstance();
		try
		{
			// Unlike the two MARC translators, a null or empty result from translate is returned
			// as is; only an exception falls back to the input.
			return c2u.translate(strMarc,"gbk");
		}
		catch (Exception e)
		{
			System.out.println("The method CCCII2Unicode for class MarcormatTranslate Throws Exception:" + e.toString());
			return strMarc;
		}
	}
	public static void main(String[] args)
	{
	}
	
	

}
