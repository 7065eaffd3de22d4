/*
 * Serves holding (copy) records of bibliographic records over HTTP: every GET or POST goes to one
 * dispatcher. The dispatcher checks the login session, borrows a pooled connection and branches on
 * the cmdACT parameter. It can list, add, edit, update or delete holdings, rewrite call numbers,
 * manage serial recall settings, search and save holdings, or count loans for a barcode. Most
 * branches build SQL text, run it through DbUtil or holdingUtil, and get back XML that ends in a
 * </return> element; extra elements are spliced in before that tag, then the result is rendered
 * through XSL or sent as plain XML. Registration defaults for each user live in a CalSession
 * stored under the "cal" session attribute: the list branch reads it and the add branch writes it.
 * Several SQL strings and query results use "]]" to separate statements or columns, and the
 * sqlText helper keeps that marker out of quoted text.
 */
package com.selledor.servlets;

import com.interlib.solr.service.impl.HoldingSolrServiceImpl;
import com.selledor.utils.AuthorNo;
import com.selledor.utils.CalSession;
import com.selledor.utils.DbConnectionCache;
import com.selledor.utils.DbUtil;
import com.selledor.utils.FoursquareAuthorNo;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.SerOrderUtil;
import com.selledor.utils.StringUtil;
import com.selledor.utils.UserSession;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.holdingUtil;
import com.selledor.utils.kindnoUtil;
import com.selledor.utils.marcUtil;
import com.selledor.utils.xmlUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One instance serves all requests, and its only field is the connection cache, so all state for a
 * request is held in processRequest locals and in the HTTP session.
 */
public final class holding extends HttpServlet {
		
	/**
	 * Obtained once in init and closed in destroy; each request borrows one connection from it and
	 * gives it back in processRequest's finally block.
	 */
	DbConnectionCache cp;

