/*
 * Starts the diagnostic agent inside a plain Java process and then runs a target program's main
 * method on the calling thread. main collects the known name=value settings from the command line
 * and falls back to same-named init-param values found in the WEB-INF/web.xml of the archive this
 * class was loaded from. It applies them to Args in the fixed order of jamParameters. It then
 * creates an Agent and blocks on initWait until notifyInit posts a token. After that it either
 * returns (attach mode) or sets -D system properties, builds the program's argument array and
 * invokes the target's main by reflection. Static flags guard against a second start and record
 * that this launcher is in use.
 */
package zenteto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class is the entry point for running Java apps with the JVM Diagnostics agent.
 *
 * Running the jamrun class will start the Agent and then invoke the main method
 * of the target program on the same thread as the script is called from.
 */
public class jamrun {
    /**
     * Set only after all settings are applied without error. A later call to main in the same
     * class loader then returns at once.
     */
    private static boolean isAgentStarted = false;
    /**
     * Package-visible. Set true on every call of main that gets past the already-started check,
     * including calls that later exit on bad arguments.
     */
    static boolean JamrunMode = false;
    private static boolean isJamAttach = false;
    /**
     * Handshake between main and notifyInit: main blocks in take until a token is added. The
     * capacity is five.
     */
    static BlockingQueue<String> initWait = new ArrayBlockingQueue<String>(5);
    private static AgentLogger log = AgentLogger.getInstance(jamrun.class);

    /**
     * Each name's position is its index in l_jparameters, and main reads the values back strictly
     * by position through paramindex. Inserting, removing or reordering a name here therefore
     * requires the same change to the setter sequence in main. For example, jamversion is index 0,
     * jamloglevel index 2, and jamisdaemon at index 23 is stepped over without a setter.
     */
    private static String[] jamParameters = {"jamversion", "jamsupportmatrix", "jamloglevel", "jamconshost",
            "jamconsport", "jamconsretr", "jamtimeout", "jamjvmid","jammaxbackoff",
            "jamlibdir", "jamkeepalivetimeout","oracle.ad4j.jvmidprop",
            "oracle.ad4j.groupidprop","jamoptimizationlevel","maxStackDepthQueried","maxStackDepthRecorded",
            "jamsecureCommunication","jamsslContextProtocols","jamWhitelistId","jamIsPaasMode","jampool",
	    "jamlogfile","jamsighandler","jamisdaemon","lockInfoLevel","jamdbquery","jamdbquerylength",
            "jamEnableDMSPhaseEvent","maxThreadsProcessedByDms","getLocalObjectsQuotaPct","jamResourceType","jamOwner",
            "jamEnableCpuCollection","jamEnableMemoryCollection", "jamjvmhostname", "jamEnableGCEventListener", "jamEnableJDBCDataCollection", "jamEnableJMSDataCollection",
            // Start: jvmd Instrumentation Agent Configuration Parameters
            "jvmd.instrumentationAgent.cleanup.interval", "jvmd.instrumentationAgent.dynamic.load", "jvmd.instrumentationAgent.extractInfo.debug",
            "jvmd.instrumentationAgent.waitForJvmd","jvmd.instrumentationAgent.TR.mode","jvmd.instrumentationAgent.TR.threshold",
            "jvmd.instrumentationAgent.TR.aggregate.mode","jvmd.instrumentationAgent.action.statistics.interval",
            "jvmd.instrumentationAgent.add.dms.header","jvmd.instrumentationAgent.throttling.period","jvmd.instrumentationAgent.throttling.count",
            // End: jvmd Instrumentation Agent Configuration Parameters
            // Start: jvmd monitoring enable/disable Parameter
            "jamEnableMonitoring"};
            // End: jvmd monitoring enable/disable Parameter

