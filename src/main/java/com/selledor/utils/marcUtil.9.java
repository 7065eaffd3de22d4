package com.selledor.utils;

import java.io.IOException;
import java.util.Vector;

/**
 * Builds and adjusts MARC record strings.
 */
public class marcUtil {
	/**
	 * Subfield delimiter 0x1F. A value containing it is treated as having subfields, and its two
	 * idx chars are written before it.
	 */
	public static String sDL_1 = Character.toString ((char) 31);//为分割符
	
	marcHeader mHeader;
	/**
	 * Each input string is a 3-char tag, 2 idx chars, then the value, so each must be at least 5
	 * chars long. The first string must be the "000  " header row; otherwise the literal
	 * "HDerr001" is returned instead of a record.
	 */
	public static String mergMarc( Vector datV ) throws IOException{
		BulkTable myBT= new BulkTable();
		String marcAll="";
		String marcHd="";
		String marcIdx="";
		String marcDat="";
		String tmpS="";
		String tmpF="";
		String tmpName="";
		String tmpIDX="";
		String tmpVAL="";
		int tmpStart=0;
		int len=0;

		for(int i=0; i<datV.size();i++){
			tmpS=(String)datV.get(i);
			RowHash onerow=new RowHash();
			onerow.put("name",tmpS.substring(0,3));
			onerow.put("idx",tmpS.substring(3,5));
			onerow.put("value",tmpS.substring(5));
			myBT.putValueByRow(onerow);
		}
		// 分别获取marc的header和索引、数据值
		marcHd=(String)myBT.getValue(0,"name") + (String)myBT.getValue(0,"idx") +(String)myBT.getValue(0,"value");
		if (marcHd.substring(0,5).equals("000  ")==false){
			return "HDerr001";
		}
		marcHd = normalHeader(marcHd);

		for(int i=1; i<myBT.getRowCounts();i++){
			tmpName=(String)myBT.getValue(i,"name");
			tmpIDX=(String)myBT.getValue(i,"idx");
			tmpVAL=(String)myBT.getValue(i,"value");
			marcIdx=marcIdx + tmpName;
			if ( tmpVAL.indexOf(sDL_1) !=-1){
				// The length counts idx (2) + value bytes + field terminator 0x1E. Without a
				// delimiter the idx is dropped and only the terminator is counted. Example: a
				// 10-byte UTF-8 value with a delimiter gives 13.
				tmpIDX = testMarcIdx(tmpIDX);				
				len = tmpVAL.getBytes("UTF8").length+3;				
			}else {
				len = tmpVAL.getBytes("UTF8").length+1;				
				tmpIDX="";
			}
			tmpS=Integer.toString(len);
			// Each directory entry is tag + 4-digit length + 5-digit start = 12 chars. Padding
			// never truncates, so this holds only for lengths below 10000 and starts below 100000.
			while (tmpS.length()<4){
				tmpS="0" + tmpS;
			}
			marcIdx = marcIdx + tmpS;
			tmpS=Integer.toString(tmpStart);
			while (tmpS.length()<5){
				tmpS="0" + tmpS;
			}
			marcIdx = marcIdx + tmpS;
			tmpStart=tmpStart + len;
			marcDat = marcDat + tmpIDX + tmpVAL +Character.toString ((char) 30);
		}
		//生成header和本条记录字段长度
		len=24+marcIdx.length()+1+marcDat.getBytes("UTF8").length+1;		
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = tmpS + marcHd;
		// The data start is 24+12+1 = 37 in that example. It overwrites positions 12-16, so the
		// header must be at least 17 chars once the length is prefixed.
		len=24+marcIdx.length()+1;
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = marcHd.substring(0,12)+tmpS +marcHd.substring(17);
		marcAll = marcHd + marcIdx + Character.toString ((char) 30) + marcDat + Character.toString ((char) 29);
		return marcAll;
	}

	public static String testMarcIdx(String marcIDX_tmp){
		// An idx holding multi-byte chars (in the default encoding) or longer than 2 bytes becomes
		// two spaces, and a shorter one is right-padded, so the result is always 2 bytes.
		if ((marcIDX_tmp.getBytes().length!=marcIDX_tmp.length())||(marcIDX_tmp.getBytes().length>2)){
			marcIDX_tmp="  ";
		}
		while( marcIDX_tmp.getBytes().length<2){
			marcIDX_tmp=marcIDX_tmp+" ";
		}
		return marcIDX_tmp;
	}

