/*
 * Checks that JRFContextProvider takes its context id from the application.name property. Once a
 * removal listener is registered, a detector MBean appears in the platform MBean server.
 * Unregistering that MBean passes the context id to the listener.
 */
package HTTPClient.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Through the platform stand-ins (stubs/platform) on the test class path. */
class JRFContextProviderTest {

	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	private final ObjectName name;

	JRFContextProviderTest() throws Exception {
		// The provider must register under exactly this name; both cleanUp and the assertions look
		// it up here.
		name = new ObjectName("com.oracle.HTTPClient.config:type=AppUndeployDetector,name=main");
	}

	@AfterEach
	void cleanUp() throws Exception {
		System.clearProperty("application.name");
		// Removing a detector that a failed test left behind keeps it from showing up as already
		// registered in the next test.
		if (server.isRegistered(name))
			server.unregisterMBean(name);
	}

	@Test
	void contextIdAndRemovalCallOnUnregistration() throws Exception {
		System.setProperty("application.name", "shop");
		JRFContextProvider provider = new JRFContextProvider();
		assertTrue(provider.isAvailable());
		assertEquals("shop", provider.getContextId());

		List<String> removed = new ArrayList<String>();
		ContextRemovalListener listener = removed::add;
		provider.registerContextRemovalListener(listener);
		// Registering the same listener twice still yields a single callback, as the [shop] check
		// below shows.
		provider.registerContextRemovalListener(listener);
		assertTrue(server.isRegistered(name));
		server.unregisterMBean(name);
		assertEquals("[shop]", removed.toString());

		// the removed context's entry is gone, so a new detector MBean is registered
		provider.registerContextRemovalListener(listener);
		assertTrue(server.isRegistered(name));
	}
}
