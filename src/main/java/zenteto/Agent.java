/*
 * Runs the JVMD agent as a thread that sets itself up in its constructor and starts itself only
 * when that setup succeeds. The constructor records JVM, OS and agent attributes, creates the
 * agent MBean server and loads the native library and certificates, then prepares security, data
 * providers, DMS phase events and, for non-DB agents, counters and GC capture. run initializes the
 * native side through initvar, hands control to Controller.init and calls destroyJam when that
 * returns. destroyJam tears the same pieces down; once Globals.shutdown is set, later calls return
 * at once.
 */
package zenteto;

import zenteto.dms.ThreadDestination;
import zenteto.wlsmbean.WLSMBeanDataCollectionFactory;
import zenteto.wlsmbean.impl.WeblogicMBeanImpl;

import java.lang.ref.SoftReference;

public class Agent extends Thread {

    static boolean dbg = false;
    private String oracleAd4jJvmIdPropVal;
    private String oracleAd4jGroupIdPropVal;
    private static AgentLogger log = AgentLogger.getInstance(Agent.class);
    /**
     * Set by initiateDMSPhaseEvent and cleared by destroyDMSPhaseEvent; null means DMS phase
     * integration is not active.
     */
    private static ThreadDestination mDestination = null;


    /**
     * Native initialization; run passes it the instanceKlass, its SoftReference and the two
     * 100-slot arrays it allocates, and accepts only results 0, 6 and 7.
     */
    native int initvar(int ll, int ol, int mb, int at, int sh, String vend,
                       String ver, String os, instanceKlass ik,
                       SoftReference swk, objArrayKlass[] oak, int[] oaki,
                       String appServerName, String lib, String logFile,
                       String jvmIdProp, int lockInfoLevel,
                       int dbQuery, int dbMaxQueryLen,
                       int getLocalObjectsQuotaPct,
                       int maxStackDepthQueried,
                       int maxStackDepthRecorded);

    public native static int setLogLevel(int level);

    public native static int setOptLevel(int level);

    public native static String addvips();

    public native static String getCpuData();

    public native static String getProcessContextSwitchCount();
    /**
     * Send a request to native side for data.
     */
    public native static String dataFromNative(String request);

    /**
     * Get data on the local jvm threads.
     */
    public native static Object[] getThreadObjects();

    /**
     * Get's the jvm Agent Worker Thread Id
     */
    public native static int getAgentWorkerThreadId();

    public native static long getCurrentThreadOsId();

    public native static long getTotalReadCharPerThread(int osThreadId);

    public native static long getTotalWriteCharPerThread(int osThreadId);

    public native static long getOpenFileDescriptorInProcess();

    public native static long getTotalFileDescriptorInProcess();

    public static native int loadJavaAgent(String jvmdNativAgentPayload);

    /**
     * Load agent with the given jamlib path and cmd line args.
     *
     * @param jamlibPath
     * @param options
     */
    public static void loadAgent(final String jamlibPath, String options) {
        log.fine("loadAgent invoked");
        // With jamlibPath "lib.jar" and options "debug", finalArg becomes "lib.jar=debug"; with
        // null options it is the bare path.
        String finalArg = jamlibPath;

        if (options != null) {
            finalArg = finalArg + "=" + options;
        }

        try {
            // A missing class is only logged; loadJavaAgent is still called.
            Class.forName("sun.instrument.InstrumentationImpl");
        } catch (final ClassNotFoundException e) {
            log.severe("Unable to load "
                    + "sun.instrument.InstrumentationImpl." );
        }

        loadJavaAgent(finalArg);
    }

