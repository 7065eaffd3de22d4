/*
 * Schedules one job through Scheduler using a DailyIterator built from the constructor's hour,
 * minute and second. Each run first pauses reader cards by overdue days, then, depending on
 * WatchConfig switches, cancels overdue reservations and sends the email notices. The static
 * isRuning flag is only set and read by openService, closeService and isAutoRuning; start and stop
 * do not touch it, and stop cancels the scheduler.
 */
package com.selledor.utils;

import java.text.SimpleDateFormat;

public class EmailNotifyTask {
	/**
	 * Static, so the on/off state is shared by all instances.
	 */
	private static boolean isRuning = false;
	private final Scheduler scheduler = new Scheduler();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private WatchWebHandler watchWebHandler = new WatchWebHandler();
	private final int hourOfDay,minute,second;
	private String smsLibraryName="";
	
	public static void openService() {
		isRuning = true;
	}
	public static void closeService() {
		isRuning = false;
	}
	public static boolean isAutoRuning() {
		return isRuning;
	}
	public EmailNotifyTask(int hourOfDay, int minute, int second) {
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.second = second;
    }
	
	public void start() {
        scheduler.schedule(
			new SchedulerTask() {
				public void run() { soundAlarm(); }
				private void soundAlarm() {
					try{
						System.out.println("开始进行图书超期天数暂停读者证判断...");
						watchWebHandler.autoPauseRDID();
						// The value is lowercased first, so "TRUE" also enables cancelling, while
						// the email switches below need exactly "true".
						if(WatchConfig.getReserveCancel().toLowerCase().equals("true")){
							System.out.println("开始图书预约登记超期取消...");
							watchWebHandler.autoCancelReserve();
						}
						String emailNotifyEnabled = WatchConfig.getEmailNotifyEnabled();
						//图书是否邮件催还属于邮件提示总开关之下
						String emailBookNotifyEnabled = WatchConfig.getEmailBookNotifyEnabled();
						//邮件预约信息分配通知属于邮件提示总开关之下
						String emailReserveNotifyEnabled = WatchConfig.getEmailReserveNotifyEnabled();
						//邮件预借信息分配通知属于邮件提示总开关之下
						String emailPrelendNotifyEnabled = WatchConfig.getEmailPrelendNotifyEnabled();
						
						
						
						System.out.println("emailNotifyEnabled:"+emailNotifyEnabled);
						System.out.println("emailBookNotifyEnabled:"+emailBookNotifyEnabled);
						System.out.println("emailReserveNotifyEnabled:"+emailReserveNotifyEnabled);
						System.out.println("emailPrelendNotifyEnabled:"+emailPrelendNotifyEnabled);
						
						// Missing settings become empty strings, so the equals checks below treat
						// them as off.
						if (emailNotifyEnabled==null) {
							emailNotifyEnabled="";
						}
						if (emailBookNotifyEnabled == null) {
							emailBookNotifyEnabled = "";
						}
						if (emailReserveNotifyEnabled == null) {
							emailReserveNotifyEnabled = "";
						}
						if (emailPrelendNotifyEnabled == null) {
							emailPrelendNotifyEnabled = "";
						}
						
						// Master switch: the three sub-switches only matter when this is "true".
						// Book notices run in order: due, overdue, then reserve count.
						if (emailNotifyEnabled.equals("true")) {
							if (emailBookNotifyEnabled.equals("true")) {
								System.out.println("开始EMAIL催还到期图书...");
								watchWebHandler.autoEmailMatureNotify();
								System.out.println("开始EMAIL催还过期图书...");
								watchWebHandler.autoEmailOverdueNotify();
								System.out.println("开始EMAIL催还预约数达到一定数量的图书...");
								watchWebHandler.autoEmailReserveNumNotify();
							}
							if (emailReserveNotifyEnabled.equals("true")) {
								System.out.println("开始EMAIL发送预约分配通知...");
								watchWebHandler.autoEmailReserveNotify();
							}
							if (emailPrelendNotifyEnabled.equals("true")) {
								System.out.println("开始EMAIL发送预借分配通知...");
								watchWebHandler.autoEmailPreLendNotify();
							}
						}
					}catch(Exception ex){
						// Any failure ends the rest of this run, and its stack trace is printed.
						ex.printStackTrace();
					}
				}
			},
		new DailyIterator(hourOfDay, minute, second));
	}

	/**
	 * Cancels the scheduler.
	 */
	public void stop() {
		scheduler.cancel();
	}
	
	public static void main(String[] args) {
		// Starts a task with the time 10:40:00.
		EmailNotifyTask alarmClock = (new EmailNotifyTask(10, 40, 0));
		alarmClock.start();
	}
}
