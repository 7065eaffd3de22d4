/*
 * Looks up one cluster's row from the shared cluster table, loading that table from the center
 * only when it has no rows, so later lookups reuse the first load.
 */
package com.selledor.clusterloan;

import com.selledor.utils.ClusterLoanClientUtil;
import com.selledor.utils.RowHash;

/**
 * 已取得的集群中心信息
 */
public class StoreCenter {

	/**
	 * 某个集群的地址信息（所有集群的表没有取过时先向中心取）
	 */
	public static RowHash getOneClusterInfo(String clusterCode) {
		if (ClusterLoanClientUtil.allClusterCenterBt.getRowCounts() == 0) {
			new ClusterLoanClientUtil().loadAllClusterParameter();
		}
		return ClusterLoanClientUtil.getOneClusterInfoRow(clusterCode);
	}

	public static String trimNull(String str) {
		return str == null ? "" : str.trim();
	}
}
