/*
 * Adds and removes hyphens in ISBN and ISSN strings and converts between 10- and 13-digit ISBNs.
 * getIsbn_ routes an unhyphenated string by length to getSeriesIsbn_ or getBookIsbn_. The
 * converters strip hyphens with trim_, cut out the core digits and append a fresh check character
 * from getCheckNumber_10 or getCheckNumber_13; the variants without _trim then hyphenate the
 * result through getBookIsbn_. Input of an unexpected length comes back as given, or hyphen-free
 * from the converters.
 */
package com.selledor.utils;

/**
 * 该类实现了ISBN/ISSN的加横梁、去横梁及10位与13位ISBN之间的转换操作<br>
 */
public class Isbn {
	/**
	 * Prefix that both ISBN-10-to-13 converters fall back on when the given prefix is null, empty
	 * or not 3 characters long; it is public, static and not final, so reassigning it affects
	 * every later conversion.
	 */
	public static String ISBN_13_PRESTRING_DEFAULT="978";
	/**
	 * 处理一个isbn或者issn<br>
	 * 根据srcIsbn的位数的不同来自动判断是出ISBN还是ISSN<br>
	 * 其中9/10/12/13位判断为ISBN<br>
	 * 7/8/15位判断为ISSN<br>
	 * @param srcIsbn
	 * @return
	 */
	public static String getIsbn_(String srcIsbn,String marcFormat,String bookType){
		//如果已经包含有横梁则直接返回
		if(srcIsbn.indexOf("-")!=-1)return srcIsbn;
		//若marc格式为空，则使用CNMARC
		if(marcFormat==null || marcFormat.equals(""))marcFormat="CNMARC";
		//若记录的类型为空，则为单册纸质书
		if(bookType==null || bookType.equals(""))bookType="1";
		// Thirteen characters fit both layouts, so bookType decides: "2" sends them to the ISSN
		// formatter, and anything else, including the default "1", goes to the ISBN formatter.
		int leng=srcIsbn.length();
		if(leng==7 || leng==8 || leng==15){
			return getSeriesIsbn_(srcIsbn);
		}else if(leng==9 || leng==10 || leng==12){
			return getBookIsbn_(srcIsbn);
		}else if(leng==13){		
			//如果为连续出版物，则按ISSN处理
			if(bookType.equals("2")){
				return getSeriesIsbn_(srcIsbn);
			}else{
				return getBookIsbn_(srcIsbn);
			}
		}else{
			//其他位数，原字符串返回
			return srcIsbn;
		}
	}

	/**
	 * 出版物为连续出版物，因此，将isbn/issn统一按issn处理<br>
	 * 将srcISSN处理为加横梁的ISSN<br>
	 * 7/8位直接加横梁，13/15位只支持含有977前缀的issn加横梁
	 * @param srcISSN 原始的isbn/issn字符串
	 * @return 加横梁后的isbn/issn字符串，或者原始的isbn/issn字符串
	 */
	public static String getSeriesIsbn_(String srcISSN){
		//如果已经包含有横梁则直接返回
		if(srcISSN.indexOf("-")!=-1)return srcISSN;
		int issnLength=srcISSN.length();
		//如果ISSN的位数非7或8或15或13不进行横梁分割，直接原字符串返回
		if(issnLength!=7 && issnLength!=8 && issnLength!=15 && issnLength!=13)return srcISSN;
		if(issnLength==7 || issnLength==8){
			srcISSN=srcISSN.substring(0, 4)+'-'+srcISSN.substring(4);
		}else if(issnLength<=15&&issnLength>=9){
			//若ISSN含有977前缀，则去除该前缀,并添加横梁，否则原字符串返回
			if(srcISSN.substring(0, 3).equals("977")){
				// Only the seven characters after 977 are kept, so "9771234567003" becomes
				// "1234567" and then "1234-567"; everything from index 10 on is dropped.
				srcISSN=srcISSN.substring(3,10);
				srcISSN=srcISSN.substring(0, 4)+"-"+srcISSN.substring(4);
			}else{
				return srcISSN;
			}
		}
		return srcISSN;
	}