    public static void destroyJam() {
        // Makes shutdown idempotent: once the flag is set below, repeat calls skip every teardown
        // step.
        if (Globals.shutdown) {
            return;
        }
        PerfCountersApi.releaseCounters();
        MemoryAndGcInfo.stopGCEventCapturing();
        log.info("Destroy Agent called. Exiting ");
        destroyDMSPhaseEvent();
        // jamrun is notified here as well, in case shutdown happens on a path that skipped the
        // notification in run.
        if (jamrun.JamrunMode && !AgentAttr.isDBAgent) {
            jamrun.notifyInit();
        }
        // The shutdown flag is set and the native SHUTDOWN request is sent while holding the
        // monitor of Globals.agent_native_active.
        synchronized (Globals.agent_native_active) {
            Globals.shutdown = true;
            if (Globals.needNative) {
                // Sent only when the native side is in use.
                dataFromNative("SHUTDOWN");
            }
        }
        // Clears the parsed arguments; the DMS and security state read from Args is already torn
        // down or no longer needed by this point.
        reset();
        jamrun.JamrunMode = false;
        AsyncClient.destoryAsyncClient();
        JVMAttr.destoryJVMAttr();
        JVMDAgentMBeanServer.destoryJVMDAgentMBeanServer();
        /* Clean up all DataCollectors */
        ExtDataProviders.destroyExtDataProviders();
        // Destroy weblogic mbean server
        WeblogicMBeanImpl.destroyWeblogicMBeanImpl();
        JVMDAgentMBeanServer.destoryJVMDAgentMBeanServer();
        // Destroy weblogic mbean data collection factory
        WLSMBeanDataCollectionFactory.destroyWLSMBeanDataCollectionFactory();

        // The class implements the instrumentation agent's API, which is there only once that
        // agent's jar has been loaded.
        try {
            JvmdInstrumentationAgentZentetoApiImpl.cleanLogger();
        } catch (java.lang.NoClassDefFoundError e) {
        }
        DataCollector.destroy();
    }

    private static void reset() {
        Args.resetArgs();
    }


    public Agent() {


        log.info("Starting new JVMD Java agent thread.");


        // print information we know.
        log.info(SupportMatrix.showAgentVersion());
        // Args are printed before JVMAttr and OSAttr are filled, so only the argument values are
        // shown.
        Args.printArgs();


        JVMAttr.setProps();


        // OSAttr.osName is read later by run's initvar call and by OSProcessHandlerFactory.
        OSAttr.setProps();

        // Get name and id set up for the jvm.
        AgentAttr.setJvmID();

        /* set the jam level of the lock info based on the jvm version */
        Args.overwriteLockInfoLevel(JVMAttr.vend, JVMAttr.ver);

        // A failure to create the MBean server is logged and startup carries on without it.
        try {
            log.fine("Creating MBean");
            new JVMDAgentMBeanServer();
        } catch (Exception e) {
            log.info("Caught exception when creating MBean:" + e.getMessage());
            e.printStackTrace();
        }


        // Now, load all the required native libraries
        Globals.certsNeededAndLoaded = true; // default to needed and loaded.
        // The flag is set to true just above, so the check below sees false only if
        // loadNativeAndCert cleared it.
        AgentAttr.loadNativeAndCert();


        // Each early return here and below skips start(), so run never executes; libLoadingError
        // is set for the native and security failures but not for missing certificates.
        if (!Globals.certsNeededAndLoaded) {
            log.severe("Unable to load JVMD certificates. Exiting." );
            return;
        } else if (Globals.needNative && !AgentAttr.nativeLibLoaded) {
            log.severe("Unable to load Native library. Exiting." );
            libLoadingError = true;
            return;
        } else {
            if (Args.secureCommn) {
                // Certificates and the custom trust manager are set up only in secure mode and
                // outside PaaS mode; a failure in either aborts startup.
                if (!Args.paasMode) {
                    try {
                        AgentAttr.certList =
                                JVMAgentSecurityManager.getCertificateList(AgentAttr.certInputStream);
                    } catch (Exception ce) {
                        log.severe("Exception while getting certificate"
                                + " array.Message=" + ce.getMessage());
                        libLoadingError = true;
                        return;
                    }
                    try {
                        JVMAgentSecurityManager.prepareCustomTM();
                    } catch (Exception ce) {
                        log.severe("Exception while creating custom Trust Manager." +
                                "Message=" + ce.getMessage());
                        libLoadingError = true;
                        return;
                    }
                    log.info("Engine certificate successfully added to trust store");
                }
            }
            if (Args.instrumentationAgentDynamicLoad) {
                JvmdInstrumentationAgentLoader instAgtLoader =
                        new JvmdInstrumentationAgentLoader();
                instAgtLoader.load(true);
            }

            DMSDataProvider.init();

            ExtDataProviders.checkDataProviders();
            SupportMatrix.setDataFetchMode(Args.optLevel);

            // initiateDMSPhaseEvent reads ExtDataProviders.isDMS, isBTM and isADP and queries
            // DMSDataProvider, so it follows the two setup calls above.
            initiateDMSPhaseEvent();

            // set vips
            AgentAttr.setVips();
            
            // A DB agent skips counters, GC capture and main-class lookup and stays a non-daemon
            // thread; setDaemon has to come before start(), which would otherwise throw
            // IllegalThreadStateException.
            if (!AgentAttr.isDBAgent) {
                PerfCountersApi.setUpCounters();
                MemoryAndGcInfo.initGCandMemoryMXBeans();
                MemoryAndGcInfo.initiateGCEventCapturing();
                JVMAttr.setMainClass();

                // This thread must not keep the JVM alive.
                this.setDaemon(true);
            }
        }
        AgentAttr.setJamHello();
        // Reached only when none of the checks above returned early.
        this.start();
    }

