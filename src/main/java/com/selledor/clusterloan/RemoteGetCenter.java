/*
 * Reloads every cluster parameter from the center on each call, then filters the shared
 * allClusterCenterBt through getOtherCluserInfoBt; the load must come first because the filter
 * reads that static table.
 */
package com.selledor.clusterloan;

import com.selledor.utils.BulkTable;
import com.selledor.utils.ClusterLoanClientUtil;

/**
 * 向集群中心取集群信息
 */
public class RemoteGetCenter {

	/**
	 * 除本集群外的其他集群
	 */
	public BulkTable getOtherClusterBt(String localClusterCode) {
		new ClusterLoanClientUtil().loadAllClusterParameter();
		return ClusterLoanClientUtil.getOtherCluserInfoBt(ClusterLoanClientUtil.allClusterCenterBt, localClusterCode);
	}
}
