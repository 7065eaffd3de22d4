/*
 * Standalone main that prints a Date before and after aliasing, then splits 082$a on a dollar
 * sign.
 */
package com.selledor.utils;

import java.util.Date;

public class Test {


	public static void main(String[] args)
	 {
		Date date1=new Date();
		Date date2=new Date();
		System.out.println("date1:"+date1.toLocaleString());
		date1=date2;
		date2.setDate(date2.getDate()+30);
		System.out.println("date1:"+date1.toLocaleString());/*这里date1 和date2都画更改*/
		
		String callnoMarcField="082$a";
		
		// The regex needs \\$ because a bare $ is the end-of-input anchor; this split gives 082
		// and a.
		String[] str=callnoMarcField.split("\\$");
		System.out.println("str1:"+str[0]);
		System.out.println("str2:"+str[1]);
		int a=2;
		int b=50;
		
		
		System.out.println("TEST:0");
		
	}
	 
}
