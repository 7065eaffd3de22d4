/*
 * Polls the p_elereading table at a fixed interval for session records with states=0 whose
 * testtime is older than pecquefre seconds, and logs each one out with a fee through
 * EleReadingUtil. Settings are read once from EleReadingCSCache when the single instance is built
 * in getInstance. logoutTimeoutRdid runs logoutTime on a new thread. The loop repeats while flag
 * is true, and flag is cleared by setFlag(false), by closeLogoutTime, or after more than 100
 * failures. The UserSession and EleReadingUtil are kept across rows and passes, and are rebuilt
 * only when libcode, regman or ruleno differ from the previous row.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * 电子阅览室轮循检测超时未下机的上机记录，并将其下机<br/>
 * 该类采用单例模式
 * */
public class EleReadingListen {
	/**该类实例*/
	private static EleReadingListen el_intance = null;
	/**
	 * May stay null if DbConnectionCache.getInstance throws in the constructor; logoutTime asks
	 * for it again at the start of each pass.
	 */
	private DbConnectionCache cp;
	private EleReadingUtil eu;
	private UserSession us;
	private String libcodeStr;
	private String useridStr;
	/**用户验证上机用户ip地址*/
	private String ip;
	/**上次检测时刻距今超过该秒数的上机记录视为超时*/
	private int pecquefre;
	/**轮询检测时间间隔(秒)*/
	private int checktime;
	/**从EleReadingCSCache读取配置*/
	private EleReadingListen() {
		// These settings are copied once, so changes in EleReadingCSCache after the instance
		// exists are not seen by the loop.
		libcodeStr = EleReadingCSCache.getLibcodeStr();
		useridStr = EleReadingCSCache.getUseridStr();
		ip = EleReadingCSCache.getIP();
		pecquefre = EleReadingCSCache.getPecquefre();
		checktime = EleReadingCSCache.getChecktime();
		try{
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
		}
	}
	/**得到该类的惟一实例*/
	public synchronized static EleReadingListen getInstance(){
		// The method is synchronized, so concurrent first calls still create only one instance.
		if (el_intance == null) {
			el_intance = new EleReadingListen();
		}
		return el_intance;
	}
	/**用于控制该线程的对象是否已经启动*/
	private boolean isStart=false;
	/**
	 * This is the loop condition of logoutTime; setFlag, closeLogoutTime and the failure limit set
	 * it to false, and only setFlag sets it true again.
	 */
	private boolean flag = true;
	/**上次连接的数据库用户对应书馆代码*/
	private String libcode = "";
	/**上次连接的数据库用户*/
	private String userid = "";
	/**上次使用的计费规则*/
	private String ruleno = "";
	/**如关闭系统服务程序，则flag为false启用轮循请设置flag为true*/
	public void setFlag(boolean f) {
		this.flag = f;
	}
	/**设置数据库连接缓存*/
	public void setDbConnection(DbConnectionCache cpCahe) {
		this.cp = cpCahe;
	}
	/**如程序停止电子阅览室，则关闭自动下机的外部循环*/
	public void closeLogoutTime() {
		// Has an effect only while flag is true; the loop sees the change at its next check, after
		// the current pass and its sleep.
		if (this.flag == true) {
			new Thread(){
				public void run() {
					EleReadingListen.this.setFlag(false);
				}
			}.start();
		} 
	}
	
