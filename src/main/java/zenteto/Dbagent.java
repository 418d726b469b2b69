/*
 * Parses command-line arguments of the form prefix=value, hands each value to a setter on Args in
 * the fixed order of the prefix table, and starts an Agent in database-agent mode unless Args
 * reports an error.
 */
package zenteto;

public class Dbagent {
	private static AgentLogger log = AgentLogger.getInstance(Dbagent.class);

	public static void main(String[] args) {
		int i, j;
		jamrun.JamrunMode = true;
		// Order here must match the setter sequence below, since values are consumed by position;
		// adding a prefix means adding a setter at the same index.
		String[] possibleargs = { "jamloglevel=", "jamconshost=", "jamconsport=", "jamconsretr=", "jamtimeout=", "jamjvmid=", "jammaxbackoff=",
		      "jamlibdir=", "jamkeepalivetimeout=", "oracle.ad4j.jvmidprop=", "oracle.ad4j.groupidprop=", "jamoptimizationlevel=", "jamsecureCommunication=",
		      "jamIsPaasMode=", "jampool=", "jamsighandler=", "jamlogfile=", "jamdbquery=", "jamdbquerylength=" };

		String[] argvalue = new String[possibleargs.length];
		log.info("Initializing");

		boolean[] known = new boolean[args.length];
		for (i = 0; i < args.length; i++) {
			for (j = 0; j < possibleargs.length; j++) {
				// Each argument is tested against every prefix, so a repeated prefix keeps the
				// value of its last occurrence.
				if (args[i].startsWith(possibleargs[j])) {
					argvalue[j] = args[i].substring(possibleargs[j].length());
					known[i] = true;
				}
			}
		}

		// Absent arguments become empty strings so each setter receives a non-null value.
		for (i = 0; i < argvalue.length; i++) {
			if (argvalue[i] == null) {
				argvalue[i] = "";
			}
		}

		// Values are consumed in the order of possibleargs
		int index = 0;

		Args.setLogLevel(argvalue[index++]);
		Args.setMgrHost(argvalue[index++]);
		Args.setMgrPort(argvalue[index++]);
		Args.setAgtRetry(argvalue[index++]);
		Args.setAgtTimeout(argvalue[index++]);
		Args.setJvmID(argvalue[index++]);
		Args.setMaxBackOff(argvalue[index++]);
		Args.setLibDir(argvalue[index++]);
		Args.setKeepAliveTimeout(argvalue[index++]);
		Args.setJvmIdProp(argvalue[index++]);// set jvmIdProp argument
		Args.setGrpIdProp(argvalue[index++]);// set groupIdProp argument
		Args.setOptLevel(argvalue[index++]);
		Args.setSecureCommn(argvalue[index++]);
		Args.setPaasMode(argvalue[index++]);
		Args.setPool(argvalue[index++]);
		Args.setSigHandler(argvalue[index++]);
		Args.setLogFile(argvalue[index++]);
		Args.setDBQuery(argvalue[index++]);
		Args.setDBQuerySize(argvalue[index++]);
		
		if (Args.error == true) {
			log.severe("Initialization failed. Check the arguments passed. Exiting");
			return;
		}
		
		AgentAttr.isDBAgent = true;
		new Agent();
	}
}
