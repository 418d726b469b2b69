/*
 * Publishes one JMX bean under a fixed ObjectName on the platform MBeanServer, exposing the
 * agent's settings and live diagnostics. The constructor fetches the platform server and records
 * its id. It then unregisters anything already under the name, builds a JVMDAgent seeded from the
 * static Args values, and registers it. The bean's metric getters read JVMDiagnosticsMetrics on
 * each call, and its instrumentation methods forward to the agent from ExtDataProviders when one
 * exists. Server, name, id and bean live in static fields shared by all instances, and
 * destoryJVMDAgentMBeanServer undoes the registration and clears them.
 */
package zenteto;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

public class JVMDAgentMBeanServer {
    /**
     * Shared by every instance and the inner bean; released by destoryJVMDAgentMBeanServer, which
     * leaves the reference itself in place.
     */
    private static AgentLogger s_logger = AgentLogger.getInstance(JVMDAgentMBeanServer.class);
    /**
     * Set by the constructor from getServerId, so it holds the server's id or "Unobtained";
     * getMbeanServerId returns it, and it is null after destoryJVMDAgentMBeanServer.
     */
    private static String mBeanServerId;
    /**
     * Name the bean is registered under; doAction also uses it to look the bean up on the server,
     * so the two must stay in step.
     */
    private static ObjectName jvmdBeanName;
    private static MBeanServer server;
    /**
     * Holds the most recently registered bean; each new JVMDAgentMBeanServer overwrites it, and
     * destoryJVMDAgentMBeanServer sets it to null.
     */
    public static JVMDAgent jvmdBean;

    /**
     * Unregistration runs first because it needs both server and jvmdBeanName, which the later
     * steps null out. A failure there is only logged, so the remaining fields are still cleared.
     */
    public static void destoryJVMDAgentMBeanServer() {
        // The isRegistered check makes a repeat call, or a call after the bean was removed
        // elsewhere, skip unregistration instead of throwing InstanceNotFoundException.
        if (server != null && server.isRegistered(jvmdBeanName)) {
            try {
                server.unregisterMBean(jvmdBeanName);
            } catch (Exception e) {
                s_logger.info("Problems Unregistering MBean : " + e);
            }
        }
        if (jvmdBean != null) {
            jvmdBean = null;
        }
        if(mBeanServerId != null) {
            mBeanServerId = null;
        }
        if (jvmdBeanName != null) {
            jvmdBeanName = null;
        }
        // Once server is null, a doAction call still arriving on an old bean reference throws
        // NullPointerException inside its try block and so returns the error string rather than a
        // map.
        if (server != null) {
            server = null;
        }
        // The logger is released last so that an unregistration failure above can still be logged.
        if (s_logger != null) {
            s_logger.releaseLogger();
        }
    }
    
    /**
     * Reads the standard MBeanServerId attribute of the delegate bean that every JMX MBeanServer
     * hosts. The parameter shadows the static server field, so whichever server is passed is the
     * one queried. Each listed checked exception is logged at info and leaves the result as
     * "Unobtained", so the caller always gets a non-null string. Other runtime exceptions are not
     * caught here.
     */
    public String getServerId(MBeanServer server) {
    String serverId = "Unobtained";
    try {
        // The JMX specification defines this attribute as a String, which is what makes the cast
        // hold.
        serverId = (String)server.getAttribute(new ObjectName("JMImplementation:type=MBeanServerDelegate"), "MBeanServerId");
        } catch (MalformedObjectNameException e) {
            s_logger.info("Problems constructing MBean ObjectName: " + e.getMessage());
        } catch (AttributeNotFoundException e) {
            s_logger.info("Unable to find attribute MBeanServerId in MBean JMImplementation:type=MBeanServerDelegate: " + e);
        } catch (MBeanException e) {
            s_logger.info("Exception thrown by MBean's (JMImplementation:type=MBeanServerDelegate's MBeanServerId) getter: " + e.getMessage());
        } catch (ReflectionException e) {
            s_logger.info("Exception thrown by MBean's (JMImplementation:type=MBeanServerDelegate's MBeanServerId) setter: " + e.getMessage());
        } catch (InstanceNotFoundException e) {
            s_logger.info("No instance of MBean JMImplementation:type=MBeanServerDelegate found in MBeanServer: " + e.getMessage());
        }
        return serverId;
    }
    
