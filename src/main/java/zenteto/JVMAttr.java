/*
 * Gathers facts about the running JVM into public static fields that other code reads directly:
 * version, vendor, vendor type, VM name, input arguments, start time, class path, maximum heap and
 * whether GC event notification is treated as supported. setProps fills most of these fields in a
 * fixed order and then logs them. The main class is resolved separately by setMainClass, which
 * reads a performance counter and falls back to a system property. destoryJVMAttr resets the
 * vendor type, main class and VM name, and releases the logger.
 */
package zenteto;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;

import sun.management.counter.Counter;

/**
	  A utility class to fetch JVM related properties
 */
public class JVMAttr {
	public static final int HOTSPOT_JVM = 1;
	public static final int JROCKIT_JVM = 2;
	public static final int IBM_JVM = 3;
	public static final int OTHERS_JVM = 4;

	/**
	 * Holds java.version; on IBM 1.6 to 1.8 runtimes it also gets "_" plus the service release.
	 */
	public static String ver = null;
	public static String subver = null;
	public static String vmName = null;
	/**
	 * One of the four type constants above, or -1 after destoryJVMAttr.
	 */
	public static int vendType;
	public static String vend;
	/**
	 * In kibibytes, not bytes.
	 */
	public static long  maxHeap;
	public static String jvmArgs;
	public static String mainClass;
	public static String jvmClassPath;
	public static String jvmStartTime;

	public  static boolean isGCEventSupported;

	private static AgentLogger log = AgentLogger.getInstance(JVMAttr.class);

//	 Computes the service release of an IBM JVM from java.runtime.version.

	private static String getIBMSR() {
		String ibmSr = null;
		String rtj_vers = System.getProperty("java.runtime.version");
		if(rtj_vers == null) {
			return null;
		}
		
		log.info("Run time version : " + rtj_vers);
		// Without a parenthesised "SR" part, the whole runtime version is returned.
		ibmSr = rtj_vers;

		if (rtj_vers.contains("(") && rtj_vers.contains(")")) {
			// For example, "(SR9 FP10)" gives "SR9FP10" once spaces are removed; "R" is at index 1
			// and "F" at index 3, so the result is "9".
			int srlBegin = rtj_vers.indexOf("(") + 1;
			int srlEnd = rtj_vers.indexOf(")");
			String srl = rtj_vers.substring(srlBegin, srlEnd).replaceAll(" ", "");

			// The release part starts with "SR" and ends at "F", "+" or the end of the text
			if (srl.startsWith("SR")) {
				int indexOfSR = srl.indexOf("R")+1;
				int indexOfF = srl.indexOf("F");			
				int indexOfPlus = srl.indexOf("+");
				int indexOfEnd = -1;
				
				// When both "F" and "+" occur, the earlier one ends the release.
				if(indexOfPlus != -1 && indexOfF != -1 ) indexOfEnd = (indexOfF < indexOfPlus) ? indexOfF : indexOfPlus;
				else if (indexOfPlus == -1 && indexOfF == -1 ) 	indexOfEnd =	srl.length();
				else indexOfEnd = (indexOfPlus != -1) ? indexOfPlus : indexOfF;
				ibmSr = srl.substring(indexOfSR, indexOfEnd);
			}
		}
		return ibmSr;
	}

	public static void setVer() {
		ver = System.getProperty("java.version");
		
		/**
		 * GC event notification is treated as supported from Java 7 update 4 on, including the
		 * releases numbered 9 and later ("9.0.4", "17.0.15", "21").
		 */
		isGCEventSupported= ver.matches("(1.7.0_(([1-9].*)|(0[4-9].*)))|(1.[8-9].*)|(9.*)|([1-9]\\d.*)");

		if (System.getProperty("java.vendor").toLowerCase().contains("ibm")) {
			// For example, "1.8.0_x" becomes "1.8.0_x_9" when getIBMSR returns "9".
			if (ver.startsWith("1.6") || ver.startsWith("1.7") || ver.startsWith("1.8") ) {
				String ibmVer = getIBMSR();
				if(ibmVer!=null)	ver += "_"+ibmVer;
			}
		}

		return;
	}


