package com.selledor.utils;

/**
 * 集群中心转来的流通处理（circServiceRemote 用）。这里只有 ClusterLoanClientUtil 用到的成员，其余由集群部分补全
 */
public class circUtilRemote {
	circRule cRule;
	circLocal cLocal;
	circReaderType cRdrType;
	circCirType cCirType;

	public void setCircRules(circRules rules) {
		if (rules != null) {
			cRule = rules.cRule;
			cLocal = rules.cLocal;
			cRdrType = rules.cRdrType;
			cCirType = rules.cCirType;
		}
	}
}
