/*
 * Detects which external sources of per-thread request context are present (a
 * bytecode-instrumentation agent, an ADP step tracker, and BTM or DMS providers held in a shared
 * registry) and, on each poll, turns a batch of active threads into one delimited text block.
 * getData first computes CPU and memory columns for the batch, then hands off to one builder in a
 * fixed priority order: BCI, BTM, ADP, DMS, and finally plain utilization rows. Each builder
 * writes, per thread, a name column, then context columns, then the utilization columns, where the
 * last column ends the row. Static flags shared by every method steer that choice:
 * checkDataProviders sets the loaded, ADP, BTM and DMS flags, while the BCI mode flag changes only
 * through setIsBCI. When a builder throws inside getData, the whole batch is replaced by rows of
 * "^" placeholders.
 */
package zenteto;

import com.renvolin.javaagent.ThreadInstanceStep;

import zenteto.dms.ThreadDestination;
import zenteto.dms.ThreadInfo;
import zenteto.dms.ThreadInfoForDMS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.apm.DataProvider;
import oracle.apm.DataProviderRegistry;
import oracle.jvmd.agent.api.JvmdInstrumentationAgent;
import oracle.jvmd.agent.api.ThreadAttributes;
import oracle.jvmd.agent.jamagent.api.JvmdInstrumentationAgentJamagentApi;

public class ExtDataProviders {

    /**
     * Set by isBCIAvailable when the instrumentation agent reports it is loaded; this is separate
     * from isBCI, which is the mode flag getData checks and changes only through setIsBCI.
     */
    static Boolean isBCILoaded = false;
    static Boolean isBCI = false;
    /**
     * The ADP, DMS and BTM flags pick the getData branch; checkRegproviders only ever sets the BTM
     * and DMS flags to true, while turnOffDms, getBTMData and setIsBCI are what clear them.
     */
    static Boolean isADP = false;
    static Boolean isDMS = false;
    static Boolean isBTM = false;
    /**
     * Created by reflection in isBCIAvailable and read by the BCI builders; stays null when the
     * agent classes cannot be loaded.
     */
    static JvmdInstrumentationAgent jvmdInstrumentationAgent = null;
    private static AgentLogger log = AgentLogger.getInstance(ExtDataProviders.class);

    /**
     * Holds the last batch passed to getData, published through getThreadArray.
     */
    private static Object[] threadArray;

    /**
     * When false, each builder logs its call at info level even if FINE logging is off.
     */
    private static boolean bPollOrTrace;

    /**
     * Check if JVMD BCI, DMS and ADP is loaded.
     *
     */
    public static void checkDataProviders() {
        // Creating the agent comes first; ADP and registry detection follow, and each step
        // swallows its own linkage errors, so a missing library only leaves its flag unset.
        isBCIAvailable();
        setIsADP();
        checkRegproviders();
    }

    /**
     * Drops the agent reference, releases the logger and empties the whole provider registry, so a
     * later checkRegproviders finds no providers; the ADP, BTM and DMS flags are left as they
     * were.
     */
    public static void destroyExtDataProviders() {
        jvmdInstrumentationAgent = null;
        if (log != null)
            log.releaseLogger();
        isBCILoaded = false;
        jvmdInstrumentationAgent = null;
        DataProviderRegistry.get().clear();

    }

    /**
     * Looks up the "BTM" and "DMS" keys in the provider registry and sets the matching flag when
     * an entry exists; it never resets a flag to false.
     */
    private static void checkRegproviders() {

        try {
            Map data_providers = DataProviderRegistry.get();
            // With no registry or an empty one, the flags keep their earlier values.
            if (data_providers == null || data_providers.isEmpty()) {
                log.fine("No DataProviders registered");
                return;
            }

            if (data_providers.get("BTM") != null) {
                log.info("BTM DataProvider registered");
                isBTM = true;
            } else {
                log.info("BTM DataProvider not registered");

            }
            if (data_providers.get("DMS") != null) {
                log.info("DMS DataProvider registered");
                isDMS = true;
            } else {
                log.info("DMS DataProvider not registered");
            }
        } catch (java.lang.NoClassDefFoundError | UnsupportedClassVersionError | Exception e) {
            log.info("DataProviderRegistry not present");

        }
    }

    private static void setThreadArray(Object[] threadArray1) {
        threadArray = threadArray1;
    }

    public static Object[] getThreadArray() {
        return threadArray;
    }

    public static boolean isPollOrTrace() {
        return bPollOrTrace;
    }

    public static void setPollOrTrace(boolean b) {
        if (log.isLoggable(Level.FINER))
            log.finer("Setting bPollOrTrace to " + b + " (always true with old manager)");
        bPollOrTrace = b;
    }

    /**
     * Any linkage error from absent ADP classes leaves isADP false instead of reaching the caller.
     */
    private static void setIsADP() {
        try {
            isADP = ThreadInstanceStep.isAvailable();
            log.info("ADP agent found");
        } catch (java.lang.NoClassDefFoundError | UnsupportedClassVersionError | Exception e) {
            isADP = false;
        }
    }

