/*
 * Fetches the "getAllLib" listing from every center in an address table and joins the replies,
 * each wrapped in a ONECENTER element carrying the center's code, name and URL. The constructor
 * runs the whole fetch, so getResult only hands back the filled buffer. All worker threads share
 * one Runnable: each run takes the next table row through a synchronized counter and appends its
 * reply through a synchronized merge. A thread still running after its wait is interrupted, and an
 * interrupted thread's reply is not appended.
 */
package com.selledor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class RemoteSearchAllLib {

	private StringBuffer resultStringBuffer = new StringBuffer();
	private String[][] address_info = null;//以此结构传递地址信息数组:0.code;1.name;2.地址
	
	/**
	 * Index of the next address row to hand out; it is read and advanced only inside
	 * getAddressInfo, under the object lock.
	 */
	int count = 0;
	public RemoteSearchAllLib(String[][] centeraddreeInfo){
		this.address_info = centeraddreeInfo;		
		doRemoteSearchAllLib();
	}
	/**
	 * 获取结果
	 * @return <ONECENTER centercode="..." centername="..." urlpath="...">...</ONECENTER>
	 *  ......
	 */
	public StringBuffer getResult(){
		
		return this.resultStringBuffer;
	}
	
	private synchronized void mergResult(String oneCenterXML,String tmp_code,String tmp_name,String urlpath) {
		if(Thread.currentThread().isInterrupted()){return;}//超时已被中断的线程不再合并结果
		
		// Replies of 23 characters or fewer are wrapped whole.
		if(oneCenterXML.length()>23){oneCenterXML = oneCenterXML.substring(23);}//去掉开头的23个字符
		resultStringBuffer.append("<ONECENTER centercode=\"" + tmp_code + "\" centername=\"" + tmp_name + "\" urlpath=\"" + urlpath + "\">").append(oneCenterXML).append("</ONECENTER>" + "\n");
	}
	
		private synchronized String[] getAddressInfo() {
		// One thread is made per row and each run calls this once, so each row is used once, in
		// array order.
		return address_info[count++];
	}
	
	Runnable runnable = new Runnable(){
		public void run(){
			String[] thisAddressInfo = getAddressInfo();

			StringBuffer sb = new StringBuffer();
			try{
				 // The URL column is used as a plain prefix, so it must end with the separator,
				 // e.g. ".../websearch/" gives ".../websearch/bookSearch?cmdACT=getAllLib".
				 URL url = new URL(thisAddressInfo[2] +"bookSearch?cmdACT=getAllLib");
				 InputStream resultStream = url.openStream();
				 BufferedReader in = new BufferedReader(new InputStreamReader(resultStream,"utf-8"));
		
				 String line;
				 while ((line = in.readLine()) != null)
				 {
					 // readLine drops line ends, so the reply is kept as one line.
					 sb.append(line);
				 }
				 in.close();
				 mergResult(sb.toString(),thisAddressInfo[0],thisAddressInfo[1],thisAddressInfo[2]);
			}catch(UnsupportedEncodingException ue){
				System.out.println("不支持字符集的异常:" + ue.toString());
			}catch(MalformedURLException me){
				 System.out.println("url有误！" + me.toString());
			}catch(IOException ie){
				 System.out.println("I/O异常:" + ie.toString());
			}

		}
	};
	
	public void doRemoteSearchAllLib(){
		
		int totalThread = address_info.length;
		Thread[] threads = new Thread[totalThread];
		for(int i=0;i<totalThread;i++){
			threads[i] = new Thread(runnable, "threadName_" + i);
		}
		for(int i = 0;i<totalThread;i++){
			try {
				threads[i].start();
				// Each thread is started and then waited on before the next one starts, so centers
				// are fetched one after another, for up to 30 s each.
				threads[i].join(30*1000);//在继续其它执行之前,等待30秒钟
			} catch (InterruptedException e) {
				
				System.out.println("Main thread Interrupted" + e.toString());
			}
		}
		//超时后还不返回结果的线程发出中断
		synchronized(this){
		for(int i = 0;i<totalThread;i++){	
			if (threads[i].isAlive()){//in case the thread has terminated
				
				threads[i].interrupt();//请求停止,其结果不再合并
			}	
		}
		}
		for(int i=0;i<totalThread;i++){
			threads[i] = null;
		}
		threads = null;
	}
	
	//测试
	public static void main(String[] args) {
		String[][] xx = new String[1][3];
		xx[0][0] = "dglib";
		xx[0][1] = "MM";
		xx[0][2] = "http://localhost/interlib/websearch/";
		RemoteSearchAllLib rm = new RemoteSearchAllLib(xx);
		System.out.println("结果撒[" + rm.getResult().toString() + "]");
	}

}
