package zenteto;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * JamAttach loads JVMD Agent (this jar file) into a JVM using Attach
 */
public class JamAttach {
	private static final String ARG_SEPARATOR = "^|^";
	public static final String ARG_JAM_ATTACH_MODE = "JamAttachMode";
	private static AgentLogger log = AgentLogger.getInstance(JamAttach.class);
	static final String strAttach = "attachPID=";
	private static String attachPID = null;
	private static final String CLASS_NAME_VIRTUALMACHINE = "com.sun.tools.attach.VirtualMachine";
	private static final String[] ATTACH_EXCEPTION_NAMES = {
		"com.sun.tools.attach.AttachNotSupportedException",
		"java.io.IOException",
		"com.ibm.tools.attach.AgentLoadException",
		"com.ibm.tools.attach.AgentInitializationException",
		"com.ibm.tools.attach.AgentNotSupportedException" };
	
	
	
	
	
	public static void main(String[] args){
		boolean ok = true;
		String agentJarPath = null;
		//find the path to jvmd.war im memory 
		try {
			// This is a URI path, which on Windows starts with "/" before the drive letter.
			// runAgentMain fixes that through fixAgentPath.
			agentJarPath = JamAttach.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			log.info(" java diagnostic agent war is kept at location = " + agentJarPath);
		} catch (Exception e) {
			log.severe("Cannot find location of java diagnostic agent war "+e.getMessage());
			ok =false;
		}
		//pack the arguments and extract the pid to attach to
		String packedArgs = packArguments(args);
		if(attachPID!=null){
			log.info("Attaching to process: "+attachPID);
		}else{
			log.severe("Destination process not specified. Use the attachPID parameter to specify the pid of the destination process");
			ok = false;
		}
		//check if we are on the supported JDK
		if (!JvmdInstrumentationAgentLoader.isSupportedJDK()) {
			ok = false;
		}

		//find Tool.jar 
		if (ok) {
			// Each later step runs only while every earlier step succeeded.
			ok = checkToolsJar();
		}

		if (ok) {
			// load jarfile w/ agent using attach api
			ok = runAgentMain(agentJarPath, packedArgs, attachPID);
		}
		
		if (!ok) {
			log.info("JamAttach failed");
		}
		
	}
	
	/**
	 * This method loads JVMD Agent into the JVM using Attach
	 * @param instr
	 */
	public static void agentmain(String args, Instrumentation instr) {
		
		log.info("JVMD Starting...");
		// Runs inside the target JVM. args is the packed string given to loadAgent, so the first
		// unpacked element is the "JamAttachMode" marker.
		jamrun.main(unpackArguments(args));
		
	}
	
	/**
	 * Inverse of packArguments: "JamAttachMode^|^a=1^|^b^|^" gives {"JamAttachMode", "a=1", "b"}.
	 * Text after the last separator is dropped, so the input must end with "^|^", as packArguments
	 * always does.
	 */
	private static String[] unpackArguments(String packedArgs) {
		String arg;
		
		Vector<String> argList = new Vector<String>();
		
		int start = 0;
		int end = packedArgs.indexOf(ARG_SEPARATOR);
		while (end >= 0) {
			// end is relative to the substring that starts at start, so start + end is the
			// absolute index.
			arg = packedArgs.substring(start, start + end);
			argList.add(arg);
			start = start + end + ARG_SEPARATOR.length();
			end = packedArgs.substring(start).indexOf(ARG_SEPARATOR);
		}
		
		return argList.toArray(new String[0]);
		
	}
	
	/**
	 * {"a=1", "attachPID=123", "b"} gives "JamAttachMode^|^a=1^|^b^|^" and sets attachPID to
	 * "123". An argument that contains "^|^" will be split apart when unpacked.
	 */
	private static String packArguments(String[] args) {
		String strArgs = ARG_JAM_ATTACH_MODE + ARG_SEPARATOR;
		
		for (String arg : args) {
			if (arg.startsWith(strAttach)) {
				// If several attachPID arguments are given, the last one wins. None of them is
				// forwarded to the agent.
				attachPID = arg.substring(strAttach.length());
			}
			else {
				strArgs += arg + ARG_SEPARATOR;
			}
		}

		return strArgs;

	}

	public static boolean runAgentMain(String jarPath, String arguments, String attachPID) {
		boolean ok = true;
		String fixedAgentPath = JvmdInstrumentationAgentLoader.fixAgentPath(jarPath);
		AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).info("jvmd.jar will be loaded from " + fixedAgentPath);

