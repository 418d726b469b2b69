/*
 * Collects agent, JVM and host attributes into static fields and turns them into the hello string
 * the agent sends. setAppServerName detects the hosting server by probing for marker classes, and
 * setJvmID then takes an identifier from the command line, from system properties, or from the
 * server's listen-port data and instance name. loadNativeAndCert finds the native library inside
 * the deployed archive or the exploded WEB-INF tree and copies it to a numbered file in a per-user
 * directory before loading it. The same step opens the certificate stream when secure
 * communication is on. setVips and setJamHello only read these fields, so any field not yet filled
 * appears as null or 0 in the hello buffer.
 */
package zenteto;

import zenteto.appserver.Server;
import zenteto.appserver.ServerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * This class is server specific
 * It loads the native library and sets up the Hello Buffer
 */
public class AgentAttr {
    
    /**
     * Server label. It is null until setAppServerName runs, and empty when nothing is detected or
     * in standalone mode. Because an empty value fails the early-return test, each later call
     * repeats detection unless standalone mode is on.
     */
    public static String appServerName;
    /**
     * Built by setVips as "<canonical host>,IP,host name", with the native address list appended
     * when the native library is needed; it goes into the hello buffer as a single field.
     */
    public static String	vips;
    /**
     * Set by setJvmID from the first source that yields a value. setWebserverData and setIASPort
     * may overwrite it, and a null or empty result becomes Globals.jvmId_default.
     */
    public static String jvmID= null;
    /**
     * Filled only by setIASPort through reflection. It stays 0 otherwise and is still written into
     * the hello buffer.
     */
    public static int rmiPort;
    /**
     * Holds one of three Globals prefixes followed by the '|' separated attributes; it is built by
     * setJamHello.
     */
    public static String jamHello;                      //saved hello
    /**
     * When true, setJamHello reports a heap of 0 and uses the DB-agent prefix, which takes
     * precedence over isNotSupported.
     */
    static boolean isDBAgent=false;
    /**
     * Absolute path of the numbered copy after a successful System.load. loadNativeDefault sets a
     * bare file name instead on HP-UX.
     */
    public static String jamLibLoc;                     //library from which loaded
    /**
     * Set only after System.load or System.loadLibrary returns without a link error.
     * loadNativeAndCert reads it to decide whether to try the library path fallback.
     */
    public static boolean nativeLibLoaded = false;
    /**
     * Selects the unsupported-JVM prefix in setJamHello unless isDBAgent is also set.
     */
    public static boolean isNotSupported=false;
    
    /**
     * Shared logger for every static method here.
     */
    private static AgentLogger log =
            AgentLogger.getInstance(AgentAttr.class);

    
    //for Certificates
    public static InputStream certInputStream=null;
    public static  X509Certificate[] certList=null;
    /**
     * Certificate entry looked up inside the archive. When the library is read from disk, this
     * path is appended to the directory above WEB-INF instead.
     */
    public static final  String RELATIVE_CERT_LOC="WEB-INF/resources/jvmdengine.crt";
    /**
     * Stays -1 until SetAgentCommunicationThreadId stores a real thread id.
     */
    public static long agentCommunicationThreadId=-1;
    /**
     * Keeps -1 as its marker for "not assigned".
     */
    public static long agentWorkerThreadId=-1;
    /**
     * Passed to Method.invoke for methods that take no arguments; reflection accepts null as an
     * empty argument list.
     */
    public static final Object[] nullArguments = null;
    /**
     * Passed to Class.getMethod as the parameter types; reflection treats null as no parameters,
     * so this looks up a no-arg method.
     */
    public static final Class<?>[] nullType = null;
    
    /**
     * Stores the id without any check; any long value, including -1, is accepted.
     */
    public static void SetAgentCommunicationThreadId(long threadId)
    {
        agentCommunicationThreadId=threadId;
    }
    
    /**
     * Tries the marker classes in table order, and the first class that loads decides the label.
     * Two markers can map to the same label, so either one identifies that server. Standalone mode
     * and an already set, non-empty name skip probing entirely.
     */
    private static void setAppServerName(){ 
        
        //return if already set or for the standalone mode
        if(appServerName != null && !appServerName.equals("")) {
            // A non-empty name is final. An empty one falls through and is probed again.
            return;
        }
        else if(jamrun.JamrunMode == true){
            // In standalone mode the name is forced to empty, so ServerFactory later receives ""
            // and no server-specific data is read.
            appServerName = "";
            return;
        }
        
        //if nothing then try and detect and set
        String[][] appServerTypes = {
                {"weblogic.management.Admin", "Weblogic"},      // Weblogic
                {"org.jboss.web.WebServer", "JBoss"},           // JBoss
                {"org.jboss.vfs.VirtualFile", "JBoss"},         // JBoss
                {"org.apache.catalina.startup.Bootstrap", "Tomcat"}, // Tomcat,
                {"com.sun.enterprise.server.ss.provider.ASSelector", "GlassFish"}, // Glassfish,
                {"com.sun.enterprise.glassfish.bootstrap.GlassFishImpl", "GlassFish"}, // Glassfish,
                {"com.sap.engine.boot.Start", "SAP"},           // SAP
                {"com.ibm.ws.http.HttpTransport", "WebSphere"}, //WebSphere
                {"org.apache.jserv.JServ", "Apache JServ"},      // Apache JServ
                {"com.evermind.server.http.EvermindJSPFactory", "IAS"}, // IAS
                {"com.evermind.server.OC4JMonitorThread", "OC4J"} // OC4j
        };
        
        
        // Stops at the first entry whose class is visible to this class loader.
        for(int i=0;i<appServerTypes.length;i++) {
            try {
                          
                // Class.forName loads and initializes the class, so the marker's static
                // initializers run. A missing class or a missing dependency of it is caught below
                // and treated as "not this server".
                Class.forName(appServerTypes[i][0]);
                appServerName = appServerTypes[i][1];
                
                
                return; //appserver found return
            } catch (ClassNotFoundException cex) {
                
            } catch(NoClassDefFoundError ne) {
                
            }
        }
        
        //none matched
        log.info("Unable to recognize the Appserver: " +
                "Port/Requestname information could be missing");
        // Empty rather than null, so later lookups and equals checks do not hit null. It also
        // means the next call probes again.
        appServerName = "";
    }
    
