/*
 * Runs at web application start and stop. Start sets the WatchConfig path, starts an
 * EmailNotifyTask at the configured time and loads circulation rules. It then schedules a daily
 * timer that acts on the 15th: it queries active readers of the chosen types and asks a remote
 * scoring service about each one. Readers who refused authorization or who score under 600 are
 * suspended. Stop cancels the timer and the notify task.
 */
package com.selledor.utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import net.sf.json.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/** 
 * 启动监听器：启动邮件提醒任务、加载流通规则，并启动每月15日白鹭分检查
 * 
 */
public class SmsMonitorListener implements ServletContextListener{
	
	private static Logger log = (Logger) Logger.getInstance(SmsMonitorListener.class);
	public static SimpleDateFormat  sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //日志输出格式化
	/**
	 * Held so contextDestroyed can cancel the timer created by checkBlf; it stays null when
	 * checkBlf returns early.
	 */
	private Timer blfTimer;
	private EmailNotifyTask notifyTask;
	@Override
	public void contextDestroyed(ServletContextEvent arg0) {
		if (blfTimer != null) {
			blfTimer.cancel();
			blfTimer = null;
		}
		if (notifyTask != null) {
			notifyTask.stop();
			notifyTask = null;
		}
		System.out.println("Email监控定时器已销毁");
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try{
			// Resolves watchconfig.xml inside the deployed WEB-INF/classes folder; the path must
			// be set before any WatchConfig getter below runs.
			String configPath = event.getServletContext().getRealPath("/WEB-INF/classes")+File.separator+"watchconfig.xml";
			WatchConfig.setConfigFilePath(configPath);
			
			String smsMonitorEnabled = WatchConfig.getSmsMonitorEnabled();
			String smsMonitorNotifyEnabled = WatchConfig.getSmsMonitorNotifyEnabled();
			String smsMonitorPeriods = WatchConfig.getSmsMonitorPeriods();
			
			if(smsMonitorEnabled == null)smsMonitorEnabled = "";
			if(smsMonitorNotifyEnabled == null)smsMonitorNotifyEnabled = "";
			// Missing settings fall back to empty strings so later string calls on them cannot hit
			// null, and the period defaults to 10.
			if(smsMonitorPeriods == null)smsMonitorPeriods = "10";
			
			// A non-numeric period throws here into the outer catch, which skips the notify task,
			// rule loading and the scoring timer.
			int smsPeriodsTime = Integer.parseInt(smsMonitorPeriods);
			
			boolean administratorOpen = smsMonitorEnabled.toLowerCase().equals("true") ?true:false;
			
			System.out.println("SmsMonitorListener守护进程启动...");//SmsMonitor
			
			Date startTime = new Date();
			
			//邮件监控提醒启动
			String emailNotifyTime = WatchConfig.getEmailNotifyTime();
			
			if(emailNotifyTime == null)emailNotifyTime = "";
			
			String timeHour = "10";
			String timeMin = "00";
			String timeSec = "00";
			int timeStart = 10;// 发送email提示  或者发送短信提示的时间点
			int timeMinStart = 0;
			int timeSecStart = 0;
			
			
			// Expects HH:mm:ss. When the split yields fewer than three parts, the error skips all
			// parsing and 10:00:00 stays. With "08:xx:00" the hour 8 is kept while minute and
			// second stay 0.
			try{
				String [] timeArray = StringUtil.getStringArray(emailNotifyTime, ":");
				 timeHour = timeArray[0];
				 timeMin = timeArray[1];
				 timeSec = timeArray[2];
				
				try{
					timeStart = Integer.parseInt(timeHour);
					
					timeMinStart = Integer.parseInt(timeMin);
					timeSecStart = Integer.parseInt(timeSec);
					
				}catch(Exception ex){
					
				}
			}catch(Exception ex){
				
			}
			
			// Started before rule loading and checkBlf, so a failure in those later steps leaves
			// this task running.
			notifyTask = new EmailNotifyTask(timeStart,timeMinStart,timeSecStart);
			
			notifyTask.start();
			

            CircRulesLoadListen cl = CircRulesLoadListen.getInstance(5);
            cl.loadRules();
			
			//每月15日检查白鹭分监听启动
			checkBlf();
			
		}catch(Exception ex){
			System.out.println("SmsMonitorListener contextInitialized:"+ex.toString());
		}
		
	}

	
	/**
	 * Needs all four scoring settings from WebHeaderCache; if any is blank it prints a message and
	 * returns without creating a timer.
	 */
	public void checkBlf() throws Exception{
	 try{
		String appid = WebHeaderCache.getBlfAppid();
		String appkey = WebHeaderCache.getBlfAppkey();
		String blfUrl = WebHeaderCache.getBlfUrl();
		String readerTypes = WebHeaderCache.getBlfReaderTypes();
		if(StringUtils.isBlank(appid) ||StringUtils.isBlank(appkey)||StringUtils.isBlank(blfUrl)||StringUtils.isBlank(readerTypes)){
			System.out.println("每月15日检查白鹭分监听启动失败。白鹭分参数有空值，请先在 libraryConfig 文件中填写好");
			return;
		}
		
		Calendar calendar = Calendar.getInstance();  
		
		int year  = calendar.get(Calendar.YEAR);   
		   
		int month   =   calendar.get(Calendar.MONTH);//从0开始算起   
		int day = calendar.get(Calendar.DAY_OF_MONTH);  
		System.out.println(year+" "+month+" "+day);
		// Calendar months are zero-based for both get and set, so this keeps today's date and only
		// moves the clock to 22:00:00.
		calendar.set(year, month, day,22, 00 ,0);

	        Date defaultdate=calendar.getTime();
	          
		Timer mTimer = new Timer();
		blfTimer = mTimer;
		// Runs every 24 hours after the first run. If 22:00 today has already passed at startup,
		// Timer runs the task at once, and later runs follow that time rather than 22:00.
		mTimer.schedule(new TimerTask() {
             DbConnectionCache  cp = DbConnectionCache.getInstance();  
            public void run() {
            	 Connection con = null;  
            	 Calendar c =  Calendar.getInstance();   
           		int day = c.get(Calendar.DAY_OF_MONTH);  
                try {
                	
					//是15日才会检查
					if(day==15){
						System.out.println(sdf.format(new Date())+" 15号已到，开始检查读者白鹭分...");
						con = cp.getConnection();  
                        // Adds one placeholder per non-blank type. For the setting "1,,3" this
                        // yields " and rdtype in(?,?) " with 1 and 3 bound in order.
                        String readerTypeFilter =  " and rdtype in(";
                        List<String> typeValues = new ArrayList<String>();
                        String[] types = readerTypes.split(",");
                        for(int i=0;i<types.length;i++){
                        	if(StringUtils.isNotBlank(types[i])){
                        		if(!typeValues.isEmpty()){
                        			readerTypeFilter+=",";
                        		}
                        		readerTypeFilter+="?";
                        		typeValues.add(types[i]);
                        	}
                        }
                        readerTypeFilter +=") ";
						String sql = "select rdname,rdcertify,rdlib,rdid from reader where rdcfstate=1 and rdname is not null and rdcertify is not null "+readerTypeFilter ;
						System.out.println(sdf.format(new Date())+" 检索白鹭分读者sql:"+sql);
						// All rows are read into memory and the statement is closed before any
						// reader is processed, because dueWithBlf writes through the same
						// connection.
						List<String[]> rows = new ArrayList<String[]>();
						PreparedStatement ps = null;
						ResultSet rs = null;
						try{
							ps = con.prepareStatement(sql);
							for(int i=0;i<typeValues.size();i++){
								ps.setString(i+1, typeValues.get(i));
							}
							rs = ps.executeQuery();
							while(rs.next()){
								rows.add(new String[]{
										StringUtils.trimToEmpty(rs.getString(1)),
										StringUtils.trimToEmpty(rs.getString(2)),
										StringUtils.trimToEmpty(rs.getString(3)),
										StringUtils.trimToEmpty(rs.getString(4))});
							}
						}finally{
							if(rs != null){
								rs.close();
							}
							if(ps != null){
								ps.close();
							}
						}
						for(String[] cols:rows){
							String rdname = cols[0];
							String rdcertify = cols[1];
							String rdlib = cols[2];
							String rdid = cols[3];
							dueWithBlf(rdname,rdcertify,rdlib,rdid,appid,appkey,blfUrl,con);
						
						}
					}
					
				} catch (SQLException e1) {
					e1.printStackTrace();
				}finally{
					 if (con != null) {
		                    try {
		                    	con.close();
		                    } catch (SQLException e1) {
		                        e1.printStackTrace();  
		                    }  
		                }  
				}
            }   

        },defaultdate,1000 * 60 * 60 *24);  

		System.out.println("每月15日检查读者白鹭分监听--已启动");
		
		}catch(Exception e){
		e.printStackTrace();
		}
		
	}
	
