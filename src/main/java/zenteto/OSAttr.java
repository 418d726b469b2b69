/*
 * Collects host and operating-system facts into public static fields that other classes read
 * directly, as OSData does with osName. setProps runs each setter and then logs the results, so
 * the fields stay null or zero until it, or the single setters, have run. A failed local host
 * lookup leaves hostName and hostIP null and only prints to standard error.
 */
package zenteto;

import java.net.InetAddress;

public class OSAttr
{
	public static String osName = null; // includes version of OS
	public static String osVer = null;

	public static String userName = null;
	public static String hostName = null;
	public static String hostIP = null;

	public static int ncpu = 0;

	public static String arch = null;
	public static String bitArchitecture;
	static public String ENV_VARS = null; 
	private static AgentLogger log = AgentLogger.getInstance(OSAttr.class); 
	
	public static void setOsEnv(){
		ENV_VARS = System.getenv().toString();
	}
	
	
	public static void setOsName()
	{
		// Name and version are joined with a dash, so later checks such as contains("win") run
		// against the combined string.
		osName = System.getProperty("os.name") + "-" + System.getProperty("os.version");
	}

	public static void setNCpu()
	{
		ncpu = Runtime.getRuntime().availableProcessors();
	}

	public static void setArch()
	{
		arch = System.getProperty("os.arch");		
	}
	
	public static void setUserName()
	{
		userName = System.getProperty("user.name");
	}
	
	public static void setHostInfo() 
	{
		try {
			InetAddress addr = InetAddress.getLocalHost();

			hostName = addr.getCanonicalHostName();
			
			hostIP = addr.getHostAddress();
		} 
		catch (Exception e)
		{
			System.err.println("Error occured while finding the localhost");
		}
	}
	
	public static void setProps()
	{
		setOsName();
		setNCpu();
		setArch();
		setUserName();
		setHostInfo();
		setOsEnv();
		printOSAttr();
	}
	
	
	/**
	 * Show the machine attributes
	 */
	
	public static void printOSAttr()
	{
		log.info("OS name: " + osName);
		log.fine("Number of CPUs: " + ncpu);
		log.fine("Architecture: " + arch);
		log.fine("User name: " + userName);
		log.fine("Host name: " +  hostName);
		log.fine("Host ip: " +  hostIP);
		// only the variable names are logged, values may hold secrets
		log.fine("Host Enviornment Variables: " +  System.getenv().keySet());
	}
	
	
}