    /**
     * Runs detection first so the factory gets a current label. It returns "Unknown" when the
     * factory has no Server for that label, including the empty one.
     */
    public static String getServerName() {
        setAppServerName();
        Server server = ServerFactory.getInstance(appServerName);
        if(server == null) {
            return "Unknown";
        }
        return server.getServerName();
    }//end of getServerName
    
    
    /*Sets the jvmID - there can be 
     *       1- the jvmID specified at the commandline,
     *       2- oracle.ad4j.uniqueid
     *       3- the value of the property specified by oracle.ad4j.uniqueid.propertyname
     *       4- the listen port reported by the appserver
     *       5- the ONS instance name for IAS
     * the value from any source listed earlier 
     * takes precedence over the later ones
     */
    public static void setJvmID() {
        
        // Later steps branch on appServerName, so it must be set before the identifier sources are
        // tried.
        setAppServerName();
        
        //from commandline
        if(Args.jvmID != null) {
            // The command-line value wins and returns at once. setWebserverData is then skipped,
            // so OSAttr.hostName and hostIP are not taken from the server's listen address.
            jvmID = Args.jvmID;
            log.info("Final jvmID: " + jvmID);
            return;
        }
        
        //from system property 2 mentioned above
        String propName1 = "oracle.ad4j.uniqueid";
        // Second source: a fixed system property naming the identifier directly.
        String jvmIDProp = System.getProperty(propName1);
        if(jvmIDProp != null) {
            jvmID = jvmIDProp;
            log.info("Final jvmID: " + jvmID);
            return;
        }
        
        //from system property 3 mentioned above
        String propName2 = "oracle.ad4j.uniqueid.propertyname";
        // Third source is an indirection: this property holds the name of another property whose
        // value becomes jvmID. For example, if it names "x.id" and -Dx.id=node7 is set, jvmID
        // becomes "node7". If the named property is absent, control falls through.
        propName2 = System.getProperty(propName2);
        if(propName2 != null) {//some property has been specified
            String jvmIDProp1 = System.getProperty(propName2);
            if(jvmIDProp1 != null) { //that property has a value
                jvmID = jvmIDProp1;
                log.info("Final jvmID: " + jvmID);
                return;
            } //no value for jvmID
        }
        
        //now if we get here jvmIDProp wont be set. so lets override with anything that
        //might be specified by the server
        setWebserverData();
        
        // Runs after setWebserverData, so a non-empty ONS instance name replaces a port-based
        // jvmID.
        if("IAS".equals(appServerName)) {
            setIASPort();
        }
        //final check is for jvmID to be null or empty
        if(jvmID == null || jvmID.length() < 1) {
            // Covers a server that reported no enabled port and no instance name.
            jvmID = Globals.jvmId_default;
        }
        log.info("Final jvmID: " + jvmID);
        
    }//end of setJvmID
    
    
    /**
     * Takes server related data like port/ipaddress from the
     * getServerData() method of the matching class in the zenteto.appserver package
     * and sets the jvmID and host name/IP from it
     */
    private static void setWebserverData() {
        
        // A label with no matching Server leaves jvmID untouched, so setJvmID falls back to the
        // default.
        Server server = ServerFactory.getInstance(appServerName);
        if(server == null) {
            return; //no jvmID set yet
        }
        
        // Raw map read through String casts. A value of another type would throw
        // ClassCastException to the caller.
        Map serverData = server.getServerData();
        if(serverData == null) {
            return; //no jvmID set yet
        }
        
        String SSLListenPortEnabled = (String)serverData.get("SSLListenPortEnabled");
        
        // The SSL port is preferred when its flag is exactly "true". In that case the plain port
        // is never consulted, even if no SSL port is present. For example, ListenPort "7001" with
        // ListenPortEnabled "true" and no SSL flag gives "7001:plain".
        if(SSLListenPortEnabled != null && SSLListenPortEnabled.equals("true")) {
            String SSLListenPort = (String)serverData.get("SSLListenPort");
            if(SSLListenPort != null) {
                jvmID = SSLListenPort + ":ssl";
            }
        }
        else {
            String listenPort = (String)serverData.get("ListenPort");
            String ListenPortEnabled = (String)serverData.get("ListenPortEnabled");
            if(listenPort != null && ListenPortEnabled != null &&
                    ListenPortEnabled.equals("true") ) {
                jvmID = listenPort + ":plain";
            }
        }
        
        // Expects "name/ip". For example, "hostA/ipA" sets hostName "hostA" and hostIP "ipA". A
        // value without '/' leaves both OSAttr fields unchanged.
        String listenAddress = (String)serverData.get("ListenAddress");
        if(listenAddress != null) {
            int pos = listenAddress.indexOf("/");
            if(pos != -1) {
                OSAttr.hostName = listenAddress.substring(0,pos);
                OSAttr.hostIP = listenAddress.substring(pos + 1);
            }
        }
    }//end of setWebserverData
    
    
    /**
     * Works in two independent halves. First it reads the RMI port reflectively from the server's
     * singleton; each failure there is logged and skipped. Then it derives an instance name from
     * ONS system properties and stores it in jvmID when non-empty.
     */
    private static void setIASPort() {
        
        
        try {
            // The class may be absent. The ClassNotFoundException is caught at the end, and the
            // ONS half still runs.
            Class aClass = Class.forName("com.evermind.server.ApplicationServer");
            Method getInstanceMethod = null;
            Object applicationServerObj = null;
            //ApplicationServer.getInstance() is tried first to get the instance
            //if not available try getting com.evermind.server.ApplicationServer.instance
            if (aClass != null) {
                try {
                    // A public no-arg getInstance is preferred. Only when it is missing is the
                    // static field read directly.
                    getInstanceMethod = aClass.getMethod("getInstance");
                } catch (NoSuchMethodException nsme) {
                    log.warning("com.evermind.server.ApplicationServer.getInstance() NOT FOUND");
                    Field field = null;
                    try {
                        // The field may be non-public, hence setAccessible. For a static field,
                        // the object passed to get is ignored.
                        field = aClass.getDeclaredField("instance");
                        field.setAccessible(true);
                        try {
                            applicationServerObj = field.get(aClass);
                        } catch (IllegalAccessException ile) {
                            log.warning("Unable to get value for com.evermind.server.ApplicationServer.instance");
                        }
                    } catch (NoSuchFieldException nsfe) {
                        log.warning("com.evermind.server.ApplicationServer.instance NOT FOUND");
                    }
                }
            }
            if (getInstanceMethod != null) {
                try {
                    // getInstance is static, so the receiver argument is ignored and the returned
                    // singleton is used for getRMIPort.
                    applicationServerObj = getInstanceMethod.invoke(aClass);
                    log.fine("Obtained the Instance for com.evermind.server.ApplicationServer");
                } catch (IllegalAccessException ile) {
                    log.warning("Exception invoking getInstance" + ile.getMessage());
                } catch (InvocationTargetException ite) {
                    log.warning("Exception invoking getInstance" + ite.getMessage());
                }
            }
            if (applicationServerObj != null) {
                try {
                    // getRMIPort is looked up on the same class and invoked on the singleton. Its
                    // result is cast to Integer before being stored in rmiPort.
                    Method getRMIPortMethod = aClass.getMethod("getRMIPort");
                    log.fine("Found method getRMIPort");
                    try {
                        Integer iasport = (Integer) getRMIPortMethod.invoke(applicationServerObj);
                        log.info("Found IAS Port " + iasport.intValue());
                        rmiPort = iasport.intValue();
                    } catch (IllegalAccessException ile) {
                        log.warning("Exception invoking getRMIPort" + ile.getMessage());
                    } catch (InvocationTargetException ite) {
                        log.warning("Exception invoking getRMIPort" + ite.getMessage());
                    }
                } catch (NoSuchMethodException nsme) {
                    log.warning("getRMIPort method not found");
                }
            }
        } catch (ClassNotFoundException cnfe) {
            log.warning("com.evermind.server.ApplicationServer not found");
        }
        
        // Without an instance name, jvmID keeps whatever the earlier sources set.
        String onsInstance = System.getProperty("oracle.ons.instancename");
        if (onsInstance == null)
        {
            log.warning("onsInstance is null");
            return;
        }
        String indexId = System.getProperty("oracle.ons.indexid");
        // The index property is joined with a dot. For example, instance "inst1.hostA" with index
        // "2" gives "inst1.hostA.2".
        onsInstance = onsInstance + "." + indexId;
        
        
        
        String localHostName;
        try {
            // A failed lookup becomes "", which skips the stripping loop below.
            localHostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException unkhe) {
            localHostName = "";
        }
        if(localHostName==null)
        {
            localHostName = "";
        }
        String instance = "";
        //If there is a host name, strip every "." + host name from the instance
        if(!localHostName.equals("")) {
            // Removes every ".<host>" occurrence and keeps the pieces around it. For example,
            // "inst1.hostA.2" with host "hostA" finds ".hostA" at index 5, collects "inst1",
            // leaves ".2", and ends as "inst1.2".
            String matchingString = "." + localHostName;
            while(onsInstance.indexOf(matchingString)!=-1)
            {
                int tmpIndex = onsInstance.indexOf(matchingString);
                instance = instance + onsInstance.substring(0, tmpIndex);
                onsInstance = onsInstance.substring(onsInstance.indexOf(matchingString)+matchingString.length());
            }
            
            //we will need to attach the rest of the string
            instance = instance + onsInstance;
        } else {
            instance = onsInstance;
        }
        log.fine("Instance is " + instance);
        
        // An empty result leaves the earlier jvmID in place.
        if(!instance.equals("")) {
            jvmID = instance;
        }
    }
    