	/**
	 * 将srcISBN处理为加横梁的isbn<br>
	 * @param srcISBN 原始的isbn，包括前缀
	 *  @return 加横梁后的isbn或原srcIsbn
	 */
	public static String getBookIsbn_(String srcISBN){
		// oldISBN keeps the caller's string because srcISBN is cut down to its body, and the
		// length tests after the switch and the failure path need the original.
		String oldISBN=srcISBN;
		String retISBN=srcISBN;
		try{
			String beforeStr="";
			//如果已经包含有横梁则直接返回
			if(srcISBN.indexOf("-")!=-1)return srcISBN;
			//如果ISBN的位数不为9、10、12或13,直接返回原字符串
			if(srcISBN.length()!=9 && srcISBN.length()!=10 && srcISBN.length()!=12 && srcISBN.length()!=13)return srcISBN;
			if(srcISBN.length()==13||srcISBN.length()==12){
				beforeStr=srcISBN.substring(0,3);
				srcISBN=srcISBN.substring(3);
			}
			// A 9 character body has no check digit yet; a placeholder holds its place while the
			// hyphens are placed and is dropped before the computed check digit is appended.
			if(srcISBN.length()==9)srcISBN+="0";
			//对国内国际通用语言才加横梁
			if(srcISBN.charAt(1)!='-'){
				// The body's second character selects the group widths: 0 gives 1-2-6-1, 1 to 3
				// give 1-3-5-1, 4 and 8 give 1-5-3-1, 5 and 7 give 1-4-4-1, and any other
				// character leaves the body unhyphenated; "7544105067" has 5 and becomes
				// "7-5441-0506-7".
				switch(srcISBN.charAt(1)){
					// Every pattern reads up to index 9; a 9-character body was padded above to
					// reach it.
					case '0':retISBN= srcISBN.charAt(0)   + "-" +
							srcISBN.charAt(1)    + srcISBN.charAt(2) + "-"+
					        srcISBN.charAt(3)    + srcISBN.charAt(4) + srcISBN.charAt(5)+ 
					        srcISBN.charAt(6)    + srcISBN.charAt(7) + srcISBN.charAt(8)    + "-"+
					        srcISBN.charAt(9)    ; break;
					case '1':
					case '2':
					case '3':retISBN= srcISBN.charAt(0)   + "-" +
							srcISBN.charAt(1)    + srcISBN.charAt(2) + srcISBN.charAt(3)    + "-" +
							srcISBN.charAt(4)    + srcISBN.charAt(5) + srcISBN.charAt(6)    +
							srcISBN.charAt(7)    + srcISBN.charAt(8) + "-"+
							srcISBN.charAt(9)    ; break;
					case '4':
					case '8':retISBN= srcISBN.charAt(0)   + "-" +
							 srcISBN.charAt(1)   + srcISBN.charAt(2) + srcISBN.charAt(3)      +
					         srcISBN.charAt(4)   + srcISBN.charAt(5) + "-"          +
					         srcISBN.charAt(6)   + srcISBN.charAt(7) + srcISBN.charAt(8)      + "-" +
					         srcISBN.charAt(9)   ;     break;
					case '5':retISBN= srcISBN.charAt(0)   + "-" +
							srcISBN.charAt(1)   + srcISBN.charAt(2) + srcISBN.charAt(3)    +
					        srcISBN.charAt(4)   + "-"               + srcISBN.charAt(5)    +
					        srcISBN.charAt(6)   + srcISBN.charAt(7) + srcISBN.charAt(8)    + "-" +
					        srcISBN.charAt(9)   ; break;
					case '7':retISBN= srcISBN.charAt(0)   + "-" +
							srcISBN.charAt(1)   + srcISBN.charAt(2) + srcISBN.charAt(3) + srcISBN.charAt(4) +
					        "-" + srcISBN.charAt(5)   + srcISBN.charAt(6)  + srcISBN.charAt(7) + srcISBN.charAt(8) +
							"-" + srcISBN.charAt(9)   ; break;
					default:retISBN=srcISBN;break;
				}				
			}
			// The 3-character prefix held in beforeStr is re-attached with a hyphen, and a
			// 13-character input keeps its own check digit without checking it: "9787544105064"
			// gives "978-7-5441-0506-4".
			if(oldISBN.length()==13){
				retISBN=beforeStr+"-"+retISBN;
			}else if(oldISBN.length()==12){
				// For 12 characters the trailing placeholder is cut off and the check digit
				// computed over all 12 input digits is appended: "978754410506" yields 4, giving
				// "978-7-5441-0506-4".
				retISBN=beforeStr+"-"+retISBN.substring(0,retISBN.length()-1);
				retISBN+=getCheckNumber_13(oldISBN);
			}else if(oldISBN.length()==9){
				// For 9 characters the placeholder is replaced by the ISBN-10 check character,
				// which may be X: "754410506" gives "7-5441-0506-7".
				retISBN=retISBN.substring(0,retISBN.length()-1)+getCheckNumber_10(oldISBN);
			} 
		}catch(Exception e){
			System.out.println("isbn不规范"+oldISBN+"自动加横杠出错："+e.toString());
			return oldISBN;
		}
		return retISBN;
	}
	