    /**
     * This method is the entry point invoked by the jvm for instrumented application.
     */
    public static void main(String[] args) {

        log.info("Log level mappings:  0=OFF 1=SEVERE/ERROR; 2=WARNING; 3=INFO; 4=FINE/DEBUG; 5=FINER 6=ALL/Trace");
        String jamrunWarLocation=null;
	HashMap webxmlparameters= new HashMap();
	try {
            // Path of the jar or archive this class was loaded from. Any failure, such as a
            // missing code source, is logged and leaves it null, which skips the web.xml lookup.
            jamrunWarLocation=jamrun.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
	    log.info(" java diagnostic agent war is kept at location = " + jamrunWarLocation);

	} catch(Exception e) {
            log.info(" not able to find location of java diagnostic agent war " + e.getMessage());
	}

        if (isAgentStarted) {
            log.severe("JVMD Agent was already started in this process. exiting.");
            return;
        }
        JamrunMode = true;
        // With no arguments this is no attach; the missing main class is reported below.
        isJamAttach = args.length > 0 && args[0].equals(JamAttach.ARG_JAM_ATTACH_MODE);

	/* web.xml in the instrumented application has start of all jvmd specific paramater 
         * Read the web.xml in the instrumented application and get the parameter value from it
         * Put it in the map with the same parameter name as the key. 
         * Just like we can give command line parameter for jvmd , now we can give equivalent web.xml <init-param> also. 
         */
        String jamwebxmlLocation=null;

        if ( jamrunWarLocation != null && !jamrunWarLocation.equals("")){
            // getWebXmlParameters returns an empty map, never null, when the archive has no
            // web.xml or cannot be read.
            webxmlparameters  = getWebXmlParameters(jamrunWarLocation);
            // log the value that we got from web.xml
            for ( int i = 0 ; i < jamParameters.length;i++) {
                String parmValue = (String) webxmlparameters.get(jamParameters[i]);
                log.info("web.xml value for parameter "+jamParameters[i] +" is " + parmValue);
            }

        }
        // Marks which command-line arguments were consumed as settings, so that the main-class
        // search and the program-argument copy below skip them.
        boolean[] parameterArgs = new boolean[args.length];
        String[] l_jparameters = new String[jamParameters.length];

        log.info("Initializing");

        // parse and save the name=value parameters given on the command line
        for (int i = 0; i < args.length; i++) {
            for (int j = 0; j < jamParameters.length; j++) {
                // Matching on the name plus "=" keeps names that are prefixes of others apart:
                // "jamdbquerylength=100" does not start with "jamdbquery=", so only index 26 gets
                // "100". When the same setting is given twice, the later argument wins because the
                // slot is overwritten.
                if (args[i].startsWith(jamParameters[j] + "=")) {
                    l_jparameters[j] = args[i].substring(jamParameters[j].length() + 1);
                    parameterArgs[i] = true;
                }
            }
        }
        // if we did not get the value from command line parameter then 
        // check if the parameter is given in the instrumented application 
        //  a web.xml and get that value
        for (int i = 0; i < l_jparameters.length; i++) {
            // Only settings missing from the command line are filled from web.xml. getStringVal
            // turns a missing or blank web.xml value into "", so once the map is non-empty no slot
            // is left null. With an empty map, unset slots stay null.
            if ( webxmlparameters != null && !webxmlparameters.isEmpty() && l_jparameters[i] == null )
            {
                l_jparameters[i] = getStringVal((String)webxmlparameters.get(jamParameters[i]));
            }
        }
        int paramindex=0;

        String jamversion = l_jparameters[paramindex++];
        String jamsupport = l_jparameters[paramindex++];
        // Either flag set to exactly "true" prints the requested information and returns before
        // any other setting is applied or an agent is started.
        if ("true".equals(jamversion) || "true".equals(jamsupport)) {
            if ("true".equals(jamversion)) {
                System.out.println(SupportMatrix.showAgentVersion());
            }
            if ("true".equals(jamsupport)) {
                System.out.println(SupportMatrix.printAll());
            }
            return;
        }
       
        String loglevel = l_jparameters[paramindex++];
        Args.setMgrHost(l_jparameters[paramindex++]);
        Args.setMgrPort(l_jparameters[paramindex++]);
        Args.setAgtRetry(l_jparameters[paramindex++]);
        Args.setAgtTimeout(l_jparameters[paramindex++]);
        Args.setJvmID(l_jparameters[paramindex++]);
        Args.setMaxBackOff(l_jparameters[paramindex++]);
        Args.setLibDir(l_jparameters[paramindex++]);
        Args.setKeepAliveTimeout(l_jparameters[paramindex++]);
        Args.setJvmIdProp(l_jparameters[paramindex++]);
        Args.setGrpIdProp(l_jparameters[paramindex++]);
        Args.setOptLevel(l_jparameters[paramindex++]);
        Args.setMaxStackDepthQueried(l_jparameters[paramindex++]);
        Args.setMaxStackDepthRecorded(l_jparameters[paramindex++]);
        Args.setSecureCommn(l_jparameters[paramindex++]);
        Args.setSslContextProtocols(l_jparameters[paramindex++]);
        Args.setWhitelistId(l_jparameters[paramindex++]);
        Args.setPaasMode(l_jparameters[paramindex++]);
        Args.setPool(l_jparameters[paramindex++]);
	Args.setLogFile(l_jparameters[paramindex++]);
        // The level read at index 2 is applied only here, right after the log file setting.
        Args.setLogLevel(loglevel);
        Args.setSigHandler(l_jparameters[paramindex++]);
        paramindex++; //  This index corresponds to  jamisdaemon param. No longer in use.
        Args.setLockInfoLevel(l_jparameters[paramindex++]);
        Args.setDBQuery(l_jparameters[paramindex++]);
        Args.setDBQuerySize(l_jparameters[paramindex++]);
	Args.setEnableDMSPhaseEvent(l_jparameters[paramindex++]);
        Args.setMaxThreadsThruDms(l_jparameters[paramindex++]);
        Args.setLocalObjectsQuotaPct(l_jparameters[paramindex++]);
        Args.setResourceType(l_jparameters[paramindex++]);
        Args.setOwner(l_jparameters[paramindex++]);
	Args.setCollectThreadCPUUtilizationData(l_jparameters[paramindex++]);
	Args.setCollectThreadMemoryAllocationData(l_jparameters[paramindex++]);
	Args.setJvmHostName(l_jparameters[paramindex++]);
        Args.setJamEnableGCEventListener(l_jparameters[paramindex++]);
        Args.setJamEnableJDBCDataCollection(l_jparameters[paramindex++]);
        Args.setJamEnableJMSDataCollection(l_jparameters[paramindex++]);
        
        // Read Jvmd Instrumentation Agent properties
        Args.setInstrumentationAgentCleanupInterval(l_jparameters[paramindex++]);
        Args.setInstrumentationAgentDynamicLoad(l_jparameters[paramindex++]);
        Args.setInstrumentationAgentExtractInfoDebug(l_jparameters[paramindex++]);
        Args.setInstrumentationAgentWaitForJvmd(l_jparameters[paramindex++]);
        Args.setInstrumentationAgentTRMode(l_jparameters[paramindex++]);
        Args.setInstrumentationAgentTRThreshold(l_jparameters[paramindex++]);
        Args.setInstrumentationAgentTRAggregateMode(l_jparameters[paramindex++]);
        Args.setInstrumentationAgentActionStatisticsInterval(l_jparameters[paramindex++]);
        Args.setInstrumentationAgentAddDmsHeader(l_jparameters[paramindex++]);
	Args.setInstrumentationAgentThrottlingPeriod(l_jparameters[paramindex++]);
	Args.setInstrumentationAgentThrottlingCount(l_jparameters[paramindex++]);
        // read JVMD enable/disable telemetry
        Args.setJamEnableMonitoring(l_jparameters[paramindex++]);

        if (Args.instrumentationAgentDynamicLoad) {
            // With dynamic loading on, the instrumentation files are copied into a per-user
            // directory under the configured lib directory, named "jvmd_" followed by the
            // user.name property. That directory then becomes the loader's base directory.
            String jvmdJarLocationBasedir = Args.libDir + File.separator + "jvmd_" + System.getProperty("user.name");
            copyFilesToTemporaryLocation(jvmdJarLocationBasedir);
            JvmdInstrumentationAgentLoader.setBaseDir(jvmdJarLocationBasedir);
        }
        
        if (Args.error) {
            log.severe("Initialization failed. Check the arguments passed. Exiting");
            return;
        }
        isAgentStarted = true;

        Agent agentThread = new Agent();
        Boolean wasInterrupted = false;
        // Allows three interrupts. The first two bring the count to 2 and 1 and the wait is
        // retried. The third brings it to 0, and main returns without running the target program.
        int checksToGo = 3;
        do {
            try {
                wasInterrupted = false;
                log.info("Waiting for the agent to complete initialization.");
                initWait.take();
            } catch (InterruptedException iex) {
                if (--checksToGo <= 0) {
                    log.severe("Thread is interrupted continuously. Exiting");
                    return;
                }
                wasInterrupted = true;
            }
        } while (wasInterrupted);

        // In attach mode there is no target program, so main returns as soon as readiness has been
        // signalled.
        if (isJamAttach) {
            return;
        }
        
        /*
                         Mainclass found, the first non argument input is the program to launch
                */
        int mainclassidx = -1;
        // The main class is the first argument that is not the attach marker, not a consumed
        // setting and not a -D option. Example: for "jamconshost=h", "-Dx=1", "app.Main", "a",
        // "jamtimeout=5", "b" the index is 2.
        for(int i = 0 ; i < args.length ; i++) {
            if (args[i].equals(JamAttach.ARG_JAM_ATTACH_MODE)) { continue; }
            if (parameterArgs[i] == false) {
                if (!args[i].startsWith("-D"))
                {
                    mainclassidx = i;
                    break;
                }
            }
        }

        if (mainclassidx == -1) {
            // none found
            log.severe("Please provide the java class to be run, as an argument to zenteto.jamrun. Exiting");
            Agent.destroyJam();
            return;
        }

        String mainclass = args[mainclassidx];
        int i = 0;
        String jamKey ="";
        String jamValue="";

        /*
         * Going through all the arguments to find out if any -D properties are passed on command line. This will be 
         * used in subsequent call to load the class and method to start the test.
         */
        for ( i=0;i<mainclassidx;i++){
            // Only -D options before the main class become system properties; later ones are
            // passed to the program like any other argument. A bare "-D" is skipped because
            // System.setProperty rejects an empty key.
            if (!parameterArgs[i] && args[i].startsWith("-D") && !args[i].equals("-D") ) {
                int j = args[i].indexOf('=');
                // "-Dx=1" has '=' at index 3, giving key "x" and value "1". "-Dflag" has no '=',
                // so the key is "flag" and the value is empty.
                if(j > 2) {
                    jamKey = args[i].substring(2,j);
                    jamValue = args[i].substring(j+1);
                } else {
                    jamValue = "";
                    jamKey = args[i].substring(2);
                }
                log.info("Processing Property  [" + args[i] + "");
                log.info("Setting property [" + jamKey + "] to [" + jamValue + "]");
                System.setProperty(jamKey,jamValue);
            }
        }

        // Save prgram arguments
        int j = 0;
        // The first pass counts the arguments after the main class that were not consumed as
        // settings, to size newargs; the second pass copies them in order. For the example above,
        // newargs is "a", "b", since "jamtimeout=5" was consumed.
        for (i = mainclassidx+1 ; i < args.length ;i++ ) {
            if (parameterArgs[i] == false) {
                j++;
            }
        }
        String[] newargs = new String[j];
        j = 0;
        for (i = mainclassidx+1 ; i < args.length ;i++ ) {
            if (parameterArgs[i] == false) {
                newargs[j++] = args[i];
            }
        }
        // invoke takes its arguments as an Object array, so the String array is wrapped as its
        // single element. Passing newargs directly would spread its strings as separate arguments.
        Object[] mainArgs = new Object[1];
        mainArgs[0] = newargs;        
        
        Class<?> mainClass = null;
        /*
                         *  Check if class has main method
                         */
        Method methodsArr[] = null;
        Method mainMethod = null;
        try {
            mainClass = Class.forName(mainclass);
        } catch (ClassNotFoundException e1) {
            log.severe(e1.getMessage());
            log.severe("Could not find class " + mainclass + ", Exiting...");
            Agent.destroyJam();
            return;
        }
        try {
            // getMethods returns only public methods, inherited ones included.
            methodsArr =  mainClass.getMethods();
        } catch (SecurityException se) {
            log.severe(se.getMessage());
            log.severe("SecurityException finding Methods for " + mainclass + ", Exiting...");
            Agent.destroyJam();
            return;
        }
        int index = 0;
        // Stops at the first public method named main and logs every other name it passes.
        // Parameter types are not checked here, so a mismatch surfaces as IllegalArgumentException
        // from invoke.
        for (index = 0; index < methodsArr.length; index++) {
            if (!methodsArr[index].getName().equals("main")) {
                log.severe("Skipping method[" + index + "] " + methodsArr[index].getName());
                continue;
            }
            break;
        }
        if (index == methodsArr.length) {
            log.severe("Could not find main entry point for " + mainclass + ", Exiting...");
            Agent.destroyJam();
            return;
        }
        log.info("Starting target program: " + mainClass.getName());
        mainMethod = methodsArr[index];
        try {
            // A SecurityException here is logged and the invocation is still attempted.
            mainMethod.setAccessible(true);
        } catch (SecurityException se2) {
            log.severe(se2.getMessage());
            log.severe("Method " + mainMethod.getName() + " Could not make setAccessible, continuing to try invoking it anyways...");
        }
        // finally start the target program
        try {
            // For a static main the receiver argument is ignored. The target runs on this thread,
            // so main returns only after the target's main does.
            mainMethod.invoke(mainClass, mainArgs);
        } catch (IllegalAccessException e) {
            log.severe(e.getMessage());
            log.severe("Method " + mainMethod.getName() + " inaccessible, Exiting...");
            Agent.destroyJam();
            return;
        } catch (InvocationTargetException e) {
            log.severe(e.getMessage());
            log.severe("Method " + mainMethod.getName() + " inaccessible, Exiting...");
            Agent.destroyJam();
            return;
        } catch (IllegalArgumentException e) {
            log.severe(e.getMessage());
            log.severe(e.getMessage() + " Method " + mainMethod.getName() + " argument Exception, Exiting...");
            // The expected parameter types are logged so that a signature mismatch can be read
            // from the log.
            Class<?> parameters[] = mainMethod.getParameterTypes();
            for (int typeindex = 0; typeindex < parameters.length; typeindex++) {
                log.severe("Parameter " + typeindex + parameters[typeindex].getName());
            }
            log.severe(parameters.length + " parameters required");
            Agent.destroyJam();
            return;
        }
        return;
    }

