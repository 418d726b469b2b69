package zenteto;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

/**
 * JNDI for tests outside a servlet container, as WebLogic gives it to its applications:
 * java:comp/env/jmx/runtime is the platform MBean server (where the WebLogic stand-in registers).
 * on() makes it the default initial context of this JVM, off() undoes that.
 */
public class WeblogicJndi implements InitialContextFactory {

	static void on() {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, WeblogicJndi.class.getName());
	}

	static void off() {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> "lookup".equals(method.getName()) && "java:comp/env/jmx/runtime".equals(String.valueOf(args[0]))
						? ManagementFactory.getPlatformMBeanServer() : null);
	}
}