    /**
     * Tries the bundled copy first. System.loadLibrary on java.library.path is used only when the
     * native library is needed, was not loaded, and certificate loading did not fail. A
     * certificate failure therefore prevents both loads.
     */
    public static void loadNativeAndCert() {
        
        // Its boolean result is ignored; nativeLibLoaded and Globals.certsNeededAndLoaded carry
        // the outcome instead.
        loadNativeAndCertHelper();
        
        if(Globals.needNative == true  &&  nativeLibLoaded == false && Globals.certsNeededAndLoaded == true) {
            loadNativeDefault();
        }
        
        
    }//end of loadNativeAndCert
    
    
    /**
     * Maps os.name and os.arch to a platform directory and file extension, then rejects
     * unsupported combinations. It then loops: copy the library to a numbered file, load it, and
     * return true. When the library is already bound to another class loader, it retries with the
     * next number. Any other failure returns false.
     */
    private static boolean loadNativeAndCertHelper() {
        // Reset on every call, so a branch that does not assign it leaves the platform reported as
        // 32 bit.
        OSAttr.bitArchitecture = "32 bit"; //default
        String OBJ_HOME = "jamcapability";
        String JVMD_HM = "zenteto";
        
        //library directory inside WEB-INF; 64 bit sparc/ia64/ppc use lib64
        String libDirName="lib";
        
        String osName  = System.getProperty("os.name");
        log.fine("OS is " + osName);
        String arch    = System.getProperty("os.arch");
        log.fine("arch is " + arch);
        String libExt = null;
        
        // Mapped to 32-bit Linux i386 with ".so", which the support check below then rejects.
        if (osName.equals("JRVE")) {
            osName = "Linux";
            arch = "i386";
            libExt = ".so";
            OSAttr.bitArchitecture = "32 bit";
            log.warning("lnkLibsAllowAll should be set to TRUE.\n");
        } else if (osName.equals("Linux")) {
            if (arch.equals("x86")) {
                arch = "i386";
                OSAttr.bitArchitecture = "32 bit";
            } else if (arch.equals("amd64")) {
                OSAttr.bitArchitecture = "64 bit";
                arch = "x86_64";
            }
            libExt = ".so";
        } else if (osName.equals("SunOS")) {
            // SunOS archs keep their names here; sparcv9 is renamed to "sparc" further down.
            libExt = ".so";
            if(arch.equals("sparcv9")) {
                OSAttr.bitArchitecture = "64 bit";
            } else if (arch.equals("amd64")) {
                OSAttr.bitArchitecture = "64 bit";
            } else {
                OSAttr.bitArchitecture = "32 bit";
            }
        } else if (osName.equals("HP-UX")) {
            // Three separate tests set the extension and width, but any HP-UX platform is rejected
            // by the check below whatever they set.
            if (arch.equals("PA_RISC2.0")) { //32 bit
                arch   = "9000-785";
                libExt = ".sl";
                OSAttr.bitArchitecture = "32 bit";
            }
            if (arch.equals("IA64W")) {  //64 bit
                arch   = "ia64";
                libExt = ".so";
                OSAttr.bitArchitecture = "64 bit";
            }
            if (arch.equals("IA64N")) {  //32 bit
                arch   = "ia64";
                libExt = ".so";
                OSAttr.bitArchitecture = "32 bit";
            }
        } else if(osName.equals("AIX")) {
            // Only ppc64 counts as 64 bit. Any other AIX arch keeps the 32-bit default and is
            // rejected below.
            if(arch.equals("ppc64")) {
                arch   = "ppc";
                libExt = ".so";
                OSAttr.bitArchitecture = "64 bit";
            } else {
                libExt = ".so";
            }
        } else if (osName.regionMatches(0,"Windows",0,7)) {
            libExt = ".dll";
            osName = "win";
        } else {
            log.info(
                    "Platform [" +
                    osName + "/" + arch +
                    "] lacks support for auto library load, trying LD_LIBRARY_PATH...");
            // Returning false lets loadNativeAndCert fall back to System.loadLibrary when the
            // native library is needed.
            return false;
        }
        
        //the architecture is not supported
        if(  osName.equals("HP-UX") ||  ( (osName.equals("Linux") ||
                    osName.equals("SunOS") ||
                    osName.equals("AIX")) &&  OSAttr.bitArchitecture.equals("32 bit")
                    ) ) {
            // Reached for HP-UX and for 32-bit Linux, SunOS or AIX. No copy or certificate stream
            // is attempted, but loadNativeAndCert may still try the library path fallback.
            log.severe(OSAttr.bitArchitecture + " architecture on, platform [" +
                    osName + "/" + arch + "] is not supported by Jvmd agent");
            
            return false;
        }
        
        // 64-bit sparc, ia64 and ppc libraries live under "lib64"; every other arch uses "lib".
        // For example, Linux amd64 yields osName "Linux/x86_64" and the entry
        // "WEB-INF/lib/Linux/x86_64/libzenteto.so".
        if ((arch != null) && (!arch.equals(""))) {
            if (arch.equals("sparcv9")) {
                arch    = "sparc";
                libDirName = libDirName + "64";
            } else if (arch.equals("ia64") && OSAttr.bitArchitecture ==  "64 bit") {
                libDirName = libDirName + "64";
            } else if (arch.equals("ppc") && OSAttr.bitArchitecture == "64 bit") {
                libDirName = libDirName + "64";
            }
            
            osName = osName + "/" + arch;
        }
        
        
        // The path is relative to the lib directory, and the copy step prefixes it with WEB-INF
        // and libDirName.
        String inLibLoc = osName + "/lib" + JVMD_HM + libExt;
        
        //The native library for Capability and Jvmd have to be in the same directory
        
        String inLibLoc2 = osName + "/lib" + OBJ_HOME + libExt;
        
        log.info("Library location: " + inLibLoc + ", " + inLibLoc2);                  
        
        // Carries the last file number between passes. Each copy starts at instance + 1, so a
        // retry never reuses a copy that another class loader has already bound. For example, a
        // first pass writes ".1", loading fails with the class-loader message, and the next pass
        // tries ".2".
        int instance = 0;
        while (true) {
            String baseLib = JVMD_HM;
            String libLoc = copyToTempLocAndCreateCertStream(libDirName, baseLib, libExt, inLibLoc, instance,osName);
            // A null result covers every copy or certificate failure as well as needNative being
            // false. A library that is not needed therefore still ends with false here.
            if(libLoc == null || libLoc.equals("")){
                return false;
            }
            // Parses the number after the last '.', which the copy step always appends. For
            // example, ".../libzenteto.so.3" gives 3.
            instance = Integer.valueOf(
                    libLoc.substring(libLoc.lastIndexOf(".") + 1, libLoc.length())).intValue();
            
            try {
                if(Globals.needNative == true) {
                    // System.load needs the absolute path that the copy step returns.
                    System.load(libLoc);
                    log.info("Library [" + libLoc + "] loaded successfully.");
                    nativeLibLoaded = true;
                }
                jamLibLoc = libLoc; //lets set jamLibLoc
                
                //vendor type 3 also needs the Capability library copied
                if(JVMAttr.vendType==JVMAttr.IBM_JVM)
                {
                    baseLib = OBJ_HOME;
                    String returLibLoc2 = copyToTempLocAndCreateCertStream(libDirName, baseLib, libExt, inLibLoc2, instance, osName);
                    if(returLibLoc2 != null && !("".equals(returLibLoc2)))
                    {
                        log.info("Capability library copied to " + returLibLoc2);
                    }
                }
                
                return true;
            } catch (UnsatisfiedLinkError e) {
                log.info(">>java.library.path: " + 
                        System.getProperty("java.library.path"));
                // Do not print the exception for classLoaderName checks
                if(e.getMessage().toLowerCase().
                        indexOf("already loaded in another classloader") == -1) {
                    log.warning("loadNative Exception loading [" 
                            + libLoc + "] " + e.getMessage());
                    e.printStackTrace();
                    return false;
                } else {
                    log.info("Skipping library [" + 
                            libLoc + "] loaded in prev classloader");
                }
            }
            
        }
        
        
    }//end of loadNativeAndCertHelper
    
