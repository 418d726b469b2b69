/*
 * Keeps the agent's configuration as package-wide static fields, each filled by a setter that
 * takes a raw string (which may be null or empty), parses and range-checks it, and falls back to a
 * fixed default when the value is missing or unparsable. A few setters also push the value on: log
 * level and log file go to AgentLogger, and SSL protocols go to SSLProtocolsHelper. Some setters
 * depend on order: setLibDir reads libDirWin, so setLibDirWin must run first, and
 * overwriteLockInfoLevel only acts on the level left by setLockInfoLevel. printArgs logs the
 * current values, and resetArgs restores defaults for most of the fields. The fields have no
 * synchronization, so they are meant to be set before other code reads them.
 */
package zenteto;

import java.net.InetAddress;
import java.net.UnknownHostException;

// This class holds all the arguments for the agent.

public class Args {
	/**
	 * Class-scoped logger shared by every setter for warnings about rejected values and for
	 * printArgs output.
	 */
	private static AgentLogger log = AgentLogger.getInstance (Args.class);
	static String mgrHost;
	static int mgrPort;
	static int agtRetry;
	static int agtTimeout;
	public static int logLevel;
	static String jvmID;
	static String jvmHostName;
	static int maxBackOff;
	static String libDir;
	static String libDirWin;
	static int keepAliveTimeout;
	static String jvmIdProp;
	static String grpIdProp;
	static int  optLevel;
	static String pool;
    /**
     * Boxed Boolean; setSecureCommn and resetArgs only ever store true or false, so it is never
     * null after the initializer.
     */
    static Boolean secureCommn = false;
    /**
     * Stays null until setPaasMode or resetArgs runs, so printArgs prints "null" if neither has
     * been called.
     */
    static Boolean paasMode;
    static String sslContextProtocols = null;
	static String logFile;
	/**
	 * Set to true only when setMgrHost cannot resolve the local host; resetArgs clears it.
	 */
	static boolean error = false;
	static int sigHandler;
	static int lockInfoLevel;
    static int dbQuery;
    static int dbQuerySize;
    static int maxThreadsProcessedByDms;
    static int getLocalObjectsQuotaPct;
    static boolean collectThreadCPUUtilizationData = true;
    static boolean collectThreadMemoryAllocationData = true;
    static boolean jamEnableGCEventListener = true;
    static boolean jamEnableJDBCDataCollection = true;
    static boolean jamEnableJMSDataCollection = true;
    static int maxStackDepthQueried;
    static int maxStackDepthRecorded;
    static String owner;
    static String resourceType;
	/**
	 * Starts as the empty string, and the setter maps null to the empty string, so getWhitelistId
	 * never returns null.
	 */
	static String whitelistId = "";
	static int enableDMSPhaseEvent;

    public static String getWhitelistId() {
		return whitelistId;
	}

	public static void setWhitelistId(final String whitelistId) {
		Args.whitelistId = whitelistId == null ? "" : whitelistId;
	}

    /**
     * Unlike the other data-collection flags, this one only stays true if setJamEnableMonitoring
     * receives "true"; the parameter name constant below is the key it is configured under.
     */
    static boolean jamEnableMonitoring = true;
    public static final String JVMD_ENABLE_MONITORING_PARAM = "jamEnableMonitoring";

    /**
     * Each instrumentation-agent setting comes as a triple: the live field, its default, and the
     * configuration keyword that names it in log messages. Each setter below first writes the
     * default and then overwrites it with the parsed value.
     */
    static int instrumentationAgentCleanupInterval;
    final static int INSTRUMENTATION_AGENT_CLEANUP_INTERVAL_DEFAULT = 60;
    final static String JVMD_INSTRUMENTATION_AGENT_CLEANUP_INTERVAL_KEYWORD = "jvmd.instrumentationAgent.cleanup.interval";

    final static String JVMD_INSTRUMENTATION_AGENT_LOGLEVEL_KEYWORD = "jvmd.instrumentationAgent.loglevel";
    final static String JVMD_INSTRUMENTATION_AGENT_LOGFILE_KEYWORD = "jvmd.instrumentationAgent.logfile";

    static boolean instrumentationAgentDynamicLoad;
    final static boolean INSTRUMENTATION_AGENT_DYNAMIC_LOAD_DEFAULT = false;
    final static String JVMD_INSTRUMENTATION_AGENT_DYNAMIC_LOAD_KEYWORD = "jvmd.instrumentationAgent.dynamic.load";

    static boolean instrumentationAgentExtractInfoDebug;
    final static boolean INSTRUMENTATION_AGENT_EXTRACT_INFO_DEBUG_DEFAULT = false;
    final static String JVMD_INSTRUMENTATION_AGENT_EXTRACT_INFO_DEBUG_KEYWORD = "jvmd.instrumentationAgent.extractInfo.debug";

    static boolean instrumentationAgentWaitForJvmd;
    final static boolean INSTRUMENTATION_AGENT_WAIT_FOR_JVMD_DEFAULT = true;
    final static String JVMD_INSTRUMENTATION_AGENT_WAIT_FOR_JVMD_KEYWORD = "jvmd.instrumentationAgent.waitForJvmd";

