/*
 * Runs reading-room registration at one work location and returns each outcome as an XML string
 * for the calling page. A request enters through processBook, processReader or processNotReader.
 * These check the book or the reader, write registration rows, may award reading scores, and then
 * call a wrapReturn variant to build the response. Every check appends coded messages to vMsg, and
 * wrapMsg serialises them last, so all notices gathered during the request appear in one MESSAGE
 * block. isThroughSp, reached through isReaderLoanable, sets sp_ruleno and fin_money on the
 * instance, and wrapReturn reads both later. An instance therefore carries state from one request
 * to the next and is tied to the work location passed to its constructor.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class regRdUtil{

/**
 * One coded notice for the response; vMsg holds these in the order they were added.
 */
class MSG{
    String code;
    String message;
    /**
     * Only the message text is escaped through htmlString; the code is written into the XML as it
     * stands.
     */
    public String toString(){
        return "<CODE>"+code+"</CODE><MESSAGE>"+htmlString(message)+"</MESSAGE>";
    }
}
/**
 * Appends to vMsg without removing duplicates, so a check that runs twice in one request reports
 * twice.
 */
void addMsg(String code,String message){
    MSG msg = new MSG();
    msg.code = code;
    msg.message = message;
    vMsg.add(msg);
}


/**
 * Raw flag read by isPayTimes() for per-visit (regtype 3) rules; it is set from outside through
 * setIsPayTimes.
 */
String isPayTimes ="false";
public void setIsPayTimes(String in){
    isPayTimes=in;
}
/**
 * Any non-empty text counts as paid, including the text false. Since the field starts as false,
 * this returns true until a caller sets it to null or to an empty string.
 */
public boolean isPayTimes(){
    if(isPayTimes!=null&&!isPayTimes.equals("")){
        return true;
    }
    else{
        return false;
    }
}

/**
 * Notices collected during one request. The three process methods clear it on entry;
 * subtractPreFee does not, so it also outputs anything left over from earlier calls.
 */
Vector vMsg;
/**
 * Fee still due under the chosen reading rule, as last computed by isThroughSp; 0 means nothing is
 * owed. It is written into every response and keeps its value between requests.
 */
double fin_money;
String workLibLocal;
/**
 * Rule number chosen by the most recent isThroughSp call. getSpInfo describes a rule only when
 * this is non-empty.
 */
String sp_ruleno;
/**
 * The argument becomes workLibLocal, the location code used for rule lookup, registration rows and
 * daily counts. The Vector starts with room for 10 entries and grows by 5.
 */
public regRdUtil(String in ){
    vMsg = new Vector(10,5);
    fin_money = 0;
    workLibLocal  =in;
    sp_ruleno= "";
}

/**
 * Registers a book scan for a reader. The book check runs first and its failure puts focus on the
 * barcode field; the reader's own eligibility is not checked on this path.
 */
public String processBook(UserSession us,Connection con,String rdid,String barcode,String readtype,String other_lib,int isrdidDob,String chkrdid,String isOwedreader){
    vMsg.clear();
    String sFocus = "rdid";
    int suc = 1;
    // isBookLoanable fails only when the barcode has no holding row or the work location is blank,
    // and it adds its own notice.
    if(!isBookLoanable(con,barcode,workLibLocal)){
        sFocus = "barcode";
        suc = 0;
    }
    else{
        String doregStr = DoReg(con,us,rdid,barcode,readtype,chkrdid,isrdidDob);//可以表现读者的错误类型
        // DoReg returns 2 for a duplicate and -1 for a database error. Any other value, whatever
        // sqlDML returned, is reported as success.
        if(doregStr.equals("2")) {
            addMsg("SP1_2", "读者["+rdid+"]不允许重复登记!");
            suc = 0;//错误返回
        } else if(doregStr.equals("-1")){
            addMsg("SP0_0", "图书["+barcode+"]登记处理失败！");
            suc = 0;
        } else {
            addMsg("SP0_1", "图书["+barcode+"]登记处理成功！");
            // Scores are awarded only after a successful registration, and any notice they add
            // still reaches the response because wrapReturn serialises vMsg afterwards.
            dueScores(con, us, rdid, barcode);
        }
    }
    // wrapReturn replaces sFocus with rdid whenever readtype is 1, so the barcode focus only
    // survives for other read types.
    return wrapReturn(us,con,suc,sFocus,rdid,barcode,readtype,other_lib,chkrdid,isOwedreader);
}

/*
将读者登记数据存储
  */
public String processReader(UserSession us,Connection con,String rdid, String readtype,String other_lib,int isrdidDob,String chkrdid,String isOwedreader){
    String UserLib = us.getLibcode();
    vMsg.clear();
    String sFocus = "barcode";
    int suc = 1;
    // Reader card path: validation runs for every readtype, but a registration row is written only
    // when readtype is 1. Validation also runs isThroughSp, which sets sp_ruleno and fin_money for
    // the response.
    if(!isReaderLoanable(us,con,rdid,other_lib,chkrdid,isrdidDob,isOwedreader)){
        sFocus = "rdid";
        suc = 0;
    } else {
        // For any readtype other than 1, a reader who passes validation gets success 1 with no row
        // inserted and no scores.
        if(readtype.equals("1")){
            String doregStr = DoReg(con,us,rdid,"",readtype,chkrdid,isrdidDob);
            if(doregStr.equals("2")) {
                addMsg("SP1_2", "读者["+rdid+"]不允许重复登记!");
                suc = 0;
            }else if(doregStr.equals("-1")){
                addMsg("SP1_0", "读者["+rdid+"]登记处理失败！");
                suc = 0;
            }
            else{
                addMsg("SP1_1", "读者["+rdid+"]登记处理成功！");
                dueScores(con, us, rdid, "");
            }
        }
    }

    // The barcode is passed as empty, so wrapReturn skips the BOOK element for this path.
    return wrapReturn(us,con,suc,sFocus,rdid,"",readtype,other_lib,chkrdid,isOwedreader);
}
/**
 * Gathers reader, book, rule and list fragments and wraps them in one RETURN element. A database
 * exception in the first block is caught once, so every fragment after the failing call stays
 * empty and an SPErr notice is added instead.
 */