	/**检索出CS过期未下机的所有上机记录，并且将它们下线*/
	public void logoutTimeoutRdid() {
		// isStart is set by logoutTime itself and never cleared in this class, so once polling has
		// begun, later calls start no thread.
		if (!isStart) {
			new Thread(){
				public void run() {
					EleReadingListen.this.logoutTime();
				}
			}.start();
		} 
	}
	/**检索出电子阅览室过期未下机的所有上机记录，并且将它们下线*/
	public void logoutTime() {
		// Set before the settings check, so even when polling is skipped, later logoutTimeoutRdid
		// calls do nothing.
		isStart = true;
		System.out.println("轮循检测开始！");
		// Both must be positive; otherwise the method returns without polling and without the end
		// message.
		if (pecquefre > 0&&checktime>0) {
			String sql = "select rdid,machineno,startdate,ruleno,libcode,regman,sysdate,rowid from p_elereading where states=0";
			// Oracle date subtraction gives days, so the expression converts to seconds; with
			// pecquefre 300, only records whose testtime is more than five minutes old match.
			sql += " and ((sysdate-testtime)*24*60*60)> "+pecquefre;
			if (libcodeStr!=null&&!libcodeStr.trim().equals("")) {
				// For "A,B" this adds " and libcode in ('A','B')", and for "A" it adds " and
				// libcode = 'A'"; the pieces are quoted exactly as split, without trimming.
				if (libcodeStr.indexOf(",")!=-1) {
					String[] libcodeArray = libcodeStr.split(",");
					String libStr = "";
					for (int i = 0; i < libcodeArray.length; i++) {
						libStr += "'"+libcodeArray[i]+"'";
						if (i<libcodeArray.length-1) {
							libStr += ",";
						}
					}
					sql += " and libcode in (" + libStr + ")";
				}else{
					sql += " and libcode = '" + libcodeStr + "'";
				}
			}
			//限制只处理特定操作员登记的上机记录
			if (useridStr!=null&&!useridStr.trim().equals("")) {
				if (useridStr.indexOf(",")!=-1) {
					String[] useridArray = useridStr.split(",");
					String usStr = "";
					for (int i = 0; i < useridArray.length; i++) {
						usStr += "'"+useridArray[i]+"'";
						if (i<useridArray.length-1) {
							usStr += ",";
						}
					}
					sql += " and regman in (" + usStr + ")";
				}else{
					sql += " and regman = '" + useridStr + "'";
				}
			}
			
			// wrong counts failures over all passes and is not reset on success; i limits SQL
			// printing to the first five passes.
			int wrong = 0;
			int i = 0;
			while (flag) {
				try {
					Statement st = null;
					ResultSet res = null;
					if (cp ==null) {
						cp = DbConnectionCache.getInstance();
						if (wrong < 5) {
							System.out.println("检测CP为null!");
						}
					}
					// A fresh connection is taken on each pass and closed in the finally block
					// below.
					Connection con = cp.getConnection();
					String rowid = "";
					String rdid = "";
					String machineno = "";
					String t_ruleno = "";
					String t_libcode = "";
					String t_userid ="";
					try {
						st = con.createStatement();
						res = st.executeQuery(sql);
						if (i < 5) {
							System.out.println("打印前5次sql第["+i+"]次:"+sql);
							i++;
						}
						while (res.next()) {
							rowid = getUtil.getString(res, "rowid");
							rdid =  getUtil.getString(res, "rdid");
							machineno = getUtil.getString(res, "machineno");
							// Columns 3 and 7 are startdate and the database sysdate, so the fee
							// runs up to the database clock, not the local one.
							Timestamp startdate = res.getTimestamp(3);
							Timestamp sysdate = res.getTimestamp(7);
							t_ruleno=getUtil.getString(res,"ruleno");//得到该生在上机时选择的计费规则
							t_libcode=getUtil.getString(res,"libcode");
							t_userid=getUtil.getString(res,"regman");
							// The UserSession is fetched again only when libcode or regman
							// changes; it is kept in a field, so it carries over to later passes.
							if (!t_libcode.equals(this.libcode)||!t_userid.equals(this.userid)) {
								// 得到该读者所属馆下CS用户信息
								us = EleReadingCSUtil.getUserSession(con,t_libcode,t_userid, ip);
							}
							// A change of ruleno alone rebuilds only eu. The last-seen values are
							// updated only here, so both caches follow this same triple.
							if (!t_libcode.equals(this.libcode)||!t_userid.equals(this.userid)||!t_ruleno.equals(this.ruleno)) {
								eu = new EleReadingUtil(con,t_libcode,t_userid,t_ruleno);
								this.libcode=t_libcode;
								this.userid=t_userid;
								this.ruleno=t_ruleno;
							}
							// Each row has its own try block, so one failed logout is printed and
							// the loop moves on to the next row.
							try {
								//logfee上机费用
								double logfee = 0.0;
								logfee = eu.getLogFee(con,startdate,sysdate,eu.getSelReadingRule(con));
								// Rounds to two decimals: 12.345 becomes Math.round(1234.5) =
								// 1235, then 12.35.
								logfee = Math.round(logfee * 100)/100.0;

								us.setLogtab("log_cir");
								// 实现上机下机计费逻辑
								eu.doLogOut(us, con, rowid, logfee, rdid, "", machineno,true,2);
							} catch (Exception le) {
								System.out.println("logOutTime record rowid[" + rowid + "] rdid[" + rdid + "] failed:" + le.toString());
							}
						}
					} catch (SQLException sqle) {
						System.out.println("The methord " + "logOutTime "
								+ "for class EleReadingListen "
								+ "throws SQLException:");
						sqle.printStackTrace();
						// On the 101st failure the loop is stopped and the counter is reset; the
						// loop ends after the sleep that follows.
						if (++wrong > 100) {
							System.out.println("异常大于100次，结束循环");
							flag = false;
							wrong = 0;
						}
					} catch (Exception e) {
						System.out.println("The methord " + "logOutTime "
								+ "for class EleReadingListen "
								+ "throws Exception:" + e.toString());
						System.out.println("sql:"+sql);
						if (++wrong > 100) {
							System.out.println("异常大于100次，结束循环");
							flag = false;
							wrong = 0;
						}
					} finally {
						// Each close is caught on its own, so a failure closing the result set
						// still lets the statement and connection close.
						if (res != null) {
							try {
								res.close();
							} catch (SQLException se) {
								System.out.println("(close ResultSet)"
										+ "The methord " + "logOutTime "
										+ "for class EleReadingListen "
										+ "throws SQLException:" + se);

							}
						}
						if (st != null) {
							try {
								st.close();
							} catch (SQLException se) {
								System.out.println("(close statement)The methord "
										+ "logOutTime "
										+ "for class EleReadingListen "
										+ "throws SQLException:" + se);

							}
						}
						if (con != null) {
							try {
								con.close();
							} catch (SQLException se) {
								System.out.println("(close Connection)The methord "
										+ "logOutTime "
										+ "for class EleReadingListen "
										+ "throws SQLException:" + se);

							}
						}
					}

				} catch (Exception e) {
					// Catches failures outside the inner try, such as getInstance, a null cp or
					// getConnection.
					System.out.println("CS电子阅览室轮循异常！" + sql);
					e.printStackTrace();
					if (++wrong > 100) {
						System.out.println("异常大于100次，结束循环");
						flag = false;
						wrong = 0;
					}
				}
				try {
					// Pauses checktime seconds between passes, for example 60 gives 60000 ms; an
					// interrupt is only printed and the loop goes on.
					Thread.sleep(checktime*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("轮循检测结束！");
		}

	} 

	/**
	 * Runs the poller on its own: it sets the connection cache explicitly, then starts the polling
	 * thread.
	 */
	public static void main(String[] arg) {
		EleReadingListen el = EleReadingListen.getInstance();
		try {
			DbConnectionCache cp = DbConnectionCache.getInstance();
			el.setDbConnection(cp);
			el.logoutTimeoutRdid();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
}