    /**
     * System.loadLibrary maps a name to the platform file name, lib<name>.so on Unix and
     * <name>.dll on Windows. On Windows the "lib" prefix is added so that it resolves to
     * libzenteto.dll. A failure is only logged, and nativeLibLoaded stays false.
     */
    private static void loadNativeDefault() {
        String JVMD_HM = "zenteto";
        if(System.getProperty("os.name").startsWith("Windows")) {
            JVMD_HM = "lib" + JVMD_HM;
        }
        try {
            
            System.loadLibrary(JVMD_HM);
            nativeLibLoaded = true;
        }
        catch(UnsatisfiedLinkError e) {
            log.info(">>java.library.path: " +
                    System.getProperty("java.library.path"));
            log.warning("Native load failed. Caused by the following exception");
            e.printStackTrace();
        } 
        // On HP-UX no "lib" prefix was added above, so this yields "libzenteto.sl" as a bare name
        // rather than a path.
        if(System.getProperty("os.name").startsWith("HP-UX")) {
            jamLibLoc = "lib" + JVMD_HM + ".sl";
        } 
        
    }//end of loadNativeDefault
    
    /**
     * Resolves a "vfs:" location by opening its URL connection and reflectively calling
     * getPhysicalFile on the content object. Any exception, including a missing method, is logged,
     * and the input string is returned unchanged.
     */
    private static String getPhysicalPath(String path) {
        String fileName = path;
        //resolves a JBoss vfs URL to the physical file
        try {
            log.finer("getPhysicalPath : Input file = " + fileName);
            URL url = new URL(fileName);
            Object content = url.openConnection().getContent();
            
            Method m = content.getClass().getMethod("getPhysicalFile", nullType);
            if(null == m) {
                log.warning("Method 'getPhysicalFile' not found in class " +
                        content.getClass());
                return fileName;
            }
            
            // Only a File result replaces the path; anything else keeps the vfs string.
            Object obj = m.invoke(content, nullArguments );
            if (obj instanceof File) {
                fileName = ((File)obj).getAbsolutePath();
                log.finer("Absolute Path : " + fileName);
            } else {
                log.warning("Invalid class : " + obj.getClass().getName());
            }
        } catch(Exception ex) {
            log.warning("Exception while getting Physical file location  : " + ex);
        }
        
        return fileName ;
    }//end of getPhysicalPath
    
    
    