public String wrapReturn(UserSession us,Connection con,int success,String sFocus,String rdid,String barcode,String readtype,String other_lib,String chkrdid,String isOwedreader){
    if(readtype.equals("1")){
        sFocus = "rdid";
    }
    int pay = 1;
    String reader="";
    String loanlist="";
    String bookStr="";
    String spStr ="";
    String UserLib = us.getLibcode();
    String totrid = "";
    try{
        // PAY is 0 when the reader owes nothing. getReaderMoney negates the sum of unpaid fees, so
        // unpaid fees of 3 and 2 give -5 and PAY stays 1.
        double sm = getReaderMoney(con,rdid);
        if (sm >= 0) {
            pay = 0;
        }
        reader = getReaderInfo(con,rdid);
        if(barcode != null && !barcode.equals("")){
            bookStr = getBookInfo(con,barcode);
        }
        // Runs before getSpInfo, so a blank work location adds the SP05 notice before wrapMsg
        // serialises the messages.
        loanlist = getLoanList(us,con,rdid,chkrdid);
        spStr = getSpInfo(con,workLibLocal);

        // With single confirmation (chkrdid 0), TOTRID counts every row of reg_readsingle.
        // Otherwise it counts reg_read rows for this location whose regdate lies between the two
        // DateUtil.getTime bounds.
        if (chkrdid.equals("0")) {
            totrid = DbUtil.sqlSELECT(con, "select count(*) from reg_readsingle");
        } else {
            String countNumSQL = "select count(*) from reg_read where regdate between to_date('" + DateUtil.getTime(0,"yyyy-MM-dd") + "','yyyy-MM-dd') and to_date('" + DateUtil.getTime(24,"yyyy-MM-dd") + "','yyyy-MM-dd') and liblocal='" + sqlText(workLibLocal) + "'";
            totrid = DbUtil.sqlSELECT(con, countNumSQL);
        }
    } catch(Exception e){
        System.out.println(e.toString());
        addMsg("SPErr","出现异常情况！");
    }
    String message = wrapMsg();

    GregorianCalendar today = new GregorianCalendar();
    // Month is zero-based in Calendar, so 1 is added; no zero padding is applied, so the fifth day
    // of the third month appears as -3-5.
    String todayStr = today.get(Calendar.YEAR)+"-"+(today.get(Calendar.MONTH)+1)+"-"+today.get(Calendar.DATE);
    //增加当前外借user所在地点的LocaName
    String sql1 = "select name from p_local where localcode='"+workLibLocal+"'";
    String sql3= "";
    try{
        sql3 = "select localcode,name from p_local where libcode='"+sqlText(UserLib) + "' and localcode in(select liblocal from p_serloan where libcode='"+sqlText(UserLib) + "' and sprdtype=1)";
        // For library code 999 the library filter is dropped, so locations with a sprdtype 1 rule
        // from every library are listed.
        if(UserLib.equals("999")) sql3 = "select localcode,name from p_local where localcode in(select liblocal from p_serloan where sprdtype=1)";
        sql3 = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql3));
    } catch (SQLException e){
        System.out.println(e.toString());
    }
    // Configuration is reloaded from the database on every response, which must happen before the
    // two flag getters below are read.
    LibraryConfig.loadConfig(con);
    String isCardidChangeRdid = "false";
    int isCardidChangeRdidFlag = LibraryConfig.getIsHnlibCardidChangeRdid();

    //单独配置，用来判断是否开启身份证号作为读者查询条件的应用，只有为1才开启
    if (isCardidChangeRdidFlag == 1) {
        //证明配置了身份证号转读者号
        isCardidChangeRdid ="true";
    }

    //独立开关，开启时关闭身份证号跳转及查询借书列表的功能
    int isGZLibFlag = LibraryConfig.getIsGzlib();
    // The getIsGzlib switch overrides the card-number flag, so when both are 1 the page receives
    // false.
    if(isGZLibFlag == 1) {
    	isCardidChangeRdid ="false";
    }

    // Fragments from the helper methods are inserted as built, while the plain request values are
    // passed through htmlString. String.valueOf turns a null barcode or other_lib into the text
    // null instead of failing in replaceAll.
    String isCardidChangeRdidStr = "<ISCARDIDCHANGERDID>"+isCardidChangeRdid.trim()+"</ISCARDIDCHANGERDID>";
    String retStr = "<RETURN>"+
            "<SUCCESS>"+success+"</SUCCESS>"+
            "<FOCUS>"+sFocus+"</FOCUS>"+
            "<PAY>"+pay+"</PAY>"+
            "<BARCODE>"+htmlString(String.valueOf(barcode))+"</BARCODE>"+
            message+
            reader+
            bookStr+
            spStr+ loanlist+isCardidChangeRdidStr+us.getSessionXML()+
            "<READTYPE>"+htmlString(readtype)+"</READTYPE>\n"+
            "<OTHER_LIB>"+htmlString(String.valueOf(other_lib))+"</OTHER_LIB>\n" +
            "<OWEDREADER>"+htmlString(String.valueOf(isOwedreader))+"</OWEDREADER>\n"+
            "<CHKRDID>"+htmlString(chkrdid)+"</CHKRDID>"+
            "<FIN_MONEY>"+fin_money+"</FIN_MONEY>"+
            "<TODAYSTR>"+todayStr+"</TODAYSTR>"+
            "<LOCALNAME>"+sql3+"</LOCALNAME>"+
            "<WORKLIBLOCAL>"+workLibLocal+"</WORKLIBLOCAL>"+
          "<PREPAREFEE>"+getPrepareFee(con,rdid)+"</PREPAREFEE>"+
          "<TOTRID>"+totrid+"</TOTRID>"+
              "</RETURN>";
  return retStr;
}

	/**
	 * Lists registration rows for the page. chkrdid 0 reads reg_readsingle and any other value
	 * reads reg_read, matching the table DoReg writes for that mode.
	 */
	public String getLoanList(UserSession us, Connection con, String rdid, String chkrdid) throws SQLException {
		String tablename = "reg_read";
		String sql = "";
		int limit = 20;
		if (chkrdid.equals("0")) { //0为单一确认, 1为两次确认.
			tablename = "reg_readsingle";
		}
        // The operator's listlocalread setting in work_para picks the view. The value 1 lists
        // every registration at this location within the DoReg date bounds, up to 600 rows;
        // anything else, including no row, lists only this reader's rows, up to 20.
        String isListCurLocRead = DbUtil.sqlSELECT(con, "select listlocalread from work_para where userid='"+sqlText(us.getLoginID())+"'");
        if(isListCurLocRead.equals("1")){
            sql = "select g.rowid,g.rdid,g.barcode,g.libcode,g.liblocal,to_char(g.regdate,'YYYY-MM-DD HH24:MI:SS') as regdate,g.dueman,g.readtype,g.rdname from " + tablename + " g "
                    + "where  g.regdate between to_date('" + DateUtil.getTime(0,"yyyy-MM-dd") + "','yyyy-MM-dd') and to_date('" + DateUtil.getTime(24,"yyyy-MM-dd") + "','yyyy-MM-dd') and g.liblocal='" + sqlText(workLibLocal)
                    + "' order by g.regdate desc ";
            limit = 600;
        }else{
            sql = "select g.rowid,g.rdid,g.barcode,g.libcode,g.liblocal,to_char(g.regdate,'YYYY-MM-DD HH24:MI:SS') as regdate,g.dueman,g.readtype,g.rdname from " + tablename + " g "
                    + "where g.rdid='" + sqlText(rdid) + "' order by g.regdate desc ";
        }
		String xmlString = DbUtil.xmlQuery(con, sql,limit);
		//去掉查询返回的SQLRESULT
		if(xmlString.length()>23){
			// Removes a fixed 23-character header from the xmlQuery result. Shorter strings are
			// returned unchanged, so an empty result stays empty.
			xmlString = xmlString.substring(23);
		}
		return xmlString;
	}

/**
 * Returns the negated total of unpaid fees, so a debtor gets a negative number. A database error
 * is only printed and yields 0, which callers read as no debt.
 */
private double getReaderMoney(Connection con,String rdbarno){
    double money = 0.0;
    PreparedStatement s = null;
    ResultSet res = null;
    try{
        String sql = "SELECT 0 - SUM(fee) AS money"
                   + "  FROM cir_fin WHERE paysign = 0 AND rdid = ?";//直接查欠款的钱
        s = con.prepareStatement(sql);
        s.setString(1, rdbarno);
        res = s.executeQuery();
        if(res.next()){
            money = getUtil.getDouble(res,"money");
        }
    } catch(SQLException sqe){
        System.out.println(sqe.toString());
    } finally{
        try{
            if(res!=null) res.close();
            if(s!=null) s.close();
        }catch(Exception e){}
    }
    return money;
}



/**
 * Only checks that the barcode exists and that a work location is set. Each failure adds its own
 * notice (SP201 or SP20), and a query error adds code 109 with the exception text.
 */
boolean isBookLoanable(Connection con,String bookbarno,String workSite){
    boolean ret = true;
    PreparedStatement s = null;
    ResultSet res = null;
    try{
        String sql = "SELECT barcode,state,curlocal FROM holding WHERE barcode =?";
        s = con.prepareStatement(sql);
        s.setString(1, bookbarno);
        res = s.executeQuery();
        if(res.next()){
            String liblocal = getUtil.getString(res,"curlocal");

            // The work location check sits inside the found branch, so an unknown barcode reports
            // only SP201 even when the location is blank.
            if( workSite ==null ||workSite.trim().equals("") ){
                //判断本馆地点是否有效
                addMsg("SP20","请设置您的工作地点!!");
                ret = false;
            }

        } else {
            addMsg("SP201","条码["+bookbarno+"]没有找到!");
            ret = false;
        }
    }catch(SQLException sqe){
        addMsg("109","查询失败,因为 : "+ sqe.toString());
        ret = false;
    } finally{
        try{
            if(res!=null) res.close();
            if(s!=null) s.close();
        }catch(Exception e){}
    }
    return ret;
}


/**
 * Inserts the registration using the name and birth date stored for the reader. Three modes exist:
 * chkrdid 0 with isrdidDob 0 writes both tables, chkrdid 0 with isrdidDob 1 writes reg_read only
 * after a duplicate check, and any other chkrdid writes reg_read without checking.
 */
public String DoReg(Connection con,UserSession us,String rdid,String barcode,String readtype,String chkrdid,int isrdidDob ){
    String ret = "";
    try {
        String sql = "";
        String sql1 = "";
        // Looks for an existing reg_read row for this reader in the user's library between the two
        // DateUtil.getTime bounds. A non-empty result marks the reader as already registered.
        String have_regread_sql = "select rdid from reg_read where regdate between to_date('" + DateUtil.getTime(0,"yyyy-MM-dd") + "','yyyy-MM-dd') and to_date('" + DateUtil.getTime(24,"yyyy-MM-dd") + "','yyyy-MM-dd') and rdid='"+sqlText(rdid)+"' and libcode='"+sqlText(us.getLibcode())+"'";
        String isreg = DbUtil.sqlSELECT(con,have_regread_sql);
        String rdName ="";
        String birthday ="";
        String reader_info = "select rdname,to_char(rdborndate,'yyyy-MM-dd') as rdborndate from reader where rdid='"+sqlText(rdid)+"'";
        String retReaders = DbUtil.sqlSELECT(con,reader_info);
        if(retReaders != null && !retReaders.equals("")){
            // The code treats a multi-column sqlSELECT result as values joined by ]], with the
            // name first and the yyyy-MM-dd birth date second.
            String arr_reader[] = retReaders.split("]]");
            rdName = arr_reader[0];
            birthday = arr_reader[1];
        }
        // A blank birth date becomes an empty literal, and Oracle treats an empty to_date argument
        // as NULL, so the birthday column is left empty.
        if(birthday.trim().equals("")){
          birthday = "";
        }

//单次确认不需要if判断，可向两张表插入数据
        sql1 = "insert into reg_readsingle(rdid,barcode,libcode,liblocal,regdate,dueman,readtype,rdname,birthday) values('" + sqlText(rdid) + "','" + sqlText(barcode) + "','" + sqlText(us.getLibcode()) + "','"+sqlText(workLibLocal)+"',sysdate,'" + sqlText(us.getLoginID()) +"','"+sqlText(readtype)+"','"+sqlText(rdName)+"',to_date('"+sqlText(birthday)+"','yyyy-MM-dd'))";
        // Same values as the reg_readsingle insert. regdate comes from the database clock, and
        // dueman records the login ID of the operator who did the registration.
        sql = "insert into reg_read(rdid,barcode,libcode,liblocal,regdate,dueman,readtype,rdname,birthday) values('" + sqlText(rdid) + "','" + sqlText(barcode) + "','" + sqlText(us.getLibcode()) + "','"+sqlText(workLibLocal)+"',sysdate,'" + sqlText(us.getLoginID()) +"','"+sqlText(readtype)+"','"+sqlText(rdName)+"',to_date('"+sqlText(birthday)+"','yyyy-MM-dd'))";
        //如果单次确认或者 如果两次确认时,不需要处理重复的情况,则不需要判断,直接插入
        if(chkrdid.equals("0")&&isrdidDob==0){
            ret = DbUtil.sqlDML(con, sql1);
            ret = DbUtil.sqlDML(con, sql);
        }else if(chkrdid.equals("0")&&isrdidDob==1){//两次确认,要处理重复的情况,需要判断
            // Returning 2 without touching either table is what processBook and processNotReader
            // turn into the SP1_2 duplicate notice.
            if(isreg.equals("")||isreg==null){ //不处于重复登记的状态,则可以插入
                ret = DbUtil.sqlDML(con, sql);
            }else{
                ret = "2"; //返回一个数字２，为读者不允许重复登记
            }
        }else{
            ret = DbUtil.sqlDML(con, sql);
        }
    }catch (SQLException e){ret = "-1"; } //如果有异常 则返回-1

    return ret;
}

    /**
     * Registers someone who has no reader record, using the name typed on the page. No card, debt
     * or rule checks run, no scores are given, and the response comes from wrapReturn_notReader.
     */
    public String processNotReader(UserSession us,Connection con,String rdid, String readtype,String other_lib,int isrdidDob,String chkrdid,String name){
        String UserLib = us.getLibcode();
        vMsg.clear();
        String sFocus = "barcode";
        int suc = 1;
        // Any readtype other than 1 leaves suc at 1 and writes nothing.
        if(readtype.equals("1")){
            String doregStr = DoReg_spec(con,us,rdid,"",readtype,chkrdid,isrdidDob,name);
            if(doregStr.equals("2")) {
                addMsg("SP1_2", "读者["+rdid+"]不允许重复登记!");
                suc = 0;
            } else if(doregStr.equals("-1")){
                addMsg("SP1_0", "读者["+rdid+"]登记处理失败！");
                suc = 0;
            } else {
                addMsg("SP1_1", "读者["+rdid+"]登记处理成功！");
            }
        }
        return wrapReturn_notReader(us,con,suc,sFocus,rdid,"",readtype,other_lib,chkrdid);
  }

