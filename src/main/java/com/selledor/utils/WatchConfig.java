/*
 * Holds a monitoring platform's settings in static fields, filled from an XML file whose path must
 * be set with setConfigFilePath before any value is read. Each getter loads lazily. It calls
 * loadConfig when its own field is still null or when setConfigFileChange(true) has flagged the
 * file as changed, then returns the field. loadConfig parses the file and scans the root's
 * children for the element named watchconfig. It copies the text of a fixed list of tags into the
 * fields and clears the change flag only after every tag has been read. All values stay strings,
 * so callers parse numbers, flags and times themselves.
 */
package com.selledor.utils;

import java.io.FileInputStream;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 监控平台配置文件读取类
 */
public class WatchConfig {
	/**
	 * Path passed to FileInputStream by loadConfig; with no path set, loading fails and every
	 * field stays null.
	 */
	private static String configFilePath = null;
	
	/**
	 * Reload flag shared by all getters. While it is true, every getter call re-reads the whole
	 * file. Only a loadConfig run that gets through all tags sets it back to false, so after a
	 * failed load the next getter call tries again.
	 */
	private static boolean isChange = false;
	
	/**
	 * Each field holds the raw text of one watchconfig tag. An empty tag gives an empty string
	 * rather than null, so most getters will not reload for it.
	 */
	private static String operatingSystem = null;
	private static String alertInterlibFilePath = null;
	private static String dbLogFilePath = null;
	private static String loginLogFilePath = null;
	private static String stderrLogFilePath = null;
	private static String stdoutLogFilePath = null;
	private static String accessLogFilePath = null;
	
	/**
	 * SMS monitoring settings, including the sender account and password, kept as the plain text
	 * read from the file.
	 */
	private static String smsMonitorEnabled = null;
	private static String smsMonitorLibraryName = null;
	private static String smsMonitorNotifyEnabled = null;
	private static String smsMonitorSmsUrl = null;
	private static String smsMonitorSmsCorpid = null;
	private static String smsSendUser = null;
	private static String smsSendPassword = null;
	private static String smsMonitorTablespaceName = null;
	private static String smsMonitorNotifyMobile = null;
	private static String smsMonitorNotifyTime = null;
	private static String smsMonitorPeriods = null;
	private static String smsMonitorMaxSession = null;
	private static String smsMonitorMaxProcess = null;
	private static String smsMonitorTablespaceFreeRate = null;
	
	/**
	 * Email notification settings, each read from the email_* tag assigned to it in loadConfig.
	 */
	private static String emailNotifyTime = null;
	private static String emailBookNotifyMatureDay = null;
	private static String emailBookNotifyOverdueDay = null;
	private static String emailBookNotifyEnabled = null;
	private static String emailReserveBookNotifyAheadDay = null;
	private static String emailBookNotifyReserveNum = null;
	private static String emailReserveNotifyEnabled = null;
	private static String emailReserveNotifyMatureDay = null;
	private static String emailPrelendNotifyEnabled = null;
	private static String emailPrelendNotifyMatureDay = null;
	private static String emailNotifyEnabled = null;
	private static String emailDelay = null;
	
	private static String reserveCancel = null;
	
	
	/**
	 * Only stores the path; nothing is read until loadConfig or a getter runs. Values already
	 * loaded are kept, so to switch files after a load also call setConfigFileChange(true).
	 */
	public static void setConfigFilePath(String filePath) {
		configFilePath = filePath;
	}
	
	/**
	 * Passing true makes the next getter call reload the file; passing false cancels a pending
	 * reload without reading anything.
	 */
	public static void setConfigFileChange(boolean change) {
		isChange = change;
	}
	