    /**
     * Finds where Agent.class was loaded from and turns that location into a file path. It decides
     * between an archive and an exploded directory, opens the library from WEB-INF, and as a side
     * effect opens certInputStream when secure communication is on outside PaaS mode. It then
     * copies the bytes to "<dir>lib<base><ext>.<n>", reusing an identical existing file. It
     * returns that path, or null on any failure or when the native library is not needed.
     */
    private static String copyToTempLocAndCreateCertStream(String libDirName, String baseLib, 
            String libExt, String inLibLoc, 
            int instance, String osName) {
        String libLoc="";
        String srcLibLoc = null;
        InputStream is = null;
        JarEntry je = null;
        JarEntry je1 = null;
        JarFile jarFile = null;
        boolean rightFile = true;
        boolean isValidZipFile = true;
        long checkval = 0;
        // A single 16 KB buffer is shared by the source read and the verification read.
        int chunk = 16384;
        byte dataChunk[]=new byte[chunk];
        
        CRC32 crcObj = new CRC32();
        
        // The code source of Agent, not of this class, determines which archive or directory is
        // searched.
        ProtectionDomain pd = Agent.class.getProtectionDomain();
        CodeSource cs = null;
        if (pd == null) {
            log.warning("getProtectionDomain() returned null");
        }
        if (pd != null) {
            cs = pd.getCodeSource();
        }
        if (cs == null) {
            log.warning("getCodeSource() returned null");
        }
        URL ur = null;
        if (cs != null) {
            ur = cs.getLocation();
        }
        String tmpstr=null;
        if (ur == null) {
            log.warning("getLocation() returned null");
            // Falls back to the URL of the class file itself, which the prefix stripping below
            // treats like any other location.
            URL tmpURL = Agent.class.getResource("Agent.class");
            tmpstr = tmpURL.toString();
        } else {
            tmpstr = ur.toString();
            if(tmpstr != null) {
                //decode encoded spaces in the location
                tmpstr = tmpstr.replaceAll("%20", " ");
            }
        }
        
        
        // Only a "vfs:/" location with appServerName "JBoss" goes through reflective resolution;
        // other locations for that label have their scheme stripped by hand.
        boolean isJBossVFS = false;
        if( ("JBoss".equals(appServerName)) &&
                (tmpstr != null) && (tmpstr.startsWith("vfs:/")) ) {
            isJBossVFS = true;
        }
        if(isJBossVFS) {
            tmpstr = getPhysicalPath(tmpstr);
        } else if("JBoss".equals(appServerName)) {
            if(tmpstr.indexOf(":/")==-1)
            {
                log.info("tmpstr [" + tmpstr + "] does not contain :/");
                return null;
            }
            // Drops everything up to and including ":/", then restores the leading "/" off
            // Windows. For example, "file:/opt/app/x.war" becomes "/opt/app/x.war".
            tmpstr = tmpstr.substring(tmpstr.indexOf(":/") + 2);
            if(tmpstr==null) {
                log.warning("loadNative() could not extract the path of Native to be loaded");
                return null;
            }
            if(!osName.startsWith("win")){
                tmpstr = "/" + tmpstr;
            }
        } else if (tmpstr.startsWith("file:/") &&
                System.getProperty("os.name").startsWith("Windows")) {
            // Drops "file:/" so that "file:/C:/app/" becomes "C:/app/".
            tmpstr = tmpstr.substring(6);
        } else {
            // Drops a five-character scheme such as "file:". For example,
            // "file:/opt/app/WEB-INF/classes/" becomes "/opt/app/WEB-INF/classes/".
            tmpstr = tmpstr.substring(5);
        }
        
        
        String instr = tmpstr;
        
        if("IAS".equals(appServerName)) {
            // Makes the path end the way the exploded branch below expects, so its
            // "classes/zenteto/Agent.class" search succeeds.
            instr = instr + "WEB-INF/classes/zenteto/Agent.class";
        }
        
        File f = new File(instr);
        
        // When the parent of the location is not a directory, trailing components are stripped
        // until the remaining path opens as a zip. For example, "/d/app.war/WEB-INF/classes" tries
        // "/d/app.war/WEB-INF" and then "/d/app.war". Running out of '/' returns null.
        if(!isJBossVFS && "JBoss".equals(appServerName)) { //jboss
            
            if (instr.lastIndexOf("/") == -1) {
                //Means that this is not a path, report error
                log.info("tmpStr [" + instr + "] is not a path");
                return null;
            }
            
            String ldir = instr.substring(0, instr.lastIndexOf("/"));
            
            File fwar = new File(ldir);
            
            if (!fwar.isDirectory()) {
                //walk up the path until an archive is found
                
                boolean needset = true;
                while (needset == true) {
                    if (instr.lastIndexOf("/") == -1) {
                        //Means that this is not a path, report error
                        log.info("tmpStr [" +  instr + "] is not a valid path");
                        return null;
                    }
                    
                    // When the last '/' sits directly after the first '!', as in "/d/app.war!/x",
                    // the cut is made at the '!' and gives "/d/app.war".
                    if (instr.indexOf("!") != -1 && instr.lastIndexOf("/") - 1 == instr.indexOf("!")) {
                        instr = instr.substring(0, instr.indexOf("!"));
                    } else {
                        instr = instr.substring(0, instr.lastIndexOf("/"));
                    }
                    
                    f = new File(instr);
                    needset = false;
                    
                    try {
                        // Used only as a probe. ZipException is an IOException, so any path that
                        // fails to open keeps the loop walking upward.
                        new ZipFile(f).close();
                        
                    } catch (IOException e) {
                        needset = true;
                    }
                }
            }
        } else {  // simple appserver jar or directory
            // A directory code source is pointed at zenteto/Agent.class inside it, so the lookup
            // of "classes/zenteto/Agent.class" below can find the WEB-INF root. For example,
            // "/app/WEB-INF/classes/" leads to "/app/WEB-INF/lib/Linux/x86_64/libjamagent.so".
            if (f.isDirectory()) {
                // Keeps the appended class path from merging with the last directory name.
                if (instr.charAt(instr.length() - 1) != '/') {
                    instr = instr + "/";
                }
                instr = instr + "zenteto/Agent.class";
                f = new File(instr);
            }
        }
        
        // Decides between the archive branch and the exploded branch. A missing file raises a
        // plain IOException, which is logged but keeps isValidZipFile true, so the JarFile open
        // below fails and null is returned.
        try {
            new ZipFile(f).close();
            
        } catch (ZipException e) {
            isValidZipFile = false;
        } catch (IOException ie) {
            log.warning("loadNative() Error reading war file ["
                    + instr + "] " + ie.getMessage());
        }
        
        
        if(isValidZipFile) {
            try {
                // Looks up the library entry and the certificate entry in the same archive. Which
                // branch runs depends only on whether the library entry exists.
                jarFile = new JarFile(f);
                je = jarFile.getJarEntry("WEB-INF/" + libDirName + "/" + inLibLoc);
                je1 = jarFile.getJarEntry(RELATIVE_CERT_LOC);
                
                if (je == null) {
                    // The library is not inside the archive, so it is read from the WEB-INF tree
                    // named in instr; an archive path without "WEB-INF" names no such tree.
                    if (instr.lastIndexOf("WEB-INF") == -1) {
                        log.warning("Unable to locate : 'WEB-INF/" + libDirName + "/" + inLibLoc + "' in '"+instr+"'");
                        return null;
                    }
                    // A jar inside WEB-INF/lib reads the library from the tree next to it. For
                    // example, "/d/app/WEB-INF/lib/agent.jar" gives
                    // "/d/app/WEB-INF/lib/Linux/x86_64/libzenteto.so".
                    srcLibLoc =
                            instr.substring(0, instr.lastIndexOf("WEB-INF")) + "WEB-INF/" + libDirName + "/" + inLibLoc;
                    log.fine(
                            "Locating agent native library " + srcLibLoc);
                    
                    try {
                        // An open failure is logged and leaves the stream null, which the check
                        // after certificate handling turns into a null return.
                        if(Globals.needNative == true) {
                            is = new FileInputStream(srcLibLoc);
                        }
                    } catch(IOException e) {
                        log.warning("Unable to locate : 'WEB-INF/" + libDirName + "/" + inLibLoc + "' in '"+instr+"'");
                        log.warning("Library '"+srcLibLoc+"' could not be opened for reading. " + e.getMessage());
                        
                    }
                    
                    try {
                        if(!(srcLibLoc.indexOf("WEB-INF") == -1)) {
                            // The certificate is opened at most once per process, because a
                            // non-null certInputStream skips it. It is opened only for secure
                            // communication outside PaaS mode, from the directory above WEB-INF.
                            if (Args.secureCommn == true && certInputStream==null && Args.paasMode==false ) {
                                String certLocation =srcLibLoc.substring(0, srcLibLoc.lastIndexOf("WEB-INF")) +"/"+RELATIVE_CERT_LOC;
                                File certInputFile = new File(certLocation);
                                certInputStream=new FileInputStream(certInputFile);
                            }
                        } else {
                            log.warning("loadNative() Could not find WEB-INF in inLibLoc="+srcLibLoc + " for reading certificate");
                        }
                        
                    } catch(IOException e) {
                        log.warning("Error in reading certificates at location : " +
                                (srcLibLoc.substring(0, srcLibLoc.lastIndexOf("WEB-INF")) + "/"+RELATIVE_CERT_LOC)
                                + e.getMessage());
                        // Clearing the flag also stops loadNativeAndCert from trying its library
                        // path fallback.
                        Globals.certsNeededAndLoaded =false;
                        return null;
                    }//end of cerificate loading
                    
                } else { //native is located in the war
                    
                    
                    try {
                        // The stream comes from the archive entry, so no file on disk is needed
                        // for the library.
                        if(Globals.needNative == true) {
                            is = jarFile.getInputStream(je);
                        }
                    } catch(IOException e) {
                        log.severe(e.getMessage());
                    }
                    //load certs, if needed
                    try {
                        // Uses the same once-per-process rule as the on-disk branch, but reads the
                        // certificate entry from the archive.
                        if (Args.secureCommn == true && certInputStream==null &&  Args.paasMode==false ) {
                            certInputStream=jarFile.getInputStream(je1);
                        }
                    } catch(IOException e) {
                        log.severe("Error in loading certificate : " + e.getMessage());
                        // Sets the same flag as the on-disk branch, and has the same effect on the
                        // fallback load.
                        Globals.certsNeededAndLoaded = false;
                        return null;
                    }//end of certificate reading
                }//end of war with native
                
            } catch (IOException e) {
                // Reached when the archive cannot be opened as a jar, including the missing-file
                // case let through by the zip probe.
                log.warning("loadNative() Error reading [WEB-INF/"
                        + libDirName + "/" + inLibLoc + "] from [" + instr + "]");
                return null;
            }
        } else { //exploded case
            // The library sits beside the classes directory. For example,
            // "/d/app/WEB-INF/classes/zenteto/Agent.class" gives
            // "/d/app/WEB-INF/lib/Linux/x86_64/libzenteto.so".
            log.info("instr tmpstr is " + instr);
            log.info("instr is " + instr.lastIndexOf("classes/zenteto/Agent.class"));
            // instr must contain "classes/zenteto/Agent.class"; otherwise lastIndexOf gives -1
            // and substring throws StringIndexOutOfBoundsException.
            srcLibLoc =
                    instr.substring(0, instr.lastIndexOf("classes/zenteto/Agent.class")) + libDirName + "/" + inLibLoc;
            try {
                if(Globals.needNative == true) {
                    is = new FileInputStream(srcLibLoc);
                }
            } catch (IOException ie) {
                log.severe(ie.getMessage());
            }
            
            try {
                
                // Only a path containing WEB-INF can locate the certificate. Otherwise a warning
                // is logged and the library load continues without one.
                if(!(srcLibLoc.indexOf("WEB-INF") == -1)) {
                    if (Args.secureCommn == true && certInputStream==null && Args.paasMode==false ) {
                        String certLocation =srcLibLoc.substring(0, srcLibLoc.lastIndexOf("WEB-INF")) +"/"+RELATIVE_CERT_LOC;
                        File certInputFile = new File(certLocation);
                        certInputStream=new FileInputStream(certInputFile);
                    }
                } else {
                    log.warning("loadNative() Could not find WEB-INF in inLibLoc="
                            +srcLibLoc
                            + " for reading certificate");
                }
                
            } catch(IOException e) {
                log.severe("Certificates could not be loaded from location : " + 
                        (srcLibLoc.substring(0, srcLibLoc.lastIndexOf("WEB-INF")) + "/"+RELATIVE_CERT_LOC)
                        + e.getMessage());
                // Same effect as in the archive branch: null here and no later library path
                // fallback.
                Globals.certsNeededAndLoaded =false;
                return null;
            }//end of exploded certificate logic
        }//end of exploded case
        
        // Reached after certificate handling, so a caller that only needs certificates still gets
        // certInputStream opened.
        if(Globals.needNative == false) {
            return null;
        }
        
        if (is == null) {
            log.warning("loadNative() Invalid stream from [" + srcLibLoc + "]");
            return null;
        }
        // The whole library is held in memory while the CRC is computed, so the same bytes are
        // written and compared against every candidate file.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            int numRead;
            while ((numRead = bis.read(dataChunk, 0, chunk)) != -1) {
                crcObj.update(dataChunk, 0, numRead);
                baos.write(dataChunk, 0, numRead);
            }
            bis.close();
            bis = null;
            is.close();
            is = null;
        } catch (IOException e) {
            log.warning("loadNative() Error Reading from [" + srcLibLoc + "] " + e.getMessage());
            return null;
        }
        
