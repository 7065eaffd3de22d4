/*
 * Serves the reading-room registration pages. It also serves the special-loan query, statistics,
 * overdue-mail and chart pages. processRequest picks one branch from the cmdACT parameter, after a
 * shared preamble that runs in a fixed order. The preamble requires a logged-in UserSession,
 * builds worksite and session XML fragments, takes a pooled Connection, loads LibraryConfig and
 * caches a BarcodeUtil in the HTTP session. Each branch checks its own privilege and queries
 * through DbUtil, regRdUtil or raw JDBC. It then merges sessionXML into the result and writes it
 * through xmlUtils as XML, XSL-rendered HTML, an error page, a chart, or a GBK tab-separated
 * download. The connection is closed early by many branches and again, if still open, in the
 * finally block.
 */
package com.selledor.servlets;

import com.selledor.utils.BarcodeUtil;
import com.selledor.utils.BookBean;
import com.selledor.utils.ChartRender;
import com.selledor.utils.CommonUtil;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbImplJDBC;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.ReaderBean;
import com.selledor.utils.SendMail;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.regRdUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * GET and POST both end in processRequest. The only instance state is the connection cache set in
 * init, which every concurrent request shares; per-request data lives in local variables and the
 * HTTP session.
 */
public class regRead extends HttpServlet
 {
    /**
     * Assigned once in init and only read afterwards. Each request borrows its own Connection from
     * it and closes that connection before returning.
     */
    DbConnectionCache cp ;
public void init(ServletConfig config) throws ServletException {
	   
        super.init(config);
    try {   
     // A failure to obtain the cache is rethrown as ServletException, so the servlet never runs
     // requests without a pool.
     cp = DbConnectionCache.getInstance();
      
       } catch (Exception e) {throw new ServletException(e.toString());}
  }
  public void destroy()  { }
  /**
   * Order matters: encoding, session check, config load, BarcodeUtil caching and privilege flags
   * all happen before the cmdACT dispatch, because every branch reads the values they produce.
   * There is no final else, so an unrecognised cmdACT writes no body.
   */
  protected void processRequest(HttpServletRequest req, HttpServletResponse res)
   throws ServletException, IOException  {
        
    // Must be called before the first getParameter, otherwise the container has already decoded
    // the Chinese form fields with its default charset.
    req.setCharacterEncoding("UTF-8");
   // These three headers stop browsers and proxies from reusing an old registration page. Expires
   // 0 marks the response as already expired.
   res.setHeader("Cache-Control", "no-cache");   
   res.setHeader("Pragma","no-cache");   
   res.setDateHeader ("Expires", 0); 
   String xmlString="";
   String retString="";
   // cmdACT selects the branch. A request without it fails on cmdACT.equals, and that
   // NullPointerException is turned into an error page by the handler at the end of the method.
   String cmdACT=req.getParameter("cmdACT");
   // sql, mod and xsl are passed straight on to DbUtil and xmlUtils. The readerLendSTA,
   // bookLendSTA and *PLACE branches use this request sql as their leading query.
   String sql=req.getParameter("sql");
   String mod=req.getParameter("mod");
   String xsl=req.getParameter("xsl");
   UserSession us=null;
   // getSession(true) creates a session if needed, so the "op" lookup cannot fail on a missing
   // session. A missing UserSession redirects to noLogin.html before any database work.
   HttpSession session = req.getSession(true);
   us = (UserSession)session.getAttribute("op");
   if (us==null) {res.sendRedirect("noLogin.html"); return;}
   String  UserLib=us.getLibcode();
   String sessionXML = us.getSessionXML();  
   //工作地点列表，以分号分隔，转换为XML
   String worksiteStr = us.getWorkSite();
   String worksiteXml = "<WORKSITEXML></WORKSITEXML>";
   // Turns the semicolon-separated worksite list into ROW/SITE elements and skips empty entries.
   // For example "A;;B;" yields two rows, A and B. If every entry is empty, the empty WORKSITEXML
   // element is kept.
   if (worksiteStr != null)
   {
	   String worksite[] = worksiteStr.split(";");
	   String tmpxml = "";
	   for (int i = 0; i < worksite.length; i++)
	   {
		   if (worksite[i] != null && !worksite[i].equals(""))
		   {
			   tmpxml += "<ROW><SITE>" + worksite[i] + "</SITE></ROW>\n";
		   }
	   }
	   if (!tmpxml.equals(""))
	   {
		   worksiteXml = "<WORKSITEXML>\n" + tmpxml + "</WORKSITEXML>";
	   }
   }
   
  
  Connection con = null;
  try
   {
	// The connection is taken inside the try so that the finally block can close it whichever
	// branch returns or throws.
	con=cp.getConnection();
	// LibraryConfig is reloaded on every request with this connection, before the flag getters
	// below are read.
	LibraryConfig.loadConfig(con);
	/*
	 * 通过参数判断“证号查证件号|证件号查证号”是否为真，真为：证件号查证号，假为：证号查证件号
	 */
	String isCardidChangeRdid="false";
	// isCardidChangeRdid becomes "true" only when the config flag is 1. The isGzlib check below
	// can still force it back to "false".
	int isCardidChangeRdidFlag= LibraryConfig.getIsHnlibCardidChangeRdid();
	if(isCardidChangeRdidFlag==1){
		isCardidChangeRdid="true";
	}
	/*
	 * 证件号就是证号：默认值为"false"
	 */
	int isGZLibFlag = LibraryConfig.getIsGzlib();
			
	String isGZLib = "false";
	if(isGZLibFlag==1){
		isGZLib = "true";
	}
	
	// The Gzlib setting wins over the other one. With both config flags equal to 1,
	// ISCARDIDCHANGERDID is sent as false.
	if(isGZLib!=null && isGZLib.trim().equals("true")){
		isCardidChangeRdid="false";
	}
	
	// When the page does not send inputType, the default follows the flag above: "card" if
	// certificate-number lookup is on, otherwise "rdid".
	String inputCardType =req.getParameter("inputType");
	if(inputCardType==null || inputCardType.equals("")){
		if(isCardidChangeRdid.equals("true")){
			inputCardType = "card";
		}else{
			inputCardType = "rdid";
		}
	}
	
	// INPUTCARDTYPE is appended to the end, then the worksite XML and ISCARDIDCHANGERDID are
	// prepended. Most branches merge this combined fragment into their response.
	sessionXML += "<INPUTCARDTYPE>"+inputCardType+"</INPUTCARDTYPE>";
	sessionXML = worksiteXml + "<ISCARDIDCHANGERDID>"+isCardidChangeRdid.trim()+"</ISCARDIDCHANGERDID>"+sessionXML;
    
    BarcodeUtil barUtil = null;
    try{
    	// The BarcodeUtil is built and initialised once per HTTP session under "BARUTIL" and
    	// reused on later requests. If init fails, an error page is written and the request ends,
    	// and the finally block still closes the connection.
    	barUtil = (BarcodeUtil)session.getAttribute("BARUTIL");
    	if (barUtil == null){
    		barUtil = new BarcodeUtil();
    		barUtil.init(con,us.getLibcode());
    		session.setAttribute("BARUTIL",barUtil);
    	}
    }catch(Exception e){
    	xmlUtils.errorHTML(res,"条码结构参数失败!请关闭该窗口然后重新登录!");
    	return;
    }
                               
    // Both flags start at "1" and drop to "0" when the operator lacks the matching privilege. They
    // are echoed as HAVE_REPEAT and HAVE_CANCLELIST in the initReadLogin and readLogin responses.
    String have_repeat="1";//为是否显示允许重复登记;为1,允许;为0,不允许
    String have_cancleList="1";//为是否显示取消登记列表;为1,允许;为0,不允许
    if(!us.hasPriv("EleReadingUtil_noRepeat")){have_repeat="0";}
    if(!us.hasPriv("EleReadingUtil_cancleList")){have_cancleList="0";}
    
  // Lists special-loan rules for one sprdtype together with the library locations. The two queries
  // are joined with "]]" and sent to DbUtil.doSEL as a single batch.
  if (cmdACT.equals("linkSerTypeList"))
    {
     if (!us.hasPriv("regRead_linkSerTypeList"))
     {xmlUtils.errorHTML(res,"您没有专项流通参数设置的权限！"); con.close(); return;}
   
     String sprdtype=req.getParameter("sprdtype");
     // sprdtype is passed through CommonUtil.sqlValidate because it is placed unquoted in the
     // WHERE clause.
     sprdtype = CommonUtil.sqlValidate(sprdtype);
     // Library code 999 drops every libcode filter. Any other library sees its own rules plus
     // those stored under 999, and only its own locations.
     if(UserLib.equals("999"))
      sql="select ruleno,libcode,liblocal,rdtype,SPDESC,PRICE,BORROWDATE,LOANNUM,OVERFEE,MAXFEE,RENEWNUM,SPDEPOSIT,SPVALIDATE"
       +" from p_serloan where sprdtype="+sprdtype+"]] "
       +"select * from p_local";
     else
      sql="select ruleno,libcode,liblocal,rdtype,SPDESC,PRICE,BORROWDATE,LOANNUM,OVERFEE,MAXFEE,RENEWNUM,SPDEPOSIT,SPVALIDATE"
       +" from p_serloan where (libcode='"+UserLib+"' or libcode='999') and sprdtype="+sprdtype+" ]] "
       +"select * from p_local where libcode='"+UserLib+"'";
     xmlString=DbUtil.doSEL(con,sql,mod,xsl);
     xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
     xmlUtils.showXMLPage(res,xmlString);        
    
   }else if (cmdACT.equals("initReadLogin")){
	     // Builds the first reading-registration screen from the location list, the operator's
	     // work_para toggles, the library-level flags and sessionXML.
	     if (!us.hasPriv("regRead_readLogin"))
	     {xmlUtils.errorHTML(res,"您没有专项阅览登记的权限！"); con.close(); return;}
	     // Only locations that have a p_serloan rule with sprdtype=1 for this library are offered.
	     // For library 999 the library filter is dropped.
	     String sql2 = "select localcode,name from p_local where libcode='"+UserLib+"' and localcode in(select liblocal from p_serloan where libcode='"+UserLib+"' and sprdtype=1)";
	     if(UserLib.equals("999")) {
	    	 sql2 = "select localcode,name from p_local where localcode in(select liblocal from p_serloan where sprdtype=1)";
	     }
	     sql2 = DbUtil.xmlQuery(con, sql2);
	     String chkrdid="";//是否使用多证号形式
	     String chkRdIsOtherLib="";
	     String chkListlocalRead="";//是否分库查询
	     String chkCertify="";//是否使用证件号
	     String handputName="";//是否手工录入姓名
	     String chkRdIsOwed="";//欠费读者有效
	     String isMusic="";  //是否为音像机读登记 
	     // Reads the operator's seven work_para toggles as one "]]"-joined row. When there is no
	     // row (no "]]" in the result), a row with zero defaults is inserted, and this response
	     // sends empty values for those fields.
	     String chkrdidAndLib = DbUtil.sqlSELECT(con, "select dobrdid,REGRDISOTHERLIB,listlocalread,islimitcertify,handPutName,regrdisOwed,isMusic from work_para where userid='"+us.getLoginID()+"'");
	
	     if(chkrdidAndLib.indexOf("]]")!=-1){
	    	 String[] arr = chkrdidAndLib.split("]]");
	    	 chkrdid = arr[0];
	    	 chkRdIsOtherLib = arr[1];
	    	 chkListlocalRead = arr[2];
	    	 chkCertify = arr[3];
	    	 handputName = arr[4];
	    	 chkRdIsOwed = arr[5];
	    	 isMusic = arr[6];     //是否为音像机读登记 
	     }else{
	    	 String insertSql = "insert into  work_para(USERID,DOBRDID,REGRDISOTHERLIB,islimitcertify,handPutName,regrdisOwed,isMusic) values('"+us.getLoginID()+"',0,0,0,0,0,0)";
	    	 DbUtil.doDML(con, insertSql, "oneDML");
	     }
	     // Drops the first 23 characters of the xmlQuery result when it is longer than that,
	     // before the location list is embedded inside LOCALNAME.
	     if(sql2.length()>23){
	         sql2=sql2.substring(23);
	     }
	     // iscanfee tells the page whether the operator holds readerAdmin_listSpRead. It is
	     // appended to sessionXML, which is embedded in the RETURN element.
	     if(us.hasPriv("readerAdmin_listSpRead")){
	    	 sessionXML += "<iscanfee>true</iscanfee>";
	     }else{
	    	 sessionXML += "<iscanfee>false</iscanfee>";
	     }
	     String libPara_sql = "select is_allow_notreader_reg from p_libpara where libcode='"+us.getLibcode()+"'";
	     String isAllowNotReaderReg = DbUtil.sqlSELECT(con, libPara_sql);
	     String liblocal = req.getParameter("liblocal");
	     String freshTime = req.getParameter("freshTime");
	     // freshTime defaults to "0" and is echoed back so that the page keeps its refresh
	     // setting.
	     if(freshTime==null || freshTime.equals("")){
	    	 freshTime = "0";
	     }
	     freshTime = "<FRESHTIME>"+freshTime+"</FRESHTIME>";
	     String workLiblocal="";
	     if(liblocal!=null && !liblocal.equals("")){
	    	 workLiblocal ="<WORKLIBLOCAL>"+liblocal+"</WORKLIBLOCAL>";
	     }
	     // The saved handPutName and islimitcertify values from work_para are replaced by the
	     // privilege checks. The page therefore reflects the operator's rights, not the stored
	     // toggles.
	     if(!us.hasPriv("regNotRead_allowUsedByHand")){
	    	 handputName = "0";
	     }else{
	    	 handputName = "1";
	     }
	     if(!us.hasPriv("regNotRead_idCardLimited")){
	    	 chkCertify = "0";
	     }else{
	    	 chkCertify = "1";
	     }
        // readtype goes through CommonUtil.sqlValidate before being echoed. The remaining elements
        // are assembled in a fixed order inside RETURN and rendered with the request's XSL.
        xmlString =  "<RETURN><READTYPE>"+CommonUtil.sqlValidate(req.getParameter("readtype"))+"</READTYPE>"+
        		"<LOCALNAME>"+sql2+"</LOCALNAME>"+
        		"<CHKRDID>"+chkrdid+"</CHKRDID>"+
        		"<CHKLISTLOCALREAD>"+chkListlocalRead+"</CHKLISTLOCALREAD>"+
        		"<OTHER_LIB>"+chkRdIsOtherLib+"</OTHER_LIB>"
        		+"<HAVE_REPEAT>"+have_repeat+"</HAVE_REPEAT>"
        		+"<HAVE_CANCLELIST>"+have_cancleList+"</HAVE_CANCLELIST>"
        		+"<ISALLOWNOTREADERREG>"+isAllowNotReaderReg+"</ISALLOWNOTREADERREG>"
        		+"<HANDPUTNAME>"+handputName+"</HANDPUTNAME>"
        		+"<CHECERTIFY>"+chkCertify+"</CHECERTIFY>"
        		+"<OWEDREADER>"+chkRdIsOwed+"</OWEDREADER>"
        		+"<ISMUSIC>"+isMusic+"</ISMUSIC>"  //音像机读登记
        		+ sessionXML+workLiblocal+freshTime+"</RETURN>";
        xmlUtils.showXSLPage(res,xmlString,xsl);
    
   }else if (cmdACT.equals("readLogin"))
    {
     // Handles one registration action: it removes a record, registers a reader, or registers a
     // book for the current reader, then decorates the RETURN XML with page settings.
     if (!us.hasPriv("regRead_readLogin"))
     {xmlUtils.errorHTML(res,"您没有阅览登记的权限！"); con.close(); return;}
      String rdid,barcode,readtype,other_lib,rowid,object,chkrdid;
      rdid = req.getParameter("rdid");//读者条码号
      barcode=req.getParameter("barcode");//图书条码号
      //翻译条码号，为纯数字条码
     barcode = barUtil.translateBookbar(barcode);
     
      readtype=req.getParameter("readtype");//   借阅登记类型
      readtype = CommonUtil.sqlValidate(readtype);
      rowid=req.getParameter("rowid");//要删除的记录
      other_lib=req.getParameter("other_lib");//是否为他馆登录
      object=req.getParameter("object");//要插入的记录类型
      chkrdid = req.getParameter("isDiscRdid");
      String	isAllowNoReader = "";
      String inputName = req.getParameter("rdname_input");//手工录入用户姓名
      String chkCertify = req.getParameter("chkCertify");//是否限定用户身份证进行登记
      String isReader = req.getParameter("isReader");//手工录入是  姓名录入(true),编号录入(false)
      String handput = req.getParameter("handput");//是否允许手工录入用户名
      String workLibLocal = req.getParameter("workLibLocal");  //快速切换的馆藏地点
      String freshTime  = req.getParameter("freshTime");
      String isOwedreader  = req.getParameter("isOwedreader");//欠费读者有效
      if(freshTime==null || freshTime.equals("")){
    	  freshTime = "0";
      }
      freshTime = "<FRESHTIME>"+freshTime+"</FRESHTIME>";
      int isrdidDob = 0; //是否复合证 
      // isDiscRdid "0" means the reader must not already be present in reg_readsingle. When
      // p_libpara.noRepeatReg is "0" the lookup covers every location; otherwise it is limited to
      // workLibLocal.
      if(chkrdid.equals("0")){
    	  String chkAllowRepeat_sql = "select noRepeatReg,is_allow_notreader_reg from p_libpara where libcode='"+UserLib+"'";
    	  String isRep = DbUtil.sqlSELECT(con, chkAllowRepeat_sql);
    	  String  chkrdid_sql  = "";
    	  String  isRepStr = "";
    	  // The p_libpara row holds two "]]"-joined columns. With no row, isRepStr stays "" and
    	  // the location-scoped lookup is used.
    	  if(isRep.indexOf("]]")!=-1){
    		  String[] arr_para = isRep.split("]]");
    		  isRepStr = arr_para[0];
    		  isAllowNoReader = arr_para[1];
    	  }
    	  if(isRepStr.equals("0")){
    		  chkrdid_sql = "select rdid from reg_readsingle where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";
          }else{//识别馆藏地
        	  chkrdid_sql = "select rdid from reg_readsingle where "+
                  		"rdid='"+StringUtil.changeForSafeSql(rdid)+"' and liblocal='"+StringUtil.changeForSafeSql(workLibLocal)+"'";
          }
    	  String reStr = DbUtil.sqlSELECT(con, chkrdid_sql);
    	  // Any non-empty lookup result sets isrdidDob to 1, and regRdUtil receives that flag for
    	  // the reader already registered.
    	  if(!reStr.equals("") && reStr!=null ){
    		  isrdidDob=1;
    	  }
      }else{//查询读者的类型，是不是支持非读者登记 isReader
    	  // In this branch only is_allow_notreader_reg is read. An empty result leaves
    	  // isAllowNoReader as "".
    	  String chkAllowRepeat_sql = "select is_allow_notreader_reg from p_libpara where libcode='"+UserLib+"'";
    	  String allowRd = DbUtil.sqlSELECT(con, chkAllowRepeat_sql);
    	  if(allowRd!=null && !allowRd.equals("")){
    		  isAllowNoReader = allowRd;
    	  }
      }
     
      // As in initReadLogin, the handput and chkCertify values sent by the page are replaced by
      // the operator's privileges before being echoed.
      if(!us.hasPriv("regNotRead_allowUsedByHand")){
     	 handput = "0";
      }else{
     	 handput = "1";
      }
      if(!us.hasPriv("regNotRead_idCardLimited")){
     	 chkCertify = "0";
      }else{
     	 chkCertify = "1";
      }
      int message = 1;//提示信息
      String mes_str = "";//提示信息
      // A new regRdUtil is built for each request around the selected location, and the isPayTimes
      // setting is given to it before any process call.
      regRdUtil  regReadUtil= new   regRdUtil(workLibLocal);
	
	  String isPayTimes = req.getParameter("isPayTimes");
	  regReadUtil.setIsPayTimes(isPayTimes);
	 
      // Defaults: readtype "1", other_lib "0" and isOwedreader "0" when these are missing or
      // empty.
      if(readtype==null || readtype.equals("")){readtype="1";}
      if(other_lib==null || other_lib.equals("")){other_lib="0";}
      if(isOwedreader==null || isOwedreader.equals("")){isOwedreader="0";}
     // A non-empty rowid takes priority and deletes that reg_read row. When isDiscRdid is "0", the
     // reg_readsingle row with the same rowid is deleted too. suc becomes 0 if either delete
     // returns "-1", and wrapReturn still builds the normal response.
     if(rowid!=null && !rowid.equals("")){//删除reg_read中的一笔数据
    	  xmlString=DbUtil.sqlDML (con,"delete from reg_read where rowid='"+StringUtil.changeForSafeSql(rowid)+"'");
    	  //错误处理
    	  int suc=1;
    	  if(xmlString.equals("-1")){suc=0;}
       //判断是否为复合证,如果是,删除reg_readsingle中的记录
    	  if(chkrdid.equals("0")){
    		  xmlString=DbUtil.sqlDML (con,"delete from reg_readsingle where rowid='"+StringUtil.changeForSafeSql(rowid)+"'");
    	  }
    	  if(chkrdid.equals("0") && xmlString.equals("-1")){suc=0;}
    	  xmlString=regReadUtil.wrapReturn(us,con,suc,"rdid",rdid,barcode,readtype,other_lib,chkrdid,isOwedreader);
      }else if(object.equals("reader") || object.equals("serPrice")){//登入一个 reader
    	  if(object.equals("serPrice")){
    		  String  sprule=req.getParameter("sprule");//规则编码
        	  String  ruleno=req.getParameter("ruleno");//规则
        	  String  spvalidate=req.getParameter("spvalidate");//有效期
        	  String  price=req.getParameter("price");//价格
    	  }
    	  // The non-reader path runs only when the library allows it (isAllowNoReader "1") and the
    	  // page says the input is a name (isReader "true"). Every other case goes through
    	  // processReader with the owed-reader setting.
    	  if(isAllowNoReader.equals("1")&& isReader.equals("true")){
    		  xmlString=regReadUtil.processNotReader(us,con,rdid,readtype,other_lib,isrdidDob,chkrdid,inputName);
    	  }else{
    		  xmlString=regReadUtil.processReader(us,con,rdid,readtype,other_lib,isrdidDob,chkrdid,isOwedreader);
    	  }
        
      }else if(object.equals("book")){//给当前reg_book中的 reader登记一本
    	  // Registers the translated barcode for the reader and passes the same duplicate flag and
    	  // owed-reader setting as the reader path.
    	  xmlString=regReadUtil.processBook(us,con,rdid,barcode,readtype,other_lib,isrdidDob,chkrdid,isOwedreader);
      }
      regReadUtil=null;//清空regReadUtil
      
      // The inserts below work only if the regRdUtil result contains "</RETURN>". Each replaceAll
      // puts its element just before the closing tag, so the elements appear in call order.
      if(us.hasPriv("readerAdmin_listSpRead"))
      {
  		if (xmlString.indexOf("</RETURN>")!=-1)
  		{
  			xmlString = xmlString.replaceAll("</RETURN>", "<iscanfee>true</iscanfee>\n</RETURN>");
  		}
  	  }else{
  		  if (xmlString.indexOf("</RETURN>")!=-1)
  		  {
  			  xmlString = xmlString.replaceAll("</RETURN>", "<iscanfee>false</iscanfee>\n</RETURN>");
  		  }
	     }
      // work_para is read again here because the list-local flag and isMusic come from the
      // operator's stored settings. Index 0 is listlocalread and index 3 is isMusic, matching the
      // select order.
      String workPara = DbUtil.sqlSELECT(con, "select listlocalread,handputname,islimitcertify,isMusic from work_para where userid='"+us.getLoginID()+"'");
      String[]  arrPara = workPara.split("]]");
      String isListCurLocRead=arrPara[0];
      String isMusic = arrPara[3];
      // hidePostFour comes from the P_LIBCODE row with the fixed code 'YNUL', whatever the
      // operator's library is.
      String hidePostFour=DbUtil.sqlSELECT(con, "select hidePostFour from P_LIBCODE where libcode = 'YNUL'");
      xmlString = xmlString.replaceAll("</RETURN>","<CHKLISTLOCALREAD>"+isListCurLocRead+"</CHKLISTLOCALREAD></RETURN>");
      xmlString = xmlString.replaceAll("</RETURN>", "<HAVE_REPEAT>"+have_repeat+"</HAVE_REPEAT></RETURN>");
      xmlString = xmlString.replaceAll("</RETURN>", "<HAVE_CANCLELIST>"+have_cancleList+"</HAVE_CANCLELIST></RETURN>");
      // rdid is XML-escaped with escapeText before being inserted, because it is echoed from the
      // request into the XML.
      xmlString = xmlString.replaceAll("</RETURN>","<RDID>"+xmlUtils.escapeText(rdid)+"</RDID></RETURN>");//自定义提示信息,后台传递前台的值
      xmlString = xmlString.replaceAll("</RETURN>","<HANDPUTNAME>"+handput+"</HANDPUTNAME></RETURN>");
      xmlString = xmlString.replaceAll("</RETURN>","<CHECERTIFY>"+chkCertify+"</CHECERTIFY></RETURN>");
      xmlString = xmlString.replaceAll("</RETURN>","<ISALLOWNOTREADERREG>"+isAllowNoReader+"</ISALLOWNOTREADERREG></RETURN>");
  	  xmlString =xmlString.replaceAll("</RETURN>",freshTime+"</RETURN>");
   	  xmlString = xmlString.replaceAll("</RETURN>",worksiteXml+"</RETURN>");
      xmlString = xmlString.replaceAll("</RETURN>","<ISMUSIC>"+isMusic+"</ISMUSIC></RETURN>");
     xmlString = xmlString.replaceAll("</RETURN>","<INPUTCARDTYPE>"+inputCardType+"</INPUTCARDTYPE>"+"</RETURN>");
     xmlString = xmlString.replaceAll("</RETURN>","<HIDEPOSTFOUR>"+hidePostFour+"</HIDEPOSTFOUR>"+"</RETURN>");    
     xmlUtils.showXSLPage(res,xmlString,xsl);
    
    
   }else if(cmdACT.equals("delrdid"))
   {
   // Clears duplicate-check entries from reg_readsingle. With isSingle "1" only the given reader
   // is removed; otherwise the whole table is cleared.
   if (!us.hasPriv("regRead_readLogin"))
   {xmlUtils.errorHTML(res,"您没有阅览登记的权限！"); con.close(); return;}
   String rdid=req.getParameter("rdid");//获取rdid
   String isSingle=req.getParameter("isSingle");//获取是否只删除本条数据
   String totsql1="select count(*) from reg_readsingle";
   if(isSingle.equals("1"))
   {totsql1= totsql1+" where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";}
   
   // The count is taken before the delete so that the log entry records how many rows the deletion
   // covered.
   String totString1=DbUtil.sqlSELECT (con,totsql1);
   
   String delsql="delete from reg_readsingle ";
   if(isSingle.equals("1"))
   {delsql= delsql+" where rdid='"+StringUtil.changeForSafeSql(rdid)+"'";}
   	
   xmlString=DbUtil.sqlDML (con,delsql);
   String suc="1";
   String data4="全部删除成功";
   // When the delete returns "-1", the response code becomes "0" and the log text becomes the
   // failure message.
   if(xmlString.equals("-1")){suc="0";data4="全部删除失败";}
   if(isSingle.equals("1"))
   {
   us.log(con,"40e04" ,rdid, "", "共"+totString1+"个读者",  data4);//记录日志
   }
   else
   { 
   us.log(con,"40e04" , "","", "共"+totString1+"个读者",  data4);//记录日志
   } 
   // The table is counted again after the delete, and the response is "suc|remaining". For
   // example, clearing 5 rows successfully answers "1|0".
   String totsql="select count(*) from reg_readsingle";   //重新查询reg_readsingle表，查看表中记录的数量
   String totString=DbUtil.sqlSELECT (con,totsql);  
  // 将结果写入xml并发送给前台。
   suc=suc+"|"+totString;
   String retXml="<RETXML>"+suc+"</RETXML>";   
   
   xmlUtils.showXMLPage(res,retXml);
   
   
  }else if(cmdACT.equals("chDobrdid"))
   {
    // This and the next six branches each update a single column of the operator's own work_para
    // row from one request parameter. They answer <RETXML>1</RETXML>, or 0 when sqlDML returns
    // "-1".
    String dobrdidValue=req.getParameter("dobrdidValue");//是否使用多证号形式
    String upsql="update work_para set dobrdid='"+StringUtil.changeForSafeSql(dobrdidValue)+"' where userid='"+us.getLoginID()+"'";
    xmlString=DbUtil.sqlDML (con,upsql);
    int suc=1;
    if(xmlString.equals("-1")){suc=0;}
    String retXml="<RETXML>"+suc+"</RETXML>";
    xmlUtils.showXMLPage(res,retXml);
   } else if(cmdACT.equals("chMusic"))//音像登记 chMusic
   {
    // Stores the audio-visual registration toggle that initReadLogin and readLogin read back as
    // ISMUSIC.
    String isMusic=req.getParameter("isMusic");//是否为音像机读登记
    String upsql="update work_para set isMusic='"+StringUtil.changeForSafeSql(isMusic)+"' where userid='"+us.getLoginID()+"'";
    xmlString=DbUtil.sqlDML (con,upsql);
    int suc=1;
    if(xmlString.equals("-1")){suc=0;}
    String retXml="<RETXML>"+suc+"</RETXML>";
    xmlUtils.showXMLPage(res,retXml);
   }else if(cmdACT.equals("chRdIsROtherLib"))//是否允许他馆读者登记
   {
    // Stores REGRDISOTHERLIB, which initReadLogin reads back as OTHER_LIB.
    String regRdIsOtherLib=req.getParameter("regRdIsOtherLib");//是否允许他馆读者登记
    String upsql="update work_para set REGRDISOTHERLIB='"+StringUtil.changeForSafeSql(regRdIsOtherLib)+"' where userid='"+us.getLoginID()+"'";
    xmlString=DbUtil.sqlDML (con,upsql);
    int suc=1;
    if(xmlString.equals("-1")){suc=0;}
    String retXml="<RETXML>"+suc+"</RETXML>";
    xmlUtils.showXMLPage(res,retXml);
   }else if(cmdACT.equals("chRdIsOwedreader"))//欠费读者是否有效
   {
    // Stores regrdisOwed, which initReadLogin reads back as OWEDREADER.
    String regRdIsOwed=req.getParameter("regRdIsOwed");//欠费读者是否有效
    String upsql="update work_para set regrdisOwed='"+StringUtil.changeForSafeSql(regRdIsOwed)+"' where userid='"+us.getLoginID()+"'";
    xmlString=DbUtil.sqlDML (con,upsql);
    int suc=1;
    if(xmlString.equals("-1")){suc=0;}
    String retXml="<RETXML>"+suc+"</RETXML>";
    xmlUtils.showXMLPage(res,retXml);
   }else if(cmdACT.equals("isListLocalRead")) //是否分库登记
   {
    // Stores listlocalread, which readLogin reads back as CHKLISTLOCALREAD.
    String isflag=req.getParameter("isflag");
    String upsql="update work_para set listlocalread='"+StringUtil.changeForSafeSql(isflag)+"' where userid='"+us.getLoginID()+"'";
    xmlString=DbUtil.sqlDML (con,upsql);
    int suc=1;
    if(xmlString.equals("-1")){suc=0;}
    String retXml="<RETXML>"+suc+"</RETXML>";
    xmlUtils.showXMLPage(res,retXml);
   }else if(cmdACT.equals("handPutName")){ //是否手工录入姓名
	   // Stores handPutName. Both readLogin and initReadLogin then replace it with the
	   // regNotRead_allowUsedByHand privilege.
	   String isflag=req.getParameter("isflag");
	    String upsql="update work_para set handPutName='"+StringUtil.changeForSafeSql(isflag)+"' where userid='"+us.getLoginID()+"'";
	    xmlString=DbUtil.sqlDML (con,upsql);
	    int suc=1;
	    if(xmlString.equals("-1")){suc=0;}
	    String retXml="<RETXML>"+suc+"</RETXML>";
	    xmlUtils.showXMLPage(res,retXml); 
   }else if(cmdACT.equals("chkLmtCertify")){ //是否设置证件号上机读
	   // Stores islimitcertify. Both registration branches then replace it with the
	   // regNotRead_idCardLimited privilege.
	   String isflag=req.getParameter("isflag");
	    String upsql="update work_para set islimitcertify='"+StringUtil.changeForSafeSql(isflag)+"' where userid='"+us.getLoginID()+"'";
	    xmlString=DbUtil.sqlDML (con,upsql);
	    int suc=1;
	    if(xmlString.equals("-1")){suc=0;}
	    String retXml="<RETXML>"+suc+"</RETXML>";
	    xmlUtils.showXMLPage(res,retXml); 
   }else if(cmdACT.equals("chkRdid")){
	   //读者不存在返回-2，读者证无效返回-1，否则返回读者证号
	    String rdid = req.getParameter("rdid");
	    // Two-stage lookup by reader number or certificate number, one row at most (rownum<2). An
	    // unknown input gives -2. A reader who exists but lacks rdcfstate=1 with a future
	    // rdenddate gives -1. Otherwise the reader number is returned.
	    String selsql = "select rdid from reader where (rdid='"+StringUtil.changeForSafeSql(rdid)+"'"+" or rdcertify='"+StringUtil.changeForSafeSql(rdid)+"') and rownum<2";
	    String retStr = DbUtil.sqlSELECT(con, selsql);
	    if(retStr==null || retStr.equals("") || retStr.equals("-1")){
	    	retStr = "-2";
	    }else{
	    	 selsql = "select rdid from reader where (rdid='"+StringUtil.changeForSafeSql(rdid)+"'"+" or rdcertify='"+StringUtil.changeForSafeSql(rdid)+"')  "+
         		"and rdcfstate=1 and rdenddate>sysdate and rownum<2";
        	 retStr = DbUtil.sqlSELECT(con, selsql);
        	 if(retStr==null || retStr.equals("") || retStr.equals("-1")){
        		 retStr = "-1";
        	 }
	    }
	    String retXml="<RETXML>"+retStr+"</RETXML>";
        xmlUtils.showXMLPage(res,retXml);
   }else if (cmdACT.equals("historyList"))
    {
     if (!us.hasPriv("regRead_historyList"))
     {xmlUtils.errorHTML(res,"您没有专项阅览查询的权限！"); con.close(); return;}       
      // showpagebib arrives 1-based and is made 0-based for xmlAdmin. A missing or non-numeric
      // value throws and ends in ServletException.
      int showpagebib=new Integer(req.getParameter("showpagebib")).intValue();

      showpagebib=showpagebib-1;
      
   
     String filter="";//定义一个空字符串
     String sign ="";
      // Outside library 999 the history is limited to the operator's library. The text, date and
      // order clauses are added after this.
      if(!UserLib.equals("999")){filter=filter+" where r.libcode='"+UserLib+"'";}
      String selecttype=req.getParameter("selecttype")==null?"":req.getParameter("selecttype");
      String selecttext=req.getParameter("selecttext")==null?"":req.getParameter("selecttext");
      String startdate=req.getParameter("STARDATE")==null?"":req.getParameter("STARDATE");
      String enddate=req.getParameter("ENDDATE")==null?"":req.getParameter("ENDDATE");
      
      if(!selecttext.equals("")){
	        if (filter.trim()!="")
	        {
	            sign =" and ";
	        } else sign=" where ";
	    // selecttype is inserted as a column name. Anything other than word characters and dots is
	    // refused with an error page before the query is built.
	    if(!selecttype.matches("[\\w.]+")){xmlUtils.errorHTML(res,"查询条件无效！"); con.close(); return;}
	    filter=filter+sign+selecttype;
	    filter=filter+"  like '"+StringUtil.changeForSafeSql(selecttext)+"%'";}
	  // A complete date pair filters with to_timestamp on both bounds. If either date is missing,
	  // the range is sysdate to sysdate+1.
	  if(!startdate.equals("") && !enddate.equals(""))
	    {
	        if (filter.trim()!="")
	        {
	            sign =" and ";
	        } else sign=" where ";
	        filter=filter+sign+" (r.regdate between to_timestamp('"+StringUtil.changeForSafeSql(startdate)+"','YYYY-MM-DD HH24:MI:SS') and (to_timestamp('"+StringUtil.changeForSafeSql(enddate)+"','YYYY-MM-DD HH24:MI:SS')))";
	    }else{
	    	if (filter.trim()!="")
	        {
	            sign =" and ";
	        } else sign=" where ";
	    	filter=filter+sign+" (r.regdate between sysdate and sysdate+1)";
	    }
	 // The ORDER BY is always appended, so filter is never empty at this point and the paged query
	 // always runs.
	 filter = filter+ " order by regdate desc";
     sql="select r.rowid,r.rdid,r.barcode,r.libcode,r.liblocal,to_char(r.regdate,'YYYY-MM-DD HH24:MI:SS') as regdate,r.dueman,r.readtype,r.rdname from reg_read r left join reader e on r.rdid=e.rdid ";
     if(filter!=null && !filter.equals("")){
     sql=sql+filter;
     // Ten rows per page. The string results "-1"/"-2" and "0" are mapped below to a
     // database-error message and a no-records message.
     xmlString = DbUtil.xmlAdmin(con,sql,xsl,10,showpagebib);
     }
     if(xmlString.equals("-1")||xmlString.equals("-2")){
     	sessionXML = sessionXML+"\n<MESSAGE>数据库出错</MESSAGE>";
     }
     if(xmlString.equals("0")){
     	sessionXML = sessionXML+"\n<MESSAGE>符合条件的记录不存在!</MESSAGE>";
     }
     if(xmlString.length()>23){
        xmlString=xmlString.substring(23);
       }
     if(filter!=null && !filter.equals("")){
    	 // The filter text is escaped for < and ' before being echoed inside FILTER.
    	 filter=filter.replaceAll("<", "&lt;");
         filter=filter.replaceAll("'", "&apos;");
     }
     xmlString="<ALLDAT>\n"+xmlString
     +"\n<SELECTTYPE>"+selecttype+"</SELECTTYPE>"
     +"\n<SELECTTEXT>"+selecttext+"</SELECTTEXT>"
     +"\n<STARDATE>"+startdate+"</STARDATE>"
     +"\n<ENDDATE>"+enddate+"</ENDDATE>"
     +"\n<FILTER>"+filter+"</FILTER>"
     +"\n<CURPAGEBIB>"+(showpagebib+1)+"</CURPAGEBIB>"
     +sessionXML
     +"\n</ALLDAT>"; 
     xmlUtils.showXSLPage(res,xmlString,xsl);
  }else if (cmdACT.equals("serLoanSearch"))//查询借阅记录
    {
     if (!us.hasPriv("regRead_historyList"))
     {xmlUtils.errorHTML(res,"您没有专项借阅查询的权限！"); con.close(); return;}       
     
     // Pages a query the page supplies in sqlBIB at 20 rows per page. An empty sqlBIB renders an
     // empty ROWSET with sessionXML.
     String sqlBIB = req.getParameter("sqlBIB");
     int showpage=new Integer(req.getParameter("showpage")).intValue();
     showpage=showpage-1;
     
     if(sqlBIB==null || sqlBIB.equals(""))
     {
     	xmlString="<ROWSET></ROWSET>";
     	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
     	xmlUtils.showXSLPage(res,xmlString,xsl);
     	con.close();
     	return;
     }
     
     xmlString = DbUtil.xmlAdmin(con,sqlBIB,xsl,20,showpage);
     if(xmlString.equals("-1")||xmlString.equals("-2")){
     	xmlUtils.errorHTML(res,"数据库出错!");
     	con.close();
     	return;
     }
     if(xmlString.equals("0")){
        xmlUtils.errorHTML(res,"符合条件的记录不存在!");
        con.close();
        return;
     }
     String rdTypeSQL = "select readertype,descripe from p_rctype";
     String rdTypeStr = DbUtil.xmlQuery(con, rdTypeSQL);
     // Keeps the reader-type XML from <ROWSET> onwards so that it can sit inside RDTYPE. If the
     // marker is missing, the string is used unchanged.
     if(rdTypeStr.indexOf("<ROWSET>")!=-1)
     {
        	rdTypeStr = rdTypeStr.substring(rdTypeStr.indexOf("<ROWSET>"));
     }
     
     xmlString=xmlUtils.xmlMerg(xmlString,"\n<CURPAGE>"+(showpage+1)+"</CURPAGE>"); 
     xmlString=xmlUtils.xmlMerg(xmlString,"\n<SELECTTYPE>"+req.getParameter("selecttype")+"</SELECTTYPE>");
     xmlString=xmlUtils.xmlMerg(xmlString,"\n<STARDATE>"+req.getParameter("STARDATE")+"</STARDATE>");
     xmlString=xmlUtils.xmlMerg(xmlString,"\n<ENDDATE>"+req.getParameter("ENDDATE")+"</ENDDATE>");
     xmlString=xmlUtils.xmlMerg(xmlString,"\n<STARDATE1>"+req.getParameter("STARDATE1")+"</STARDATE1>"); 
     xmlString=xmlUtils.xmlMerg(xmlString,"\n<ENDDATE1>"+req.getParameter("ENDDATE1")+"</ENDDATE1>");
     // sqlBIB is escaped for & before < so that the "&lt;" produced by the second step is not
     // escaped again. The query text is echoed for the next page request.
     xmlString=xmlUtils.xmlMerg(xmlString,
      "\n<SQLBIB>"+(sqlBIB.replaceAll("&","&amp;").replaceAll("<","&lt;"))+"</SQLBIB>");
	xmlString=xmlUtils.xmlMerg(xmlString,"\n<RDTYPE>"+rdTypeStr+"</RDTYPE>");
	xmlString=xmlUtils.xmlMerg(xmlString,"\n<SQLFILTER>"+req.getParameter("sqlFilter")+"</SQLFILTER>");
     xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);   
     xmlUtils.showXMLPage(res,xmlString);
     con.close();
     return;
    }else if(cmdACT.equals("serLoanHistory")){
    	 if (!us.hasPriv("regRead_historyList"))
         {xmlUtils.errorHTML(res,"您没有专项借阅查询的权限！"); con.close(); return;}       
         
         String sqlBIB = req.getParameter("sqlBIB");
         int showpage=new Integer(req.getParameter("showpage")).intValue();
         showpage=showpage-1;
         
         if(sqlBIB==null || sqlBIB.equals(""))
         {
         	xmlString="<ROWSET></ROWSET>";
         	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
         	xmlUtils.showXSLPage(res,xmlString,xsl);
         	con.close();
         	return;
         }
         
         xmlString = DbUtil.xmlAdmin(con,sqlBIB,xsl,20,showpage);
         if(xmlString.equals("-1")||xmlString.equals("-2")){
         	xmlUtils.errorHTML(res,"数据库出错!");
         	con.close();
         	return;
         }
         if(xmlString.equals("0")){
            xmlUtils.errorHTML(res,"符合条件的记录不存在!");
            con.close();
            return;
         }
         String rdTypeSQL = "select readertype,descripe from p_rctype ]]select logtype,typename from log_cirtype";
         String rdTypeStr = DbUtil.xmlBatch(con, rdTypeSQL);
         if(rdTypeStr.indexOf("<ROWSET>")!=-1)
         {
            	rdTypeStr = rdTypeStr.substring(rdTypeStr.indexOf("<ROWSET>"));
         }
         xmlString=xmlUtils.xmlMerg(xmlString,"\n<CURPAGE>"+(showpage+1)+"</CURPAGE>"); 
         xmlString=xmlUtils.xmlMerg(xmlString,"\n<SELECTTYPE>"+req.getParameter("selecttype")+"</SELECTTYPE>");
         xmlString=xmlUtils.xmlMerg(xmlString,"\n<STARDATE>"+req.getParameter("STARDATE")+"</STARDATE>");
         xmlString=xmlUtils.xmlMerg(xmlString,"\n<ENDDATE>"+req.getParameter("ENDDATE")+"</ENDDATE>");
         xmlString=xmlUtils.xmlMerg(xmlString,"\n<STARDATE1>"+req.getParameter("STARDATE1")+"</STARDATE1>"); 
         xmlString=xmlUtils.xmlMerg(xmlString,"\n<ENDDATE1>"+req.getParameter("ENDDATE1")+"</ENDDATE1>");
         xmlString=xmlUtils.xmlMerg(xmlString,
          "\n<SQLBIB>"+(sqlBIB.replaceAll("&","&amp;").replaceAll("<","&lt;"))+"</SQLBIB>");
		xmlString=xmlUtils.xmlMerg(xmlString,"\n<RDTYPE>"+rdTypeStr+"</RDTYPE>");
		xmlString=xmlUtils.xmlMerg(xmlString,"\n<SQLFILTER>"+req.getParameter("sqlFilter")+"</SQLFILTER>");
         xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);   
         xmlUtils.showXMLPage(res,xmlString);
         con.close();
         return;
    }else if (cmdACT.equals("linkLendSTA"))
        {
            // Builds the lookup lists for the special-loan statistics form. Both branches use the
            // same p_libcode query. The other lists are limited to the operator's library unless
            // the code is 999.
            if (!us.hasPriv("regRead_linkLendSTA"))
            {xmlUtils.errorHTML(res,"您没有专项借阅统计的权限！"); con.close(); return;}             
            
            String initSQL="";
            if(UserLib.equals("999"))
            {
            	initSQL="select libcode,simplename from p_libcode";
            }else
            {
            	initSQL="select libcode,simplename from p_libcode";
            }
            
        	 //此处只传递专项流通报表中需要的参数, 减少传递到页面的数据数量
               if(UserLib.equals("999"))
                {   			
                	// The two log_cir queries use rownum<1, so they return no rows and add only
                	// empty result sets ahead of the lookup lists in the batch.
                	sql="select logtype from log_cir where rownum<1 ]] "
        	        	+"select logtype from log_cir where rownum<1 ]] "
        	            +initSQL+" ]] "
        	            +"select readertype,descripe from p_rctype "
        	            +" ]] "
                        +"select marcname,booktype,descripe from p_marc ]] "
        	            +"select localcode,name from p_local"
        	            +" ]] "
        	            +"select loginid,name from p_operator order by loginid";

	        }else
	        {
                    sql="select logtype from log_cir where rownum<1 ]] "
            	        +"select logtype from log_cir where rownum<1 ]] "
                        +initSQL+" ]] "
                        +"select readertype,descripe from p_rctype where libcode='999' or libcode='"+UserLib+"'"
                        +" ]] "
                        +"select marcname,booktype,descripe from p_marc ]] "
                        +"select localcode,name from p_local where libcode='"+UserLib+"'"
                        +" ]] "
                        +"select loginid,name from p_operator where libcode='"+UserLib+"' order by loginid";
	        }
        	 xmlString=DbUtil.doSEL(con,sql,mod,xsl);
            xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
            xmlUtils.showXMLPage(res,xmlString);
           
        }else if (cmdACT.equals("readerLendSTA"))
        {
            if (!us.hasPriv("regRead_linkLendSTA"))
            {xmlUtils.errorHTML(res,"您没有专项借阅统计的权限！"); con.close(); return;}             
            String startDate=req.getParameter("STARDATE");
            String endDate=req.getParameter("ENDDATE");
            String selLib=req.getParameter("LIBCODE");
            
            String initSQL="";
              if(UserLib.equals("999"))
              {
              	initSQL="select libcode,simplename from p_libcode";
              }else
              {
              	initSQL="select libcode,simplename from p_libcode ";
              }
              
            if(UserLib.equals("999"))
            {
            	// The request sql comes first, followed by the fixed lookup lists. The p_rctype
            	// list has no library filter in either branch.
            	sql=sql+" ]] "+initSQL+ " ]] "
            	+"select readertype,descripe from p_rctype"
            	+" ]] "
            	+"select marcname,booktype,descripe from p_marc ]] "
            	+"select localcode,name from p_local"
            	+" ]] "
            	+"select loginid,name from p_operator order by loginid";
            }else
            {
            	sql=sql+" ]] "+initSQL+" ]] "
            	+"select readertype,descripe from p_rctype"
            	+" ]] "
            	+"select marcname,booktype,descripe from p_marc ]] "
            	+"select localcode,name from p_local where libcode='"+UserLib+"'"
            	+" ]] "
            	+"select loginid,name from p_operator where libcode='"+UserLib+"' order by loginid";
            }
            xmlString=DbUtil.doSEL(con,sql,mod,xsl);
            // sessionXML is replaced rather than extended. This response carries only style,
            // library, the requested dates, the selected library and MESSAGE "show".
            sessionXML="<SESSION>\n"
            		   +"<STYLE>"+us.getStyle()+"</STYLE>\n"
            		   +"<LIBCODE>"+UserLib+"</LIBCODE>\n"
                       +"<STARDATE>"+startDate+"</STARDATE>\n"
                       +"<ENDDATE>"+endDate+"</ENDDATE>\n"
                       +"<MESSAGE>"+"show"+"</MESSAGE>\n"
                       +"<SELLIB>"+selLib+"</SELLIB>\n"
            		   +"</SESSION>";
             xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
             xmlUtils.showXMLPage(res,xmlString);
            
           
        }else if (cmdACT.equals("bookLendSTA"))
        {
            if (!us.hasPriv("regRead_linkLendSTA"))
            {xmlUtils.errorHTML(res,"您没有专项借阅统计的权限！"); con.close(); return;}             
            String startDate=req.getParameter("STARDATE");
            String endDate=req.getParameter("ENDDATE");
            String selLib=req.getParameter("LIBCODE");
            
            String initSQL="";
            String operString="";
            if(UserLib.equals("999"))
            {
            	initSQL="select libcode,simplename from p_libcode";
            	operString=" select loginid,name from p_operator order by loginid ";
            }else
            {
            	initSQL="select libcode,simplename from p_libcode";
            	operString="select loginid,name from p_operator where libcode='"+UserLib+"' order by loginid";
            }
            // Same pattern for the book statistics. The operator list is limited to the operator's
            // library unless the code is 999, and the p_booktype query uses rownum<1 and so
            // returns no rows.
            sql=sql+" ]] "+initSQL+" ]] "
            	+"select * from p_class"
            	+" ]] "
            	+"select marcname,booktype,descripe from p_marc ]] "
            	+"select 1 from p_booktype where rownum<1 "
            	+" ]]"+operString;
            xmlString=DbUtil.doSEL(con,sql,mod,xsl);
            sessionXML="<SESSION>\n"
            		   +"<STYLE>"+us.getStyle()+"</STYLE>\n"
            		   +"<LIBCODE>"+UserLib+"</LIBCODE>\n"
                       +"<STARDATE>"+startDate+"</STARDATE>\n"
                       +"<ENDDATE>"+endDate+"</ENDDATE>\n"
                       +"<MESSAGE>"+"show"+"</MESSAGE>\n"
                       +"<SELLIB>"+selLib+"</SELLIB>\n"
            		   +"</SESSION>";
            xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
            xmlUtils.showXMLPage(res,xmlString);
        }else if(cmdACT.equals("subtractPreFee")){
        	if(!us.hasPriv("regRead_subtractPreFee"))
        	{
        		xmlUtils.errorHTML(res,"您没有扣除预付款的权限!");
        		con.close();
        		return;
        	}
        	String rdid=req.getParameter("rdid");
        	String workLibLocal = req.getParameter("workLibLocal"); //获得馆藏地的值 
        	// A missing location becomes "" and is used both to build regRdUtil and in the
        	// subtractPreFee call. The XSL is fixed to SubtractPreFee.xsl whatever the request
        	// sends.
        	if(workLibLocal == null){
        		workLibLocal = "";
        	}
        	regRdUtil regReadUtil = new regRdUtil(workLibLocal);
        	xmlString = regReadUtil.subtractPreFee(con,us,rdid,workLibLocal);
  		    regReadUtil = null; //清空对象
  		    xsl = "SubtractPreFee.xsl";
  		    xmlUtils.showXSLPage(res,xmlString,xsl);
        }else if (cmdACT.equals("redSer"))
	        {
	 		    // Loads reader types and material types for the search form, with mod forced to
	 		    // batchXSL.
	 		    String tsql ="";
	 		    if(UserLib.equals("999"))
	 		    {
	 		    	tsql=tsql+"select readertype,descripe from p_rctype"
					+" ]] "
					+"select marcname,booktype,descripe from p_marc";
	 		    }else
	 		    {
	 		    	tsql=tsql+"select readertype,descripe from p_rctype where libcode='"+UserLib+"'"
					+" ]] "
					+"select marcname,booktype,descripe from p_marc";
	 		    }
	 		    mod = "batchXSL";
	 		    xmlString = DbUtil.doSEL(con,tsql,mod,xsl);
	 		    xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
	 		    xmlUtils.showXMLPage(res,xmlString);
        } else if(cmdACT.equals("readerRead"))//读者阅览登记  阅览登记->按照借阅类型，读取该馆阅览类型满足要求的读者。
	        {
	 		    // Loads reader types, circulation types and locations. Outside library 999 the
	 		    // reader types and locations are limited to the operator's library.
	 		    String tsql ="";
	 		    if(UserLib.equals("999"))
	 		    {
	 		    	tsql=tsql+"select readertype,descripe from p_rctype"
					+" ]] "
					+"select cirtype,name from p_bctype";
	 		    	tsql=tsql+" ]] select localcode, name from p_local";
	 		    }else
	 		    {
	 		    	tsql=tsql+"select readertype,descripe from p_rctype where libcode='"+UserLib+"'"
					+" ]] "
					+"select cirtype,name from p_bctype";
	 		    	tsql=tsql+" ]] select localcode, name from p_local where libcode='"+UserLib+"' ";
	 		    }
	 		    mod = "batchXSL";
	 		    xmlString = DbUtil.doSEL(con,tsql,mod,xsl);
	 		    xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
	 		    xmlUtils.showXMLPage(res,xmlString);
        }
       //第二步中 阅览登记，读者的查询
       else if (cmdACT.equals("reaSerPLACE"))
       {
           if (!us.hasPriv("regRead_linkLendSTA"))
           {xmlUtils.errorHTML(res,"您没有专项借阅统计的权限！"); con.close(); return;}
           // Limits the request's sql to the first rownum rows. For example, rownum=10 produces
           // "select * from(<sql>) where rownum<=10".
           int row=Integer.valueOf(req.getParameter("rownum")).intValue();
           
           String dsql="select * from("+sql+") where rownum<="+row;
           xmlString=DbUtil.doSEL(con,dsql,mod,xsl);

           xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
	       xmlUtils.showXMLPage(res,xmlString);
   		  
           
       }else if (cmdACT.equals("readerReadPLACE"))
       {
           if (!us.hasPriv("regRead_linkLendSTA"))
           {xmlUtils.errorHTML(res,"您没有专项借阅统计的权限！"); con.close(); return;}
           int row=Integer.valueOf(req.getParameter("rownum")).intValue();
           
           String dsql="select * from("+sql+") where rownum<="+row;
           xmlString=DbUtil.doSEL(con,dsql,mod,xsl);
           xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
	       xmlUtils.showXMLPage(res,xmlString);
           
       }
         else if (cmdACT.equals("bookPLACEin"))  
           {
         // Circulation types of the operator's library plus those stored under 999. Library 999
         // sees them all.
         sql="select cirtype,name from p_bctype";               
         if(!UserLib.equals("999")){
           sql=sql+" where libcode='"+UserLib+"' or libcode = '999'";
         }
         
         xmlString=DbUtil.doSEL(con,sql,mod,xsl);
         xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
		 xmlUtils.showXMLPage(res,xmlString);
		 con.close();
		 return;  

          }
         //第二步中的书目的查询
         else if (cmdACT.equals("bookPLACE"))  
           {
        	 if (!us.hasPriv("regRead_linkLendSTA"))
        	 {xmlUtils.errorHTML(res,"您没有专项借阅统计的权限！"); con.close(); return;}
        	 // Runs the request sql directly and reads bookrecno, classno, title, author, isbn,
        	 // publisher, pubdate and totalnum from each row. The loop stops after rownum rows;
        	 // because the check follows the append, a rownum of 0 or less still emits one row.
        	 int rownum=Integer.parseInt(req.getParameter("rownum"));
        	 int i=0;
  		    Statement st = null;
  		    ResultSet rs = null;
  		    StringBuffer sb=new StringBuffer();
  			sb.append("<ROWSET>");
  			try 
  			{
  	           st = con.createStatement();
  			   rs = st.executeQuery(sql);
  			   String bookrecno = "";
  			   String classno = "";
  			   String callno = "";
  			   String getCallnoSql = "";
  	           while(rs.next())
  	           {
  	        	 bookrecno = rs.getString("bookrecno");
  	        	 classno = rs.getString("classno");
	        	 // Picks the call number of the most recently received holding of this record in
	        	 // the operator's library that has a call number. When getCallno returns "", the
	        	 // classification number is shown instead.
	        	 getCallnoSql = "select callno from holding where bookrecno='"+bookrecno+"' and orglib='"+UserLib+
	        	  "' and callno is not null and INDATE=(select max(indate) from holding where bookrecno='"+bookrecno+
	        	  "' and orglib='"+UserLib+"' and callno is not null)  and rownum<2";
  	        	 callno = Catalog.getCallno(con,bookrecno,getCallnoSql,classno,UserLib);
  	        	 if(callno.equals("")){
  	        		 callno = classno;
  	        	 }
  	        	  sb.append("<ROW>");
  	        	  sb.append("<TITLE>"+xmlUtils.changeXMLToValue(rs.getString("title"))+"</TITLE>");
  	        	  sb.append("<AUTHOR>"+xmlUtils.changeXMLToValue(rs.getString("author"))+"</AUTHOR>");
  	        	  sb.append("<ISBN>"+xmlUtils.changeXMLToValue(rs.getString("isbn"))+"</ISBN>");
  	        	  sb.append("<PUBLISHER>"+xmlUtils.changeXMLToValue(rs.getString("publisher"))+"</PUBLISHER>");
  	        	  sb.append("<PUBDATE>"+xmlUtils.changeXMLToValue(rs.getString("pubdate"))+"</PUBDATE>");
  	        	  sb.append("<CLASSNO>"+xmlUtils.changeXMLToValue(callno)+"</CLASSNO>");
  	        	  sb.append("<TOTALNUM>"+xmlUtils.changeXMLToValue(rs.getString("totalnum"))+"</TOTALNUM>");
  	        	  sb.append("</ROW>");
  	        	 i++;
  	        	 
  	             if(i>rownum-1)
  	              {
  	             	break;
  	              }
  	          };
  	          }
  			catch(Exception e)
			{
			  // On a query error the error page is written and the connection closed, and the
			  // return inside the inner try ends the request.
			  xmlUtils.errorHTML(res,"查询出错,请重新查询!");
 			  try { if (rs!= null) rs.close(); } catch (Exception e1) {}
 			  try { if (st != null) st.close(); } catch (Exception e1) {}
              try { if(con != null) con.close(); return; } catch (Exception e1) {}
 			}
  		    sb.append("</ROWSET>");
  		// xmlString is still "" in this branch, so the response is just the built ROWSET plus
  		// sessionXML.
  		xmlString = xmlString + sb;
  		xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
		xmlUtils.showXSLPage(res,xmlString,xsl);
           }
           
           //第二步中的书目的查询导出到excel
           else if (cmdACT.equals("bookPLACE_EXCEL"))  
           {
          	 if (!us.hasPriv("regRead_linkLendSTA"))
          	 {xmlUtils.errorHTML(res,"您没有专项借阅统计的权限！"); con.close(); return;}
          	 int rownum=Integer.parseInt(req.getParameter("rownum"));
          	 int i=0;
    		    Statement st = null;
    		    ResultSet rs = null;
    		    StringBuffer sb=new StringBuffer();
    			// Builds tab-separated text with a title line and a header line. Each row follows
    			// the same column order, and nulls become empty cells. Row limiting and
    			// call-number fallback work as in bookPLACE.
    			sb.append("\t\t文献专项借阅排行榜\n");
    			sb.append("书名\t著者\tISBN/ISSN\t出版社\t出版日期\t分类号\t总借阅次数\n");
    			try 
    			{
    				String tempValue = "";
    	           st = con.createStatement();
    			   rs = st.executeQuery(sql);
    			   String bookrecno = "";
      			   String classno = "";
      			   String callno = "";
      			   String getCallnoSql = "";
    	           while(rs.next()){
    	        	bookrecno = rs.getString("bookrecno");
    	        	classno = rs.getString("classno");
    	        	 getCallnoSql = "select callno from holding where bookrecno='"+bookrecno+"' and orglib='"+UserLib+
    	        	  "' and callno is not null and INDATE=(select max(indate) from holding where bookrecno='"+bookrecno+
    	        	  "' and orglib='"+UserLib+"' and callno is not null)  and rownum<2";
      	        	callno = Catalog.getCallno(con,bookrecno,getCallnoSql,classno,UserLib);
      	        	if(callno.equals("")){
      	        		callno = classno;
      	        	}
    	        	tempValue = rs.getString("title");
    	        	sb.append((tempValue==null?"":tempValue)+"\t");
    	        	tempValue = rs.getString("author");
    	        	sb.append((tempValue==null?"":tempValue)+"\t");
    	        	tempValue = rs.getString("isbn");
    	        	sb.append((tempValue==null?"":tempValue)+"\t");
    	        	tempValue = rs.getString("publisher");
    	        	sb.append((tempValue==null?"":tempValue)+"\t");
    	        	tempValue = rs.getString("pubdate");
    	        	sb.append((tempValue==null?"":tempValue)+"\t");
    	        	sb.append((callno==null?"":callno)+"\t");
    	        	tempValue = rs.getString("totalnum");
    	        	sb.append((tempValue==null?"":tempValue)+"\t\n");
    	        	 
    	        	 i++;
    	        	 
    	             if(i>rownum-1)
    	              {
    	             	break;
    	              }
    	          };
    	          }
    			catch(Exception e)
  			{
  			  xmlUtils.errorHTML(res,"查询出错,请重新查询!");
  			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
				if (con != null)
					con.close();
				return;
			} catch (Exception ex) {
			}

   			}
    			// reset clears the buffer and the no-cache headers so that the download can switch
    			// content type. It must run before getOutputStream and before anything is
    			// committed.
    			res.reset();
                res.setHeader("Content-disposition", "attachment;filename=report.xls;charset=GBK");
                res.setContentType("application/vnd.ms-excel;charset=GBK");
                ServletOutputStream servletout = res.getOutputStream();
                // The bytes are encoded as GBK to match the charset given in the Content-Type and
                // Content-Disposition headers.
                servletout.write(sb.toString().getBytes("GBK"));
                servletout.flush(); 
                servletout.close();
             } else if(cmdACT.equals("webSerBookAsk"))
             {
            	 // Pages a request-supplied overdue query at 20 rows per page. overdate defaults
            	 // to "7". The sender accounts listed in smtpserver are embedded so that the page
            	 // can choose one.
            	 if (!us.hasPriv("LoanQuery_webbookASK"))
                 {xmlUtils.errorHTML(res,"您没有期刊催还通知的权限！"); con.close(); return;}
            	 String overdate = req.getParameter("overdate");
            	 String sqlBIB = req.getParameter("sqlBIB");
            	 String filter = req.getParameter("filter");
                 if(filter!=null && !filter.equals("")){
                	 filter=filter.replaceAll("&", "&amp;");
                     filter=filter.replaceAll("<", "&lt;");
                 }else{
                	 filter = "";
                 }
                 int showpage=new Integer(req.getParameter("showpage")).intValue();
                 showpage=showpage-1;
                 if(overdate==null){
                	 overdate = "7";
                 }
                 String emailUserSql = "select userid from smtpserver";
                 String emailUserStr = "";
                 if(sqlBIB==null || sqlBIB.equals(""))
                 {
                 	xmlString="<ROWSET></ROWSET>";
                 	emailUserStr = DbUtil.xmlQuery(con, emailUserSql);
                 	// Without a <ROWSET> marker the account list is left empty instead of
                 	// embedding whatever xmlQuery returned.
                 	if(emailUserStr.indexOf("<ROWSET>")!=-1){
                		emailUserStr = emailUserStr.substring(emailUserStr.indexOf("<ROWSET>"));
                	}else{
                		emailUserStr = "";
                	}
                 	xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
                 	xmlString=xmlUtils.xmlMerg(xmlString,"<EMAILUSER>"+emailUserStr+"</EMAILUSER>");
                 	xmlString=xmlUtils.xmlMerg(xmlString,"\n<FILTER>"+filter+"</FILTER>"); 
                 	xmlUtils.showXSLPage(res,xmlString,xsl);
                 	con.close();
                 	return;
                 }
                 
                 xmlString = DbUtil.xmlAdmin(con,sqlBIB,xsl,20,showpage);
                 if(xmlString.equals("-1")||xmlString.equals("-2")){
                 	xmlUtils.errorHTML(res,"数据库出错!");
                 	con.close();
                 	return;
                 }
                 if(xmlString.equals("0")){
                    xmlUtils.errorHTML(res,"符合条件的记录不存在!");
                    con.close();
                    return;
                 }
                 String rdTypeSQL = "select readertype,descripe from p_rctype where libcode='"+us.getLibcode()+"'";
                 String rdTypeStr = DbUtil.xmlQuery(con, rdTypeSQL);
                 if(rdTypeStr.indexOf("<ROWSET>")!=-1)
                 {
                    	rdTypeStr = rdTypeStr.substring(rdTypeStr.indexOf("<ROWSET>"));
                 }
                 emailUserStr = DbUtil.xmlQuery(con, emailUserSql);
	        	 if(emailUserStr.indexOf("<ROWSET>")!=-1){
	        		emailUserStr = emailUserStr.substring(emailUserStr.indexOf("<ROWSET>"));
	        	 }else{
	        		emailUserStr = "";
	        	 }	
                 xmlString=xmlUtils.xmlMerg(xmlString,"\n<CURPAGE>"+(showpage+1)+"</CURPAGE>"); 
                 xmlString=xmlUtils.xmlMerg(xmlString,"\n<OVERDATE>"+overdate+"</OVERDATE>");
                 xmlString=xmlUtils.xmlMerg(xmlString,"\n<SELECTTYPE>"+req.getParameter("selecttype")+"</SELECTTYPE>");
                 xmlString=xmlUtils.xmlMerg(xmlString,"\n<STARDATE>"+req.getParameter("STARDATE")+"</STARDATE>");
                 xmlString=xmlUtils.xmlMerg(xmlString,"\n<ENDDATE>"+req.getParameter("ENDDATE")+"</ENDDATE>");
                 xmlString=xmlUtils.xmlMerg(xmlString,
                  "\n<SQLBIB>"+(sqlBIB.replaceAll("&","&amp;").replaceAll("<","&lt;"))+"</SQLBIB>");
                 xmlString=xmlUtils.xmlMerg(xmlString,"\n<RDTYPE>"+rdTypeStr+"</RDTYPE>");
                 xmlString=xmlUtils.xmlMerg(xmlString,"\n<EMAILUSER>"+emailUserStr+"</EMAILUSER>");
                 xmlString=xmlUtils.xmlMerg(xmlString,"\n<FILTER>"+filter+"</FILTER>"); 
                 xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);   
                 xmlUtils.showXMLPage(res,xmlString);
                 con.close();
                 return;
             } else if(cmdACT.equals("autoMailAsk"))
             {
            	 if (!us.hasPriv("MailManager_sendMAIL"))
          	     {xmlUtils.errorHTML(res,"您没有发送邮件的权限！"); con.close(); return;}
            	 
      	         // Mails each overdue reader who has an email address. The flow is: check the
      	         // sender account, load the template, find the readers, then for each reader list
      	         // the overdue items and send one mail. The summary is shown and logged in
      	         // finally.
      	         int totalNumber = 0;
      	         String condition = req.getParameter("condition");
      	         String emailUser = req.getParameter("emailUser");
      	         
      	         // 第一步 得到通知馆代码
      			 String libcode = "";
      			 
      			 libcode = us.getLibcode();

      			// 首先判断是否进行了系统邮箱的设置
				sql = "select smtpserver, password,sendport from smtpserver where userid='"+StringUtil.changeForSafeSql(emailUser)+"'" ;
				
				retString = DbUtil.sqlSELECT(con,sql);
				// The send stops with an error page when no emailUser is given or when smtpserver
				// has no row for it.
				if ((emailUser==null) || (emailUser.equals("")) || (retString==null) || (retString.equals(""))) 
				{
					xmlUtils.errorHTML(res,"请您设置系统邮箱。");
					con.close();
					return;
				}
				// 获得系统时间
				Date sendDate = new Date();
				// Keeps the text of toLocaleString up to its first space for the {date}
				// placeholder.
				String dateString = sendDate.toLocaleString();
				dateString=dateString.substring(0,dateString.indexOf(" "));
 
				// 获得邮箱的主机地址和其他信息
				String smtpserver = "";
				String stmppassword = "";
				String sendport = "";
				
				// The smtpserver row is split into server, password and port, in the order of the
				// select.
				String [] smtpInf = retString.split("]]");
				smtpserver = smtpInf[0]; //邮箱服务器地址
	            stmppassword = smtpInf[1];//邮箱密码
	            sendport=smtpInf[2];//发送端口号
			    
			    String orglibname=DbUtil.sqlSELECT(con,"select name from p_libcode where libcode='"+libcode+"'");
			    int readerCount = 0;
			    int allCoount=0;
			    int sendSuccess = 0;
			    int sendFail = 0;
			    String rsMsg = "";
			    String returnMSG="";
			    try {
			    	 String default_content="{name}：\n\t您好！你在本馆借出的下面{count}册图书已经超期，请还回！\n{book}\n\t\t\t\t\t\t\t\t                {libName}\n                                 {date}";
			    	 // 读取数据库中定义的邮件模板
			    	sql = "select MODELASK from P_LIBPARA where libcode='"+libcode+"'";			
					// A missing, blank or "-1" MODELASK falls back to default_content. The
					// template may use {name}, {count}, {book}, {libName} and {date}.
					String model_contents = DbUtil.sqlSELECT(con, sql);
					if(model_contents==null||model_contents.trim().equals("")||model_contents.equals("-1"))
					{
						//若没有需要的模板,则发送默认模板
						model_contents=default_content;
					}
					SendMail sm = new SendMail(smtpserver, emailUser, stmppassword,sendport);
					String rdid = "";
					String rdname = "";
					String rdemail = "";
					
					String cc = null;
					String bcc = null;
					
					String subject = "";
					String contents = "";
					
					condition = initNull(condition);
					sql = "select distinct r.rdid, r.rdname, r.rdemail from reader r, ser_loanwork c ";//有邮箱的期刊读者
					// A non-empty condition from the request is placed directly after the FROM
					// list, followed by the join. Without one, the default selects loans whose
					// returndate is more than 7 days past.
					if (condition.length() > 0){
						// 使用快速查询条件
						sql = sql + condition + " and r.rdid = c.rdid ";
					} else{
						sql = sql + "where c.returndate <(SYSDATE - 7) and r.rdid = c.rdid ";
					}
					
					// 获得检索结果集
					Collection readerBeans = DbImplJDBC.getNotifyReaderBeans(con,sql);
					if (readerBeans == null) {
						// 没有需要催还的读者
					} else {
						totalNumber = 0;
						// totalNumber counts every reader found and readerCount only those with an
						// email. Readers without an email are skipped before any item query or
						// send.
						for (Iterator readerIter = readerBeans.iterator(); readerIter.hasNext();) {
							totalNumber++;
							ReaderBean readerBean = (ReaderBean) readerIter.next();
							rdid = readerBean.getRdid();
							rdname = readerBean.getRdname();
                             
							rdemail = initNull(readerBean.getRdEmail());
							if (rdemail.length() == 0) {
								continue;
							}
							readerCount++;
							// 根据读者ID获得该读者所借阅的逾期未还期刊
							  sql="select a.bookrecno, a.title, a.author, a.isbn,"+
							    "a.price, to_char(c.loandate,'YYYY-MM-DD') as loandate, to_char(c.returndate,'YYYY-MM-DD') as returndate,"+
							    "(sysdate-c.returndate) as overdate,c.serno from ser_loanwork c,reader r, biblios a  " +
							    (condition.equals("") ? "where" : condition + "and")+ " c.rdid=" + "'"+rdid+"'"+" and r.rdemail is not null " +
							    " and a.bookrecno = c.bookrecno and c.rdid=r.rdid";
							// Reuses condition in the same way for the item query, limited to this
							// reader. A null collection sends nothing for the reader.
							Collection bookBeans = DbImplJDBC.getNotifySerBookBeans(con,
									sql);
							if (bookBeans != null) {// 有逾期的期刊

								StringBuffer bookBuff = new StringBuffer();
								int bCount = 0;
								for (Iterator bookIter = bookBeans.iterator(); bookIter
										.hasNext();) {
									bCount++;
								
									BookBean bookBean = (BookBean) bookIter.next();
									
									// 拼装借阅图书信息
									bookBuff
											.append("\n=====================书的简要信息 "
													+bCount+ " ======================\n");
									bookBuff.append("\n书目记录号："
											+initNull(bookBean.getBookrecno()));
									bookBuff.append("\n题名："
											+initNull(bookBean.getTitle()));
									bookBuff.append("\nISBN："
											+initNull(bookBean.getIsbn()));
									bookBuff.append("\n著者："
											+initNull(bookBean.getAuthor()));
									bookBuff.append("\n价格："
											+initNull(bookBean.getPrice()));
									bookBuff.append("\n期数："
											+initNull(bookBean.getCallno()));
									bookBuff.append("\n借书时间："
											+initNull(bookBean.getLoanDate()));
									bookBuff.append("\n应还时间："
											+initNull(bookBean.getReturnDate()));
									bookBuff
											.append("\n\n=======================================================\n\n");
								}
								// 拼装邮件主题和内容
								
								 
								sql="select MODELSUBJECT from P_LIBPARA where libcode='"+libcode+"'";
								// MODELSUBJECT is read for each reader. A missing, blank or "-1"
								// value becomes the default subject.
								subject=DbUtil.sqlSELECT(con,sql);
								if(subject==null||subject.trim().equals("")||subject.equals("-1"))
								{
									subject="期刊催还通知";
								}
								
								// Fills the template placeholders. For example, a reader with 2
								// overdue items gets {count} replaced by "2" and {book} by two
								// blocks of item details.
								contents =model_contents.replaceAll("\\{name\\}",rdname).replaceAll("\\{count\\}",bCount+"").replaceAll("\\{book\\}", bookBuff.toString())
						 		.replaceAll("\\{libName\\}", us.getLibName()).replaceAll("\\{date\\}", dateString);

								// 发送邮件
								returnMSG = sm.send(emailUser, rdemail, cc, bcc, subject,
										contents);
								// Only a return value of exactly "OK" counts as a success; any
								// other value counts as a failure.
								if (returnMSG.equals("OK")) {
									sendSuccess++;
								} else {
									sendFail++;
								}
							}
						}
					}
			    }
				catch(Exception err)
				{
					// On an exception the counts reached so far are logged and the partial message
					// is kept. The finally block then builds, logs and shows the full summary.
					System.out.println(err.toString());
					us.log(con,"30604" , "", "", totalNumber+"","" + readerCount + ":" + sendSuccess + ":"+ (readerCount - sendSuccess));
					 rsMsg = "发送失败，终止条数" + allCoount;
				}
				finally
				{
					rsMsg = "\n发送结果，总共检索出的读者数量[" + totalNumber + "];   其中有Email地址的读者数量[" + readerCount
			                    + "];Email发送成功数量["+sendSuccess+"];Email发送失败数量["
			                    +sendFail+"]"+"\n"+rsMsg;    
				   // 日志记录
					us.log(con,"30604" , "", "", totalNumber+"","" + readerCount + ":" + sendSuccess + ":"+ (sendFail));
					xmlUtils.errorHTML(res,rsMsg,xsl);
					try {
						// isClosed is checked because the branch may already have closed the
						// connection. The outer finally checks the same way.
						if (con != null && !con.isClosed()) {
							con.close();
						}
					} catch (SQLException ex2) {
					}
				}
          }
             
          else  if(cmdACT.equals("linkSendMAIL"))
	        {
	            // Prepares, without sending, one mail for a single reader and bookrecno. It
	            // returns the sender accounts, the filled MAILINFO and sessionXML so that the page
	            // can review and send it.
	            if (!us.hasPriv("MailManager_sendMAIL"))
	            {xmlUtils.errorHTML(res,"您没有发送邮件的权限！"); con.close(); return;}
	            
	            String rdid = req.getParameter("rdid");
	      	    String rdName = req.getParameter("rdName");
	      	    String Email =  req.getParameter("Email");
	      	    String emailUser =req.getParameter("emailUser");
	            
	                        		   
	        	// 第一步 得到通知馆代码
				String libcode = "";			 
				libcode=us.getLibcode(); 
				//获得系统时间
				Date date = new Date();
				String today = date.toLocaleString();
				today=today.substring(0,today.indexOf(" "));

				String bookrecno = req.getParameter("bookrecno");				
				String bookTitle = "";
				String isbn = "";
				String author = "";
				String callno="";
				String price = "";
				String loandate = "";
				String returndate = "";
				
				StringBuffer bookBuff = new StringBuffer();
				int bCount = 0;
			    // When rdid is empty no items are fetched, so bCount stays 0 and {count} and
			    // {book} are filled with 0 and an empty string.
			    if(rdid!=null&&!rdid.equals(""))
				{
					// 获得借阅期刊信息
					sql="select a.bookrecno, a.title, a.author, a.isbn, a.price, to_char(c.loandate,'YYYY-MM-DD') as loandate," +
					" to_char(c.returndate,'YYYY-MM-DD') as returndate,(sysdate-c.returndate) as overdate,c.serno from ser_loanwork c, biblios a where c.rdid='"+rdid+"' and c.bookrecno='"+bookrecno+"'" +
					"  and a.bookrecno = c.bookrecno";
					Collection bookBeans = DbImplJDBC.getNotifySerBookBeans(con,sql);
					if (bookBeans != null) {// 有逾期的期刊							
						for (Iterator bookIter = bookBeans.iterator(); bookIter
								.hasNext();) {
							bCount++;
							BookBean bookBean = (BookBean) bookIter.next();
							// 拼装借阅图书信息
							bookBuff
									.append("\n====================书的简要信息 "
											+bCount+ " =============\n");
							bookBuff.append("\n书目记录号："
									+initNull(bookBean.getBookrecno()));
							bookBuff.append("\n题名："
									+initNull(bookBean.getTitle()));
							bookBuff.append("\nISBN："
									+initNull(bookBean.getIsbn()));
							bookBuff.append("\n著者："
									+initNull(bookBean.getAuthor()));
							bookBuff.append("\n期数:"
									+initNull(bookBean.getCallno()));
							bookBuff.append("\n价格："
									+initNull(bookBean.getPrice()));
							bookBuff.append("\n借书时间："
									+initNull(bookBean.getLoanDate()));
							bookBuff.append("\n应还时间："
									+initNull(bookBean.getReturnDate()));
							bookBuff
									.append("\n================================================\n\n");
						}
					}
				}
			    String default_content="{name}：\n\t您好！你在本馆借出的下面{count}册期刊已经超期，请还回！\n{book}\n\t\t\t\t\t\t\t\t                {libName}\n                                 {date}";
				// 读取数据库中定义的邮件模板
		    	 sql = "select MODELASK from P_LIBPARA where libcode='"+libcode+"'";			
				String model_contents = DbUtil.sqlSELECT(con, sql);
				if(model_contents==null||model_contents.trim().equals("")||model_contents.equals("-1"))
				{
					//若没有需要的模板,则发送默认模板
					model_contents=default_content;
				}
				model_contents =model_contents.replaceAll("\\{name\\}", rdName).replaceAll("\\{count\\}",
				bCount+"").replaceAll("\\{book\\}", bookBuff.toString())
		 		.replaceAll("\\{libName\\}", us.getLibName()).replaceAll("\\{date\\}", today);
				sql="select MODELSUBJECT from P_LIBPARA where libcode='"+libcode+"'";
				String subject=DbUtil.sqlSELECT(con,sql);
				if(subject==null||subject.trim().equals("")||subject.equals("-1"))
				{
					subject="期刊催还通知";
				}
	      	    String xmlMail ="<MAILINFO>\n"
			        +"<RDID>"+rdid+"</RDID>\n"
			        +"<RDNAME>"+rdName+"</RDNAME>\n"
			        +"<ADDRESS>"+Email+"</ADDRESS>\n"
			        +"<NOTIFY>"+"return"+"</NOTIFY>\n"
			        +"<CC>"+""+"</CC>\n"
			        +"<BCC>"+""+"</BCC>\n"
			        +"<SUBJECT>"+subject+"</SUBJECT>\n"
				    +"<BOOKRECNO>"+""+"</BOOKRECNO>\n"			        
				    +"<CONTENTS>"+model_contents+"</CONTENTS>\n"
				    +"<EMAILUSER>"+emailUser+"</EMAILUSER>\n"
			        +"</MAILINFO>";                   
	      	  sql="select userid from smtpserver";
	      	  xmlString=DbUtil.doSEL(con,sql,mod,xsl);
              xmlString=xmlUtils.xmlMerg(xmlString,xmlMail);
              xmlString=xmlUtils.xmlMerg(xmlString,sessionXML);
              xmlUtils.showXMLPage(res,xmlString);
        }
   
   else  if(cmdACT.equals("outChar"))//manage   ChartRender
   {
       // Counts distinct readers per yyyymm month of the given year, limited to the operator's
       // library unless the code is 999, and draws a chart straight into the response.
       if (!us.hasPriv("allRegRead_linkLendSTA"))
       {xmlUtils.errorHTML(res,"没有专项统计图表的权限！"); con.close(); return;}
   	  
   	String year = req.getParameter("year");
   	String flag = req.getParameter("flag");
   	String libFilter = "";
   	if(!us.getLibcode().equals("999")){
   		libFilter = " and libcode='"+us.getLibcode()+"'";
   	}
   	sql ="select count(distinct rdid),to_char(regdate,'yyyymm') as mon,count(*) as total "+
     " from reg_read where to_char(regdate,'yyyy')='"+year+"' "+
     libFilter;
   	sql = sql + " group by to_char(regdate,'yyyymm') ";//按 月 分组,并去除重复日期
   	  String retSTR = "";
   	  retSTR = DbUtil.sqlSELECT(con, sql);
   	  if(year==null){
   		  year = "2011";
   	  }
   	int nums = 0;
   	Map<String,Long> map = new HashMap<String,Long>();
   	Map<String,Long> mapRate = new HashMap<String,Long>();
   	// Rows are split on "[[" and columns on "]]". Only the first two columns are used, as count
   	// and month. For example "12]]201103]]40" maps "201103" to 12.
   	if(retSTR.indexOf("]]")!=-1){
   	String[] arr_row = retSTR.split("\\[\\["); //"\\[\\["
   	for(int i=0;i<arr_row.length;i++){
   		if(arr_row[i].indexOf("]]")!=-1){
   			String[] arr_col = arr_row[i].split("]]");
   			nums = Integer.parseInt(arr_col[0].trim());
   			map.put(arr_col[1].trim(), new Long(nums));
   			
   			
   		}
   	 }
   	}
   	  ChartRender char1 = new ChartRender();
   	  // flag "0" selects outBarChar, "1" selects ourZheChar, and any other or missing value
   	  // selects outPieChar.
   	  if(flag!=null && flag.equals("0")){
   		  char1.outBarChar(res,map,year);
   	  }else if("1".equals(flag)){
   		char1.ourZheChar(res,map,year);
   	  }else{
   		char1.outPieChar(res,map,year);
   	  }
   }else if(cmdACT.equals("outLineChart")){
       if (!us.hasPriv("allRegRead_linkLendSTA"))
       {xmlUtils.errorHTML(res,"没有专项统计图表的权限！"); con.close(); return;}
   	// Here the year defaults to "2011" before the query, and the monthly distinct-reader map goes
   	// to outZheChar_rate.
   	String year = req.getParameter("year");
   	if(year==null){
		  year = "2011";
	  }
   	
   	String libFilter = "";
   	if(!us.getLibcode().equals("999")){
   		libFilter = " and libcode='"+us.getLibcode()+"'";
   	}
   	sql ="select count(distinct rdid),to_char(regdate,'yyyymm') as mon "+
     " from reg_read where  to_char(regdate,'yyyy')='"+year+"'"+libFilter;
   	sql = sql + " group by to_char(regdate,'yyyymm') ";//按 月 分组,去除重复日期
   	String retSTR = DbUtil.sqlSELECT(con, sql);
   	int nums = 0;
   	Map<String,Long> map = new HashMap<String,Long>();
   	if(retSTR.indexOf("]]")!=-1){
   	String[] arr_row = retSTR.split("\\[\\["); //"\\[\\["
   	for(int i=0;i<arr_row.length;i++){
   		if(arr_row[i].indexOf("]]")!=-1){
   			String[] arr_col = arr_row[i].split("]]");
   			nums = Integer.parseInt(arr_col[0].trim());
   			map.put(arr_col[1].trim(), new Long(nums));
   		}
   	 }
   	}
   	if(year==null){
		  year = "2011";
	  }
   	  ChartRender char1 = new ChartRender();
   	  char1.outZheChar_rate(res, map, year);
   	  
   }else if(cmdACT.equals("outPieChart")){
	   // Same monthly grouping as the chart branches above, but with no library filter, so every
	   // library's registrations are counted.
	   String year = req.getParameter("year");
	   sql ="select count(distinct rdid),to_char(regdate,'yyyymm') as mon "+
       " from reg_read where to_char(regdate,'yyyy')='"+year+"'";
     sql = sql + " group by to_char(regdate,'yyyymm') ";//按 月 分组,去除重复日期
     String retSTR = DbUtil.sqlSELECT(con, sql);
     int nums = 0;
   	Map<String,Long> map = new HashMap<String,Long>();
   	if(retSTR.indexOf("]]")!=-1){
   	String[] arr_row = retSTR.split("\\[\\["); //"\\[\\["
   	for(int i=0;i<arr_row.length;i++){
   		if(arr_row[i].indexOf("]]")!=-1){
   			String[] arr_col = arr_row[i].split("]]");
   			nums = Integer.parseInt(arr_col[0].trim());
   			map.put(arr_col[1].trim(), new Long(nums));
   		}
   	 }
   	}
   	  ChartRender char1 = new ChartRender();
   	  char1.outPieChar(res, map, year);
   }else if(cmdACT.equals("getTitle")){
   	   // Looks up the title of the record that holds the given barcode. A non-empty title is
   	   // escaped with replaceStr before being placed in TITLE.
   	   String barcode = req.getParameter("barcode");
   	   sql = "select title from biblios where bookrecno in(select bookrecno from holding where barcode='"+StringUtil.changeForSafeSql(barcode)+"')";
   	   String title = DbUtil.sqlSELECT(con, sql);
   	   if(title!=null && !title.equals("")){
   		title = replaceStr(title);
   	   }
   	   xmlString = "<RETURN><TITLE>"+title+"</TITLE></RETURN>";
   	   xmlUtils.showXMLPage(res,xmlString);
   }
   
   
   // Closes the connection for branches that fall through to here; the finally block skips it once
   // isClosed is true.
   con.close(); 
   }catch(java.lang.NullPointerException y){xmlUtils.errorHTML(res,"为安全期间此网页不可显示！！！"+y.getMessage());return;
   }catch(java.lang.Exception e){throw new ServletException(e.toString());}
   finally
   {
     // Catches connections left open by any return or exception path. Failures to close are
     // ignored.
     try { if(con != null && !con.isClosed()) {con.close();}	}
     catch (java.sql.SQLException z) {} 
   }
   
  }
  
  /**
   * Maps null to "" so that mail text and the condition length check never handle null.
   */
  private String initNull(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}
  
  
  /**
   * Escapes & first so that the entities added for < and > are not escaped again. For example
   * "a<b&c" becomes "a&lt;b&amp;c".
   */
  private static String replaceStr(String in){
     	 in =in.replaceAll("&", "&amp;");
     	 in =in.replaceAll("<", "&lt;");
         in =in.replaceAll(">", "&gt;");
     	 return in;
      }

  
  /**
   * GET and POST share one handler, so each cmdACT works through either method.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse
                        response) throws ServletException, IOException {
       processRequest(request, response);
  }

 
  protected void doPost(HttpServletRequest request, HttpServletResponse
                        response) throws ServletException, IOException {
       processRequest(request, response);
  }

  public String getServletInfo() {
       return "Short description";
  }


}