	//读者白鹭分小于600分或查询授权关闭，暂停读者证
	public void dueWithBlf(String name,String idcard,String rdlib,String rdid,String appid,String appkey,String url, Connection con){
		
		// First asks BLF_AUTH00001, with an empty serial number, whether the reader granted
		// authorization. Only when the code is 0000 and isauth is 1 does it fetch the score via
		// BLF_00001 with a fresh serial. A score of 599 suspends and 600 does not; a non-0000 code
		// only prints the message.
		try {
			String content = HttpClientUtil.getHttpContent(url+getParameter(appkey,appid, "BLF_AUTH00001", idcard, name,""));
			JSONObject contentJson = JSONObject.fromObject(content);
			//查询是否授权
			String today = sdf.format(new Date());
			
			String rdremark="";
			if("0000".equals(contentJson.getString("code"))){
				if(contentJson.getJSONObject("data").getInt("isauth")==1){
					//已经授权
					content =HttpClientUtil.getHttpContent(url+getParameter(appkey,appid,"BLF_00001",idcard,name,generateSerialno()));
					contentJson = JSONObject.fromObject(content);
					if("0000".equals(contentJson.getString("code"))){
						int blf = contentJson.getJSONObject("data").getInt("BLF");
						if(blf<600){
							rdremark=";白鹭分低于600分，暂停读者证,"+today;
							//低于600，暂停读者证
							suspendReader(con, rdremark, rdlib, rdid);
						}
					}else {
						System.out.println(contentJson.getString("msg"));
					}
				}else{
					//已经关闭
					rdremark=";白鹭分查询授权关闭，暂停读者证，"+today;
					suspendReader(con, rdremark, rdlib, rdid);
				}
				
			}else {
				System.out.println(contentJson.getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets state 4, appends the remark to the existing one and stamps duetime, then writes a
	 * log_cir row for the reader. Since the monthly query selects only state 1, a suspended reader
	 * is skipped on later runs.
	 */
	private void suspendReader(Connection con, String rdremark, String rdlib, String rdid) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("update reader set rdcfstate=4,rdremark=rdremark||?,duetime=SYSDATE where rdid=?");
			ps.setString(1, rdremark);
			ps.setString(2, rdid);
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		ps = null;
		try {
			ps = con.prepareStatement("insert into log_cir(logtype,libcode,userid,data2,data3,data4,regtime) values('30110',?,'system',?,'4','已暂停',SYSDATE)");
			ps.setString(1, rdlib);
			ps.setString(2, rdid.trim());
			ps.executeUpdate();
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
		// Commits only when the connection is not in auto-commit mode, where each statement is
		// already committed.
		if (!con.getAutoCommit()) {
			con.commit();
		}
	}
	
	/**
	 * 生成 20位随机数
	 * 
	 * @return
	 */
	public static String generateSerialno() {

		// Each of the 20 digits is drawn from 0 to 9 independently, so leading zeros occur and the
		// value is kept as text.
		Random r = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			sb.append(r.nextInt(10));
		}
		return sb.toString();
	}
	
	
		/**
		 * Builds the JSON args by hand, including serialNo only for APIs other than BLF_AUTH00001.
		 * The MD5 sign covers appkey|appid|api|args over the raw JSON in UTF-8, while only args is
		 * URL-encoded in the query string.
		 */
		public String getParameter(String appkey,String appid,String api,String idcard,String name,String serialNo) 
			throws UnsupportedEncodingException
		{
			String parameter = "";
			String args ="";
			if("BLF_AUTH00001".equals(api)){
				args = "{\"idcard\":\""+esc(idcard)+"\",\"name\":\""+esc(name)+"\"}";
			}else{
				args = "{\"idcard\":\""+esc(idcard)+"\",\"name\":\""+esc(name)+"\",\"serialNo\":\""+esc(serialNo)+"\"}";
			}
			String sign1 = appkey+"|"+appid+"|"+api+"|"+args;
			String md5Sign = DigestUtils.md5Hex(sign1.getBytes("utf-8"));
			parameter = "?appid="+appid+"&api="+api+"&args="+URLEncoder.encode(args, "utf-8")+"&sign="+md5Sign;
			return parameter;
		}

		/**
		 * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		 * not doubled again: a"b becomes a\"b.
		 */
		private static String esc(String s){
			if(s==null){
				return null;
			}
			return s.replace("\\","\\\\").replace("\"","\\\"");
		}
	
	/**
	 * Prints today's date at 09:50:00 in 12-hour form to check the calendar setup used by
	 * checkBlf.
	 */
	public static void main(String[] args) throws Exception{
		
		Calendar calendar = Calendar.getInstance();  
		
		int year  = calendar.get(Calendar.YEAR);   
		   
		int month   =   calendar.get(Calendar.MONTH);//从0开始算起   
		int day = calendar.get(Calendar.DAY_OF_MONTH);  
		System.out.println(year+" "+month+" "+day);
		calendar.set(year, month, day,9, 50 ,0);

	        Date defaultdate=calendar.getTime();
	       
	     
	        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
	        System.out.println(sdf1.format(defaultdate));
	            
		
	}
	
}