        // Overwritten below by the length of each candidate file before the comparison.
        checkval = baos.size();
        
        // On Windows, Args.libDir is used as is, and "lib..." is appended directly, so it must end
        // with a separator. Elsewhere a per-user directory ending in "/" is added, such as
        // "/tmp/jvmd_svc/" for user svc.
        String libLocDir = Args.libDir;
        
        try {
            if (!osName.toLowerCase().startsWith("win")) {
                String user = System.getProperty("user.name");
                if (user != null && user.length() > 0) {
                    String suspectPath = libLocDir+"/jvmd_"+user+"/";
                    libLocDir = suspectPath;
                    File suspectFile = new File(suspectPath);
                    // mkdirs result is not checked. If the directory is missing, the write below
                    // fails and null is returned.
                    suspectFile.mkdirs();
                }
            }
        } catch (Exception ex) {
            log.warning(
                    "Failed to create load dir " + ex);
        }
        
        //find the first instance file that is either new or identical to the library
        while (rightFile) {
            // Numbers grow from the caller's instance. An absent file is written and accepted. An
            // existing file is reused only when its length and CRC match the in-memory bytes,
            // otherwise the next number is tried. For example, ".1" with different content and
            // ".2" absent gives ".2".
            instance += 1;
            String outLibLoc = libLocDir+"lib"+baseLib+libExt+"." + instance;
            libLoc = outLibLoc;
            File outLibFile = null;
            CRC32 crcObj1 = new CRC32();
            outLibFile = new File(outLibLoc);
            
            if (!outLibFile.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(outLibLoc);
                    baos.writeTo(fos);
                    fos.close();
                    fos = null;
                    if (osName.startsWith("HP-UX")) {
                        try {
                            Runtime rt = Runtime.getRuntime();
                            // On HP-UX the copy is made executable with an external chmod.
                            // Interruption of the wait is ignored.
                            rt.exec("chmod 755 " + outLibLoc).waitFor();
                        } catch(InterruptedException ie){
                        } catch (java.lang.SecurityException se) {
                            log.warning(
                                    "loadNative(): Unable to set +x on [" + outLibLoc + "] [" + se.getMessage() + "]");
                        }
                    }
                    
                    
                    outLibFile = new File(outLibLoc);
                    log.info("loadNative() Wrote to [" + outLibLoc + "]");
                    // A freshly written file ends the loop here, so the comparison below decides
                    // only for a file that already existed.
                    rightFile = false;
                } catch (IOException e) {
                    log.warning("loadNative() Unable to write to [" + outLibLoc + "] " + e.getMessage());
                    return null;
                }
            }
            
