/*
 * Checks that setDataFetchMode, given a HotSpot 1.6 JVM on HP-UX IA64W, leaves the agent marked
 * supported and sets Args.optLevel to JVMTI. The test overwrites static attributes of JVMAttr,
 * OSAttr and Args, then puts them back in finally so later tests in the same JVM see the real
 * values.
 */
package zenteto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The data fetching mode chosen for the JVM and OS that JVMAttr and OSAttr report. */
class SupportMatrixTest {

	@Test
	void hotspot16OnHpuxRunsInJvmtiMode() {
		// These are static fields shared by every test in the JVM, so their values are saved here
		// for the finally block to restore.
		String ver = JVMAttr.ver, vend = JVMAttr.vend, os = OSAttr.osName, arch = OSAttr.arch;
		int vendType = JVMAttr.vendType, optLevel = Args.optLevel;
		JVMAttr.ver = "1.6.0_20";
		JVMAttr.vend = "Hewlett-Packard Company";
		JVMAttr.vendType = JVMAttr.HOTSPOT_JVM;
		OSAttr.osName = "HP-UX-B.11.31";
		OSAttr.arch = "IA64W";
		try {
			SupportMatrix.setDataFetchMode(SupportMatrix.RE);
			assertFalse(AgentAttr.isNotSupported);
			assertEquals(SupportMatrix.JVMTI, Args.optLevel);
		} finally {
			JVMAttr.ver = ver;
			JVMAttr.vend = vend;
			JVMAttr.vendType = vendType;
			OSAttr.osName = os;
			OSAttr.arch = arch;
			Args.optLevel = optLevel;
			AgentAttr.isNotSupported = false;
		}
	}
}
