// Stand-in for the application server's admin service (only what the code calls).
package com.ibm.websphere.management;

import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

public interface AdminService {
	Set<ObjectName> queryNames(ObjectName name, QueryExp query);

	Object invoke(ObjectName name, String operation, Object[] params, String[] signature);
}
