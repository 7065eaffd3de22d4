/*
 * Stand-in for Oracle's oracle.xml.sql.OracleXMLSQLNoRowsException (the XML SQL utility, not on
 * Maven Central): unchecked, as Oracle's; OracleXMLQuery raises it for a query without rows only
 * when setRaiseNoRowsException(true) asked for it.
 */
package oracle.xml.sql;

public class OracleXMLSQLNoRowsException extends OracleXMLSQLException {

	public OracleXMLSQLNoRowsException(String message) {
		super(message);
	}
}
