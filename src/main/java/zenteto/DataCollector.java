package zenteto;

import com.oracle.deepdive.javaagent.jfr.JFRHandler;
import com.oracle.deepdive.javaagent.jfr.JFRHandlerFactory;

import zenteto.dms.ThreadDestination;
import zenteto.wlsmbean.WLSMBeanDataCollection;
import zenteto.wlsmbean.WLSMBeanDataCollectionFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.api.TimesResourcesCounters;

/**
 * Will collect the system data (GC, JFR, JDBC and JMS Data and BCI Data) and will send that to manager
 * 
 */
public class DataCollector {
	/**
	 * Holds the reply for the current command. parseCmd may replace it with a handshake reply, and
	 * the JFR and diagnostics branches replace it outright, which drops anything appended before.
	 */
	private StringBuilder result = null;
	public boolean callNative = false;
	public boolean getSystemData = false;
	public static JvmdInstrumentationAgent jvmdInstrumentationAgent = null;
	private static AgentLogger log = AgentLogger.getInstance(DataCollector.class);
	/**
	 * Bit 1024 of the leading number marks a tracing request. For example, "1536|..." gives 1536 &
	 * 1024 = 1024, which is tracing, while "82|" gives 0.
	 */
	private int traceLevel = 1 << 10;
	/**
	 * Set by the timer tasks and cleared once consumed, so JDBC data goes out at most once per 5.9
	 * s tick however often commands arrive.
	 */
	private static boolean enableJDBC = false;
	private static boolean enableJMS = false;
	/**
	 * Shared by all instances. destroy sets it to null so the next constructor builds a fresh
	 * timer.
	 */
	public static Timer timer = new Timer(true);

	private static final String SYSTEM_DATA_TABLE_HEADER = "System Data";
	private static final String JAVA_SYSTEM_DATA_TABLE_HEADER = "Java System Data";
	private static final String OS_SYSTEM_DATA_TABLE_HEADER = "OS Data";
	private static final String DIAGNOSTICS_DATA_TABLE_HEADER = "JVMD Diagnostics MBean Data";
	private static final String SERVER_MBEAN_JDBC_TABLE_HEADER = "MBEAN JDBC";
	private static final String SERVER_MBEAN_JMS_TABLE_HEADER = "MBEAN JMS";

	/**
	 * TimerTask which will sets the flag for every 5.9 sec which will gets recreated after destroy method is called.
	 */
	private static class JDBCDataSendTask extends TimerTask {
		@Override
		public void run() {
			enableJDBC = true;
		}
	}
	/**
	 * TimerTask which will sets the flag for every 59.9 sec which will gets recreated after destroy method is called.
	 */
	private static class JMSDataSendTask extends TimerTask {
		@Override
		public void run() {
			enableJMS = true;
		}
	}
	/**
	 * creates the Instance of the timer which schedules the JDBCDataSendTask and JMSDataSendTask tasks if the timer is null or in case of Agent Reconnect creates again and schedules the tasks
         * which will sets jdbc and jms pool every 5.9 sec and 59.9 sec 
	 */
	public DataCollector()
	{
		if(timer == null)
		{
			timer = new Timer(true);
		}
		// With no initial delay, the first command after construction can already carry JDBC and
		// JMS data. Every constructor call adds another pair of tasks to the shared timer, and
		// these only set the same flags again.
		timer.scheduleAtFixedRate(new JDBCDataSendTask(), 0, 5900);
		timer.scheduleAtFixedRate(new JMSDataSendTask(), 0, 59900);
	}
	
