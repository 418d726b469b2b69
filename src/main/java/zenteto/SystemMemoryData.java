/*
 * Reports physical memory and swap usage as integer percentages, each followed by Globals.JAM_EOC.
 * A static initializer looks up the platform OperatingSystemMXBean and reads total physical memory
 * and swap once by reflection. It also caches the Method objects for the free amounts, which
 * getMemoryData calls on every request. On Linux, physical usage comes instead from the Active and
 * MemTotal lines of /proc/meminfo.
 */
package zenteto;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

public class SystemMemoryData {

	private static AgentLogger log = AgentLogger.getInstance(SystemMemoryData.class);

	/**
	 * The totals stay null when their reflective call fails, and getMemoryData treats that as no
	 * data.
	 */
	private static Object osMBean = null;
	private static Long totalPhysicalMemory = null;
	private static Long totalSwapSpace = null;
	private static Method getFreePhysicalMemorySizeMethodObject = null;
	private static Method getFreeSwapSpaceSizeMethodObject = null;
	/**
	 * Passing null as the parameter types to getMethod, or as the arguments to invoke, stands for
	 * a method with no parameters.
	 */
	public static final Object[] nullArguments = null;
	public static final Class<?>[] nullType = null;
	private static boolean isLinux = false;

	static {
		osMBean = ManagementFactory.getOperatingSystemMXBean();
		String getTotalPhysicalMemory = "getTotalPhysicalMemorySize";
		// For this vendor type, the total physical memory is exposed under a different method
		// name.
		if(JVMAttr.vendType == JVMAttr.IBM_JVM) {
			getTotalPhysicalMemory = "getTotalPhysicalMemory";
		}
		totalPhysicalMemory  = executeMethod(getTotalPhysicalMemory);
		totalSwapSpace = executeMethod("getTotalSwapSpaceSize");

		getFreePhysicalMemorySizeMethodObject = getMethodObject("getFreePhysicalMemorySize");
		getFreeSwapSpaceSizeMethodObject = getMethodObject("getFreeSwapSpaceSize");
		
		String osName = OSAttr.osName.toLowerCase();
		isLinux = osName == null ? false : osName.contains("nux") ? true : false;
	}

	private static Long executeMethod(String methodname) {

		// Any failure is caught and gives null, including a null Method from getMethodObject or a
		// result that is not a Long.
		try {
			return (Long) getMethodObject(methodname).invoke(osMBean, nullArguments);
		} catch (Exception e) {
			return null;
		}
	}

	private static Method getMethodObject(String methodname) {
		try {
			Method method = (osMBean.getClass()).getMethod(methodname,
					nullType);
			// Without this, invoke can fail when the bean's runtime class is not public, even
			// though the method itself is public.
			method.setAccessible(true);
			return method;
		} catch (Exception e) {
			log.finer("Method Error : " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns "phys%" EOC "swap%" EOC. For example, total 8000 with 2000 free gives
	 * (6000*100)/8000 = 75. Multiplying before dividing keeps an integer percentage. No swap (a
	 * zero swap total) gives "-1" for swap alone. A zero physical total or any failing invoke is
	 * caught and gives the "-1" pair.
	 */
	public static String getMemoryData() {

		// Without both totals no percentage can be computed, so the -1 pair is returned at once.
		if (totalPhysicalMemory == null || totalSwapSpace == null) {
			return "-1"+Globals.JAM_EOC+"-1"+Globals.JAM_EOC;
		}

		try {
			
			long physicalMemory = -1;
			// A -1 here, either from the Linux reading or because the OS is not Linux, makes the
			// expression below compute physical usage from the MXBean free size instead.
			if (isLinux) {
				physicalMemory = getMemoryDataForUnix();
			}
			
			return "" + (physicalMemory == -1 ?
					(((totalPhysicalMemory - ((Long) getFreePhysicalMemorySizeMethodObject.invoke(osMBean, nullArguments)))
						* 100)/totalPhysicalMemory) : physicalMemory)
					+ Globals.JAM_EOC
					+ (totalSwapSpace == 0 ? -1 : ((totalSwapSpace - ((Long) getFreeSwapSpaceSizeMethodObject.invoke(osMBean, nullArguments)))
							* 100)/totalSwapSpace)
					+ Globals.JAM_EOC;

		} catch (Exception e) {
			log.finer("Failed to get Memory data : " + e.getMessage());
		}
		return "-1"+Globals.JAM_EOC+"-1"+Globals.JAM_EOC;
	}

	//this method returns Active memory in % of physical memory for Linux
	public static long getMemoryDataForUnix() {

		BufferedReader bufferedInput = null;
		long totalMemory = -1;
		long activeMemory = -1;

		try {
			bufferedInput = new BufferedReader(new FileReader("/proc/meminfo"));
			String line = bufferedInput.readLine();
			int count = 0;
			while (line != null && count!=2) {
				if (line.startsWith("MemTotal:")) {
					// Splitting on whitespace leaves the label at index 0 and the number at index
					// 1.
					totalMemory = Long.valueOf (line.split("\\s+")[1]);
					count++;
				} else if (line.startsWith("Active:")) {
					activeMemory = Long.valueOf (line.split("\\s+")[1]);
					count++;
				}
				line = bufferedInput.readLine();
			}
		} catch (Exception e) {
			log.finer("Exception on file process : " + e.getMessage());			
		} finally {
			try {
				// If the file could not be opened, the reader is still null, and the exception
				// from close is caught just below.
				bufferedInput.close();
			} catch (Exception e) {
				log.finer("Exception on closing buffered input: " + e.getMessage());
			}
		}
		
		return totalMemory == -1 ? totalMemory : (activeMemory * 100/totalMemory);
	}
}