    /**
     * Stored as the caller's raw string, not parsed into separate modes; validation happens in
     * analyzeInstrumentationAgentTRMode.
     */
    static String instrumentationAgentTRModeString;
    final static String INSTRUMENTATION_AGENT_TR_MODE_DEFAULT = "sampled,threshold";
    final static String JVMD_INSTRUMENTATION_AGENT_TR_MODE_KEYWORD = "jvmd.instrumentationAgent.TR.mode";

    static int instrumentationAgentTRThreshold;
    final static int INSTRUMENTATION_AGENT_TR_THRESHOLD_DEFAULT = 5000;
    final static String JVMD_INSTRUMENTATION_AGENT_TR_THRESHOLD_KEYWORD = "jvmd.instrumentationAgent.TR.threshold";

    static String instrumentationAgentTRAggregateModeString;
    final static String INSTRUMENTATION_AGENT_TR_AGGREGATE_MODE_DEFAULT = "none";
    final static String JVMD_INSTRUMENTATION_AGENT_TR_AGGREGATE_MODE_KEYWORD = "jvmd.instrumentationAgent.TR.aggregate.mode";

    static int instrumentationAgentActionStatisticsInterval;
    final static int INSTRUMENTATION_AGENT_ACTION_STATISTICS_INTERVAL_DEFAULT = 60;
    final static String JVMD_INSTRUMENTATION_AGENT_ACTION_STATISTICS_INTERVAL_KEYWORD = "jvmd.instrumentationAgent.action.statistics.interval";

    static boolean instrumentationAgentAddDmsHeader;
    final static boolean INSTRUMENTATION_AGENT_ADD_DMS_HEADER_DEFAULT = true;
    final static String JVMD_INSTRUMENTATION_AGENT_ADD_DMS_HEADER_KEYWORD = "jvmd.instrumentationAgent.add.dms.header";

    static int instrumentationAgentThrottlingPeriod;
    final static int INSTRUMENTATION_AGENT_THROTTLING_PERIOD_DEFAULT = 1;
    final static String JVMD_INSTRUMENTATION_AGENT_THROTTLING_PERIOD_KEYWORD = "jvmd.instrumentationAgent.throttling.period";

    static int instrumentationAgentThrottlingCount;
    final static int INSTRUMENTATION_AGENT_THROTTLING_COUNT_DEFAULT = 100;
    final static String JVMD_INSTRUMENTATION_AGENT_THROTTLING_COUNT_KEYWORD = "jvmd.instrumentationAgent.throttling.count";

	public static void setMgrHost (String mgrHost) {
		if (mgrHost == null || mgrHost.equals ("")) {
			mgrHost = "127.0.0.1";
		}
		Args.mgrHost = mgrHost;
		// The comparison uses the trimmed value, but the value stored above is untrimmed, so "
		// localhost " keeps its spaces when it is not replaced.
		if(("127.0.0.1".equals(Args.mgrHost.trim())) || ("localhost".equals(Args.mgrHost.trim()))) {
			try {
				InetAddress ownIP = InetAddress.getLocalHost();
				String ipStr = ownIP.getHostAddress();
				// If the host name itself only resolves to loopback, the loopback value is kept
				// and an info message is logged.
				if (!ownIP.isLoopbackAddress ()) {
					if (ipStr != null) {
						Args.mgrHost = ipStr;
					}
				}
				else {
					log.info ("Unable to get ip address of the localhost. Make changes in web.xml");
				}
			} catch (UnknownHostException e) {
				// The host value stays as given; only the error flag records the lookup failure.
				error = true;
			}
		}
	}

	/**
	 * Null, empty or non-numeric input gives port 3800; only the non-numeric case logs a warning.
	 * Any parsed integer is accepted without a range check.
	 */
	public static void setMgrPort (String mgrPort) {
		if (mgrPort == null || mgrPort.length () == 0) {
			Args.mgrPort = 3800;
		} else {
			try {
				Args.mgrPort = Integer.parseInt (mgrPort);
			} catch (NumberFormatException e) {
				Args.mgrPort = 3800;
				log.warning ("Using default value for jamconsoleport: " + mgrPort);
			}
		}
	}

	/**
	 * Retry interval with a default of 90. A parsed value under 10 is also forced to 90.
	 */
	public static void setAgtRetry (String agtRetry) {
		if (agtRetry == null || agtRetry.length () == 0) {
			Args.agtRetry = 90;
		} else {
			try {
				Args.agtRetry = Integer.parseInt (agtRetry);
			} catch (NumberFormatException e) {
				Args.agtRetry = 90;
			}
			// Also catches negatives and the non-numeric fallback. For example, "5" becomes 90
			// with an info message, and "30" stays 30.
			if (Args.agtRetry < 10) {
				log.info ("agtRetry: Using default value of 90s ");
				Args.agtRetry = 90;
			}
		}

	}

