/*
 * Derives the author part of a library call number from a MARC record, using per-user rules from
 * work_para and lookup tables reached through the caller's Connection. For Chinese names, retName
 * picks the author field and getAuthorName splits the surname from the given name against authorno
 * and converts both to pinyin. getAuthorNo then turns that split into a three-digit number, adding
 * offsets from authordup for duplicate readings; when any reading is ambiguous, retAuthorNo
 * returns an XML fragment instead. For USMARC records, retUSMarcCateno chooses an English entry
 * word and getCateNo maps it to a letter-plus-number code from cateno_code. retTitlePinYin builds
 * a title code from pinyin initials, and every method works only from its arguments and the
 * database.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthorNo {
	
	/**
	*根据字段规则取作者姓名
	*@param marcUtil marc 校验类
	*@param Connection   数据连接
	*@param UserSession    us session用户类
	*@return String	      返回"作者姓名-是否团体著者"
	*/
	public String retName(marcUtil marcu,Connection connc,UserSession us){
		// Delegates with type 0; the result format is the same as the four-argument form,
		// including the bare empty string when the user has no author-order rule.
		return retName(marcu,connc,us,0);
	}
	/**
	*根据字段规则取作者姓名
	*@param marcUtil marc 校验类
	*@param Connection   数据连接
	*@param UserSession    us session用户类
	*@param int type   类型
	*@return String	      返回"作者姓名-是否团体著者"
	*/
	public String retName(marcUtil marcu,Connection connc,UserSession us,int type){
		// name holds the last field value read, so the returned pair reflects the field that
		// stopped the loop; isGroupAuthor stays "0" unless a 711 or 712 value was chosen.
		String name="";
		String isGroupAuthor="0";
	
		try{
			/*取工作参数，著者字段的规则，若为空，则返回"" */
			//从work_para表里去GETAUTHORORDER字段的值，根据其规则取所需作者名称
			String nameStr=DbUtil.sqlSELECT(connc,"select GETAUTHORORDER from work_para where userid='"+escapeSql(us.getLoginID())+"'");
			// With no configured field order this returns "" rather than "-0", so callers that
			// split on "-" still get an empty name.
			if (nameStr==null || nameStr.equals("")) return "";
			String marcField=DbUtil.sqlSELECT(connc,"select callno_marc_field from work_para where userid='"+escapeSql(us.getLoginID())+"'");
			// The class number comes from a configurable MARC field, falling back to 690$a when
			// the user row leaves it blank.
			if(marcField==null || marcField.trim().equals("")) marcField="690$a";
			String classno=marcu.getMarcSubDat(marcField);
			//通过找690字段来确定分类号，没有找到 就以普通分类号来作为分类号。
			if (classno.equals("")){
				// When the record itself holds no class number, the stored classno of the biblios
				// row with the same bookrecno is used instead.
				classno=DbUtil.sqlSELECT(connc,"select classno from biblios where bookrecno='"+escapeSql(String.valueOf(marcu.getBookRecno()))+"'");
			}
			System.out.println("classno:"+classno);
			// Plain lexicographic comparison on the upper-cased class: K825 and K827.5 fall in the
			// range, K838 and K84 do not, and K83 counts as inside because it sorts after K825 and
			// before K838.
			if (classno.toUpperCase().compareTo("K825")>=0 && classno.toUpperCase().compareTo("K838")<0){
				/*分类号在K825至K838之间时，优先取600$a,610$a*/
				nameStr="600$a,610$a,"+nameStr;	
			}
			// Each entry has the form tag$subfields, e.g. 700$a; entries that do not split into
			// exactly two parts are skipped. The first entry yielding a non-empty name ends the
			// search, so the order in the configuration is the priority.
			String[] nameAry=nameStr.split(",");
			for (int i=0;i<nameAry.length;i++){
				String[] tem_Str=nameAry[i].split("\\$");//700$a 或者700$ay
				if (tem_Str.length==2){
					name=marcUtil.getDAT(marcu.getFirstVAL(tem_Str[0]),tem_Str[1]);
					if (name.equals("") || name==null) continue;
					// Values from these other fields are reduced to their first author by
					// getAuthor, which strips a role word and splits on separators; 701, 702, 711
					// and 712 values are taken whole.
					if (!tem_Str[0].equals("701") && !tem_Str[0].equals("702") && !tem_Str[0].equals("711") && !tem_Str[0].equals("712")){
						String[] authors=getAuthor(name);
						name=authors[0];
					}
					// Only a 711 or 712 value marks the result as a corporate author, giving the
					// suffix "-1".
					if (tem_Str[0].equals("711") || tem_Str[0].equals("712")){
						isGroupAuthor="1";
					}
					if (!name.equals("")) break;
				}
			}			
		}catch(SQLException e){
			e.printStackTrace();
		}
		// The result is name, a hyphen, then the flag; on a SQLException the pair built so far is
		// still returned.
		return name+"-"+isGroupAuthor;
	}
	
	/**
	*根据标准,分析取第一作者姓名
	*@param String authorStr   作者名称
	*@return String[]	      返回作者姓名数组
	*/
	public String[] getAuthor(String authorStr){
		if (authorStr==null) authorStr="";
		authorStr=authorStr.trim();
		// Role words are tried in this order and only the first that is a proper suffix is
		// stripped, so 副主编 and 主编 must stay ahead of 编: otherwise "X主编" would lose only 编 and
		// leave "X主".
		String[] keyWords=new String[]{"编写组编","副主编","主编","改编","编审","编译","译","编纂","编","译著","原著","编著","著","注","修订","审校","校","总纂","纂","编剧","导演","主演","演唱","演奏","指挥","弹唱","演讲","演说","主持","演播","播讲","灌音","主讲","示范","教练","合唱","配音","摄影","撰稿"};
		String splitStr="";
		// Separators are tried in this order and only the first one present is used, so a string
		// mixing commas and " and " is split on commas alone.
		String[] splitWords=new String[]{",","，"," and "," or "," & "};
		String[] delWords=new String[]{"等编","等"};
		// Fixed at ten slots: at most ten authors are kept, unused slots stay null, and callers in
		// this class read only index 0.
		String[] authorArr=new String[10];
		if (authorStr.equals(""))
		{
			authorArr[0]="";
			return authorArr;
		}
		try{
			splitStr=authorStr;
			int g=0;			
			for (int i=0;i<keyWords.length;i++){
				String tmpSplitStr=keyWords[i];
				// A string that equals a role word exactly is left untouched, because the length
				// test requires something before the suffix.
				if (authorStr.length()>tmpSplitStr.length() && authorStr.substring(authorStr.length()-tmpSplitStr.length(),authorStr.length()).equals(tmpSplitStr)){
					splitStr=authorStr.substring(0,authorStr.length()-tmpSplitStr.length());
					break;			
				}

			}
			// After the role word, one trailing 等编 or 等 is removed. Worked example: "A,B等编" loses
			// 编 in the first loop, giving "A,B等", then 等 here, giving "A,B", which splits into A
			// and B.
			for (int j=0;j<delWords.length;j++)
			{
				if (splitStr.length()>delWords[j].length() && splitStr.substring(splitStr.length()-delWords[j].length(),splitStr.length()).equals(delWords[j]))
				{
					splitStr=splitStr.substring(0,splitStr.length()-delWords[j].length());
					break;
				}
			}
			//按分隔符拆分多个著者
			for (int k=0;k<splitWords.length;k++)
			{
				if (splitStr.indexOf(splitWords[k])!=-1){
					// String.split takes a regular expression, but none of the listed separators
					// contains a metacharacter, so each splits literally; pieces are tested
					// trimmed but stored untrimmed.
					String[] tmp_Arr=splitStr.split(splitWords[k]);
					for (int m=0;m<tmp_Arr.length;m++){
						if (g==10) break;
						if (!tmp_Arr[m].trim().equals("")) authorArr[g++]=tmp_Arr[m];
					}					
					break;
				}
			}	
			// With no separator, or only blank pieces, the whole stripped string becomes the
			// single author.
			if (g==0) authorArr[g++]=splitStr;
			return authorArr;	
		}catch (Exception e){
			// Any runtime failure yields an empty first author, which makes retName move on to its
			// next field.
			System.out.println("生成索书号取著者姓名异常："+e.getMessage());
			authorArr[0]="";
		}
		return authorArr;
	}
	
	
	/**
	*生成著者名的编码部分
	*@param String[][]  拆分好的名字
	*@param int      	0为负责著者，1为普通著者
	*@param marcUtil    
	*@param Connection    
	*@param UserSession      
	*@return String      
	*/
	public String retAuthorNo(String[][] ary,int flag,marcUtil marcu,Connection connc,UserSession us){
		// With flag 1 the caller supplies the split name; otherwise ary is not read, and the name
		// is found from the MARC record through retName.
		String retNo="";
		String retStr="";
		try{			
			if (flag==1){
				// The code is the upper-cased initial of the surname pinyin followed by the padded
				// number, e.g. surname pinyin zhang and number 015 give Z015.
				retNo=ary[0][1].toUpperCase().substring(0,1)+getAuthorNo(ary,connc);
			}
			else{
				String name="";
				// Only the part before the first hyphen is kept as the name; an empty name leaves
				// both the code and the XML empty.
				name=retName(marcu,connc,us).split("-")[0];		
				if (!name.equals("")){
					String[][] arytem=getAuthorName(name,connc);
					// A polyphonic reading anywhere in the name yields an XML fragment for the
					// user to resolve, and in that case no code is computed.
					retStr=getXmlAuthorStr(arytem);
					if (retStr.equals(""))
						retNo=arytem[0][1].toUpperCase().substring(0,1)+getAuthorNo(arytem,connc);
				}						
			}
		}catch (Exception e){
			System.out.println("isGetAuthorNOError!");
		}	
		// For any flag other than 1 the result holds both parts joined by " ]} ", code first and
		// XML second, with one side usually empty, so callers split on that marker.
		if (flag!=1) 
			retNo=retNo+" ]} "+retStr;			
		return retNo;
	}
	
	
	
	/**
	*拆分姓和名字
	*@param String  拆分好的名字
	*@param Connection    
	*@return String[][]      
	*/
	public String[][] getAuthorName(String name,Connection connc){
		Statement stm=null;
		ResultSet rs=null;
		String aname="";
		String incise1="";
		String incise2="";
		String[][] ary=new String[2][2];
		try{
			// Collects the CJK ideographs of the name; their count bounds the longest prefix tried
			// as a surname.
			Pattern p=Pattern.compile("[\u4e00-\u9fa5]");
			Matcher m=p.matcher(name);
			while(m.find()){
				aname=aname+m.group();
			}
			stm=connc.createStatement();
			// Longest prefix first, so a compound surname registered in authorno wins over its
			// first character. For a three-character name with only a one-character surname
			// registered, the prefixes of length 3 and 2 miss and length 1 matches.
			for (int i=aname.length();i>=0;i--){
				String zStr=name.substring(0,i);	
				rs=stm.executeQuery("select hanzi,pinyin,authorno,dupno from authorno where hanzi='"+escapeSql(zStr)+"' and type=0");
				if (rs.next()){
					incise1=name.substring(0,i);
					incise2=name.substring(i);
					break;
				}
			}
			try{
				if (rs!=null) rs.close();		
				if (stm!=null) stm.close();
			}catch (Exception e){
				e.printStackTrace();
			}
				//姓取首字拼音，名逐字取拼音
			if (incise2.length()==0){
				ary[0][0]=incise1;
				String firstLetter=incise1.length()>1?incise1.substring(0,1):incise1;
				ary[0][1]=getPinyin(firstLetter,connc);
				ary[1][0]="";
				ary[1][1]="";
			}
			else if (incise2.length()==1){
				ary[0][0]=incise1;
				String firstLetter=incise1.length()>1?incise1.substring(0,1):incise1;
				ary[0][1]=getPinyin(firstLetter,connc);
				ary[1][0]=incise2;
				ary[1][1]=getPinyin(incise2,connc);
			}
			else if (incise2.length()>=2){
				ary[0][0]=incise1;
				String firstLetter=incise1.length()>1?incise1.substring(0,1):incise1;
				ary[0][1]=getPinyin(firstLetter,connc);
				ary[1][0]=incise2.substring(0,2);
				// Given names are cut to their first two characters, and the two readings are
				// joined with ]] so that isExecName and getXmlAuthorStr can split them again.
				ary[1][1]=getPinyin(incise2.substring(0,1),connc)+"]]"+getPinyin(incise2.substring(1,2),connc);
			}
		}	
		catch(Exception e){
		}
		finally{
			try{
				if (rs!=null) rs.close();		
				if (stm!=null) stm.close();
			}catch (Exception e){
					System.out.println("Close DB Error!");
			}
		}
		// Row 0 holds the surname and the pinyin of its first character, row 1 the given name and
		// its pinyin; failures are swallowed, so any slot not yet reached stays null.
		return ary;
	}
	
	/**
	*拼音含多音字（|）时，拼装著者XML串
	*@param String[][]  名字拆分后的数组
	*@return String      
	*/
	public String getXmlAuthorStr(String[][] ary){
		// A | inside a pinyin value comes from doPinyin and marks a character with more than one
		// reading.
		String p1=ary[0][1].trim();
		String p2=ary[1][1].trim();
		String retStr="";
		String[] pary;
		int flag=0;
		if (!p2.equals(" ")){//名字的拼音
			if (p2.indexOf("]]")!=-1) {
				pary=p2.split("]]");
				// For a two-character given name, each character's reading is checked separately.
				if ((pary[0].trim().indexOf("|")!=-1) || (pary[1].trim().indexOf("|")!=-1))	flag=1;
			}
			else{
				if (p2.indexOf("|")!=-1) flag=1;
			}
		}
		// Returns "" when every reading is unique; otherwise the untrimmed names and pinyin go
		// into an AUTHORSTR element, which retAuthorNo returns in place of a code.
		if ((p1.indexOf("|")!=-1) || (flag==1)){
			retStr="<AUTHORSTR>"+
							"<SURNAME>"+ary[0][0]+"</SURNAME>"+
							"<SURPINYIN>"+ary[0][1]+"</SURPINYIN>"+
							"<FIRNAME>"+ary[1][0]+"</FIRNAME>"+
							"<FIRPINYIN>"+ary[1][1]+"</FIRPINYIN>"+
							"</AUTHORSTR>";			
		}		
		return retStr;
	}
	
	
	/**
	*生成著者名的编码部分
	*@param String[][]  名字拆分后的数组
	*@param Connection      
	*@return String      
	*/
	public String getAuthorNo(String[][] ary,Connection connc){
		String name="";
		String xing="";
		String pinyin="";
		String firstLetter="";
		String incise1=ary[0][0];
		String incise2=ary[1][0];
		
		String authorno="";	
		try{
			// The length of the given name picks the rule: no given name uses the surname-only
			// number from isNoName, while one or two characters use isExecName with the matching
			// type.
			if (incise2.length()==0){
				authorno=isNoName(incise1,connc);
			}
			else if (incise2.length()==1){
				authorno=isExecName(ary,1,connc);
			}
			else if (incise2.length()>=2){
				authorno=isExecName(ary,2,connc);
			}
		}
		catch (Exception e){
			// Any failure gives an empty number, and it stays empty because padding applies only
			// to lengths 1 and 2.
			authorno="";
		}

		// Left-pads to three digits, so 7 becomes 007 and 42 becomes 042; longer numbers are kept
		// as they are.
		if (authorno.length()==1){
			authorno="00"+authorno;
		}
		if (authorno.length()==2){
			authorno="0"+authorno;
		}
		authorno=firstLetter+authorno;
		return authorno;
	}
	
	/**
	 * Runs getAuthor on a sample holding two comma-separated names and a trailing 等编, then prints
	 * the first name.
	 */
	public static void main(String[] args){
		AuthorNo authorNo=new AuthorNo();
		String str="张三,赵四等编";
		String[] authors=authorNo.getAuthor(str);
		System.out.println(authors[0]);
	}

	/**
	*判断是否有单独的姓编码
	*@param String  姓
	*@param Connection  
	*@return String 返回号码      
	*/
	public String isNoName(String name,Connection connc){
		Statement stm=null;
		ResultSet rs=null;
		String authorno="";
		try{
			
			stm=connc.createStatement();
			// Only rows for the exact surname with null pinyin or pinyin 'a' count as surname-only
			// numbers.
			rs=stm.executeQuery("select hanzi,pinyin,authorno,dupno from authorno where hanzi='"+escapeSql(name)+"' and (pinyin is null or pinyin='a') and type=0");
			while(rs.next()){		
				// A row with null pinyin wins at once; otherwise the last 'a' row read is used,
				// and no matching row leaves the result empty.
				if (rs.getString("pinyin")==null){
					authorno=rs.getString("authorno");
					break;
				}
				authorno=rs.getString("authorno");
			}
		}
		catch (Exception e){
			System.out.println("isNoName Error!");			
		}
		finally{
			try{
				if (stm!=null) stm.close();
			}catch (Exception e){
				System.out.println("Close DB Error!");
			}
		}
		return authorno;
	}
	/**
	*判断且拼装成规定的编码格式
	*@param String[][] 姓和名拆分后的数组
	*@param int 名字长度  
	*@param Connection  
	*@return String 返回号码      
	*/
	public String isExecName(String[][] ary,int type,Connection connc){
		Statement stm=null;
		ResultSet rs=null;
		String authorno="";
		String incise1=ary[0][0];
		String incise2=ary[1][0];
		try{
			int a=0;
			// A scrollable statement lets the row count be read with last and getRow before
			// rewinding, so the array can be sized exactly.
			stm=connc.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
			rs=stm.executeQuery("select hanzi,pinyin,authorno,dupno from authorno where hanzi='"+escapeSql(incise1)+"' and type=0");
			rs.last();
			int num=rs.getRow();
			rs.beforeFirst();
			// Each entry is pinyin, authorno and dupno for one reading stored under the surname.
			String[][] aryPin=new String[num][3];
			while(rs.next()){
				aryPin[a][0]=rs.getString("pinyin");
				aryPin[a][1]=rs.getString("authorno");
				aryPin[a][2]=rs.getString("dupno");
				a++;
			}
			try{
				if (rs!=null) rs.close();		
				if (stm!=null) stm.close();
			}catch (Exception e){
				e.printStackTrace();
			}	
			//如果只有一条拼音组合，直接返回其编号
			if (a==1) return aryPin[0][1];
			String pinyin="";
			String pinyin1="";
			
			if (type==1){
				pinyin=ary[1][1].toLowerCase();
				try{
					// lastLetter is the final letter of the given name's pinyin and selects the
					// duplicate offset. If the exact-match search runs out of prefixes it throws,
					// and the prefix-match variant is tried instead.
					authorno=getNameNo(pinyin,pinyin.length(),pinyin.length()>1?pinyin.substring(pinyin.length()-1):pinyin,aryPin,connc);

				}catch(Exception e){
					authorno=getNameNoLike(pinyin,pinyin.length(),pinyin.length()>1?pinyin.substring(pinyin.length()-1):pinyin,aryPin,connc);
				}
			}
			else if (type>=2){
				String[] pin=ary[1][1].split("]]");
				pinyin=pin[0].toLowerCase();
				// For a two-character given name, the first character's full pinyin drives the
				// match; only the initial of the second character is passed on for the offset
				// lookup.
				pinyin1=pin[1].toLowerCase().substring(0,1);
				try{
					
					authorno=getDouNameNo(pinyin,pinyin1,aryPin,connc);
				}catch (Exception e){
					//处理有双名的情况
					authorno=getDouNameNoLike(pinyin,pinyin1,aryPin,connc);
				}
			}
		}	
		catch (Exception e){
				System.out.println("isExecName Error!"+e.getMessage());
		}
		finally{
			try{
				if (rs!=null) rs.close();		
				if (stm!=null) stm.close();
			}catch (Exception e){
					System.out.println("Close DB Error!");
			}
		}
		return authorno;
	}
	
	
	/**
	*找单个名的编号
	*@param String  名字拼音
	*@param int 名字长度  
	*@param String 名字拼音最后一个字母（判断重号时查询用）  
	*@param String[] 拼音组合数组 
	*@param Connection 
	*@return String 返回号码      
	*/
	public String getNameNo(String pinyin,int pylen,String lastLetter,String[][] veAry,Connection connc){
		String authorno="";
		int flag=0;
        // pylen keeps the original length through recursion, so a multi-letter reading stays in
        // the pylen > 1 branch on every shortened retry.
        for (int i=0;i<veAry.length;i++)
        {	//从authorno表取出的拼音及组合、编号、重号等信息中查找
			if (pinyin.equals(veAry[i][0]) && pylen==1)
			{
				authorno=veAry[i][1];
            }
			else if (pinyin.equals(veAry[i][0]) && pylen>1)
			{
				flag=1;//判断是否找到拼音
				if (veAry[i][2]!=null)//dupno即重号，拼音相同时按偏移量给不同的著者号，偏移量从authordup表里取
				{
					// Duplicate rows add an offset chosen by the single-name flag "s", this row's
					// dupno and the pinyin's last letter; a missing offset counts as 0.
					String dupno=getDupNo(lastLetter,"s",Integer.parseInt(veAry[i][2]),connc);	
					if (dupno.equals(""))
						dupno="0";
					// Adding as integers drops leading zeros: base 012 plus offset 3 gives 15,
					// which getAuthorNo pads back to 015.
					authorno=String.valueOf(Integer.parseInt(veAry[i][1])+Integer.parseInt(dupno));
				}
				else
				{
					authorno=veAry[i][1];
				}
				break;
			}
        }
		if (flag==0)
		{
			// With no exact row, the last letter is dropped and the search retried, e.g. zhang,
			// zhan, zha. Once the string is empty, substring throws, and isExecName catches that
			// to switch to getNameNoLike.
			authorno=getNameNo(pinyin.substring(0,pinyin.length()-1),pylen,lastLetter,veAry,connc);
		}
		return authorno;
	}
	

	/**
	*找单个名的编号
	*@param String  名字拼音
	*@param int 名字长度  
	*@param String 名字拼音最后一个字母（判断重号时查询用） 
	*@param String[] 拼音组合数组
	*@param Connection
	*@return String 返回号码      
	*/
	public String getNameNoLike(String pinyin,int pylen,String lastLetter,String[][] veAry,Connection connc){
		String authorno="";
		int flag=0;
        for (int i=0;i<veAry.length;i++)
        {
			if (pinyin.equals(veAry[i][0]) && pylen==1)
			{
				 authorno=veAry[i][1];
            }
			else if (veAry[i][0].indexOf(pinyin)==0 && pylen>1)
			{
					flag=1;
					if (veAry[i][2]!=null)
					{
						String dupno=getDupNo(lastLetter,"s",Integer.parseInt(veAry[i][2]),connc);	
						if (dupno.equals("")) dupno="0";
						authorno=String.valueOf(Integer.parseInt(veAry[i][1])+Integer.parseInt(dupno));
					}
					else
					{
						authorno=veAry[i][1];
					}
					break;
			}
        }
		
		if (flag==0 && pinyin.length()>1)
		{		
			authorno=getNameNoLike(pinyin.substring(0,pinyin.length()-1),pylen,lastLetter,veAry,connc);
		}
		else if (flag==0 && pinyin.length()<=1)
		{		
			// When the string is down to one letter with no prefix hit, the first row's number is
			// returned.
			authorno=veAry[0][1];
		}
		return authorno;
	}
	
	
	//找双名拼音部分
	/**
	*找双名的编号
	*@param String  名第一个字的拼音
	*@param String 名第二个字拼音的首字母  
	*@param String[] 拼音组合数组  
	*@param Connection
	*@return String 返回号码      
	*/public String getDouNameNo(String pinyin,String thirdPinFirstLetter,
       String[][] veAry,Connection connc)	{
		
		String authorno="";
		int flag=0;
        for (int i=0;i<veAry.length;i++){
            // Matches the pinyin of the first given-name character exactly, with no length
            // condition.
            if (pinyin.equals(veAry[i][0])){
            	flag=1;
            	if (veAry[i][2]!=null){
            		// The double-name flag "d" and the second character's initial select the
            		// offset, so two names sharing a first reading can get different numbers.
            		String dupno=getDupNo(thirdPinFirstLetter,"d",Integer.parseInt(veAry[i][2]),connc);
					if (dupno.equals("")) dupno="0";
					authorno=String.valueOf(Integer.parseInt(veAry[i][1])+Integer.parseInt(dupno));					
				}
				else{
					authorno=veAry[i][1];
				}
				break;
            }
        }
		
		if (flag==0){
		
			// Uses the same shrinking retry as getNameNo; an empty string makes substring throw,
			// and isExecName then calls getDouNameNoLike.
			authorno=getDouNameNo(pinyin.substring(0,pinyin.length()-1),thirdPinFirstLetter,veAry,connc);
		}
		return authorno;
	}
	
	
	/**
	*找双名的编号
	*@param String  名第一个字的拼音
	*@param String 名第二个字拼音的首字母  
	*@param String[] 拼音组合数组  
	*@param Connection
	*@return String 返回号码      
	*/public String getDouNameNoLike(String pinyin,String thirdPinFirstLetter,
       String[][] veAry,Connection connc)
    {
		String authorno="";
		int flag=0;
        for (int i=0;i<veAry.length;i++)
        {
            // Prefix match on the row pinyin; the first hit in query order is used.
            if (veAry[i][0].indexOf(pinyin)==0)
            {
				flag=1;
				if (veAry[i][2]!=null)
				{
					String dupno=getDupNo(thirdPinFirstLetter,"d",Integer.parseInt(veAry[i][2]),connc);
					if (dupno.equals("")) dupno="0";
					authorno=String.valueOf(Integer.parseInt(veAry[i][1])+Integer.parseInt(dupno));
				}
				else
				{
					authorno=veAry[i][1];
				}
				break;
            }
        }
		if (flag==0 && pinyin.length()>1)
		{			
			authorno=getDouNameNoLike(pinyin.substring(0,pinyin.length()-1),thirdPinFirstLetter,veAry,connc);
		}
		else if (flag==0 && pinyin.length()<=1)
		{		
			// Falls back to the first row's number once the string is a single letter.
			authorno=veAry[0][1];
		}
		return authorno;
	}
	
	//判断拼音有重号的情况
	/**
	*获取偏移量
	*@param String  拼音字母
	*@param String 单名还是双名标识
	*@param int 重号编号  
	*@param Connection    
	*@return String      
	*/
	public String getDupNo(String pinyin,String type,int dupno,Connection connc){
		Statement stm=null;
		ResultSet rs=null;
		String authorno="";
		try{
			stm=connc.createStatement();
			// The offset is keyed by duplicate group, single or double flag and letter; only the
			// first row is read, and an error or no row gives "", which callers treat as 0.
			rs=stm.executeQuery("select offset from authordup where dupno="+dupno+" and single='"+escapeSql(type)+"' and pinyin='"+escapeSql(pinyin)+"'");
			if (rs.next()){
				authorno=rs.getString("offset");
			}
		}
		catch (Exception e){
			System.out.println("getDupNo Error!"+e.getMessage());
		}
		finally{
			try{
				if (stm!=null) stm.close();
			}catch (Exception e){
					System.out.println("Close DB Error!");
			}
		}
		return authorno;
	}
	
	//中文转拼音
	/**
	*拼音查找
	*@param String hanzi  单个中文
	*@param Connection   	    
	*@return String      
	*/
	public String getPinyin(String hanzi,Connection connc){
		
		Statement stm=null;
		ResultSet rs=null;
		String pinyin="";
		try{
			stm=connc.createStatement();
			// Reads the gbk column for the character; with several rows, the last one read wins.
			rs=stm.executeQuery("select gbk from pinyin where hzcode='"+escapeSql(hanzi)+"'");
			while(rs.next()){
				pinyin=rs.getString("gbk").trim();
			}
		}
		catch (Exception e){
			System.out.println("GetPinYin Error!");			
		}
		finally{
			try{
				if (stm!=null) stm.close();
			}catch (Exception e){
					System.out.println("Close DB Error!");
			}
		}
		System.out.println("pinyin:"+pinyin);
		if (pinyin!=null){
			// Spaces between readings become |, so a polyphonic character yields e.g. zhang|chang.
			pinyin=doPinyin(pinyin);
		}
		System.out.println("pinyinNew:"+pinyin);
		return pinyin;
	}
	//转换拼音  
	/**
	*多个读音以|分隔
	*@param String pinyin 
	*@return String      
	*/	
	public String doPinyin(String pinyin) {
		
		if (pinyin !=null)pinyin = pinyin.trim() ;			
		StringBuffer str=new StringBuffer();
		String pinyinNew="" ;
		// Runs of spaces collapse to a single |, and leading or trailing spaces add nothing, so "a
		// b" becomes a|b.
		for(int i = 0 ; i < pinyin.length() ; i++)	{
			if(pinyin.charAt(i) != ' ') {
				str.append(pinyin.charAt(i));
			}
			else
			{
				if (str.length() > 0)
				{
					if (pinyinNew.length() > 0)
						pinyinNew = pinyinNew + "|" + str.toString() ;
					else pinyinNew = pinyinNew + str.toString() ;
					str=null;
					str = new StringBuffer() ;
				}
			}
		}
		// Flushes the last reading, which has no space after it.
		if(str.length() > 0)
		{
			if (pinyinNew.length() > 0)
				pinyinNew = pinyinNew + "|"  + str.toString() ;
			else	pinyinNew = pinyinNew + str.toString() ;
		}
		return pinyinNew;	
	}
	
	//转义SQL字符串中的单引号
	private static String escapeSql(String value){
		// Doubles each single quote so the value stays one SQL string literal, e.g. O'Neil becomes
		// O''Neil; null passes through.
		return value==null?null:value.replace("'","''");
	}
	
	/**
	 * Loads the Oracle thin driver by class name and opens a connection with fixed settings;
	 * driver errors are only printed, and a failed connection returns null.
	 */
	private static Connection getConnection(){
		Connection con = null;
		try{
		    //加载驱动
		    Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();			    
		}catch(InstantiationException e){
		    e.printStackTrace();
		}catch(IllegalAccessException e){
		    e.printStackTrace();
		}catch(ClassNotFoundException e){
		    e.printStackTrace();
	    }
		try{
		    //得到连接
		    con = DriverManager.getConnection("jdbc:oracle:thin:@192.168.0.62:1521:interlib","interlib","YOUR_DB_PASSWORD");
		}catch(SQLException e){
		    e.printStackTrace();
		}
		return con;
	}
	
	/**
	*获取美国cate号
	* @param marcUtil   
	* @param Connection  
	* @param UserSession 
	* @return String      
	*/
	public String retUSMarcCateno(marcUtil marcu,Connection con,UserSession us) {
		//判断字段
		String authorno="";
		String name="";
		String idx100="";
		String fname="";
		String sname="";
		try{
			// USECATEAUTHORFIELD gives the field order, and a blank value falls back to
			// 100$a,110$a,600$a,245$a.
			String nameStr=DbUtil.sqlSELECT(con,"select USECATEAUTHORFIELD from work_para where userid='"+escapeSql(us.getLoginID())+"'");
			if (nameStr==null || nameStr.equals("")) 
				nameStr="100$a,110$a,600$a,245$a";	
			String tmpClassno=marcUtil.getDAT(marcu.getFirstVAL("093"),"a");
			if(tmpClassno!=null){
				// A 093$a containing K83 anywhere moves 600$a to the front, overriding any
				// configured order.
				if (tmpClassno.trim().indexOf("K83")!=-1){
					nameStr="600$a,100$a,110$a,245$a";
				}
			}
			
			String[] nameAry=nameStr.split(",");
			// The first listed field with a non-blank value wins, and its value is trimmed.
			for (int i=0;i<nameAry.length;i++){
				String[] tem_Str=nameAry[i].split("\\$");//100$a 或者100$ay
				if (tem_Str.length==2){
					name=marcUtil.getDAT(marcu.getFirstVAL(tem_Str[0]),tem_Str[1]);
					if (name.equals("") || name==null) continue;
					name=name.trim();
					if (!name.equals("") ) break;
				}
			}
			if(!name.equals("")){
				// Without ", " the value is read as words: leading a, an and the are skipped, the
				// next word is the entry word, and the word after it gives the second letter, so
				// "The Great Gatsby" gives Great and G. A value containing ", " is used whole as
				// the entry word, with no second letter.
				if(name.indexOf(", ")==-1){
					String[] nameArray = name.split(" ");
					for(int i=0;i<nameArray.length;i++){
						fname = nameArray[i];
						fname = fname.trim();
						if (fname.equals("") || fname.toLowerCase().equals("an") || fname.toLowerCase().equals("a") || fname.toLowerCase().equals("the")){
							continue;
						}else{
							if(i<nameArray.length-1){
								sname = nameArray[i+1];
							}else{
								sname="";
							}
							break;
						}
					}
				}else{
					fname = name ;
				}
				// One trailing comma and one trailing period are removed, and all hyphens and
				// apostrophes are dropped, so O'Brien- becomes OBrien.
				if (fname.substring(fname.length()-1).equals(",")){
					fname = fname.substring(0, fname.length()-1);
				}
				if (fname.indexOf("-")!=-1){
					fname = fname.replaceAll("-", "");
				}
				if (fname.indexOf("'")!=-1){
					fname = fname.replaceAll("'", "");
				}
				if (fname.substring(fname.length()-1).equals(".")){
					fname = fname.substring(0, fname.length()-1);
				}
				if(!sname.equals("")){
					// Only the first character of the next word is kept, upper-cased when it is a
					// letter.
					sname = sname.substring(0,1);
					for(int i=0;i<sname.length();i++){
						if(Character.isLetter(sname.charAt(i))){
							sname=sname.charAt(i)+"";
							sname = sname.toUpperCase();
							break;
						}
					}
				}
			}else{
				// With no author field at all, the title's first non-article word becomes the
				// entry word, with no second letter.
				name=marcu.getTITLE();
				if(!name.equals("")){
					String[] nameArray = name.split(" ");
					for(int i=0;i<nameArray.length;i++){
						fname = nameArray[i];
						fname = fname.trim();
						if (fname.equals("") || fname.toLowerCase().equals("an") || fname.toLowerCase().equals("a") || fname.toLowerCase().equals("the")){
							continue;
						}else{
							break;
						}
					}
				}
			}
			// An empty entry word gives an empty result without a table lookup.
			if(!fname.equals("")){
				authorno=getCateNo(con, fname, sname);
			}else{
				authorno="";
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
		return authorno ;
	}
	/*
	 * To change authorname to Cateno
	 * @param Connection 数据库连接
	 * @param String 拆分好的名字
	 * @param String	拆分好的名字	        
	 * @return String      
	 */
	public String getCateNo(Connection con,String fname,String sname){
		String authorno = "";
		String sql ="";
		// firstL is the letter placed in front of the result; numeric entry words replace it with
		// the initial of their English word.
		String firstL = fname.substring(0,1);
		try{		
			// Parsing as a number picks the branch: numeric entry words are spelled out here,
			// while anything else falls to the catch, where only a leading digit is spelled out.
			Double.valueOf(Double.parseDouble(fname));
			if(fname.indexOf(".")!=-1){
				fname = fname.substring(0, fname.indexOf("."));
			}
			// A leading zero maps to Zero with initial Z.
			if(fname.charAt(0)=='0'){
				char a = fname.charAt(0);
				if(a=='0'){
					firstL = "Z";
					fname = "Zero";
				}else if(a=='1'){
					firstL = "O";
					fname = "One";
				}else if(a=='2'){
					firstL = "T";
					fname = "Two";
				}else if(a=='3'){
					firstL = "T";
					fname = "Three";
				}else if(a=='4'){
					firstL = "F";
					fname = "Four";					
				}else if(a=='5'){
					firstL = "F";
					fname = "Five";					
				}else if(a=='6'){
					firstL = "S";
					fname = "Six";
				}else if(a=='7'){
					firstL = "S";
					fname = "Seven";
				}else if(a=='8'){
					firstL = "E";
					fname = "Eight";
				}else if(a=='9'){
					firstL = "N";
					fname = "Nine";	
				}
			}else {
				// Lengths 2, 4, 5, 8, 11 and so on take the first two digits as a number word, so
				// 1984 gives Nineteen with N and 20 gives Twenty with T. Other lengths use the
				// first digit alone, so 250 gives Two.
				if(fname.length()==2 || fname.length()==4 || fname.length()%3==2){
					String tmp = fname.substring(0,2);
					if(tmp.equals("10")){
						firstL = "T";
						fname = "Ten";
					}else if(tmp.equals("11")){
						firstL = "E";
						fname = "Eleven";
					}else if(tmp.equals("12")){
						firstL = "T";
						fname = "Twelve";
					}else if(tmp.equals("13")){
						firstL = "T";
						fname = "Thirteen";
					}else if(tmp.equals("14")){
						firstL = "F";
						fname = "Fourteen";
					}else if(tmp.equals("15")){
						firstL = "F";
						fname = "Fifteen";
					}else if(tmp.equals("16")){
						firstL = "S";
						fname = "Sixteen";
					}else if(tmp.equals("17")){
						firstL = "S";
						fname = "Seventeen";
					}else if(tmp.equals("18")){
						firstL = "E";
						fname = "Eighteen";
					}else if(tmp.equals("19")){
						firstL = "N";
						fname = "Nineteen";
					}else{
						char a = fname.charAt(0);
						if(a=='2'){
							firstL = "T";
							fname = "Twenty";
						}else if(a=='3'){
							firstL = "T";
							fname = "Thirty";							
						}else if(a=='4'){
							firstL = "F";
							fname = "Forty";							
						}else if(a=='5'){
							firstL = "F";
							fname = "Fifty";							
						}else if(a=='6'){
							firstL = "S";
							fname = "Sixty";									
						}else if(a=='7'){
							firstL = "S";
							fname = "Seventy";
						}else if(a=='8'){
							firstL = "E";
							fname = "Eighty";
						}else if(a=='9'){
							firstL = "N";
							fname = "Ninety";	
						}
					}
				}else {
					char a = fname.charAt(0);
					if(a=='0'){
						firstL = "Z";
						fname = "Zero";
					}else if(a=='1'){
						firstL = "O";
						fname = "One";
					}else if(a=='2'){
						firstL = "T";
						fname = "Two";
					}else if(a=='3'){
						firstL = "T";
						fname = "Three";
					}else if(a=='4'){
						firstL = "F";
						fname = "Four";					
					}else if(a=='5'){
						firstL = "F";
						fname = "Five";					
					}else if(a=='6'){
						firstL = "S";
						fname = "Six";
					}else if(a=='7'){
						firstL = "S";
						fname = "Seven";
					}else if(a=='8'){
						firstL = "E";
						fname = "Eight";
					}else if(a=='9'){
						firstL = "N";
						fname = "Nine";	
					}
				}
			}
		}catch(Exception e){
			// A non-numeric word starting with a digit, such as 3rd, is spelled from that digit,
			// giving Three with T.
			if(Character.isDigit(fname.charAt(0))){
				char a = fname.charAt(0);
				if(a=='0'){
					firstL = "Z";
					fname = "Zero";
				}else if(a=='1'){
					firstL = "O";
					fname = "One";
				}else if(a=='2'){
					firstL = "T";
					fname = "Two";
				}else if(a=='3'){
					firstL = "T";
					fname = "Three";
				}else if(a=='4'){
					firstL = "F";
					fname = "Four";					
				}else if(a=='5'){
					firstL = "F";
					fname = "Five";					
				}else if(a=='6'){
					firstL = "S";
					fname = "Six";
				}else if(a=='7'){
					firstL = "S";
					fname = "Seven";
				}else if(a=='8'){
					firstL = "E";
					fname = "Eight";
				}else if(a=='9'){
					firstL = "N";
					fname = "Nine";	
				}
			}
		}		
		// Only the first letter is upper-cased; the rest of the word keeps its case for the
		// lookups.
		fname = fname.substring(0,1).toUpperCase()+fname.substring(1);
		try{
			// With a second letter, the search runs a prefix query on name, ordered by name then
			// kateno. The result is parsed as rows joined by " [[ " with columns joined by ]], and
			// "" or -1 means no rows.
			if(!sname.equals("")){
				boolean flag=false;
				while(!fname.equals("")){
					sql="select kateno,name from cateno_code where name like '"+escapeSql(fname)+"%' order by name asc,kateno asc";
					String ret=DbUtil.sqlSELECT(con,sql);
					if (ret.equals("") || ret.equals("-1")){
						// With no rows, the last letter of the entry word moves into sname and the
						// word shortens by one, so Smithe becomes Smith with e; flag records that
						// sname now comes from the word itself.
						if(fname.length()>1){
							sname = fname.substring(fname.length()-1);
							fname = fname.substring(0,fname.length()-1);
						}else{
							fname="";
						}
						flag = true;	
						continue;
					}else {
						if(ret.indexOf("[[")!=-1){
							String[] tmpArray = ret.split(" \\[\\[ ");
							if(sname.equals("")){
								authorno = tmpArray[0].split("]]")[0];
								break;
							}else{
								// On the first pass with the original word, names of the form
								// word,letter are compared on the letter after the comma, and
								// other names starting with the word on the letter right after it.
								if(!flag){
									String tmpStr="";
									String tmpStr0="";
									String tmpStr2="";
									for(int i=0;i<tmpArray.length;i++){
										String[] tmpArray2 = tmpArray[i].split("]]");
										// A word,letter prefix is taken at once; a bare word or
										// word-with-comma entry is kept as the last-resort
										// fallback.
										if(tmpArray2[1].indexOf(fname+","+sname)==0){
											authorno = tmpArray2[0];
											break;
										}else if(tmpArray2[1].equals(fname+",")){
											if(tmpStr0.equals("")){
												tmpStr0=tmpArray2[0];
											}
										}else if(tmpArray2[1].equals(fname)){
											if(tmpStr0.equals("")){
												tmpStr0=tmpArray2[0];
											}
										}else{
											if(tmpArray2[1].indexOf(fname+",")==0){
												tmpStr = tmpArray2[1].substring(fname.length()+1, fname.length()+2);
												// Rows are sorted by name, so the first row whose
												// letter sorts after sname ends the scan and the row
												// before it is taken, while rows sorting before
												// sname are remembered. Example: names Smith,
												// Smith,B and Smith,M with sname J: Smith is the
												// bare fallback, Smith,B is remembered, and Smith,M
												// stops the scan, so Smith,B's kateno is used.
												if(sname.toUpperCase().compareTo(tmpStr.toUpperCase())<0){
													if(i>0){
														authorno = tmpArray[i-1].split("]]")[0];
													}
													break;
												}else if(sname.toUpperCase().compareTo(tmpStr.toUpperCase())>0){
													tmpStr2=tmpArray2[0];
												}
											}else if(tmpArray2[1].indexOf(fname)==0){
												tmpStr = tmpArray2[1].substring(fname.length(),fname.length()+1);
												if(sname.toUpperCase().compareTo(tmpStr.toUpperCase())<0){
													if(i>0){
														authorno = tmpArray[i-1].split("]]")[0];
													}
													break;
												}else if(sname.toUpperCase().compareTo(tmpStr.toUpperCase())>0){
													tmpStr2=tmpArray2[0];
												}
											}
										}
									}
									// With no direct hit, the last row sorting before sname is
									// used, then the bare-word row; if neither exists, the word is
									// shortened and the search repeats.
									if(authorno.equals("")){
										if(!tmpStr2.equals("")){
											authorno = tmpStr2;
											break;
										}else if(!tmpStr0.equals("")){
											authorno = tmpStr0;
											break;
										}else{
											if(fname.length()>1){
												sname = fname.substring(fname.length()-1);
												fname = fname.substring(0,fname.length()-1);
											}else{
												fname="";
											}
											continue;
										}
									}else{		
										break;		
									}
								}else{
									// After shortening, sname is a letter cut from the word, so
									// names are compared without a comma: word plus letter
									// exactly, otherwise the letter right after the word.
									String tmpStr="";
									String tmpStr0="";
									String tmpStr2="";
									for(int i=0;i<tmpArray.length;i++){
										String[] tmpArray2 = tmpArray[i].split("]]");
										if(tmpArray2[1].equals(fname+sname)){
											authorno = tmpArray2[0];
											break;
										}else if(tmpArray2[1].equals(fname)){
											if(tmpStr0.equals("")){
												tmpStr0=tmpArray2[0];
											}
										}else{
											if(tmpArray2[1].indexOf(fname)==0){
												tmpStr = tmpArray2[1].substring(fname.length(),fname.length()+1);
												if(sname.toUpperCase().compareTo(tmpStr.toUpperCase())<0){
													if(i>0){
														authorno = tmpArray[i-1].split("]]")[0];
													}
													break;
												}else if(sname.toUpperCase().compareTo(tmpStr.toUpperCase())>0){
													tmpStr2=tmpArray2[0];
												}
											}
										}
									}
									if(authorno.equals("")){
										if(!tmpStr2.equals("")){
											authorno = tmpStr2;
											break;
										}else if(!tmpStr0.equals("")){
											authorno = tmpStr0;
											break;
										}else{
											if(fname.length()>1){
												sname = fname.substring(fname.length()-1);
												fname = fname.substring(0,fname.length()-1);
											}else{
												fname="";
											}
											continue;
										}
									}else{		
										break;		
									}
								}
							}
						}else{
							// A single row is taken directly.
							authorno = ret.split("]]")[0];	
							break;
						}
					}
				}
			}else{
				// Without a second letter, an exact match on the word, alone or followed by a
				// period or comma, is tried first; the lowest kateno wins when several rows match.
				sql="select kateno from cateno_code where (name = '"+escapeSql(fname)+"' or name='"+escapeSql(fname)+".' or name='"+escapeSql(fname)+",') order by kateno asc";
				String ret=DbUtil.sqlSELECT(con,sql);
				if (ret.equals("")){
					while(!fname.equals("")){
						sql="select kateno,name from cateno_code where name like '"+escapeSql(fname)+"%' order by name asc,kateno asc";
						ret=DbUtil.sqlSELECT(con,sql);
						if (ret.equals("") || ret.equals("-1")){
							if(fname.length()>1){
								sname = fname.substring(fname.length()-1);
								fname = fname.substring(0,fname.length()-1);
							}else{
								fname="";
							}
							continue;
						}else{
							if(ret.indexOf("[[")==-1){
								authorno = ret.split("]]")[0];		
								break;
							}else{
								String[] tmpArray = ret.split(" \\[\\[ ");
								if(sname.equals("")){
									// With no second letter, several prefix rows are accepted only
									// if the first one equals the word; otherwise the word is
									// shortened, which also gives sname a letter for the next
									// round.
									if(tmpArray[0].split("]]")[1].equals(fname)){
										authorno = tmpArray[0].split("]]")[0];
										break;
									}else{
										if(fname.length()>1){
											sname = fname.substring(fname.length()-1);
											fname = fname.substring(0,fname.length()-1);
										}else{
											fname="";
										}
										continue;
									}
								}else{
									String tmpStr="";
									String tmpStr0="";
									String tmpStr2="";
									for(int i=0;i<tmpArray.length;i++){
										String[] tmpArray2 = tmpArray[i].split("]]");
										if(tmpArray2[1].equals(fname+sname)){
											authorno = tmpArray2[0];
											break;
										}else if(tmpArray2[1].equals(fname)){
											if(tmpStr0.equals("")){
												tmpStr0=tmpArray2[0];
											}
										}else if(tmpArray2[1].indexOf(fname)==0){
											if(sname.equals("")){
												authorno = tmpArray2[0];
												break;												
											}
											tmpStr = tmpArray2[1].substring(fname.length(),fname.length()+1);
											if(sname.toUpperCase().compareTo(tmpStr.toUpperCase())<0){
												if(i>0){
													authorno = tmpArray[i-1].split("]]")[0];
												}
												break;
											}else if(sname.toUpperCase().compareTo(tmpStr.toUpperCase())>0){
												tmpStr2=tmpArray2[0];
											}
										}
									}
									if(authorno.equals("")){
										if(!tmpStr2.equals("")){
											authorno = tmpStr2;
											break;
										}else if(!tmpStr0.equals("")){
											authorno = tmpStr0;
											break;
										}else{
											if(fname.length()>1){
												sname = fname.substring(fname.length()-1);
												fname = fname.substring(0,fname.length()-1);
											}else{
												fname="";
											}
											continue;
										}
									}else{		
										break;		
									}
								}
							}
						}
					}
				}else if(ret.indexOf("[[")!=-1){
					authorno = ret.split(" \\[\\[ ")[0];
				}else{
					authorno = ret;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// A kateno beginning with a letter has that letter dropped, so the result is firstL
		// followed by the rest, e.g. kateno S651 with firstL S gives S651; an empty kateno gives
		// the letter alone.
		if(authorno!=null){
			if(authorno.length()>0){
				if(Character.isLetter(authorno.charAt(0))){
					authorno = authorno.substring(1);
				}
			}
		}
		return firstL.toUpperCase()+authorno;
	}
	/*
	 * To get title_pinyin
	 * @param marcUtil 校验类
	 * @param Connection 数据库连接
	 * @param UserSession 用户信息        
	 * @return String      
	 */
	public String retTitlePinYin(marcUtil marc,Connection connc,UserSession us){
		
		String title="";
		String authorno="";
		String pinyinStr="";
		String titleField="";
		String isTitleUp="0";	//是否大写
		String titlength="0";  //拼音长度
		try{
			// The three settings come back as one string with columns joined by ]]; fewer parts
			// leave the later settings at their defaults: lower case and length 0.
			String configStr=DbUtil.sqlSELECT(connc,"select titlefield,istitleup,titlength from work_para where userid='"+escapeSql(us.getLoginID())+"'");
			String[] array=configStr.split("]]");
			if(array.length>2){
				titleField=array[0].trim();
				isTitleUp=array[1].trim();
				 titlength=array[2].trim();
			}else if(array.length>1){
				titleField=array[0].trim();
				isTitleUp=array[1].trim();
			}else{
				titleField=array[0].trim();
			}
			if(titleField.equals("")){
				// USMARC titles keep only their CJK ideographs when they have any; a title with
				// none is used as its own pinyin, so the initials come from its words.
				if(marc.getMType().equalsIgnoreCase("USMARC")){
					title=marc.getMarcSubDat("245$a");
					Pattern p=Pattern.compile("[\u4e00-\u9fa5]");
					Matcher m=p.matcher(title);
					String hanzi="";
					while(m.find()){
						hanzi=hanzi+m.group();
					}
					if(hanzi.equals("")){
						pinyinStr=title;
					}else{
						title = hanzi;
					}
				}else{
					// Other MARC types read stored pinyin from 200$9, then 200$A, and otherwise
					// convert the title character by character.
					pinyinStr=marc.getMarcSubDat("200$9");
					if(pinyinStr.trim().equals("")){
						pinyinStr=marc.getMarcSubDat("200$A");
					}
					title=marc.getTITLE();
				}
			}else{
				title=marc.getMarcSubDat(titleField);
				if(marc.getMType().equalsIgnoreCase("USMARC")){
					Pattern p=Pattern.compile("[\u4e00-\u9fa5]");
					Matcher m=p.matcher(title);
					String hanzi="";
					while(m.find()){
						hanzi=hanzi+m.group();
					}
					if(hanzi.equals("")){
						pinyinStr=title;
					}else{
						title = hanzi;
					}
				}else{
					// The first three characters of the configured field are its tag, and stored
					// pinyin is looked for in $9, then $A, of that tag.
					String subtitle=titleField.substring(0,3);
					pinyinStr=marc.getMarcSubDat(subtitle+"$9");
					if(pinyinStr.trim().equals("")){
						pinyinStr=marc.getMarcSubDat(subtitle+"$A");
					}
				}
			}
			// Table conversion runs only when no pinyin was found in the record.
			if(pinyinStr.equals("")){
				pinyinStr = getTitlePinyin(title,	connc);
			}
			if(!pinyinStr.equals("")){
				int length=0;
				try{
				// An unparsable length stays 0, which getTitleAuthorno turns into 10.
				length=Integer.parseInt(titlength);
				}catch(Exception e){					
				}
    			authorno= getTitleAuthorno(pinyinStr,isTitleUp,length);        			
			}
		}catch(SQLException e){
			e.printStackTrace();
		}
		return authorno;
	}
	/**
	 * Converts a title to space-separated pinyin one character at a time, reading the gbk or gb
	 * column as sysconfig's pinyin setting says; blanks and apostrophes are skipped.
	 */
	public String getTitlePinyin(String title,Connection con){
		String pinyinStr="";
    	String pinyin="gb";
    	String tmpSql="select pinyin from sysconfig where rownum<2";
    	try{
    		String ret=DbUtil.sqlSELECT(con,tmpSql);
    		if(ret.trim().toLowerCase().equals("gbk")) pinyin="gbk";
    		String tmp_str="";
    		String sql_tmp="";
    		String pin_tmp="";
    		for(int i=0;i<title.length();i++){
    			tmp_str=title.substring(i,i+1).trim();
    			if(tmp_str.equals("") || tmp_str.equals("'")) continue;
    			sql_tmp="select "+pinyin+" as gbk from pinyin where hzcode ='"+escapeSql(tmp_str)+"'";
    			pin_tmp=DbUtil.sqlSELECT(con,sql_tmp);
    			pin_tmp=pin_tmp.trim();
				// Keeps only the first of several readings, so zhang chang becomes zhang.
				if (pin_tmp.indexOf(" ")!=-1) pin_tmp=pin_tmp.substring(0,pin_tmp.indexOf(" "));
    			// A character with no lookup result can add an empty token, which getTitleAuthorno
    			// skips.
    			if(pinyinStr.length()>0){
					pinyinStr=pinyinStr+" "+pin_tmp;
				}else{
					pinyinStr=pin_tmp;
				}
    		}
    	}catch(SQLException e){
			e.printStackTrace();
		}
		return pinyinStr;
	}
	/**
	 * Builds the code from the first letter of each non-empty space-separated syllable, cased by
	 * isTitleUp ("1" upper, anything else lower) and capped at length letters, where 0 means 10;
	 * e.g. zhong guo li shi with length 3 and isTitleUp 1 gives ZGL.
	 */
	public String getTitleAuthorno(String pinyinStr,String isTitleUp,int length){
		String authorno="";
    	if(isTitleUp.equals("1")){
    		pinyinStr = pinyinStr.toUpperCase();
    	}else{
    		pinyinStr = pinyinStr.toLowerCase();
    	}
    	if(length==0) length=10;
    	String[] array = pinyinStr.split(" ");
    	for(int i=0;i<array.length;i++){
    		if(array[i].trim().equals("")) continue;
    		authorno=authorno+array[i].trim().substring(0,1);
			if(--length==0) break;
    	}
    	return authorno;
	}
}