    public static void notifyInit() {
        // Releases one take in main. add does not block and throws IllegalStateException when the
        // queue already holds five tokens.
        initWait.add("1");
    }


    // Read the jam parameter values given as <param-name>/<param-value> in WEB-INF/web.xml of the war
    public static HashMap getWebXmlParameters(String WarLocation){
    // Opens the archive as a jar and reads WEB-INF/web.xml fully into a string. For each name in
    // jamParameters it looks for an exact param-name element, then keeps the text between the next
    // param-value tags, keyed by that name. The map stays empty when there is no such entry or
    // reading fails.
    int read;
    int count =0;
    byte[] buf = new byte[8192];


    HashMap webxmlparams = new HashMap();
	// try-with-resources closes the jar even when reading fails.
	try (JarFile jarfile = new JarFile(WarLocation)) {
            Enumeration e = jarfile.entries();

            while(e.hasMoreElements()) {
		JarEntry jarentry = (JarEntry) e.nextElement();
            
		if (jarentry.isDirectory() ) {
                    continue;
		}

		if (jarentry.getName().equals("WEB-INF/web.xml")) {
		    InputStream in = jarfile.getInputStream(jarentry);
                    StringBuffer sb = new StringBuffer();
                    do
                    {
			read = in.read(buf);
			if(read != -1)
                            sb.append(new String(buf, 0, read));
                    } while(read != -1);
		    String allcontent = sb.toString();
                    /* find parameter value in the web,xml . For now we assume that param-name 
                     * comes before param-value and string  param-name is immediately followed
                     * by the parameter name
                     */
                    int parmnameindex =-1;
                    int parmvalindex =-1;
                    String parmkey="";
                    String parmValue="";
                    for ( int i = 0 ; i < jamParameters.length;i++) {
			  parmkey = getXmlParamKeys(jamParameters[i]);
			    // The search text has no whitespace, so a name element with spaces or line breaks
			    // inside its tags is not found. Only the first occurrence of each name is used,
			    // and the value is kept untrimmed.
			    if ( (parmnameindex = allcontent.indexOf(parmkey)) != -1) {
				    parmvalindex = allcontent.indexOf("<param-value>",parmnameindex);
				    // 13 is the length of "<param-value>", so the index moves to the value's first
				    // character. Example:
				    // "<param-name>jamtimeout</param-name><param-value>30</param-value>" gives
				    // "30".
				    parmvalindex += 13;
					parmnameindex = allcontent.indexOf("</param-value>",parmvalindex);
                                    parmValue = allcontent.substring(parmvalindex,parmnameindex);
                                    webxmlparams.put(jamParameters[i],parmValue);
                                }
                    }
		}
            }
	} catch (IOException ioe) {
	    log.severe("IOException while reading from web.xml");
        }
        return webxmlparams;
    }
    
