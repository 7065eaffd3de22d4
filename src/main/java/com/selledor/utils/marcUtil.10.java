package com.selledor.utils;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class marcUtil{
	/**
	 * Character 31 is the subfield delimiter. Each field string is a three-character tag, two
	 * indicators, then subfields from index 5.
	 */
	public static String sDL_1 = Character.toString((char)31); 
    String sContent = "";  //合并后的MARC内容
    BulkTable fldBT = new BulkTable();  //保存字段信息
    BulkTable uniBT = new BulkTable();  //保存主要字段信息


    /**************************************************************
     *
     * 记录的自动转台
     *
     *************************************************************/

    /***********************************************************************
     *
     * 根据010$a中的出版社编码，从pubBT中查找出版地点和出版社名称，建立210字段
     *
     ***********************************************************************/
    public static Vector autoPUB(BulkTable pubBT, Vector datV)
    {
       // An index of 0 stands for "field not seen", so an 010 or 210 at position 0 of datV is
       // treated as absent.
       int idx010=0,idx210=0, tmpI = 0;
       String tmpS = "", F010_orign = "", F210_orign = "",
              pubCODE="", pubNAME="", pubCITY="";
       boolean foundpub = false, exist010a = false, exist210c = false;

       // substring(0,3) and substring(5) need every entry to be at least five characters long.
       for(int i=0; i<datV.size(); i++) {
           tmpS = (String)datV.get(i);
           if(tmpS.substring(0,3).equals("010")) {
             if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist010a = true;

             if(exist010a) {
               idx010 = i;
               F010_orign = tmpS;
             } else return datV;
           }
           // A 210 that already has $a or $c makes the whole record come back unchanged; only a
           // 210 with neither is filled.
           if(tmpS.substring(0,3).equals("210")) {
             if(tmpS.substring(5).indexOf(sDL_1+"c") != -1
                || tmpS.substring(5).indexOf(sDL_1+"a") != -1)
                 exist210c = true;
             else exist210c = false;

             if(exist210c) return datV;
             else {
                idx210 = i;
                F210_orign = tmpS;
             }
           }//end if F210
       } //end for datV

       //从010中抽取出出版社编码
       if(idx010 != 0) {
            // The publisher code is the text up to the second hyphen of 010$a. For example,
            // "7-5322-1234-5" gives "7-" plus "5322", so pubCODE is "7-5322".
            F010_orign = getDAT(F010_orign, "a");
            tmpI = F010_orign.indexOf("-");
            if(tmpI != -1) {
                tmpS = F010_orign.substring(0, tmpI+1);
                F010_orign = F010_orign.substring(tmpI+1);
            }
            tmpI = F010_orign.indexOf("-");
            if(tmpI != -1) {
                tmpS += F010_orign.substring(0,tmpI);
            }
            pubCODE = tmpS;
       }

       if(pubCODE.equals("")) return datV; //检查010$a是否为空

       //出版地点、出版社名称连接编码表
       for(int i=0; i<pubBT.getRowCounts(); i++) {
           tmpS = (String)pubBT.getValue(i, "pubcode");
           if(tmpS.equals(pubCODE)) {
               pubNAME = (String)pubBT.getValue(i,"name");
               pubCITY = (String)pubBT.getValue(i,"city");
               foundpub = true;
               break;
           }
       }//end for i

       if(!foundpub) return datV;//未从编码表中检索到相应的出版社

       //如果210字段存在则把210上加载出版地点和出版社名称信息
       if(idx210 != 0) {
           // The first five characters are the tag and two indicators. The new $a city and $c name
           // go in front of the existing subfields.
           tmpS = F210_orign.substring(0,5) + sDL_1
                + "a" + pubCITY + sDL_1
                + "c" + pubNAME + F210_orign.substring(5);
           datV.set(idx210, tmpS);
           return datV;
       }
       //如果210字段不存在则创建新的210字段，并排序
       tmpS = "210  " + sDL_1 + "a" + pubCITY + sDL_1 + "c" + pubNAME;
       datV.add(tmpS);
       // The new 210 is appended at the end, so the result of Common.sortVector is returned rather
       // than datV.
       return Common.sortVector(datV);
   }

   /***********************************************************************
    *
    * 461建立功能   linkage to 225字段$a内容建立
    *
    ***********************************************************************/
   public static Vector autoLINK461(Vector datV)
   {
      int idx225=0,idx461=0, tmpI = 0;
      String tmpS = "", F225_orign = "", F461_orign = "";
      boolean foundpub = false, exist225a = false, exist4611 = false;

      for(int i=0; i<datV.size(); i++) {
          tmpS = (String)datV.get(i);

          if(tmpS.substring(0,3).equals("225")) {
            if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist225a = true;

            if(exist225a) {
              idx225 = i;
              F225_orign = tmpS;
            } else return datV; //如果225$a不存在则返回
          }
          if(tmpS.substring(0,3).equals("461")) {
              if(tmpS.substring(5).indexOf(sDL_1+"1") != -1) exist4611 = true;
              else exist4611 = false;

              // An existing 461$1 means the link is already built, so nothing is changed.
              if(exist4611) return datV;//如果461$1已存在，则返回。
              idx461 = i;
              F461_orign = tmpS;
          }
      } //end for

      if(idx225 == 0) return datV; //没有225字段则返回，不作461建立

      //提取225字段内容作为461字段内容
      F225_orign = getDAT(F225_orign, "a");

      if(idx461 != 0) {
          // $1 starts an embedded field: tag 200 with indicators "1 ", whose $a carries the 225$a
          // text.
          tmpS = F461_orign.substring(0,5) + sDL_1 + "12001 "
               + sDL_1 + "a" + F225_orign + F461_orign.substring(5);
          datV.set(idx461, tmpS);
          return datV;
      } //end if idx461
      //创建新461字段，并排序
      tmpS = "461  " + sDL_1 + "12001 " + sDL_1 + "a" + F225_orign;
      datV.add(tmpS);
      return Common.sortVector(datV);
  }

    /***********************************************************************
     *
     * 收集200及7xx字段中需要转换拼音的$a内容
     *
     ***********************************************************************/
    public static Hashtable prePINYIN(Hashtable pinyinHT, Vector datV)
    {
       Hashtable retHT = new Hashtable();
       String tmpS = "", F200_orign = "", F7xx_orign = "";
       boolean exist200a = false, exist7xxa = false,
               nexist2009 = false, nexist200A = false, nexist7xx9 = false;
       
       for(int i=0; i<datV.size(); i++) {
           tmpS = (String)datV.get(i);
           if(tmpS.substring(0,3).equals("200")) {
               F200_orign = tmpS;

               //判断是否存在200$a
               if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist200a = true;
               else exist200a = false;

               //判断是否存在200$9 2009
               if(tmpS.substring(5).indexOf(sDL_1+"9") != -1) nexist2009 = false;
               else nexist2009 = true;

               //判断是否存在200$A 200A
               if(tmpS.substring(5).indexOf(sDL_1+"A") != -1) nexist200A = false;
               else nexist200A = true;

               // Fields with $9 or $A are not collected.
               if(exist200a && nexist2009 && nexist200A) {
                   tmpS = getDAT(tmpS, "a");
                   // retHT is passed back into preTranslate each time, so terms from every
                   // qualifying field build up in one table.
                   retHT = Common.preTranslate(pinyinHT, retHT, tmpS);
               }
           } //end if 200

           //7xx fields
           if(tmpS.substring(0,1).equals("7")) {
               F7xx_orign = tmpS;

               //判断是否存在7xx$a
               if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist7xxa = true;
               else exist7xxa = false;

               //判断是否存在7xx$9
               if(tmpS.substring(5).indexOf(sDL_1+"9") != -1) nexist7xx9 = false;
               else nexist7xx9 = true;

               //判断是否存在7xx$A
               if(tmpS.substring(5).indexOf(sDL_1+"A") != -1) nexist200A = false;
               else nexist200A = true;

               if(exist7xxa && nexist7xx9 && nexist200A) {
                   tmpS = getDAT(tmpS, "a");
                   retHT = Common.preTranslate(pinyinHT, retHT, tmpS);
               }
           } //end if 7xx
       } //end for

       return retHT;
    }


    /***********************************************************************
     *
     * 为200及7xx字段的$a内容加上拼音$9子字段
     *
     ***********************************************************************/
    @SuppressWarnings("unchecked")
	public static Vector autoPINYIN(Hashtable bHT, Vector datV, Vector pinyinV)
    {
       int idx225=0, idx461=0, tmpI = 0;
       String tmpS = "", F200_orign = "", F7xx_orign = "";
       boolean exist200a = false, exist7xxa = false, nexist2009 = false, nexist7xx9 = false;

       for(int i=0; i<datV.size(); i++) {
           tmpS = (String)datV.get(i);

           if(tmpS.substring(0,3).equals("200")) {
               F200_orign = tmpS;
               //判断是否存在200$a
               if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist200a = true;
               else exist200a = false;

               //判断是否存在200$9 2009
               if(tmpS.substring(5).indexOf(sDL_1+"9") != -1) nexist2009 = false;
               else nexist2009 = true;

               // Fields that already have $9 are skipped, so running this again does not add a
               // second $9.
               if(exist200a && nexist2009) {
                   tmpS = getDAT(tmpS, "a");
                   tmpS = Common.Translate(bHT, tmpS, pinyinV);
                   // The $9 goes at the end of the field, after all existing subfields.
                   F200_orign += sDL_1 + "9" + tmpS;
                   datV.set(i, F200_orign);
               }
           } //end if 200

           //7xx fields
           if(tmpS.substring(0,1).equals("7")) {
               F7xx_orign = tmpS;
               //判断是否存在7xx$a
               if(tmpS.substring(5).indexOf(sDL_1+"a") != -1) exist7xxa = true;
               else exist7xxa = false;

               //判断是否存在7xx$9
               if(tmpS.substring(5).indexOf(sDL_1+"9") != -1) nexist7xx9 = false;
               else nexist7xx9 = true;

               if(exist7xxa && nexist7xx9) {
                   tmpS = getDAT(tmpS, "a");
                   tmpS = Common.Translate(bHT, tmpS, pinyinV);
                   F7xx_orign += sDL_1 + "9" + tmpS;
                   datV.set(i, F7xx_orign);
               }
           } //end if 7xx
       } //end for

       return datV;
   }

  /*******************************************************
   *
   * 获得馆藏信息
   *
   *******************************************************/
  public static String getHLDXML(Connection con, String bookrecno) throws SQLException {

    // A null, blank or literal "null" record number returns "" without a query.
    if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null")) return "";

    String sql = " select * from holding where bookrecno = " + sqlLiteral(bookrecno);
    String xmlRet = DbUtil.xmlQuery(con, sql);

    // Drops the first 23 characters of the query result. A result shorter than 23 characters
    // throws StringIndexOutOfBoundsException, as in the other holding, order and check lookups
    // that cut without a length check.
    return xmlRet.substring(23);

  }

  /*******************************************************
   *
   * 获得采访信息
   *
   *******************************************************/
  public static String getACQXML(Connection con, String bookrecno, String batchno) throws SQLException {

    if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null")) return "";

    // String.valueOf turns a null batchno into the text "null". Single quotes are doubled before
    // the value is placed in the literal.
    String sql = " select * from  book_order where batchno = '" + String.valueOf(batchno).replace("'", "''") + "' and bookrecno = " + sqlLiteral(bookrecno)+ " and ordertype =1";
    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }
  
  /*******************************************************
  *
  *  查询图书的有效采访信息
  * 
  *******************************************************/
 public static String getACQBatchXML(Connection con, String bookrecno, String UserLib) throws SQLException {

   if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null")) return "";

   String sql = "";
   // Library code "999" sees every matching batch. Any other code sees batches of its own library
   // and of "999".
   if(UserLib.equals("999")){
	  sql = " select a.* from book_order a, p_batch b  where " +
	   		" a.batchno = b.batchno and b.type=1 and b.sign=1 and a.bookrecno = " + sqlLiteral(bookrecno) + " and a.ordertype =1";
   }else{
	   sql = " select a.* from book_order a, p_batch b  where " +
	   		" a.batchno = b.batchno and b.type=1 and b.sign=1 and a.bookrecno = " + sqlLiteral(bookrecno) + " and (b.libcode='999' or b.libcode='"+UserLib.replace("'", "''")+"')"
	   		+ " and a.ordertype =1";
 }

   String xmlRet = DbUtil.xmlQuery(con, sql);

   return xmlRet.substring(23);
 }
  
  /*******************************************************
   *
   * 查询采选历史信息
   *
   *******************************************************/
  public static String getOrderHistory(Connection con, String bookrecno)
  {
    if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null"))
      return "";

    try
    {
      // to_char leaves a trailing space after the date in ORDERTIME.
      String sql = "select RECNO,ORDERTYPE,BOOKRECNO,LIBCODE,VENDORNO,ORDERNO,BATCHNO,CURRENCY,CURPRICE,PRICE,COPIES,LIBLOCAL,VOLINFO,MEMOINFO,BUDGETNO,BOOKSOURCE,MEDIATYPE,BINDINFO,ORDERMAN,to_char(ORDERTIME,'yyyy-mm-dd ') as ORDERTIME," +
    				"ACQCY,ACQPRICE,REGCOPIES from book_order where bookrecno =" + sqlLiteral(bookrecno)+" and ordertype =1";
      String xmlRet = DbUtil.xmlQuery(con, sql);
      // Only results longer than 23 characters are cut; shorter ones are returned whole.
      if (xmlRet.length() > 23)
        xmlRet = xmlRet.substring(23);
      return xmlRet;
    }
    catch (SQLException e)
    {
      System.out.println(e.toString());
      return "";
    }
  }

  public static String getOrderHistoryAll(Connection con, String bookrecno)
  {
    if (bookrecno == null || bookrecno.trim().equals("") || bookrecno.equals("null"))
      return "";

    try
    {
      String sql = "select * from book_order where bookrecno =" + sqlLiteral(bookrecno);
      String xmlRet = DbUtil.xmlQuery(con, sql);
      if (xmlRet.length() > 23)
        xmlRet = xmlRet.substring(23);
      return xmlRet;
    }
    catch (SQLException e)
    {
      System.out.println(e.toString());
      return "";
    }
  }

  public static String getCHKXML_bookrecno(Connection con, String bookrecno) throws SQLException {

    String sql = " select * from  book_check where bookrecno = " + sqlLiteral(bookrecno);

    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }

  public static String getCHKXML(Connection con, String bookrecno, String batchno) throws SQLException {

    String sql = " select * from  book_check where batchno = '" + String.valueOf(batchno).replace("'", "''") + "' and bookrecno = " + sqlLiteral(bookrecno);

    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }

    public static String getCHKXML(Connection con, String recno) throws SQLException {

    String sql = " select a.*,rowid from book_check a where recno = " + sqlLiteral(recno);

    String xmlRet = DbUtil.xmlQuery(con, sql);

    return xmlRet.substring(23);

  }

  /*****************************************************
   *
   * 替换所有marc字段
   *
   ******************************************************/
  public String replaceMarc(Connection con, String bkrecno,
                          String content) throws Exception,java.sql.SQLException {

    // Empty content skips the replacement and saves the record as it stands.
    if (content.equals("")) {
      setBookRecno(bkrecno);
      return updBib(con);
    }

    String cNo = (String) uniBT.getValue(0, "controlno");
    // Without a controlno nothing is saved, and bkrecno is returned as given.
    if(cNo.equals("")) return bkrecno; //如果没有controlno，则不保存

    String tmpS = "";
    BulkTable tmpBT = new BulkTable();

    // A five-character controlno keeps only its first three characters as the tag to replace.
    if(cNo.length() == 5) {
      tmpS = cNo.substring(4,5);
      cNo = cNo.substring(0,3);
    }

    // Every row with that tag gets the new content and keeps its idx; other rows are copied.
    // getRow is passed i + 1 where getValue is passed i for the same row.
    for (int i = 0; i < fldBT.getRowCounts(); i++) {
        if (((String) fldBT.getValue(i, "name")).equals(cNo)) {
            RowHash rh = new RowHash();
            rh.put("name", cNo);
            rh.put("idx", (String) fldBT.getValue(i, "idx"));
            rh.put("value", content);
            tmpBT.putValueByRow(rh);
        } else tmpBT.putValueByRow(fldBT.getRow(i + 1));

    }

    fldBT = tmpBT;
    sContent = mergMarc(fldBT);
    setBookRecno(bkrecno);
    return updBib(con);
  }

  /*****************************************************
   *
   * 删除某一字段
   *
   ******************************************************/
  public void delField(String fldname) {

    // Only three-character tags are accepted; every row with that tag is removed.
    if (fldname.equals("") || fldname.length() != 3) return;//如果字段名称为空，则返回

    String tmpS = "";
    BulkTable tmpBT = new BulkTable();

    for (int i = 0; i < fldBT.getRowCounts(); i++) {
      if (!((String) fldBT.getValue(i, "name")).equals(fldname)) {
        tmpBT.putValueByRow(fldBT.getRow(i + 1));
      }
    }

    // fldBT is replaced before merging. If mergMarc throws, the field is gone from fldBT but
    // sContent keeps the old text.
    try {
    fldBT = tmpBT;
    sContent = mergMarc(fldBT);
    } catch(Exception ioe) {
      System.out.println(ioe.toString());
    }

    return;
  }


  /**********************************************************
   *
   *  规格化记录头标题信息
   *
   **********************************************************/
  private static String normalHeader(String inStr) {

    final int HEAD_LEN = 24; //记录头标题长度
    String std_head = "nam0 2200217   45  ";

    // The result is always 19 characters: the input after its first 10, cut or filled from
    // std_head. For example, a 25-character input leaves 15, and std_head characters 15 to 18 fill
    // the rest.
    if (inStr.length()<11) return std_head;//如果没有11个字节长度，则返回标准头标

    String marcHd = inStr.substring(10);

    if(marcHd.length() > 19) { //如果超过标准长度，则截取标准长度
        marcHd = marcHd.substring(0,19);
    } else if(marcHd.length() < 19) {
        marcHd += std_head.substring(marcHd.length());
    }

    return marcHd;
  }


    /**
     * 获取期刊校核信息
     */
    public static String  getSeriesCheckInfo(Connection con, String bookrecno){
    		
    	try
    	{
    		// Oracle assigns rownum before ORDER BY, so its values need not follow regyear order.
    		String sql = "select rownum,orderno,regyear,orderrecno,year,vol,serno,nosum,liblocal,copies " +
    				",mergesign,checkman,intenddate,checkdate from  ser_check where bookrecno="+sqlLiteral(bookrecno)
    				+" order by regyear";
    		
    		
    		String xmlRet = DbUtil.xmlQuery(con, sql);
    		if (xmlRet.length() > 23)
    			xmlRet = xmlRet.substring(23);
    		return xmlRet;
    	}
    	catch (SQLException e)
    	{
    		System.out.println(e.toString());
    		return "";
    	} 
    }
  /**
   * 根据areano从p_ctrlno中取得当前控制号，并把curctrlno加1保存；
   * 当前控制号已达到ENDCTRLNO时返回"9"
   */
  public static String getNewCtrlNo(Connection con,String areano){
      try{
          String areanoSql = String.valueOf(areano).replace("'", "''");
          String sql = "select CURCTRLNO from p_ctrlno where areano='"+areanoSql+"'";
          String curCtrlno = DbUtil.sqlSELECT(con, sql);
          sql = "select ENDCTRLNO from p_ctrlno where areano='"+areanoSql+"'";
          String endCtrlno = DbUtil.sqlSELECT(con, sql);
          curCtrlno = curCtrlno.trim();
          endCtrlno = endCtrlno.trim();
          // "-1" from the lookup is handled as no current number.
          if(curCtrlno == null||curCtrlno.trim().equals("-1")) curCtrlno="";
          int curCtrlnoIndex = returnCtrlnoSuitableIndex(curCtrlno);
          int endCtrlnoIndex = returnCtrlnoSuitableIndex(endCtrlno);
          // A number made only of letters and zeros, such as "A00", gets an index equal to its
          // length. It is handled like an empty one, so "" is returned with no update.
          if(curCtrlnoIndex>=curCtrlno.toCharArray().length){
        	  curCtrlnoIndex = -1;
        	  curCtrlno="";
          }
          String retString = "";
          long tempVal = 1;
          String tempValStr = "";
          if(curCtrlnoIndex==-1){
	          //如果当前图书编号为空
	          return curCtrlno.trim(); 
          }else{
              // Only the digits after the prefix are counted. For example, "A0099" gives index 3
              // and value 99. The next value, 100, replaces the last three characters, so "A0100"
              // is stored while "A0099" is returned. A non-digit after the prefix makes parseLong
              // throw NumberFormatException, which is not caught here.
              tempVal = Long.parseLong(curCtrlno.substring(curCtrlnoIndex));
              // At or past the end number no update is made, and "9" is returned instead of a
              // control number.
              if(tempVal>=Long.parseLong(endCtrlno.trim().substring(endCtrlnoIndex))){
            	  return "9";
              }else{
                  tempVal=tempVal+1;
                  tempValStr = String.valueOf(tempVal);
                  retString = DbUtil.sqlDML(con, "update p_ctrlno set curctrlno = '"+(curCtrlno.trim().substring(0,curCtrlno.trim().length()-tempValStr.length()))+tempValStr+"' where areano = '"+areanoSql+"'");
              }
	          // "-1" from sqlDML is only logged; the number is still returned.
	          if(retString.matches("-1")) System.out.println("Save curctrlno=curctrlno+1 error!");
          	// The value handed out is the one read before the increment; the stored value is the
          	// next one.
          	return curCtrlno.trim();
          }
      }catch(SQLException sqle){
          System.out.println("The methord of getControlNo for class Biblios throws SQLException:"+sqle);
          return "";
      }
      
  }
  /**
   * 返回控制号中数字部分的起始位置（跳过前导字母和0）；空串返回-1
   */
  public static int returnCtrlnoSuitableIndex(String ctrlno){
	  // Scans leading letters and zeros; the result points at the first other character. Examples:
	  // "123" gives 0, "007" gives 2, "A000123" gives 4, "" gives -1.
	  char[] ctrlnoArr = ctrlno.toCharArray();
	  int startIndex = -1;
	  for(int i=0;i<ctrlnoArr.length;i++){
		  if(String.valueOf(ctrlnoArr[i]).matches("[a-zA-Z0]")){
			  startIndex = i+1;
		  }else{
			  if(i==0){
				  if(String.valueOf(ctrlnoArr[i]).matches("[a-zA-Z0]")){
				  }else{
					  startIndex = i;
				  }
			  }
			  break;
		  }
	  }
	  return startIndex;
  }
  
  private static String sqlLiteral(String value) {
	  // Trims, doubles single quotes and wraps the value in quotes; a null value becomes 'null'.
	  return "'" + String.valueOf(value).trim().replace("'", "''") + "'";
  }

	public static void main(String[] args) throws Exception {
		try{
			StringBuffer bf = new StringBuffer();
			bf = bf.append("<rownum></rownum>");
			bf.replace(bf.toString().length()-9, bf.toString().length(), "kkkkkkkkk</rownum>");
		}catch(Exception e){
			System.out.print(e.toString());
		}
	}
}