    /**
     * Any failure in building the name, unregistering or registering propagates as an exception,
     * leaving the static fields partly set. Creating a second instance replaces the first one's
     * registration and static state.
     */
    public JVMDAgentMBeanServer() throws Exception {
        final String jvmdName = "EMDomain:Name=JVMDiag";    

        server = ManagementFactory.getPlatformMBeanServer();
        mBeanServerId = getServerId(server);
        jvmdBeanName = new ObjectName(jvmdName);    
        // registerMBean throws InstanceAlreadyExistsException when the name is taken, so a bean
        // left by an earlier instance or another component under the same name is removed first.
        if(server.isRegistered(jvmdBeanName)) {
            server.unregisterMBean(jvmdBeanName);
            s_logger.info("Unregistered MBean: " + jvmdBeanName );
        }
        
        // JVMDAgent is an inner class, so it is built against this instance. Its constructor
        // copies Args at this moment, so Args must already hold the startup values.
        jvmdBean = new JVMDAgent();
        server.registerMBean(jvmdBean, jvmdBeanName);
        s_logger.fine("Registered MBean: " +  jvmdBeanName );
    }
    
    /**
     * JVMDAgent hands this interface to StandardMBean, whose one-argument constructor treats it as
     * a standard MBean interface rather than an MXBean despite the name. Each getX or isX method
     * becomes an attribute named by the text after the prefix, such as getmgrHost giving
     * "mgrHost", getgetLocalObjectsQuotaPct giving "getLocalObjectsQuotaPct" and isInstrumenting
     * giving "Instrumenting". A matching setX makes the attribute writable, and doAction and both
     * instrumentation calls become operations.
     */
    public interface JVMDAgentMXBean {
        public Object doAction(java.lang.String action);
        public void startInstrumentation();
        public boolean isInstrumenting();
        public void stopInstrumentation(int stopMode);
        public String getjvmdAgentVersion();
        public String getmgrHost();
        public void setmgrHost(String mgrHost);
        public int getmgrPort();
        public void setmgrPort(int mgrPort);
        public int getagtRetry();
        public void setagtRetry(int agtRetry);
        public int getagtTimeout();
        public void setagtTimeout(int agtTimeout);
        public int getlogLevel();
        public void setlogLevel(int logLevel);
        public int getmaxBackOff();
        public void setmaxBackOff(int maxBackOff);
        public String getlibDir();
        public void setlibDir(String libDir);
        public int getkeepAliveTimeout();
        public void setkeepAliveTimeout(int keepAliveTimeout);
        public String getgrpIdProp();
        public void setgrpIdProp(String grpIdProp);
        public String getjvmIdProp();
        public void setjvmIdProp(String jvmIdProp);
        public int getoptLevel();
        public void setoptLevel(int optLevel);
        public String getpool();
        public void setpool(String pool);
        public String getjvmID();
        public void setjvmID(String jvmID);
        public Boolean getsecureCommn();
        public void setsecureCommn(Boolean secureCommn);
        public String getlogFile();
        public void setlogFile(String logFile);
        public int getsigHandler();
        public void setsigHandler(int sigHandler);
        public int getlockInfoLevel();
        public void setlockInfoLevel(int lockInfoLevel);
        public int getdbQuery();
        public void setdbQuery(int dbQuery);
        public int getdbQuerySize();
        public void setdbQuerySize(int dbQuerySize);
        public double getDiagPollRatePerMinute();
        public double gettotalProcessingTimeInSeconds();
        public long getPerfReconnectCount();
        public long getDiagPollCount();
        public int getenableDMSPhaseEvent();
        public void setenableDMSPhaseEvent(int enableDMSPhaseEvent);
        public int getmaxThreadsProcessedByDms();
        public void setmaxThreadsProcessedByDms(int maxThreadsProcessedByDms);
        public int getgetLocalObjectsQuotaPct();
        public void setgetLocalObjectsQuotaPct(int getLocalObjectsQuotaPct);
        public String getresourceType();
        public void setresourceType(String resourceType);
        public String getowner();
        public void setowner(String owner);
        public Boolean getcollectThreadCPUUtilizationData();
        public void setcollectThreadCPUUtilizationData(Boolean collectThreadCPUUtilizationData);
        public Boolean getcollectThreadMemoryAllocationData();
        public void setcollectThreadMemoryAllocationData(Boolean collectThreadMemoryAllocationData);
        public String getMbeanServerId();
        public String getServerName();
        public String getPerfCpuUsedByAgentInSec();
        public String getPerfMemoryUsedByAgentInMBPerMin();
        public String getDiagJVMDApplicationStartTime();
        public long getDiagJVMDApplicationStartDurationInMin();
        public String getDiagJVMDHello() ;
        public String getDiagLastRequestFromManager() ;
        public long getDiagTotalDataFromManagerInKB();
        public long getDiagLastDataFromAgentInBytes();
        public long getDiagTotalDataFromAgentInMB();
        public String getDiagLastCommunicationExceptionMessage();
        public String getDiagLastCommunicationExceptionTime();
        public String getDiagLastCommunicationSuccessTime();
        public String getDiagJVMDIsSupported();
        public int getThrottlingPeriod();
        public void setThrottlingPeriod(int period);
        public int getThrottlingCount();
        public void setThrottlingCount(int count);
    }
    
