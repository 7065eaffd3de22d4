/*
 * Schedules a daily task through Scheduler and DailyIterator at the hour, minute and second given
 * to the constructor; each firing reads the SMS notify setting from WatchConfig.
 */
package com.selledor.utils;

import java.text.SimpleDateFormat;

/**
 * 短信提醒每日定时任务
 * 
 */
public class SmsNotifyTask {
	
	/**
	 * Static, so openService and closeService switch one flag shared by every instance.
	 */
	private static boolean isRuning = false;	//提醒服务是否运行中
	
	private final Scheduler scheduler = new Scheduler();
	private final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	private WatchWebHandler watchWebHandler = new WatchWebHandler();
	
	private final int hourOfDay, minute, second;
	
	
	private String smsLibraryName ="";
	
	
	public static void openService(){
		isRuning = true;
	}
	public static void closeService(){
		isRuning = false;
	}
	public static boolean isAutoRuning(){
		return isRuning;
	}
	
	public SmsNotifyTask(int hourOfDay, int minute, int second) {
		this.hourOfDay = hourOfDay;
		this.minute = minute;
		this.second = second;
	}
	
	public void start() {
		scheduler.schedule(new SchedulerTask() {
			@Override
			public void run() {
				soundAlarm();
			}
			private void soundAlarm() {
				try{
					
					// A null setting throws here and the catch prints an empty line, so the
					// scheduled firing itself does not fail.
					boolean administratorOpen = WatchConfig.getSmsMonitorNotifyEnabled().equals("true") ?true:false;
				}catch(Exception ex){
					System.out.println("");
				}
			}
		}, new DailyIterator(hourOfDay, minute, second));
	}
	
	public static void main(String[] args) {
		SmsNotifyTask alarmClock = new SmsNotifyTask(22, 57, 0);
		alarmClock.start();
	}
	
}