	// 合成marc记录字符串
	public String mergMarc( BulkTable bt ) throws IOException{
		BulkTable myBT= new BulkTable();
		String marcAll="";
		String marcHd="";
		String marcIdx="";
		String marcDat="";
		String tmpS="";
		String tmpF="";
		String tmpName="";
		String tmpIDX="";
		String tmpVAL="";
		int tmpStart=0;
		int len=0;
		// 分别获取marc的header和索引、数据值
		marcHd="000  "+ mHeader.getDat();
		if (marcHd.substring(0,5).equals("000  ")==false){
			return "HDerr001";
		}
		marcHd = normalHeader(marcHd);

		for(int i=0; i<bt.getRowCounts();i++){
			tmpName=(String)bt.getValue(i,"name");
			tmpIDX=(String)bt.getValue(i,"idx");
			tmpVAL=(String)bt.getValue(i,"value");
				marcIdx=marcIdx + tmpName;
				if ( tmpVAL.indexOf(sDL_1) !=-1){
					tmpIDX = testMarcIdx(tmpIDX);				
					len = tmpVAL.getBytes("UTF8").length+3;				
				}else {
					len = tmpVAL.getBytes("UTF8").length+1;				
					tmpIDX="";
				}
				tmpS=Integer.toString(len);
				while (tmpS.length()<4){
					tmpS="0" + tmpS;
				}
				marcIdx = marcIdx + tmpS;
				tmpS=Integer.toString(tmpStart);
				while (tmpS.length()<5){
					tmpS="0" + tmpS;
				}
				marcIdx = marcIdx + tmpS;
			tmpStart=tmpStart + len;
			marcDat = marcDat + tmpIDX + tmpVAL +Character.toString ((char) 30);
		}
		//生成header和本条记录字段长度
		len=24+marcIdx.length()+1+marcDat.getBytes("UTF8").length+1;	
		
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = tmpS + marcHd;
		len=24+marcIdx.length()+1;
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = marcHd.substring(0,12)+tmpS +marcHd.substring(17);
		//加入marc的结束符0x1d
		marcAll = marcHd + marcIdx + Character.toString ((char) 30) + marcDat + Character.toString ((char) 29);
		return marcAll;
	}
	