	/**
	 * 处理12/13位的ISBN，返回13位ISBN的校验码
	 * @param isbnStr
	 * @return　
	 */
	public static String getCheckNumber_13(String isbnStr){
		String isbn_12_str=isbnStr;
		// A 13-character input loses its last digit, so both accepted lengths are summed over 12
		// digits; any other length is returned as given rather than as a check digit.
		if(isbn_12_str.length()==13)isbn_12_str=isbn_12_str.substring(0,isbn_12_str.length()-1);
		if(isbn_12_str.length()!=12)return isbnStr;
		long totalNumber=0L;
		for(int i=0;i<isbn_12_str.length();i++){
			// Even indexes weigh 1 and odd ones 3, so "978754410506" sums to 116; 116 % 10 is 6
			// and 10 - 6 gives check digit 4, while a sum ending in 0 maps 10 to 0. A non-digit
			// makes parseInt throw, and nothing here catches it.
			if(i%2==0){
				totalNumber+=(1*Integer.parseInt(isbn_12_str.charAt(i)+""));
			}else{
				totalNumber+=(3*Integer.parseInt(isbn_12_str.charAt(i)+""));					
			}
		}
		long lastNum=10-totalNumber%10;
		if(lastNum==10)lastNum=0;
		return lastNum+"";
	}

	/**
	 * 处理9/10位的ISBN，返回10位ISBN的校验码
	 * @param isbnStr
	 * @return　
	 */
	public static String getCheckNumber_10(String isbnStr){
		try{
			String isbn_9_str=isbnStr;
			if(isbn_9_str.length()==10)isbn_9_str=isbn_9_str.substring(0,isbn_9_str.length()-1);
			if(isbn_9_str.length()!=9)return isbnStr;
			int totalNumber=0;
			// Weights run from 10 down to 2, so "754410506" sums to 213; 213 % 11 is 4 and 11 - 4
			// gives 7, while a result of 10 is written X and 11 (remainder 0) becomes 0.
			for(int i=0;i<isbn_9_str.length();i++){
				totalNumber+=(10-i)*Integer.parseInt(isbn_9_str.charAt(i)+"");
			}
			long lastNum=11-totalNumber%11;
			if(lastNum==10){
				return "X";
			}else if(lastNum==11){
				return "0";
			}else{
				return lastNum+"";
			}
		}catch(Exception e){
			// A failure, such as a non-digit, yields an empty string, so callers that append the
			// result add nothing.
			System.out.println("The method getCheckNumber_10 for class Isbn Throws Exception:"+e);
			return "";
		}
	}
	/**
	 * 返回去横梁的isbn
	 * @param srcIsbn
	 * @return
	 */
	public static String trim_(String srcIsbn){	
		String beforeStr="";//已经处理完的部分
		String afterStr=srcIsbn;//待处理的部分
		// Each pass moves the text before the first hyphen into beforeStr and discards that
		// hyphen: "7-5441-0506-7" takes three passes to become "7544105067".
		while(afterStr.indexOf("-")>-1){
			beforeStr+=afterStr.substring(0, afterStr.indexOf("-"));
			afterStr=afterStr.substring(afterStr.indexOf("-")+1);
		}
		beforeStr+=afterStr;
		return beforeStr;
	}
	
