package com.selledor.utils;

import com.selledor.clusterloan.XMLTools;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class circUtil {
	public UserSession us;

	/**
	 * 馆际续借：逐个续借条码，汇总各条码返回的消息
	 * 
	 * @param strRdid
	 *            读者证号
	 * @param BookArr
	 *            需续借的书的条码号
	 */
	public String renewClusterBookArr(Connection con, String[] BookArr, String strRdid) {
		String Msg = "";
		String strCurrCircInfo = "";
		Msg = "<MSSAGE>";

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			// 禁止 DOCTYPE，防止外部实体注入
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		String xmlCircInfo = "";
		for (int loop = 0; loop < BookArr.length; loop++) {
			if (!"".equals(BookArr[loop].trim())) {
				// The us field must be set before calling, since its IP and the session itself go
				// into each renewal.
				xmlCircInfo = renewBookUs(con, strRdid, BookArr[loop].trim(), us.getIP(), us);
				if (!"".equals(xmlCircInfo)) {
					try {
						Document doc = db.parse(new InputSource(new StringReader(xmlCircInfo)));
						NodeList msgRow = doc.getElementsByTagName("ROW");
						for (int i = 0; i < msgRow.getLength(); i++) {
							String msgR = msgRow.item(i).toString();
							// Rows whose string form contains "<ROW><BARCODE>" are left out, so
							// only the remaining rows are gathered into the summary.
							if (msgR.indexOf("<ROW><BARCODE>") == -1) {
								Msg = Msg + msgR;
							}
						}
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Msg = Msg + "</MSSAGE>";

		// 读者、借阅清单、图书及付费信息取自最后一次续借的返回结果
		String strReader = "";
		String strLoanlist = "";
		String strBook = "";
		// Blank barcodes are skipped, so this is the response for the last non-blank barcode, even
		// when that response was empty.
		strReader = "<READER>" + XMLTools.getValueFromXMLString(xmlCircInfo, "READER") + "</READER>";
		strLoanlist = "<LOANLIST>" + XMLTools.getValueFromXMLString(xmlCircInfo, "LOANLIST") + "</LOANLIST>";
		strBook = "<BOOK>" + XMLTools.getValueFromXMLString(xmlCircInfo, "BOOK") + "</BOOK>";
		int bolPay = 1;
		String Pay = XMLTools.getValueFromXMLString(xmlCircInfo, "PAY");
		// An absent PAY value counts as 1. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		if ("".equals(Pay)) {
			Pay = "1";
		}
		bolPay = Integer.valueOf(Pay);
		strCurrCircInfo = wrapReturn(0, Msg, strReader, strBook, strLoanlist, "barcode", 3, bolPay);
		return strCurrCircInfo;
	}

	/**
	 * 获取P_LIBPARA中inholdbyorglocallist设置的馆藏地清单（以分号分隔），以Map返回
	 */
	public Map<String, Object> getInHoldByOrglocalListMap(Connection con, String libcode) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			String holdLocalList = DbUtil.sqlSELECT(con,
					"select inholdbyorglocallist from p_libpara where libcode='"
							+ (libcode == null ? null : libcode.replace("'", "''")) + "'");
			holdLocalList = holdLocalList.trim();
			// An empty list and "-1" both give an empty map.
			if (!"".equals(holdLocalList) && !"-1".equals(holdLocalList)) {
				// Key and value are the same trimmed entry, so duplicates collapse. For example,
				// "A; B;A" gives the keys A and B.
				String[] inOrgLocalList = holdLocalList.split(";");
				for (String local : inOrgLocalList) {
					map.put(local.trim(), local.trim());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return map;
	}

	public static String getInHoldByOrglocalListStr(Connection con, String libcode) {
		String holdLocalList = "";
		try {
			holdLocalList = DbUtil.sqlSELECT(con,
					"select inholdbyorglocallist from p_libpara where libcode='"
							+ (libcode == null ? null : libcode.replace("'", "''")) + "'");
			// "-1" is returned as an empty string.
			if ("-1".equals(holdLocalList)) {
				holdLocalList = "";
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return holdLocalList.trim();
	}
}
