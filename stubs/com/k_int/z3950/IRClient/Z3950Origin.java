package com.k_int.z3950.IRClient;

import java.util.Properties;

import com.k_int.IR.IRQuery;

/**
 * Stands in for com.k_int.z3950.IRClient.Z3950Origin of the k-int Z39.50 client (not served):
 * holds the target's settings (ServiceHost, ServicePort, default_element_set_name,
 * service_auth_type 3 with service_user_principal / service_user_credentials) and makes the
 * search tasks that talk to it.
 */
public class Z3950Origin {
	Properties props = new Properties();

	public void init(Properties p) {
		props = p;
	}

	public Z3950SearchTask createTask1(IRQuery query, Object observers, Object userInfo) {
		return new Z3950SearchTask(this, query);
	}

	public void destroy() {
	}
}