    /**
     * Configuration fields are copied from Args at construction; metric getters overwrite their
     * cached field with a fresh reading and return it, so those fields only hold the last value
     * read. Most setters change only this bean's copy; setmgrHost and setmgrPort also write Args
     * and reset Controller, and setlogLevel forwards to Agent.
     */
    public class JVMDAgent extends StandardMBean implements JVMDAgentMXBean {
        private String jvmdAgentVersion;
        private double totalProcessingTimeInSeconds;
        private long DiagPollCount;
        private double DiagPollRatePerMinute;
        private String mgrHost;
        private int mgrPort;
        private int agtRetry;
        private int agtTimeout;
        private int logLevel;
        private int maxBackOff;
        private String libDir;
        private int keepAliveTimeout;
        private String grpIdProp;
        private String jvmIdProp;
        private int optLevel;
        private String pool;
        private String jvmID;
        /**
         * The initializer runs before the constructor body, which then replaces it with
         * Args.secureCommn.
         */
        private Boolean secureCommn = true;
        private String logFile;
        private boolean error = false;
        private int sigHandler;
        private int lockInfoLevel;
        private int dbQuery;
        private int dbQuerySize;
        private int enableDMSPhaseEvent;
        private int maxThreadsProcessedByDms;
        private int getLocalObjectsQuotaPct;
        private String resourceType;
        private String owner;
        /**
         * Kept as a primitive while the accessors use Boolean: the getter boxes it, and the setter
         * unboxes, so passing null to setcollectThreadCPUUtilizationData throws
         * NullPointerException.
         */
        private boolean collectThreadCPUUtilizationData;
        private boolean collectThreadMemoryAllocationData;
        private String serverName;
        private String PerfCpuUsedByAgentInSec;
        private String PerfMemoryUsedByAgentInMBPerMin;
        private long PerfReconnectCount;
        private String DiagJVMDApplicationStartTime;
        private long DiagJVMDApplicationStartDurationInMin;
        private String DiagJVMDHello;
        private String DiagLastRequestFromManager;
        private long DiagTotalDataFromManagerInKB;
        private long DiagLastDataFromAgentInBytes;
        private long DiagTotalDataFromAgentInMB;
        private String DiagLastCommunicationExceptionMessage;
        private String DiagLastCommunicationExceptionTime;
        private String DiagLastCommunicationSuccessTime;
        private String DiagJVMDIsSupported;
        /**
         * Set when the bean is created, not when the agent started; getDiagPollRatePerMinute
         * measures elapsed time from here.
         */
        private long startedTimeJVMDAgent = System.currentTimeMillis();