        /**
         * Any failure to get the cache is rethrown as a ServletException, so the container does
         * not put the servlet into service without a connection source.
         */
        @Override
	public void init(ServletConfig config) throws ServletException {
	 super.init(config);
            try {
				cp=DbConnectionCache.getInstance();
            } catch (Exception ex) {
                throw new ServletException( ex.toString() );
            }
	 }
	/**
	 * Errors while closing the cache are only printed, so container shutdown goes on even if the
	 * close fails.
	 */
	public void destroy() {
		try {
			cp.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	/**
	 * Shared handler for GET and POST. The order is fixed: session check, connection, CalSession,
	 * holdingUtil setup, Solr flag, then the cmdACT branch, then a common rendering step for
	 * branches that leave their XML in xmlString.
	 */
	private void processRequest(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		//提交表单编码：UTF-8
		req.setCharacterEncoding("UTF-8");
		// Three headers together stop both HTTP/1.1 and HTTP/1.0 caches from reusing a page, so
		// each list or edit view shows the current database rows; an Expires date of 0 is already
		// in the past.
		res.setHeader("Cache-Control", "no-cache");
                res.setHeader("Pragma", "no-cache");
                res.setDateHeader("Expires", 0);
		// getSession(true) creates a session when none exists, but a new session has no "op"
		// attribute, so an anonymous caller always ends at the redirect below.
		HttpSession session = req.getSession(true);
		UserSession us = (UserSession) session.getAttribute("op");
		if (us == null) {
			res.sendRedirect("noLogin.html");
			return;
		}
		String xmlString = "";
		String UserLib = "";
		// Set before any branch runs, so the us.log calls made later by the helper methods see
		// this value.
		us.setLogtab("log_acq");
		Connection con = null;
		try {//以下加入更灵活的权限控制。
			con = cp.getConnection();
                        CalSession cs = null;
                        // The CalSession is built once per HTTP session and then reused. It must
                        // persist because the add branch stores the last submitted registration
                        // values in it and the list branch reads them back as defaults.
                        CalSession tcs = (CalSession)session.getAttribute("cal");
                        if(tcs == null){
                        	cs = new CalSession();
                        	cs.setLoginID(us.getLoginID());
                        	// init needs the login id set first and a live connection, which is
                        	// why the connection is taken before this block.
                        	cs.init(con);
                        	//把对象放到session中拿
                        	session.setAttribute("cal", cs);
                        }
                        else{
                        	cs = tcs;
                        }

			UserLib = us.getLibcode();
			String sessionXML = us.getSessionXML();
			holdingUtil hUtil = new holdingUtil();
			hUtil.setRegMan(us.getLoginID());
			hUtil.setLibCode(us.getLibcode());
			// The holdingUtil is created fresh per request and carries the operator id and library
			// code into every holding query and change below.
			hUtil.setWorkMode(con,us.getLibcode());
			// A request with no cmdACT fails at the first equals call with a NullPointerException,
			// which the outer catch turns into a ServletException.
			String cmdACT = req.getParameter("cmdACT");
			String xsl = req.getParameter("xsl");
			String bookrecno ="";
			
			// 确认一下是不是在使用solr进行索引的创建,如果是那么，在馆藏进行增删改以后;马上异步创建一次索引
			LibraryConfig.loadConfig(con);
			// The config is reloaded on every request, so a change to the Solr setting takes
			// effect without restarting; only the value 1 turns indexing on.
			int isBuildSolr=LibraryConfig.getIsBuildSolr();
			boolean builSolr=false;
			if(isBuildSolr==1){
				builSolr=true;
			}
			// impl stays null when indexing is off; every later use checks builSolr first, so the
			// null value is never dereferenced.
			HoldingSolrServiceImpl impl=null;
			if(builSolr){
				// solr service
				impl=new HoldingSolrServiceImpl();
			}
			
			// The list branch returns the holdings of one bibliographic record plus everything the
			// registration form needs: price, class number, author number, default field values,
			// an optional new barcode and the call number.
			if(cmdACT.equals("list")) {
				if(!us.hasPriv("holding_list")) {
					xmlUtils.errorHTML(res,"您没有查看馆藏信息的权限！" );
					return;
				}
				bookrecno = req.getParameter("bookrecno");
				xmlString = hUtil.listHolding(con,bookrecno,us.getOrder_by(),us.getOrder_by_type());
				// Loaded from the "biblios" table; it also supplies the MARC type, book type and
				// this library's call number used further down.
				marcUtil marPrice = new marcUtil(con, bookrecno,"biblios" );
				String price = marPrice.getPrice();
				
				/*********************以下是登记的必要信息**********************/
				String classno = DbUtil.sqlSELECT(con,"select classno from biblios where bookrecno="+sqlNumber(bookrecno));//以下皆是自动生成的信息
				classno = classno.trim();
				// CALLNOSIGN is a per-operator setting that selects how the author number is made.
				// "0" skips it. "3" gives the Library of Congress class number or the title
				// pinyin. Any other value gives the class number for USMARC records only, and for
				// other formats "1" gives a custom number and "2" a FoursquareAuthorNo name.
				String isAuthorno = DbUtil.sqlSELECT(con,"select CALLNOSIGN from work_para where userid='"+us.getLoginID()+"'");  //是否生成著者号，类请登入的参数决定
                                String callnoAuthornoKindno = DbUtil.sqlSELECT(con,"select CALLNO_AUTHORNO_KINDNO from work_para where userid='"+us.getLoginID()+"'"); //取得附类号赋值方式的参数
				String authorno ="";
				String retStr = "";
				String auStr = "";

				if(!isAuthorno.equals("0")){//表示要生成著者号
					
					// In mode "3" a number is always produced: a USMARC record uses the class
					// number only when ISUSECATENO is "1", and every other case falls back to the
					// title pinyin.
					if(isAuthorno.equals("3")) {//自动生成著者号.
						AuthorNo author = new AuthorNo();
						String marctype = marPrice.getMType();
						if(marctype.toUpperCase().equals("USMARC")){
							String isusecateno = DbUtil.sqlSELECT(con,"select ISUSECATENO from work_para where userid='"+us.getLoginID()+"'");
							if(isusecateno.equals("1")) {//美国国会分类号代替著者号。
								authorno = author.retUSMarcCateno(marPrice,con, us);
							}
							else {
								authorno = author.retTitlePinYin(marPrice,con,us);
							}
						}
						else {//非USMARC格式
							authorno = author.retTitlePinYin(marPrice,con,us);
						}
					}
					else{
						// Outside mode "3", a USMARC record gets an author number only when
						// ISUSECATENO is "1"; otherwise authorno stays empty.
						String marctype = marPrice.getMType();
						if(marctype.toUpperCase().equals("USMARC")){
							String isusecateno = DbUtil.sqlSELECT(con,"select ISUSECATENO from work_para where userid='"+us.getLoginID()+"'");
							if(isusecateno.equals("1")) {//美国国会分类号代替著者号。
								AuthorNo author = new AuthorNo();
								authorno = author.retUSMarcCateno(marPrice,con, us);
							}
						}
						else {//非USMARC格式
							if(isAuthorno.equals("1")){ //自定义著者号的生成
								AuthorNo author = new AuthorNo();
								// retAuthorNo returns two parts joined by "]}": the part before
								// the marker becomes the author number and the part after it is
								// extra XML that is later inserted before </return>. If the marker
								// is missing, the split has one element and reading index 1
								// throws.
								auStr =  author.retAuthorNo(null, 2, marPrice, con, us);
								authorno = auStr.split("]}")[0].trim();
								retStr = auStr.split("]}")[1].trim();
							}
							if(isAuthorno.equals("2")) {//四角号码
								FoursquareAuthorNo author = new FoursquareAuthorNo();
								authorno = author.retName(marPrice,con, us);
							}
						}
					}
				}

				String tmp_cirtype="";
				String tmp_vendor="";
				String tmp_orglocal="";
				String tmp_budgetno="";
				String tmp_bind="";
				String tmp_mediatype="";
				String tmp_booksource="";
				String tmp_volinfo="";
				String tmp_batchno="";
				String tmp_dataTypeId="";
				// Each operator may have one serial recall row. The indexing below relies on
				// sqlSELECT returning that row's columns joined by "]]", in the order of the
				// select list.
				String recall_sql = "select  BINDINFO,MEDIATYPE,BOOKSOURCE,VENDORNO,CIRTYPE,BUDGETNO,ORGLOCAL from p_ser_recall where loginid='"+us.getLoginID()+"'";
				String ret =  DbUtil.sqlSELECT(con, recall_sql);
				// When the result has no "]]" there is no recall row, and the else branch takes
				// every default from the CalSession.
				if(ret.indexOf("]]")!= -1){//有设置
					String[] arr = ret.split("\\]\\]");
					// At least six parts are needed, and ORGLOCAL is read only if a seventh
					// exists. Java's split drops trailing empty strings, so "a]]b]]c]]d]]e]]f]]"
					// gives six parts and ORGLOCAL becomes "".
					if(arr.length>5){
						tmp_bind=arr[0];
						tmp_mediatype=arr[1];
						tmp_booksource=arr[2];
						tmp_vendor=arr[3];
						tmp_cirtype=arr[4];
						tmp_budgetno=arr[5];
						tmp_orglocal=arr.length>6?arr[6]:"";
					}
					// 仅在种次号登记时，进行工作参数中登记内容的预设。
                                        //--- 不是种次号，就只读缺省参数
					if(!cs.getBookType().equals("2")) {
						tmp_orglocal=cs.getTmpOrglocal();
						tmp_cirtype=cs.getTmpCirtype();
						tmp_vendor=cs.getTmpVendorno();
						tmp_budgetno=cs.getTmpBudgetno();
						tmp_bind=cs.getTmpBindinfo();
						tmp_mediatype=cs.getTmpMediatype();
					}
					// Volume info, batch number and data type always come from the session,
					// whether or not a recall row exists.
					tmp_volinfo= cs.getTmpVolinfo();
					tmp_batchno = cs.getTmpbatchno();
					tmp_dataTypeId = cs.getTmpdataTypeId();
				}
				else{ //没有设置回溯参数时，赋为常规登记相关的参数。

					// Without a recall row, tmp_booksource stays "", because the CalSession offers
					// no book source default.
					tmp_orglocal=cs.getTmpOrglocal();
					tmp_cirtype=cs.getTmpCirtype();
					tmp_vendor=cs.getTmpVendorno();
					tmp_budgetno=cs.getTmpBudgetno();
					tmp_bind=cs.getTmpBindinfo();
					tmp_mediatype=cs.getTmpMediatype();
					tmp_volinfo= cs.getTmpVolinfo();
					tmp_batchno = cs.getTmpbatchno();
					tmp_dataTypeId = cs.getTmpdataTypeId();


				}
				// 当登记参数中没有取到馆藏分配地时，则取操作员的工作部门
				if(tmp_orglocal == null || tmp_orglocal.equals("")){
					// Falls back to the first entry of the operator's work site list when no
					// location was found. For example, "A01;B02" gives "A01", and a site with no
					// ";" is used as it stands.
					String worksite = us.getWorkSite();
					if(worksite !=null && !worksite.equals("")){
						if(worksite.indexOf(";")!=-1){
							tmp_orglocal = worksite.substring(0,worksite.indexOf(";"));
						}
						else {
							tmp_orglocal = worksite;
						}
					}
					else {
						tmp_orglocal =""; //操作员的工作部门如果也没有，则空着不搞了。

					}
				}

				// 仅在种次号登记时，生成条码前缀。
				String barAreano_sql = "select barcodeareano from p_ser_para where loginid='"+us.getLoginID()+"'";
				// A result of "-1", like an empty one, counts as no barcode area being set, and
				// the check below then skips barcode generation.
				String barAreano = DbUtil.sqlSELECT(con, barAreano_sql);
				String autorBarcode ="";
				String action = req.getParameter("action");//是否为链接馆藏
				// A barcode is generated only for book type "2" with a barcode area and
				// action=addhold. Generating one writes the new value back to p_barcode, so each
				// such list request uses up a barcode.
				if(cs.getBookType().equals("2") && barAreano != null && !barAreano.equals("") && !barAreano.equals("-1") && action != null && action.equals("addhold")){

					//生成条码
					autorBarcode = getCurBarcode(con,barAreano, us);
				}
				// The class number is replaced by the sub-class number that dcheckUtil derives for
				// this library and book type.
				classno = dcheckUtil.getSUBClassno(con, classno, UserLib, marPrice.getBType());
				dcheckUtil dc = new dcheckUtil();
				dc.setRegMan(us.getLoginID());
				String callno = marPrice.getCallnoThisLib(UserLib);
				// The field values are wrapped in CDATA so that characters such as < or & in
				// stored values do not break the XML sent to the XSL. The order-by values and
				// defaultconfig are inserted as they come.
				String tmpPara = "<BOOKPRICE><![CDATA["+ price + "]]>" + "</BOOKPRICE>" +

						"<CLASSNO>" + "<![CDATA["+classno+"]]>" + "</CLASSNO>" +
						"<TMPORGLOCAL>" +"<![CDATA["+tmp_orglocal+ "]]>"+"</TMPORGLOCAL>" +
						"<TMPCIRTYPE>" +"<![CDATA["+tmp_cirtype+"]]>"+ "</TMPCIRTYPE>" +
						"<TMPVENDORNO>" +"<![CDATA["+tmp_vendor +"]]>"+ "</TMPVENDORNO>"  +
						"<TMPBUDGETNO>" +"<![CDATA[" + tmp_budgetno +"]]>" +"</TMPBUDGETNO>"  +
						"<TMPBIND>" +"<![CDATA["  + tmp_bind + "]]>" + "</TMPBIND>"  +
						"<TMPMEDIATYPE>" + "<![CDATA["+ tmp_mediatype +"]]>"+ "</TMPMEDIATYPE>"  +

						"<TMPBOOKSOURCE>" +"<![CDATA["+tmp_booksource +"]]>"+"</TMPBOOKSOURCE>"  +
						"<TMPVOLINFO>" + "<![CDATA["+tmp_volinfo+"]]>" +  "</TMPVOLINFO>" +

						"<TMPDATATYPEID>" + "<![CDATA["+tmp_dataTypeId+"]]>" +      "</TMPDATATYPEID>" +
						
						"<TMPBATCHNO>" + "<![CDATA["+tmp_batchno+"]]>" +      "</TMPBATCHNO>" +
						
						"<BIBCALLNO>" + "<![CDATA["+ callno + "]]>"+       "</BIBCALLNO>" +
						"<BARCODE>"  + "<![CDATA["+ autorBarcode.trim() + "]]>" + "</BARCODE>" +
						"<defaultconfig>"+dc.getDefaultConfig(con)+"</defaultconfig>" +
						"<orderby>"+ us.getOrder_by() +"</orderby>"+
						"<orderbytype>" + us.getOrder_by_type() +"</orderbytype>";
				// 将登记参数放到最后一个</return>之前
				if(xmlString.lastIndexOf("</return>")!=-1){
					// The block goes before the last </return>. If the listing has no </return> at
					// all, the registration data is left out of the response.
					int tmp_val=xmlString.lastIndexOf("</return>");
					xmlString=xmlString.substring(0,tmp_val)+tmpPara+"</return>";
				}

				// 加入solr的索引
				String bookrecnoStr=req.getParameter("bookrecno");
				// Listing also queues an asynchronous Solr reindex of the record. A non-numeric
				// bookrecno makes parseLong throw, which ends the request.
				if(bookrecnoStr!=null&&!bookrecnoStr.equals("")){
					if(builSolr){
						impl.indexAsync(Long.parseLong(bookrecnoStr));
					}
				}
                                dc = null;
				// Each replaceFirst inserts before the first </return>, so the elements appear in
				// the order of these calls. retStr is empty unless CALLNOSIGN was "1" for a
				// non-USMARC record.
				xmlString=xmlString.replaceFirst("</return>","<AUTHORNO>"+authorno+"</AUTHORNO></return>");
				xmlString=xmlString.replaceFirst("</return>",retStr+"</return>");
				xmlString=xmlString.replaceFirst("</return>","<ISAUTHORNO>"+isAuthorno+"</ISAUTHORNO></return>");
                                xmlString=xmlString.replaceFirst("</return>","<CALLNOAUTHORNOKINDNO>"+callnoAuthornoKindno+"</CALLNOAUTHORNOKINDNO></return>");
				xmlString=xmlString.replaceFirst("</return>","<MARCFORMAT>"+marPrice.getMType()+"</MARCFORMAT><BOOKTYPE>"+marPrice.getBType()+"</BOOKTYPE></return>");
			}
			else if(cmdACT.equals("add")) {
				if(!us.hasPriv("holding_add")) {
					xmlUtils.errorHTML(res,"您没有增加馆藏信息的权限！" );
					return;
				}
				// doAdd inserts the row and returns the refreshed holding list. The order-by
				// elements are then added before its last </return>, the same way the other change
				// branches do it.
				xmlString = doAdd(con, req, us, hUtil, UserLib);
				if(xmlString.lastIndexOf("</return>")!=-1){
					int tmp_val=xmlString.lastIndexOf("</return>");
					xmlString=xmlString.substring(0,tmp_val)+ "<orderby>"+
							us.getOrder_by() +"</orderby><orderbytype>" +
							us.getOrder_by_type() + "</orderbytype>"+
							"</return>";
				}
				// 将登记工作参数保存到Session中
				String vendorno = req.getParameter("VENDORNO");
				// Missing parameters become "" so the comparisons below never see null and the
				// session stores empty strings rather than nulls.
				if( vendorno == null ){ vendorno = ""; }
				String budgetno = req.getParameter("BUDGETNO");
				if( budgetno == null ){ budgetno = ""; }
				String orglocal = req.getParameter("ORGLOCAL");
				if( orglocal == null ){ orglocal = ""; }
				String cirtype = req.getParameter("CIRTYPE");
				if( cirtype == null ){ cirtype = ""; }
				String bindinfo = req.getParameter("BINDINFO");
				if( bindinfo == null ){ bindinfo = ""; }
				String mediatype = req.getParameter("MEDIATYPE");
				if( mediatype == null ){ mediatype = ""; }
				String volinfo = req.getParameter("VOLINFO");
				if( volinfo == null ){ volinfo = ""; }
				String batchno = req.getParameter("batchno");
				if( batchno == null ){ batchno = ""; }
				String dataTypeId = req.getParameter("dataTypeId");
				if( dataTypeId == null ){ dataTypeId = ""; }

				// The submitted values are copied into the CalSession, which lives in the HTTP
				// session, so the next list in this session offers them as defaults. The copy
				// happens whatever doAdd returned.
				if( !vendorno.equals(cs.getTmpVendorno()) ){
					cs.setTmpVendorno( vendorno );
				}
				if( !budgetno.equals(cs.getTmpBudgetno()) ){
					cs.setTmpBudgetno( budgetno );
				}
				if( !orglocal.equals(cs.getTmpOrglocal()) ){
					cs.setTmpOrglocal( orglocal );
				}
				if( !cirtype.equals(cs.getTmpCirtype()) ){
					cs.setTmpCirtype( cirtype );
				}
				if( !bindinfo.equals(cs.getTmpBindinfo()) ){
					cs.setTmpBindinfo( bindinfo );
				}
				if( !mediatype.equals(cs.getTmpMediatype()) ){
					cs.setTmpMediatype( mediatype );
				}
				if( !volinfo.equals(cs.getTmpVolinfo()) ){
					cs.setTmpVolinfo( volinfo );
				}
				if( !batchno.equals(cs.getTmpbatchno()) ){
					cs.setTmpbatchno( batchno );
				}
				if( !dataTypeId.equals(cs.getTmpdataTypeId()) ){
					cs.setTmpdataTypeId( dataTypeId );
				}
			}
			else if(cmdACT.equals("delete")) {
				// Deleting needs the holding_delete privilege and then the library check below;
				// only after both does doDelete run.
				if(!us.hasPriv("holding_delete")) {
					xmlUtils.errorHTML(res,"您没有删除馆藏信息的权限！" );
					return;
				}
				bookrecno = req.getParameter("bookrecno");
				// The record number is read from "item" and, when that is missing or empty, from
				// "RECNO". doDelete uses the same fallback, so the check and the delete act on the
				// same record.
				String recno = req.getParameter("item");
				if(recno == null || "".equals(recno))
				     recno = req.getParameter("RECNO");
				try {
					// Library code "999" may delete in any library. Any other operator may only
					// delete holdings whose orglib equals their own library; otherwise the
					// unchanged list comes back with an <error> element.
					String selLib =
						DbUtil.sqlSELECT(
								con,
								"select orglib from holding where RECNO="
								+ sqlNumber(recno));
				if (!UserLib.equals("999") && !selLib.equals(UserLib)) {
						xmlString = hUtil.listHolding(con,bookrecno);
						if(xmlString.indexOf("</return>")!=-1){
							xmlString = xmlString.replaceAll("</return>", "<error>您没有操作此分馆的权限!</error></return>");
						}
					
					} else {
						xmlString = doDelete(con, req, us, hUtil);
					
						
						// 期刊删除馆藏时，按需同时删除条码对应的装订记录
                                                String booktype = us.getBooktype();
                                                // For serial holdings (session book type "2") with
                                                // is_delete_bind "1", the binding record found
                                                // through BARCODE is deleted as well, and a
                                                // deleteBindMsg element tells whether that worked.
                                                String is_delete_bind = req.getParameter("is_delete_bind");
                                                if(is_delete_bind!=null)
                                                {
                                                    is_delete_bind=is_delete_bind.trim();
                                                }
                                                if("2".equals(booktype)&&"1".equals(is_delete_bind)){
                                                    String barcode=req.getParameter("BARCODE");
                                                    if(!"".equals(barcode)&&barcode!=null){
                                                        String bindrecno = DbUtil.sqlSELECT(con, "select bindrecno from ser_bind where BARCODE='"+sqlText(barcode.trim())+"'");
                                                        // A bindrecno of "" or "-1" from the lookup means no
                                                        // binding record exists, which gives the "does not
                                                        // exist" message instead of a delete.
                                                        if(!"".equals(bindrecno)&&bindrecno!=null&&!"-1".equals(bindrecno))
                                                        {
                                                            String returnStr = deleteBind(con,bindrecno.trim());
                                                            if("1".equals(returnStr))
                                                            {
                                                                xmlString=xmlString.replaceAll("</return>", "<deleteBindMsg>条码["+barcode.trim()+"]对应的装订记录删除成功！</deleteBindMsg></return>");
                                                            }
                                                            else
                                                            {
                                                                xmlString=xmlString.replaceAll("</return>", "<deleteBindMsg>条码["+barcode.trim()+"]对应的装订记录删除失败！</deleteBindMsg></return>");
                                                            }
                                                            
                                                        }
                                                        else
                                                        {
                                                            xmlString=xmlString.replaceAll("</return>", "<deleteBindMsg>条码["+xmlUtils.escapeText(barcode.trim())+"]对应的装订记录不存在，不需要删除！</deleteBindMsg></return>");
                                                        }
                                                        
                                                    }
                                                    else
                                                    {
                                                        xmlString=xmlString.replaceAll("</return>", "<deleteBindMsg>条码为空，不能删除装订记录，请到装订验收处理处删除!</deleteBindMsg></return>");
                                                    }
                                                }
					}
					// Runs for both outcomes, so the order-by values are present whether the
					// delete ran or the library check refused it.
					if(xmlString.lastIndexOf("</return>")!=-1){
						int tmp_val=xmlString.lastIndexOf("</return>");
						xmlString=xmlString.substring(0,tmp_val)+ "<orderby>"+
								us.getOrder_by() +"</orderby><orderbytype>"
								+ us.getOrder_by_type()+ "</orderbytype>"+
								"</return>";
					}
				} catch (SQLException sqe) {
					// The SQL error is only printed; xmlString keeps whatever it held, and that is
					// still rendered below.
					System.out.print(sqe.toString());
				}
			}
			// 按分馆和书目号更新索书号
			else  if(cmdACT.equals("upDateCallno"))
			{
				// Call-number rewriting uses the holding_update privilege, the same one the update
				// branch checks.
				if(!us.hasPriv("holding_update")) {
					xmlUtils.errorHTML(res,"您没有修改馆藏信息的权限！" );
					return;
				}
				bookrecno = req.getParameter("bookrecno");
				String recno =req.getParameter("recno");
				String orglib=req.getParameter("orglib");
				String barcode=req.getParameter("BARCODE");
			    String callno=req.getParameter("callno");
				// This changes every holding of this record in orglib, not just the one named by
				// recno; recno and barcode are only passed on for the log entry.
				xmlString = doUpdateCallno(con, bookrecno,barcode,callno,orglib,recno, us, hUtil);
				// 更新solr的索引
				if(bookrecno!=null&&!bookrecno.equals("")){
					if(builSolr){
						impl.indexAsync(Long.parseLong(bookrecno));
					}
				}
				if(xmlString.lastIndexOf("</return>")!=-1){
					int tmp_val=xmlString.lastIndexOf("</return>");
					xmlString=xmlString.substring(0,tmp_val)+ "<orderby>"+
							us.getOrder_by() +"</orderby><orderbytype>"
							+ us.getOrder_by_type()+ "</orderbytype>"+
							"</return>";
				}
				
			}
			else if(cmdACT.equals("edit")) {
				// Same library check as delete, based on the "item" record. doEdit only reads the
				// record, so it runs only when the operator's library owns the holding or is
				// "999".
				bookrecno = req.getParameter("bookrecno");
				String recno = req.getParameter("item");
				try {
					String selLib =
						DbUtil.sqlSELECT(
								con,
								"select orglib from holding where recno="
								+ sqlNumber(recno));
				if (!UserLib.equals("999") && !selLib.equals(UserLib)) {
						xmlString = hUtil.listHolding(con,bookrecno);

						if(xmlString.indexOf("</return>")!=-1){
							xmlString = xmlString.replaceAll("</return>", "<error>您没有操作此分馆的权限!</error></return>");
						}
					} else {
						xmlString = doEdit(con, req, hUtil);
					}
				} catch (SQLException sqe) {
					System.out.print(sqe.toString());
				}
			}
			else if(cmdACT.equals("update")) {
				if(!us.hasPriv("holding_update")) {
					xmlUtils.errorHTML(res,"您没有修改馆藏信息的权限！" );
					return;
				}

				SimpleDateFormat temp=new SimpleDateFormat("yyyy-mm-dd hh:mm:sss");
				Date date=new Date();
				// Updates the holding identified by the submitted ROWID, then, when indexing is
				// on, queues a Solr reindex of its bibliographic record.
				xmlString = doUpdate(con, req, us, hUtil);
				// 异步更新solr索引
				String bookrecnoStr=req.getParameter("bookrecno");
				if(bookrecnoStr!=null&&!bookrecnoStr.equals("")){
					if(builSolr){
						impl.indexAsync(Long.parseLong(bookrecnoStr));
					}
				}
				date=new Date();
				if(xmlString.lastIndexOf("</return>")!=-1){
					int tmp_val=xmlString.lastIndexOf("</return>");
					xmlString=xmlString.substring(0,tmp_val)+ "<orderby>"+
							us.getOrder_by() +"</orderby><orderbytype>"
							+ us.getOrder_by_type()+"</orderbytype>"+
							"</return>";
				}
			}
// serial Recall setting
			else if(cmdACT.equals("serRecallSetting")){
			    // Lists the recall rows of the operator's library, merges in the session XML and
			    // writes the page directly from this branch.
			    if(!us.hasPriv("dCheck_serRecallSetting")) {
							xmlUtils.errorHTML(res,"您没有期刊回溯的权限！" );
							return;
			    }
			    String mod = "oneXSL";
			    String recall_sql = "select LOGINID,LIBCODE,BINDINFO,MEDIATYPE,BOOKSOURCE,VENDORNO,CIRTYPE,BUDGETNO,ORGLOCAL from p_ser_recall where LIBCODE='"+UserLib+"'";
			    xmlString = DbUtil.doSEL(con, recall_sql, mod, xsl);
			    xmlString =  xmlUtils.xmlMerg(xmlString, sessionXML);
			    xmlUtils.showXMLPage(res, xmlString);
			}
			else if(cmdACT.equals("listSerRecallSetting")){//获得此用户没有设定的期刊回溯参数的帐号。
			    if(!us.hasPriv("dCheck_serRecallSetting")) {
							xmlUtils.errorHTML(res,"您没有期刊回溯的权限！" );
							return;
			    }
				String filter = " ";
				String action = req.getParameter("action");
				String loginid = req.getParameter("loginid");

				String editSql = ""; //为编辑时使用
				String filterLogin ="";
				// In edit mode editSql reads the chosen login's current recall row, and
				// filterLogin limits the operator list to that login.
				if(action != null && action.equals("edit")){
					editSql = " select * from p_ser_recall where loginid='"+sqlText(loginid)+"'";
					filterLogin = " and p.loginid='"+sqlText(loginid)+"'";
				}
			    String opr_sql = "select  p.loginid,p.name,p.libcode,l.simplename from p_operator p,p_libcode l where p.libcode=l.libcode";
			    String filSql = "";
			    // Libraries other than "999" see reference rows for their own library or for
			    // "999". Their operator list holds only their own operators who do not yet have a
			    // recall row.
			    if(!UserLib.equals("999")){
			    	filter =" where libcode ='"+UserLib+"' or libcode='999'";
			    	filSql =  opr_sql + " and p.libcode ='"+UserLib+"' and p.loginid  not in ( select loginid from p_ser_recall)";
			    }
			    else {
			    	filSql = opr_sql + " and p.loginid  not in ( select loginid from p_ser_recall)";
			    }
			    // While editing, the operator list is replaced by the edited login alone, because
			    // that login already has a recall row and the "not in" filter would hide it.
			    if( !filterLogin.equals("") ){//编辑时进来。
			    	filSql = opr_sql + filterLogin;
			    }
			    // The statements are joined by "]]", and batchXML returns one result set per
			    // statement in this order: bindinfo, booksource, bctype, local, mediatype, vendor,
			    // budget, operators, and the edited row when editing.
			    String sql = "select * from p_bindinfo ]] " +
						"select * from p_booksource ]] " +
						"select * from p_bctype "+filter+" ]]" +
						"select * from p_local "+filter+" ]] " +
						"select * from p_mediatype ]] " +
						"select vendorno,password,libcode,name,address,email,telno,postcode,relateman,bank,account,score,memoinfo,rowid from vendor "+filter+" ]] " +
						"select * from budget "+filter+" " ;
				sql += " ]] "+filSql; //增设一条获得当前用户列表的条件。
				if( !editSql.equals("") ){
					sql +=  " ]] "+editSql; //editSql只有当action=edit时才有。
				}
			    String mod = "batchXML";//返回多个纪录集, 以"]]"分隔
			    String retMsg ="";
			    	retMsg =  "<RETURN>"+
			    	"<ACTION>"+action+"</ACTION>"+
			    	"</RETURN>";
			    xmlString = xmlUtils.chopHeader(DbUtil.doSEL(con, sql, mod, xsl));
			    xmlString =  xmlUtils.xmlMerg(xmlString, retMsg);
			    xmlString =  xmlUtils.xmlMerg(xmlString, sessionXML);
			    xmlUtils.showXSLPage(res, xmlString, xsl);
			}
			else if(cmdACT.equals("doSerRecallSetting")){//增加、修改或删除期刊回溯参数
				// Each action has its own privilege and message pair. A request without an action
				// parameter throws at the first equals call.
				String action = req.getParameter("action");
				String retSql = "";
				String msgSucc = "";
				String msgError ="";
				if(action.equals("add")) {
					if(!us.hasPriv("dCheck_addSerRecallSetting")) {
						xmlUtils.errorHTML(res,"您没有增加期刊回溯参数的权限！" );
						return;
					}
					msgSucc = "增加期刊回溯参数成功！";
					msgError ="增加期刊回溯参数失败！";
				}
				else if(action.equals("edit")){
					if(!us.hasPriv("dCheck_editSerRecallSetting")) {
						xmlUtils.errorHTML(res,"您没有修改期刊回溯参数的权限！" );
						return;
					}
					msgSucc ="修改期刊回溯参数成功！";
					msgError ="修改期刊回溯参数失败！";
				}
				else if(action.equals("delete")){
					if(!us.hasPriv("dCheck_delSerRecallSetting")){
						xmlUtils.errorHTML(res,"您没有删除期刊回溯参数的权限！" );
						return;
					}
					msgSucc ="删除期刊回溯参数成功！";
					msgError ="删除期刊回溯参数失败！";
				}
				if(action.equals("add") || action.equals("edit") || action.equals("delete")){
					if(action.equals("add")){
						String loginid =req.getParameter("loginid");
						// A login may have only one recall row, so any count other than "0"
						// refuses the add before insToRecall is called.
						String count_sql = "select count(*) from p_ser_recall where loginid='"+sqlText(loginid)+"'";
						String num = DbUtil.sqlSELECT(con, count_sql);
						if(!num.equals("0")){
							xmlUtils.errorHTML(res,"已经在了登录号为"+loginid+" ,不能重复增加!" );
							return;
						}
					}
					retSql = insToRecall( con, req, us,action );
				}
			    // sqlDML reports failure as "-1"; any other result shows the success message
			    // through errorHTML.
			    String ret =  DbUtil.sqlDML(con, retSql);
			    if(!ret.equals("-1")) {
						xmlUtils.errorHTML(res,msgSucc );
				} else {
					xmlUtils.errorHTML(res,msgError);
				}
			}
                        else if(cmdACT.equals("initHolding")){//进入馆藏维护页面，初始化
                            // Builds the maintenance page data: the reference lists from
                            // getParameterXml inside a ROWSET, with the session XML added.
                            if(!us.hasPriv("Asset_HandleHolding")) {
                                    xmlUtils.errorHTML(res,"您没有馆藏库维护的权限！" );
                                    return;
                            }
                            String holdingMsg = "";
			    holdingMsg = getParameterXml(hUtil,con);
			    holdingMsg = "<ROWSET>" + holdingMsg + "</ROWSET>";
                            xmlString=holdingMsg;
                            xmlString=xmlString.replaceAll("</ROWSET>", sessionXML+"</ROWSET>");
                            xmlString=xmlUtils.xmlMerg(xmlString, sessionXML);
                        }
                        else if(cmdACT.equals("searchHolding")){
                            // Only searchword=barcode builds queries. For any other value both
                            // queries stay empty, and sql becomes the library filter alone.
                            if(!us.hasPriv("Asset_HandleHolding")) {
                                    xmlUtils.errorHTML(res,"您没有馆藏库维护的权限！" );
                                    return;
                            }
                            String keyWord = req.getParameter("keyword");
                            String searchType = req.getParameter("searchword");
                            String sql = "";
                            String sql_bookrno = "";
                            String sql_book = "";
                            String libcode = us.getLibcode();
                            String filter = "";
                            String ret = "";
                            String retName = "";
                            String message = "";
                          //返回多个纪录集, 以"]]"分隔
                            String mod = "batchXML";
                            // A library other than "999" sees only holdings whose CURLIB is its
                            // own. The filter applies to the holding query but not to the
                            // bookrecno lookup.
                            if(!libcode.equals("999")){
                                filter = " and CURLIB='"+libcode+"'";
                            }

                            if(searchType.equals("barcode")){//通过条码号检索
                                retName = "条码号";
                                //查询此条码的相关信息
                                sql = "select * from holding where barcode='"+sqlText(keyWord)+"'";
                                //查询此条码是否属于一本书
                                sql_bookrno = "select distinct bookrecno from holding where barcode='"+sqlText(keyWord)+"'";
                            }
                            sql += filter;
                            // The distinct bookrecno lookup decides the output. One record found
                            // gives a batch of the holding rows plus that record's title, ISBN and
                            // ISSN; otherwise a single result set comes back with a "not found"
                            // message.
                            ret = DbUtil.sqlSELECT(con, sql_bookrno);
                            
                            //通过关键字查询到书的记录--需要显示一本书下的所有馆藏信息列表
                            if(!ret.equals("-1") && !ret.trim().equals("")){//如果是专指性查询,返回的只有一本书
                                bookrecno = ret;
                                sql_book = "select bookrecno,title,isbn,ISSN from biblios where bookrecno=" + bookrecno;
                                //返回多个纪录集, 以"]]"分隔
                                sql += "]]"+sql_book;
                                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                            }
                            else {
                                mod = "oneXSL";
                                message = "本馆不存在"+retName+"为" + xmlUtils.escapeText(keyWord);
                                xmlString = DbUtil.doSEL(con, sql, mod, xsl);
                            }
                            // Everything before the first <ROWSET is cut off, which removes any
                            // XML header before merging. If no <ROWSET is present, indexOf returns
                            // -1 and substring throws.
                            xmlString = xmlString.substring(xmlString.indexOf("<ROWSET"));

                            String holdingMsg = getParameterXml(hUtil,con);
			    sessionXML = sessionXML+"<message>"+message+"</message>"+holdingMsg;
                            xmlString=xmlUtils.xmlMerg(xmlString, sessionXML);
                        }
                        else if(cmdACT.equals("saveHolding")){
                            // Saving rewrites one holding found by its old barcode. It may move
                            // the holding to another record and change its barcode, but only after
                            // the checks below pass.
                            if(!us.hasPriv("Asset_HandleHolding")) {
                                    xmlUtils.errorHTML(res,"您没有馆藏库维护的权限！" );
                                    return;
                            }
                            String oldBarcode = req.getParameter("OLDBARCODE");
                            String oldBookrecno = req.getParameter("OLDBOOKRECNO");
                            String newbarcode = req.getParameter("BARCODE");
                            String newbookrecno = req.getParameter("BOOKRECNO");
                            String singlePrice = req.getParameter("SINGLEPRICE");
                            String vendorno = req.getParameter("VENDORNO");
                            String callno = req.getParameter("CALLNO");
                            String totalPrice = req.getParameter("TOTALPRICE");
                            String orglocal = req.getParameter("ORGLOCAL");
                            String regno = req.getParameter("REGNO");
                            String volnum = req.getParameter("VOLNUM");
                            String cirtype = req.getParameter("CIRTYPE");
                            String bindinfo = req.getParameter("BINDINFO");
                            String volinfo  = req.getParameter("VOLINFO");
                            String bugetno  = req.getParameter("BUDGETNO");
                            String mediatype = req.getParameter("MEDIATYPE");
                            String booksource = req.getParameter("BOOKSOURCE");
                            String menoinfo = req.getParameter("MEMOINFO");
                            String curLocal = req.getParameter("CURLOCAL");
                            String title = req.getParameter("title");
                            String isbn = req.getParameter("isbn");

                            String sql = "";
                            String sql_book = "";
                            String mod = "";
                            String ret = "";
                            String message = "";
                            String check_sql = "";
                            String check_ret = "";
                            boolean isCanSave = true;

                            // 检查书目记录号是否存在
                            if(newbookrecno!=null){
                                // The target record must exist in biblios. A count of "0", or "-1"
                                // for a failed query, refuses the save and adds a message.
                                check_sql = "select count(*) from biblios where bookrecno="+sqlNumber(newbookrecno);
                                check_ret =DbUtil.sqlSELECT(con, check_sql);

                                if(check_ret.equals("-1") || check_ret.equals("0")){
                                    isCanSave =false;
                                    message += "不存在" + newbookrecno + "书目记录号!";
                                }
                            }
                            else {
                                // With no BOOKRECNO the save is refused without a message.
                                isCanSave =false;
                            }
                            // 检查条码
                            if(oldBarcode == null){
                                message += "条码不能为空!";
                                isCanSave =false;
                            }
                            else if(!newbarcode.trim().equals(oldBarcode.trim())){
                                // The uniqueness check runs only when the barcode actually
                                // changes, and only an exact count of "1" blocks the save. A
                                // missing BARCODE parameter makes the trim above throw.
                                check_sql = "select count(*) from holding where barcode='"+sqlText(newbarcode) + "'";
                                check_ret = DbUtil.sqlSELECT(con, check_sql);
                                if(check_ret.equals("1")){
                                    isCanSave =false;
                                    message +="已经存在" + newbarcode + "条码号,不能修改!";
                                }
                            }

                            // 修改
                                if(oldBarcode != null ){
                                    // Every listed column is overwritten with the submitted value,
                                    // and the row is matched by the old barcode.
                                    sql = "update holding set bookrecno="+sqlNumber(newbookrecno)+","+
                                    "barcode='"+sqlText(newbarcode)+"',"+
                                    "SINGLEPRICE='"+sqlText(singlePrice)+"',"+
                                    "VENDORNO='"+sqlText(vendorno)+"',"+
                                    "CALLNO='"+sqlText(callno)+"',"+
                                    "TOTALPRICE='"+sqlText(totalPrice)+"',"+
                                    "CURLOCAL='"+sqlText(curLocal)+"',"+
                                    "ORGLOCAL='"+sqlText(orglocal)+"',"+
                                    "REGNO='"+sqlText(regno)+"',"+
                                    "VOLNUM='"+sqlText(volnum)+"',"+
                                    "CIRTYPE='"+sqlText(cirtype)+"',"+
                                    "BINDINFO='"+sqlText(bindinfo)+"',"+
                                    "VOLINFO='"+sqlText(volinfo)+"',"+
                                    "BUDGETNO='"+sqlText(bugetno)+"',"+
                                    "MEDIATYPE='"+sqlText(mediatype)+"',"+
                                    "BOOKSOURCE='"+sqlText(booksource)+"',"+
                                    "MEMOINFO='"+sqlText(menoinfo)+"'"+
                                    " where barcode='"+sqlText(oldBarcode)+"'";
                                }
                                mod = "oneDML";
                                // The update runs only when every check passed; otherwise ret
                                // stays "" and the failure branch below is taken.
                                if(isCanSave){
                                    ret = DbUtil.doDML(con, sql, mod);
                                }

                                // After success the page reloads by the new barcode and record
                                // number; after failure it reloads by the old ones, so the form
                                // shows what is actually stored.
                                if(!ret.equals("-1")&&isCanSave){//修改成功
                                    sql = "select * from holding where barcode='"+sqlText(newbarcode)+"'" ;
                                    sql+= "]] select bookrecno,title,isbn,issn from biblios where bookrecno="+sqlNumber(newbookrecno);
                                    message +=" 修改成功";
                                }
                                else {//修改不成功
                                    sql = "select * from holding where barcode='"+sqlText(oldBarcode)+"'" ;
                                    sql+="]] select bookrecno,title,isbn,issn from biblios where bookrecno="+sqlNumber(oldBookrecno);
                                    message +=" 修改失败";
                                }
                                mod = "batchXML";
                                xmlString = xmlUtils.chopHeader(DbUtil.doSEL(con, sql, mod, xsl));

                            String holdingMsg = getParameterXml(hUtil,con);
			    sessionXML = sessionXML+"<message>"+message+"</message>"+holdingMsg;
                            xmlString=xmlUtils.xmlMerg(xmlString, sessionXML);

                            xmlUtils.showXSLPage(res, xmlString, xsl);
                        }
                        else if(cmdACT.equals("checkBarcode")){
                            // Returns only <TOTAL>n</TOTAL>, the number of loan_work rows for the
                            // barcode, as plain XML for the caller to read.
                            String barcode = req.getParameter("barcode");
                            //对传来的条码中的特殊字符进行替换,防注入
                            barcode = StringUtil.changeForSafeSql(barcode);
                        	String total = DbUtil.sqlSELECT(con, "select count(*) as total from loan_work where barcode='"+barcode+"'");
                        	String retString = "<TOTAL>" +
    					total +
    					"</TOTAL>";
                            xmlUtils.showXMLPage(res, retString);
                        }
			// Every </return> gets the session XML and the HOLDSTATE list. Output built as ROWSET
			// without </return> passes through unchanged.
			xmlString = xmlString.replaceAll("</return>", sessionXML
					+ "\n<HOLDSTATE>" + SerOrderUtil.getHoldState(con)
					+ "</HOLDSTATE>"
					+ "</return>");
			
			// An xsl parameter means server-side transformation; without one the XML itself is
			// sent.
			if (xsl != null && xsl.length() > 0) {
				xmlUtils.showXSLPage(res, xmlString, xsl);
			} else {
				xmlUtils.showXMLPage(res, xmlString);
			}
			// The connection is closed here on success. The finally block checks isClosed, so it
			// closes the connection only on paths that did not get here, including the early
			// returns after a privilege error.
			con.close();

		} catch (Exception e) {
			// Any failure, including NumberFormatException from sqlNumber, is rethrown carrying
			// only the exception's text.
			throw new ServletException(e.toString());
		}finally{
	         try {
	             if (con != null && !con.isClosed()){ con.close(); }
	         } catch (SQLException ex) { con = null; }
	     }
		
	}

        @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		// GET and POST are handled the same way, so every command can be sent either way.
		processRequest(request, response);
	}

        @Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Same dispatcher as doGet.
		processRequest(request, response);
	}

