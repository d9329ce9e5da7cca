// Stand-in for the application server's admin service: its one operation, expandVariable,
// expands ${NAME} from the launcher's settings (system property, else environment variable).
package com.ibm.websphere.management;

import java.util.Collections;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

public class AdminServiceFactory {
	private static final AdminService ADMIN_SERVICE = new AdminService() {
		public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
			return Collections.singleton(name);
		}

		public Object invoke(ObjectName name, String operation, Object[] params, String[] signature) {
			String param = String.valueOf(params[0]);
			if (!"expandVariable".equals(operation) || !param.startsWith("${") || !param.endsWith("}")) {
				throw new UnsupportedOperationException(operation);
			}
			String variable = param.substring(2, param.length() - 1);
			String value = System.getProperty(variable, System.getenv(variable));
			return value == null ? param : value;
		}
	};

	public static AdminService getAdminService() {
		return ADMIN_SERVICE;
	}
}