/**
 * Awards reading-registration scores. The amount per registration and the daily cap come from
 * p_integral for the reader's own library (rdlib), not the operator's. Returns false on a missing
 * configuration, a parse failure or a failed update.
 */
public boolean dueScores(Connection con,UserSession us, String rdid, String barcode) {
    boolean flag = true;
    try {

        String reader_info = "select rdname,rdlib from reader where rdid='"+sqlText(rdid)+"'";
        String rdName = "";
        String rdlib = "";
        String retReaders = DbUtil.sqlSELECT(con, reader_info);
        // rdlib stays empty when the reader is not found, so the p_integral lookup then matches no
        // library.
        if(retReaders != null && !retReaders.equals("") && !retReaders.equals("-1")){
            String arr_reader[] = retReaders.split("]]");
            rdName = arr_reader[0];
            rdlib = arr_reader[1];
        }

        boolean isUseScores = ScoreUtil.isUseScores(con, rdid); //是否启用积分功能
        if (isUseScores) {
            String integralStr = DbUtil.sqlSELECT(con,"select reading_sign_scores, reading_sign_limit_scores from p_integral where  libcode='"+sqlText(rdlib)+"'"); //参数表中的积分配置标准
            String reading_sign_scoresStr = "";
            String reading_sign_limit_scoresStr = "";
            // When no configuration row exists, both strings stay empty and the parseInt calls
            // below throw, which sets flag to false so no score is given.
            if (integralStr == null || integralStr.equals("-1") || integralStr.equals("")) {
            } else {
                String arr_t[] = integralStr.split("]]");
                reading_sign_scoresStr = arr_t[0];
                if(reading_sign_scoresStr.trim().equals("")){
                    reading_sign_scoresStr="0";
                }
                reading_sign_limit_scoresStr = arr_t[1];
                if(reading_sign_limit_scoresStr.trim().equals("")){
                    reading_sign_limit_scoresStr="0";
                }
            }

            int sumscores = 0;
            int reading_sign_limit_scores = 0;
            int reading_sign_scores = 0;

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); //设置日期格式
            String today = format.format(new Date());
            // Sums today's log_type 202 entries for this reader, which are the rows this method
            // inserts, to find how much of the daily cap is already used.
            String sumSql = "select sum(scores) as scores from integral_log where log_type = '202' and to_char(create_time, 'YYYY-MM-DD') = '"+today+"' and rdid = '"+sqlText(rdid)+"'";//今天已经加过的分值总和
            String sumStr = DbUtil.sqlSELECT(con, sumSql);
            if(sumStr.trim().equals("") || sumStr.trim().equals("-1")){
                sumStr="0";
            }
            try{
                // Any non-numeric value from the tables skips the award entirely instead of
                // treating it as zero.
                sumscores = Integer.parseInt(sumStr);
                reading_sign_scores = Integer.parseInt(reading_sign_scoresStr);
                reading_sign_limit_scores = Integer.parseInt(reading_sign_limit_scoresStr);
            }catch (Exception e){
                flag = false;
            }
            if(flag){

            	//每次登记赠送的积分大于0时才可以增加积分
            	if (reading_sign_scores >0) {
            		//限额为0: 无限额
                    //今日已赠分少于限额:有限额
                    if ((reading_sign_limit_scores >0 && sumscores < reading_sign_limit_scores) || reading_sign_limit_scores == 0) {
                        //达到限额时,此时可赠送分值= 限额 – 之前已赠送积分
                        if (reading_sign_limit_scores >0 && (sumscores + reading_sign_scores > reading_sign_limit_scores)) {
                            // Example: 5 points per visit, a cap of 20 and 18 already given today:
                            // 18 + 5 = 23 exceeds 20, so only 2 are added. Once 20 is reached, the
                            // outer check skips the award.
                            reading_sign_scores = reading_sign_limit_scores - sumscores;
                        }

                        //积分开关打开,并且,想赠送积分时,变更读者已有积分

                        //设置事务提交
                        boolean isAutoSubmit =true;
                        // The caller's auto-commit mode is saved here and restored in the finally
                        // block. commit and rollback act on everything pending on the connection,
                        // including earlier uncommitted statements such as the registration insert
                        // when the caller had auto-commit off.
                        try {
                            isAutoSubmit = con.getAutoCommit();
                            //关闭自动提交
                            con.setAutoCommit(false);

                            //改读者表
                            String retStr3 = DbUtil.sqlDML(con,"update reader set rdscore = rdscore + "+reading_sign_scores+" where rdid = '"+sqlText(rdid)+"'");
                            String insertLogSql= "insert into integral_log (libcode, rdid, rdname, reader_flag, log_type, action_id, scores, create_time, create_user, create_ip, content, barcode) values ('" + sqlText(us.getLibcode()) + "', '"+sqlText(rdid)+"','"+sqlText(rdName)+"', 1, '202', 0, "+reading_sign_scores+", SYSDATE, '"+sqlText(us.getLoginID())+"','"+sqlText(us.getIP())+"','阅览登记加分，积分："+reading_sign_scores+"','"+sqlText(barcode)+"')";
                            // The log row is written only when the reader update affected exactly
                            // one row, as the code reads the 1 returned by sqlDML. A missing
                            // reader therefore rolls back without logging.
                            if (retStr3.equals("1")) {
                                //保存积分变更的历史记录
                                String ret = DbUtil.sqlDML(con, insertLogSql);
                                if(!ret.equals("1")){
                                    flag = false;
                                }else{
                                    addMsg("jf_01", "读者登记积分["+reading_sign_scores+"]成功！");
                                }
                            }else{
                                flag = false;
                            }

                            // The jf_01 notice is added before the commit, so the response can
                            // show success even if the commit itself then throws and the catch
                            // block rolls back.
                            if(flag){
                                //提交事务
                                con.commit();
                            }else{
                                addMsg("jf_02", "读者登记积分["+reading_sign_scores+"]失败！");
                                con.rollback();//回滚
                            }
                        } catch (Exception e) {
                            System.out.println("阅览登记加分的时候，重置提交状态失败："+e);
                            try {
                                con.rollback();//回滚
                            } catch (SQLException e1) {
                            }
                        }finally{
                            try{
                                con.setAutoCommit(isAutoSubmit);
                            }catch(Exception e){
                                System.out.println("阅览登记加分的时候，重置提交状态失败："+e);
                            }
                        }
                    }
				}
            }
        }
    } catch (Exception e) {
        System.out.println("登记积分异常："+e.toString());
        flag = false;
    }
    return flag;
}



/**
 * Same three insert modes as DoReg, but the name comes from the page and the birth date, if any,
 * is read from the ID itself because there is no reader row to read it from.
 */