	public static void setVend() {
		vend = System.getProperty("java.vendor");
		return;
	}

	public static void destoryJVMAttr() {
		vendType = -1;
		if  (log !=null) log.releaseLogger();
		mainClass = null;
		vmName = null;
		return;
	}

	public static void setVendtype() {
		vendType = getJVMType();
	}

	private static int getJVMType() {
		// The checks run in order and the first match wins; vmName is stored here as a side
		// effect, so setVendtype fills both fields.
		vmName= System.getProperty("java.vm.name");
		if (vmName.contains("HotSpot")) return HOTSPOT_JVM;
		if (vmName.contains("JRockit")) return JROCKIT_JVM;
		if (vmName.contains("IBM"))    return IBM_JVM;
		return OTHERS_JVM;
	}

//	 Computes JVM Arguments.
	public static void setJVMArgs()	{
		RuntimeMXBean mxbean = ManagementFactory.getRuntimeMXBean();
		try {
			List arguments = mxbean.getInputArguments();
			if (arguments.isEmpty()) {
				jvmArgs = "";
			} else {
				// Arguments are joined with single spaces, for example [-Xmx512m, -verbose:gc]
				// becomes "-Xmx512m -verbose:gc".
				for (int i = 0; i < arguments.size(); i++) {
					if (i == 0)
					{
						jvmArgs = (String) arguments.get(i);
					} else
					{
						jvmArgs = jvmArgs + " " + (String) arguments.get(i);
					}
				}
			}
		} catch (Exception e) {	
				log.info("JAM Agent : JVM arguments cant be displayed");	
				jvmArgs = "";				
		}
		// Set even when reading the arguments failed; the value is milliseconds since the epoch.
		jvmStartTime = String.valueOf(mxbean.getStartTime());
	}

	// Set jvm classPath.
	public static void setClassPath()
	{
		jvmClassPath = System.getProperty("java.class.path",".");
	}

	public static void setProps()
	{
		// Every field must be set before printJVMAttr logs it; mainClass is not filled here.
		setVer();
		setVend();
		setVendtype();
		setJVMArgs();
		setClassPath();
		setMaxHeap();
		printJVMAttr();
	}

	public static void printJVMAttr()
	{
	    log.info("JVM Version: " + ver);
		log.info("JVM Vendor: " + vend );
		log.info("JVM Arguments: " + jvmArgs);
		log.fine("JVM Classpath: " + jvmClassPath);
		log.fine("JVM MaxHeap: " + maxHeap);
		log.fine("JVM GC event notification supported : " + isGCEventSupported);
	}

	public static void setMaxHeap()
	{
		// Integer division drops any remainder under 1024 bytes.
		maxHeap = Runtime.getRuntime().maxMemory()/1024;
	}

	// Returns the first command line token not starting with "jam", or "" if none.
	public static String computeMainClass(String cmdLine)
	{
		try {
			// A null cmdLine throws inside the try and yields "". Leading whitespace makes the
			// first token empty, and that empty token is returned.
			String [] mainClassname = cmdLine.split("\\s+");
			for (String token : mainClassname)
			{
				if (!token.startsWith("jam"))
				{
					return token;
				}
			}
			return "";
		} catch (Exception e){
			log.severe("Failed to parse command Line : " + cmdLine);
			return "";
		}
	}

	public static void setMainClass()	{
		Counter c = (Counter)PerfCountersApi.getCounter("sun.rt.javaCommand");
		if(c==null){
			mainClass = "";
		}else{
			String javaCommand = (String)c.getValue();
			mainClass = computeMainClass(javaCommand);
		}

		// A missing counter or a blank result falls back to the sun.java.command property.
		if (mainClass == null || mainClass.trim().length() == 0)
		{
		    mainClass = computeMainClass(System.getProperty("sun.java.command"));

		}

		return;

	}

}
