/*
 * Stand-in for Oracle's oracle.xml.sql.OracleXMLSQLException (the XML SQL utility, not on Maven
 * Central): the unchecked error OracleXMLQuery raises when its query fails.
 */
package oracle.xml.sql;

public class OracleXMLSQLException extends RuntimeException {

	public OracleXMLSQLException(String message) {
		super(message);
	}
}