public String DoReg_spec(Connection con,UserSession us,String rdid,String barcode,String readtype,String chkrdid,int isrdidDob,String inputName){
    String ret = "";
    try {
        String sql = "";
        String sql1 = "";
        String have_regread_sql = "select rdid from reg_read where regdate between to_date('" + DateUtil.getTime(0,"yyyy-MM-dd") + "','yyyy-MM-dd') and to_date('" + DateUtil.getTime(24,"yyyy-MM-dd") + "','yyyy-MM-dd') and rdid='"+sqlText(rdid)+"' and libcode='"+sqlText(us.getLibcode())+"'";
        String isreg = DbUtil.sqlSELECT(con,have_regread_sql);
        String birthday ="";
        // Only an 18-character ID yields a birth date: characters at positions 6 to 13 (YYYYMMDD)
        // become YYYY-MM-DD. Any other length leaves the column empty.
        if(rdid.length()==18){
            birthday = rdid.substring(6,10)+"-"+rdid.substring(10,12)+"-"+rdid.substring(12,14);
        }
        //单次确认不需要if判断，可向两张表插入数据
        sql1 = "insert into reg_readsingle(rdid,barcode,libcode,liblocal,regdate,dueman,readtype,rdname,birthday) values('" + sqlText(rdid) + "','" + sqlText(barcode) + "','" + sqlText(us.getLibcode()) + "','"+sqlText(workLibLocal)+"',sysdate,'" + sqlText(us.getLoginID()) +"','"+sqlText(readtype)+"','"+sqlText(inputName)+"',to_date('"+sqlText(birthday)+"','yyyy-MM-dd'))";
        sql = "insert into reg_read(rdid,barcode,libcode,liblocal,regdate,dueman,readtype,rdname,birthday) values('" + sqlText(rdid) + "','" + sqlText(barcode) + "','" + sqlText(us.getLibcode()) + "','"+sqlText(workLibLocal)+"',sysdate,'" + sqlText(us.getLoginID()) +"','"+sqlText(readtype)+"','"+sqlText(inputName)+"',to_date('"+sqlText(birthday)+"','yyyy-MM-dd'))";

        if(chkrdid.equals("0")&&isrdidDob==0){
            ret = DbUtil.sqlDML(con, sql1);
            ret = DbUtil.sqlDML(con, sql);
        }else if(chkrdid.equals("0")&&isrdidDob==1){//两次确认,要处理重复的情况,需要判断
            if(isreg.equals("")||isreg==null){ //不处于重复登记的状态,则可以插入
                ret = DbUtil.sqlDML(con, sql);
            }else{
                ret = "2"; //返回一个数字２，为读者不允许重复登记
            }
        }else{
            ret = DbUtil.sqlDML(con, sql);
        }
    }catch (SQLException e){ret = "-1"; } //如果有异常 则返回-1

    return ret;
}

  /**
   * Response builder for processNotReader. It skips the debt lookup (PAY is always 1) and the
   * READER element, uses getLoanList_notReader, and applies only the card-number flag, without the
   * getIsGzlib override or the OWEDREADER element.
   */
  public String wrapReturn_notReader(UserSession us,Connection con,int success,String sFocus,String rdid,String barcode,String readtype,String other_lib,String chkrdid){
    if(readtype.equals("1")){
      sFocus = "rdid";
    }
    int pay = 1;
    String reader="";
    String loanlist="";
    String bookStr="";
    String spStr ="";
    String UserLib = us.getLibcode();
    String totrid = "";
    try{
      if(barcode != null && !barcode.equals("")){
        bookStr = getBookInfo(con,barcode);
      }
      // Both this call and the counts below share one try block, so a failure drops the remaining
      // fragments and adds SPErr.
      loanlist = getLoanList_notReader(us,con,rdid,chkrdid);
      spStr = getSpInfo(con,workLibLocal);
        if (chkrdid.equals("0")) {
            totrid = DbUtil.sqlSELECT(con, "select count(*) from reg_readsingle");
        } else {
            String countNumSQL = "select count(*) from reg_read where regdate between to_date('" + DateUtil.getTime(0,"yyyy-MM-dd") + "','yyyy-MM-dd') and to_date('" + DateUtil.getTime(24,"yyyy-MM-dd") + "','yyyy-MM-dd') and liblocal='" + sqlText(workLibLocal) + "'";
            totrid = DbUtil.sqlSELECT(con, countNumSQL);
        }
    } catch(Exception e){
      System.out.println(e.toString());
      addMsg("SPErr","出现异常情况！");
    }
    String message = wrapMsg();

    GregorianCalendar today = new GregorianCalendar();
    String todayStr = today.get(Calendar.YEAR)+"-"+(today.get(Calendar.MONTH)+1)+"-"+today.get(Calendar.DATE);
    //增加当前外借user所在地点的LocaName
    String sql1 = "select name from p_local where localcode='"+workLibLocal+"'";
    String sql3= "";
    try{
        sql3 = "select localcode,name from p_local where libcode='"+sqlText(UserLib) + "' and localcode in(select liblocal from p_serloan where libcode='"+sqlText(UserLib) + "' and sprdtype=1)";
        if(UserLib.equals("999")) sql3 = "select localcode,name from p_local where localcode in(select liblocal from p_serloan where sprdtype=1)";
        sql3 = xmlUtils.chopHeader(DbUtil.xmlQuery(con,sql3));
      } catch (SQLException e){System.out.println(e.toString());}
      LibraryConfig.loadConfig(con);
      String isCardidChangeRdid = "false";
      int isCardidChangeRdidFlag = LibraryConfig.getIsHnlibCardidChangeRdid();
      // Without the getIsGzlib check that wrapReturn has, this flag follows the card-number
      // configuration alone.
      if (isCardidChangeRdidFlag == 1) {
          //证明配置了身份证号转读者号
          isCardidChangeRdid ="true";
      }
      String isCardidChangeRdidStr = "<ISCARDIDCHANGERDID>"+isCardidChangeRdid.trim()+"</ISCARDIDCHANGERDID>";
    String retStr = "<RETURN>"+
                    "<SUCCESS>"+success+"</SUCCESS>"+
                    "<FOCUS>"+sFocus+"</FOCUS>"+
                    "<PAY>"+pay+"</PAY>"+
                    "<BARCODE>"+barcode+"</BARCODE>"+
                     message+
                   reader+
                    bookStr+
                  spStr+ loanlist+isCardidChangeRdidStr+us.getSessionXML()+
                  "<READTYPE>"+htmlString(readtype)+"</READTYPE>\n"+
                  "<OTHER_LIB>"+htmlString(String.valueOf(other_lib))+"</OTHER_LIB>\n" +
                  "<CHKRDID>"+htmlString(chkrdid)+"</CHKRDID>"+
                  "<FIN_MONEY>"+fin_money+"</FIN_MONEY>"+
                  "<TODAYSTR>"+todayStr+"</TODAYSTR>"+
                  "<LOCALNAME>"+sql3+"</LOCALNAME>"+
                  "<WORKLIBLOCAL>"+workLibLocal+"</WORKLIBLOCAL>"+
                  "<PREPAREFEE>"+getPrepareFee(con,rdid)+"</PREPAREFEE>"+
                  "<TOTRID>"+totrid+"</TOTRID>"+
                    "</RETURN>";
    return retStr;
  }



  /**
   * Same selection rules as getLoanList, including the 20 or 600 row limit and the 23-character
   * header strip.
   */
  public String getLoanList_notReader(UserSession us,Connection con, String rdid, String chkrdid) throws SQLException{
    String tablename = "reg_read";
    String sql = "";
		int limit = 20;
    if(chkrdid.equals("0")) { //0为单一确认, 1为两次确认.
      tablename = "reg_readsingle";
    }

        String isListCurLocRead = DbUtil.sqlSELECT(con, "select listlocalread from work_para where userid='"+sqlText(us.getLoginID())+"'");
        if(isListCurLocRead.equals("1")){ //只列出本工作站的
            sql = "select g.rowid,g.rdid,g.barcode,g.libcode,g.liblocal,to_char(g.regdate,'YYYY-MM-DD HH24:MI:SS') as regdate,g.dueman,g.readtype,g.rdname from " + tablename + " g "
                    + " where  g.regdate between to_date('" + DateUtil.getTime(0,"yyyy-MM-dd") + "','yyyy-MM-dd') and to_date('" + DateUtil.getTime(24,"yyyy-MM-dd") + "','yyyy-MM-dd') and g.liblocal='" + sqlText(workLibLocal)
                    + "' order by g.regdate desc ";
            limit = 600;
        }else{  //只列出本读者的一部分
            sql = "select g.rowid,g.rdid,g.barcode,g.libcode,g.liblocal,to_char(g.regdate,'YYYY-MM-DD HH24:MI:SS') as regdate,g.dueman,g.readtype,g.rdname from " + tablename + " g "
                    + "where   g.rdid='" + sqlText(rdid) + "' order by g.regdate desc ";
        }
		String xmlString = DbUtil.xmlQuery(con, sql,limit);
		//去掉查询返回的SQLRESULT
		if(xmlString.length()>23){
			xmlString = xmlString.substring(23);
		}
		return xmlString;
	}

    /**
     * Returns a READER fragment, or an empty string for a blank ID, an unmatched reader, or a
     * database error. Field values are inserted without escaping.
     */
    public String getReaderInfo(Connection con,String rdbarno){
        if( rdbarno == null || rdbarno.equals("")){
          return "";
        }
        String retStr = "";
        String sql = "";
        try {
          String rdname = "",rdid = "",rdlib = "",libname = "",rdglobal="0",rdcfstate="0",rdstartdate = "",
          rdenddate = "",sprule = "",rdtype = "",rdunit ="",rdcertify="",rdspecialty = "";
          // Joins by trimmed library code and by reader type, so a reader whose type has no
          // p_rctype row is not found here. RDSPECIALTY actually carries age in whole years:
          // (SYSDATE - birth date) / 365.25, floored, so 30.6 years gives 30.
          sql = "SELECT a.sprule,a.rdname,a.rdid,a.rdlib, a.rdglobal, to_char(a.rdstartdate,'YYYY-MM-DD') as rdstartdate , "+
              "to_char(a.rdenddate,'YYYY-MM-DD') as rdenddate,a.rdcfstate, r.descripe , a.rdunit "+
              ",a.rdcertify,FLOOR((SYSDATE-rdborndate)/365.25) as rdspecialty,l.simplename libname  FROM reader a "+
              " , p_libcode l , p_rctype r where r.readertype = a.rdtype and a.rdid ='"+sqlText(rdbarno)+"' AND trim(a.rdlib) = trim(l.libcode)";
          // Only the first row is read; a reader matching several library rows still yields one
          // fragment.
          BulkTable bt = DbUtil.btQuery(con,0,0,sql);
          if (bt.getRowCounts() <= 0) return "";
            rdname = ""+bt.getValue(0,"rdname");
            rdid = rdbarno;
            rdlib  = ""+bt.getValue(0,"rdlib");
            libname = ""+bt.getValue(0,"libname");
            rdstartdate = ""+bt.getValue(0,"rdstartdate");
            rdenddate  = ""+bt.getValue(0,"rdenddate");
            rdtype = ""+bt.getValue(0,"descripe");
            rdunit = ""+bt.getValue(0,"rdunit");
            rdcertify = ""+bt.getValue(0,"rdcertify");
            // The MONEY element below runs another getReaderMoney query, so it shows unpaid fees
            // as a negative figure.
            rdspecialty  = ""+bt.getValue(0,"rdspecialty");
            rdglobal = ""+bt.getValue(0,"rdglobal");
            rdcfstate = ""+bt.getValue(0,"rdcfstate");
            sprule = ""+bt.getValue(0,"sprule");
          retStr = "<READER>"+
                      "<RDID>"+rdid+"</RDID>"+
                      "<RDNAME>"+rdname+"</RDNAME>"+
                      "<LIBRARYNAME>"+libname+"</LIBRARYNAME>"+
                      "<RDSTARTDATE>"+rdstartdate+"</RDSTARTDATE>"+
                      "<RDENDDATE>"+rdenddate+"</RDENDDATE>"+
                      "<RDGLOBAL>"+rdglobal+"</RDGLOBAL>"+
                      "<RDCFSTATE>"+rdcfstate+"</RDCFSTATE>"+
                      "<RDLIB>"+rdlib+"</RDLIB>"+
                      "<RDTYPE>"+rdtype+"</RDTYPE>"+
                      "<RDUNIT>"+rdunit+"</RDUNIT>"+
                      "<RDCERTIFY>"+rdcertify+"</RDCERTIFY>"+
                      "<RDSPECIALTY>"+rdspecialty+"</RDSPECIALTY>"+
                      "<MONEY>"+getReaderMoney(con,rdid)+"</MONEY>"+
                      "<SPRULE>"+sprule+"</SPRULE>"+
                  "</READER>";
        } catch (SQLException sqe ) {
          retStr  = "";
            System.out.println(sqe.toString()+":"+sql);
        }
        return retStr;
  }



  /**
   * Returns a BOOK fragment joined from biblios and holding, or an empty string for a blank
   * barcode, no match, or a database error.
   */
  public String getBookInfo(Connection con,String barcode){
    if(barcode == null || barcode.equals("")){
      return "";
    }
    String retStr = "";
    String sql = "";
    try{

      String title = "",isbn = "",issn = "",publish = "",pubdate ="",
      author = "",attachment = "",libname = "",liblocal = "",callno = "";
      String price1 = "" ,price2 = "";
      sql = "SELECT b.title ,  b.publisher , b.isbn , b.issn , b.pubdate,b.author, b.attachment , "+
            " h.singleprice , h.totalprice , h.orglib , h.orglocal , h.callno ,  h.barcode  "+
            "FROM biblios b , holding h  WHERE b.bookrecno = h.bookrecno AND h.barcode = '"+sqlText(barcode)+"'";
      BulkTable bt = DbUtil.btQuery(con,0,0,sql);
      if (bt.getRowCounts() <= 0)
        return "";
        title = ""+bt.getValue(0,"title");
        isbn  = ""+bt.getValue(0,"isbn");
        issn = ""+bt.getValue(0,"issn");
        publish = ""+bt.getValue(0,"publisher");
        pubdate = ""+bt.getValue(0,"pubdate");
        author = ""+bt.getValue(0,"author");
        attachment = ""+bt.getValue(0,"attachment");
        libname = ""+bt.getValue(0,"orglib");
        liblocal = ""+bt.getValue(0,"orglocal");
        callno  = ""+bt.getValue(0,"callno");
        price1 = ""+bt.getValue(0,"singleprice");
        price2 = ""+bt.getValue(0,"totalprice");

        // An empty or all-space ISBN is replaced by the ISSN, so serials show the ISSN in the same
        // ISBN element.
        if(isbn==null||isbn.trim().equals("")){isbn = issn;}  //显示ISSN号,如果有isbn号则显示isbn否则显示issn号
      // PRICE shows single and total price joined by a slash, for example 12.5/25.
      String price = price1+"/"+price2;
      retStr = "<BOOK>"+
                  "<BARCODE>"+barcode+"</BARCODE>"+
                  "<TITLE>"+htmlString(title)+"</TITLE>"+
                  "<ISBN>"+isbn+"</ISBN>"+
                  "<PUBLISH>"+htmlString(publish)+"</PUBLISH>"+
                  "<PUBDATE>"+pubdate+"</PUBDATE>"+
                  "<AUTHOR>"+htmlString(author)+"</AUTHOR>"+
                  "<ATTACHMENT>"+htmlString(attachment)+"</ATTACHMENT>"+
                  "<LIBRARYNAME>"+libname+"</LIBRARYNAME>"+
                  "<LIBLOCAL>"+liblocal+"</LIBLOCAL>"+
                  "<CALLNO>"+htmlString(callno)+"</CALLNO>"+
                  "<PRICE>"+price+"</PRICE>"+
                "</BOOK>";
    } catch( SQLException sqe ) {
      retStr = "";
        System.out.println(sqe.toString()+":"+sql);
    }
    return retStr ;
  }

  /**
   * Describes the rule last chosen by isThroughSp. It returns empty when no rule has been chosen
   * yet on this instance, or when the rule number matches anything other than exactly one row.
   */
  public String getSpInfo(Connection con,String workSite){
	  if (workSite == null || workSite.equals("")) {
		  addMsg("SP05","请设置您的工作地点!");
      return "";
    }
      // Because sp_ruleno is instance state, processBook, which never runs isThroughSp, shows
      // whatever rule an earlier request on the same instance left behind.
      if(sp_ruleno.equals("")){
          return "";
      }

      String retStr = "";
    // nvl fills missing sprdtype with 1 and missing price, deposit and validity with 0, so those
    // elements are never empty.
    String sql = "select ruleno,nvl(sprdtype,1) as sprdtype,spdesc,libcode,liblocal,nvl(price,0) as price,rdtype,nvl(spdeposit,0) as spdeposit,nvl(spvalidate,0)as spvalidate,regtype from p_serloan where ruleno='"+sqlText(sp_ruleno)+"'";
    try{
      BulkTable bt = DbUtil.btQuery(con,0,0,sql);
      if(  bt.getRowCounts() == 1){
        retStr = "<P_SERLOAN>"+
                 "<RULENO>"+bt.getValue(0,"ruleno")+"</RULENO>"+
                 "<SPDESC>"+bt.getValue(0,"spdesc")+"</SPDESC>"+
                 "<LIBCODE>"+bt.getValue(0,"libcode")+"</LIBCODE>"+
                 "<LIBLOCAL>"+bt.getValue(0,"liblocal")+"</LIBLOCAL>"+
                 "<PRICE>"+bt.getValue(0,"price")+"</PRICE>"+
                 "<RDTYPE>"+bt.getValue(0,"rdtype")+"</RDTYPE>"+
                 "<SPDEPOSIT>"+bt.getValue(0,"spdeposit")+"</SPDEPOSIT>"+
                 "<SPVALIDATE>"+bt.getValue(0,"spvalidate")+"</SPVALIDATE>"+
                 "<REGTYPE>"+bt.getValue(0,"regtype")+"</REGTYPE>"+
                 "</P_SERLOAN>";
      }
    } catch(SQLException e){
        System.out.println(e.toString());
    }
    return retStr;
  }

  /**
   * Escapes & first so that the entities made by the later replacements are not escaped again; for
   * example a<b becomes a&lt;b. Single quotes are left as they are.
   */
  private String htmlString(String orgstr){
    String retStr = orgstr;
    retStr = retStr.replaceAll("&","&amp;");
    retStr = retStr.replaceAll("<","&lt;");
    retStr = retStr.replaceAll(">","&gt;");
    retStr = retStr.replaceAll("\"","&quot;");
    return retStr;
  }

  /**
   * Doubles single quotes for SQL literals, so it's becomes it''s. A null value becomes the text
   * null.
   */
  private static String sqlText(Object value){
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * An empty vMsg still produces an empty MESSAGE element, so the page always finds it.
   */
  private String wrapMsg(){
    String sRet = "<MESSAGE>";
    for(int loop = 0;loop < vMsg.size();loop ++){
      MSG msg = (MSG)vMsg.get(loop);
      sRet += "<ROW>"+msg.toString()+"</ROW>";
    }
    sRet += "</MESSAGE>";
    return sRet;
  }

/**
 * Counts loan_work rows whose return date falls on an earlier day than today. Rows with a null
 * return date are compared as today and so never count. Returns -1 on a database error.
 */
private int hasOverdate(Connection con,String rdbarno){
    int num = 0;
    PreparedStatement s = null;
    ResultSet res = null;
    try{
        // Comparing yyyy-MM-dd strings orders days correctly, and it ignores the time of day on
        // both sides.
        String sql = "SELECT count(barcode) num from loan_work where rdid = ?"
                +" AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')"
                ;
        s = con.prepareStatement(sql);
        s.setString(1, rdbarno);
        res = s.executeQuery();
        if(res.next()){
            num  = getUtil.getInt(res,"num");
        }
    } catch(SQLException sqe){num = -1;System.out.println(sqe);}
    finally{
        try{
            if(res!=null) res.close();
            if(s!=null) s.close();
        }catch(Exception e){}
    }
    return num;
}


/**
 * Same day count as hasOverdate, for ser_loanwork, read through sqlSELECT. Any exception,
 * including a non-numeric result, yields -1.
 */
private int hasOverdateSer(Connection con,String rdbarno){
    int num = 0;
    try{
        String sql = "SELECT count(*) num from ser_loanwork where rdid = '"+sqlText(rdbarno)
                +"' AND TO_CHAR(CASE WHEN returndate IS NULL THEN SYSDATE ELSE returndate end, 'YYYY-MM-DD') < TO_CHAR(SYSDATE,'YYYY-MM-DD')"
                ;
        sql = DbUtil.sqlSELECT(con,sql);
        if( sql !=null || !sql.equals("-1") ){
            num = Integer.parseInt(sql);
        }
    } catch(Exception sqe){num = -1;System.out.println(sqe);}
    return num;
}

/**
 * True only when the sign column for this reader type is 1. An unknown type (0) or a query error
 * (-1) both give false.
 */
private boolean isTypeUsable(Connection con,String rdtype){
    int num = 0;
    PreparedStatement s = null;
    ResultSet res = null;
    try{
        String sql = "SELECT sign FROM p_rctype where readertype =?";
        s = con.prepareStatement(sql);
        s.setString(1, rdtype);
        res = s.executeQuery();
        if(res.next()){
            num  = getUtil.getInt(res,"sign");
        }
    } catch(SQLException sqe){num = -1;}
    finally{
        try{
            if(res!=null) res.close();
            if(s!=null) s.close();
        }catch(Exception e){}
    }
    if(num == 1) return true;
    else return false;
}

/**
 * Same test as isTypeUsable but on libsign. It is called with the reader's inter-library type,
 * which is looked up in the same p_rctype table.
 */
private boolean isLibTypeUsable(Connection con,String libtype){
    int num = 0;
    PreparedStatement s = null;
    ResultSet res = null;
    try{
        String sql = "SELECT libsign FROM p_rctype where readertype =?";
        s = con.prepareStatement(sql);
        s.setString(1, libtype);
        res = s.executeQuery();
        if(res.next()){
            num  = getUtil.getInt(res,"libsign");
        }
    } catch(SQLException sqe){num = -1;
                System.out.println("isLibTypeUsable处:"+sqe.toString());
    }
    finally{
        try{
            if(res!=null) res.close();
            if(s!=null) s.close();
        }catch(Exception e){}
    }
    if(num == 1) return true;
    else return false;
}

/**
 * Gatekeeper for processReader. The order is: duplicate mode, card state and dates, debt, local or
 * inter-library permission, and finally the reading rules through isThroughSp, which also sets
 * fin_money and sp_ruleno.
 */
private boolean isReaderLoanable(UserSession us,Connection con,String rdbarno,String other_lib,String chkrdid,int isrdidDob,String isOwedreader){
    String strState[] ={ "有效", "验证", "丢失", "暂停", "注销" };
    boolean ret = true;
    String UserLib = us.getLibcode();
    PreparedStatement s = null;
    ResultSet res = null;
    // In single confirmation with duplicate checking on (chkrdid 0, isrdidDob 1), this always
    // refuses before any query runs, so processReader never reaches the matching DoReg branch.
    if(chkrdid.equals("0")&&isrdidDob==1){ //因为读者登记时登记两个表，为防止读者登记两次时，在读者卡证查询阶段就能验证出来
        addMsg("SP1_2","读者不允许重复登记!");
        ret = false;
    }else{
    try{
        String rdlib = "";
        Date today = new Date();
        String rdtype = "";
        String rdlibtype = "";
        int rdglobal = 0;
        String sprule = "";
        int rdscore = 0;  //当前读者积分
        String sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate , a.rdlib,a.rdtype,a.rdglobal,a.rdlibtype,a.sprule,a.rdscore "
            + " FROM reader a where a.rdid =?" ;
        s = con.prepareStatement(sql);
        s.setString(1, rdbarno);
        res = s.executeQuery();
        if(res.next()){
            rdlib = getUtil.getString(res,"rdlib");
            // A state other than 1 is named by strState[state - 1], for example state 4 shows the
            // fourth label. Checking continues so that several problems can be reported together.
            int fcstate = getUtil.getInt(res,"rdcfstate");
            rdscore = getUtil.getInt(res,"rdscore");
            if(fcstate != 1){
                addMsg("SP102","当前读者证处于状态： ["+strState[fcstate-1]+"]");
                ret = false;
            }
            Date d1 = res.getDate("rdstartdate");
            // Start dates are compared with the exact current time; the end date below is compared
            // by calendar day through compareDay, so a card is still valid on its last day.
            if(d1.after(today)){
                addMsg("SP103","读者证尚未进入使用有效期范围!");
                ret = false;
            }
            Date d2 = res.getDate("rdenddate");
            if( compareDay(today,d2) > 0 ){
                addMsg("SP104","读者证已经过期!");
                ret = false;
            }
            rdtype = getUtil.getString(res,"rdtype");
            rdlibtype = getUtil.getString(res,"rdlibtype"); //馆际读者类型
            rdglobal = getUtil.getInt(res,"rdglobal");
            sprule = getUtil.getString(res,"sprule");
        } else {
            addMsg("SP101","["+rdbarno+"]读者没有找到!");
            ret = false;
            return ret;
        }
        // Debt stops the check only when isOwedreader is 0; any other value lets a debtor through,
        // with the amount still shown in MONEY.
        double money = getReaderMoney(con,rdbarno);
        if(money < 0 && isOwedreader.equals("0")){
            addMsg("SP101","["+rdbarno+"]读者欠款"+money+"元，不允许阅览!");
            ret = false;
            return ret;
        }


        //判断可否阅览———此处开通要验证的
        if(rdlib.equals(UserLib)){
            //馆内判断
            if(!isTypeUsable(con,rdtype)) {
                addMsg("SP105","未开通或者该类型读者暂停阅览!");
                ret = false;
            }
        }else{
            //异地读者功能
            //如果不是本馆，并且other_lib不是0的情况下才可以阅览。
            if(other_lib==null || other_lib.equals("0")){
                addMsg("SP105-0","不允许外馆读者阅览!");
                ret = false;
            }else{
                //馆际判断
                if(rdglobal == 0) {  //读者判断馆际功能的标志
                    addMsg("SP105-1","该读者未开通馆际功能!");
                    ret = false;
                }else if(!isLibTypeUsable(con,rdlibtype)){ //判断的时候是判断读者的馆际类型
                    addMsg("SP105","未开通或者该类型读者暂停馆际功能!");
                    ret = false;
                }
            }
        }

      // The reading rules are checked only when every earlier test passed. A fee due (positive) or
      // a rejection (-1) from isThroughSp both fail the reader.
      if( ret ){
        fin_money = isThroughSp(us,con,rdbarno,sprule,rdtype);
        if(fin_money != 0)
          ret = false;
      }
    }catch(SQLException sqe){
      addMsg("109",sqe.toString());
      ret = false;
    } finally{
      try{
              if(res!=null) res.close();
              if(s!=null) s.close();
        }catch(Exception e){}
    }
    }
    return ret;
}

  /**
   * Returns 0 for the same calendar day, 1 when day1 is on a later day and -1 when it is earlier.
   * Both times are set to midnight first, so the hours never decide the result.
   */
  int compareDay(Date day1,Date day2){
    GregorianCalendar gc1 = new GregorianCalendar();
    GregorianCalendar gc2 = new GregorianCalendar();
    gc1.setTime(day1);
    gc2.setTime(day2);
    gc1 = normalCalendar(gc1);
    gc2 = normalCalendar(gc2);
    if(gc1.get(Calendar.YEAR) == gc2.get(Calendar.YEAR) &&
      gc1.get(Calendar.MONTH) == gc2.get(Calendar.MONTH) &&
      gc1.get(Calendar.DATE) == gc2.get(Calendar.DATE) )
      return 0;
    else if(gc1.after(gc2))
      return 1;
    else
      return -1;
  }

  /**
   * Changes the calendar it is given and returns that same object.
   */
  GregorianCalendar normalCalendar(GregorianCalendar gc){
    gc.set(Calendar.HOUR_OF_DAY,0);
    gc.set(Calendar.MINUTE,0);
    gc.set(Calendar.SECOND,0);
    gc.set(Calendar.MILLISECOND,0);
    return gc;
  }

  /*
  检查页面填入读者号在读者表中是否已经存在
  */
  boolean chkReaders(Connection con,String rdid){
    boolean havReader = false;
    int ret = 0;
    PreparedStatement s = null;
    ResultSet res = null;
    try{
      String sql = "SELECT count(*) as count from reader  where rdid = ?";
      s = con.prepareStatement(sql);
      s.setString(1, rdid);
      res = s.executeQuery();
      while(res.next()){
        ret = getUtil.getInt(res,"count");
      }
      // Exactly one matching row is required; a count of 0, or a duplicate rdid counted twice,
      // both give false.
      if(ret ==  1)
        havReader  = true;
    } catch(SQLException sqe){
      System.out.println(sqe);
    } finally{
      try{
              if(res!=null) res.close();
              if(s!=null) s.close();
        }catch(Exception e){}
    }
    return havReader ;
  }

  /**
   * Reads maxduty for the reader's local type, matched on trimmed values. A missing reader or an
   * error gives 0.0.
   */
  double getMaxduty(Connection con,String rdid){
    double maxduty = 0.0;
    PreparedStatement s = null;
    ResultSet res = null;
    try{
      String sql = "SELECT r.rdid , t.maxduty FROM reader r , p_rctype t  WHERE r.rdid = ?"+
                   " AND trim(r.rdtype) = trim(t.readertype)";
      s = con.prepareStatement(sql);
      s.setString(1, rdid);
      res = s.executeQuery();
      if(res.next()){
        maxduty = getUtil.getDouble(res,"maxduty");
      }
    } catch(SQLException sqe){
        System.out.println(sqe);
    } finally{
      try{
              if(res!=null) res.close();
              if(s!=null) s.close();
        }catch(Exception e){}
    }
    return maxduty;
  }
  /**
   * Same as getMaxduty but joined on the inter-library type rdlibtype. Errors are ignored and give
   * 0.0.
   */
  double getLibMaxduty(Connection con,String rdid){
      double maxduty = 0.0;
      PreparedStatement s = null;
      ResultSet res = null;
      try{
          String sql = "SELECT r.rdid , t.maxduty FROM reader r , p_rctype t  WHERE r.rdid = ?"+
                  " AND trim(r.rdlibtype) = trim(t.readertype)";
          s = con.prepareStatement(sql);
          s.setString(1, rdid);
          res = s.executeQuery();
          if(res.next()){
              maxduty = getUtil.getDouble(res,"maxduty");
          }
      } catch(SQLException e){

      } finally{
          try{
              if(res!=null) res.close();
              if(s!=null) s.close();
          }catch(Exception e){}
      }
      return maxduty;
  }
  private int getOverdateBorrow(Connection con,String rdbarno){
      String sret = "0";
      try {
          sret = DbUtil.sqlSELECT(con, "SELECT overdateborrow from reader r, p_rctype t  WHERE r.rdtype = t.readertype AND r.rdid = '" + sqlText(rdbarno) + "'");
      } catch (SQLException e) {e.printStackTrace();}
      // Only the exact text 1 counts; an error, a missing row or any other value gives 0.
      if(sret.equals("1")) return 1;
      else return 0;
  }


  /**
   * Picks the reading rule for this reader at the work location and returns the fee due. -1 means
   * reading is refused; 0 means free or already paid; a positive value means that price must be
   * paid. The chosen rule goes into sp_ruleno, which getSpInfo reads later.
   */
  private double isThroughSp(UserSession us,Connection con,String rdid,String sprule,String rdtype) throws SQLException{
	  String workSite = workLibLocal;
	  if (workSite == null || workSite.equals("")) {
		  //判断本馆地点是否有效
		  addMsg("SP05","请设置您的工作地点!");
	      return -1;
	  }

    double finMoney = 0;
    //在当前地点可用的收费规则中
    String sql = "select ruleno,nvl(sprdtype,1) as sprdtype,spdesc,libcode,liblocal,nvl(price,0) as price,rdtype,nvl(spdeposit,0) as spdeposit,nvl(spvalidate,0)as spvalidate,regtype,isAutoOpenWhenZero from p_serloan where sprdtype=1 and liblocal='"+sqlText(workSite)+"'";
    // Only rules with sprdtype 1 at this exact location are read, in whatever order the query
    // returns them, and that order decides which matching rule wins.
    BulkTable bt = DbUtil.btQuery(con,0,0,sql);
    int totalNum= 0 ;					// 共有多少条阅览规则
    int freeNum = 0;					// 共有多少条免费的阅览规则本地点可用
    int throughRdNum=0;					// 共有多少条针对本读者的阅览规则
    int throughNum=0;					// 共有多少条收费针对本读者的阅览规则可用
    String ruleno="";					// 当前规则号
    String spdesc ="";					// 阅览规则描述
    String libcode ="";					// 阅览规则的馆代码
    String liblocal ="";				// 阅览规则的馆藏地点
    String price ="";					// 当前阅览规则的价钱
    String rdtypeStr ="";				// 当前阅览规则的读者类型
    String spdeposit="";				// 当前阅览规则的抵押金额
    String spvalidate="";				// 当前阅览规则的服务有效期限
    String isAutoOpenWhenZero = "";
    String regtype = "";				//服务收费类型
    //保存免费开通的阅览规则
    String free_service ="";			// 免费的阅览规则
    //保存收费的阅览规则
    String notFree_service ="";			// 收费的阅览规则
    String notFree_spvalidate = "";		// 收费的阅览规则的服务有效期限
    String notFree_price  = "";			// 收费的阅览规则的价钱
    // The loop stops at the first free rule or the first paid rule that applies, so a free rule
    // listed after a matching paid rule is never reached.
    for(int i=0;i<bt.getRowCounts();i++){
        ruleno = ""+bt.getValue(i,"ruleno");
        spdesc = ""+bt.getValue(i,"spdesc");
        libcode= ""+bt.getValue(i,"libcode");
        liblocal=""+bt.getValue(i,"liblocal");
        price = ""+bt.getValue(i,"price");
        rdtypeStr = ""+bt.getValue(i,"rdtype");
        spdeposit = ""+bt.getValue(i,"spdeposit");
        spvalidate = ""+bt.getValue(i,"spvalidate");
        regtype = ""+bt.getValue(i,"regtype");			// 阅览服务类型
        isAutoOpenWhenZero=""+bt.getValue(i, "isautoopenwhenzero");
        totalNum++;

        // Rules not listing the reader's type count toward totalNum but not throughRdNum, which
        // separates the two no-service notices below.
        if(!isHasRdType(rdtypeStr,rdtype)){  //如果当前读者类型，本地点不可用的话，舍弃这条规则，继续
            continue;
        }
        throughRdNum++ ;
        // Free means no deposit, no price and automatic opening set to 1. Rules that need sign-up
        // or payment fall through to the next test.
        if(spdeposit.equals("0")&&price.equals("0") && isAutoOpenWhenZero.equals("1")){
            //免费
            free_service = ruleno;
            freeNum++;
            break;// 免费规则，终止循环
        }
        // A paid rule applies either when it opens automatically without a deposit for daily (2)
        // or per-visit (3) charging, or when the reader's sprule lists the rule number.
        if((spdeposit.equals("0")&&(regtype.equals("2") || regtype.equals("3")) && isAutoOpenWhenZero.equals("1")) || (isHasRead(sprule,ruleno))){
            //收费
            notFree_service =  ruleno;
            notFree_spvalidate = spvalidate;
            notFree_price = price;
            throughNum++;
            break;// 如果当前读者办理了规则，终止循环
        }
    }
    // Order of the cases matters: no rules at all, then none for this type, then a free rule, then
    // none taken by the reader, and finally a paid rule.
    if(totalNum == 0){
      addMsg("SP1","该馆藏地点["+workSite+"]没有开通任何阅览服务!");
      finMoney = -1.0;//本地点不提供阅览服务，
    }else if( throughRdNum == 0 ){
      addMsg("SP3","该馆藏地点["+workSite+"]没有开通该读者类型["+rdtype+"]的任何阅览服务!");
      finMoney = -1.0;//本地点不允许该读者类型的读者阅览，
	}else if(freeNum>0){
		//当前地点存在可以免费的阅览规则，依据免费阅览规则搞定
		sp_ruleno = free_service;
		addMsg("SP2","免费阅览服务!");
    }else if(throughNum == 0 ){
      addMsg("SP4","该读者没有开通本地点的任何阅览服务!");
      finMoney = -1.0;//该读者不提供阅览服务，
    }else if( throughNum > 0){
      // regtype still holds the value from the row that ended the loop, which is the chosen paid
      // rule.
      sp_ruleno = notFree_service;
      //收费则判断收费时间，在该时间内，不用收费
      if (notFree_price.equals("") || notFree_price.equals("0")) {
    	  //收费等于0的也可以免费阅览
    	  return finMoney;
      }

      // isReadValidate runs first on every paid path and adds its period notices. Example: a
      // regtype 1 rule priced 5 whose validity has lapsed returns 5.0, so isReaderLoanable refuses
      // and FIN_MONEY shows 5.0.
      if(!isReadValidate(sprule,sp_ruleno,notFree_spvalidate,notFree_price,regtype) && !regtype.equals("2") && !regtype.equals("3")){
        if(regtype == null||regtype.equals("")||regtype.equals("1")){
            finMoney = Double.parseDouble(notFree_price);// 收费了，但是超过了有效期
        }
      }else if(regtype != null && !regtype.equals("") && !regtype.equals("1")){
        // Daily rules charge unless a feetype 103 payment of exactly this price was recorded today
        // at this location; per-visit rules charge unless isPayTimes() reports payment.
        if (regtype.equals("2")){
            if(!isReaderPayServiceMoney(con,rdid,workSite,notFree_price)){
                finMoney = Double.parseDouble(notFree_price);
                //services fin,but pay today.
                addMsg("SPServiceFinDay","按天阅览，需要缴纳本日阅览的服务费" + notFree_price + "元!");
            }
        }else if (regtype.equals("3")){
            if(!isPayTimes()){
                finMoney = Double.parseDouble(notFree_price);
                addMsg("SPServiceFinTime","按次阅览，需要缴纳本次阅览的服务费" + notFree_price + "元!");
            }
        }
      }
    }

    return finMoney;
  }

  /**
   * Returns the PREPAY balance from rdaccount. A missing, blank, 0 or -1 result, or any parse or
   * database error, gives 0.
   */
  private double getPrepareFee(Connection con, String rdid) {
    String sql = "select PREPAY from rdaccount where rdid='"+sqlText(rdid)+"'";
    String val = "";
    try{
      val = DbUtil.sqlSELECT(con,sql);
      if(val==null||val.equals("-1")||val.trim().equals("")||val.equals("0")){
        return 0;
      }else{
        return Double.parseDouble(val);
      }
    } catch(SQLException sqle){
      System.out.println("The method getPrepareFee for class regRdUtil throws SQLException:"+sqle.toString());
    } catch(Exception e){
        System.out.println("The method getPrepareFee for class regRdUtil throws Exception:"+e.toString());
    }
    return 0;
  }
  /**
   * This method checks whether the reader has payed the sevice money
   * @return true: you can read false: you cannot read
   */
  private boolean isReaderPayServiceMoney(Connection con,String rdid,String work_site,String notFree_price){
    // The price is placed in the SQL as a number, so a rule priced 2 matches only fee=2 rows
    // recorded today with feetype 103 at this location.
    String sql = "select count(*) from cir_fin where rdid='"+sqlText(rdid)+"'" +
        " and to_char(regtime,'YYYY-MM-DD')=to_char(sysdate,'YYYY-MM-DD') and localcode='"+sqlText(work_site)+"' and feetype='103' "+
      " and fee="+notFree_price;
    String res = "";
    try{
      res = DbUtil.sqlSELECT(con,sql);
    } catch(SQLException sqle){
      System.out.println("The method isReaderPayServiceMoney for class regRdUtil Throws SQLException:"+sqle.toString());
    }
    // No result, or the -1 the code treats as a failed query, means no payment was found.
    if(res==null||res.equals("-1")||res.equals("")){
    } else {
      if(Integer.parseInt(res)>0){
        return true;
      }
    }
    return false;
  }

  /**
   * sprule is read as entries separated by ;, each holding a rule number before :. Only membership
   * is checked here, not the period.
   */
  private boolean isHasRead(String sprule,String ruleno){
    if (sprule == null || sprule.equals("")){
      return false;
    } else {
      // An empty entry, for example from a trailing ;, is skipped because the rule number must be
      // non-empty.
      String[] tmpArr = sprule.split(";");
      for (int i = 0;i<tmpArr.length;i++){
        String[] tmpArr2 = tmpArr[i].split(":");
        if(!tmpArr2[0].equals("") && tmpArr2[0].equals(ruleno)){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Looks for the reader's entry for this rule and checks its start date against the rule's
   * validity. It returns false when no entry exists or the only entry has lapsed.
   */
  private boolean isReadValidate(String sprule,String ruleno,String spvalidate,String price,String regtype_tmp){
    String tmpArr[] = sprule.split(";");
    for(int i = 0;i<tmpArr.length;i++){
      String tmpArr2[] = tmpArr[i].split(":");
      if(tmpArr2[0].equals("")){
        continue ;
      }
      // The text after : is passed to isValidate as the start day in yyyy-MM-dd form.
      if(tmpArr2[0].equals(ruleno)){
        //tmpArr2[1]找到了规则的启用时间
        //该规则启用了，再看是否有有效期
        if(isValidate(tmpArr2[1],spvalidate,price,regtype_tmp)){
          return true;  /*该用户在有效期内，不用交纳任何费用*/
        }
      }
    }
    return false;
  }



  /**
   * A validity of empty or 0 days means no limit. A start date that cannot be parsed adds SPErr
   * and is also treated as valid.
   */
  private boolean isValidate(String starDay,String spvalidate,String price,String regtype_tmp){
        /*
    starDay规则开通的日期
    spvalidate阅览规则有效期
    */
      if( spvalidate == null || spvalidate.equals("") || spvalidate.equals("0")){
        return true;//null,""
      } else{
      try{
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date starday = format.parse(starDay);
        // Example: with a validity of 30, endday is the start plus 30 days for the message, and
        // the reader is refused only from 31 days after the start. This gives one day of grace
        // beyond the displayed end.
        Date endday  = new Date(starday.getTime()+Long.parseLong(spvalidate)*3600*24*1000);
        Date endday_more = new Date(starday.getTime()+(Long.parseLong(spvalidate)+1)*3600*24*1000);
        Date to_day = new Date();
        if(to_day.after(endday_more)){ // in msgstring, the end date of expired is endday+1, so checking for condition "after" is to_day.getdate>endday+1
          if(regtype_tmp!=null&&!regtype_tmp.equals("1")){
              addMsg("SPFin","该读者已经超过了服务期限("+  (1900+starday.getYear()) + "-"+(starday.getMonth()+1) + "-"+ (starday.getDate()) + "__" + (1900+endday.getYear()) + "-"+(endday.getMonth()+1) + "-"+ (endday.getDate()) + ")，需要进行延期!");
          }else{
              addMsg("SPFin","该读者已经超过了服务期限("+  (1900+starday.getYear()) + "-"+(starday.getMonth()+1) + "-"+ (starday.getDate()) + "__" + (1900+endday.getYear()) + "-"+(endday.getMonth()+1) + "-"+ (endday.getDate()) + ")，再进行阅览需要交纳服务费" + price +"元!");
          }
          return false;
        }else if( to_day.before(starday)){
           addMsg("SP11","该读者还没有到达服务期限("+  (1900+starday.getYear()) + "-"+(starday.getMonth()+1) + "-"+ (starday.getDate()) + "__" + (1900+endday.getYear()) + "-"+(endday.getMonth()+1) + "-"+ (endday.getDate()) + ")!");
          return false;
        }else{
          addMsg("SPVAl","该读者服务有效期限为("+  (1900+starday.getYear()) + "-"+(starday.getMonth()+1) + "-"+ (starday.getDate()) + "__" + (1900+endday.getYear()) + "-"+(endday.getMonth()+1) + "-"+ (endday.getDate()) + ")!");
          return true;
        }
      } catch( ParseException ps){
        // After the ParseException, control falls through to return true, so a bad start date
        // never blocks reading.
        addMsg("SPErr","日期转换意外!");
      }
      return true;
      }
  }

  /**
     判断传进来的读者类型(rdtypeStr)是否包含读者类型(rdtype)
  */
  private boolean isHasRdType(String rdtypeStr,String rdtype){
    // A rule with no reader types listed applies to nobody.
    if(rdtypeStr == null || rdtypeStr.trim().equals("")){
      return false;
    }else{
      if(rdtypeStr.equals(rdtype)){
        return true;
      }else {
        // Otherwise the list is split on ;, so a rule listing A;B accepts reader type B. A
        // whole-string match was already accepted above.
        String[] tmpArr = rdtypeStr.split(";");
        for(int i = 0;i<tmpArr.length;i++){
          if( tmpArr[i] == "")
            continue;
          if( tmpArr[i].equals(rdtype))
            return true;
          else
            continue;
        }
      }
    }
    return false;
  }

  /**
   * Card checks for a prepaid deduction: state, start and end dates, and local or inter-library
   * permission. There is no debt, duplicate, other_lib or reading-rule check.
   */
  private boolean isCanSubtractPreFee(UserSession us,Connection con,String rdbarno){
    String strState[] ={ "有效", "验证", "丢失", "暂停", "注销" };
    boolean ret = true;
    String UserLib = us.getLibcode();
    PreparedStatement s = null;
    ResultSet res = null;
    try{
      String rdlib = "";
      Date today = new Date();
      int loanednum = 0,maxloannum = 0,maxlibloannum = 0,libloanednum = 0;
      String rdtype = "";
      String rdlibtype = "";
      int rdglobal = 0;
      String sprule = "";
      String sql = "SELECT a.rdcfstate,a.rdstartdate,a.rdenddate , a.rdlib,a.rdtype,a.rdglobal,rdlibtype,sprule "
          + " FROM reader a where a.rdid =?" ;

      s = con.prepareStatement(sql);
      s.setString(1, rdbarno);
      res = s.executeQuery();
      if(res.next()){
        rdlib = getUtil.getString(res,"rdlib");
        int fcstate = getUtil.getInt(res,"rdcfstate");
        if(fcstate != 1){
          addMsg("SP102","当前读者证处于状态： ["+strState[fcstate-1]+"]");
          ret = false;
        }
        Date d1 = res.getDate("rdstartdate");
        if(d1.after(today)){
          addMsg("SP103","读者证尚未进入使用有效期范围!");
          ret = false;
        }
        Date d2 = res.getDate("rdenddate");
        // Unlike the calendar-day check in isReaderLoanable, this compares the exact times, so a
        // card whose end date is today may already count as expired here.
        if(  d2.before(today)){
          addMsg("SP104","读者证已经过期!");
          ret = false;
        }
         rdtype = getUtil.getString(res,"rdtype");
         rdlibtype = getUtil.getString(res,"rdlibtype");
         rdglobal = getUtil.getInt(res,"rdglobal");
         sprule = getUtil.getString(res,"sprule");
      } else {
          addMsg("SP101","["+rdbarno+"]读者没有找到!");
          ret = false;
          return ret;
      }

      //判断可否阅览——此处开通要验证的
      if(rdlib.equals(UserLib)){
      	  //馆内判断
          if(!isTypeUsable(con,rdtype)) {
        	  addMsg("SP105","未开通或者该类型读者暂停阅览!");
        	  ret = false;
          }
        }else{
            //异地读者功能
            //馆际判断
                if(rdglobal == 0) {  //读者判断馆际功能的标志
                    addMsg("SP105-1","该读者未开通馆际功能!");
                    ret = false;
                }else if(!isLibTypeUsable(con,rdlibtype)){ //判断的时候是判断读者的馆际类型
                    addMsg("SP105","未开通或者该类型读者暂停馆际功能!");
                    ret = false;
                }
        }



    }catch(SQLException sqe){
      addMsg("109",sqe.toString());
      ret = false;
    } finally{
      try{
              if(res!=null) res.close();
              if(s!=null) s.close();
        }catch(Exception e){}
    }
    return ret;
  }

  /**
   * Checks whether a prepaid balance could be deducted and reports it; no account data is written
   * here. SUCCESS is 1 only when the card checks pass and the balance is above zero.
   */
  public String subtractPreFee(Connection con,UserSession us,String rdid,String work_local){

	String UserLib = us.getLibcode();
	String success = "0";
	double prefee = 0.0;  //用户余额
	// A blank reader ID skips both checks, leaving SUCCESS 0 and PREPAREFEE 0.
	if(rdid!=null&&!rdid.equals("")){

        //读者可用并且是有效证
        if(isCanSubtractPreFee(us,con,rdid)){
        	success = "1";
        }

		//判断余额
        prefee = getPrepareFee(con,rdid);
        // !(prefee > 0) also rejects a zero balance and the 0 that getPrepareFee returns on
        // errors.
        if(!(prefee > 0)){
            addMsg("SP105","该读者的预付款金额为"+prefee+"元，不可进行扣除操作!");
        	success = "0";
          }
    }
    // vMsg is not cleared first, so notices left from an earlier request on this instance are
    // included.
    String reader= getReaderInfo(con,rdid);
    String message = wrapMsg();
      //增加当前外借user所在地点的LocaName
    String sql3= "";
    try{
        sql3 = "select localcode,name from p_local where libcode='"+sqlText(UserLib) + "'";
        if(UserLib.equals("999")) sql3 = "select localcode,name from p_local";
        sql3 = DbUtil.xmlQuery(con,sql3);
        // Strips the same 23-character header as getLoanList. For code 999, every location is
        // listed, with no sprdtype filter unlike wrapReturn.
        if(sql3.length()>23){
            sql3 = sql3.substring(23);
        }
    } catch (SQLException e){System.out.println(e.toString());}

    // WORKLIBLOCAL echoes the work_local argument rather than the location this instance was built
    // with.
    String retStr = "<RETURN>"+
        "<SUCCESS>"+success+"</SUCCESS>"+
        message+reader+
        us.getSessionXML()+
        "<LOCALNAME>"+sql3+"</LOCALNAME>"+
        "<WORKLIBLOCAL>"+work_local+"</WORKLIBLOCAL>"+
        "<PREPAREFEE>"+prefee+"</PREPAREFEE>"+
        "</RETURN>";
    return retStr;
  }


  /**
   * Stand-alone run that uses no database: it adds a 30-day validity to a fixed start day and
   * prints the expired-period message with underscores as separators.
   */
  public static void main(String[] args) throws Exception{


    String starDay = "2004-05-09";
      String spvalidate ="30";
      String price = "1.0";
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
      Date starday = format.parse(starDay);
      Date endday  = new Date();
      long dd = Long.parseLong(spvalidate);
      System.out.println(dd);
      long ss = dd*3600*24*1000;
      endday.setTime(starday.getTime()+ss);
      Date to_day = new Date();
      System.out.println("该读者已经超过了服务期限("+  (1900+starday.getYear()) + "_"+(starday.getMonth()+1) + "_"+ (starday.getDate()) + "___" + (1900+endday.getYear()) + "_"+(endday.getMonth()+1) + "_"+ (endday.getDate()) + ")，再进行阅览需要交纳服务费" + price +"元!");
  }
}