	/**
	 * Null, empty or unparsable input gives 300. Any integer, including zero or a negative one, is
	 * kept.
	 */
	public static void setAgtTimeout (String agtTimeout) {
		if (agtTimeout == null || agtTimeout.length () == 0) {
			Args.agtTimeout = 300;
		} else {
			try {
				Args.agtTimeout = Integer.parseInt (agtTimeout);
			} catch (NumberFormatException e) {
				Args.agtTimeout = 300;
			}
		}
	}

	/**
	 * Parses the numeric log level, with a default of 3. On success, and on null or empty input,
	 * the level is also applied to the root logger.
	 */
	public static void setLogLevel (String logLevel) {
		if (logLevel == null || logLevel.length () == 0) {
			Args.logLevel = 3;
		} else {
			try {
				Args.logLevel = Integer.parseInt (logLevel);
			} catch (NumberFormatException e) {
				Args.logLevel = 3;
				return;
			}
		}
		// Reached for the parsed value and for the null or empty default, so the root logger
		// follows Args.logLevel in those cases.
		AgentLogger.setRootLogLevel (Args.logLevel);
	}

	/**
	 * Empty input is normalized to null, so readers only need to test for null.
	 */
	public static void setJvmID (String jvmID) {
		if (jvmID == null || jvmID.length () == 0) {
			Args.jvmID = null;
		} else {
			Args.jvmID = jvmID;
		}
	}

	public static void setJvmHostName (String jvmHostName) {
		if (jvmHostName == null || jvmHostName.length () == 0) {
			Args.jvmHostName = null;
		} else {
			Args.jvmHostName = jvmHostName;
		}
	}

	/**
	 * Null, empty or unparsable input gives 10. Parsed values are not range-checked.
	 */
	public static void setMaxBackOff (String maxBackOff) {
		if (maxBackOff == null || maxBackOff.length () == 0) {
			Args.maxBackOff = 10;
		} else {
			try {
				Args.maxBackOff = Integer.parseInt (maxBackOff);
			} catch (NumberFormatException e) {
				Args.maxBackOff = 10;
			}
		}
	}

	/**
	 * A null argument leaves any earlier libDirWin unchanged. An empty string is stored, and
	 * setLibDir then treats it like null.
	 */
	public static void setLibDirWin (String libDirWin) {
		if (libDirWin != null) {
			Args.libDirWin = libDirWin;
		}
	}

	/**
	 * Works out the directory, with a trailing separator, used for agent library files. On Windows
	 * the libDir argument is ignored and libDirWin or the temp directory is used instead, so
	 * setLibDirWin must be called first.
	 */
	public static void setLibDir (String libDir) {
		String temp = null;
		if (libDir != null && !"".equals (libDir)) {
			temp = libDir;
		}
		String os = System.getProperty ("os.name");
		// Compares the first 7 characters of os.name, so "Windows 10" and "Windows Server 2019"
		// both collapse to "win" for the check below.
		if (os.regionMatches(0, "Windows", 0, 7)) {
			os = "win";
		}
		// On Windows the temp-dir fallback gets a trailing backslash added, but a configured
		// libDirWin is used exactly as given.
		if (os.startsWith ("win")) {
			if (libDirWin == null || libDirWin.equals ("")) {
				String tmp = System.getProperty ("java.io.tmpdir");
				if (tmp == null || "".equals (tmp)) {
					tmp = "C:/";
				} else {
					if ( ! tmp.endsWith ("\\")) {
						tmp = tmp + "\\";
					}
				}
				temp = tmp;
			} else {
				temp = libDirWin;
			}
		} else {
			// Non-Windows: a missing value becomes "/tmp/", and "/opt/agent" becomes
			// "/opt/agent/", so callers can append file names directly.
			if (temp == null || temp.equals ("")) {
				temp = "/tmp/";
			} else {
				if ( ! temp.endsWith ("/")) {
					temp = temp + "/";
				}
			}
		}
		Args.libDir = temp;
	}

	/**
	 * Null, empty or unparsable input gives 1200. Any parsed integer is kept.
	 */
	public static void setKeepAliveTimeout (String keepAliveTimeout) {
		if (keepAliveTimeout == null || keepAliveTimeout.length () == 0) {
			Args.keepAliveTimeout = 1200;
		} else {
			try {
				Args.keepAliveTimeout = Integer.parseInt (keepAliveTimeout);
			} catch (NumberFormatException e) {
				Args.keepAliveTimeout = 1200;
			}
		}
	}

	/**
	 * Missing values become the marker "NA" rather than null; resetArgs, however, sets jvmIdProp
	 * to null.
	 */
	public static void setJvmIdProp (String jvmIdProp) {
		if (jvmIdProp == null || jvmIdProp.length () == 0) {
			Args.jvmIdProp = "NA";
		} else {
			Args.jvmIdProp = jvmIdProp;
		}
	}

	public static void setGrpIdProp (String grpIdProp) {
		if (grpIdProp == null || grpIdProp.length () == 0) {
			Args.grpIdProp = "NA";
		} else {
			Args.grpIdProp = grpIdProp;
		}
	}

