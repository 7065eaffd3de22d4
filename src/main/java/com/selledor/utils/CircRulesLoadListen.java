/*
 * Reloads circulation rules whenever recent log entries show they may have changed. A singleton
 * built with an interval in minutes starts a polling thread from loadRules. Each cycle counts
 * log_sys rows of the listed log types registered within the last min minutes. A non-zero count
 * reloads the rules through circUtil and then resets the cluster copy through
 * ClusterLoanClientUtil. The thread then sleeps 30 seconds less than the window, so windows
 * overlap.
 */
package com.selledor.utils;

import java.sql.Connection;
import java.sql.SQLException;

public class CircRulesLoadListen {
	private static CircRulesLoadListen c_intance = null;

	/**
	 * Filled in by the constructor. It is looked up again inside the loop if that first lookup
	 * failed.
	 */
	private DbConnectionCache cp = null;
	/* 每隔min分钟检测一次是否更新 */
	private int min = 5;
	private boolean isStart = false;// 是否启动了检测类线程
	private boolean flag = true;// 启动检测类标志

	public void setFlag(boolean value) {
		flag = value;
	}

	private CircRulesLoadListen() {
		try {
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			System.out.println("流通规则定时器获取链接池失败：" + e.toString());
		}
	}

	/**
	 * An interval of zero or less keeps the default of 5 minutes.
	 */
	private CircRulesLoadListen(int interval) {
		try {
			if (interval > 0) {
				min = interval;
			}
			cp = DbConnectionCache.getInstance();
		} catch (Exception e) {
			System.out.println("流通规则定时器获取链接池失败：" + e.toString());
		}
	}

	/**
	 * m applies only to the call that creates the instance. Later calls return the existing object
	 * and ignore m.
	 */
	public synchronized static CircRulesLoadListen getInstance(int m) {
		if (c_intance == null) {
			c_intance = new CircRulesLoadListen(m);
		}
		return c_intance;
	}

	/**
	 * 加载流通规则
	 */
	public void loadRules() {
		// isStart is set only once the new thread runs loadRulesTimes, not here.
		if (!isStart) {
			new Thread() {
				public void run() {
					loadRulesTimes();
				}
			}.start();
		}
	}

	/**
	 * 定时检查流通规则
	 */
	private void loadRulesTimes() {
		isStart = true;
		System.out.println("轮循检测流通规则启动！");

		if (min <= 0) {
			return;
		}
		/* 检测更新sql语句 */
		String sql = "select count(*) from log_sys";
		// Oracle date arithmetic counts in days, so min/1440 is min minutes. With min 5 the window
		// covers the last 5 minutes before sysdate.
		sql += " where (regtime between (sysdate-" + min + "/1440) and sysdate)"
				+ " and logtype in('00401','00403','01001','01002','01003','01101','01102','01103','01201','01202','01203','01301','01302','01303')";

		while (true) {
			// Checked once per cycle. Leaving the loop does not reset isStart or the singleton, so
			// loadRules will not start another loop.
			if (!flag) {// 如果标志退出检测
				break;
			}

			try {
				// 检测是否有新日志通过
				// 检测语句,返回记录结果数
				Connection con = null;
				System.out.println("时间："
						+ DateUtil.formatDateTime(DateUtil
								.getCurrentCNTimestamp()) + " 检测是否有更新。");
				try {
					if (cp == null) {
						cp = DbConnectionCache.getInstance();
					}
					con = cp.getConnection();

					String ret = DbUtil.sqlSELECT(con, sql);
					System.out.println("时间："
							+ DateUtil.formatDateTime(DateUtil
									.getCurrentCNTimestamp()) + " 更新日志数为："
							+ ret);
					// A result of "-1" is handled like "0": no reload takes place.
					if (!ret.equals("0") && !ret.equals("-1")) {
						System.out.println("时间："
								+ DateUtil.formatDateTime(DateUtil
										.getCurrentCNTimestamp()) + " 开始加载规则。");
						// The rules are reloaded first, and only then is the cluster store reset.
						circUtil.reloadCircRules();
						ClusterLoanClientUtil.resetCircRules_store();
						System.out.println("时间："
								+ DateUtil.formatDateTime(DateUtil
										.getCurrentCNTimestamp()) + " 规则加载完。");
					}

				} catch (SQLException sqle) {
					System.out
							.println("The methord loadRulesTimes for class CircRulesLoadListen throws SQLException:");
					sqle.printStackTrace();
				} catch (Exception e) {
					System.out
							.println("The methord loadRulesTimes for class CircRulesLoadListen throws Exception:"
									+ e.toString());
				} finally {
					if (con != null) {
						try {
							// A connection is taken and closed in every cycle, so no connection is
							// held during the sleep.
							con.close();
						} catch (SQLException se) {
							System.out
									.println("(close Connection)The methord loadRulesTimes for class CircRulesLoadListen throws SQLException:"
											+ se);
						}
					}
				}

				// With min 5 this is 270,000 ms, while the query window is 300 s. Each poll
				// therefore repeats the last 30 s of the one before, so a log near the boundary is
				// not missed, though it may cause a second reload. With min 1 the sleep is 30 s.
				Thread.sleep((min * 60 - 30) * 1000);
			} catch (Exception e) {
				System.out.println("循环检测加载流通规则异常！");
				e.printStackTrace();
			}

		}
		System.out.println("循环检测流通规则结束！");
	}
}
