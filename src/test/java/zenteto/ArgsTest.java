package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A setting missing from the configuration reaches Args as null. */
class ArgsTest {

	@Test
	void missingManagerHostTakesTheDefaultOfAnEmptyOne() {
		String host = Args.mgrHost;
		try {
			Args.setMgrHost("");
			String dflt = Args.mgrHost;
			Args.setMgrHost(null);
			assertEquals(dflt, Args.mgrHost);
		} finally {
			Args.mgrHost = host;
		}
	}
}