		// the Attach API is accessed through reflection
		try {
			// The Attach API is reached only through reflection, so this class loads even when
			// tools.jar is absent. ClassNotFoundException is not in ATTACH_EXCEPTION_NAMES, so it
			// is rethrown.
			Class clazz = Class.forName(CLASS_NAME_VIRTUALMACHINE);

			// call attach static method
			Method methodAttach = clazz.getDeclaredMethod("attach", new Class[] {String.class});
			Object vm = methodAttach.invoke(null, new Object[] {attachPID});

			try {
				// call loadAgent method
				Method methodLoadAgent = clazz.getMethod("loadAgent", new Class[] {String.class, String.class});
				methodLoadAgent.invoke(vm, new Object[] {fixedAgentPath, arguments});
			} finally {
				//detach
				Method methodDetach = clazz.getDeclaredMethod("detach", new Class[] {});
				methodDetach.invoke(vm, new Object[] {});
			}
			
		}
		catch (Exception e) {
			ok = false;
			// Failures thrown by the invoked methods arrive wrapped in InvocationTargetException.
			// A recognised name is logged and false is returned. Anything else is rethrown
			// unchecked.
			if (!diagnoseAttachException(e)) {
				throw new RuntimeException(e);
			}
		}
		return ok;
	}

	private static boolean diagnoseAttachException(Exception e) {
		boolean found = false;
		String attachExceptionName = e.getClass().getName();
		String attachExceptionCauseName = e.getCause() != null ? e.getCause().getClass().getName() : null;
		for (String knownExceptionName : ATTACH_EXCEPTION_NAMES) {
			// Exact class name match only, not subclasses. The cause is tested before the
			// exception itself.
			if (attachExceptionCauseName != null && knownExceptionName.compareTo(attachExceptionCauseName) == 0) {
				found = true;
				AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).severe("Attach not supported: " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage());
			}
			else {
				if (knownExceptionName.compareTo(attachExceptionName) == 0) {
					found = true;
					AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).severe("Attach not supported: " + e.getClass().getName() + ": " + e.getMessage());
				}
			}
			if (found) {
				break;
			}
		}
		return found;
	}

	/**
	 * Loads tools.jar if possible (i.e. if found) so the class loader 
	 * can later find the Attach API classes (com.sun.tools.attach.VirtualMachine and com.sun.tools.attach.VirtualMachineDescriptor)
	 * Does NOTHING if those classes can already be loaded.
	 * @return true if the VirtualMachine class can be loaded
	 */
	public static boolean checkToolsJar() {
		// try first to load the classes before even trying to load tools.jar
		boolean ok = canLoadVirtualMachineClass();
		if (!ok) {
			String javaHome = System.getProperty("java.home");
			if (javaHome != null) {
				// Resolves against java.home, e.g. "/jdk/jre" gives "/jdk/jre/../lib/tools.jar".
				String filenameToolsJar = javaHome + File.separatorChar + ".." + File.separatorChar + "lib" + File.separatorChar + "tools.jar";
				AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).fine("Trying to look for tools.jar in " + filenameToolsJar);
				File tools = new File(filenameToolsJar);
				if (tools.exists() && !tools.isDirectory()) {
					// get system class loader
					URLClassLoader sysloader = (URLClassLoader) ClassLoader.getSystemClassLoader();
					// get the protected "addUrl" method
					try {
						// addURL is protected on URLClassLoader, hence the reflective lookup and
						// setAccessible.
						Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] {URL.class});
						method.setAccessible(true);
						// invoke addUrl to add tools to the classpath
						URL url = tools.toURI().toURL();
						method.invoke(sysloader, new Object[] {url});
						// if successful try to load the classes again
						AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).info(tools.getCanonicalPath() + " was added to the classpath");
						// Success here depends on the class actually loading after the jar was
						// added, not on the add itself.
						ok = canLoadVirtualMachineClass();
					} catch (Throwable t) {
						AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).severe("Exception caught while checking if tools.jar can be loaded" + t.toString());
					}

				}
			}
		}
		if (!ok) {
			AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).severe("Jvmd instrumentation agent cannot find tools.jar. Run using a JDK, or use -javaagent command line parameter (see documentation)");
		}
		return ok;
	}

	private static boolean canLoadVirtualMachineClass() {
		boolean ok = true;
		try {
			Class.forName(CLASS_NAME_VIRTUALMACHINE);
			AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).fine("Found class com.sun.tools.attach.VirtualMachine");
		}
		catch (ClassNotFoundException e) {
			ok = false;
			AgentLogger.getInstance(JvmdInstrumentationAgentLoader.class).fine("Search for class com.sun.tools.attach.VirtualMachine failed");
		}
		return ok;
	}
}
