/*
 * Configures and starts a diagnostic agent from a servlet's lifecycle. init copies each init
 * parameter from the deployment descriptor into the static Args settings, optionally resolves the
 * web module's WEB-INF directory for the instrumentation agent loader, and then constructs an
 * Agent, which it keeps in a static field. destroy reverses this by unloading the instrumentation
 * agent, calling Agent.destroyJam and interrupting the stored agent. Request handling is
 * overridden to do nothing, so the servlet is used only for its init and destroy callbacks.
 */
package zenteto;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class jaminit extends HttpServlet {
    private static AgentLogger log = AgentLogger.getInstance(jaminit.class);
    /**
     * Static, so it outlives any single servlet instance. It stays null when init returns early,
     * and destroy relies on that null to skip the interrupt.
     */
    private static Agent agentThread = null;

    @Override
    public void init(ServletConfig cfg) throws ServletException {
        // Must run first: getInitParameter, which every line below uses, reads from the config
        // that the superclass stores here.
        super.init(cfg);
        // Runs before any init parameter is read or any Args setter is called.
        ChangeLib.setInitParameters(this, cfg);
        Globals.init();
        // The log file and level are applied before the first log message of init below.
        Args.setLogFile(getInitParameter("jamlogfile"));
        Args.setLogLevel(getInitParameter("jamloglevel"));
        log.info("Initializing JVMD agent");
        Args.setMgrHost(getInitParameter("jamconshost"));
        Args.setMgrPort(getInitParameter("jamconsport"));
        Args.setAgtRetry(getInitParameter("jamconsretr"));
        Args.setAgtTimeout(getInitParameter("jamtimeout"));
        Args.setJvmID(getInitParameter("jamjvmid"));
        Args.setMaxBackOff(getInitParameter("jammaxbackoff"));
        Args.setLibDirWin(getInitParameter("jamlibdirwin"));
        Args.setLibDir(getInitParameter("jamlibdir"));
        Args.setKeepAliveTimeout(getInitParameter("jamkeepalivetimeout"));
        Args.setJvmIdProp(getInitParameter("oracle.ad4j.uniqueid"));
        Args.setGrpIdProp(getInitParameter("oracle.ad4j.groupidprop"));
        Args.setOptLevel(getInitParameter("jamoptimizationlevel"));
        Args.setMaxStackDepthQueried(getInitParameter("maxStackDepthQueried"));
        Args.setMaxStackDepthRecorded(getInitParameter("maxStackDepthRecorded"));
        Args.setSecureCommn(getInitParameter("jamsecureCommunication"));
        Args.setSslContextProtocols(getInitParameter("jamsslContextProtocols"));
        Args.setWhitelistId(getInitParameter("jamWhitelistId"));
        Args.setPaasMode(getInitParameter("jamIsPaasMode"));
        Args.setPool(getInitParameter("jampool"));
        Args.setSigHandler(getInitParameter("jamsighandler"));
        Args.setLockInfoLevel(getInitParameter("lockInfoLevel"));
        Args.setDBQuery(getInitParameter("jamdbquery"));
        Args.setDBQuerySize(getInitParameter("jamdbquerylength"));
        Args.setEnableDMSPhaseEvent(getInitParameter("jamEnableDMSPhaseEvent"));
        Args.setMaxThreadsThruDms(getInitParameter("maxThreadsProcessedByDms"));
        Args.setLocalObjectsQuotaPct(getInitParameter("getLocalObjectsQuotaPct"));
	Args.setOwner(getInitParameter("jamOwner"));
	Args.setResourceType(getInitParameter("jamResourceType"));
        Args.setCollectThreadCPUUtilizationData(getInitParameter("jamEnableCpuCollection"));
        Args.setCollectThreadMemoryAllocationData(getInitParameter("jamEnableMemoryCollection"));
        Args.setJvmHostName(getInitParameter("jamjvmhostname"));
        Args.setJamEnableGCEventListener(getInitParameter("jamEnableGCEventListener"));
        Args.setJamEnableJDBCDataCollection(getInitParameter("jamEnableJDBCDataCollection"));
        Args.setJamEnableJMSDataCollection(getInitParameter("jamEnableJMSDataCollection"));
        Args.setJamEnableMonitoring(getInitParameter("jamEnableMonitoring"));

        // Jvmd instrumentation Agent Parameters
        Args.setInstrumentationAgentCleanupInterval(getInitParameter("jvmd.instrumentationAgent.cleanup.interval"));
        Args.setInstrumentationAgentExtractInfoDebug(getInitParameter("jvmd.instrumentationAgent.extractInfo.debug"));
        Args.setInstrumentationAgentDynamicLoad(getInitParameter("jvmd.instrumentationAgent.dynamic.load"));
        Args.setInstrumentationAgentWaitForJvmd(getInitParameter("jvmd.instrumentationAgent.waitForJvmd"));
        Args.setInstrumentationAgentTRMode(getInitParameter("jvmd.instrumentationAgent.TR.mode"));
        Args.setInstrumentationAgentTRThreshold(getInitParameter("jvmd.instrumentationAgent.TR.threshold"));
        Args.setInstrumentationAgentTRAggregateMode(getInitParameter("jvmd.instrumentationAgent.TR.aggregate.mode"));
        Args.setInstrumentationAgentActionStatisticsInterval(getInitParameter("jvmd.instrumentationAgent.action.statistics.interval"));
        Args.setInstrumentationAgentAddDmsHeader(getInitParameter("jvmd.instrumentationAgent.add.dms.header"));
        Args.setInstrumentationAgentThrottlingPeriod(getInitParameter("jvmd.instrumentationAgent.throttling.period"));
        Args.setInstrumentationAgentThrottlingCount(getInitParameter("jvmd.instrumentationAgent.throttling.count"));

        // Args.error is consulted only after every setter has run, so all parameters are applied
        // before the check. On failure no Agent is created and agentThread stays null.
        if (Args.error) {
            log.info("Initialization failed. Check the parameters in web.xml. Exiting");
            return;
        }
        
        // Retrieve the base dir of the web module
        if (Args.instrumentationAgentDynamicLoad) {
            // getBaseDir may return null when neither lookup yields a directory holding the
            // loader's jar. That null is passed to the loader unchanged.
            JvmdInstrumentationAgentLoader.setBaseDir(getBaseDir(cfg));
        }
        
        // Created last, so the agent is only constructed once Args is fully populated and free of
        // errors.
        agentThread = new Agent();
    }

    @Override
    public void destroy() {
        log.severe("destroy invoked - JVMD will be unloaded");
        log.warning("JVM restart will be required before JVMD can be reloaded with a new version!  ");
        if (Args.instrumentationAgentDynamicLoad) {
            // Undoes the dynamic load done under the same flag in init. The flag is read from Args
            // again here, so it must hold the same value it had during init.
            new JvmdInstrumentationAgentLoader().load(false);
        }
        if (Args.secureCommn) {
            // Drops the certificate stream held in AgentAttr when secure communication was
            // enabled.
            AgentAttr.certInputStream = null;
        }
        // Runs even when init failed early and no Agent was created.
        Agent.destroyJam();
        // the agent thread is not created when init failed
        if (agentThread != null) {
            agentThread.interrupt();
        }
        // Cleared so that a later init in the same JVM starts from the null state.
        agentThread = null;
        super.destroy();
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
    }

    /**
     * Overriding this overload bypasses HttpServlet's per-method dispatch, so every request
     * returns with nothing written to the response.
     */
    public void service(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, ServletException {
    }
    
    /**
     * Returns true only when the path is non-null, names an existing file or directory, and the
     * jar location that JvmdInstrumentationAgentLoader derives from it also exists. Null input
     * returns false without logging.
     */
    private boolean verifyBaseDir(String absolutePath) {
        boolean success = false;
        if (absolutePath != null) {
            if (new File(absolutePath).exists()) {
                String jvmdJarLocation = JvmdInstrumentationAgentLoader.getJvmdJarLocation(absolutePath);
                if (new File(jvmdJarLocation).exists()) {
                    success = true;
                    log.fine("Verifying base directory: " + jvmdJarLocation + " exists");
                } else {
                    log.fine("Verifying base directory: " + jvmdJarLocation + " does not exist");
                }
            } else {
                log.fine("Getting base directory: " + absolutePath + " does not exist");
            }
        }
        return success;
    }
    
    /**
     * Tries two ways to locate WEB-INF: first the path part of the URL from getResource, then
     * getRealPath. Each candidate must pass verifyBaseDir. If the URL path does not lead to an
     * existing jar, the real path is tried. If that fails too, the result is null and a severe
     * message is logged.
     */
    private String getBaseDir(ServletConfig cfg) {
        String absolutePath = null;
        
        try {
            URL webInf = cfg.getServletContext().getResource("/WEB-INF");
            // getResource returns null when no such resource exists, which leads straight to the
            // getRealPath fallback.
            absolutePath = webInf == null ? null : webInf.getPath();
            if (absolutePath == null) {
                log.fine("config.getServletContext().getResource(\"/WEB-INF\").getPath() returned null!");
            }
        } catch (MalformedURLException e) {
            log.fine("Execpetion while config.getServletContext().getResource(\"/WEB-INF\").getPath()" + e.toString());
        }
        if (!verifyBaseDir(absolutePath)) {
            // getRealPath returns null when the container cannot map the path to the file system,
            // as with an unexpanded archive. verifyBaseDir then rejects it.
            absolutePath = cfg.getServletContext().getRealPath("/WEB-INF");
            if (absolutePath == null) {
                log.fine("config.getServletContext().getRealPath(\"/WEB-INF\") returned null!");
            }
            if (!verifyBaseDir(absolutePath)) {
                absolutePath = null;
            }
        }
        if (absolutePath != null) {
            log.fine("JVMD instrumentation agent base directory is " + absolutePath);
        } else {
            log.severe("JVMD instrumentation agent cannot start becasue it cannot determine base directory location");
        }
        return absolutePath;
    }
}