	/**
	 * Accepts only 0 to 3. Out-of-range input logs a warning, and non-numeric input is silently
	 * ignored. Both then fall through to the shared default below, as does null or empty input.
	 */
	public static void setOptLevel (String optLevel) {
		if (optLevel != null && optLevel.length() > 0) {
			try {
				Args.optLevel = Integer.parseInt (optLevel);
				// For example, "5" or "-1" logs a warning and ends at 2; "1" is kept, and the
				// early return skips the default.
				if (Args.optLevel > 3 || Args.optLevel < 0) {
					log.warning ("Invalid value for optLevel: " + optLevel + ". Using Default");
				}else{
				log.fine ("Data Fetching mode is custom specified at " + Args.optLevel);
				return;
				}
			} catch (NumberFormatException e) {

			}
		}
			// Reached by every input except a valid 0 to 3, so the default of 2 and its info
			// message come from one place.
			Args.optLevel = 2;
			log.info ("Looking through support matrix to determine data fetching mode.");
	}
	
	/**
	 * Clamped into 0 to 1000: "1500" becomes 1000 and "-3" becomes 0. Null, empty or unparsable
	 * input gives 1000.
	 */
	public static void setMaxStackDepthQueried (String maxStackDepthQueried) {
		if (maxStackDepthQueried == null || maxStackDepthQueried.length () == 0) {
			Args.maxStackDepthQueried = 1000;
		} else {
			try {
				Args.maxStackDepthQueried = Integer.parseInt(maxStackDepthQueried);
				if(Args.maxStackDepthQueried < 0) {
					Args.maxStackDepthQueried = 0;
				}
				else if(Args.maxStackDepthQueried > 1000) {
					Args.maxStackDepthQueried = 1000;
				}
			} catch (NumberFormatException e) {
				Args.maxStackDepthQueried = 1000;
			}
		}
	}

	/**
	 * Only the lower bound is clamped ("-3" becomes 0); there is no upper cap. Null, empty or
	 * unparsable input gives 300.
	 */
	public static void setMaxStackDepthRecorded (String maxStackDepthRecorded) {
		if (maxStackDepthRecorded == null || maxStackDepthRecorded.length () == 0) {
			Args.maxStackDepthRecorded = 300;
		} else {
			try {
				Args.maxStackDepthRecorded = Integer.parseInt(maxStackDepthRecorded);
				if(Args.maxStackDepthRecorded < 0) {
					Args.maxStackDepthRecorded = 0;
				}
			} catch (NumberFormatException e) {
				Args.maxStackDepthRecorded = 300;
			}
		}
	}
    
	/**
	 * Same "NA" normalization as the property-name setters.
	 */
	public static void setPool (String pool) {
		if (pool == null || pool.length () == 0) {
			Args.pool = "NA";
		} else {
			Args.pool = pool;
		}
	}

    /** set whether communication is secure
    *
    * @param secureCommn - 1 = Secure
    */
    public static void setSecureCommn(String secureCommn) {
        if (secureCommn == null || secureCommn.length() == 0) {
            Args.secureCommn = false; // set it to non secure.
        } else {
            try {
                // Only the exact integer 1 enables secure communication; "0", "2" or "-1" all give
                // false.
                Args.secureCommn = Integer.parseInt(secureCommn) == 1 ? true : false;
            } catch (NumberFormatException e) {
                Args.secureCommn = false;
            }
        }
    }

    /**
     * Null or empty input returns early, leaving both the stored string and the helper's list
     * untouched. Otherwise the comma-separated list is stored and also handed on.
     */
    public static void setSslContextProtocols(String sslContextProtocol) {
        if (sslContextProtocol == null || sslContextProtocol.length() == 0) {
            return;
        }
        Args.sslContextProtocols = sslContextProtocol;
        // Splits on commas with no trimming: "TLSv1.2,TLSv1.3" gives two entries, while "TLSv1.2,
        // TLSv1.3" keeps a leading space on the second.
        SSLProtocolsHelper.updateSSLContextProtocolsList(Args.sslContextProtocols.split(","));
    }


	/**
	 * Null or empty input records "stdout" but does not call AgentLogger.setLogFile; only a real
	 * path is passed to the logger.
	 */
	public static void setLogFile (String logFile) {
		if (logFile == null || logFile.length () == 0) {
			Args.logFile = "stdout";
		} else {
			Args.logFile = logFile;
			AgentLogger.setLogFile (Args.logFile);
		}
	}

	/**
	 * Only 0 or 1 is accepted. Other integers log a warning and become 1, and null, empty or
	 * non-numeric input also becomes 1.
	 */
	public static void setDBQuery (String dbQuery) {
		if (dbQuery == null || dbQuery.length () == 0) {
			Args.dbQuery = 1;
		} else {
			try {
				Args.dbQuery = Integer.parseInt (dbQuery);
				if (Args.dbQuery >1 || Args.dbQuery < 0) {
					Args.dbQuery = 1;
					log.warning ("Invalid value for dbQuery: " + dbQuery + ". Using Default");
				}
			} catch (NumberFormatException e) {
				Args.dbQuery = 1;
			}
		}
	}