        public JVMDAgent() throws NotCompliantMBeanException
        {
            // StandardMBean checks here that this class implements the interface and throws
            // NotCompliantMBeanException if not.
            super(JVMDAgentMXBean.class);
            mgrHost = Args.mgrHost;
            mgrPort = Args.mgrPort;
            agtRetry = Args.agtRetry;
            agtTimeout = Args.agtTimeout;
            logLevel = Args.logLevel;
            maxBackOff = Args.maxBackOff;
            libDir = Args.libDir;
            keepAliveTimeout = Args.keepAliveTimeout;
            jvmIdProp = Args.jvmIdProp;
            grpIdProp = Args.grpIdProp;
            secureCommn = Args.secureCommn;
            logFile = Args.logFile;
            sigHandler = Args.sigHandler;
            optLevel = Args.optLevel;
            pool = Args.pool;
            jvmID = Args.jvmID;
            lockInfoLevel = Args.lockInfoLevel;
            dbQuery = Args.dbQuery;
            dbQuerySize = Args.dbQuerySize;
            enableDMSPhaseEvent = Args.enableDMSPhaseEvent;
            maxThreadsProcessedByDms = Args.maxThreadsProcessedByDms;
            getLocalObjectsQuotaPct = Args.getLocalObjectsQuotaPct;
            owner = Args.owner;
            resourceType = Args.resourceType;
            collectThreadCPUUtilizationData = Args.collectThreadCPUUtilizationData;
            collectThreadMemoryAllocationData = Args.collectThreadMemoryAllocationData;
            jvmdAgentVersion = AgentVer.ver;
        }

        /**
         * Only "getBeanAttributeMap" is handled, compared ignoring case, and a null action throws
         * NullPointerException before the check. The method asks the server for this bean's own
         * MBeanInfo and reads every attribute back through the server, so each getter runs,
         * including metric getters that refresh their fields. One failing getter aborts the whole
         * map and returns an error string instead, so callers must check whether the Object is a
         * Map or a String.
         */
        public Object doAction(final String action) {
            if (action.equalsIgnoreCase("getBeanAttributeMap") ){
                try {
                    final MBeanInfo mBeanInfo = server.getMBeanInfo(jvmdBeanName);
                    final Map<String, Object> mBeanAttrValueMap = new HashMap<>();
                    for (final MBeanAttributeInfo attributeInfo : mBeanInfo.getAttributes() ) {
                        final String attributeName = attributeInfo.getName();
                        // Attributes with a null or empty name are skipped rather than added as
                        // map keys.
                        if (attributeName != null && !"".equals(attributeName)) {
                            mBeanAttrValueMap.put(attributeName, server.getAttribute(jvmdBeanName, attributeInfo.getName()));
                        }
                    }
                    return mBeanAttrValueMap;
                } catch (Exception e) {
                    return "Unexpected result for action: " + action + " , due to exception : "+ e.getMessage();
                } 
            }
            return "No result for unimplemented action: " + action;
        }
        
        /**
         * Does nothing when no instrumentation agent is registered, so the operation succeeds
         * silently without effect.
         */
        public void startInstrumentation() {
            if (ExtDataProviders.getJvmdInstrumentationAgent() != null) {
                ExtDataProviders.getJvmdInstrumentationAgent().startInstrumentation();
            }
        }

        public void stopInstrumentation(int value) {
            if (ExtDataProviders.getJvmdInstrumentationAgent() != null) {
                ExtDataProviders.getJvmdInstrumentationAgent().stopInstrumentation(value);
            }
        }

        public double gettotalProcessingTimeInSeconds()
        {
            // Refreshes the cached field on each read, so the attribute always reports the current
            // total.
            totalProcessingTimeInSeconds = JVMDiagnosticsMetrics.gettotalProcessingTime();
            return totalProcessingTimeInSeconds;
        }

        public long getDiagPollCount()
        {
            DiagPollCount = JVMDiagnosticsMetrics.getpollCount();
            return DiagPollCount;
        }

        public long getPerfReconnectCount()
        {
            PerfReconnectCount = JVMDiagnosticsMetrics.getreconnectCount();
            return PerfReconnectCount;
        }

        /**
         * If elapsed time is still under one whole second or the count is negative, the previous
         * rate is returned, which is 0.0 until the first computation. Elapsed milliseconds are
         * truncated to whole seconds first, so 1999 ms counts as 1 second.
         */
        public double getDiagPollRatePerMinute()
        {
            final long pollCount = JVMDiagnosticsMetrics.getpollCount();
            if (pollCount >= 0) {
                final long durationInSeconds = (System.currentTimeMillis() - startedTimeJVMDAgent) / 1000;
                if (durationInSeconds > 0) {
                    // Divided as a double, so the rate keeps its fraction. For example, 7 polls
                    // over 90 seconds gives 420 / 90 = 4.67.
                    DiagPollRatePerMinute = (pollCount * 60.0) / durationInSeconds;
                }
            }
            return DiagPollRatePerMinute;
        }