            // Applies to both fresh and existing candidates; an unreadable one aborts with null
            // rather than trying the next number.
            if (!(outLibFile.exists() && outLibFile.isFile() && outLibFile.canRead())) {
                log.warning(
                        "loadNative() file [" + outLibLoc + "] is not readable");
                return null;
            }
            
            checkval = outLibFile.length();
            
            try {
                // Recomputes the CRC from disk with the shared buffer; the in-memory CRC in crcObj
                // stays unchanged.
                InputStream ins = new FileInputStream(outLibLoc);
                int numRead;
                while ((numRead = ins.read(dataChunk, 0, chunk)) != -1) {
                    crcObj1.update(dataChunk, 0, numRead);
                }
                ins.close();
                ins = null;
            } catch (IOException e) {
                log.warning(
                        "loadNative() Error Reading from [" + outLibLoc + "] " + e.getMessage());
                return null;
            }
            
            // Length and CRC must both match before an existing file is reused.
            if (checkval == baos.size() && crcObj.getValue() == crcObj1.getValue()) {
                rightFile = false;
            }
        }
        
        // The path of the accepted file, whose number the caller parses to continue counting.
        return libLoc;
    }//end of copyToTempLocAndCreateCertStream
    
    public static void setJamHello() {
        
        
        //the DB agent reports zero heap
        long maxMem = JVMAttr.maxHeap;
        if(isDBAgent)
        {
            maxMem=0;
        }
        //Hello Buffer: '|' separated JVM, host, agent and AppServer attributes
        
        String newVer = null;
        
        if(JVMAttr.ver != null) {
            newVer = JVMAttr.ver.replace('_','.');
        } else {
            newVer = "";
        }
        
        String tmpstr =
                JVMAttr.vend + "|" + newVer + "|" + jvmID + "|" + OSAttr.osName
                + "|" + OSAttr.userName + "|" + Args.logLevel + "|" + maxMem +
                "|" + OSAttr.ncpu + "|" + Args.jvmIdProp + "|" + Args.grpIdProp
                + "|" + vips + "|" + rmiPort +   "|" + Args.pool
                + "|" + Args.optLevel +  "|" + Args.owner +  "|" + Args.resourceType
                + "|" + appServerName + "|" + JVMAttr.mainClass + "|" + JVMAttr.jvmStartTime
                + "|" + OSAttr.ENV_VARS.replace('|', '\u001D')
                + "|" + JVMAttr.jvmClassPath + "|"
                + (ExtDataProviders.isBCILoaded() ? "Y" : "N") + "|" + (Args.jamEnableMonitoring ? "Y" : "N")
            + "|" + JVMAttr.jvmArgs + "|" +
                AgentVer.ver + Globals.JAMEOT;
        
        
        
        
        
        // Prefix precedence is DB agent first, then unsupported, then active.
        if(isDBAgent)
        {
            jamHello = Globals.dbAgentJVM + tmpstr;
        } else if(isNotSupported)
        {
            jamHello = Globals.unsupportedJVM + tmpstr; //Unsupported JVM
        }
        else{
            jamHello = Globals.activeJVM + tmpstr; //Supported JVM
        }
        
        log.fine(
                "Hello Buffer: " + jamHello);
        
    }//end of setJamHello
    
    /**
     * With no configured host name and outside PaaS mode, the canonical name goes in brackets,
     * followed by OSAttr.hostIP and OSAttr.hostName; a failed lookup gives "<>". Otherwise
     * Args.jvmHostName fills both the bracket and the name slot. For example, "node1" with IP
     * "ipA" gives "<node1>,ipA,node1". Agent.addvips output is appended only when the native
     * library is needed.
     */
    public static void setVips() {
	if(Args.jvmHostName==null && Args.paasMode==false)
        {        
		String cHostName = getCanonicalHostName();
		if(cHostName != null) {
	    	vips = "<" + cHostName + ">,";
	    	log.info("Canonical Host Name is : " + cHostName);
		} else {
	    	vips = "<>,";
	    	log.info("Error while getting Canonical Host Name");
		}
		vips = vips + OSAttr.hostIP + "," + OSAttr.hostName;
		if (Globals.needNative == true) {
		    vips = vips + "," + Agent.addvips();
		}
        } else {
		    if( Args.jvmHostName==null )
		    {
		        // Fills Args.jvmHostName in PaaS mode. A failed lookup leaves it null, which
		        // appears as "null" in vips.
		        Args.jvmHostName = getCanonicalHostName();
		    }
		    vips = "<" + Args.jvmHostName + ">,";
            		vips = vips + OSAttr.hostIP + "," + Args.jvmHostName;
            		if (Globals.needNative == true) {
                		vips = vips + "," + Agent.addvips();
           		 }
            		log.info("Final vips : " + vips);
        }
        log.fine("vips: " + vips);
        
        
    }// end of setVips
    
    /**
     * Returns null when the local host cannot be resolved, and both callers handle that case.
     */
    public static String getCanonicalHostName() {
        String canonicalHostName = null;
        try {
            canonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException ue) {
            log.info("Exception while getting Canonical Host Name. \r\n" + ue.getMessage());
        }
        return canonicalHostName;
    }
}
