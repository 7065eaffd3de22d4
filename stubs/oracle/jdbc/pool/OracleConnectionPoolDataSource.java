/*
 * Stand-in for Oracle's oracle.jdbc.pool.OracleConnectionPoolDataSource (Oracle JDBC, not on Maven
 * Central). It keeps the Url, user and password DbConnectionCache sets and opens connections to the
 * H2 database (MODE=Oracle) that Url names; OracleConnectionCacheImpl pools them.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleConnectionPoolDataSource {

	private String url;
	private String user;
	private String password;

	public OracleConnectionPoolDataSource() throws SQLException {
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLoginTimeout(int seconds) {
		// This sets DriverManager's timeout for every driver in the JVM, while Oracle's data
		// source keeps the timeout for its own connections.
		DriverManager.setLoginTimeout(seconds);
	}

	// Oracle's thin host/port/SID form: H2 is reached through the Url only.
	public void setDriverType(String type) {
	}

	public void setNetworkProtocol(String protocol) {
	}

	public void setServerName(String name) {
	}

	public void setDatabaseName(String name) {
	}

	public void setPortNumber(int port) {
	}

	/** Opens a new physical connection to the database of the Url. */
	Connection openPhysical() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}
}