	/**
	 * Parses the input command, based on the command processesCommand and appends system data, BCI Data, JFR data and JMS and JDBC data if set based on flags
	 * returns a string which includes all the system data needs to send the manager
	 */
	public String processCommand(String dataFromManager) {
		log.fine("dataFromManager: " + dataFromManager);
		// Presized to 1,224,000 chars (1224 * 1000) so a large reply is not regrown repeatedly.
		result = new StringBuilder(1224 * 1000);//Initial Capacity, Default is 16 bytes.

		//set callNative flag
		parseCmd(dataFromManager);
		//adds the System Data
		if (getSystemData)
			result = result.append(systemData());

		//let GcData parse the command for GC settings; the native part gets it without them
		dataFromManager = GcData.parseManagerCommandForGC(dataFromManager);

		// If the command needs native data then call the native
		if (callNative)
			result = result.append(nativeData(dataFromManager));

		//parsing the command for JFR requests
		if (dataFromManager.contains("showjfr")) {
			// Returns at once, discarding everything appended so far. The name runs from 9 chars
			// past "jfrstream" to " end", and a missing " end" makes substring throw.
			if (dataFromManager.contains("jfrstream")) {
				int i = dataFromManager.indexOf("jfrstream");
				if (i > -1)
					i = i + 9;
				String jfrSnapShotFileName = dataFromManager.substring(i, dataFromManager.indexOf(" end")).trim();
				return "JFR_SNAPSHOT_FILE_" + jfrSnapShotFileName;
			}

			//gets the JFRHandler which will have the methods to process the JFR recording dump request
			JFRHandler handler = JFRHandlerFactory.getJFRHandler();
			
			//gets the Available JFRNAME
			if (dataFromManager.contains("getjfrs")) {
				// Replaces the whole reply, so system and native data are not sent with the list.
				result = new StringBuilder(" JFR List : " + handler.getJFRList());
			}
			else if (dataFromManager.contains("startjfr")) {
				int i = dataFromManager.indexOf("startjfr");
				String recordingName = null;
				String time = "0";
				String maxAge = "0";
				String maxSize = "0";
				String typeOfRecording = null;
				if (i > -1) {
					// Skips "startjfr" (8 chars) plus one separator.
					i = i + 9;
					// Options are comma-separated key=value pairs ending at "recordingNameEnd". An
					// entry without "=" throws on index [1].
					String jfrCommand = dataFromManager.substring(i, dataFromManager.indexOf("recordingNameEnd")).trim();
					String configs[] = jfrCommand.split(",");
					if (configs != null) {
						// Keys are matched by substring and the first matching test wins, so the
						// order of these tests decides which field an entry fills.
						for (String config : configs) {
							if (config.contains("name")) {
								recordingName = config.split("=")[1].trim();
							}
							else if (config.contains("type")) {
								typeOfRecording = config.split("=")[1].trim();
							}
							else if (config.contains("maxAge")) {
								maxAge = config.split("=")[1].trim();
							}
							else if (config.contains("maxSize")) {
								maxSize = config.split("=")[1].trim();
							}
							else if (config.contains("time")) {
								time = config.split("=")[1].trim();
							}
						}
					}
					String jfcFileName = null;
					int fileStart = dataFromManager.indexOf("recordingNameEnd");
					if (fileStart > 0) {
						if (dataFromManager.contains("jfcFileNameEnd")) {
							// The jfc file name starts one char after "recordingNameEnd" and ends
							// at "jfcFileNameEnd". The file content runs from there to
							// "jfcFileEnd".
							jfcFileName = dataFromManager.substring(fileStart + "recordingNameEnd".length() + 1, dataFromManager.indexOf("jfcFileNameEnd"));
							int jfcFileNameEnd = dataFromManager.indexOf("jfcFileNameEnd") + "jfcFileNameEnd".length();
							try {
								String jfcFileData = dataFromManager.substring(jfcFileNameEnd, dataFromManager.indexOf("jfcFileEnd"));
								// Writes only inside the working directory. Otherwise the name is
								// dropped, so the recording starts without a jfc file.
								if (isInWorkingDirectory(jfcFileName)) {
									PrintWriter writer = new PrintWriter(jfcFileName);
									writer.append(jfcFileData);
									writer.flush();
									writer.close();
								}
								else {
									log.info("Invalid jfc file name " + jfcFileName);
									jfcFileName = null;
								}
							}
							catch (Exception e) {
							}
							;
						}
					}
					if (recordingName != null) {
						// time is in seconds and becomes milliseconds, e.g. time=60 gives 60000.
						// Non-numeric values throw here and leave result unchanged.
						try {
							//schedules the JFR recording with the given parameters
							result = new StringBuilder(handler.startJFR(recordingName, jfcFileName, Integer.valueOf(time) * 1000, Integer.valueOf(maxAge), Integer.valueOf(maxSize)));
						}
						catch (Exception e) {
							System.out.println("Invalid recording Name " + jfrCommand);
						}
						;

					}
					else {
						System.out.println("Invalid recording Name " + jfrCommand);
					}
				}
			}
			//gets the jfr recording name from the manager and stops it
			else if (dataFromManager.contains("stopjfr")) {
				int i = dataFromManager.indexOf("stopjfr");
				// Skips "stopjfr" (7 chars) plus one separator.
				if (i > -1)
					i = i + 8;
				String jfrFileName = dataFromManager.substring(i, dataFromManager.indexOf(" end")).trim();
				result = new StringBuilder(handler.stopJFR(jfrFileName, false));
			}
			//gets the jfr recording name from the manager and stops it with the remove flag set
				else if (dataFromManager.contains("removejfr")) {
				int i = dataFromManager.indexOf("removejfr");
				// Skips "removejfr" (9 chars) plus one separator.
				if (i > -1)
					i = i + 10;
				String jfrFileName = dataFromManager.substring(i, dataFromManager.indexOf(" end")).trim();
				result = new StringBuilder(handler.stopJFR(jfrFileName, true));
			}
			else {
				String jfrID = "";
				if (dataFromManager.contains("jfrID=")) {
					// The ID ends at the next space. With no space after it, indexOf returns -1
					// and substring throws.
					int temp = dataFromManager.indexOf("jfrID=") + "jfrID=".length();
					jfrID = dataFromManager.substring(temp, dataFromManager.indexOf(" ", temp)).trim();
				}
				String cmds[] = dataFromManager.split("\\|");
				int dumpJFRResult = -1;
				// The dump target is the fourth '|' field. With fewer fields the result stays -1
				// and is reported as failed.
				if (cmds.length >= 4) {
					dumpJFRResult = handler.dumpDefaultJfr(cmds[3], jfrID);
				}

				if (dumpJFRResult == 0) {
					result = new StringBuilder("JFR dump suceeded at time " + System.currentTimeMillis());
				}// -2: JFR is not available on this VM
				else if (dumpJFRResult == -2) {
					result = new StringBuilder("JFR dump failed, JFR is available on Jrockit JVM only");
				}
				else {
					result = new StringBuilder("JFR dump failed");
				}
			}
		}
		//check if diagnostics MBean needs to be send to manager
		if (dataFromManager.contains("showjvmddiagnosticsmbean")) {
			result = new StringBuilder(DiagnosticsData());
		}
		// data collection taking places here based on the command.
		if (dataFromManager.contains("showjam")) {
			// Counts a poll only for commands containing "showjam|32768".
			if (dataFromManager.contains("showjam|32768"))
				JVMDiagnosticsMetrics.addpollCount();

			// Only this exact prefix gets the context switch count and OS memory data.
			if (dataFromManager.startsWith("577|showjam|")) {
				/*
				 * System Data => Context Switch Count | OS Memory Data
				 */
				String systemData = getSystemData();
				result = result.append(systemData);
			}
		}

		//get the DMS data(Active Requests)

		if (callNative) {
			// JMS and JDBC Data Collection
			if (Args.jamEnableJDBCDataCollection && enableJDBC) {
				// Cleared before collecting, so an empty or failed collection still waits for the
				// next tick.
				enableJDBC = false;

				String serverMBeanJDBCData = getWLSMBeanJDBCData();

				if (serverMBeanJDBCData != null && serverMBeanJDBCData.length() > 0) {
					result = result.append(serverMBeanJDBCData);
				}
			}

			if (Args.jamEnableJMSDataCollection && enableJMS) {
				enableJMS = false;

				String serverMBeanJMSData = getWLSMBeanJMSData();
				if (serverMBeanJMSData != null && serverMBeanJMSData.length() > 0) {
					result = result.append(serverMBeanJMSData);
				}
			}

			if (JVMAttr.isGCEventSupported && MemoryAndGcInfo.jvmType == JVMAttr.HOTSPOT_JVM
					&& Args.jamEnableGCEventListener) {
				String GCData = null;
				if (dataFromManager.startsWith("82|")) {
					GCData = MemoryAndGcInfo.getGCEventNotificationData();
				}
				else if (traceLevel == (traceLevel & Integer.parseInt(dataFromManager.substring(0,
						dataFromManager.indexOf("|"))))) {
					GCData = MemoryAndGcInfo.getGCEventNotificationDataForTracing();
				}
				//GC event data
				if (GCData != null)
					result = result.append(GCData);
			}

			/*
			 * Note: Order is important, addBCIDMSData resets the completed requests information.
			 */
			String dmsData = null;
			// "82|" drains the completed requests. The tracing branch only reads them, so the next
			// "82|" still reports them.
			if (dataFromManager.startsWith("82|") && ExtDataProviders.isBCI) {
				dmsData = addBCIDMSData();
			}
			else if (traceLevel == (traceLevel & Integer.parseInt(dataFromManager.substring(0,
					dataFromManager.indexOf("|")))) && ExtDataProviders.isBCI) {
				dmsData = addBCIDMSTracingData();
			}
			// If BCI DMS entries are nulls, then check for DMS from ThreadDestination
			if (dmsData == null) {
				//DMS Data
				if (dataFromManager.startsWith("82|") && ExtDataProviders.isDMS) {
					Agent.getThreadDestination();
					dmsData = ThreadDestination.getDMSData();
				}
				// tracing Time no need to clear the dms data, retain the data
				else if (traceLevel == (traceLevel & Integer.parseInt(dataFromManager.substring(0,
						dataFromManager.indexOf("|")))) && ExtDataProviders.isDMS) {
					Agent.getThreadDestination();
					dmsData = ThreadDestination.getDMSDataForTracing();
				}
			}
			if (dmsData != null) {
				result = result.append(dmsData);
			}

			// addBCIData resets the aggregated counters, so each reply carries only what
			// accumulated since the previous call.
			String bciData = addBCIData();
			if (bciData != null) {
				result = result.append(bciData);
			}
		}

		return result.toString();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so a name that leads outside the working
	 * directory is rejected. The directory itself is rejected too. Any IOException counts as
	 * outside.
	 */
	private static boolean isInWorkingDirectory(String fileName) {
		try {
			File base = new File(".").getCanonicalFile();
			File target = new File(fileName).getCanonicalFile();
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Appends one row: ECID, RID, elapsed (counter 2), CPU (4) and wait (1), each column followed
	 * by JAM_EOC, with "^" for a missing value. On an exception the row may be left partly
	 * written.
	 */
	private void formatRequestInformation(StringBuilder bciData, ThreadAttributes.RequestInformation requestInformation) {
		
		try {
			
			
			Map<String, Object> requestAttributes = requestInformation.getAttributeMap();

			Object ecid = requestAttributes.get("ECID");
			String correlationId = ecid != null ? ecid.toString() : "^";

			Object rid = requestAttributes.get("RID");
			String requestId = rid != null ? rid.toString() : "^";

			bciData.append(Globals.JAM_EOR);
			bciData.append(correlationId).append(Globals.JAM_EOC);
			bciData.append(requestId).append(Globals.JAM_EOC);

			Map<Integer, Long> requestCounters = requestInformation.getCounters().getCountersMap();

			Long requestElapsedTime = requestCounters.get(2);
			String requestTime = requestElapsedTime != null ? String.valueOf(requestElapsedTime) : "^";
			Long cputime = requestCounters.get(4);
			String cpuTime = cputime != null ? String.valueOf(cputime) : "^";
			Long waitTime = requestCounters.get(1);
			String requestWaitTime = waitTime != null ? String.valueOf(waitTime) : "^";

			bciData.append(requestTime).append(Globals.JAM_EOC);
			bciData.append(cpuTime).append(Globals.JAM_EOC);
			bciData.append(requestWaitTime).append(Globals.JAM_EOC);
		}
		catch (Exception e) {
			log.finer("Exception in getting Request detail counters : " + e.getMessage());
		}
	}

	/**
	 *
	 * Resets the completed requests information of the instrumentation agent.
	 */
	private String addBCIDMSData() {
		// The table is closed with JAM_EOT even when empty or after an error, so whenever BCI is
		// on the reply always holds a well-formed "DMS Table".
		if (ExtDataProviders.isBCI()) {
			jvmdInstrumentationAgent = ExtDataProviders.getJvmdInstrumentationAgent();
			StringBuilder bciData = new StringBuilder("DMS Table");
			try {
				List<ThreadAttributes.RequestInformation> requestInformation = jvmdInstrumentationAgent.resetCompletedRequestsInformation();
				if (requestInformation != null) {
					for (ThreadAttributes.RequestInformation request : requestInformation) {
						formatRequestInformation(bciData, request);
					}
				}
			}
			catch (Exception e) {
				log.finer("Exception in getting requests:" + e.getMessage());
			}
			bciData.append(Globals.JAM_EOT);
			return bciData.toString();
		}
		return null;
	}

	/**
	 * Reads the completed requests information without resetting it.
	 */
	private String addBCIDMSTracingData() {
		if (ExtDataProviders.isBCI()) {
			jvmdInstrumentationAgent = ExtDataProviders.getJvmdInstrumentationAgent();
			StringBuilder bciData = new StringBuilder("DMS Table");
			try {
				List<ThreadAttributes.RequestInformation> requestInformation = jvmdInstrumentationAgent.getCompletedRequestsInformation();
				if (requestInformation != null) {
					for (ThreadAttributes.RequestInformation request : requestInformation) {
						formatRequestInformation(bciData, request);
					}
				}
			}
			catch (Exception e) {
				log.finer("Exception in getting requests:" + e.getMessage());
			}
			bciData.append(Globals.JAM_EOT);
			return bciData.toString();
		}
		return null;

	}

	private String addBCIData() {
		if (ExtDataProviders.isBCI() && ExtDataProviders.getJvmdInstrumentationAgent().isInstrumenting()) {
			StringBuilder bciData = new StringBuilder("BCI Table");
			// Column order here is key, counter -1, wait, hits, elapsed, CPU, start and stop. Wait
			// comes before elapsed, unlike the DMS rows.
			for (Map.Entry<String, TimesResourcesCounters> entry : (Set<Map.Entry<String, TimesResourcesCounters>>) ExtDataProviders.getJvmdInstrumentationAgent()
					.resetAggregatedData().getAggregatedDataMap().entrySet()) {
				bciData.append(Globals.JAM_EOR);
				bciData.append(entry.getKey()).append(Globals.JAM_EOC);

				Map<Integer, Long> bciCounters = entry.getValue().getCountersMap();
				bciData.append(bciCounters.get(-1)).append(Globals.JAM_EOC);

				Long elapsedTime = bciCounters.get(2);
				String requestTime = elapsedTime != null ? String.valueOf(elapsedTime) : "^";
				Long cputime = bciCounters.get(4);
				String cpuTime = cputime != null ? String.valueOf(cputime) : "^";
				Long waitTime = bciCounters.get(1);
				String requestWaitTime = waitTime != null ? String.valueOf(waitTime) : "^";
				Long hitsCount = bciCounters.get(3);
				String hitsCountData = hitsCount != null ? String.valueOf(hitsCount) : "^";

				Long startElapsedTime = bciCounters.get(5);
				String startElapsed = startElapsedTime != null ? String.valueOf(startElapsedTime) : "^";

				Long stopElapsedTime = bciCounters.get(6);
				String stopElapsed = stopElapsedTime != null ? String.valueOf(stopElapsedTime) : "^";

				bciData.append(requestWaitTime).append(Globals.JAM_EOC);
				bciData.append(hitsCountData).append(Globals.JAM_EOC);
				bciData.append(requestTime).append(Globals.JAM_EOC);
				bciData.append(cpuTime).append(Globals.JAM_EOC);
				bciData.append(startElapsed).append(Globals.JAM_EOC);
				bciData.append(stopElapsed).append(Globals.JAM_EOC);
			}
			bciData.append(Globals.JAM_EOT);
			return bciData.toString();
		}
		return null;
	}

	/**
	 * get JMS Data, Server Name, List of MBean Names,MBean atrributes values as(SData, objectName1,MbeanAtr1,MbeanAtr2....,JEOR,objectName2,MbeanAtr1,MbeanAtr2....,JEOR)
	 * ............
	 *
	 * @return JMSData as String
	 */

	private String getWLSMBeanJMSData() {
		// Returns null when the server has no MBean collection, when there is no data, or on any
		// exception.
		String wlsMBeanJMSServerData = null;
		String serverName = AgentAttr.appServerName;
		try {
			/*
			 * WLS Specific code to get the JMS Server Data.
			 */

			WLSMBeanDataCollection serverMBEanCollectionInstance = WLSMBeanDataCollectionFactory
					.getMDACollectionInstance(serverName);
			if (serverMBEanCollectionInstance != null) {
				StringBuilder mBeanJMSData = createTableFromMBeanData(SERVER_MBEAN_JMS_TABLE_HEADER,
						serverMBEanCollectionInstance.getMapJMSMbeanAttrs().get("JMSDestinationRuntime"),
						serverMBEanCollectionInstance.getJMSData());
				wlsMBeanJMSServerData = mBeanJMSData == null ? null : mBeanJMSData.toString();
			}
			else
				log.finer("Server is not weblogic so not collecting mda data");
		}
		catch (Exception e) {
			log.warning("Exception in jms ", e);
		}
		return wlsMBeanJMSServerData;
	}

	private String getWLSMBeanJDBCData() {
		String wlsMBeanJDBCServerData = null;
		String serverName = AgentAttr.appServerName;
		try {

			/*
			 * WLS Specific code to get the JDBC Server Data.
			 */
			WLSMBeanDataCollection serverMBEanCollectionInstance = WLSMBeanDataCollectionFactory
					.getMDACollectionInstance(serverName);
			if (serverMBEanCollectionInstance != null) {

				StringBuilder mBeanJDBCData = createTableFromMBeanData(SERVER_MBEAN_JDBC_TABLE_HEADER,
						serverMBEanCollectionInstance.getMapJDBCMbeanAttrs()
								.get("JDBCDataSourceRuntime"),
						serverMBEanCollectionInstance.getJDBCData());
				wlsMBeanJDBCServerData = mBeanJDBCData == null ? null : mBeanJDBCData.toString();
			}
			else
				log.finer("Server is not weblogic so not collecting mda data");
		}
		catch (Exception e) {
			log.warning("Exception in jms ", e);
		}

		return wlsMBeanJDBCServerData;
	}

	/**
	 * Layout: JAM_EOT, header, then for each MBean JAM_EOR and its name followed by JAM_EOC and a
	 * value per attribute, then a closing JAM_EOT. Columns follow the order of mBeanAttrs, and
	 * a missing or empty value is sent as "-1".
	 */
	private StringBuilder createTableFromMBeanData(String tableHeader, String[] mBeanAttrs,
			Map<String, Map<String, String>> mBeanData) {

		if (mBeanData == null)
			return null;

		Set<String> mBeanNames = mBeanData.keySet();
		StringBuilder dataStr = new StringBuilder();
		dataStr.append(Globals.JAM_EOT).append(tableHeader);
		for (String mBeanName : mBeanNames) {
			dataStr.append(Globals.JAM_EOR).append(mBeanName);
			Map<String, String> attributeValue = mBeanData.get(mBeanName);
			for (String attr : mBeanAttrs) {
				dataStr.append(Globals.JAM_EOC);
				String value = attributeValue.get(attr);
				if (value == null || value.length() == 0)
					value = "-1"; // Note: Sending -1 as a value, if the MBean attribute value is not
				// present or empty
				dataStr.append(value);
			}
		}
		dataStr.append(Globals.JAM_EOT);
		return dataStr;
	}

	/**
	 * Gather System data
	 *
	 * returns a string consisting of the process context switch count and the OS memory data
	 */
	private String getSystemData() {
		String memoryData = OSData.getOSData();

		String processContextSwitchCount = Agent.getProcessContextSwitchCount();

		// Added JAM_EOC separator between two System data samples.
		String ret = "";
		ret += Globals.JAM_EOC;
		ret = ret + processContextSwitchCount + Globals.JAM_EOC;
		
		ret = ret + memoryData + Globals.JAM_EOT;

		if (log.isLoggable(Level.FINE)) {
			log.info("processContextSwitchCount:" + processContextSwitchCount + ", memoryData:" + memoryData);
		}

		return ret;
	}

	private String nativeData(String dataFromManager) {
		String retr = null;
		try {
			// Only one native request runs at a time across all collectors. After shutdown no
			// native call is made.
			synchronized (Globals.agent_native_active) {
				if (Globals.shutdown)
					return retr;
				retr = Agent.dataFromNative(dataFromManager);
				if (retr == null)
					retr = "Unable to complete request, Try again";
			}
		}
		catch (Exception e) {
			log.info("processCommand: Exception. " + e.getMessage());
			retr = "Unable to complete request, Try again";
		}
		return retr;
	}

	private String DiagnosticsData() {
		// get data from MBean and send it back as a String
		Iterator<Map.Entry<String, Object>> it = ((HashMap<String, Object>) JVMDAgentMBeanServer.jvmdBean
				.doAction("getBeanAttributeMap")).entrySet().iterator();
		String retr = DIAGNOSTICS_DATA_TABLE_HEADER + Globals.JAM_EOR;

		while (it.hasNext()) {
			Map.Entry<String, Object> pairs = it.next();
			retr = retr + pairs.getKey() + "=" + pairs.getValue() + Globals.JAM_EOR;
			// The map returned by doAction is left empty after each call.
			it.remove(); // avoids a ConcurrentModificationException
		}
		retr = retr + Globals.JAM_EOT;

		if (log.isLoggable(Level.FINEST)) {
			log.finer("Diagnostic Data : " + retr);
		}
		return retr;
	}

	private String systemData() {
		try {
			// Expects four parts separated by JAM_EOT and peels them off from the end. For
			// "A<EOT>B<EOT>C<EOT>D", the classpath is D, OSR is C, context switches are B and
			// cpuData is A. With fewer separators substring throws, and "" is returned.
			String cpuData = Agent.getCpuData();// Sample :- Sys|contextSwitches|OSR|agentClasspath .
			int lastIndex = cpuData.lastIndexOf(Globals.JAM_EOT);
			String agentClasspath = cpuData.substring(lastIndex + 1);
			cpuData = cpuData.substring(0, lastIndex);

			lastIndex = cpuData.lastIndexOf(Globals.JAM_EOT);
			String OSR = cpuData.substring(lastIndex + 1);
			cpuData = cpuData.substring(0, lastIndex);

			lastIndex = cpuData.lastIndexOf(Globals.JAM_EOT);
			String contextSwitches = cpuData.substring(lastIndex + 1);
			cpuData = cpuData.substring(0, lastIndex);

			String gcSysData = GcData.getSysData();

			String finalStr = SYSTEM_DATA_TABLE_HEADER + Globals.JAM_EOR + cpuData + Globals.JAM_EOC + gcSysData
					+ Globals.JAM_EOC + agentClasspath + Globals.JAM_EOT;
			String javaSysData = GcData.getData();
			finalStr += JAVA_SYSTEM_DATA_TABLE_HEADER + Globals.JAM_EOR + javaSysData + Globals.JAM_EOT;

			String memoryData = OSData.getOSData();
			if (log.isLoggable(Level.FINE)) {
				log.fine("OS Memory Data :" + memoryData + ", processContextSwitchCount:" + contextSwitches + ", OSR:"
						+ OSR);
			}
			finalStr += OS_SYSTEM_DATA_TABLE_HEADER + Globals.JAM_EOR + contextSwitches + Globals.JAM_EOC + OSR
					+ Globals.JAM_EOC + memoryData + Globals.JAM_EOT;
			finalStr += MemoryAndGcInfo.getMonitoringData();

			return finalStr;
		}
		catch (Exception e) {
			log.finer("Failed to get System Data : " + e);
		}
		return "";
	}

	private void parseCmd(String dataFromManager) {
		callNative = false;
		getSystemData = false;

		// Handshake replies replace result and leave callNative false, so nothing native or
		// system-related is added.
		if (dataFromManager.startsWith("DATA-ACK")) {
			result = new StringBuilder("AGENT-READY-FOR-CMD");
		} else if (dataFromManager.startsWith("PING")) {
			result = new StringBuilder("PING-A");
			log.info("Received PING from Manager ");
		} else if (dataFromManager.startsWith("HELLO-ACCEPTED")) {
			result = new StringBuilder("HANDSHAKE-COMPLETE");
			log.info("Hello Accepted by Manager");
		} else if (dataFromManager.contains("Manager Shutting down")
				|| dataFromManager.contains("Target Creation Failed. Agent Must reconnect")) {
			log.info("Manager shutdown, reconnect requested from Manager, " + dataFromManager);
		} else if (dataFromManager.contains("AGENT-RECONNECT-CMD")) {
			Globals.isAgentReconnect = true;
			log.info("Reconnect requested from Manager, " + dataFromManager);
		}
		else {
		
			/* sets the agent log level requested by the JAM Manager */
			if (dataFromManager.contains("NoProcessing|jamloglevel")) {
				int index = dataFromManager.indexOf("jamloglevel");
				// Reads exactly one digit, 12 chars past the marker (11 for "jamloglevel" plus one
				// separator). For example, "jamloglevel|3" sets level 3.
				int logLevel = Integer.parseInt(dataFromManager
						.subSequence(index + 12, index + 13)
						.toString());
				log.info("Setting logLevel to: " + logLevel);
				AgentLogger.setRootLogLevel(logLevel);
			} 
			/* Based on manager capability, agent start and stops the BCI */
			if (dataFromManager.contains("enablebci|") && ExtDataProviders.isBCILoaded()) {
				int index = dataFromManager.indexOf("enablebci|");
				// The flag is the single char after "enablebci|" (10 chars). "Y" starts
				// instrumentation and any other char stops it.
				String enableBci = dataFromManager.subSequence(index + 10,
						index + 11).toString();
				if ("Y".equals(enableBci)) {
					ExtDataProviders.getJvmdInstrumentationAgent().startInstrumentation();
					ExtDataProviders.setIsBCI(true);
					log.info("Starting Instrumentation");
					// optLevel = 0 Normal, 1 Light, 2 Minimum, 3 dms using BCI
					Agent.setOptLevel(3); // Instr mode dms
					result = new StringBuilder("Starting Instrumentation" + Globals.JAM_EOC);
				} else {
					ExtDataProviders.getJvmdInstrumentationAgent().forceStopInstrumentation();
					ExtDataProviders.setIsBCI(false);
					log.info("Stopping Instrumentation");
					Agent.setOptLevel(Args.optLevel);
					result = new StringBuilder("Stopping Instrumentation" + Globals.JAM_EOC);
				}
			}
			String cmd = dataFromManager.toLowerCase();

			// "showjfr" and "showjvmddiagnosticsmbean" must be tested before the generic "show",
			// which both contain.
			if (cmd.contains("showjfr")) {
				// JFR is handled by the JAM Agent itself
				callNative = false;
			} else if (cmd.contains("showjvmddiagnosticsmbean")) {
				callNative = false;
			} else if (cmd.contains("show") || cmd.contains("xtier") || cmd.contains("noprocessing")) {
				callNative = true;
				// At opt level 2 system data is never requested.
				if (Args.optLevel != 2) {
					checkGetSystemData(cmd);
				}
				if (cmd.contains("showmem")) {
					// Memory data lands ahead of the system data that processCommand appends
					// afterwards.
					result = result.append(MemoryAndGcInfo.getData());
				}
			} else {
				// An invalid command was passed back from manager
				log.info("Invalid command from manager:" + dataFromManager + ". Reconnect to Manager");
			}
		}

	}

	/**
	 * Cancels every scheduled flag task. The JDBC and JMS flags keep their last value.
	 */
	public static void destroy() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	private void checkGetSystemData(String cmd) {
		int index = cmd.indexOf(Globals.sep);
		// The leading number is a bit mask. Any overlap with Globals.getSystemData requests system
		// data. Without a '|' indexOf returns -1 and substring throws.
		int requestNumber = Integer.parseInt(cmd.substring(0, index));
		if ((requestNumber & Globals.getSystemData) > 0) {
			getSystemData = true;
		} else {
			getSystemData = false;
		}
	}

}
