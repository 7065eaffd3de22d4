/*
 * Stores per-user statistic settings in STATIS_USERCONFIG, keyed by login id and statistic id,
 * with the user's XML kept in a CLOB column, and renders the statistic definitions read from
 * StatisConfig.xml under a given root directory. appendConfig and modifyConfig both switch
 * auto-commit off, write the row with an empty CLOB and then hand over to modifyClob, which locks
 * the row, streams the XML into the CLOB and commits once for the whole change. Each restores the
 * caller's auto-commit mode afterwards. printXML loads the file, keeps only the requested row, and
 * can overlay the title and defaultconfig taken from a user CLOB before writing the result to a
 * Writer. All XML parsing goes through the one shared SAXReader, which is set up in the static
 * block.
 */
package com.selledor.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import oracle.sql.CLOB;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class StatisSetUtil {
	/**
	 * The path is joined to rootDir by plain string concatenation, so with rootDir "/app" the file
	 * read is "/app/StatisConfig.xml".
	 */
	private static String filePath = File.separator + "StatisConfig.xml";

	/*
	 * select * from statis_userconfig where loginid=? and statisid=?
	 * 
	 * */
	public static ResultSet queryConfig(Connection con, String statisid,
			String loginID) {
		String sql = "select * from statis_userconfig where loginid=? and statisid=?";
		// On SQLException the connection is rolled back and null is returned, so callers must
		// check for null before reading rows.
		ResultSet rs = null;
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, loginID);
			ps.setString(2, statisid);
			rs = ps.executeQuery();
		} catch (SQLException ex) {
			ex.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		//其结果集还被后来的方法调用，不可在这里立即关闭，否则其中的流将关闭了。
		return rs;
	}

	/*
	 * UPDATE STATIS_USERCONFIG SET STATISTITLE=?,XMLCONFIG='' WHERE
	 * LOGINID=? AND STATISID=?
	 * 
	 * */
	public static void resetConfig(Connection con, String statisid,
			String loginID, String rootDir) {
		String sql = "UPDATE STATIS_USERCONFIG SET STATISTITLE=?,XMLCONFIG='' WHERE LOGINID=? AND STATISID=?";
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
			// The title is reset to the default title of the matching row in StatisConfig.xml;
			// getNodeValue gives "" when the file can't be opened or parsed.
			ps.setString(1, getNodeValue(statisid, rootDir));
			ps.setString(2, loginID);
			ps.setString(3, statisid);
			ps.executeUpdate();
		} catch (SQLException ex) {
			ex.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				ps.close();
			} catch (Exception e) {
			}
		}
	}

	/*
	 * INSERT INTO
	 * STATIS_USERCONFIG(LOGINID,STATISID,STATISTITLE,XMLCONFIG) VALUES(?,?,?,EMPTY_CLOB())
	 * 
	 * */
	public static void appendConfig(String loginID, String statisid,
			String statistitle, String strXML, Connection con) {
		PreparedStatement ps = null;
		Boolean defaultCommit = null;
		try {
			// The caller's auto-commit mode is saved first, so the finally block can restore it;
			// it stays null if getAutoCommit itself fails, and then the mode is left untouched.
			defaultCommit = Boolean.valueOf(con.getAutoCommit());
			// With auto-commit off, the insert and the CLOB write below are committed together by
			// modifyClob, and a failure there rolls back the insert too.
			con.setAutoCommit(false);
			// EMPTY_CLOB() gives the new row a LOB locator that modifyClob can write through; a
			// NULL column would have none.
			String sql = "insert into statis_userconfig(LOGINID,STATISID,STATISTITLE,XMLCONFIG) values(?,?,?,EMPTY_CLOB())";
			ps = con.prepareStatement(sql);
			ps.setString(1, loginID);
			ps.setString(2, statisid);
			ps.setString(3, statistitle);
			ps.execute();
			modifyClob(loginID, statisid, strXML, con);
			ps.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				ps.close();
			} catch (Exception e) {
			}
			try {
				if (defaultCommit != null) {
					con.setAutoCommit(defaultCommit.booleanValue());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * UPDATE STATIS_USERCONFIG SET XMLCONFIG=EMPTY_CLOB(),STATISTITLE=? WHERE
	 * LOGINID=? AND STATISID=?
	 * 
	 * */
	public static void modifyConfig(String loginID, String statisid,
			String statistitle, String strXML, Connection con) {
		PreparedStatement ps = null;
		Boolean defaultCommit = null;
		try {
			defaultCommit = Boolean.valueOf(con.getAutoCommit());
			con.setAutoCommit(false);
			// Resetting XMLCONFIG to an empty CLOB first means the stream write replaces the whole
			// old XML, instead of overwriting only its start and leaving a longer old tail. If no
			// row matches, nothing is updated and modifyClob then finds no row to write.
			String sql = "UPDATE STATIS_USERCONFIG SET XMLCONFIG=EMPTY_CLOB(),STATISTITLE=? WHERE LOGINID=? AND STATISID=?";
			ps = con.prepareStatement(sql);
			ps.setString(1, statistitle);
			ps.setString(2, loginID);
			ps.setString(3, statisid);
			ps.executeUpdate();
			modifyClob(loginID, statisid, strXML, con);
			ps.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				ps.close();
			} catch (Exception e) {
			}
			try {
				if (defaultCommit != null) {
					con.setAutoCommit(defaultCommit.booleanValue());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * SELECT XMLCONFIG FROM STATIS_USERCONFIG WHERE LOGINID=? AND STATISID=? FOR UPDATE
	 * 
	 * */
	public static void modifyClob(String loginID, String statisid,
			String strXML, Connection con) {
		PreparedStatement ps = null;
		try {
			// FOR UPDATE locks the row so that its CLOB can be written in place within the current
			// transaction.
			String sql = "SELECT XMLCONFIG FROM STATIS_USERCONFIG WHERE loginid=? and statisid=? FOR UPDATE";
			ps = con.prepareStatement(sql);
			ps.setString(1, loginID);
			ps.setString(2, statisid);
			ResultSet rs = ps.executeQuery();
			// When no row matches, nothing is written, but the commit below still runs and
			// completes the caller's earlier statement.
			if (rs != null && rs.next()) {
				// The driver-specific CLOB class is needed for getCharacterOutputStream, which
				// writes from the start of the LOB.
				CLOB clob = (CLOB) rs.getClob("xmlconfig");
				BufferedWriter out = new BufferedWriter(clob
						.getCharacterOutputStream());
				BufferedReader in = new BufferedReader(new StringReader(strXML));
				int c;
				while ((c = in.read()) != -1) {
					out.write(c);
				}
				in.close();
				// Closing out flushes the buffered characters into the CLOB, so it must happen
				// before the commit.
				out.close();
			}
			rs.close();
			// The catch takes Exception, so I/O errors while streaming also lead to a rollback of
			// the whole change.
			con.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} finally {
			try {
				ps.close();
			} catch (Exception e) {
			}
		}
	}

	// ==============================================================
	/* parsing clob data to XML object */
	private static SAXReader builder = new SAXReader();

	// external entities and DTDs are not loaded
	static {
		try {
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * readLine drops line terminators, so lines are joined directly: "<a>\n<b/></a>" is parsed as
	 * "<a><b/></a>". A read error still parses whatever was read so far, and a parse failure
	 * returns null.
	 */
	private static Document parseXML(Clob clob) {
		Document doc = null;
		if (clob != null) {
			StringBuffer content = new StringBuffer();
			try {
				Reader stream = clob.getCharacterStream();
				BufferedReader br = new BufferedReader(stream);
				String s = br.readLine();
				while (s != null) {
					content.append(s);
					s = br.readLine();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Reader in = new StringReader(content.toString());
			try {
				doc = builder.read(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return doc;
	}

	/**
	 * Uses no user CLOB and no new-setting flag, so the output is just the file filtered down to
	 * one row.
	 */
	public static void printXML(String statisid, Writer writer, String rootDir) {
		printXML(false, statisid, null, null, writer, rootDir);
	}

	public static void printXML(boolean isNewSetting, String statisid,
			String statistitle, Clob clob, Writer writer, String rootDir) {
		Document doc = null;
		try {
			doc = builder.read(new FileInputStream(rootDir + filePath), "utf-8");
			Element root = doc.getRootElement();
			Element e;
			System.out.println("statisid:" + statisid);
			// Rows to drop are gathered first and removed afterwards, so the element list isn't
			// changed while it is being iterated. With rows whose ids are 1, 2 and 3 and statisid
			// "2", only row 2 remains; rows that have no id attribute are always kept.
			List list = new ArrayList();
			if ("statis".equals(root.getName())) {
				String id = String.valueOf(statisid);
				Iterator rows = root.elementIterator("row");
				while (rows.hasNext()) {
					e = (Element) rows.next();
					String rowId = e.attributeValue("id");
					if (rowId != null && !rowId.equals(id)) {
						list.add(e);
					}
				}
			}
			Iterator i = list.iterator();
			while (i.hasNext()) {
				e = (Element) i.next();
				root.remove(e);
			}
		} catch(FileNotFoundException fe) {
			System.out.println("The method printXML for class StatisSetUtil Throws FileNotFoundException:"+fe.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a user CLOB, the file's row is emitted as it is, marked with isNewSetting="true"
		// when the caller asks for it.
		if (clob == null || clob.equals("")) {
			if (isNewSetting) {
				Element element = findRow(doc, statisid);
				element.addAttribute("isNewSetting", String.valueOf(isNewSetting));
			}
		} else {
			// With a user CLOB, the row's title becomes statistitle and its defaultconfig child is
			// swapped for the root defaultconfig element parsed from the CLOB.
			Element element = findRow(doc, statisid);
			Attribute attr = element.attribute("title");
			attr.setText(statistitle);
			Document docChild = parseXML(clob);
			try {
				Element row = findRow(doc, statisid);
				Element eleChild = row == null ? null : row.element("defaultconfig");
				Element eleParent = eleChild.getParent();
				eleParent.remove(eleChild);
				eleChild = (Element) docChild.selectSingleNode("/defaultconfig");
				// A copy is needed because a dom4j node can't be added to another parent while it
				// still belongs to docChild.
				eleChild = (Element) eleChild.clone();
				eleParent.add(eleChild);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		printXML(doc, writer);
	}

	/**
	 * Returns the first row whose id attribute equals id, or null when the root isn't "statis" or
	 * no row matches; String.valueOf turns a null id into "null".
	 */
	private static Element findRow(Document doc, String id) {
		Element root = doc.getRootElement();
		if (root == null || !"statis".equals(root.getName())) {
			return null;
		}
		String value = String.valueOf(id);
		Iterator rows = root.elementIterator("row");
		while (rows.hasNext()) {
			Element row = (Element) rows.next();
			if (value.equals(row.attributeValue("id"))) {
				return row;
			}
		}
		return null;
	}

	private static void printXML(Document doc, Writer writer) {
		OutputFormat format = OutputFormat.createCompactFormat();
		// This only sets the encoding declared in the XML header; the characters themselves go to
		// the caller's Writer, whose own encoding applies.
		format.setEncoding("UTF-8");
		format.setIndent("   ");
		try {
			XMLWriter xop = new XMLWriter(format);
			xop.setWriter(writer);
			xop.write(doc);
			xop.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the title attribute of the matching row in StatisConfig.xml, or "" when the file is
	 * missing or isn't well-formed XML.
	 */
	public static String getNodeValue(String id, String rootDir) {
		try {
			Document doc = builder.read(new FileInputStream(rootDir + filePath),
					"utf-8");
			Element element = findRow(doc, id);
			return element.attributeValue("title");
		} catch(FileNotFoundException fe) {
			System.out.println("The method getNodeValue for class StatisSetUtil Throws FileNotFoundException:"+fe.toString());
		} catch (DocumentException e) {
			System.out.println("The method getNodeValue for class StatisSetUtil Throws DocumentException:"+e.toString());
		}
		return "";
	}
}