    @Override
    public void run() {

        // These objects are handed to the native side through initvar; the two arrays have 100
        // slots each.
        instanceKlass instKlass = new instanceKlass();
        SoftReference softRef = new SoftReference(instKlass);
        objArrayKlass[] objKlass = new objArrayKlass[100];
        int[] objKlassInitialized = new int[100];


        // set the name of the thread, so that it appears in the threaddump.
        Thread currThread = Thread.currentThread();
        currThread.setName("JVMD Agent Communication");
        // remember the id of the agent communication thread
        AgentAttr.SetAgentCommunicationThreadId(currThread.getId());

        String nativeLogFile = "stdout";
        // A null or "stdout" log file keeps native logging on stdout; otherwise "agent.log"
        // becomes "agent.log.native".
        if (Args.logFile == null ||
                Args.logFile.equalsIgnoreCase("stdout")) {
            nativeLogFile = "stdout";
        } else {
            nativeLogFile = Args.logFile + ".native";
        }
        // A DB agent calls initvar even when the native library is not otherwise needed.
        if (Globals.needNative ||  AgentAttr.isDBAgent) {
            int ec = initvar(Args.logLevel, Args.optLevel,
                    Args.maxBackOff, Args.agtTimeout,
                    Args.sigHandler, JVMAttr.vend,
                    JVMAttr.ver, OSAttr.osName, instKlass, softRef,
                    objKlass, objKlassInitialized,
                    AgentAttr.appServerName, AgentAttr.jamLibLoc, nativeLogFile,
                    Args.jvmIdProp, Args.lockInfoLevel, Args.dbQuery,
                    Args.dbQuerySize, Args.getLocalObjectsQuotaPct,
                    Args.maxStackDepthQueried, Args.maxStackDepthRecorded);
            // 0, 6 and 7 are the accepted native init results
            if (ec != 0 && ec != 6
            		&& ec != 7) {
                // On a rejected result the agent is torn down and Controller.init never runs.
                log.severe(" Native Init Error " + ec + ", Exiting");
                destroyJam();
                return;
            }
        }

        // Runs only after native initialization has succeeded or was not needed.
        if (jamrun.JamrunMode && !AgentAttr.isDBAgent) {
            jamrun.notifyInit();
        }
        

        Controller.init();
        
        // If we get here, the JVMD Agent should have ended.
        destroyJam();


        // References are dropped only after teardown, so they stay reachable for as long as the
        // native side may use them.
        instKlass = null;
        softRef = null;
        objKlass = null;


        log.info("Exiting previous JVMD agent Java thread.");
    }