        public String getjvmdAgentVersion()
        {
            return jvmdAgentVersion;
        }

        public String getmgrHost()
        {
            return mgrHost;
        }

        /**
         * Writes the new host through to Args and resets Controller on every call, even when the
         * value is unchanged.
         */
        public void setmgrHost(String mgrHost)
        {
            this.mgrHost = mgrHost;
            Args.mgrHost = this.mgrHost;
            Controller.reset();
        }

        public int getmgrPort()
        {
            return mgrPort;
        }

        public void setmgrPort(int mgrPort)
        {
            // Unlike setmgrHost, an unchanged port skips both the Args update and the Controller
            // reset.
            if (this.mgrPort != mgrPort) {
                this.mgrPort = mgrPort;
                Args.mgrPort = this.mgrPort;
                Controller.reset();
            }
        }

        public int getagtRetry()
        {
            return agtRetry;
        }

        /**
         * Stores the value only in this bean; Args.agtRetry is not updated, so code reading Args
         * keeps the startup value.
         */
        public void setagtRetry(int agtRetry)
        {
            this.agtRetry = agtRetry;
        }

        public int getagtTimeout()
        {
            return agtTimeout;
        }

        public void setagtTimeout(int agtTimeout)
        {
            this.agtTimeout = agtTimeout;
        }

        public int getlogLevel()
        {
            return logLevel;
        }

        /**
         * Besides storing the value, applies it at once through Agent.setLogLevel.
         */
        public void setlogLevel(int logLevel)
        {
            this.logLevel = logLevel;
            Agent.setLogLevel(this.logLevel);
        }

        public int getmaxBackOff()
        {
            return maxBackOff;
        }

        public void setmaxBackOff(int maxBackOff)
        {
            this.maxBackOff = maxBackOff;
        }

        public String getlibDir()
        {
            return libDir;
        }

        public void setlibDir(String libDir)
        {
            this.libDir = libDir;
        }

        public int getkeepAliveTimeout()
        {
            return keepAliveTimeout;
        }

        public void setkeepAliveTimeout(int keepAliveTimeout)
        {
            this.keepAliveTimeout = keepAliveTimeout;
        }

        public String getgrpIdProp()
        {
            return grpIdProp;
        }

        public void setgrpIdProp(String grpIdProp)
        {
            this.grpIdProp = grpIdProp;
        }

        public String getjvmIdProp()
        {
            return jvmIdProp;
        }

        public void setjvmIdProp(String jvmIdProp)
        {
            this.jvmIdProp = jvmIdProp;
        }

        public int getoptLevel()
        {
            return optLevel;
        }

        public void setoptLevel(int optLevel)
        {
            this.optLevel = optLevel;
        }

        public String getpool()
        {
            return pool;
        }

        public void setpool(String pool)
        {
            this.pool = pool;
        }

        public String getjvmID()
        {
            return jvmID;
        }

        public void setjvmID(String jvmID)
        {
            this.jvmID = jvmID;
        }

        public Boolean getsecureCommn()
        {
            return secureCommn;
        }

        public void setsecureCommn(Boolean secureCommn)
        {
            this.secureCommn = secureCommn;
        }

        public String getlogFile()
        {
            return logFile;
        }

        public void setlogFile(String logFile)
        {
            this.logFile = logFile;
        }

        public int getsigHandler()
        {
            return sigHandler;
        }

        public void setsigHandler(int sigHandler)
        {
            this.sigHandler = sigHandler;
        }

        public int getlockInfoLevel()
        {
            return lockInfoLevel;
        }

        public void setlockInfoLevel(int lockInfoLevel)
        {
            this.lockInfoLevel = lockInfoLevel;
        }

        public int getdbQuery()
        {
            return dbQuery;
        }

        public void setdbQuery(int dbQuery)
        {
            this.dbQuery = dbQuery;
        }

        public int getdbQuerySize()
        {
            return dbQuerySize;
        }

