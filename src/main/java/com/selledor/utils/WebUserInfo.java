/*
 * Tracks one web visitor's presence: a record is built from a WebSession for a logged-in reader or
 * from a session id for a guest, and setOnline drives its state. Switching online counts a login
 * and stamps loginTime; switching offline stamps lastOfflineTime and adds the finished session to
 * allOnlineTime. The string getters add the still-open session at read time and format millisecond
 * spans through longTimeChangeString. getAllInfoXML walks a map of these records and renders the
 * online ones as XML, with named users and guests in separate blocks.
 */
package com.selledor.utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class WebUserInfo {
	
	/**
	 * Durations in milliseconds; MONTH is 30 days (30 × 86,400,000) and YEAR is 12 such months,
	 * 360 days, so longTimeChangeString breaks spans down with these fixed lengths rather than
	 * calendar ones.
	 */
	private final static long SECOND=1000;
	private final static long MINUTE=60000;
	private final static long HOUR=3600000;
	private final static long DAY=86400000;
	private final static long MONTH=2592000000L;
	private final static long YEAR=31104000000L;
	
	private final String userID;/**用户ID*/
	private final String userName;/**用户名*/
	private long lastOfflineTime;/**上次下线时间*/
	private final long firstOnlineTime;/**第一次上线时间*/
	/**
	 * Holds only finished sessions; the open session is added on read by getStrAllOnlineTime while
	 * online is true.
	 */
	private long allOnlineTime;/***在线总时间*/
	private long loginTime;/**登录时间*/
	private long loginTimes;/**登录次数*/
	private boolean online;/**是否在线*/
	
	private StringBuffer xml=new StringBuffer();
	
	public WebUserInfo(WebSession us){
		this.userID=us.getRdId();
		this.userName=us.getRdName();
		this.firstOnlineTime=getCurrentTime();
	}
	
	/**
	 * Guest record: the session id argument is not stored, the ID is empty and the name is
	 * "guest", which getAllInfoXML uses to route the record into the guest block.
	 */
	public WebUserInfo(String sessionid){
		this.userID="";
		this.userName="guest";
		this.firstOnlineTime=getCurrentTime();
	}
	
	public String getUserID(){
		return this.userID;
	}
	public String getUserName(){
		return this.userName;
	}
	
	public long getLoginTimes(){
		return this.loginTimes;
	}
	
	public long getFirstOnlineTime(){
		return this.firstOnlineTime;
	}
	
	public long getLastOfflineTime(){
		return this.lastOfflineTime;
	}
	
	public void setLastOfflineTime(long lastOfflineTime){
		this.lastOfflineTime=lastOfflineTime;
	}
	
	/**
	 * Example: 10 minutes banked plus a session opened 5 minutes ago gives 900,000 ms, rendered as
	 * "15 分 ".
	 */
	public String getStrAllOnlineTime(){
		if(this.online==true){
			return longTimeChangeString(this.allOnlineTime+(getCurrentTime()-this.loginTime));
		}
		else return longTimeChangeString(this.allOnlineTime);
	}
	
	public long getAllOnlineTime(){
		return this.allOnlineTime;
	}
	
	public void setAllOnlineTime(long allOnlineTime){
		this.allOnlineTime=allOnlineTime;
	}
	
	/**
	 * Adds the span offlines minus onlines to the running total; setOnline(false) passes loginTime
	 * and the just-set lastOfflineTime.
	 */
	public void setAllOnlineTime(long onlines,long offlines){
		this.allOnlineTime+=(offlines-onlines);
	}
	
	/**
	 * Empty string when offline; otherwise the age of the current session measured from loginTime.
	 */
	public String getStrCurOnlineTime(){
		if(!this.isOnline())
			return "";
		long currentTime=getCurrentTime();
		long onlineTime=currentTime-this.loginTime;
		return longTimeChangeString(onlineTime);
	}
	
	public long getLoginTime(){
		return this.loginTime;
	}
	
	public void setLoginTime(long loginTime){
		this.loginTime=loginTime;
	}
	public boolean isOnline(){
		return this.online;
	}
	
	/**
	 * The branch runs before online is updated, so the offline branch reads loginTime from the
	 * session being closed; each true call increments loginTimes and restarts the session clock.
	 */
	public void setOnline(boolean online){
		if(online){
			this.loginTimes++;
			this.setLoginTime(getCurrentTime());
		}else{
			this.setLastOfflineTime(getCurrentTime());
			this.setAllOnlineTime(this.getLoginTime(),this.getLastOfflineTime());
		}
		this.online=online;
	}
	/**
	 * 转换时间为字符串
	 * @param date 时间戳
	 * @return 字符串日期
	 */
	private static String changeString(Date date){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date).toString();
	}
	/**
	 * 当前时间
	 * @return
	 */
	private static long getCurrentTime(){
		return (new Date()).getTime();
	}
	/**
	 * 获得所有用户信息
	 * @param userlist 用户列表
	 * @return
	 */
	public static String getAllInfoXML(HashMap userlist){
		// A null or empty map yields an empty string rather than two empty XML blocks.
		if(userlist==null || userlist.isEmpty())return "";
		StringBuffer infoUserXml=new StringBuffer("");
		StringBuffer infoGuestXml=new StringBuffer("");
		WebUserInfo usinfo;
		// Values are cast to WebUserInfo, so the map must hold only these records; output order
		// follows HashMap iteration, not login order.
		Collection ct=userlist.values();
		Iterator it=ct.iterator();
		infoUserXml.append("\n\t<WEBUSERINFO>");
		infoGuestXml.append("\n\t<WEBUSERINFO>");
		while(it.hasNext()){
			usinfo=(WebUserInfo)it.next();
			// Offline records are skipped, so the ONLINE element always reads true and
			// CURONLINETIME is never empty.
			if(!usinfo.online)
			continue;
			// Routing is by the name being exactly "guest", so a registered user with that name
			// also lands in the guest block.
			if(usinfo.userName.equals("guest")){
				infoGuestXml.append("<WEBUSER>").append("\n\t\t\t<USERID>"+usinfo.getUserID()+"</USERID>").append("\n\t\t\t<USERNAME>"+usinfo.getUserName()+"</USERNAME>").append("\n\t\t\t<LOGINTIME>"+changeString(new Date(usinfo.getLoginTime()))+"</LOGINTIME>").append("\n\t\t\t<FIRSTONLINETIME>"+changeString(new Date(usinfo.getFirstOnlineTime()))+"</FIRSTONLINETIME>");
				infoGuestXml.append("\n\t\t\t<LASTOFFLINETIME>"+changeString(new Date(usinfo.getLastOfflineTime()))+"</LASTOFFLINETIME>").append("\n\t\t\t<LOGINTIMES>"+usinfo.getLoginTimes()+"</LOGINTIMES>").append("\n\t\t\t<CURONLINETIME>"+usinfo.getStrCurOnlineTime()+"</CURONLINETIME>").append("\n\t\t\t<ALLONLINETIME>"+usinfo.getStrAllOnlineTime()+"</ALLONLINETIME>").append("\n\t\t\t<ONLINE>"+usinfo.isOnline()+"</ONLINE>").append("\n\t\t</WEBUSER>");
			}
			else{
				infoUserXml.append("<WEBUSER>").append("\n\t\t\t<USERID>"+usinfo.getUserID()+"</USERID>").append("\n\t\t\t<USERNAME>"+usinfo.getUserName()+"</USERNAME>").append("\n\t\t\t<LOGINTIME>"+changeString(new Date(usinfo.getLoginTime()))+"</LOGINTIME>").append("\n\t\t\t<FIRSTONLINETIME>"+changeString(new Date(usinfo.getFirstOnlineTime()))+"</FIRSTONLINETIME>");
				infoUserXml.append("\n\t\t\t<LASTOFFLINETIME>"+changeString(new Date(usinfo.getLastOfflineTime()))+"</LASTOFFLINETIME>").append("\n\t\t\t<LOGINTIMES>"+usinfo.getLoginTimes()+"</LOGINTIMES>").append("\n\t\t\t<CURONLINETIME>"+usinfo.getStrCurOnlineTime()+"</CURONLINETIME>").append("\n\t\t\t<ALLONLINETIME>"+usinfo.getStrAllOnlineTime()+"</ALLONLINETIME>").append("\n\t\t\t<ONLINE>"+usinfo.isOnline()+"</ONLINE>").append("\n\t\t</WEBUSER>");
			}
			
		}
		infoUserXml.append("\n\t</WEBUSERINFO>\n"); 
		infoGuestXml.append("\n\t</WEBUSERINFO>\n");
		// The named users' block comes first, then the guests'; each block is emitted even when it
		// holds no users.
		return infoUserXml.toString()+infoGuestXml.toString();
	}
	/**
	 * Peels off whole years, months, days, hours, minutes and seconds in turn using modulo;
	 * subtracting the remainder first makes each division exact. Example: 3,723,000 ms gives "1 小时
	 * 2 分 3 秒 " with a trailing space. Zero gives "0 秒", while 1 to 999 ms or a negative value
	 * gives an empty string.
	 */
	public String longTimeChangeString(long longTime){
		StringBuffer allTimeString=new StringBuffer("");
		long tempTime=longTime;
		long oldTime=0L;
		long temp=0L;
		if(tempTime==0)
		allTimeString.append("0 秒");
		else{
			if(tempTime>=YEAR){
				oldTime=tempTime;
				tempTime=tempTime%YEAR;
				temp=Math.round((oldTime-tempTime)/YEAR);
				allTimeString.append(temp+" 年 ");
			}
			if(tempTime>=MONTH){
				oldTime=tempTime;
				tempTime=tempTime%MONTH;
				temp=Math.round((oldTime-tempTime)/MONTH);
				allTimeString.append(temp+" 月 ");
			}
			if(tempTime>=DAY){
				oldTime=tempTime;
				tempTime=tempTime%DAY;
				temp=Math.round((oldTime-tempTime)/DAY);
				allTimeString.append(temp+" 天 ");
			}
			if(tempTime>=HOUR){
				oldTime=tempTime;
				tempTime=tempTime%HOUR;
				temp=Math.round((oldTime-tempTime)/HOUR);
				allTimeString.append(temp+" 小时 ");
			}
			if(tempTime>=MINUTE){
				oldTime=tempTime;
				tempTime=tempTime%MINUTE;
				temp=Math.round((oldTime-tempTime)/MINUTE);
				allTimeString.append(temp+" 分 ");
			}
			if(tempTime>=SECOND){
				oldTime=tempTime;
				tempTime=tempTime%SECOND;
				temp=Math.round((oldTime-tempTime)/SECOND);
				allTimeString.append(temp+" 秒 ");
			}
		}
		return allTimeString.toString();
	}
}