    /**
     * Loads the agent implementation by class name, so the absence of the library becomes a caught
     * error rather than a class-loading failure of this class. Only when the agent reports it is
     * loaded is the API implementation created and handed to it; the result also goes into
     * isBCILoaded.
     */
    private static boolean isBCIAvailable() {
        try {
            jvmdInstrumentationAgent =
                (JvmdInstrumentationAgent)Class.forName("oracle.jvmd.agent.api.impl.JvmdInstrumentationAgentImpl").newInstance();

            if (jvmdInstrumentationAgent.isLoaded()) {

                isBCILoaded = true;
                // The zenteto API is installed only when the BCI agent reports it is loaded.
                JvmdInstrumentationAgentJamagentApi jamaApi =
                    (JvmdInstrumentationAgentJamagentApi)Class.forName("zenteto.JvmdInstrumentationAgentZentetoApiImpl").newInstance();
                jvmdInstrumentationAgent.setZentetoApi(jamaApi);
            }


        } catch (java.lang.NoClassDefFoundError | UnsupportedClassVersionError | Exception e) {
            // Any failure during creation or API setup counts as not loaded, even if the agent
            // object was already assigned.
            isBCILoaded = false;
        }

        if (isBCILoaded) {
            log.fine("JVMD BCI agent found");
        } else {
            log.info("JVMD BCI agent not found");
        }
        return isBCILoaded;

    }

    public static void turnOffDms() {
        isDMS = false;
    }

    /**
     * Lets getData log its first failure as a warning with a stack trace and all later ones only
     * at FINEST, so a failure that repeats every poll does not flood the log.
     */
    private static boolean exceptionWarned = false;

    // An empty value is written as "^"
    private static void appendField(StringBuffer output, String value, Character separator) {
        if (value != null && !value.equals("")) {
            output.append(value).append(separator);
        } else {
            output.append("^").append(separator);
        }
    }

    private static void appendColumn(StringBuffer output, String value) {
        appendField(output, value, Globals.JAM_EOC);
    }

    /**
     * Writes ten placeholder columns, the same count appendE2EData writes when HasE2E is present
     * and the ten columns each builder writes after the name, so every row keeps the same layout
     * up to the utilization part.
     */
    private static void emptyE2e(StringBuffer output) {
        // add E2E data
        for (int i = 0; i < 10; i++) {
            appendColumn(output, "^");
        }
    }

    /**
     * Two placeholder fields, the second closing the row with JAM_EOR.
     */
    private static void emptyCpuMem(StringBuffer output) {
        output.append("^").append(Globals.JAM_EOC);
        output.append("^").append(Globals.JAM_EOR);
    }