	/**
	 * Negative values log a warning and become 1024, as do null, empty and unparsable input. Zero
	 * is kept.
	 */
	public static void setDBQuerySize (String dbQuerySize) {
		if (dbQuerySize == null || dbQuerySize.length () == 0) {
			Args.dbQuerySize = 1024;
		} else {
			try {
				Args.dbQuerySize = Integer.parseInt(dbQuerySize);
				if (Args.dbQuerySize < 0) {
					Args.dbQuerySize = 1024;
					log.warning ("Invalid value for dbQuerySize: " +
							dbQuerySize + ". " + "Using Default 1024.");
				}
			} catch (NumberFormatException e) {
				Args.dbQuerySize = 1024;
			}
		}
	}

	// "off" = 0, "on" = 1, "java" = 2 (decided by java vendor and version)
	public static void setLockInfoLevel (String lockInfoLevel) {
		// Comparisons are case-insensitive and ignore surrounding spaces, so " ON " and "On" both
		// map to 1, and a missing value also means 1.
		if (lockInfoLevel == null || lockInfoLevel.length() == 0 || "on".equalsIgnoreCase(lockInfoLevel.trim())) {
			Args.lockInfoLevel = 1;
		} else if ("off".equalsIgnoreCase(lockInfoLevel.trim())) {
			Args.lockInfoLevel = 0;
		} else if ("java".equalsIgnoreCase(lockInfoLevel.trim())) {
			Args.lockInfoLevel = 2;
		} else {
			Args.lockInfoLevel = 1;
			log.warning("Invalid value for lockInfoLevel: " + lockInfoLevel + ". Using Default");
		}
	}

	/**
	 * Only changes anything when lockInfoLevel is 2. It keeps 2 for the vendor and version pairs
	 * accepted below, and otherwise downgrades it to 1. Call this after setLockInfoLevel, with the
	 * JVM's vendor and version strings.
	 */
	public static void overwriteLockInfoLevel (String vendor, String jVersion) {
		// Lock info based on java version is only kept for supported vendor/version pairs
		if((lockInfoLevel == 0) || (lockInfoLevel == 1)) {
			return;
		}else {	
			Double v = null;
			try {
				// Keeps the text up to the second dot and parses it. "1.8.0_201" gives "1.8", so
				// 1.8, and "11.0.2" gives "11.0", so 11.0. A version with fewer than two dots
				// makes substring throw, which is caught below and leaves the level at 2.
				v = Double.parseDouble(jVersion.substring(0, jVersion.indexOf(".", (jVersion.indexOf(".")+1))));
				// Version 1.6 or lower needs one vendor string, and 1.7 or higher needs the other.
				// Any other combination falls through to the downgrade.
				if ((v <= 1.6 && vendor.contains("Sun Microsystems")) || (v >= 1.7 && vendor.contains("Oracle Corporation"))) {
					
					return;
				}

				// An unmatched vendor or version pair ends at level 1, which is logged at info.
				Args.lockInfoLevel = 1;
				log.info("Setting lockInfoLevel to " + lockInfoLevel);
			} catch (Exception e) {
				log.finer ("failed to set lockLevel : " + e.getMessage ());
			}
		}
	}
	/**
	 * Negative values are clamped to 0. Null, empty or unparsable input gives 10, and there is no
	 * upper limit.
	 */
	public static void setMaxThreadsThruDms(String maxThreadsProcessedByDms) {
		if (maxThreadsProcessedByDms == null || maxThreadsProcessedByDms.length() == 0) {
			Args.maxThreadsProcessedByDms = 10;
		} else {
			try {
				Args.maxThreadsProcessedByDms = Integer.parseInt(maxThreadsProcessedByDms);
				if(Args.maxThreadsProcessedByDms < 0) {
					Args.maxThreadsProcessedByDms = 0;
				}
			} catch (NumberFormatException e) {
				Args.maxThreadsProcessedByDms = 10;
			}
		}
	}
	/**
	 * The percentage is clamped into 0 to 100: "150" becomes 100 and "-5" becomes 0. The default
	 * is 10. The field keeps its "get" prefix even though it is a plain int.
	 */
	public static void setLocalObjectsQuotaPct(String localObjectsQuotaPct) {
		if (localObjectsQuotaPct == null || localObjectsQuotaPct.length() == 0) {
			Args.getLocalObjectsQuotaPct = 10;
		} else {
			try {
				Args.getLocalObjectsQuotaPct = Integer.parseInt(localObjectsQuotaPct);
				if(Args.getLocalObjectsQuotaPct < 0) {
					Args.getLocalObjectsQuotaPct = 0;
				}
				else if(Args.getLocalObjectsQuotaPct > 100) {
					Args.getLocalObjectsQuotaPct = 100;
				}
			} catch (NumberFormatException e) {
				Args.getLocalObjectsQuotaPct = 10;
			}
		}
	}
	/**
	 * Reduced to a 0 or 1 switch: only "0" turns it off, and any other integer such as "5" or "-1"
	 * becomes 1. Null, empty or non-numeric input also gives 1.
	 */
	public static void setSigHandler (String sigHandler) {
		if (sigHandler == null || sigHandler.length () == 0) {
			Args.sigHandler = 1;
		} else {
			try {
				Args.sigHandler = Integer.parseInt (sigHandler);
				if (Args.sigHandler != 0) {
					Args.sigHandler = 1;
				}
			} catch (NumberFormatException e) {
				Args.sigHandler = 1;
			}
		}
	}

