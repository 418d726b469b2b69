package zenteto;

import java.io.File;

/**
 * This class is used to load JVMD Instrumentation agent dynamically into a JVM.
 */
public class JvmdInstrumentationAgentLoader {
	private static String baseDir = null;
	
	
	




	
	/**
	 * Uses the directory from setBaseDir(), which must be set first. A null base dir gives a null
	 * jar path, which fixAgentPath cannot handle.
	 */
	public void load(boolean load) {
		load(baseDir, load);
	}
	
	/**
	 * Call this method to load the JVMD Instrumentation agent on a given jvm
	 * @param dir not used, the base dir set with setBaseDir() is used instead
	 * @param load the agent is loaded in a deactivated state or not
	 */	
	public void load(String dir, boolean load) {
		// The dir parameter is ignored. loadAgent reads the static baseDir.
		boolean ok = true;

		/** construct the arguments passed to the JVMD instrumentation agent */
		String args = prepareArguments(load);

		// check if the JVM is supported for Instrumentatin Agent
		ok = isSupportedJDK();

		if (ok) {
			// run agent and setup transformers
			ok = loadAgent(args);
		}
		
		if (!ok) {
			AgentLogger.getInstance(getClass()).warning("Jvmd instrumentation agent disabled!");
		}
	}
	
	/**
	 * Builds newline-separated key=value lines, "load" last. A null field value is written as the
	 * text "null".
	 */
	private String prepareArguments(boolean load) {
		// newline separated key=value pairs
		StringBuffer args = new StringBuffer();
		
		args.append("jvmd.instrumentationAgent.cleanup.interval");
		args.append('=');
		args.append(Args.instrumentationAgentCleanupInterval);
		args.append('\n');
		
		args.append("jvmd.instrumentationAgent.extractInfo.debug");
		args.append('=');
		args.append(Args.instrumentationAgentExtractInfoDebug);
		args.append('\n');
		
		args.append("jvmd.instrumentationAgent.loglevel");
		args.append('=');
		args.append(AgentLogger.getRootLogLevel());
		args.append('\n');
		
		args.append("jvmd.instrumentationAgent.logfile");
		args.append('=');
		args.append(Args.logFile);
		args.append('\n');

		args.append("jvmd.instrumentationAgent.waitForJvmd");
		args.append('=');
		args.append(Args.instrumentationAgentWaitForJvmd);
		args.append('\n');
		
		args.append("jvmd.instrumentationAgent.TR.mode");
		args.append('=');
		args.append(Args.instrumentationAgentTRModeString);
		args.append('\n');
		
		args.append("jvmd.instrumentationAgent.TR.threshold");
		args.append('=');
		args.append(Args.instrumentationAgentTRThreshold);
		args.append('\n');
		
		args.append("jvmd.instrumentationAgent.TR.aggregate.mode");
		args.append('=');
		args.append(Args.instrumentationAgentTRAggregateModeString);
		args.append('\n');
		
		args.append("jvmd.instrumentationAgent.action.statistics.interval");
		args.append('=');
		args.append(Args.instrumentationAgentActionStatisticsInterval);
		args.append('\n');

		args.append("jvmd.instrumentationAgent.add.dms.header");
		args.append('=');
		args.append(Args.instrumentationAgentAddDmsHeader);
		args.append('\n');

		args.append("jvmd.instrumentationAgent.throttling.period");
		args.append('=');
		args.append(Args.instrumentationAgentThrottlingPeriod);
		args.append('\n');
		
		args.append("jvmd.instrumentationAgent.throttling.count");
		args.append('=');
		args.append(Args.instrumentationAgentThrottlingCount);
		args.append('\n');
		
		args.append("load");
		args.append('=');
		args.append(load);
		args.append('\n');

		
		return args.toString();
	}
	
	public static String getJvmdJarLocation(String dir) {
		String agentJarPath = null;
		if (dir != null) {
			// "/opt/agent" gives "/opt/agent/libbci/jvmd.jar" with "/" as the separator. A null
			// dir gives null.
			agentJarPath = dir + File.separator + "libbci" + File.separator + "jvmd.jar";
		}
		return agentJarPath;
	}
	
	/**
	 * 
	 * @param args the instrumentation agent arguments
	 * @return true if the agent was loaded
	 */
	private boolean loadAgent(String args) {
		boolean ok = true;
		String arguments = "";
		
		String jvmdAgentJarFileName = getJvmdJarLocation(baseDir);
		if (args != null) {
			arguments = args;
		}

		ok = runAgentMain(jvmdAgentJarFileName, arguments);
		
		return ok;
	}

	/**
	 * Returns true unless Agent.loadAgent throws. Its outcome is not otherwise checked.
	 */
	public static boolean runAgentMain(String jarPath, String arguments) {
		boolean ok = true;
		String fixedAgentPath = fixAgentPath(jarPath);
		AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).fine("jvmd.jar will be loaded from " + fixedAgentPath);
		Agent.loadAgent(fixedAgentPath, arguments);
		return ok;
	}
	
	/**
	 * jarPath must be non-null and non-empty. On Windows "/C:/a/jvmd.jar" becomes "C:\a\jvmd.jar".
	 * Elsewhere the path is returned unchanged.
	 */
	public static String fixAgentPath(String jarPath) {
		String fixedAgentPath = new String(jarPath);
		if (File.separatorChar == '\\') {
			// fix agent path under windows
			if (fixedAgentPath.charAt(0) == '/') {
				fixedAgentPath = fixedAgentPath.substring(1);
			}
			fixedAgentPath = fixedAgentPath.replace('/', File.separatorChar);
		}
		return fixedAgentPath;
	}
	
	private static final String[] UNSUPPORTED_JVM_NAMES = {
	};
	
	/**
	 * Checks whether the BCI Agent is compatible with the running JVM
	 */
	public static boolean isSupportedJDK() {
		// With UNSUPPORTED_JVM_NAMES empty, the loop never runs, so this always returns true.
		boolean result = true;
		String jvmInfo = System.getProperty("java.vm.name");
		for (String jvmName : UNSUPPORTED_JVM_NAMES) {
			if (jvmInfo.contains(jvmName)) {
				result = false;
				break;
			}
		}
		if (!result) {
			AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).severe("JVMD instrumentation agent cannot be dynamically loaded on JDK \"" + jvmInfo
					+ "\". Use -javaagent command line parameter to run the JVMD instrumentation agent (see documentation)");
		}
		return result;
	}

	/**
	 * @return the main dir where the JVMD agent is runnin
	 */
	public static String getBaseDir() {
		return baseDir;
	}

	public static void setBaseDir(String baseDir) {
		JvmdInstrumentationAgentLoader.baseDir = baseDir;
	}

	
	
	
}