    /**
     * DMS phase integration needs enableDMSPhaseEvent equal to 1, DMS present without BTM or ADP,
     * a passing JDK check, DMS enabled, OJDL, LoadableDestination and the event filter; any
     * Throwable during setup leaves mDestination null.
     */
    private static void initiateDMSPhaseEvent(){
        // Initialize DMS Thread Destination
        mDestination = null;
        if (Args.enableDMSPhaseEvent == 1 && !ExtDataProviders.isBTM &&
                !ExtDataProviders.isADP && ExtDataProviders.isDMS &&
                isSupportedVersionDMSEvent()) {
            try {
                if (DMSDataProvider.isDMSEnabled() &&
                        DMSDataProvider.isOJDLAvailable() &&
                        isLoadableDestinationAvailable() &&
                        ThreadDestination.isEventFilterPresent()) {
                    mDestination = new ThreadDestination();
                    mDestination.init();
                } else {
                    log.info("JVMD-DMS phase integration is disabled");
                }
            } catch (Throwable t) {
                mDestination = null;
                log.info("Not able to initialize JVMD DMS phase event " +
                        "integration due to " + t.getMessage());
            }
        }
        // Without a destination, a maxThreadsProcessedByDms of 0 switches the DMS data provider
        // off; any other value keeps it with that thread cap.
        if (mDestination == null && ExtDataProviders.isDMS) {
            if (Args.maxThreadsProcessedByDms == 0) {
                ExtDataProviders.turnOffDms();
                log.info("DMS Context Manager DataProvider is registered, "
                        + "but it is disabled (in web.xml) by "
                        + "maxThreadsProcessedByDms = 0.");
            } else {
                log.info("DMS Context Manager DataProvider is registered. "
                        + "Max number of threads to process is capped at "
                        + "(in web.xml) = "
                        + Args.maxThreadsProcessedByDms);
            }
        }
    }

    private static void destroyDMSPhaseEvent(){
        if (mDestination != null) {
            mDestination.destroy();
            // Resetting the flag to 0 stops a later initiateDMSPhaseEvent from building a new
            // destination.
            Args.enableDMSPhaseEvent = 0;
            mDestination = null;
        }
    }

    public static ThreadDestination getThreadDestination() {
        return mDestination;
    }
    
    public static boolean isSupportedVersionDMSEvent() {
        String javaVersion = System.getProperty("java.version");
        // Compares the first three characters as strings: "1.8.0" gives "1.8" and "11.0.2" gives
        // "11.", both at or above "1.6", while "1.5.0" gives "1.5" and fails.
        String strVer = javaVersion.substring(0, Math.min(3, javaVersion.length()));
        if (strVer.compareTo("1.6") >= 0) {
            log.info("JDK version check passed for JVMD-DMS " +
                    "phase integration");
            return true;
        }
        log.info("JDK version check failed for JVMD-DMS phase " +
                "integration " + strVer);
        return false;
    }

    public static boolean isLoadableDestinationAvailable() {
        boolean bRet = false;
        try {
            // Only the class being loadable is checked; it is not instantiated.
            Class.forName("oracle.dms.event.LoadableDestination");
            bRet = true;
        } catch (Exception |
                 NoClassDefFoundError |
                 UnsupportedClassVersionError e) {
            // class not usable, reported below
        }
        if (!bRet) {
            log.warning("LoadableDestination is not avaiable, " +
                    "it is required to enable capture dms phase sensor " +
                    "and execution events");
        }
        return bRet;
    }

    /**
     * Set by the constructor when the native library is missing or certificate or trust-manager
     * setup fails.
     */
    public boolean libLoadingError = false;

}
