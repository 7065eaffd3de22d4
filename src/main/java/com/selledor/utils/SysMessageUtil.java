/*
 * Opens the SMS service for a reader by attaching a free rule to the reader record. It looks up
 * the reader's type and library, then searches p_serloan for a zero-price, zero-deposit rule that
 * opens automatically, first in the reader's own library and then as a fallback. A match is
 * appended to the reader's sprule column and the update is logged. The returned string reports the
 * outcome; it is empty when no rule applies. A DbUtil.sqlSELECT result of "" or "-1" is treated as
 * no row found.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SysMessageUtil {
	/**
	* 补开短信服务功能
	* 
	**/	
	public static String addSendMessageRule(Connection con,String rdid){
		String message = "";
		String rdInfo = "";
		String rdtype = "";
		String rdlib = "";
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		//查找读者的类型
		if(rdid == null || rdid.trim().equals("")){
			message = "证号为空";
		}
		//证号中的单引号转义后再拼入SQL
		String safeRdid = rdid == null ? null : rdid.replace("'", "''");
		// Single quotes are doubled before the id is put into the SQL literal, so O'Brien becomes
		// O''Brien.
		String rdtypeSql = "select rdtype,rdlib from reader where rdid='" + safeRdid + "'";
		try{
			rdInfo = DbUtil.sqlSELECT(con, rdtypeSql);
			if(rdInfo == null){
				rdInfo = "";
			}else{
				rdInfo = rdInfo.trim();
			}
			if(rdInfo.equals("") || rdInfo.equals("-1")){
				message = "没有找到该读者的读者类型";
			}else{
				// The query result holds both columns separated by "]]"; for example "R01]]LIB1"
				// gives type R01 and library LIB1.
				String[] array = rdInfo.split("]]");
				rdtype = array[0].trim();
				rdlib = array[1].trim();
				
				//首先查找本馆的是否有相应的规则
				String ruleSqlStr = "select ruleno from p_serloan where sprdtype=3 "
										+ " and  isautoopenwhenzero =1 and spdeposit=0 and price =0"
										+" and libcode ='" + rdlib + "' and  (';'||rdtype)  like '%;"+ rdtype +";%' and rownum<2";
				// The rule's rdtype column is a ";"-terminated list: ";R01;R02;" matches
				// '%;R01;%', while "XR01;" does not. rownum<2 keeps only one rule.
				String ruleStr = DbUtil.sqlSELECT(con, ruleSqlStr);
				if(ruleStr == null){
					ruleStr = "";
				}else{
					ruleStr = ruleStr.trim();
				}
				
				if(ruleStr.equals("") || ruleStr.equals("-1")){//查找999馆的规则
					ruleSqlStr = "select ruleno from p_serloan where sprdtype=3 "
								+ " and  isautoopenwhenzero =1 and spdeposit=0 and price =0 and libcode ='999'" 
								+" and  (';'||rdtype)  like '%;"+ rdtype +";%' and rownum<2";
					
					// Readers who belong to library 999 fall back to rules of any other library
					// instead of to 999 itself.
					if(rdlib.equals("999")){//如果读者属于999馆，查找除了999的其他馆的规则
						ruleSqlStr = "select ruleno from p_serloan where sprdtype=3 "
									+ " and  isautoopenwhenzero =1 and spdeposit=0 and price =0 and libcode !='999'" 
									+" and  (';'||rdtype)  like '%;"+ rdtype +";%' and rownum<2";
					}
					
					ruleStr = DbUtil.sqlSELECT(con, ruleSqlStr);
					if(ruleStr == null){
						ruleStr = "";
					}else{
						ruleStr = ruleStr.trim();
					}
				}
				
				// When no rule is found at either level, the reader row is left unchanged and an
				// empty message is returned.
				if(ruleStr.equals("") || ruleStr.equals("-1")){//既没有本馆的规则，也没有999馆的规则。不执行激活动作
					message = "";
				}else{
					//将对应的使用规则输入到读者表的sprule字段
					try{
						String ruleno = ruleStr;
						String date = format.format(new Date());
						
						// The new entry is added after the existing sprule text as the rule
						// number, a colon, today's yyyy-MM-dd date and a semicolon.
						String updateSql = "update reader set sprule=sprule ||'"+ruleno+":"+date+";' where rdid='" + safeRdid + "'" ;
						String ret = DbUtil.sqlDML(con, updateSql);
						// "1" is taken as one row updated, and only that case is written to the
						// circulation log.
						if(ret.equals("1")){
							message = "开通短信服务功能成功！";
							System.out.println("开通短信服务功能成功！");
							LogForCirUtil.logCirSqlBatch(updateSql);
						}else{
							message = "开通短信服务功能失败！";
							System.out.println("开通短信服务功能失败！");
						}
						
					}catch(Exception e){
						message = "开通短信服务功能出现异常1：" + e.toString();
						System.out.println("开通短信服务功能出现异常1：" + e.toString());
					}
				}
				
			}
		}catch(Exception e){
			message = "开通短信服务功能出现异常2：" + e.toString();
			System.out.println("开通短信服务功能出现异常2：" + e.toString());
		}
		return message;
	}
}