	// 取下一个登记条码，并把它写回p_barcode作为当前条码
	private String getCurBarcode( Connection con, String areano, UserSession us ){

		// Reads this library's barcode range for the area. The code expects the current and end
		// barcodes back from sqlSELECT joined by "]]".
		String sql = "select curbarcode,endbarcode from p_barcode " +
		" where libcode='" +
		us.getLibcode() +
		"' and areano='" +
		areano +
		"'";
		String retBarcode = "";
		String curBarcode = "";
		String endBarcode = "";
		try {
			retBarcode = DbUtil.sqlSELECT(con, sql);
			// No p_barcode row for this library and area means no barcode can be issued.
			if( retBarcode.length() <= 0 ){ return "";}
			String[] barcodes = retBarcode.split( "]]" );
			curBarcode = barcodes[0];
			// The end barcode is optional; when it is absent endBarcode stays "" and any non-empty
			// current value keeps advancing.
			if(barcodes.length > 1){
				endBarcode = barcodes[1];
			}
			// 当前条码已到终止条码时不再递增
			if( curBarcode.length() > 0 ){
				// Once the current barcode equals the end barcode, "" is returned and nothing is
				// written. Otherwise StringUtil.getNextBarcode gives the next value, which is both
				// stored and returned, so p_barcode always holds the last barcode issued.
				if(!curBarcode.equals(endBarcode) ) {
					curBarcode  =StringUtil.getNextBarcode( curBarcode );
					String updateCurBarcode = "update p_barcode set curbarcode='" +
						curBarcode +
						"' where libcode='" +
						us.getLibcode() +
						"' and areano='" +
						areano +
						"'" ;
						DbUtil.sqlDML(con, updateCurBarcode);
				} else {
					return "";
				}
			}
			return curBarcode;
		} catch (SQLException e) {
			// On an SQL error the trace is printed and "" is returned, so the form simply has no
			// preset barcode.
			e.printStackTrace();
			return "";
		}
	}