    /**
     * Each thread gets 13 placeholder fields: a name, ten context columns and two utilization
     * fields, the last ending the row. With nActiveThreads = 2 the result is two rows, 26 fields
     * in all; with 0 it is an empty string.
     */
    private static String emptyData(int nActiveThreads) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < nActiveThreads; i++) {
            appendColumn(output, "^");
            emptyE2e(output);
            emptyCpuMem(output);
        }
        return output.toString();
    }

    /**
     * Returns null for an empty batch before anything else is touched. The utilization lines are
     * computed once and indexed in the same order as threads, so cpuMemLines[i] belongs to
     * threads[i] in every branch. Any exception from that computation or from the chosen builder
     * makes the whole batch placeholders. The first nActiveThreads entries of threads must be
     * Thread objects.
     */
    public static String getData(Object[] threads, long[] thisRoundTime, String[] lastRoundTime, int nActiveThreads) {
        String data = null;

        if (nActiveThreads == 0) {
            return null;
        }

        setThreadArray(threads);

        try {
            String[][] cpuMemLines =
                ThreadResourceUtilization.getThreadResourceUtilization(threads, thisRoundTime, lastRoundTime);

            // The order sets the priority when several sources are flagged. setIsBCI(true) clears
            // ADP and BTM, but DMS may stay set alongside BCI.
            if (isBCI) {
                data = getBCIData(threads, nActiveThreads, cpuMemLines);
            } else if (isBTM) {
                data = getBTMData(threads, nActiveThreads, cpuMemLines);
            } else if (isADP) {
                data = getADPData(threads, nActiveThreads, cpuMemLines);
            } else if (isDMS) {
                data = getDMSData(threads, nActiveThreads, cpuMemLines);
            } else {
                data = getThreadsResourceUtilizationData(threads, nActiveThreads, cpuMemLines);
            }
        } catch (Exception e) {
            // Only the first failure is reported at warning level; after that the flag stays set,
            // and traces appear only when FINEST is enabled.
            if (!exceptionWarned) {
                log.warning("Exception in getData()");
                e.printStackTrace();
                exceptionWarned = true;
            } else {
                if (log.isLoggable(Level.FINEST)) {
                    log.finer("Exception in getData()");
                    e.printStackTrace();
                }
            }
            // The partial output of the failed builder is discarded.
            return emptyData(nActiveThreads);
        }
        return data;
    }

    /**
     * A thread with no context data still gets a full row: its name, ten placeholders, then its
     * utilization columns. A null cpuMemLine adds nothing after the placeholders.
     */
    private static void defaultForThread(StringBuffer allThreadsData, String threadName, String[] cpuMemLine) {
        appendColumn(allThreadsData, threadName);
        // add E2E data
        emptyE2e(allThreadsData);
        // add CPU and mem data
        appendThreadUtilizationData(allThreadsData, cpuMemLine);
    }

    /**
     * Fallback used when no context source is flagged; every row has placeholder context columns.
     */
    private static String getThreadsResourceUtilizationData(Object[] threads, int nActiveThreads,
                                                            String[][] cpuMemLines) {
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < nActiveThreads; i++) {
            defaultForThread(output, ((Thread)threads[i]).getName(), cpuMemLines[i]);
        }

        return output.toString();
    }

    /**
     * Returns up to 1000 thread ids the agent reports, in the agent's order. It returns null when
     * BCI mode is off, when the agent returns no threads, or when the call fails before any id is
     * collected. Ids gathered before a failure are still returned.
     */
    public static long[] getBciActiveThreadIDs() {
        List<Long> liveThr = new ArrayList<>();
        try {
            if (!isBCI) {
                return null;
            }
            List<Thread> bciThreads = jvmdInstrumentationAgent.getAllBciThreadIds();
            int i = 0;
            for (Thread th : bciThreads) {
                // Caps the result at 1000 ids; extra threads are ignored.
                if (i >= 1000) {
                    break;
                }
                if (log.isLoggable(Level.FINE))
                    log.info("BCI thread id " + th.getId() + " State " + th.getState() + " Name " + th.getName());
                liveThr.add(th.getId());
                ++i;
            }
        } catch (Exception e) {
            log.info("getBciActiveThreadIDs:: Exception in getting data from BCI: " + e.getMessage());
            if (log.isLoggable(Level.FINER))
                e.printStackTrace();
        }

        // Copies the boxed list into a primitive array; an empty list gives null, not a
        // zero-length array.
        if (liveThr.size() > 0) {
            long[] thrIds = new long[liveThr.size()];
            int i = 0;
            for (Long l : liveThr) {
                thrIds[i] = l.longValue();
                i++;
            }
            return thrIds;
        }
        return null;
    }


    /**
     * Takes the threads from the key set of the agent's OS id map and passes null utilization
     * lines, so its rows carry no utilization columns and no row terminator.
     */
    private static String getBCIData() {
        List<Thread> threads = new ArrayList<Thread>();
        threads.addAll(jvmdInstrumentationAgent.getThreadOsIds().keySet());
        return getBCIThreadData(threads, null);
    }

    /**
     * Copies only the first nActiveThreads entries, in order, so each position in the list matches
     * the same position in cpuMemLines.
     */
    private static String getBCIData(Object[] threads, int nActiveThreads, String[][] cpuMemLines) {

        List<Thread> threadList = new ArrayList<>();
        for (int i = 0; i < nActiveThreads; i++) {
            threadList.add(i, (Thread)threads[i]);
        }

        return getBCIThreadData(threadList, cpuMemLines);
    }

    /**
     * Asks the agent for attributes of all threads in one call, then for each thread searches the
     * returned list by object identity. A thread whose current request has an attribute map gets
     * the full attribute row; any other thread gets the default row. index moves in step with the
     * loop so each row takes its own utilization line. A failure anywhere returns placeholders for
     * every thread and drops the rows already built.
     */
    private static String getBCIThreadData(List<Thread> threads, String[][] cpuMemLines) {
        StringBuffer output = new StringBuffer();
        List<ThreadAttributes> thrAttrs = null;
        if (log.isLoggable(Level.FINE) || !bPollOrTrace) {
            log.info("getBCIThreadData() is called for " + threads.size() + " active threads");
        }
        try {
            thrAttrs = jvmdInstrumentationAgent.getThreadInformation(threads);
            printDebugLogMessage(thrAttrs);

            int index = 0;
            for (Thread thread : threads) {
                String n = thread.getName();
                // Marks the thread as polled in the DMS records even in BCI mode, because setIsBCI
                // can leave DMS enabled.
                setDMSPolledFlag(thread);
                ThreadAttributes bciThreadAttributes = null;

                for (ThreadAttributes thrAttr : thrAttrs) {
                    // Compared by identity, so the agent must return the same Thread objects it
                    // was given.
                    if (thrAttr.getThread() == thread) {
                        bciThreadAttributes = thrAttr;
                        break;
                    }
                }
                Map<String, Object> attributeMap = null;
                if (bciThreadAttributes != null) {
                    ThreadAttributes.RequestInformation ri = bciThreadAttributes.getCurrentRequestInformation();
                    if (ri != null) {
                        attributeMap = ri.getAttributeMap();
                    }
                }
                if (attributeMap != null) {
                    // A null cpuMemLines, as passed by the no-argument getBCIData, gives a null
                    // line for every thread.
                    appendThreadAttributes(attributeMap, output, n, cpuMemLines != null ? cpuMemLines[index] : null);
                } else {
                    defaultForThread(output, n, cpuMemLines != null ? cpuMemLines[index] : null);
                }
                index++;
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.FINER))
                e.printStackTrace();
            log.info("Failed to get BCI data : " + e.getMessage());
            return emptyData(threads.size());
        }

        return output.toString();

    }

    /**
     * Does work only when FINE is loggable. It writes one line per returned entry, starting with
     * its list index, then the thread name, its OS id from the agent map, and either the request
     * attributes as key=value pairs or "null".
     */
    private static void printDebugLogMessage(List<ThreadAttributes> thrAttrs) {
        if (log.isLoggable(Level.FINE)) {
            log.info("JVMD BCI agents returns " + thrAttrs.size() + " threads:");
            for (int i = 0; i < thrAttrs.size(); i++) {
                StringBuffer sb = new StringBuffer();
                ThreadAttributes thrAttr = thrAttrs.get(i);
                sb.append("name=" + thrAttr.getThread().getName() +
                    "OS id=" + jvmdInstrumentationAgent.getThreadOsIds().get(thrAttr.getThread()) + ", ");
                sb.append("Current request information:");
                ThreadAttributes.RequestInformation ri = thrAttr.getCurrentRequestInformation();
                if (ri != null) {
                    Map<String, Object> m = ri.getAttributeMap();
                    for (String key : m.keySet()) {
                        sb.append(key + "=" + m.get(key) + ", ");
                    }
                } else {
                    sb.append("null");
                }
                log.info(i + ": " + sb);
            }
        }
    }

    /**
     * Only when DMS is on and a thread destination exists, it looks up the thread's DMS record by
     * its id written as decimal text (id 42 gives the key "42") and marks it polled; a missing map
     * or record is skipped.
     */
    private static void setDMSPolledFlag(Thread thread) {
        ConcurrentHashMap<String, ThreadInfoForDMS> threadIDtoInfo = null;
        if (isDMS) {
            if (Agent.getThreadDestination() != null) {
                threadIDtoInfo = ThreadDestination.getThreadIDtoDMSInfo();
            }
            if (threadIDtoInfo != null) {
                ThreadInfoForDMS info = threadIDtoInfo.get(thread.getId() + "");
                if (info != null) {
                    info.setPolled(true);
                }
            }
        }

    }

    /**
     * Column order is name, ADF, DB, RMI, E2E, utilization. The ADF, DB and RMI sections write
     * nothing when their marker keys are absent, so the number of fields per row varies.
     * appendE2EData may overwrite slots of cpuMemline, so it must run before
     * appendThreadUtilizationData writes that line.
     */
    private static void appendThreadAttributes(Map<String, Object> attributes, StringBuffer allThreadsData,
                                               String threadName, String[] cpuMemline) {
        // add thread name
        appendColumn(allThreadsData, threadName);
        // add adf data
        appendAdfData(attributes, allThreadsData);
        // add DB and RMI data
        appendDbData(attributes, allThreadsData);
        appendRmiData(attributes, allThreadsData);
        // add E2E data
        appendE2EData(attributes, allThreadsData, cpuMemline);
        // Add CPU and Memory data
        appendThreadUtilizationData(allThreadsData, cpuMemline);
    }

    /**
     * Writes at most one column, only when HasADF is present. A Groovy script line together with
     * its index takes precedence; otherwise an EL expression is used with a fixed index of "0".
     * The column is enclosed in JAM_ADFSEP markers and contains its own JAM_EOC separators inside
     * them.
     */
    private static void appendAdfData(Map<String, Object> attributes, StringBuffer allThreadsData) {
        // If HasADF is null we don't need to add any ADF data
        if (null != attributes.get("HasADF")) {
            // ADF GroovyData
            if (null != attributes.get("GroovyScriptLine") && null != attributes.get("GroovyScriptLineIndex")) {
                // Layout: ADF marker, "Groovy_Script->" and the line, a separator, the label
                // again, a separator, the index, a separator, and the closing marker.
                String gvData =
                    Globals.JAM_ADFSEP + "Groovy_Script->" + ((String)attributes.get("GroovyScriptLine")) + Globals.JAM_EOC +
                    "Groovy_Script" + Globals.JAM_EOC + ((String)attributes.get("GroovyScriptLineIndex")) +
                    Globals.JAM_EOC + Globals.JAM_ADFSEP;
                appendColumn(allThreadsData, gvData);
            }
            // ADF ELData
            else if (null != attributes.get("ELExpression")) {
                String elData =
                    Globals.JAM_ADFSEP + "EL_Exp->" + ((String)attributes.get("ELExpression")) + Globals.JAM_EOC + "EL_Exp" +
                    Globals.JAM_EOC + "0" + Globals.JAM_EOC + Globals.JAM_ADFSEP;
                appendColumn(allThreadsData, elData);
            }

        }
    }


    /**
     * Written only when HasDB is present: an opening JAM_RMIDBSEP, the "DB Wait" label, the fixed
     * value 10 closed by JAM_EODBP, then ten columns, one of them a fixed placeholder between the
     * last-update time and the SQL text.
     */
    private static void appendDbData(Map<String, Object> attributes, StringBuffer allThreadsData) {
        if (null != attributes.get("HasDB")) {
            allThreadsData.append("" + Globals.JAM_RMIDBSEP);
            allThreadsData.append("DB Wait").append(Globals.JAM_EOD);
            allThreadsData.append(10).append(Globals.JAM_EODBP);
            appendColumn(allThreadsData, (String)attributes.get("DBUrl"));
            appendColumn(allThreadsData, (String)attributes.get("DBUser"));
            appendColumn(allThreadsData, (String)attributes.get("DBClientPort"));
            appendColumn(allThreadsData, (String)attributes.get("DBRemotePort"));
            appendColumn(allThreadsData, (String)attributes.get("DBRemoteHost"));
            appendColumn(allThreadsData, (String)attributes.get("DBSqlLastUpdate"));
            appendColumn(allThreadsData, "^");
            appendColumn(allThreadsData, (String)attributes.get("SqlQuery"));
            appendColumn(allThreadsData, (String)attributes.get("DBType"));
            // The closing JAM_RMIDBSEP is joined to the elapsed-time value before appendColumn
            // sees it, so this column is never empty and never becomes "^"; a missing value yields
            // the text null.
            appendColumn(allThreadsData, (String)attributes.get("DBSqlElapsedTime") + Globals.JAM_RMIDBSEP);
        }
    }

    /**
     * Uses RMIPort as the marker key and converts it with toString, so the port need not be a
     * String. As in appendDbData, the closing marker is joined to the last value.
     */
    private static void appendRmiData(Map<String, Object> attributes, StringBuffer allThreadsData) {
        if (null != attributes.get("RMIPort")) {
            allThreadsData.append("" + Globals.JAM_RMIDBSEP);
            allThreadsData.append("RMI Wait").append(Globals.JAM_EOD).append(Globals.JAMRMI);
            appendColumn(allThreadsData, (String)attributes.get("RMICallId"));
            appendColumn(allThreadsData, attributes.get("RMIPort").toString());
            appendColumn(allThreadsData, (String)attributes.get("RMIIp"));
            appendColumn(allThreadsData, (String)attributes.get("JndiName") + Globals.JAM_RMIDBSEP);
        }
    }

    /**
     * With HasE2E, writes ten columns in a fixed order, each missing one as "^"; without it,
     * writes ten placeholders, so this section always has ten columns. It also copies optional
     * attributes into fixed slots of the utilization line.
     */
    private static void appendE2EData(Map<String, Object> attributes, StringBuffer allThreadsData, String[] cpuMemline) {
        if (null != attributes.get("HasE2E")) {
            appendColumn(allThreadsData, (String)attributes.get("ECID"));
            appendColumn(allThreadsData, (String)attributes.get("ParentRID"));
            appendColumn(allThreadsData, (String)attributes.get("RID"));
            appendColumn(allThreadsData, (String)attributes.get("ServerName"));
            appendColumn(allThreadsData, (String)attributes.get("RequestName"));
            appendColumn(allThreadsData, (String)attributes.get("RequestType"));
            appendColumn(allThreadsData, (String)attributes.get("Timestamp"));
            appendColumn(allThreadsData, (String)attributes.get("EntryPointID"));
            appendColumn(allThreadsData, (String)attributes.get("UserID"));
            appendColumn(allThreadsData, (String)attributes.get("SessionID"));
            // These values start empty and are replaced only when the key is present; an empty
            // string later means leave the slot alone.
            String ioFilename = "";
            String ioStatus = "";
            if (attributes.containsKey("IOFileName")) {
                ioFilename = (String)attributes.get("IOFileName");
            }
            String threadOsId = "";
            if (attributes.containsKey("ThreadOsID")) {
                threadOsId = (String)attributes.get("ThreadOsID");
            }
            String applicationName = "";
            if (attributes.containsKey("applicationName")) {
                applicationName = (String)attributes.get("applicationName");
            }
            String moduleName = "";
            if (attributes.containsKey("moduleName")) {
                moduleName = (String)attributes.get("moduleName");
            }
            String wmName = "";
            if (attributes.containsKey("wmName")) {
                wmName = (String)attributes.get("wmName");
            }
            String isStuckThread = "";
            if (attributes.containsKey("isStuckThread")) {
                isStuckThread = (String)attributes.get("isStuckThread");
            }
            String isHogger = "";
            if (attributes.containsKey("isHogger")) {
                isHogger = (String)attributes.get("isHogger");
            }
            String sessionId = "";
            if (attributes.containsKey("SessionID")) {
                sessionId = (String)attributes.get("SessionID");
            }
            String entryPointId = "";
            if (attributes.containsKey("EntryPointID")) {
                entryPointId = (String)attributes.get("EntryPointID");
            }

            // Writes straight into the caller's array row, so the values computed by
            // ThreadResourceUtilization in slots 8 to 17 are replaced before
            // appendThreadUtilizationData emits them. A non-null line must have at least 18
            // entries. For example, isHogger "true" ends up in slot 15.
            if (cpuMemline != null) {
                if (ioFilename != null && ioFilename.length() > 0) {
                    cpuMemline[8] = ioFilename;
                }
                if (ioStatus != null && ioStatus.length() > 0) {
                    cpuMemline[9] = ioStatus;
                }
                if (threadOsId != null && threadOsId.length() > 0) {
                    cpuMemline[10] = threadOsId;
                }
                if (applicationName != null && applicationName.length() > 0) {
                    cpuMemline[11] = applicationName;
                }
                if (moduleName != null && moduleName.length() > 0) {
                    cpuMemline[12] = moduleName;
                }
                if (wmName != null && wmName.length() > 0) {
                    cpuMemline[13] = wmName;
                }
                if (isStuckThread != null && isStuckThread.length() > 0) {
                    cpuMemline[14] = isStuckThread;
                }
                if (isHogger != null && isHogger.length() > 0) {
                    cpuMemline[15] = isHogger;
                }
                if (sessionId != null && sessionId.length() > 0) {
                    cpuMemline[16] = sessionId;
                }
                if (entryPointId != null && entryPointId.length() > 0) {
                    cpuMemline[17] = entryPointId;
                }
            }
        } else {
            emptyE2e(allThreadsData);
        }
    }

    /**
     * Fetches the steps for the whole batch in one call. Then, for each thread j, it scans the
     * remaining steps for one whose thread is that same object. A match writes the name plus ten
     * step columns and the utilization line; no match writes the default row. A failure returns
     * placeholders for every thread.
     */
    private static String getADPData(Object[] threads, int nActiveThreads, String[][] cpuMemLines) {
        StringBuffer output = new StringBuffer();
        List<ThreadInstanceStep> instanceSteps = null;
        ThreadInstanceStep instanceStep = null;
        List<Object> threadList = new ArrayList<Object>();

        if (log.isLoggable(Level.FINE) || !bPollOrTrace) {
            log.info("getADPData() is called for " + nActiveThreads + " active threads");
        }

        for (int i = 0; i < nActiveThreads; i++) {
            threadList.add(i, threads[i]);
        }
        int j = 0;
        try {
            // The list is built in thread order so that threadList.get(j) is threads[j].
            instanceSteps = ThreadInstanceStep.getInstanceStepFromThread(threadList, true);

            while (j < nActiveThreads) {
                boolean isInstanceData = false;
                String n = ((Thread)threads[j]).getName();
                for (int i = 0; i < instanceSteps.size(); i++) {
                    if (threadList.get(j) != instanceSteps.get(i).getThread())
                        continue;
                    isInstanceData = true;

                    // Removing the matched step keeps it from being matched again and shortens
                    // later scans; the index is not reused because the loop breaks right after.
                    instanceStep = instanceSteps.remove(i);
                    if (instanceStep.getThread().getName() != "") {
                        output.append(instanceStep.getThread().getName()).append(Globals.JAM_EOC);
                    } else {
                        output.append("^").append(Globals.JAM_EOC);
                    }
                    if (instanceStep.getInstanceID() != "" && instanceStep.getInstanceID() != null) {
                        output.append(instanceStep.getInstanceID()).append(Globals.JAM_EOC);
                    } else {
                        output.append("^").append(Globals.JAM_EOC);
                    }

                    if (instanceStep.getParentSequenceID() != "" && instanceStep.getParentSequenceID() != null) {
                        output.append(instanceStep.getParentSequenceID()).append(Globals.JAM_EOC);
                    } else {
                        output.append("^").append(Globals.JAM_EOC);
                    }

                    if (instanceStep.getSequenceID() != "" && instanceStep.getSequenceID() != null) {
                        output.append(instanceStep.getSequenceID()).append(Globals.JAM_EOC);
                    } else {
                        output.append("^").append(Globals.JAM_EOC);
                    }

                    if (instanceStep.getServerName() != null) {
                        output.append(instanceStep.getServerName().getServerName()).append(Globals.JAM_EOC);
                    } else {
                        output.append("^").append(Globals.JAM_EOC);
                    }
                    if (instanceStep.getStepName() != "" && instanceStep.getStepName() != null) {
                        output.append(instanceStep.getStepName()).append(Globals.JAM_EOC);
                    } else {
                        output.append("^").append(Globals.JAM_EOC);
                    }
                    // The step type code is written as it is, with no placeholder case.
                    output.append(instanceStep.getStepType().getCode()).append(Globals.JAM_EOC);
                    if (instanceStep.getTimestamp() > 0) {
                        output.append(instanceStep.getTimestamp()).append(Globals.JAM_EOC);
                    } else {
                        output.append("^").append(Globals.JAM_EOC);
                    }
                    // With attributes, the entry point is written as the id followed by the type
                    // id in parentheses, for example "E1( T )". A missing entryPointID gives "^"
                    // even if the type is set. Without attributes, three placeholders keep the
                    // column count.
                    if (instanceStep.getAttributesNameValue().size() != 0) {
                        Map<String, String> map = instanceStep.getAttributesNameValue();
                        if (map.get("entryPointID") == null) {
                            output.append("^").append(Globals.JAM_EOC);
                        } else {
                            output.append(map.get("entryPointID")).append("( ").append(map.get("entryPointTypeID"))
                                .append(" )").append(Globals.JAM_EOC);
                        }

                        String val = map.get("userID");
                        if (val == null || val.equals("")) {
                            output.append("^").append(Globals.JAM_EOC);
                        } else {
                            output.append(val).append(Globals.JAM_EOC);
                        }

                        val = map.get("sessionID");
                        if (val == null || val.equals("")) {
                            output.append("^").append(Globals.JAM_EOC);
                        } else {
                            output.append(val).append(Globals.JAM_EOC);
                        }
                    } else {
                        output.append("^").append(Globals.JAM_EOC);
                        output.append("^").append(Globals.JAM_EOC);
                        output.append("^").append(Globals.JAM_EOC);
                    }

                    appendThreadUtilizationData(output, cpuMemLines[j]);
                    // Only the first matching step is used for a thread.
                    break;
                }

                if (!isInstanceData) {
                    defaultForThread(output, n, cpuMemLines[j]);
                }
                j++;
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.FINER))
                e.printStackTrace();
            log.info("Failed to get ADP data : " + e.getMessage());
            return emptyData(nActiveThreads);
        }

        return output.toString();
    }

    /**
     * Reads the provider registered under "BTM", whose data maps each Thread object to its request
     * fields. If the lookup or getData throws, BTM is turned off, so later polls fall through to
     * the next source, and this batch becomes placeholders. A null result gives placeholders
     * without turning BTM off.
     */
    private static String getBTMData(Object[] threads, int nActiveThreads, String[][] cpuMemLines) {
        StringBuffer allThreadsData = new StringBuffer();
        DataProvider btmDataProvider = null;
        Map<Object, Map<String, String>> btmActiveRequests = null;

        if (log.isLoggable(Level.FINE) || !bPollOrTrace) {
            log.info("getBTMData() is called for " + nActiveThreads + " active threads");
        }

        try {
            btmDataProvider = (DataProvider)DataProviderRegistry.get().get("BTM");
            // The cast through a raw Map is unchecked; the value types are only assumed here.
            btmActiveRequests = (Map<Object, Map<String, String>>)(Map)btmDataProvider.getData();
        } catch (Exception e) {
            log.info("Unable to get data from BTM. Disabling future data query from BTM " + e.getMessage());
            isBTM = false;
            return emptyData(nActiveThreads);
        }

        if (null == btmActiveRequests) {
            return emptyData(nActiveThreads);
        }
        for (int i = 0; i < nActiveThreads; i++) {

            String threadName = ((Thread)threads[i]).getName();
            // Keyed by the Thread object itself, not by its id.
            Map<String, String> requestInfoMap = btmActiveRequests.get(threads[i]);
            if (null == requestInfoMap || requestInfoMap.isEmpty()) {
                defaultForThread(allThreadsData, threadName, cpuMemLines[i]);
                continue;
            }

            if (threadName != null && threadName != "") {
                allThreadsData.append(threadName).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }
            String value = requestInfoMap.get("ECID");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }

            value = requestInfoMap.get("ParentRID");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }

            value = requestInfoMap.get("RID");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }

            value = requestInfoMap.get("Server_Name");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }



            value = requestInfoMap.get("REQUEST_NAME");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }


            value = requestInfoMap.get("StepType");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }


            // The start time arrives as text and is parsed. For example "1500" is written as 1500,
            // while "0" or a negative value becomes "^". Text that is not a number throws
            // NumberFormatException, which getData turns into placeholders for the whole batch.
            String temp_value = requestInfoMap.get("REQ_START_TIME");
            if (temp_value != null && temp_value != "") {
                long value_long = Long.parseLong(temp_value);
                if (value_long > 0) {
                    allThreadsData.append(value_long).append(Globals.JAM_EOC);
                } else {
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                }
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }

            value = requestInfoMap.get("EntryPoint");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }

            value = requestInfoMap.get("ORA_UCM_INFO");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }

            value = requestInfoMap.get("JSESSIONID");
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOC);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOC);
            }

            // Every thread row here has the name plus ten columns, matching the layout of the
            // default row.
            appendThreadUtilizationData(allThreadsData, cpuMemLines[i]);

        }
        return allThreadsData.toString();
    }

    /**
     * Writes each value followed by JAM_EOC, except the last, which is followed by JAM_EOR. For
     * example {"a", null, "c"} gives a, ^, c with the row closed after c. A null array writes
     * nothing, and a zero-length array would throw on the last-column index.
     */
    private static void appendThreadUtilizationData(StringBuffer allThreadsData, String[] cpuMemLines) {
        if (cpuMemLines != null) {
            String value = null;
            for (int j = 0; j < cpuMemLines.length - 1; j++) {
                value = cpuMemLines[j];
                if (value != null && value != "") {
                    allThreadsData.append(value).append(Globals.JAM_EOC);
                } else {
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                }
            }
            // the last column ends the row
            value = cpuMemLines[cpuMemLines.length - 1];
            if (value != null && value != "") {
                allThreadsData.append(value).append(Globals.JAM_EOR);
            } else {
                allThreadsData.append("^").append(Globals.JAM_EOR);
            }
        }
    }



    /**
     * Has two paths. When the agent has a thread destination, the ThreadDestination maps keyed by
     * the thread id as text are used, and each thread's DMS record is marked polled. Otherwise the
     * "DMS" registry provider is used, keyed by Thread object. Both paths write the name plus ten
     * columns and then the utilization line, or the default row when there is no entry for the
     * thread.
     */
    private static String getDMSData(Object[] threads, int nActiveThreads, String[][] cpuMemLines) {
        StringBuffer allThreadsData = new StringBuffer();
        ConcurrentHashMap<String, ThreadInfo> threadIDtoInfo = null;
        ConcurrentHashMap<String, ThreadInfoForDMS> threadIDtoDMSInfo = null;
        if (log.isLoggable(Level.FINE) || !bPollOrTrace) {
            log.info("getDMSData() is called for " + nActiveThreads + " active threads");
        }
        if (Agent.getThreadDestination() != null) {
            threadIDtoInfo = ThreadDestination.getThreadIDtoInfo();
            threadIDtoDMSInfo = ThreadDestination.getThreadIDtoDMSInfo();
            // Without the request map no row can be built, so every thread gets placeholders.
            if (threadIDtoInfo == null) {
                log.info("Unexpected null threadDestination threadIDtoInfo map.");
                return emptyData(nActiveThreads);
            }

            if (log.isLoggable(Level.FINER)) {
                log.finer("-Event map data ECID/RID/tid/requestStartTime/userID--");
                for (Map.Entry<String, ThreadInfo> reqInfo : threadIDtoInfo.entrySet()) {
                    log.finer(reqInfo.getValue().toString());
                }
                log.finer("------------------------------------------------------");
            }
            ThreadInfo threadInfo = null;
            String tid = null;
            String userID;
            String ECID;
            String RID;
            String startTime;
            String requestType;
            for (int i = 0; i < nActiveThreads; i++) {
                tid = ((Thread)threads[i]).getId() + "";

                threadInfo = threadIDtoInfo.get(tid);
                String threadName = ((Thread)threads[i]).getName();

                // set polled flag
                ThreadInfoForDMS dmsInfo = threadIDtoDMSInfo.get(tid);
                if (dmsInfo != null) {
                    dmsInfo.setPolled(true);
                }

                if (threadInfo != null) {
                    if (threadName != null && threadName != "") {
                        allThreadsData.append(threadName).append(Globals.JAM_EOC);
                    } else {
                        allThreadsData.append("^").append(Globals.JAM_EOC);
                    }
                    if (log.isLoggable(Level.FINER))
                        log.finer("Event found for thread : " + tid);
                    ECID = threadInfo != null ? threadInfo.getECID() : "^";
                    if (log.isLoggable(Level.FINER))
                        log.finer("-Ecid is = " + ECID);
                    // On this path ECID, RID, request name and user id are written as they are,
                    // alternating with fixed placeholder columns.
                    allThreadsData.append(ECID).append(Globals.JAM_EOC);
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                    RID = threadInfo != null ? threadInfo.getRID() : "^";
                    if (log.isLoggable(Level.FINER))
                        log.finer("-RID is = " + RID);
                    allThreadsData.append(RID).append(Globals.JAM_EOC);
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                    requestType = threadInfo != null ? threadInfo.getRequestName() : "^";
                    if (log.isLoggable(Level.FINER))
                        log.finer("-Request Name is = " + requestType);
                    allThreadsData.append(requestType).append(Globals.JAM_EOC);

                    allThreadsData.append("^").append(Globals.JAM_EOC);
                    // The start time is turned into text and parsed back; a value of zero or less
                    // becomes "^".
                    startTime = (threadInfo.getRequestStartTime() + "");
                    if (log.isLoggable(Level.FINER))
                        log.finer("-Request Start time is = " + startTime);
                    long startTimeValue = Long.parseLong(startTime);
                    if (startTimeValue > 0) {
                        allThreadsData.append(startTimeValue).append(Globals.JAM_EOC);
                    } else {
                        allThreadsData.append("^").append(Globals.JAM_EOC);
                    }
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                    userID = threadInfo.getUserID();
                    if (log.isLoggable(Level.FINER))
                        log.finer("-User Id is = " + userID);
                    allThreadsData.append(userID).append(Globals.JAM_EOC);
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                    // add CPU and memory data
                    appendThreadUtilizationData(allThreadsData, cpuMemLines[i]);
                } else {
                    defaultForThread(allThreadsData, threadName, cpuMemLines[i]);
                }
            }
        } else {
            DataProvider dmsDataProvider = null;
            Map<Object, Map<String, String>> dmsThreads = null;
            String ECID;
            String RID;
            try {
                // Unlike the BTM path, a failure here does not turn DMS off, so the provider is
                // asked again on the next poll.
                dmsDataProvider = (DataProvider)DataProviderRegistry.get().get("DMS");
                dmsThreads = (Map<Object, Map<String, String>>)(Map)dmsDataProvider.getData();
            } catch (Exception e) {
                log.info("Unable to get data from DMS. " + e.getMessage());
                dmsThreads = null;
            }
            if (null == dmsThreads) {

                return emptyData(nActiveThreads);
            }
            Map<String, String> dmsInfo;
            for (int i = 0; i < nActiveThreads; i++) {

                String threadName = ((Thread)threads[i]).getName();
                dmsInfo = dmsThreads.get(threads[i]);
                if (null == dmsInfo || dmsInfo.isEmpty()) {
                    defaultForThread(allThreadsData, threadName, cpuMemLines[i]);
                    continue;
                }

                if (threadName != null && threadName != "") {
                    allThreadsData.append(threadName).append(Globals.JAM_EOC);
                } else {
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                }
                if (log.isLoggable(Level.FINER))
                    log.finer("DMSContextManager found thread : " + ((Thread)threads[i]).getId());
                ECID = dmsInfo.get("ECID");
                if (ECID != null && ECID != "") {
                    allThreadsData.append(ECID).append(Globals.JAM_EOC);
                } else {
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                }
                if (log.isLoggable(Level.FINER))
                    log.finer("-Ecid is = " + ECID);
                allThreadsData.append("^").append(Globals.JAM_EOC);
                RID = dmsInfo.get("RID");
                if (RID != null && RID != "") {
                    allThreadsData.append(RID).append(Globals.JAM_EOC);
                } else {
                    allThreadsData.append("^").append(Globals.JAM_EOC);
                }
                if (log.isLoggable(Level.FINER))
                    log.finer("-Rid is = " + RID);

                // Only ECID and RID come from the provider on this path; seven placeholders fill
                // out the ten context columns.
                allThreadsData.append("^").append(Globals.JAM_EOC);
                allThreadsData.append("^").append(Globals.JAM_EOC);
                allThreadsData.append("^").append(Globals.JAM_EOC);
                allThreadsData.append("^").append(Globals.JAM_EOC);
                allThreadsData.append("^").append(Globals.JAM_EOC);
                allThreadsData.append("^").append(Globals.JAM_EOC);
                allThreadsData.append("^").append(Globals.JAM_EOC);

                appendThreadUtilizationData(allThreadsData, cpuMemLines[i]);
            }
        }
        return allThreadsData.toString();
    }

    public static JvmdInstrumentationAgent getJvmdInstrumentationAgent() {
        return jvmdInstrumentationAgent;
    }

    /**
     * Returns the same agent reference typed as Object, so callers can hold it without naming the
     * agent API type.
     */
    public static Object getJvmdInstrumentationAgentObject() {
        return jvmdInstrumentationAgent;
    }

    public static boolean isBCI() {
        return isBCI;
    }

    /**
     * Turning BCI mode on also turns DMS on when DMSDataProvider reports it enabled, and clears
     * ADP and BTM, so only BCI and DMS stay flagged. Turning it off runs ADP and registry
     * detection again, so getData can fall back to those sources.
     */
    public static void setIsBCI(boolean b) {
        isBCI = b;
        if (isBCI) {
            if (DMSDataProvider.isDMSEnabled()) {
                isDMS = true;
            }
            isADP = false;
            isBTM = false;
        } else {
            setIsADP();
            checkRegproviders();
        }
    }

    /**
     * Reports whether the agent said it was loaded at the last detection, which can differ from
     * whether BCI mode is on.
     */
    public static boolean isBCILoaded() {
        return isBCILoaded;
    }
}
