package com.selledor.servlets;

import com.interlib.solr.service.BiblioSolrService;
import com.interlib.solr.service.impl.BiblioSolrServiceImpl;
import com.selledor.utils.BulkTable;
import com.selledor.utils.CalSession;
import com.selledor.utils.DbUtil;
import com.selledor.utils.LibraryConfig;
import com.selledor.utils.SerOrderUtil;
import com.selledor.utils.compose_marc;
import com.selledor.utils.dcheckUtil;
import com.selledor.utils.marcUtil;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class BatchOrder extends HttpServlet 
{

	protected void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		processRequest(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		processRequest(req, res);
	}

	public String getServletInfo() {
		return "Short description";
	}

	private String showMarc(CalSession cs, marcUtil marc, int marcNO,
			int startNUM, int totalNUM) {
		// This also stores the record number in the session as a side effect.
		cs.setBookRecno(marc.getBookRecno());

		String price = marc.getPrice();
		// A USMARC record priced "0.00" falls back to subfield d of field 010. If that subfield is
		// empty, the price stays unchanged.
		if (price.equals("0.00") && marc.getMType().equals("USMARC")) {
			String tmpPrice = marcUtil.getDAT(marc.getFirstVAL("010"), "d");
			if (!tmpPrice.equals(""))
				price = compose_marc.getNumberStr(tmpPrice);
		}

		String marcXML = "";
		marcXML = new StringBuilder("<MARCVIEW>\n<TOTAL>").append(totalNUM)
				.append("</TOTAL>\n").append("<MARCNO>")
				.append(startNUM + marcNO + 1).append("</MARCNO>\n")
				.append("<BOOKRECNO>").append(marc.getBookRecno())
				.append("</BOOKRECNO>\n").append("<PRICE>").append(price)
				.append("</PRICE>\n").append("<BATCH>").append(cs.getACQBatch())
				.append("</BATCH>\n").append("<CONTENT>")
				.append(marc.outPutField()).append("</CONTENT>\n")
				.append("<DETAIL>").append(marc.getDetailXml())
				.append("</DETAIL>").toString();

		// ISSIMPLEMARC is appended after DETAIL, so it has to come before the closing MARCVIEW
		// tag.
		if (cs.isSimpleMarc())
			marcXML = new StringBuilder(String.valueOf(marcXML)).append(
					"<ISSIMPLEMARC>true</ISSIMPLEMARC>").toString();

		marcXML = new StringBuilder(String.valueOf(marcXML)).append(
				"</MARCVIEW>\n").toString();
		return marcXML;
	}

	private String showMarc(CalSession cs, String bookrecno, Connection con)
			throws SQLException, IOException {

		marcUtil marc = new marcUtil(con, bookrecno, "biblios");
		if (marc == null)
			return "-1";

		String marcXML = "";
		// Unlike the paged view, this one carries both the acquisition and check batches and reads
		// the price from the database.
		marcXML = new StringBuilder("<MARCVIEW>\n<BOOKRECNO>").append(bookrecno)
				.append("</BOOKRECNO>\n").append("<PRICE>")
				.append(marc.getPrice(con, bookrecno)).append("</PRICE>\n")
				.append("<ACQBATCH>").append(cs.getACQBatch())
				.append("</ACQBATCH>\n").append("<CHKBATCH>")
				.append(cs.getCHKBatch()).append("</CHKBATCH>\n")
				.append("<CONTENT>").append(marc.outPutField())
				.append("</CONTENT>\n").append("<DETAIL>")
				.append(marc.getDetailXml()).append("</DETAIL>").toString();

		if (cs.isSimpleMarc())
			marcXML = new StringBuilder(String.valueOf(marcXML)).append(
					"<ISSIMPLEMARC>true</ISSIMPLEMARC>").toString();

		marcXML = new StringBuilder(String.valueOf(marcXML)).append(
				"</MARCVIEW>\n").toString();
		return marcXML;
	}

	private String get_chachong_Bookrecno(Connection con, String recno,
			String user, String orderbytemp, String findExistType) {
		String bookrecno = "";
		try {
			int marcno = 0;
			BulkTable bulktable = null;

			// The recno is parsed as a long, so only a number reaches the SQL. A non-numeric recno
			// throws, and the catch turns that into an empty result. Only row 0 is read.
			String sql = new StringBuilder(
					"select a.recno,a.vendorno,a.bookrecno,a.marccontent,a.orderno,a.marcformat,booktype,a.price,a.frequency from book_vendor a where a.recno=")
					.append(Long.parseLong(recno.trim())).toString();
			bulktable = DbUtil.btQuery(con, 0, 0, sql);
			String tmps = (String) bulktable.getValue(marcno, "marccontent");

			String mType = new StringBuilder().append(
					bulktable.getValue(marcno, "marcformat")).toString();
			String bType = new StringBuilder().append(
					bulktable.getValue(marcno, "booktype")).toString();

			BulkTable uniBT = marcUtil.initUniBT(con, mType, bType);
			BulkTable idxBT = marcUtil.initIdxBT(con, mType, bType);
			marcUtil marcutil = new marcUtil(mType, bType, tmps, "30", "31",
					"29", "UTF8");
			marcutil.setUniBT(uniBT);
			marcutil.setIdxBT(idxBT);
			marcutil.setCreateman(user);

			// 设置marcUtil中isOrderFindbook为true，标记为用于确定订单编目的书目检索
			marcutil.setIsOrderFindbook(true);

			String marcIdxStr = "";
			// The lookup for an existing record is skipped when orderbytemp is "1". A
			// findExistType of "1" selects the order-specific match rule.
			if (orderbytemp == null || !orderbytemp.equals("1")) {
				if (findExistType != null && findExistType.equals("1")) {
					marcutil.isExistBibFree(con, SerOrderUtil
							.getMarcResearchsignOrder(con, mType, bType));
				} else {
					marcutil.isExistBibFree(con, SerOrderUtil
							.getMarcResearchsign(con, mType, bType));
				}
			}
			bookrecno = "";
			if (marcutil.isExist())
				bookrecno = marcutil.getBookRecno();

		} catch (Exception e) {
			// Any failure returns "", which the caller cannot tell apart from finding no match.
			System.out
					.println(new StringBuilder(
							"The method get_chachong_Bookrecno for class BatchOrder Get Biblios Bookrecno Error.")
							.append(e).toString());
			return "";
		}
		return bookrecno;
	}

	private String getBookrecno(Connection con, String recno, String user,
			String orderbytemp, String libcode) {
		String bookrecno = "";
		try {
			int marcno = 0;
			BulkTable bulktable = null;

			String sql = new StringBuilder(
					"select a.recno,a.vendorno,a.bookrecno,a.marccontent,a.orderno,a.marcformat,booktype,a.price,a.frequency from book_vendor a where a.recno=")
					.append(Long.parseLong(recno.trim())).toString();
			bulktable = DbUtil.btQuery(con, 0, 0, sql);
			String tmps = (String) bulktable.getValue(marcno, "marccontent");
			bookrecno = new StringBuilder().append(
					bulktable.getValue(marcno, "bookrecno")).toString();

			String mType = new StringBuilder().append(
					bulktable.getValue(marcno, "marcformat")).toString();
			String bType = new StringBuilder().append(
					bulktable.getValue(marcno, "booktype")).toString();

			BulkTable uniBT = marcUtil.initUniBT(con, mType, bType);
			BulkTable idxBT = marcUtil.initIdxBT(con, mType, bType);
			marcUtil marcutil = new marcUtil(mType, bType, tmps, "30", "31",
					"29", "UTF8");
			marcutil.setUniBT(uniBT);
			marcutil.setIdxBT(idxBT);
			marcutil.setCreateman(user);
			marcutil.setLibcode(libcode);

			String marcIdxStr = "";
			// This condition is true for every orderbytemp except "1".
			if (orderbytemp == null
					|| (orderbytemp != null && orderbytemp.equals("") || !orderbytemp
							.equals("1"))) {
				marcutil.isExistBibFree(con, SerOrderUtil
						.getMarcResearchsign(con, mType, bType));
			}
			// When orderbytemp is "1", a new bibliographic record is always inserted. Otherwise a
			// record is inserted only when no existing match was found.
			if (!marcutil.isExist() || "1".equals(orderbytemp)) {
				String rest = marcutil.insBib(con);
				if (rest.indexOf("-1") != -1) {
					System.out.println("add Biblios Marc error;");
					return "";
				}
			}
			bookrecno = marcutil.getBookRecno();
			// The record number is sent to the index whether it was found or newly inserted.
			addBookrecnoToSolr(bookrecno, "addIndex");

		} catch (Exception e) {
			System.out.println(new StringBuilder(
					"The method getBookrecno for class BatchOrder Get Biblios Bookrecno Error.")
					.append(e).toString());
			return "";
		}
		return bookrecno;
	}

	private void addBookrecnoToSolr(String bookrecno, String action) {
		// Nothing happens for an empty record number or when the Solr build setting is not 1.
		if ((bookrecno == null) || (bookrecno.equals("")))
			return;
		int isBuildSolr = LibraryConfig.getIsBuildSolr();
		boolean builSolr = false;
		if (isBuildSolr == 1)
			builSolr = true;

		BiblioSolrService biblioSolrService = null;
		if (builSolr) {
			biblioSolrService = new BiblioSolrServiceImpl();
			if (action.equals("addIndex")) {
				biblioSolrService.index(Long.parseLong(bookrecno));
			} else if (action.equals("addIndex"))
				biblioSolrService.delete(Long.parseLong(bookrecno));
		}
	}

	private String getCopies(Connection con, String recno, String marcfield) {
		String ret = "";
		try {
			int marcno = 0;
			BulkTable bulktable = null;

			String sql = new StringBuilder(
					"select a.recno,a.vendorno,a.bookrecno,a.marccontent,a.orderno,a.marcformat,booktype,a.price,a.frequency from book_vendor a where a.recno=")
					.append(Long.parseLong(recno.trim())).toString();
			bulktable = DbUtil.btQuery(con, 0, 0, sql);
			String tmps = (String) bulktable.getValue(marcno, "marccontent");

			String mType = new StringBuilder().append(
					bulktable.getValue(marcno, "marcformat")).toString();
			String bType = new StringBuilder().append(
					bulktable.getValue(marcno, "booktype")).toString();
			marcUtil marcutil = new marcUtil(mType, bType, tmps, "30", "31",
					"29", "UTF8");
			// marcfield 形如 "xxx$y"：前三位为字段号，第五位为子字段
			String str109 = marcutil.getFirstVAL(marcfield.substring(0, 3));

			ret = marcUtil.getDAT(str109, marcfield.substring(4, 5));
		} catch (Exception e) {
			System.out.println(new StringBuilder(
					"The method getCopies for class BatchOrder Get copies Error.")
					.append(e).toString());
			return "";
		}
		return ret;
	}

	/**
	 * 查询操作员默认订购流水号
	 * 
	 * @param con
	 *            数据库连接对象
	 * @param user
	 *            用户名
	 * @return 操作员默认订购流水号
	 */
	private String getOrdernoFromUser(Connection con, String user) {
		try {
			String sql = new StringBuilder(
					"select bookorderno from p_operator where loginid='")
					.append(user == null ? null : user.replace("'", "''"))
					.append("'").toString();

			String resStr = DbUtil.sqlSELECT(con, sql);
			// An empty result, a blank result and the text "null" all count as having no default
			// order number.
			if ((resStr == null) || (resStr.trim().equals(""))
					|| (resStr.equals("null"))) {
				resStr = "";
			}
			return resStr;
		} catch (Exception e) {
			System.out
					.println(new StringBuilder(
							"The method getOrdernoFromUser for class BatchOrder Throws Exception:")
							.append(e.toString()).toString());
		}

		return "";
	}

	/**
	 * 流水号计算。例：13772变为13773
	 */
	private String getNextNumber(String numbStr) {
		try {
			// The result is left-padded with zeros to the input's length, so "0099" becomes
			// "0100". It is never truncated, so "999" becomes "1000".
			int returnNumber = Integer.parseInt(numbStr);
			returnNumber++;
			String xxStr = new StringBuilder().append(returnNumber).toString();
			while (xxStr.length() < numbStr.length()) {
				xxStr = new StringBuilder("0").append(xxStr).toString();
			}

			return xxStr;
		} catch (NullPointerException ne) {
			System.out
					.println(new StringBuilder(
							"The method getNextNumber for class BatchOrder Throws NullPointerException:")
							.append(ne.toString()).toString());
		}
		return numbStr;
	}

	private String getNextBookOrderno(String sql) {
		try {
			String beforStr = "";
			String returnStr = "";
			String tmpStr = sql;
			if (tmpStr != null) {
				tmpStr = tmpStr.trim();
			}
			// The order number is split into a leading prefix of characters that are neither
			// digits nor dots and the run of digits and dots right after it. Anything after that
			// run is dropped. For example, "AB0099x" becomes "AB0100".
			while ((tmpStr.length() > 0) && (!Character.isDigit(tmpStr.charAt(0)))
					&& (!Character.toString(tmpStr.charAt(0)).equals("."))) {
				beforStr = new StringBuilder(String.valueOf(beforStr)).append(
						tmpStr.substring(0, 1)).toString();

				tmpStr = tmpStr.substring(1);
			}
			while ((tmpStr.length() > 0)
					&& ((Character.isDigit(tmpStr.charAt(0))) || 
					(Character.toString(
							tmpStr.charAt(0)).equals(".")))) {
				returnStr = new StringBuilder(String.valueOf(returnStr)).append(tmpStr.charAt(0)).toString();

				tmpStr = tmpStr.substring(1);
			}

			// A run that is only "." or holds two dots is not treated as a number, so only the
			// prefix comes back and no increment happens.
			String tmp_Str = returnStr;
			if (tmp_Str.equals(".")) {
				returnStr = "";
			} else if (tmp_Str.indexOf(".") != -1) {
				tmp_Str = tmp_Str.substring(tmp_Str.indexOf(".") + 1);
				if (tmp_Str.indexOf(".") != -1) {
					returnStr = "";
				}
			}
			if (returnStr.equals("")) {
				return beforStr;
			}
			// A run with exactly one dot, such as "1.5", makes parseInt throw. The general catch
			// below then returns the input unchanged.
			returnStr = getNextNumber(returnStr);
			returnStr = new StringBuilder(String.valueOf(beforStr)).append(
					returnStr).toString();
			return returnStr;
		} catch (NullPointerException sqle) {
			System.out
					.println(new StringBuilder(
							"The method getNextBookOrderno for class BatchOrder Throws NullPointerException:")
							.append(sqle.toString()).toString());
		} catch (Exception e) {
			System.out.println(new StringBuilder(
					"The method getNextBookOrderno for class BatchOrder Throws Exception:")
					.append(e.toString()).toString());
		}

		return sql;
	}

	/**
	 * Returns 0 when the operator has no default order number and 1 after the update. An exception
	 * returns -1.
	 */
	private int updOrdernoFromUser(Connection con, String user) {
		String restr = getOrdernoFromUser(con, user);
		if (restr.equals(""))
			return 0;
		try {
			String sql = new StringBuilder(
					"update p_operator set bookorderno='")
					.append(getNextBookOrderno(restr))
					.append("' where loginid='")
					.append(user == null ? null : user.replace("'", "''"))
					.append("'")
					.toString();

			String resStr = DbUtil.sqlDML(con, sql);
			if (resStr.indexOf("-1") > 0) {
				return -1;
			}
			return 1;
		} catch (Exception e) {
			System.out
					.println(new StringBuilder(
							"The method updOrdernoFromUser for class BatchOrder Throws Exception:")
							.append(e.toString()).toString());
		}
		return -1;
	}

	public String getXmlReturnForLiblocal(Connection connection, String UserLib) {
		dcheckUtil dcheck = new dcheckUtil();
		dcheck.setLibCode(UserLib);
		String s = dcheck.getLibcodeList(connection);
		String s1 = dcheck.getLocalList(connection);
		// Returns two sibling elements with no enclosing root, so the caller must wrap them.
		String s2 = new StringBuilder("<LIBCODE>").append(s).append(
				"</LIBCODE>").append("<LOCAL>").append(s1)
				.append("</LOCAL>").toString();
		return s2;
	}

}
