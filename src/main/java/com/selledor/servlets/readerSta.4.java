package com.selledor.servlets;
import javax.servlet.http.HttpServlet;

public class readerSta extends HttpServlet {
	
	// Turns a "[["- and/or ";"-separated address string into a comma-separated list of quoted values
	private String getIPAddr(String ipstr){
		String retIP = "";
		if(ipstr.indexOf("[[")!=-1){
			String[] arr = ipstr.split("\\[\\[");
			for (int i = 0; i < arr.length; i++) {
				if(arr[i].indexOf(";")!=-1){
					String[] arr_ip = arr[i].split(";");
					for (int j = 0; j < arr_ip.length; j++) {
						// Emptiness of retIP, not j, marks the first value, because pieces from
						// several "[[" parts share one list.
						if(retIP.equals("")){
							retIP = "'";
						}else{
							retIP += ",'";
						}
						retIP += arr_ip[j].trim() + "'";
					}
				}else{
					if(retIP.equals("")){
						retIP = "'";
					}else{
						retIP += ",'";
					}
					retIP += arr[i] + "'";
				}
			}
		}else{
			if(ipstr.indexOf(";")!=-1){
				// Split drops trailing empty pieces, so "a; b;" gives 'a','b'.
				String[] arr_ip = ipstr.split(";");
				for (int j = 0; j < arr_ip.length; j++) {
					if(j==0){
						retIP = "'";
					}else{
						retIP += ",'";
					}
					retIP += arr_ip[j].trim() + "'";
				}
			}else{
				// With neither separator the whole input is quoted untrimmed; an empty input gives
				// ''.
				retIP = "'" + ipstr + "'";
			}
		}
		return retIP;
	}
	
	// The split result is discarded; the input is returned unchanged
	public String retXML(String xml){
		xml.split("]]");
		return xml;
	}

}
