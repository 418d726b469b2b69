package zenteto.dms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import oracle.dms.context.DMSContextManager;
import oracle.dms.context.ExecutionContext;
import oracle.dms.event.Event;
import oracle.dms.event.EventSourceType;
import zenteto.Globals;

/** Requests the host runs through DMS, followed by the agent's registered ThreadDestination. */
class ThreadDestinationTest {

	@Test
	void aCompletedRequestIsListedOnceAndOnlyWhenAPollSawItRunning() throws Exception {
		ThreadDestination destination = new ThreadDestination();
		destination.init();
		try {
			ExecutionContext unpolled = DMSContextManager.startRequest(null);
			DMSContextManager.endRequest(null);
			ExecutionContext polled = DMSContextManager.startRequest(null);
			// what a poll's thread rows do for a thread inside a request
			ThreadDestination.getThreadIDtoDMSInfo().get(String.valueOf(Thread.currentThread().getId())).setPolled(true);
			DMSContextManager.endRequest(null);

			String table = ThreadDestination.getDMSData();
			// A row is the table title, a record separator, the ECID, then the RID. The RID is "0"
			// because the stub's startRequest always gives that.
			String prefix = "DMS Table" + Globals.JAM_EOR + polled.getECID() + Globals.JAM_EOC + "0" + Globals.JAM_EOC;
			assertTrue(table.startsWith(prefix), table);
			// The final character is dropped before splitting, leaving three non-negative numbers,
			// named CPU, bytes and duration here.
			String[] cpuBytesDuration = table.substring(prefix.length(), table.length() - 1).split(String.valueOf(Globals.JAM_EOC));
			assertEquals(3, cpuBytesDuration.length, table);
			for (String n : cpuBytesDuration) {
				assertTrue(Long.parseLong(n) >= 0, table);
			}
			assertTrue(!table.contains(unpolled.getECID()), table);
			// A second read returns null because the first read drained the completed requests.
			assertNull(ThreadDestination.getDMSData());
		} finally {
			destination.destroy();
		}
	}

	@Test
	void theSourceTypeFilterTakesOnlyTheTypesItWasGiven() {
		JvmdEventSourceTypeFilter filter = new JvmdEventSourceTypeFilter("f", "f1",
				new EventSourceType[] {EventSourceType.HTTP_REQUEST});
		assertTrue(filter.applyFilter(new Event(EventSourceType.HTTP_REQUEST, null, null, null)));
		// EXECUTION_CONTEXT is not in the array given to the filter, so it is rejected.
		assertFalse(filter.applyFilter(new Event(EventSourceType.EXECUTION_CONTEXT, null, null, null)));
	}
}