	// 使该函数支持marc字段生成时自定义字符编码
	public String mergMarc( BulkTable bt,String charset ) throws IOException{
		BulkTable myBT= new BulkTable();
		String marcAll="";
		String marcHd="";
		String marcIdx="";
		String marcDat="";
		String tmpS="";
		String tmpF="";
		String tmpName="";
		String tmpIDX="";
		String tmpVAL="";
		int tmpStart=0;
		int len=0;
		// 分别获取marc的header和索引、数据值
		marcHd="000  "+ mHeader.getDat();
		if (marcHd.substring(0,5).equals("000  ")==false){
			return "HDerr001";
		}
		marcHd = normalHeader(marcHd);

		for(int i=0; i<bt.getRowCounts();i++){
			tmpName=(String)bt.getValue(i,"name");
			tmpIDX=(String)bt.getValue(i,"idx");
			tmpVAL=(String)bt.getValue(i,"value");
				marcIdx=marcIdx + tmpName;
				if ( tmpVAL.indexOf(sDL_1) !=-1){
					tmpIDX = testMarcIdx(tmpIDX);				
					len = tmpVAL.getBytes(charset).length+3;				
				}else {
					len = tmpVAL.getBytes(charset).length+1;				
					tmpIDX="";
				}
				tmpS=Integer.toString(len);
				while (tmpS.length()<4){
					tmpS="0" + tmpS;
				}
				marcIdx = marcIdx + tmpS;
				tmpS=Integer.toString(tmpStart);
				while (tmpS.length()<5){
					tmpS="0" + tmpS;
				}
				marcIdx = marcIdx + tmpS;
			tmpStart=tmpStart + len;
			marcDat = marcDat + tmpIDX + tmpVAL +Character.toString ((char) 30);
		}
		//生成header和本条记录字段长度
		len=24+marcIdx.length()+1+marcDat.getBytes(charset).length+1;	
		
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = tmpS + marcHd;
		len=24+marcIdx.length()+1;
		tmpS=Integer.toString(len);
		while (tmpS.length()<5){
			tmpS="0" + tmpS;
		}
		marcHd = marcHd.substring(0,12)+tmpS +marcHd.substring(17);
		//加入marc的结束符0x1d
		marcAll = marcHd + marcIdx + Character.toString ((char) 30) + marcDat + Character.toString ((char) 29);
		return marcAll;
	}
	
	
	/**
	 * Fills 200 $f from the first two 700/701/711 fields and 200 $g from the first two 702/712
	 * fields, changing datV itself. Returns datV untouched when 200 already has both $f and $g.
	 */
	public static Vector autoAUTHOR( Vector datV ) {
		int tmpStart=0;
		int len=0;
		int idx200=0;
		int sum700=0;
		int sum702=0;
		String tmpS="";
		String F200f="";
		boolean exist200f=false;
		String F200g="";
		boolean exist200g=false;
		String F200_orign="";
		String tmp700_1a="";
		String tmp700_1b="";
		String tmp700_1c="";
		String tmp700_1e="";
		String tmp700_14="";
		String tmp700_2a="";
		String tmp700_2b="";
		String tmp700_2c="";
		String tmp700_2e="";
		String tmp700_24="";
		String tmp702_1a="";
		String tmp702_1b="";
		String tmp702_1c="";
		String tmp702_1e="";
		String tmp702_14="";
		String tmp702_2a="";
		String tmp702_2b="";
		String tmp702_2c="";
		String tmp702_2e="";
		String tmp702_24="";
		//处理子字段号，f代表并列责任者，g代表责任者附加说明, 4代表责任方式
		//1 先判断200是否存在f、g，如有，置标志
		//2  分别搜索700、702etc字段+4
		for(int i=0; i<datV.size();i++){
			tmpS=(String)datV.get(i);
			if (tmpS.substring(0,3).equals("200")){
				F200_orign=tmpS;
				if( tmpS.substring(5).indexOf(sDL_1+"f")!=-1){
					exist200f=true;
				}
				if( tmpS.substring(5).indexOf(sDL_1+"g")!=-1){
					exist200g=true;
				}
				if( exist200f && exist200g) return datV;
				idx200 = i;
			}
			// The flags are set only once 200 is read, so 7xx fields placed before 200 are
			// collected even if 200 has $f.
			if ( exist200f == false && (tmpS.substring(0,3).equals("700") || tmpS.substring(0,3).equals("701") || tmpS.substring(0,3).equals("711") )){
				//分别获取第一个和第二个责任者的子字段
				sum700=sum700 +1;
				if (sum700 == 1){
					tmp700_1a=getDAT( tmpS.substring(5),"a" );
					tmp700_1b=getDAT( tmpS.substring(5),"b" );
					tmp700_1c=getDAT( tmpS.substring(5),"c" );
					tmp700_1e=getDAT( tmpS.substring(5),"e" );
					tmp700_14=getDAT( tmpS.substring(5),"4" );
				}
				if (sum700 == 2){
					tmp700_2a=getDAT( tmpS.substring(5),"a" );
					tmp700_2b=getDAT( tmpS.substring(5),"b" );
					tmp700_2c=getDAT( tmpS.substring(5),"c" );
					tmp700_2e=getDAT( tmpS.substring(5),"e" );
					tmp700_24=getDAT( tmpS.substring(5),"4" );
				}
			}
			if ( exist200g == false && (tmpS.substring(0,3).equals("702") || tmpS.substring(0,3).equals("712") )){
				//分别获取第一个和第二个责任者的子字段
				sum702=sum702 +1;
				if (sum702 == 1){
					tmp702_1a=getDAT( tmpS.substring(5),"a" );
					tmp702_1b=getDAT( tmpS.substring(5),"b" );
					tmp702_1c=getDAT( tmpS.substring(5),"c" );
					tmp702_1e=getDAT( tmpS.substring(5),"e" );
					tmp702_14=getDAT( tmpS.substring(5),"4" );
				}
				if (sum702 == 2){
					tmp702_2a=getDAT( tmpS.substring(5),"a" );
					tmp702_2b=getDAT( tmpS.substring(5),"b" );
					tmp702_2c=getDAT( tmpS.substring(5),"c" );
					tmp702_2e=getDAT( tmpS.substring(5),"e" );
					tmp702_24=getDAT( tmpS.substring(5),"4" );
				}
			}
		}
		//Begin 200f
		if(( sum700 >= 1) && tmp700_1a.equals("")==false){
			F200f=F200f+tmp700_1a;
			if( tmp700_1e.equals("")==false) F200f="("+ tmp700_1e+")" + F200f;
			if( !tmp700_1b.equals("") || !tmp700_1c.equals("")) F200f=F200f+"(";
			if( !tmp700_1c.equals("")) F200f= F200f+ tmp700_1c;
			if( !tmp700_1b.equals("") && !tmp700_1c.equals("")) F200f= F200f+ ",";
			if( !tmp700_1b.equals("")) F200f= F200f+ tmp700_1b;
			if( !tmp700_1b.equals("") || !tmp700_1c.equals("")) F200f=F200f+")";
			if( sum700 > 2 ) F200f=F200f+"等";
		}
		// The second name is added only when there are exactly two; with more, only the first name
		// plus "等" appears.
		if (sum700 == 2 && tmp700_2a.equals("")==false){
			F200f=F200f+",";
			if( tmp700_2e.equals("")==false) F200f= F200f+ "("+ tmp700_2e+")";
			F200f=F200f+tmp700_2a;
			if( !tmp700_2b.equals("") || !tmp700_2c.equals("")) F200f=F200f+"(";
			if( !tmp700_2c.equals("")) F200f= F200f+ tmp700_2c;
			if( !tmp700_2b.equals("") && !tmp700_2c.equals("")) F200f= F200f+ ",";
			if( !tmp700_2b.equals("")) F200f= F200f+ tmp700_2b;
			if( !tmp700_2b.equals("") || !tmp700_2c.equals("")) F200f=F200f+")";				
		}
		// Only the first author's $4 is appended, after all names.
		if(tmp700_14.equals("")==false) F200f= F200f+ tmp700_14;
		//End 200f		
		//Begin 200g
		if(( sum702 > 1) && tmp702_1a.equals("")==false){
			F200g=F200g+tmp702_1a;
			if( tmp702_1e.equals("")==false) F200g="("+ tmp702_1e+")" + F200g;
			if( !tmp702_1b.equals("") || !tmp702_1c.equals("")) F200g=F200g+"(";
			if( !tmp702_1c.equals("")) F200g= F200g+ tmp702_1c;
			if( !tmp702_1b.equals("") && !tmp702_1c.equals("")) F200g= F200g+ ",";
			if( !tmp702_1b.equals("")) F200g= F200g+ tmp702_1b;
			if( !tmp702_1b.equals("") || !tmp702_1c.equals("")) F200g=F200g+")";
			if( sum700 > 2 ) F200g=F200g+"等";
		}
		if (sum702 == 2 && tmp702_2a.equals("")==false){
			F200g=F200g+",";
			if( tmp702_2e.equals("")==false) F200g= F200g+ "("+ tmp702_2e+")";
			F200g=F200g+tmp702_2a;
			if( !tmp702_2b.equals("") || !tmp702_2c.equals("")) F200g=F200g+"(";
			if( !tmp702_2c.equals("")) F200g= F200g+ tmp702_2c;
			if( !tmp702_2b.equals("") && !tmp702_2c.equals("")) F200g= F200g+ ",";
			if( !tmp702_2b.equals("")) F200g= F200g+ tmp702_2b;
			if( !tmp702_2b.equals("") || !tmp702_2c.equals("")) F200g=F200g+")";				
		}
		if(tmp702_14.equals("")==false) F200g= F200g+ tmp702_14;
		//End 200g
		if( F200f.equals("")==false) F200_orign=F200_orign+sDL_1+"f"+F200f;
		if( F200g.equals("")==false) F200_orign=F200_orign+sDL_1+"g"+F200g;
		if(idx200!=0)  datV.set(idx200,F200_orign);
		return datV;
	}
	
}