	/**
	 * 从配置文件中获得所有监控配置选项
	 */
	public static void loadConfig() {
		// Any exception (missing file, bad XML, missing tag) is printed, not rethrown. Fields assigned before
		// the failure keep their new values and the rest keep their old ones, so a partial reload
		// can mix old and new settings.
		try{
			// A new parser and a new stream are created on each call, so each reload sees the
			// file's current contents.
			SAXBuilder sAXBuilder = new SAXBuilder();
			Document document = sAXBuilder.build(new FileInputStream(configFilePath));

			
			Element root =  document.getRootElement();
			// Only direct children of the root are scanned. If several are named watchconfig, each
			// is read in turn and the last one's values win.
			List list = root.getChildren();
			for(int i=0;i<list.size();i++) {
				Element item = (Element)list.get(i);
				// When no child has this name, no field changes, yet isChange is still cleared
				// below.
				if(item.getName().equals("watchconfig")) {
					Element operatingSystemE = item.getChild("operating_system");
					// getText returns the element's text untrimmed, so surrounding whitespace in
					// the file ends up in the value.
					operatingSystem = operatingSystemE.getText();
					
					Element alertInterlibFilePathE = item.getChild("alert_interlib_file_path");
					alertInterlibFilePath = alertInterlibFilePathE.getText();
					
					Element dbLogFilePathE = item.getChild("db_log_file_path");
					dbLogFilePath = dbLogFilePathE.getText();

					Element loginLogFilePathE = item.getChild("login_log_file_path");
					loginLogFilePath = loginLogFilePathE.getText();
					
					Element accessLogFilePathE = item.getChild("access_log_file_path");
					accessLogFilePath = accessLogFilePathE.getText();
					
					Element stderrLogFilePathE = item.getChild("stderr_log_file_path");
					stderrLogFilePath = stderrLogFilePathE.getText();
					
					Element stdoutLogFilePathE = item.getChild("stdout_log_file_path");
					stdoutLogFilePath = stdoutLogFilePathE.getText();
					
					Element smsMonitorEnabledE = item.getChild("sms_monitor_enabled");
					smsMonitorEnabled = smsMonitorEnabledE.getText();
					
					Element smsMonitorLibraryNameE = item.getChild("sms_monitor_library_name");
					smsMonitorLibraryName = smsMonitorLibraryNameE.getText();
					
					Element smsMonitorNotifyEnabledE = item.getChild("sms_monitor_notify_enabled");
					smsMonitorNotifyEnabled = smsMonitorNotifyEnabledE.getText();
					
					Element smsMonitorSmsUrlE = item.getChild("sms_monitor_sms_url");
					smsMonitorSmsUrl = smsMonitorSmsUrlE.getText();
					
					Element smsMonitorSmsCorpidE = item.getChild("sms_monitor_sms_corpid");
					smsMonitorSmsCorpid = smsMonitorSmsCorpidE.getText();
					
					Element smsSendUserE = item.getChild("sms_send_user");
					smsSendUser = smsSendUserE.getText();
					
					Element smsSendPasswordE = item.getChild("sms_send_password");
					smsSendPassword = smsSendPasswordE.getText();

					Element smsMonitorTablespaceNameE = item.getChild("sms_monitor_tablespace_name");
					smsMonitorTablespaceName = smsMonitorTablespaceNameE.getText();
					
					Element smsMonitorNotifyMobileE = item.getChild("sms_monitor_notify_mobile");
					smsMonitorNotifyMobile = smsMonitorNotifyMobileE.getText();
					
					Element smsMonitorNotifyTimeE = item.getChild("sms_monitor_notify_time");
					smsMonitorNotifyTime = smsMonitorNotifyTimeE.getText();
					
					Element smsMonitorPeriodsE = item.getChild("sms_monitor_periods");
					smsMonitorPeriods = smsMonitorPeriodsE.getText();
					
					Element smsMonitorMaxSessionE = item.getChild("sms_monitor_max_session");
					smsMonitorMaxSession = smsMonitorMaxSessionE.getText();
					
					Element smsMonitorMaxProcessE = item.getChild("sms_monitor_max_process");
					smsMonitorMaxProcess = smsMonitorMaxProcessE.getText();
					
					// This tag is spelled with camel-case freeRate, unlike its neighbours, and the
					// file has to match it exactly.
					Element smsMonitorTablespaceFreeRateE = item.getChild("sms_monitor_tablespace_freeRate");
					smsMonitorTablespaceFreeRate = smsMonitorTablespaceFreeRateE.getText();
					
					Element emailNotifyTimeE = item.getChild("email_notify_time");
					emailNotifyTime = emailNotifyTimeE.getText();
					
					Element emailBookNotifyMatureDayE = item.getChild("email_book_notify_mature_day");
					emailBookNotifyMatureDay = emailBookNotifyMatureDayE.getText();
					
					Element emailBookNotifyOverdueDayE = item.getChild("email_book_notify_overdue_day");
					emailBookNotifyOverdueDay = emailBookNotifyOverdueDayE.getText();
					
					Element emailBookNotifyEnabledE = item.getChild("email_book_notify_enabled");
					emailBookNotifyEnabled = emailBookNotifyEnabledE.getText();
					
					Element emailReserveBookNotifyAheadDayE = item.getChild("email_book_notify_ahead_day");
					// The field named for reserve books is filled from the
					// email_book_notify_ahead_day tag.
					emailReserveBookNotifyAheadDay = emailReserveBookNotifyAheadDayE.getText();
					
					Element emailBookNotifyReserveNumE = item.getChild("email_book_notify_reserve_num");
					emailBookNotifyReserveNum = emailBookNotifyReserveNumE.getText();
					
					Element emailReserveNotifyEnabledE = item.getChild("email_reserve_notify_enabled");
					emailReserveNotifyEnabled = emailReserveNotifyEnabledE.getText();
					
					Element emailReserveNotifyMatureDayE = item.getChild("email_reserve_notify_mature_day");
					emailReserveNotifyMatureDay = emailReserveNotifyMatureDayE.getText();
					
					Element emailPrelendNotifyEnabledE = item.getChild("email_prelend_notify_enabled");
					emailPrelendNotifyEnabled = emailPrelendNotifyEnabledE.getText();
					
					Element emailPrelendNotifyMatureDayE = item.getChild("email_prelend_notify_mature_day");
					emailPrelendNotifyMatureDay = emailPrelendNotifyMatureDayE.getText();
					
					Element emailNotifyEnabledE = item.getChild("email_notify_enabled");
					emailNotifyEnabled = emailNotifyEnabledE.getText();

					Element emailDelayE = item.getChild("email_delay");
					emailDelay = emailDelayE.getText();
					
					Element reserveCancelE = item.getChild("reserve_cancel");
					// reserve_cancel is the last tag read, so a load that gets past this line has
					// updated every field.
					reserveCancel = reserveCancelE.getText();

				}
			}
			
			// Reached only when parsing and every tag read succeeded, which is what lets the
			// getters stop reloading.
			isChange = false;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Every getter below follows this pattern. A null field or a set change flag triggers a full
	 * reload of all fields, then the field is returned, which is still null if that load did not
	 * reach its tag.
	 */
	public static String getSmsMonitorEnabled() {
		if(smsMonitorEnabled == null || isChange)
			loadConfig();

		return smsMonitorEnabled;
	}

	public static String getSmsMonitorLibraryName() {
		if(smsMonitorLibraryName == null || isChange)
			loadConfig();

		return smsMonitorLibraryName;
	}
	
	public static String getSmsMonitorNotifyEnabled() {
		if(smsMonitorNotifyEnabled == null || isChange)
			loadConfig();

		return smsMonitorNotifyEnabled;
	}
	
	public static String getSmsMonitorSmsUrl() {
		if(smsMonitorSmsUrl == null || isChange)
			loadConfig();

		return smsMonitorSmsUrl;
	}

	public static String getSmsMonitorSmsCorpid() {
		if(smsMonitorSmsCorpid == null || isChange)
			loadConfig();

		return smsMonitorSmsCorpid;
	}
	
	/**
	 * For example, if the file lacks sms_send_user, the fields read before it get their values,
	 * smsSendUser stays null, and every later call here re-reads the whole file.
	 */
	public static String getSmsSendUser() {
		if(smsSendUser == null || isChange)
			loadConfig();

		return smsSendUser;
	}

	public static String getSmsSendPassword() {
		if(smsSendPassword == null || isChange)
			loadConfig();

		return smsSendPassword;
	}
	
	public static String getSmsMonitorTablespaceName() {	
		if(smsMonitorTablespaceName == null || isChange)
			loadConfig();

		return smsMonitorTablespaceName;
	}
	
	public static String getSmsMonitorNotifyMobile() {
		if(smsMonitorNotifyMobile == null || isChange)
			loadConfig();

		return smsMonitorNotifyMobile;
	}
	
	public static String getSmsMonitorNotifyTime() {
		if(smsMonitorNotifyTime == null || isChange)
			loadConfig();

		return smsMonitorNotifyTime;
	}
	
	public static String getSmsMonitorPeriods() {
		if(smsMonitorPeriods == null || isChange)
			loadConfig();

		return smsMonitorPeriods;
	}

	public static String getSmsMonitorMaxSession() {
		if(smsMonitorMaxSession == null || isChange)
			loadConfig();

		return smsMonitorMaxSession;
	}

	public static String getSmsMonitorMaxProcess() {
		if(smsMonitorMaxProcess == null || isChange)
			loadConfig();

		return smsMonitorMaxProcess;
	}
	
	public static String getSmsMonitorTablespaceFreeRate() {
		if(smsMonitorTablespaceFreeRate == null || isChange)
			loadConfig();

		return smsMonitorTablespaceFreeRate;
	}
	
	/**
	 * 从配置文件中获得服务器操作系统
	 */
	public static String getOperatingSystem() {
		// Returns the operating_system tag text as read, with no check against any list of names.
		if(operatingSystem == null || isChange)
			loadConfig();

		return operatingSystem;
	}
	
	/**
	 * 从配置文件中获得ALERT文件位置
	 */
	public static String getAlertInterlibFilePath() {
		if(alertInterlibFilePath == null || isChange)
			loadConfig();

		return alertInterlibFilePath;
	}

	/**
	 * 从配置文件中获得数据库日志文件路径
	 */
	public static String getDbLogFilePath() {
		if(dbLogFilePath == null || isChange)
			loadConfig();

		return dbLogFilePath;
	}

	/**
	 * 从配置文件中获得登录日志文件目录
	 */
	public static String getLoginLogFilePath() {
		if(loginLogFilePath == null || isChange)
			loadConfig();

		return loginLogFilePath;
	}
	
	/**
	 * 从配置文件中获得访问日志文件目录
	 */
	public static String getAccessLogFilePath() {
		if(accessLogFilePath == null || isChange)
			loadConfig();

		return accessLogFilePath;
	}
	
	/**
	 * 从配置文件中获得标准错误日志文件目录
	 */
	public static String getStderrLogFilePath() {
		if(stderrLogFilePath == null || isChange)
			loadConfig();

		return stderrLogFilePath;
	}
	
	/**
	 * 从配置文件中获得标准输出日志文件目录
	 */
	public static String getStdoutLogFilePath() {
		if(stdoutLogFilePath == null || isChange)
			loadConfig();

		return stdoutLogFilePath;
	}

	/**
	 * 从配置文件中获得 email 通知时间
	 */
	public static String getEmailNotifyTime() {
		if(emailNotifyTime == null || isChange)
			loadConfig();

		return emailNotifyTime;
	}
	
	/**
	 * 从配置文件中获得 借阅到期通知（email）图书距离到期日天数
	 */
	public static String getEmailBookNotifyMatureDay() {
		if(emailBookNotifyMatureDay == null || isChange)
			loadConfig();

		return emailBookNotifyMatureDay;
	}
	
	/**
	 * 从配置文件中获得 借阅过期通知（email）图书超过到期日天数
	 */
	public static String getEmailBookNotifyOverdueDay() {
		if(emailBookNotifyOverdueDay == null || isChange)
			loadConfig();

		return emailBookNotifyOverdueDay;
	}
	
	/**
	 * 从配置文件中获得是否启用图书过期定时通知（email）
	 */
	public static String getEmailBookNotifyEnabled() {
		if(emailBookNotifyEnabled == null || isChange)
			loadConfig();

		return emailBookNotifyEnabled;
	}
	
	/**
	 * 从配置文件中获得是否启用预约图书到期定时通知（email）
	 */
	public static String getEmailReserveNotifyEnabled() {
		if(emailReserveNotifyEnabled == null || isChange)
			loadConfig();

		return emailReserveNotifyEnabled;
	}
	
	/**
	 * 从配置文件中获得预约图书到期定时通知（email）所需要通知的距离到期的天数
	 */
	public static String getEmailReserveNotifyMatureDay() {
		if(emailReserveNotifyMatureDay == null || isChange)
			loadConfig();

		return emailReserveNotifyMatureDay;
	}
	
	/**
	 * 从配置文件中获得是否启用续借图书到期定时通知（email）
	 */
	public static String getEmailPrelendNotifyEnabled() {
		if(emailPrelendNotifyEnabled == null || isChange)
			loadConfig();

		return emailPrelendNotifyEnabled;
	}
	
	/**
	 * 从配置文件中获得续借图书到期定时通知（email）所需要通知的距离到期的天数
	 */
	public static String getEmailPrelendNotifyMatureDay() {
		if(emailPrelendNotifyMatureDay == null || isChange)
			loadConfig();

		return emailPrelendNotifyMatureDay;
	}
	
	/**
	 * 从配置文件中获得是否启用定时通知
	 */
	public static String getEmailNotifyEnabled() {
		if(emailNotifyEnabled == null || isChange)
			loadConfig();

		return emailNotifyEnabled;
	}
	
	/**
	 * 从配置文件中获得email 通知广播延迟时间，为空时重新读取
	 */
	public static String getEmailDelay() {
		// Unlike the other getters, an empty value also forces a reload, so an empty email_delay
		// tag makes every call re-read the file and still return the empty string.
		if(emailDelay == null || emailDelay.length() == 0 || isChange)
			loadConfig();

		return emailDelay;
	}
	
	/**
	 * 从配置文件中获得 email 图书提前通知天数
	 */
	public static String getEmailReserveBookNotifyAheadDay() {
		if(emailReserveBookNotifyAheadDay == null || isChange)
			loadConfig();

		return emailReserveBookNotifyAheadDay;
	}
	
	/**
	 * 从配置文件中获得 email 预约图书到期通知时宽期天数
	 */
	public static String getEmailBookNotifyReserveNum() {
		if(emailBookNotifyReserveNum == null || isChange)
			loadConfig();

		return emailBookNotifyReserveNum;
	}
	
	/**
	 * Same lazy pattern; returns null when reserve_cancel could not be read.
	 */
	public static String getReserveCancel(){
		if(reserveCancel == null || isChange)
			loadConfig();

		return reserveCancel;
		
	}
}
