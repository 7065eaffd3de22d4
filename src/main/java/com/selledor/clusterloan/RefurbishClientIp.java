/*
 * Daemon thread that, until cancelled, calls remoteGetIsStaticIp whenever isClusterLoan is on and
 * isStaticIp is not 1, then sleeps ten minutes; the first call comes at once on start.
 */
package com.selledor.clusterloan;

import com.selledor.utils.ClusterLoanClientUtil;

/**
 * 集群借阅（本馆不是固定IP）时，定时向集群中心重新取集群参数，中心由此记下本馆客户端当前的IP；cancel() 后结束
 */
public class RefurbishClientIp extends Thread {

	private volatile boolean cancelled = false;
	private long interval = 10 * 60 * 1000L;

	public RefurbishClientIp() {
		setDaemon(true);
	}

	public void cancel() {
		cancelled = true;
		// The interrupt wakes the sleep right away, so the loop sees cancelled without waiting out
		// the interval.
		interrupt();
	}

	public void run() {
		while (!cancelled) {
			if (ClusterLoanClientUtil.isClusterLoan && ClusterLoanClientUtil.isStaticIp != 1) {
				new ClusterLoanClientUtil().remoteGetIsStaticIp();
			}
			try {
				sleep(interval);
			} catch (InterruptedException e) {
			}
		}
	}
}
