/*
 * Stand-in for Oracle's oracle.xml.sql.query.OracleXMLQuery (the XML SQL utility, not on Maven
 * Central): runs the query on the given connection and writes its rows as that utility does:
 *   <?xml version = '1.0'?>
 *   <?xml-stylesheet href="x.xsl" type="text/xsl"?>     (when a stylesheet header is set)
 *   <ROWSET>
 *      <ROW num="1">
 *         <COLUMN>value</COLUMN>                         (null columns left out)
 *      </ROW>
 *   </ROWSET>
 * and "<ROWSET/>" when no row comes back; a failing query gives "<ERROR>message</ERROR>" (the utility's
 * default, no exception raised). Tags are the column labels as the database gives them
 * (characters not allowed in a tag written as _xHHHH_), row and rowset tags and the row id
 * attribute can be renamed, tags lower-cased; dates as the utility writes them (M/d/yyyy H:m:s).
 * The row id counts from the first row of the result (skipped rows included). With keepObjectOpen(true) each getXMLString goes on where the last
 * one stopped; getNumRowsProcessed gives the rows of the last call.
 */
package oracle.xml.sql.query;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.xml.sql.OracleXMLSQLException;
import oracle.xml.sql.OracleXMLSQLNoRowsException;

public class OracleXMLQuery {

	private final Connection con;
	private final String sql;
	private Statement stmt;
	private ResultSet rs;
	private int rowNum; // rows read from the result so far
	private int skipRows;
	private int maxRows = -1;
	private int processed;
	private boolean keepOpen;
	private boolean lowerCase;
	private boolean raiseNoRows;
	private String rowsetTag = "ROWSET";
	private String rowTag = "ROW";
	private String rowIdAttr = "num";
	private String stylesheet;

	public OracleXMLQuery(Connection con, String sql) {
		this.con = con;
		this.sql = sql;
	}

	public void setSkipRows(int rows) {
		skipRows = rows;
	}

	public void setMaxRows(int rows) {
		maxRows = rows;
	}

	public void setRowsetTag(String tag) {
		rowsetTag = tag;
	}

	public void setRowTag(String tag) {
		rowTag = tag;
	}

	public void setRowIdAttrName(String name) {
		rowIdAttr = name;
	}

	public void setStylesheetHeader(String uri) {
		stylesheet = uri;
	}

	public void useLowerCaseTagNames() {
		lowerCase = true;
	}

	public void keepObjectOpen(boolean keep) {
		keepOpen = keep;
	}

	public void setRaiseNoRowsException(boolean raise) {
		raiseNoRows = raise;
	}

	public long getNumRowsProcessed() {
		return processed;
	}

	public String getXMLString() {
		try {
			if (rs == null) {
				stmt = con.createStatement();
				// a statement other than a query (MiddlesHandle deletes through it) runs and gives
				// no rows, as with Oracle's driver
				rs = stmt.execute(sql) ? stmt.getResultSet() : stmt.executeQuery("select 1 from dual where 1=0");
				rowNum = 0;
				for (int i = 0; i < skipRows && rs.next(); i++) {
					rowNum++;
				}
			}
			ResultSetMetaData md = rs.getMetaData();
			int cols = md.getColumnCount();
			String[] tags = new String[cols + 1];
			for (int i = 1; i <= cols; i++) {
				tags[i] = tag(md.getColumnLabel(i));
			}
			StringBuilder rows = new StringBuilder();
			processed = 0;
			while ((maxRows < 0 || processed < maxRows) && rs.next()) {
				rowNum++;
				processed++;
				rows.append("   <").append(tag(rowTag)).append(' ').append(rowIdAttr).append("=\"").append(rowNum).append("\">\n");
				for (int i = 1; i <= cols; i++) {
					String v = value(rs.getObject(i));
					if (v != null) {
						rows.append("      <").append(tags[i]).append('>').append(escape(v)).append("</").append(tags[i]).append(">\n");
					}
				}
				rows.append("   </").append(tag(rowTag)).append(">\n");
			}
			if (!keepOpen) {
				close();
			}
			if (processed == 0 && raiseNoRows) {
				throw new OracleXMLSQLNoRowsException("No rows processed");
			}
			StringBuilder xml = new StringBuilder("<?xml version = '1.0'?>\n");
			if (stylesheet != null) {
				xml.append("<?xml-stylesheet href=\"").append(stylesheet).append("\" type=\"text/xsl\"?>\n");
			}
			String set = tag(rowsetTag);
			if (processed == 0) {
				return xml.append('<').append(set).append("/>\n").toString();
			}
			return xml.append('<').append(set).append(">\n").append(rows).append("</").append(set).append(">\n").toString();
		} catch (SQLException e) {
			// as the utility does by default: the error becomes the document
			close();
			return "<?xml version = '1.0'?>\n<ERROR>" + escape(new OracleXMLSQLException(e.getMessage()).toString()) + "</ERROR>\n";
		}
	}

	public void close() {
		try {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
		} catch (SQLException e) {
			// closing only
		}
		rs = null;
		stmt = null;
	}

	private String tag(String name) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'))) {
				b.append(c);
			} else {
				b.append(String.format("_x%04X_", (int) c));
			}
		}
		return lowerCase ? b.toString().toLowerCase() : b.toString();
	}

	private static String value(Object o) throws SQLException {
		if (o == null) {
			return null;
		}
		if (o instanceof Date) {
			return new SimpleDateFormat("M/d/yyyy H:m:s").format((Date) o);
		}
		if (o instanceof java.sql.Clob) {
			java.sql.Clob c = (java.sql.Clob) o;
			return c.getSubString(1, (int) c.length());
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).toPlainString();
		}
		return o.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