        public void setdbQuerySize(int dbQuerySize)
        {
            this.dbQuerySize = dbQuerySize;
        }

        public int getenableDMSPhaseEvent()
        {
            return enableDMSPhaseEvent;
        }

        public void setenableDMSPhaseEvent(int enableDMSPhaseEvent)
        {
            this.enableDMSPhaseEvent = enableDMSPhaseEvent;
        }

        public int getmaxThreadsProcessedByDms()
        {
            return maxThreadsProcessedByDms;
        }

        public void setmaxThreadsProcessedByDms(int maxThreadsProcessedByDms)
        {
            this.maxThreadsProcessedByDms = maxThreadsProcessedByDms;
        }

        public int getgetLocalObjectsQuotaPct()
        {
            return getLocalObjectsQuotaPct;
        }

        public void setgetLocalObjectsQuotaPct(int getLocalObjectsQuotaPct)
        {
            this.getLocalObjectsQuotaPct = getLocalObjectsQuotaPct;
        }

        public String getresourceType()
        {
            return resourceType;
        }

        public void setresourceType(String resourceType)
        {
            this.resourceType = resourceType;
        }

        public String getowner()
        {
            return owner;
        }

        public void setowner(String owner)
        {
            this.owner = owner;
        }

        public Boolean getcollectThreadCPUUtilizationData()
        {
            return collectThreadCPUUtilizationData;
        }

        public void setcollectThreadCPUUtilizationData(Boolean collectThreadCPUUtilizationData)
        {
            this.collectThreadCPUUtilizationData = collectThreadCPUUtilizationData;
        }

        public Boolean getcollectThreadMemoryAllocationData()
        {
            return collectThreadMemoryAllocationData;
        }

        public void setcollectThreadMemoryAllocationData(Boolean collectThreadMemoryAllocationData)
        {
            this.collectThreadMemoryAllocationData = collectThreadMemoryAllocationData;
        }

        /**
         * Returns the static id captured when the server wrapper was built: "Unobtained" if the
         * lookup failed, null after destoryJVMDAgentMBeanServer.
         */
        public String getMbeanServerId()
        {
            return JVMDAgentMBeanServer.mBeanServerId;
        }

        /**
         * Read from AgentAttr on each call rather than from the serverName field.
         */
        public String getServerName()
        {
            return AgentAttr.getServerName();
        }

        public String getPerfCpuUsedByAgentInSec()
        {
            // Collects the ids of the agent's running threads at call time and passes them in, so
            // threads that have ended are no longer counted.
            PerfCpuUsedByAgentInSec = JVMDiagnosticsMetrics.getJVMDAgentThreadsTotalCpuUtilizationInSec(JVMDiagnosticsMetrics.getJVMDAgentRunningThreadsIds());
            return PerfCpuUsedByAgentInSec;
        }

        public String getPerfMemoryUsedByAgentInMBPerMin()
        {
            PerfMemoryUsedByAgentInMBPerMin = JVMDiagnosticsMetrics.getJVMDAgentThreadsTotalMemoryUtilizationPerMin(JVMDiagnosticsMetrics.getJVMDAgentRunningThreadsIds());
            return PerfMemoryUsedByAgentInMBPerMin;
        }

        public String getDiagJVMDApplicationStartTime()
        {
            DiagJVMDApplicationStartTime = JVMDiagnosticsMetrics.JVMDAgentStartTime();
            return DiagJVMDApplicationStartTime;
        }

        public long getDiagJVMDApplicationStartDurationInMin()
        {
            // The cast to long drops any fractional part of the duration before it is cached and
            // returned.
            DiagJVMDApplicationStartDurationInMin = (long) JVMDiagnosticsMetrics.getDuration();
            return DiagJVMDApplicationStartDurationInMin;
        }

        public String getDiagJVMDHello()
        {
            DiagJVMDHello = AgentAttr.jamHello;
            return DiagJVMDHello;
        }
        
