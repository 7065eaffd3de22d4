package com.selledor.utils;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class marcUtil {
	String bookrecno = "";
	String vendor = "";
	String batch = "";
	String createman = "";
	String mType = "CNMARC";
	String bType = "1";
	int booksign = 0;
	boolean exist = false;
	boolean isbnPrimary = false;
	boolean isOrderFindbook = false;
	String sContent = "";
	
	//con:数据连接对象; marcIdxStr:以";"分隔的"字段标识:表名:列名"列表; logicCon:and或者or的链接
	public String isExistBibFreeMore(Connection con,	String marcIdxStr, String logicCon)throws SQLException {
		exist = false;
		boolean isUsmarc = false;
		if (mType.toUpperCase().equals("USMARC"))isUsmarc = true;
		if (marcIdxStr.trim().equals("")) return "0";
		String[] tmpArr = marcIdxStr.split(";");
		String sql = "";
		String recno = "";
		String idx_val = "";
		String idx_table = "";
		String idx_col = "";
		String idx_marc_val = "";
		for (int i = 0; i < tmpArr.length; i++) {
			recno = "";
			idx_val = "";
			idx_table = "";
			idx_col = "";
			idx_marc_val = "";
			String[] tmp_Arr = tmpArr[i].split(":");
			idx_val = tmp_Arr[0];
			String getFieVal = getMarcSubDat(idx_val).trim(); // 取指定的字段值
			if (getFieVal == null)
				getFieVal = "";
			if (tmp_Arr[0].equals("010$a") && getFieVal.equals(""))getFieVal = getMarcSubDat("011$a").trim();
			if (tmp_Arr[0].equals("011$a") && getFieVal.equals(""))getFieVal = getMarcSubDat("010$a").trim();
			idx_val = tmp_Arr[0];
			idx_table = tmp_Arr[1];
			idx_col = tmp_Arr[2];
			idx_marc_val = getFieVal;
			idx_marc_val = idx_marc_val.toUpperCase();
			if (idx_col.toUpperCase().indexOf("ISBN") != -1) {
				idx_marc_val = Isbn.trim_(idx_marc_val);
			}
			if (idx_marc_val.indexOf("'") != -1)
				idx_marc_val = idx_marc_val.replaceAll("'", "''");
			if (logicCon.equals("and")) { // 所有条件同时满足
				if (isbnPrimary) { // 不做ISBN-10/ISBN-13的互换
					if (!idx_marc_val.equals("")) {
						if (isUsmarc && idx_col.toUpperCase().indexOf("TITLE") != -1) {
							if (sql.equals("")) {
								sql = "select a.bookrecno from " + idx_table + " a where upper(" + idx_col + ") like '" + idx_marc_val	+ "%' and fieldtype = '" + idx_val + "' and a.booktype=" + bType + " and a.marcformat='"	+ mType + "'"; 
								sql += " and exists (select bookrecno from biblios where bookrecno = a.bookrecno)"; 
							} else {
								sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col + ") like '" + idx_marc_val	+ "%' and fieldtype = '" + idx_val + "' and booktype=" + bType	+ " and marcformat='" + mType + "' and bookrecno = a.bookrecno)";
							}
						} else {
							if (sql.equals("")) {
								sql = "select a.bookrecno from " + idx_table + " a where upper(" + idx_col + ")='" + idx_marc_val + "' and fieldtype = '" + idx_val + "' and a.booktype=" + bType + " and a.marcformat='" + mType + "'";
								sql += " and exists (select bookrecno from biblios where bookrecno = a.bookrecno)"; 
							} else {
								sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col + ")='" + idx_marc_val + "' and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "' and bookrecno = a.bookrecno)";
							}
						}
					}
				} else {
					if (!idx_marc_val.equals("")) {
						if (sql.equals("")) {
							sql = "select a.bookrecno from " + idx_table + " a where upper(" + idx_col + ")";
							if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 13)) { // ISBN-13 to ISBN-10
								sql += " in('" + idx_marc_val + "','" +    quoteEsc(Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val)) + "')";
							} else if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 10)) { // ISBN-10 to ISBN-13
								sql += " in('" + idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val,"978")) + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val,"977")) + "')";
							} else {
								if (isUsmarc && idx_col.toUpperCase().indexOf("TITLE") != -1) {
									sql += " like '" + idx_marc_val + "%' ";
								} else {
									sql += "='" + idx_marc_val + "'";
								}
							}
							sql += " and fieldtype = '" + idx_val + "'";
							sql += " and a.booktype=" + bType + " and a.marcformat='" + mType + "'";
							sql += " and exists (select bookrecno from biblios where bookrecno = a.bookrecno)"; 
						} else {
							if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 13)) { // ISBN-13 to ISBN-10
								sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col	+ ") in('"	+ idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val))	+ "') and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "' and bookrecno = a.bookrecno)"; 
							} else if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 10)) { // ISBN-10 to ISBN-13
								sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col + ") in('" + idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val, "978")) + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val, "977")) + "') and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "' and bookrecno = a.bookrecno)"; 
							} else {
								if (isUsmarc && idx_col.toUpperCase().indexOf("TITLE") != -1) {
									sql += " and exists (select bookrecno from " + idx_table + " where upper(" + idx_col + ") like '" + idx_marc_val + "%' and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "' and bookrecno = a.bookrecno)"; 
								} else {
									sql += " and exists (select bookrecno from " + idx_table + " where upper("	+ idx_col + ")='" + idx_marc_val + "' and fieldtype = '" + idx_val + "' and booktype=" + bType	+ " and marcformat='" + mType + "' and bookrecno = a.bookrecno)";
								}
							}
						}
					}
				}
			} else if (logicCon.equals("or")) { // OR的设置
				if (!idx_marc_val.equals("")) {
					if (isUsmarc && idx_col.toUpperCase().indexOf("TITLE") != -1) {
						sql = "select bookrecno from " + idx_table + "  where upper(" + idx_col + ") like '" + idx_marc_val + "%' and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "'";
					} else {
						sql = "select bookrecno from " + idx_table + "  where upper(" + idx_col + ")='" + idx_marc_val + "' and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "'";
					}
					if (!isbnPrimary) { // 同时匹配ISBN-10和ISBN-13
						if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 13))
							sql = "select bookrecno from " + idx_table + "  where upper(" + idx_col + ") in('"	+ idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN13_to_ISBN10_trim(idx_marc_val)) + "') and fieldtype = '" + idx_val + "' and booktype=" + bType + " and marcformat='" + mType + "'"; 
						else if ((idx_col.toUpperCase().indexOf("ISBN") != -1) && (idx_marc_val.length() == 10)) {
							sql = "select bookrecno from " + idx_table + "  where upper(" + idx_col + ") in('"
									+ idx_marc_val + "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val, "978"))	+ "','" + quoteEsc(Isbn.change_ISBN10_to_ISBN13_trim(idx_marc_val, "977"))	+ "') and fieldtype = '" + idx_val + "' and booktype="	+ bType + " and marcformat='" + mType + "'";
						}
					}
					sql += " and exists (select bookrecno from biblios  where bookrecno = " + idx_table + ".bookrecno)"; 
					try {
						if (!isOrderFindbook) // 只取第一条记录
							sql += " and rownum<2";
						recno = DbUtil.sqlSELECT(con, sql);
					} catch (Exception e) {
						System.out.println(e.toString());
						recno = "-1"; //数据库错误
					}
					if ((recno==null) || (recno.equals("-1")) || (recno.equals(""))) { //查找失败，找下一个索引
						if (i == (tmpArr.length - 1)) { //判断索引是否是最后一个
							if ((recno==null) || (recno.equals("-1"))) return "-1"; //数据库错误，直接退出
							if (recno.equals("")) return "0"; //不存在该书目数据记录
							return "0"; //不存在该书目数据记录
						}
					} else {
						exist = true;
						setBookRecno(recno);
						return "1"; //存在该MARC的便跳出,并返回存在
					}
				}
			}
		}
		if (logicCon.equals("or")) {
			if ((recno==null) || (recno.equals("-1"))) return "-1"; //错误
			if (recno.equals("")) return "0"; //不存在该数据
			return "0"; //不存在该数据
		}
		try {// and条件: 执行拼好的查询
			if (sql.equals(""))return "0";
			if (!isOrderFindbook) // 只取第一条记录
				sql += " and rownum<2";
			recno = DbUtil.sqlSELECT(con, sql);
		} catch (SQLException e) {
			System.out.println(e.toString());
			recno = "-1"; //数据库错误，直接退出
		}
		if ((recno==null) || (recno.equals("-1"))) return "-1";
		if (recno.equals("")) return "0"; //不存在，直接退出
		exist = true;
		setBookRecno(recno);
		return "1"; 
	}
	
	//con:数据连接对象; year:订购年; bibbookrecno:书目数据的bookrecno; bookrecnos:书目记录号列表(超过2000字符时截断)
	//ordercount:订购数; libordercount:馆订购数
	public String insBib_ser(Connection conn, 	String year, String bibbookrecno, String bookrecnos,String ordercount,String libordercount) throws SQLException { 
		PreparedStatement stmt = null;
		boolean bCommit = conn.getAutoCommit();
		conn.setAutoCommit(false);
		String sql = "";
		try {
			if (bookrecnos.length() > 2000)bookrecnos = bookrecnos.substring(0, (2000 - 20)) + "..";
			String recno = DbUtil.sqlSELECT(conn, "select ser_vendor_sq.nextval from dual");
			setBookRecno(recno);
            String insSQL = " insert into ser_vendor " + 
				"(recno,vendorno,ordyear,batchno,bookrecno, " +  
				"marccontent,marcformat,booktype,booksign," + 
				"createman,bookrecnos,ordercount,libordercount) " +
				"values ( " + bookrecno + ", ?,?,?," 
				+ bibbookrecno + "," + "?,"	+ "'" + mType + "'," + " " + bType	+ " ," + booksign + " ," 
				+ "?, " + "?, " + ordercount + ", " + libordercount + ")";
			stmt = conn.prepareStatement(insSQL);
			stmt.setString(1, vendor);
			stmt.setString(2, year);
			stmt.setString(3, batch);
			stmt.setCharacterStream(4, new StringReader(sContent), sContent.length());
			stmt.setString(5, createman);
			stmt.setString(6, bookrecnos);
			stmt.execute();
			stmt.close();
			preparedUniFld(conn, "ser_vendor", "recno"); //进行非文档字段入库
			conn.commit();
		} catch (SQLException e) {
			System.out.println(e);
			conn.rollback();
			return "-1";
		} finally {
			try {
				if (stmt != null)stmt.close();
				conn.setAutoCommit(bCommit);
			} catch (Exception e) {}
		}
		return "0";
	}
	
	public void setIsbnPrimary(boolean isbnPrimary) {
		this.isbnPrimary = isbnPrimary;
	}
	
	private static String quoteEsc(String s) {
		return s == null ? null : s.replace("'", "''");
	}
	
	public static String mergMarc(String srcDat, String fldDL) {
		BulkTable myBT = new BulkTable();
		String marcAll = "";
		String marcHd = "";
		String marcIdx = "";
		String marcDat = "";
		StringTokenizer st = new StringTokenizer(srcDat, fldDL);
		String tmpS = "";
		String tmpF = "";
		String tmpName = "";
		String tmpIDX = "";
		String tmpVAL = "";
		int tmpStart = 0;
		int len = 0;
		while (st.hasMoreTokens()) {
			tmpS = st.nextToken();
			RowHash onerow = new RowHash();
			onerow.put("name", tmpS.substring(0, 3));
			onerow.put("idx", tmpS.substring(3, 5));
			onerow.put("value", tmpS.substring(5));
			myBT.putValueByRow(onerow);
		}
		marcHd = (String) myBT.getValue(0, "name")
				+ (String) myBT.getValue(0, "idx")
				+ (String) myBT.getValue(0, "value");
		marcHd = normalHeader(marcHd);
		for (int i = 1; i < myBT.getRowCounts(); i++) {
			tmpName = (String) myBT.getValue(i, "name");
			tmpIDX = (String) myBT.getValue(i, "idx");
			tmpVAL = (String) myBT.getValue(i, "value");
			marcIdx += tmpName;
			len = tmpVAL.getBytes().length + 3;
			tmpS = (Integer.toString(len));
			while (tmpS.length() < 4) {
				tmpS = "0" + tmpS;
			}
			marcIdx += tmpS;
			tmpS = Integer.toString(tmpStart);
			while (tmpS.length() < 5) {
				tmpS = "0" + tmpS;
			}
			marcIdx += tmpS;
			tmpStart = tmpStart + len;
			marcDat = marcDat + tmpIDX + tmpVAL + (Character.toString((char)30));
		}
		len = 24 + marcIdx.length() + 1 + marcDat.getBytes().length + 1;
		tmpS = Integer.toString(len);
		while (tmpS.length() < 5) {
			tmpS = "0" + tmpS;
		}
		marcHd = tmpS + marcHd;
		len = 24 + marcIdx.length()+1;
		tmpS = (Integer.toString(len));
		while (tmpS.length() < 5) {
			tmpS = "0" + tmpS;
		}
		marcHd = marcHd.substring(0, 12)+tmpS+marcHd.substring(17);
		marcHd = tmpS + marcHd;
		marcAll = marcHd + marcIdx + (Character.toString((char)30)) + marcDat +	 (Character.toString((char)29));
		return marcAll;
	}
}