	/**
	 * Only 0 or 1 is accepted. Other integers log a warning and become 0, and null, empty or
	 * non-numeric input is also 0.
	 */
	public static void setEnableDMSPhaseEvent(String enableDMSPhaseEvent) {
		if (enableDMSPhaseEvent == null || enableDMSPhaseEvent.length() == 0) {
			Args.enableDMSPhaseEvent = 0;
		} else {
			try {
				Args.enableDMSPhaseEvent = Integer.parseInt(enableDMSPhaseEvent);
				if (Args.enableDMSPhaseEvent > 1 || Args.enableDMSPhaseEvent < 0) {
					Args.enableDMSPhaseEvent = 0;
					log.warning("Invalid value for enableDMSPhaseEvent: " + enableDMSPhaseEvent + ". Using Default");
				}
			} catch (NumberFormatException e) {
				Args.enableDMSPhaseEvent = 0;
			}
		}
	}

	// print arguments to the log //
	public static void printArgs () {
		log.info ("mgrHost: " + mgrHost);
		log.info ("mgrPort: " + mgrPort);

		log.fine ("agtRetry: " + agtRetry);
		log.fine ("agtTimeout: " + agtTimeout);
		log.info ("logLevel: " + logLevel);
		log.fine ("jvmID: " + jvmID);
		log.fine ("jvmHostName: " + jvmHostName);
		log.fine ("maxBackOff: " + maxBackOff);
		log.fine ("lidDirWin: " + libDirWin);
		log.fine ("libDir: " + libDir);
		log.fine ("keepAliveTimeout: " + keepAliveTimeout);
		log.fine ("jvmIdProp: " + jvmIdProp);
		log.fine ("grpIdProp: " + grpIdProp);
		log.info ("optLevel: " + optLevel);
		log.fine ("pool: " + pool);
		log.info ("secureCommn: " + secureCommn);
        log.fine("paasMode: " + paasMode);
		log.fine("sslContextProtocols: " + sslContextProtocols);
		log.info ("logFile: " + logFile);
		log.fine ("sigHandler: " + sigHandler);
		log.fine ("lockInfoLevel: " + lockInfoLevel);
                log.fine ("dbQuery: " + dbQuery);
                log.fine ("dbQuerySize: " + dbQuerySize);
        	log.info("enableDMSPhaseEvent: " + enableDMSPhaseEvent);
        // The DMS thread limit is only printed when phase events are off.
        if(enableDMSPhaseEvent == 0) {
            log.info("maxThreadsProcessedByDmsContextManager: " + maxThreadsProcessedByDms);
        }
		log.fine ("getLocalObjectsQuotaPct: " + getLocalObjectsQuotaPct);
        log.fine("jamEnableCpuCollection: " + collectThreadCPUUtilizationData);
        log.fine("jamEnableMemoryCollection: " + collectThreadMemoryAllocationData);
        log.fine("maxStackDepthQueried: " + maxStackDepthQueried);
        log.fine("maxStackDepthRecorded: " + maxStackDepthRecorded);

        log.fine("jamEnableGCEventListener: " + jamEnableGCEventListener);
        log.fine("jamEnableJDBCDataCollection: " + jamEnableJDBCDataCollection);
        log.fine("jamEnableJMSDataCollection: " + jamEnableJMSDataCollection);
        log.info("jamEnableMonitoring: " + jamEnableMonitoring);
	}

	/**
	 * Restores defaults for the connection, logging and main feature fields, and clears the error
	 * flag. Fields not listed here, such as the stack-depth limits, quota percentage, lock level,
	 * owner, resource type, whitelist id and instrumentation-agent settings, keep their current
	 * values.
	 */
	public static void resetArgs () {
		mgrHost = "localhost";
		mgrPort = 3800;
		agtRetry = 90;
		agtTimeout = 300;
		logLevel = 3;
		// Takes its default id from Globals, unlike setJvmID, which stores null for a missing
		// value.
		jvmID = Globals.jvmId_default;
		jvmHostName = "localhost";
		maxBackOff = 10;
		libDir = null;
		keepAliveTimeout = 1200;
		jvmIdProp = null;
		grpIdProp = "NA";
		optLevel = 2;
		pool = "NA";
		secureCommn = false;
        paasMode = false;
		sslContextProtocols = null;
		logFile = "stdout";
		sigHandler = 1;
		dbQuery = 0;

		dbQuerySize = 1024;
		error = false;
		enableDMSPhaseEvent = 0;

        collectThreadCPUUtilizationData = true;
        collectThreadMemoryAllocationData = true;

        jamEnableGCEventListener = true;
        jamEnableJDBCDataCollection = true;
        jamEnableJMSDataCollection = true;
        jamEnableMonitoring = true;
	}

