/*
 * Starts a DMS request on the current thread and checks that ExtDataProviders, given that thread,
 * reports its name and the request's ECID at the start of its row. The finally block ends the
 * request, turns DMS off and removes the provider so that other tests do not see it.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import oracle.apm.DataProviderRegistry;
import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;

/** Thread rows from the "DMS" provider (no phase events): the ECID/RID of the request a thread runs. */
class DMSDataProviderTest {

	@Test
	void aThreadInsideARequestCarriesItsEcidAndRid() {
		JVMAttr.setProps();
		OSAttr.setProps();
		Args.setMaxThreadsThruDms("");
		assertTrue(DMSDataProvider.init());
		ExtDataProviders.checkDataProviders();
		Thread self = Thread.currentThread();
		ExecutionContext ctx = DMSContextManager.startRequest(null);
		try {
			String rows = ExtDataProviders.getData(new Object[] {self}, new long[] {System.currentTimeMillis()},
					new String[1], 1);
			String c = String.valueOf(Globals.JAM_EOC);
			assertTrue(rows.startsWith(self.getName() + c + ctx.getECID() + c + "^" + c + "0" + c + "^" + c), rows);
		} finally {
			DMSContextManager.endRequest(null);
			ExtDataProviders.turnOffDms();
			DataProviderRegistry.get().remove("DMS");
		}
	}
}
