/*
 * Builds an author number for a cataloguing record from the main author's name. retName gets the
 * name and a group-author flag from AuthorNo, keeps only its CJK characters and reads the user's
 * rule string from work_para. It then picks a rule index by name length, compound-surname match
 * and group flag. getAuthorNO selects the rule entry, and retunNo assembles digits from each
 * chosen character's sjhm code. Short results may be right-padded with zeros.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FoursquareAuthorNo {
	public String retName(marcUtil marcu, Connection connc,UserSession us) {
		String name = "";// 主要责任者
		String trimName="";
		String retAuthorNo = "";// 著者号部份
		String isGroupAuthor = "0";// 团体著者
		try {
			String tem_Str = "";
			AuthorNo authorno = new AuthorNo();
			tem_Str = authorno.retName(marcu, connc,us, 2);
			// AuthorNo.retName returns "name-flag"; the part after the first hyphen becomes the
			// group flag, and only "0" takes the personal-name branch below.
			name = tem_Str.split("-")[0];
			isGroupAuthor = tem_Str.split("-")[1];			
		    Matcher m = Pattern.compile("[\u4e00-\u9fa5]").matcher(name);			
			while(m.find()){
				trimName+=m.group();
			}
			String ruleTxt =DbUtil.sqlSELECT(connc,"select rulecallno from work_para where userid='"+String.valueOf(us.getLoginID()).replace("'", "''")+"'");
			// With no rule configured for this user the method returns "-1" at once, skipping the
			// zero padding.
			if(ruleTxt==null||ruleTxt.equals("")){
				return "-1";
			}			
			if(m!=null||!m.equals("")){
				if (trimName.length() == 1) {
					String ruAry[] = ruleTxt.split(";");
					String rutmp0[] = ruAry[0].split("-");
					// If the first rule entry's field 0 is "0", a one-character name uses rule 0.
					// Otherwise its number is that character's qh value from sjhm as is, with "-1"
					// turned into empty.
					if(rutmp0[0].equals("0")){
						retAuthorNo=getAuthorNO(0, trimName, ruleTxt, connc);
					}else{
						retAuthorNo=DbUtil.sqlSELECT(connc, "select qh from sjhm where hz='"+ trimName.trim()+"'");
						if (retAuthorNo.equals("") || retAuthorNo.equals("-1")) {
							retAuthorNo = "";
						}
					}				
				} else {
					if (isGroupAuthor.equals("0")) {
						String ret = "";
						// Names over two characters are checked for a two-character surname listed
						// in dobsurname with nametype 1. A match sends lengths 3, 4 and longer to
						// rule indexes 3, 4 and 5; otherwise lengths 2, 3 and longer use 1, 2 and
						// 5.
						if (trimName.length() > 2) {
							String dobfamilyName = trimName.substring(0, 2);
							ret = DbUtil
									.sqlSELECT(
											connc,
											"select familyname from dobsurname where familyname='"+dobfamilyName+"' and nametype=1");
						}
						int namelen = trimName.length();
						if (!ret.equals("") && !ret.equals("-1")) {
							if (namelen == 3) {
								retAuthorNo = getAuthorNO(3, trimName, ruleTxt, connc);
							} else if (namelen == 4) {
								retAuthorNo = getAuthorNO(4, trimName, ruleTxt, connc);
							} else if (namelen > 4) {
								retAuthorNo = getAuthorNO(5, trimName, ruleTxt, connc);
							}
						} else {
							if (namelen == 2) {
								retAuthorNo = getAuthorNO(1, trimName, ruleTxt, connc);
							} else if (namelen == 3) {
								retAuthorNo = getAuthorNO(2, trimName, ruleTxt, connc);
							} else if (namelen > 3) {
								retAuthorNo = getAuthorNO(5, trimName, ruleTxt, connc);
							}
						}
					} else {
						// Group authors use rule index 1 for two characters, 2 for three and 5 for
						// four or more.
						int namelen = trimName.length();
						if (namelen < 4) {
							if (namelen == 1) {
								retAuthorNo = getAuthorNO(0, trimName, ruleTxt, connc);
							} else if (namelen == 2) {
								retAuthorNo = getAuthorNO(1, trimName, ruleTxt, connc);
							} else if (namelen == 3) {
								retAuthorNo = getAuthorNO(2, trimName, ruleTxt, connc);
							}
						} else {
							retAuthorNo = getAuthorNO(5, trimName, ruleTxt, connc);
						}
					}
				}
			}			
		} catch (Exception e) {
			// Any exception is ignored, leaving retAuthorNo as built so far, which is empty if the
			// failure came before it was assigned.
			;
		}		
		// When the user's isneedzero setting is on, results shorter than four characters are
		// right-padded with 0. For example, "12" becomes "1200" and an empty result becomes
		// "0000".
		if(retAuthorNo.length()<4){
			if(isneedzero(connc,us.getLoginID())){
				while(retAuthorNo.length()<4){
					retAuthorNo+="0";
				}
				return retAuthorNo;
			}else{
				return retAuthorNo;
			}			
		}else{
			return retAuthorNo;
		}
	}

	// 获得相关规则的著者号
	public String getAuthorNO(int flag, String name, String ruleTxt,
			Connection connc) {
		// In mode "0" (field 0 of the first entry), flag indexes the entries directly, so flags 0
		// to 5 need six entries. In any other mode flags 1 to 5 map to entries 0 to 4 (flag 3 to
		// ruAry[2]), and any other flag maps to ruAry[4]. Field 2 of the chosen entry lists name
		// positions and field 3 the digit picks.
		String retNo = "";
		String ruAry[] = ruleTxt.split(";");
		char[] c;
		String[] ru1;
		String rutmp0[] = ruAry[0].split("-");
		if(rutmp0[0].equals("0")){
			ru1 = ruAry[flag].split("-");
			c = ru1[2].toCharArray();
		}else{			
			if(flag==1){
				ru1 = ruAry[0].split("-");
				c = ru1[2].toCharArray();
			}else if(flag==2){
				ru1 = ruAry[1].split("-");
				c = ru1[2].toCharArray();
			}else if(flag==3){
				ru1 = ruAry[2].split("-");
				c = ru1[2].toCharArray();
			}else if(flag==4){
				ru1 = ruAry[3].split("-");
				c = ru1[2].toCharArray();
			}else if(flag==5){
				ru1 = ruAry[4].split("-");
				c = ru1[2].toCharArray();
			}else{
				ru1 = ruAry[4].split("-");
				c = ru1[2].toCharArray();
			}			
		}	
		retNo = retunNo(c, ru1[3], name, connc);
		return retNo;
	}
	/**补0**/
	public boolean isneedzero(Connection con,String loginid){
		// True only when the stored value is exactly "1"; a missing row or any exception yields
		// false.
		boolean isneedzero=false;
		try{
			String isneedzeroSql="select isneedzero from work_para where USERID='"+String.valueOf(loginid).replace("'", "''")+"'";
			String isneedzeroStr=DbUtil.sqlSELECT(con, isneedzeroSql);
			if(isneedzeroStr!=null&&isneedzeroStr.equals("1")){
				isneedzero=true;
			}
		}catch (Exception e) {
			isneedzero=false;
		}
		return isneedzero;
	}
	/**
	 * 按规则及姓名获取号码
	 */
	public String retunNo(char[] c, String ru, String name,
			Connection connc) {
		// Each digit in c is a 1-based position in name, and the matching colon-separated group of
		// ru lists 1-based digits to take from that character's qh. For example, c = {'1','2'}
		// with ru = "12:1" and qh values "1234" and "5678" gives "125".
		String getno[] = ru.split(":");
		String retno = "";
		try {
			for (int i = 0; i < c.length; i++) {
				int seq=Integer.parseInt(String.valueOf(c[i]));
				String singlName = name.substring(seq - 1, seq);
				String singlNo = DbUtil.sqlSELECT(connc,
						"select qh from sjhm where hz='" + singlName + "'");
					char gc[] = getno[i].toCharArray();
					char[] sno = singlNo.toCharArray();
					for (int j = 0; j < gc.length; j++) {
						// A digit pick past the end of the qh value, or a non-digit pick, discards
						// the whole number and returns empty.
						try {
							retno += sno[Integer.parseInt(String
									.valueOf(gc[j])) - 1];
						} catch (Exception e) {
							return "";
						}
					}
			}
		} catch (Exception e) {
			// Other failures, such as a name shorter than a requested position, are printed and
			// leave the digits collected so far.
			e.printStackTrace();
		}
		return retno;
	}

	public static void main(String[] args) {
	}

}