        @Override
	public String getServletInfo() {
		// Fixed text returned to the container.
		return "Short description";
	}

	// 单引号双写；']' 以拼接方式写出，使文本中不会出现语句分隔符 ]]
	private static String sqlText(String value) {
		// Makes a value fit for single-quoted Oracle SQL text. Quotes are doubled, so "O'Brien"
		// becomes "O''Brien". Each "]" closes the literal and reopens it with || concatenation, so
		// "a]]b" becomes "a]'||']'||'b"; the stored text is still "a]]b", but the statement never
		// contains the "]]" separator. Null comes back as null.
		return value == null ? null : value.replace("'", "''").replace("]", "]'||'");
	}

	/**
	 * Passes null, empty or decimal text such as "12", "-3.5", ".5" or "7." back unchanged; the
	 * pattern is tested on the trimmed value but the untrimmed one is returned. Anything else,
	 * such as "12a", throws NumberFormatException.
	 */
	private static String sqlNumber(String value) {
		if (value == null || value.length() == 0
				|| value.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)")) {
			return value;
		}
		throw new NumberFormatException(value);
	}

	/**
	 * Builds, but does not run, the SQL for one recall-row action. add inserts all nine columns,
	 * edit rewrites the row for loginid, delete removes it, and any other action returns "". The
	 * bind value comes from the "BIND" parameter.
	 */
	private String insToRecall( Connection con,HttpServletRequest req, UserSession us ,String action){
		String bind = sqlText(req.getParameter("BIND"));
		String booksource = sqlText(req.getParameter("BOOKSOURCE"));
		String cirtype = sqlText(req.getParameter("CIRTYPE"));
		String local = sqlText(req.getParameter("ORGLOCAL"));
		String mediatype = sqlText(req.getParameter("MEDIATYPE"));
		String vendorno = sqlText(req.getParameter("VENDORNO"));
		String budgetno = sqlText(req.getParameter("BUDGETNO"));
		String loginid = sqlText(req.getParameter("loginid"));
		String libcode = sqlText(req.getParameter("libcode"));

		String ret = "";
		String sql = "";
		if(action.equals("add")){
			sql = "insert into p_ser_recall(LIBCODE,LOGINID,BINDINFO,MEDIATYPE,BOOKSOURCE,VENDORNO,CIRTYPE,BUDGETNO,ORGLOCAL) " +
				"values('"+libcode+"','"+loginid+"','"+bind+"','"+mediatype+"','"+booksource+"','"+vendorno+"','"+cirtype+"','"+budgetno+"','"+local+"'"+" )";
		}
		else if(action.equals("edit")){
			sql = "update p_ser_recall set LIBCODE='"+libcode+"',BINDINFO='"+bind+"',MEDIATYPE ='"+mediatype+"',BOOKSOURCE ='"+booksource+"'," +
					"VENDORNO='"+vendorno+"',CIRTYPE ='"+cirtype+"',BUDGETNO='"+budgetno+"',ORGLOCAL='"+local+"'"+" where loginid ='"+loginid+"'";
		}
		else if(action.equals("delete")){
			sql = "delete from p_ser_recall where loginid ='"+loginid+"'";
		}
		return sql;

	}
	/**
	 * Inserts one holding with state 2. orglib and curlib are both the operator's library,
	 * curlocal equals orglocal, and both dates are sysdate. addHolding runs the insert and returns
	 * the refreshed list, and the add is then logged with code 10601.
	 */
	private String doAdd(Connection con, HttpServletRequest req,
			UserSession us, holdingUtil hUtil,String UserLib) {
		String ret = "";
		String bookrecno = req.getParameter("bookrecno");
                String vendorno = req.getParameter("VENDORNO");
                String budgetno = req.getParameter("BUDGETNO");
                String memoinfo = req.getParameter("MEMOINFO");
                String barcode = req.getParameter("BARCODE");
                String callno = req.getParameter("CALLNO");
                String orglocal = req.getParameter("ORGLOCAL");
                String cirtype = req.getParameter("CIRTYPE");
                String singleprice = req.getParameter("SINGLEPRICE");
                String totalprice = req.getParameter("TOTALPRICE");
                String booksource = req.getParameter("BOOKSOURCE");
                String mediatype = req.getParameter("MEDIATYPE");
                String bindinfo = req.getParameter("BINDINFO");
                String regno = req.getParameter("REGNO");
                String volnum = req.getParameter("VOLNUM");
                String volinfo = req.getParameter("VOLINFO");
				String shelfno = req.getParameter("shelfno");			
				if(shelfno == null)
					shelfno = "";
                //数据类型id
                String dataTypeId = req.getParameter("dataTypeId");
                if(dataTypeId == null )
                    dataTypeId = "";
				
				String batchno = req.getParameter("batchno");
				if(batchno == null )
				    batchno = "";
				
                // Empty prices and volume numbers become "0" so sqlNumber accepts them and the
                // insert always has a numeric value.
                if(singleprice == null || singleprice.length() == 0) {
                    singleprice = "0";
                }
                if(totalprice == null || totalprice.length() == 0) {
                    totalprice = "0";
                }
                if(volnum == null || volnum.length() == 0) {
                    volnum = "0";
                }
                String recno = "";
                try {
							// The call number is rebuilt by kindnoUtil under this library's rules
							// only when one was submitted. recno then comes from holding_sq; if
							// that read fails, the error is only printed and recno stays "".
							if(callno!=null && !callno.equals(""))
							callno = kindnoUtil.getCallno(con, UserLib, bookrecno, callno);//根据分馆规则重新生成分/附类号
                    recno = DbUtil.sqlSELECT(con, "select holding_sq.nextval from dual");
                } catch (SQLException sqe) {
                    System.out
                            .println("取序列号出错:" + recno);
                }

                String sql = "INSERT INTO HOLDING("
                        + "recno,bookrecno,state,barcode,callno,orglib,"
                        + "orglocal,curlib,curlocal,regdate,indate,"
                        + "singleprice,totalprice,cirtype,"
                        + "booksource,mediatype,bindinfo,regno,"
                        + "volnum,volinfo,vendorno,budgetno,memoinfo,shelfno,datatypeid,batchno)values("
                        + recno + ","
                        + sqlNumber(bookrecno) + ","
                        + 2 + ",'"
                        + sqlText(barcode) + "','"
                        + sqlText(callno) + "','"
                        + UserLib + "','"
                        + sqlText(orglocal) + "','"
                        + UserLib + "','"
                        + sqlText(orglocal) + "',"
                        + "sysdate,sysdate,"
                        + sqlNumber(singleprice) + ","
                        + sqlNumber(totalprice) + ",'"
                        + sqlText(cirtype) + "','"
                        + sqlText(booksource) + "','"
                        + sqlText(mediatype) + "','"
                        + sqlText(bindinfo) + "','"
                        + sqlText(regno) + "',"
                        + sqlNumber(volnum) + ",'"
                        + sqlText(volinfo) + "','"
                        + sqlText(vendorno) + "','"
                        + sqlText(budgetno) + "','"
                        + sqlText(memoinfo) + "','"
						+ sqlText(shelfno)  + "','"
						+ sqlText(dataTypeId) + "','"
						+ sqlText(batchno)+"'"
                        + ")";
		ret = hUtil.addHolding(con,bookrecno, sql, us.getOrder_by(),us.getOrder_by_type());
                try {
                    us.log(con, "10601", bookrecno, barcode, recno, "");
                } catch (SQLException sqe) {
                System.out.println(sqe.toString());
            }
		return ret;
	}

	/**
	 * Updates the holding identified by the ROWID the form sent back. curlib is reset to orglib
	 * and curlocal to orglocal, and the change is logged with code 10602 and the recno parameter.
	 */
	private String doUpdate(Connection con, HttpServletRequest req,
			UserSession us, holdingUtil hUtil) {
		String ret = "";
		String bookrecno = req.getParameter("bookrecno");
		//rowid 由登记页面传入
                String rowid = req.getParameter("ROWID");
                String vendorno = req.getParameter("VENDORNO");
                String budgetno = req.getParameter("BUDGETNO");
                String memoinfo = req.getParameter("MEMOINFO");
                String barcode = req.getParameter("BARCODE");
                String callno = req.getParameter("CALLNO");
                String orglocal = req.getParameter("ORGLOCAL");
                String cirtype = req.getParameter("CIRTYPE");
                String singleprice = req.getParameter("SINGLEPRICE");
                String totalprice = req.getParameter("TOTALPRICE");
                String booksource = req.getParameter("BOOKSOURCE");
                String mediatype = req.getParameter("MEDIATYPE");
                String bindinfo = req.getParameter("BINDINFO");
                String regno = req.getParameter("REGNO");
                String volnum = req.getParameter("VOLNUM");
                String volinfo = req.getParameter("VOLINFO");
				String shelfno = req.getParameter("shelfno");
				if(shelfno == null)
					shelfno = "";
                String dataTypeId = req.getParameter("dataTypeId");
                if(dataTypeId == null )
                    dataTypeId = "";
				
				String batchno = req.getParameter("batchno");
				if(batchno == null )
				    batchno = "";
				
                if(singleprice == null || singleprice.length() == 0) {
                    singleprice = "0";
                }
                if(totalprice == null || totalprice.length() == 0) {
                    totalprice = "0";
                }
                if(volnum == null || volnum.length() == 0) {
                    volnum = "0";
                }
                // The call number is rebuilt for the owning library only when both orglib and a
                // call number were sent; a lookup error is printed and the submitted call number
                // is kept.
                String orglib  = req.getParameter("orglib");
                try {
						if(orglib != null && !orglib.equals("") && callno!=null && !callno.equals(""))
						{
							callno = kindnoUtil.getCallno(con, orglib, bookrecno, callno);//根据分馆规则重新生成分/附类号
						}
                }
                catch(SQLException sqle) {
                	System.out.println("回溯建库修改馆藏时获取新的索书号出错." + sqle);
                }

                // The ROWID may arrive already quoted. Quotes are stripped first and added once,
                // so both "'X1'" and "X1" become "'X1'" in the WHERE clause.
                if (rowid.startsWith("'") && rowid.endsWith("'") && rowid.length() > 1)
				rowid = rowid.substring(1, rowid.length() - 1);
                rowid = "'"+ sqlText(rowid) +"'";
                String sql = "UPDATE HOLDING SET bookrecno = " + sqlNumber(bookrecno)
                        + ","
                        + "barcode = '" + sqlText(barcode)
                        + "',"
                        + "callno = '" + sqlText(callno)
                        + "',"
                        + "orglocal = '" + sqlText(orglocal)
                        + "',"
                        + "curlocal = '" + sqlText(orglocal)
               	        + "',curlib=orglib,"
                        + "singleprice = " + sqlNumber(singleprice)
                        + ","
                        + "totalprice = " + sqlNumber(totalprice)
                        + ","
                        + "cirtype = '" + sqlText(cirtype)
                        + "',"
                        + "booksource = '" + sqlText(booksource)
                        + "',"
                        + "mediatype = '" + sqlText(mediatype)
                        + "',"
                        + "bindinfo = '" + sqlText(bindinfo)
                        + "',"
                        + "regno = '" + sqlText(regno)
                        + "',"
                        + "volnum = " + sqlNumber(volnum)
                        + ","
                        + "volinfo = '" + sqlText(volinfo)
                        + "',"
                        + "vendorno = '" + sqlText(vendorno)
                        + "',"
                        + "budgetno='" + sqlText(budgetno)
                        + "',"
                        + "memoinfo='" + sqlText(memoinfo)
                        + "'"
                        + ",shelfno='" + sqlText(shelfno) + "'"
                        + ",datatypeid='" + sqlText(dataTypeId) + "'"
						+ ",batchno='" + sqlText(batchno) + "'"
                        + " WHERE rowid =" + rowid;
		ret = hUtil.updateHolding(con,bookrecno, sql, us.getOrder_by(),us.getOrder_by_type());
                try {
                    us.log(con, "10602", bookrecno, barcode, req.getParameter("recno"), "");
                } catch (SQLException sqe) {
                    System.out.println(sqe.toString());
                }
		return ret;
	}
	
	/*
	 * 此方法，用于馆藏更新时，根据分馆，书目号更新所有属于此分馆下，对此种书的索书号
	 */
	
	private String doUpdateCallno(Connection con, String bookrecno,String barcode,String callno,String orglib,
			String recno, UserSession us, holdingUtil hUtil){
		// Rewrites the call number of every holding of the record that belongs to orglib, after
		// kindnoUtil has rebuilt it for that library. The change is logged as 10602 with the extra
		// note text.
		String ret = "";
		try {
              if(orglib != null && !orglib.equals("") && callno!=null && !callno.equals(""))
             {
      			callno = kindnoUtil.getCallno(con, orglib, bookrecno, callno);//根据分馆规则重新生成分/附类号
             }
		}
		catch(SQLException sqle) {
			System.out.println("回溯建库修改馆藏时获取新的索书号出错." + sqle);
		}
 
		
		 String sql = "UPDATE HOLDING SET " +
		 "callno = '" + sqlText(callno)
           + "' where bookrecno="+sqlNumber(bookrecno)+" and orglib='"+sqlText(orglib)+"'";
		 
		
		 ret = hUtil.updateHolding(con,bookrecno, sql, us.getOrder_by(),us.getOrder_by_type());
        try {
           us.log(con, "10602", bookrecno, barcode, recno, "修改索书号");
		 } catch (SQLException sqe) {
			 System.out.println(sqe.toString());
		 }
		
		return ret;
	}
	
	private String doDelete(Connection con, HttpServletRequest req,
			UserSession us, holdingUtil hUtil) {
		// Deletes the single holding whose recno comes from "item" or, failing that, "RECNO".
		// deleteHolding returns the refreshed list, and the delete is logged as 10603 with the
		// trimmed barcode.
		String ret = "";
		String bookrecno = req.getParameter("bookrecno");
		String recno = req.getParameter("item");
		if(recno == null || "".equals(recno))
		     recno = req.getParameter("RECNO");
		String sql = "DELETE holding" + " WHERE recno =" + sqlNumber(recno);
		ret = hUtil.deleteHolding(con,bookrecno, sql, us.getOrder_by(),us.getOrder_by_type());
		try {
		String logBarcode = req.getParameter("BARCODE");
		us.log(con, "10603", bookrecno, logBarcode == null ? "" : logBarcode.trim(), String.valueOf(recno), "");
		} catch (SQLException sqe) {
			System.out.println(sqe.toString());
		}
		return ret;
	}
        private String deleteBind( Connection con, String bindrecno )throws SQLException {
        // Removes the binding record and its link rows in one batchDML call; the two statements
        // are separated by "]]". A "-1" from batchDML gives "0", anything else gives "1".
        String sql = "DELETE ser_bind"
                + " WHERE  bindrecno = '"
                + bindrecno + "'";
                sql=sql+"]]";
                
                sql=sql+"DELETE ser_bindlink"
                + " WHERE  bindrecno = '"
                + bindrecno + "'";
        String xmlString=DbUtil.batchDML( con, sql);
        if(xmlString.equals("-1"))
        	return "0";
        
		return "1";

        }
	private String doEdit(Connection con, HttpServletRequest req, holdingUtil hUtil) {
		// Only reads: editHolding returns the XML for the chosen record; no row is changed here.
		String ret = "";
		String bookrecno = req.getParameter("bookrecno");
		String recno = req.getParameter("item");
		ret = hUtil.editHolding(con,bookrecno, recno);
		return ret;
	}

        // 拼装馆藏地、流通类型、来源、介质、装订、书商和经费的参数XML
        private String getParameterXml(holdingUtil hUtil,Connection con){
            // Each reference list is wrapped in its own element, so the maintenance pages can fill
            // their select boxes from fixed tag names.
            String str = "";
            str = "<local>" + hUtil.getLocals(con) + "</local>" +
            "<cirtype>" + hUtil.getCirtypes(con) + "</cirtype>" +
            "<booksource>" + hUtil.getBookSource(con) + "</booksource>" +
            "<mediatype>" + hUtil.getMediaType(con) + "</mediatype>" +
            "<bindinfo>" + hUtil.getBindPara(con) + "</bindinfo>" +
            "<vendorno>" + hUtil.getVendorList(con) + "</vendorno>" +
            "<budgetno>" + hUtil.getBudgetList(con) + "</budgetno>";
        return str;
        }
}
