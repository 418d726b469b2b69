package zenteto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** jamrun with the DMS stand-in's example host (stubs.dms.RequestHost) handling requests, polled by the manager stand-in. */
class DmsIT {

	@TempDir
	Path dir;

	static final String POLL = "82|showjam|32768|";

	/** Manager and agent output, after the commands (polls) while the host runs requests of 50 ms. */
	private String[] run(String[] commands, String... jamParams) throws Exception {
		int port = Processes.freePort();
		Process manager = Processes.manager(dir.toFile(), port, commands);
		String servletApi = new File(HttpServletRequest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> args = new ArrayList<String>(Arrays.asList("-cp", "target/zenteto.war:stubs/dms/target/dms.jar:"
				+ servletApi, "zenteto.jamrun", "jamconshost=127.0.0.2", "jamconsport=" + port));
		args.addAll(Arrays.asList(jamParams));
		args.addAll(Arrays.asList("stubs.dms.RequestHost", "400", "50"));
		File agentOut = dir.resolve("agent.out").toFile();
		Process agent = Processes.java(agentOut, args.toArray(new String[0]));
		String mgr = Processes.finish(manager, dir.resolve("manager.out").toFile(), 60);
		return new String[] {mgr, Processes.finish(agent, agentOut, 1)};
	}

	@Test
	void phaseEventsGiveRequestColumnsAndTheDmsTableOfCompletedRequests() throws Exception {
		String[] res = run(new String[] {POLL, POLL, POLL, POLL, POLL, POLL}, "jamEnableDMSPhaseEvent=1");
		String mgr = res[0], out = res[1];
		assertTrue(out.contains("JVMD-DMS phase event integration initialized"), out);
		// the host's thread inside a request: name, ECID, ^, RID, ^, request URI, ^, start time
		Matcher row = Pattern.compile("\nmain<EOC>(\\w+)<EOC>\\^<EOC>0<EOC>\\^<EOC>/request/\\d+<EOC>\\^<EOC>\\d+<EOC>").matcher(mgr);
		assertTrue(row.find(), mgr);
		assertTrue(out.contains("ECID=" + row.group(1) + ",RID=0"), out);
		// a completed request that a poll saw running: ecid, rid, cpu ns, bytes, duration ns
		Matcher table = Pattern.compile("DMS Table<EOR>\n(\\w+)<EOC>0<EOC>\\d+<EOC>\\d+<EOC>\\d+<EOC>").matcher(mgr);
		assertTrue(table.find(), mgr);
		assertTrue(out.matches("(?s).*request \\d+ done: ECID=" + table.group(1) + ",RID=0.*"), out);
	}

	@Test
	void maxThreadsProcessedByDmsZeroTurnsTheDmsProviderOff() throws Exception {
		String[] res = run(new String[] {POLL, POLL, POLL}, "maxThreadsProcessedByDms=0");
		assertTrue(res[1].contains("it is disabled (in web.xml) by maxThreadsProcessedByDms = 0"), res[1]);
		assertTrue(res[0].matches("(?s).*\nmain(<EOC>\\^){10}<EOC>\\d+<EOC>.*"), res[0]);
		assertTrue(!res[0].matches("(?s).*\nmain<EOC>\\w{32}<EOC>.*"), res[0]);
	}

	@Test
	void withInstrumentationOnEachRequestReachesTheInstrumentationAgent() throws Exception {
		String[] res = run(new String[] {"enablebci|Y", POLL, POLL, POLL, POLL}, "jamlibdir=" + dir,
				"jvmd.instrumentationAgent.dynamic.load=true", "jamEnableDMSPhaseEvent=1");
		// the instrumentation agent's counters of a request it saw start and end: ecid, count 1
		Matcher bci = Pattern.compile("BCI Table<EOR>\n(\\w+)<EOC>1<EOC>").matcher(res[0]);
		assertTrue(bci.find(), res[0]);
		assertTrue(res[1].contains("ECID=" + bci.group(1) + ",RID=0"), res[1]);
	}
}
