/*
 * Process-wide holder for an Oracle connection cache. getInstance lazily configures log4j and
 * builds one instance, whose constructor creates the pool data source from the "Connection"
 * resource bundle and wraps it in an OracleConnectionCacheImpl with fixed limits and timeouts.
 * getConnection hands out pooled connections, and close shuts the cache and clears the singleton
 * so that the next getInstance rebuilds it. Stored credentials are decrypted with Des when they
 * look encrypted; otherwise they are encrypted and written back to Connection.properties.
 */
package com.selledor.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.NamingException;

import oracle.jdbc.pool.OracleConnectionCacheImpl;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class DbConnectionCache {

	/**
	 * Cleared by close(), and replaced by getInstance when its cache is null or too large.
	 */
	private static DbConnectionCache thisInstance = null;
	private OracleConnectionCacheImpl ocacheimpl = null;
	private OracleConnectionPoolDataSource cpds = null;	
	public static Logger log;// log4j
	private static Runtime rt = Runtime.getRuntime();
	/**
	 * Set true once close() shuts a cache. Reset on failed setup, on failed delegation and on any
	 * successful getConnection. close() uses it to choose between closing and waiting.
	 */
	private static boolean isclosed = false;

	static {
		log = Logger.getLogger("DB");
	}

	private static void loadConfig() throws IOException {

		PropertyConfigurator.configure(loadParams("log4j"));
		// Records in LogForCirUtil that log4j has been configured.
		LogForCirUtil.isLoad = true;

	}

	/**
	 * 创建连接池
	 * 
	 * @throws Exception
	 */
	public DbConnectionCache() throws Exception {

		// Both fields start null, so the check below always passes and each construction builds a
		// fresh cache.
		ocacheimpl = null;
		cpds = null;

		if (ocacheimpl == null) {
			// Connection Cache Wrapper
			initializeConnectionCache();
			log.debug("新建一个连接池_____DbConnectionCache()");
		}
	}

	/**
	 * Synchronized on the class, so concurrent first calls build only one instance. An existing
	 * instance is rebuilt when close() emptied its cache, and replaced when its cache holds more
	 * than 500 connections, the same figure passed to setMaxLimit.
	 */
	public static synchronized DbConnectionCache getInstance() throws Exception {

		if (thisInstance == null) {
			loadConfig();
			thisInstance = new DbConnectionCache();
			System.out.println("新建一个连接池|MAX(" + rt.maxMemory() + ")");
			log.debug("新建一个连接池|MAX(" + rt.maxMemory() + ")");
		} else {
			//避免出错后空指针异常
			if (thisInstance.IsNull()) {
				thisInstance = null;
				loadConfig();
				thisInstance = new DbConnectionCache();
				System.out.println("出错后新建一个连接池|MAX(" + rt.maxMemory() + ")");
				log.debug("出错后新建一个连接池|MAX(" + rt.maxMemory() + ")");
			}
			if (thisInstance.getCacheSize() > 500) {//当连接数大于这个值只好释放掉原来的重新启一个
				log.error("大于500个连接关闭操作执行，生成一个新的");
				// close() also nulls thisInstance, so it must be reassigned right after.
				thisInstance.close();
				thisInstance = new DbConnectionCache();
			}
		}
		return thisInstance;
	}
   
	/**
	 * Initializes the connection Cache.
	 * 
	 * @exception Exception
	 */
	private void initializeConnectionCache() throws Exception {
		// Any failure is logged, clears isclosed and is rethrown as a plain Exception whose
		// message carries the cause text. The constructor and getInstance therefore fail rather
		// than keep a half-built cache.
		if (ocacheimpl == null) {
			try {
				initializeConnectionCacheDataSrc();
				// Creating the connection cache.
				ocacheimpl = new OracleConnectionCacheImpl(cpds);

				// Setting the maximum number of connections that can be
				// spawned.
				ocacheimpl.setMaxLimit(500);
				// Setting the cache scheme.
				ocacheimpl.setCacheScheme(1);
				// Setting an inactivity timeout value of 90 seconds for
				// connections in the cache. This value controls how long a
				// reusable connection will remain unused, before it is closed.
				ocacheimpl.setCacheInactivityTimeout(90);
				// Setting a time to live timeout value of 15 minutes for
				// connections in the cache. This value controls how long
				// a connection may remain open.
				ocacheimpl.setCacheTimeToLiveTimeout(15 * 60);
				
				// Setting the interval of the cache's timeout checking thread.
				ocacheimpl.setThreadWakeUpInterval(300);

			} catch (SQLException sqlEx) {
				isclosed = false;
				System.out.println("SQL Error while Instantiating Connection Cache : \n" + sqlEx.toString());
				log.error("SQL Error while Instantiating Connection Cache : \n" + sqlEx.toString());
				throw new Exception("SQL Error while Instantiating Connection Cache : \n" + sqlEx.toString());
			} catch (NamingException namingEx) {
				isclosed = false;
				System.out.println("Naming Exception : \n" + namingEx.toString());
				log.error("Naming Exception : \n" + namingEx.toString());
				throw new Exception("Naming Exception : \n" + namingEx.toString());
			} catch (Exception ex) {
				isclosed = false;
				System.out.println("Exception : \n" + ex.toString());
				log.error("Exception : \n" + ex.toString());
				throw new Exception("Exception : \n" + ex.toString());
			}
		}
	}

	/*
	 * Gets a connection from the connection cache
	 */
	public synchronized Connection getConnection() throws SQLException {
		// An instance whose cache was closed borrows the current singleton's cache and delegates
		// to it, returning null if that fails.
		if (ocacheimpl == null) {
			try {
				System.out.println("ocacheimpl null");
				log.info("ocacheimpl null");
				
				ocacheimpl = DbConnectionCache.getInstance().ocacheimpl;
				
				System.out.println("ocacheimpl null"+ocacheimpl.toString());
				log.info("ocacheimpl null"+ocacheimpl.toString());
				return DbConnectionCache.getInstance().getConnection();
			}catch (Exception e) {
				isclosed = false;
				e.printStackTrace();
			}
			return null;
		}
		Connection conn = null;
		try {
			// Gets a connection from the cache
			conn = ocacheimpl.getConnection();
			// Logs active and total pool size, free and total JVM memory, and the live thread
			// count on every checkout.
			log.info("con[" + ocacheimpl.getActiveSize() + "/" + ocacheimpl.getCacheSize() + "]("+rt.freeMemory()+"/"+rt.totalMemory()+")"+Thread.activeCount());
                                            
		} catch (Exception e) {
			System.out.println("取连接异常:" + e.toString());
			e.printStackTrace();
			log.info("取连接异常:" + e.toString());
			// Cache errors return null rather than throwing, so callers must check the result.
			return null;
		}
		// A successful checkout clears isclosed, so a later close() closes the cache instead of
		// waiting.
		if (conn != null && isclosed) {
			isclosed = false;
		}
		return conn;
	}

	public boolean IsNull() {
		if (ocacheimpl == null) {
			return true;
		}
		return false;
	}

	/**
	 * 取得active连接数
	 * 
	 * @return int ocacheimpl--> getActiveSize()
	 * 
	 */
	public int getActiveSize() {
		return ocacheimpl.getActiveSize();
	}

	/**
	 * 取得连接池大小
	 * 
	 * @return int ocacheimpl--> getCacheSize()
	 * 
	 */
	public int getCacheSize() {
		return ocacheimpl.getCacheSize();
	}

	/**
	 * 配置连接池：Instantiates and configures the connection pool data source.
	 * 
	 * @exception Exception
	 */
	private void initializeConnectionCacheDataSrc() throws Exception {
		
		try {
			cpds = new OracleConnectionPoolDataSource();
			configureDataSource(cpds);
		} catch (SQLException sqlEx) {
			log.error("SQL Errors = " + sqlEx.toString());
			throw new Exception("SQL Errors = " + sqlEx.toString());
		} catch (Exception ex) {
			log.error("Generic Errors = " + ex.toString());
			throw new Exception("Generic Errors = " + ex.toString());
		}
	}

	/**
	 * Sets the connection parameters in the datasource object.
	 * 
	 * @param ds
	 *            Oracle DataSource.
	 */
	private void configureDataSource(OracleConnectionPoolDataSource ds) {
		try {
			
			
			Properties p = loadParams("Connection");
			// A non-empty Url takes priority. Otherwise a thin TCP connection is described by
			// HostName, SID and Port, and a non-numeric Port throws NumberFormatException up to
			// initializeConnectionCacheDataSrc.
			String tmp = (String) p.get("Url");
			tmp = tmp == null ? "" : tmp;
			if (tmp.length() != 0) {
				ds.setURL(tmp);
			} else {
				ds.setDriverType("thin");
				ds.setNetworkProtocol("tcp");
				ds.setServerName((String) p.get("HostName"));
				ds.setDatabaseName((String) p.get("SID"));
				ds.setPortNumber(new Integer((String) p.get("Port")).intValue());
			}
			String userName = (String) p.get("UserName");
			String password = (String) p.get("Password");
			  
			 // When both credentials are exactly 32 characters, they are taken as already
			 // encrypted and decrypted with the hex DesKey. Anything else is treated as plain
			 // text, encrypted and saved back, so the next start finds the stored form. UserName
			 // and Password must both be present.
			 if(userName.length() ==32 && password.length() ==32) {
				// 解密
					userName = Des.decrypt(userName, Des.hex2byte((String) p.get("DesKey")));
				    password = Des.decrypt(password, Des.hex2byte((String) p.get("DesKey")));
			 }else {
			  //加密
				 String encryptUserName = Des.encrypt(userName, Des.hex2byte((String) p.get("DesKey")));
				 String encryptPassword = Des.encrypt(password, Des.hex2byte((String) p.get("DesKey")));
				 p.setProperty("UserName",encryptUserName);
				 p.setProperty("Password",encryptPassword);
				 // The file is written to the class-path root found through the context class
				 // loader. It holds every entry of the bundle, not only the two rewritten ones.
				 FileOutputStream fos = new FileOutputStream(
							Thread.currentThread()
									.getContextClassLoader()
									.getResource("/")
									.getPath() + "Connection.properties");
				 p.store(fos, "");
				 fos.close();
			 }
			 
			 ds.setUser(userName);
			ds.setPassword(password);
			// The login timeout is one second, so an unreachable database fails fast.
			ds.setLoginTimeout(1);
		} catch (IOException ioEx) {
			ioEx.printStackTrace();
		}
	}

	/**
	 * 加载配置文件
	 * 
	 * @param bundleName
	 * @return 配置项
	 * @throws IOException
	 */
	private static Properties loadParams(String bundleName) throws IOException {
		// Copies every key of the named bundle into a Properties object. Values read from a
		// .properties bundle are Strings, which the casts in configureDataSource rely on. A
		// missing bundle throws MissingResourceException.
		Properties p = new Properties();
		ResourceBundle lb = ResourceBundle.getBundle(bundleName);
		Enumeration enumeration = lb.getKeys();
		Object obj = null;
		String tmp = null;
		while (enumeration.hasMoreElements()) {
			tmp = (String) enumeration.nextElement();
			obj = lb.getObject(tmp);
			p.put(tmp, obj);
		}
		return p;
	}

	/**
	 * 关闭连接池操作true为正在关闭库false为关闭完成
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		// With active connections, the cache is closed at once. With none, it waits five seconds
		// if isclosed is already true, and otherwise closes. Any exception still drops the cache
		// and the singleton and sets isclosed, so getInstance builds a new pool next time.
		if (ocacheimpl != null) {
			log.info("关闭连接池操作" + ocacheimpl.getActiveSize() + "/" + ocacheimpl.getCacheSize());
			System.out.println("关闭连接池操作" + ocacheimpl.getActiveSize() + "/" + ocacheimpl.getCacheSize());
				try {
					// Closes all cached connections, whether in use or not
					if (ocacheimpl.getActiveSize() > 0) {
						ocacheimpl.close();
						ocacheimpl = null;
						thisInstance = null;
						isclosed = true;
					} else if (isclosed) {
						wait(5000);
					} else {
						ocacheimpl.close();
						ocacheimpl = null;
						thisInstance = null;
						isclosed = true;
					}
				} catch (Exception e) {
					System.out.println("关闭连接池操作异常！");
					ocacheimpl = null;
					thisInstance = null;
					isclosed = true;
				}
			

		} else {
			// There is no open cache to close, so only the singleton reference is dropped.
			thisInstance = null;
		}
	}

	public static void main(String args[]) throws Exception, SQLException,
			IOException {
		// Prints the class-path root path resolved through this class.
		System.out.println(DbConnectionCache.class.getResource("/").getPath());
	}
}
