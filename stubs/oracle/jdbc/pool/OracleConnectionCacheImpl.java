/*
 * Stand-in for Oracle's oracle.jdbc.pool.OracleConnectionCacheImpl (Oracle JDBC, not on Maven
 * Central): a plain pool of H2 connections opened by OracleConnectionPoolDataSource. Each handed
 * out connection is wrapped by OracleH2 (SQL rewrites, oracle.sql.BLOB/CLOB); its close() puts the
 * physical connection back into the pool.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OracleConnectionCacheImpl {

	private final OracleConnectionPoolDataSource ds;
	private final List<Connection> idle = new ArrayList<Connection>();
	private int active;
	private int maxLimit = 500;

	public OracleConnectionCacheImpl(OracleConnectionPoolDataSource ds) throws SQLException {
		this.ds = ds;
	}

	public synchronized Connection getConnection() throws SQLException {
		Connection physical = null;
		while (physical == null && !idle.isEmpty()) {
			physical = idle.remove(idle.size() - 1);
			if (physical.isClosed()) {
				physical = null;
			}
		}
		if (physical == null) {
			// Past maxLimit this always throws, since setCacheScheme keeps nothing; Oracle's cache
			// by default opens extra connections beyond the limit, and waits or returns null under
			// its fixed schemes.
			if (active >= maxLimit) {
				throw new SQLException("connection cache limit reached: " + maxLimit);
			}
			physical = ds.openPhysical();
		}
		active++;
		return OracleH2.wrap(physical, this);
	}

	/** Called by a handed-out connection's close(). */
	synchronized void release(Connection physical) {
		active--;
		try {
			if (!physical.isClosed()) {
				idle.add(physical);
			}
		} catch (SQLException e) {
			// a broken connection is dropped
		}
	}

	public synchronized int getActiveSize() {
		return active;
	}

	public synchronized int getCacheSize() {
		return active + idle.size();
	}

	public synchronized void close() throws SQLException {
		for (Connection c : idle) {
			c.close();
		}
		idle.clear();
	}

	public void setMaxLimit(int max) {
		maxLimit = max;
	}

	// Oracle's cache tuning: a plain pool has no timeouts or cleanup thread.
	public void setCacheScheme(int scheme) {
	}

	public void setCacheInactivityTimeout(int seconds) {
	}

	public void setCacheTimeToLiveTimeout(int seconds) {
	}

	public void setThreadWakeUpInterval(int seconds) {
	}
}