	/**
	 * 将isbn_13转化为isbn_10
	 * @param isbn_13
	 * @return 传入的不是13位的isbn,则原样返回
	 */
	public static String change_ISBN13_to_ISBN10(String isbn_13){
		try{
			if(isbn_13.indexOf("-")!=-1){
				isbn_13=trim_(isbn_13);
			}
			// The length test sees the hyphen-free form, so a rejected input is returned without
			// its hyphens rather than as passed.
			if(isbn_13.length()!=13)return isbn_13;
			// Characters 3 to 11 are kept, dropping whatever 3-character prefix is present and the
			// old check digit: "978-7-5441-0506-4" gives "754410506", check 7, and then
			// "7-5441-0506-7".
			String isbn_10=isbn_13.substring(3, 12);
			//计算校验码
			isbn_10+=getCheckNumber_10(isbn_10);
			return getBookIsbn_(isbn_10);
		}catch(Exception e){
			System.out.println("isbn不规范"+isbn_13+"转换10位isbn失败"+e.toString());
		}
		return isbn_13;
	}

	/**
	 * 将isbn_13转化为isbn_10
	 * @param isbn_13
	 * @return 传入的不是13位的isbn,则原样返回
	 */
	public static String change_ISBN13_to_ISBN10_trim(String isbn_13){
		try{
			if(isbn_13.indexOf("-")!=-1){
				isbn_13=trim_(isbn_13);
			}
			if(isbn_13.length()!=13)return isbn_13;
			String isbn_10=isbn_13.substring(3, 12);
			//计算校验码
			isbn_10+=getCheckNumber_10(isbn_10);
			return isbn_10;
		}catch(Exception e){
			System.out.println("isbn不规范"+isbn_13+"转换10位isbn失败"+e.toString());
		}
		return isbn_13;
	}
	
	/**
	 * 将isbn_10转化为isbn_13
	 * @param isbn_10
	 * @param preString 13位isbn的前缀
	 * @return 传入的不是10位的isbn,则原样返回
	 */
	public static String change_ISBN10_to_ISBN13(String isbn_10,String preString){
		try{
			isbn_10=trim_(isbn_10);
			if(isbn_10.length()!=10)return isbn_10;
			if(preString==null || preString.equals(""))preString=ISBN_13_PRESTRING_DEFAULT;
			preString=trim_(preString);
			// A prefix counts only if it is 3 characters long after its hyphens are removed;
			// otherwise the default is used.
			if(preString.length()!=3)preString=ISBN_13_PRESTRING_DEFAULT;
			String isbn_13=preString+isbn_10;
			// The old ISBN-10 check character, which may be X, is dropped and a new check digit is
			// computed over the 12 remaining digits: "7-5441-0506-7" with 978 becomes
			// "978-7-5441-0506-4".
			isbn_13=isbn_13.substring(0, isbn_13.length()-1);
			isbn_13+=getCheckNumber_13(isbn_13);
			return getBookIsbn_(isbn_13);
		}catch(Exception e){
			System.out.println("isbn不规范"+isbn_10+"转换13位isbn失败"+e.toString());
		}
		return isbn_10;
	}

	/**
	 * 将isbn_10转化为isbn_13
	 * @param isbn_10
	 * @param preString 13位isbn的前缀
	 * @return 传入的不是10位的isbn,则原样返回
	 */
	public static String change_ISBN10_to_ISBN13_trim(String isbn_10,String preString){
		try{
			// Same steps as change_ISBN10_to_ISBN13, but the 13 digits are returned without
			// hyphens.
			isbn_10=trim_(isbn_10);
			if(isbn_10.length()!=10)return isbn_10;
			if(preString==null || preString.equals(""))preString=ISBN_13_PRESTRING_DEFAULT;
			preString=trim_(preString);
			if(preString.length()!=3)preString=ISBN_13_PRESTRING_DEFAULT;
			String isbn_13=preString+isbn_10;
			isbn_13=isbn_13.substring(0, isbn_13.length()-1);
			isbn_13+=getCheckNumber_13(isbn_13);
			return isbn_13;
		}catch(Exception e){
			System.out.println("isbn不规范"+isbn_10+"转换13位isbn失败"+e.toString());
		}
		return isbn_10;
	}

	
	public static void main(String args[])throws Exception{
		System.out.println(change_ISBN13_to_ISBN10("977-7-5441-0506-5"));
		System.out.println(change_ISBN13_to_ISBN10(getCheckNumber_10("754410506")));
		System.out.println(change_ISBN10_to_ISBN13("754410506X", "977"));
	}
}
