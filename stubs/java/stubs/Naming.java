// Stand-in for the application server's JNDI: every InitialContext (on any thread, whatever its class
// loader) reads the one table of names that the launcher binds.
package stubs;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class Naming implements InitialContextFactory {
	public static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Naming.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "lookup":
				Object value = BINDINGS.get(String.valueOf(args[0]));
				if (value == null) {
					throw new NameNotFoundException(String.valueOf(args[0]));
				}
				return value;
			case "close":
				return null;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return "stubs.Naming context";
			default:
				throw new OperationNotSupportedException(method.getName());
			}
		});
	}
}