	/**
	 * Null is stored as the empty string. Before any call, getOwner returns null.
	 */
	public static void setOwner(String owner) {
	    if(owner != null) {
            Args.owner = owner;
	    }else {
            Args.owner = "";
	    }
	}

	public static String getOwner() {
	    return owner;
	}

	/**
	 * Same null-to-empty rule as setOwner.
	 */
	public static void setResourceType(String resourceType) {
        if(resourceType != null) {
            Args.resourceType = resourceType;
        }else {
            Args.resourceType = "";
        }
    }

    public static String getResourceType() {
        return resourceType;
    }

	/**
	 * Null, empty or non-numeric input sets the flag to true, and only the integer 0 sets it to
	 * false.
	 */
	public static void setCollectThreadCPUUtilizationData(String value) {
        if(value == null || value.length() == 0) {
            Args.collectThreadCPUUtilizationData = true;
        }else {
            try {
                if(Integer.parseInt(value) == 0) {
                    collectThreadCPUUtilizationData = false;
                }
            } catch(NumberFormatException e) {
                Args.collectThreadCPUUtilizationData = true;
            }
        }
    }

	// Enabled unless explicitly set to "false"
    public static void setJamEnableGCEventListener(String value) {
        jamEnableGCEventListener = ! "false".equalsIgnoreCase(value);
    }

	/**
	 * Same rule as the GC listener flag: null, "true" or any other text leaves collection on, and
	 * only "false" (any case) turns it off.
	 */
	public static void setJamEnableJDBCDataCollection(String value) {
        jamEnableJDBCDataCollection = ! "false".equalsIgnoreCase(value);
    }

	/**
	 * Same "false"-only switch as JDBC collection.
	 */
	public static void setJamEnableJMSDataCollection(String value) {
        jamEnableJMSDataCollection = ! "false".equalsIgnoreCase(value);
    }

    /**
     * The opposite of the flags above: only "true" (any case) enables monitoring, and null, empty
     * or other text disables it.
     */
    public static void setJamEnableMonitoring(String value) {
		jamEnableMonitoring = "true".equalsIgnoreCase(value);
    }

    public static boolean isJamEnableMonitoring() {
		return jamEnableMonitoring;
	}

	/**
	 * Same parsing as the CPU flag: only the integer 0 disables memory allocation collection.
	 */
	public static void setCollectThreadMemoryAllocationData(String value) {
        if(value == null || value.length() == 0) {
            Args.collectThreadMemoryAllocationData = true;
        }else {
            try {
                if(Integer.parseInt(value) == 0) {
                    collectThreadMemoryAllocationData = false;
                }
            } catch(NumberFormatException e) {
                Args.collectThreadMemoryAllocationData = true;
            }
        }
    }