        public String getDiagJVMDIsSupported()
        {
            // The message is rebuilt on each read from the current JVMAttr and OSAttr values, with
            // only the supported or not-supported wording depending on AgentAttr.isNotSupported.
            if(AgentAttr.isNotSupported){
                DiagJVMDIsSupported = "JVMD is NOT supported for " + JVMAttr.vmName + ", " + JVMAttr.ver +" on " + OSAttr.osName + "-" + OSAttr.osVer;
            }else{
                DiagJVMDIsSupported = "JVMD is supported for " + JVMAttr.vmName + ", " + JVMAttr.ver +" on " + OSAttr.osName + "-" + OSAttr.osVer;
            }
            return DiagJVMDIsSupported;
        }


        public String getDiagLastRequestFromManager()
        {
            DiagLastRequestFromManager = JVMDiagnosticsMetrics.getlastRequestFromManager();
            return DiagLastRequestFromManager;
        }

        public long getDiagTotalDataFromManagerInKB()
        {
            // Whole-number division by 1024, so a total of 1500 gives 1 and anything below 1024
            // gives 0.
            DiagTotalDataFromManagerInKB = JVMDiagnosticsMetrics.gettotalDataFromManager() / 1024;
            return DiagTotalDataFromManagerInKB;
        }

        public long getDiagLastDataFromAgentInBytes()
        {
            DiagLastDataFromAgentInBytes = JVMDiagnosticsMetrics.getlastDataFromAgentInBytes();
            return DiagLastDataFromAgentInBytes;
        }

        public long getDiagTotalDataFromAgentInMB()
        {
            // 1048576 is 1024 times 1024; with whole-number division a total of 3,000,000 gives 2.
            DiagTotalDataFromAgentInMB = JVMDiagnosticsMetrics.gettotalDataFromAgentToManager() / 1048576;
            return DiagTotalDataFromAgentInMB;
        }

        public String getDiagLastCommunicationSuccessTime()
        {
            DiagLastCommunicationSuccessTime = JVMDiagnosticsMetrics.getlastCommunicationSuccessTime();
            return DiagLastCommunicationSuccessTime;
        }

        public String getDiagLastCommunicationExceptionTime()
        {
            DiagLastCommunicationExceptionTime = JVMDiagnosticsMetrics.getlastCommunicationExceptionTime();
            return DiagLastCommunicationExceptionTime;
        }

        public String getDiagLastCommunicationExceptionMessage()
        {
            DiagLastCommunicationExceptionMessage = JVMDiagnosticsMetrics.getlastCommunicationExceptionMessage();
            return DiagLastCommunicationExceptionMessage;
        }

        /**
         * Reports false when no instrumentation agent is registered, so the "Instrumenting"
         * attribute is never missing.
         */
        public boolean isInstrumenting(){
            boolean isInstrumenting = false;
            if (ExtDataProviders.getJvmdInstrumentationAgent() != null) {
                isInstrumenting = ExtDataProviders.getJvmdInstrumentationAgent().isInstrumenting();
            }
            return isInstrumenting;
        }

        /**
         * Returns 0 when no instrumentation agent is registered, so 0 may mean either that or a
         * real period of 0.
         */
        public int getThrottlingPeriod(){
            int period = 0;
            if (ExtDataProviders.getJvmdInstrumentationAgent() != null) {
                period = ExtDataProviders.getJvmdInstrumentationAgent().getThrottlingPeriod();
            }
            return period;
        }

        /**
         * When no instrumentation agent is registered, the value is dropped and a later read
         * returns 0.
         */
        public void setThrottlingPeriod(int period){
            if (ExtDataProviders.getJvmdInstrumentationAgent() != null) {
                ExtDataProviders.getJvmdInstrumentationAgent().setThrottlingPeriod(period);
            }
        }

        /**
         * Same fallback as getThrottlingPeriod: 0 when no instrumentation agent is registered.
         */
        public int getThrottlingCount(){
            int count = 0;
            if (ExtDataProviders.getJvmdInstrumentationAgent() != null) {
                count = ExtDataProviders.getJvmdInstrumentationAgent().getThrottlingCount();
            }
            return count;
        }

        /**
         * Dropped silently when no instrumentation agent is registered, so the JMX write succeeds
         * without effect.
         */
        public void setThrottlingCount(int count) {
            if (ExtDataProviders.getJvmdInstrumentationAgent() != null) {
                ExtDataProviders.getJvmdInstrumentationAgent().setThrottlingCount(count);
            }
        }

    }
}
