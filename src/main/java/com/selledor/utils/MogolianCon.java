/*
 * Converts a string one char at a time: each char from 0xE264 to 0xE34F inclusive is replaced by
 * the MwToXmArr entry at its offset from 0xE264, and any other char is copied unchanged. main
 * prints the result for two literal strings.
 */
package com.selledor.utils;

public class MogolianCon {
	/**
	 * Table indexed by char minus 0xE264, so 0xE264 reads index 0 and 0xE34F reads index 235. Its
	 * length must cover that whole range, or Mw2xm throws ArrayIndexOutOfBoundsException.
	 */
	static String[] MwToXmArr = {"", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "",
		"", "", "", "", "", "", "",
		"", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "",
		"", "", ""};
	public static String  Mw2xm(String  strMw)
	{
	   String strXm="";
	   char tmpC;
	   // A null argument throws NullPointerException here, and an empty one returns at once.
	   int uiStrLen = strMw.length();
	   if (uiStrLen == 0)
	   {
	      return "";
	   }

	   for (int uiCount=0;uiCount<uiStrLen;uiCount++)
	   {
		   tmpC=strMw.charAt(uiCount);
	      if((tmpC <=0xe34f) && (tmpC >=0xe264) )
	      {
	        // characters in the private-use range are mapped through the table
	        strXm=strXm+ MwToXmArr[tmpC - 0xe264];
	      }
	      else
	      {
	        strXm=strXm+tmpC;
	     }
	   }
	   return strXm;
	}
	public static void  main(String[] args)
	{
		String text="";
		   System.out.println(Mw2xm(text));
		   text="";
		   System.out.println(Mw2xm(text));

	}
}