    /**
     * Null keeps the default of 60. An empty or non-numeric string also ends at 60 through the
     * catch, and any integer, including a negative one, is kept.
     */
    public static void setInstrumentationAgentCleanupInterval(String value) {
        instrumentationAgentCleanupInterval = INSTRUMENTATION_AGENT_CLEANUP_INTERVAL_DEFAULT;

        if (value == null) {
            return;
        }

        try {
            instrumentationAgentCleanupInterval = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            instrumentationAgentCleanupInterval = INSTRUMENTATION_AGENT_CLEANUP_INTERVAL_DEFAULT;
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" gives false, while
     * null keeps the default of false.
     */
    public static void setInstrumentationAgentExtractInfoDebug(String value) {
    	//set to default value
    	instrumentationAgentExtractInfoDebug = INSTRUMENTATION_AGENT_EXTRACT_INFO_DEBUG_DEFAULT;
    	
    	//use the given value if defined
    	if (value != null) {
    		instrumentationAgentExtractInfoDebug = Boolean.parseBoolean(value);
    	} 
    }

    /**
     * Same rule: a non-null value is parsed, so any text other than "true" turns dynamic load off.
     */
    public static void setInstrumentationAgentDynamicLoad(String value) {
    	//set to default value
    	instrumentationAgentDynamicLoad = INSTRUMENTATION_AGENT_DYNAMIC_LOAD_DEFAULT;
    	
    	//use the given value if defined
    	if (value != null) {
    		instrumentationAgentDynamicLoad = Boolean.parseBoolean(value);
    	} 
    }
    
    /**
     * The default is true, but any non-null value other than "true", such as "1", sets it to
     * false.
     */
    public static void setInstrumentationAgentWaitForJvmd(String value) {
    	//set to default value
    	instrumentationAgentWaitForJvmd = INSTRUMENTATION_AGENT_WAIT_FOR_JVMD_DEFAULT;
    	
    	//use the given value if defined
    	if (value != null) {
    		instrumentationAgentWaitForJvmd = Boolean.parseBoolean(value);
    	} 
    }

    /**
     * Stores the caller's text unchanged when it passes validation; otherwise it stores
     * "sampled,threshold" and logs a warning naming the keyword.
     */
    public static void setInstrumentationAgentTRMode(String value) {
        if(analyzeInstrumentationAgentTRMode(value)) {
            instrumentationAgentTRModeString = value;
        } else {
            instrumentationAgentTRModeString = INSTRUMENTATION_AGENT_TR_MODE_DEFAULT;
            log.warning("Illegal value " + value + "for " + JVMD_INSTRUMENTATION_AGENT_TR_MODE_KEYWORD + " in" +
                    " web.xml. Used the default value " + INSTRUMENTATION_AGENT_TR_MODE_DEFAULT);
        }
    }

    /**
     * Accepts "none" or "all" exactly (any case), or any text that contains "sampled" or
     * "threshold".
     */
    private static boolean analyzeInstrumentationAgentTRMode(String value) {
        boolean result = false;
        if(value != null && (value.equalsIgnoreCase("none")  ||
            value.equalsIgnoreCase("all")  ||
            value.toLowerCase().contains("sampled") || value.toLowerCase().contains("threshold"))) {
            result = true;
        }

        return result;
    }

    /**
     * Null keeps 5000, and empty or non-numeric text also ends at 5000. Any integer is kept
     * without a range check.
     */
    public static void setInstrumentationAgentTRThreshold(String value) {
        instrumentationAgentTRThreshold = INSTRUMENTATION_AGENT_TR_THRESHOLD_DEFAULT;

        if (value == null) {
            return;
        }

        try {
            instrumentationAgentTRThreshold = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            instrumentationAgentTRThreshold = INSTRUMENTATION_AGENT_TR_THRESHOLD_DEFAULT;
        }
    }

    /**
     * Stores the caller's text when it is "none" or "all"; otherwise it stores "none" and logs a
     * warning.
     */
    public static void setInstrumentationAgentTRAggregateMode(String value) {
        if(analyzeInstrumentationAgentTRAggregateMode(value)) {
            instrumentationAgentTRAggregateModeString = value;
        } else {
            instrumentationAgentTRAggregateModeString = INSTRUMENTATION_AGENT_TR_AGGREGATE_MODE_DEFAULT;
            log.warning("Illegal value " + value + "for " +
                    JVMD_INSTRUMENTATION_AGENT_TR_AGGREGATE_MODE_KEYWORD + " in web.xml. Used the default value " +
                    INSTRUMENTATION_AGENT_TR_AGGREGATE_MODE_DEFAULT);
        }
    }

    /**
     * Unlike the TR mode check, this one has no substring matching: only the two whole words pass,
     * in any case.
     */
    private static boolean analyzeInstrumentationAgentTRAggregateMode(String value) {
        boolean result = false;
        if(value != null && (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("all"))){
            result = true;
        }
        return result;
    }

    /**
     * Null or unparsable input keeps 60; any parsed integer is stored as is.
     */
    public static void setInstrumentationAgentActionStatisticsInterval(String value) {
        instrumentationAgentActionStatisticsInterval = INSTRUMENTATION_AGENT_ACTION_STATISTICS_INTERVAL_DEFAULT;

        if (value == null) {
            return;
        }

        try {
            instrumentationAgentActionStatisticsInterval = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            instrumentationAgentActionStatisticsInterval = INSTRUMENTATION_AGENT_ACTION_STATISTICS_INTERVAL_DEFAULT;
        }
    }

    /**
     * The default is true, and a non-null value is kept only if it parses as "true"; any other
     * text turns the header off.
     */
    public static void setInstrumentationAgentAddDmsHeader(String value) {
        //set to default value
        instrumentationAgentAddDmsHeader = INSTRUMENTATION_AGENT_ADD_DMS_HEADER_DEFAULT;

        //use the given value if defined
        if (value != null) {
            instrumentationAgentAddDmsHeader = Boolean.parseBoolean(value);
        }
    }

    /**
     * Null or unparsable input keeps 1, and any integer is accepted.
     */
    public static void setInstrumentationAgentThrottlingPeriod(String value) {
        instrumentationAgentThrottlingPeriod = INSTRUMENTATION_AGENT_THROTTLING_PERIOD_DEFAULT;

        if (value == null) {
            return;
        }

        try {
            instrumentationAgentThrottlingPeriod = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            instrumentationAgentThrottlingPeriod = INSTRUMENTATION_AGENT_THROTTLING_PERIOD_DEFAULT;
        }
    }

    /**
     * Null or unparsable input keeps 100, and any integer is accepted.
     */
    public static void setInstrumentationAgentThrottlingCount(String value) {
        instrumentationAgentThrottlingCount = INSTRUMENTATION_AGENT_THROTTLING_COUNT_DEFAULT;

        if (value == null) {
            return;
        }

        try {
            instrumentationAgentThrottlingCount = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            instrumentationAgentThrottlingCount = INSTRUMENTATION_AGENT_THROTTLING_COUNT_DEFAULT;
        }
    }

    /**
     * Same 0 or 1 parsing as setSecureCommn: only the integer 1 gives true, and null, empty or
     * non-numeric input gives false.
     */
    public static void setPaasMode(String paasMode) {
        if (paasMode == null || paasMode.length() == 0) {
            Args.paasMode = false;
        } else {
            try {
                Args.paasMode = Integer.parseInt(paasMode) == 1 ? true : false;
            } catch (NumberFormatException e) {
                Args.paasMode = false;
            }
        }
    }
}