    public static String getXmlParamKeys(String Paramname){
	// Example: "jamtimeout" becomes "<param-name>jamtimeout</param-name>".
	return "<param-name>" + Paramname + "</param-name>";
    }

    public static final String getStringVal(String str) {
        // Maps null and whitespace-only strings to "". Any other string is returned untrimmed.
        if (str == null || "".equals(str.trim())) {
            return "";
        }
        return str;
    }
    
    // Copy the needed files from lib/bci to a temporary location
    private static void copyFilesToTemporaryLocation(String jvmdTemporaryLocation) {
        // Copying jvmd.jar and wldf.jar
        String libbciDir = jvmdTemporaryLocation + File.separator + "libbci" + File.separator;
        // The leading "/" makes the resource path absolute, resolved through jamrun's class loader
        // rather than relative to its package.
        String originalLibbciDir = "/WEB-INF/libbci/";
        // The two jars go to libbci and the two config files go to config, both under the given
        // base directory.
        copySingleFile(originalLibbciDir, libbciDir, "jvmd.jar");
        copySingleFile(originalLibbciDir, libbciDir, "wldf.jar");
        
        // Copying the config files
        String configDir = jvmdTemporaryLocation + File.separator + "config" + File.separator;
        String originalConfigDir = "/WEB-INF/config/";
        copySingleFile(originalConfigDir, configDir, "Aspect.filters");
        copySingleFile(originalConfigDir, configDir, "jvmd-wldf.properties");
        
    }
    
    // Copy a single file to the destination
    private static void copySingleFile(String originalDirectory, String jvmdTemporaryLocation, String filename) {
        // Creates the destination directory, including any parents, before each file. The
        // destination path depends on jvmdTemporaryLocation ending with a separator.
        new File(jvmdTemporaryLocation).mkdirs();
        File destFile = new File(jvmdTemporaryLocation + filename);
        InputStream sourceFile = jamrun.class.getResourceAsStream(originalDirectory + filename);
        // A resource that cannot be found is skipped with no message.
        if (sourceFile != null) {
            OutputStream out = null;
            try {
                // FileOutputStream replaces any existing file of that name.
                out = new FileOutputStream(destFile);

                int read = 0;
                byte[] buff = new byte[4096];

                while ((read = sourceFile.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
            } catch (IOException e) {
                // Copy errors are printed and not passed on to the caller.
                e.printStackTrace();
            } finally {
                {
                    try {
                        sourceFile.close();
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }
}
