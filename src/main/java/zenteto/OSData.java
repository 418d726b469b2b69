/*
 * Reports how many file descriptors the JVM has open as a percentage of its per-process limit, and
 * appends that figure to the memory and swap text from SystemMemoryData. The static initializer
 * calls toLowerCase on OSAttr.osName and reads JVMAttr.vendType, so OSAttr.setOsName must have run
 * before this class loads, or a null name throws. IBM JVMs read /proc/<pid>/limits and list
 * /proc/<pid>/fd. Other JVMs call the descriptor-count methods found by reflection on the
 * OperatingSystemMXBean's runtime class. On Windows the count comes from Agent and no percentage
 * is computed.
 */
package zenteto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.logging.Level;

public class OSData
{
	private static AgentLogger log =   AgentLogger.getInstance(OSData.class);
	
	private static OperatingSystemMXBean osMxBean = null;
	private static Method getOpenFileDescriptorCountMethod = null;
	private static Method getMaxFileDescriptorCountMethod = null;
	private static Integer maxOpenFilesAllowed = null;
	private static File fd = null;
	private static String osLower = null;
	private static boolean isJVMSupportSysteMemoryStatistics = false;
	static
	{
		// IBM JVMs and Windows skip the reflective lookup, which leaves both Method fields null.
		if(JVMAttr.vendType != JVMAttr.IBM_JVM )
		 {
             if(OSAttr.osName.toLowerCase().contains("win")==false){ //Don't try this initialization for windows
            	try {     
                    osMxBean = ManagementFactory.getOperatingSystemMXBean();

                    // getDeclaredMethod searches only the bean's own runtime class. setAccessible
                    // lets the method be called even when that class is not public.
                    Method getOpenFileDescriptor = osMxBean.getClass().getDeclaredMethod("getOpenFileDescriptorCount");
                    getOpenFileDescriptor.setAccessible(true);
                    getOpenFileDescriptorCountMethod = getOpenFileDescriptor;

                    

                    Method getMaxFileDescriptor = osMxBean.getClass().getDeclaredMethod("getMaxFileDescriptorCount");
                    getMaxFileDescriptor.setAccessible(true);
                    getMaxFileDescriptorCountMethod = getMaxFileDescriptor;

               } catch (Exception e) {
                    log.severe("Exception in getting FD details : " + e.getMessage());
               }
             }
		 }
		
		maxOpenFilesAllowed = null;
		fd = null;
		isJVMSupportSysteMemoryStatistics = false;
        osLower = OSAttr.osName.toLowerCase();
        
        maxOpenFilesAllowed = getMaxOpenFilesAllowed();
		log.finer("Max Open Files allowed on System " + maxOpenFilesAllowed);
		
        
        try{
			    // This only builds a path and does not check that it exists. Without /proc,
			    // listFiles returns null and the later length access throws, which
			    // getPercentOfOpenedFiles catches.
			    fd = new File("/proc/" + getProcessId() + "/fd");
        } catch (Exception e) {
              log.finer ("No fd directory found on Sysytem ");
        }
	}

	public static String getOSData()
	{
		String rtdata = "";
		String proc_fd = null;
		String mem_swap = SystemMemoryData.getMemoryData();
		if(osLower.contains("win"))
		{
			// The Windows branch adds no JAM_EOC terminator, while the other branch's text already
			// carries one or is empty.
			proc_fd = String.valueOf(Agent.getOpenFileDescriptorInProcess());
		}
		else
		{
			proc_fd = getPercentOfOpenedFiles();
		}
		rtdata = mem_swap + proc_fd;
		if(log.isLoggable(Level.FINER)) log.finer("OS Data : " + rtdata);
		return rtdata;

	}
	
	private static String getPercentOfOpenedFiles() {
		String fdc ="";
        if (JVMAttr.vendType == JVMAttr.IBM_JVM) {
			try {
				if (fd == null)
					return fdc;
				if (log.isLoggable(Level.FINER))
         			log.finer ("Number of opened files by process : " + fd.listFiles().length);
				// The division is integer division, so 137 entries against a limit of 1024 gives
				// 13700 / 1024 = 13. A null limit fails on unboxing and a zero limit fails on
				// division; the catch turns either into an empty string.
				long percentOfOpenedFiles = fd.listFiles().length * 100 / maxOpenFilesAllowed;
				fdc = String.valueOf(percentOfOpenedFiles) + Globals.JAM_EOC;
			} catch (Exception e) {
				log.finer("Exception on file process : " + e.getMessage());
			}
        } else if (getOpenFileDescriptorCountMethod != null) {
			try {
				Long openFileDescriptorCount = (Long)getOpenFileDescriptorCountMethod.invoke(osMxBean);
				// The Long count times 100 is divided by the unboxed limit. A null limit throws
				// here and is caught, so the method returns an empty string.
				long percentOfOpenedFiles = openFileDescriptorCount * 100 / maxOpenFilesAllowed;
				fdc = String.valueOf(percentOfOpenedFiles) + Globals.JAM_EOC;
			} catch (Exception e) {
				log.finer("Exception in getting FD details : " + e.getMessage());
			}
        }
		return fdc;
		
    }
	
	private static Integer getMaxOpenFilesAllowed() {
        if (JVMAttr.vendType == JVMAttr.IBM_JVM) {
			BufferedReader br = null;
			try {
				String fileStr = "/proc/" + getProcessId() + "/limits";
				if (log.isLoggable(Level.FINER))
					log.finer("File to be processed : " + fileStr);
				br = new BufferedReader(new FileReader(fileStr));
				String line = br.readLine();
				while (line != null) {
					try {
						String[] split = line.split(" ");
						// Matches a line only when its first three space-separated tokens are "Max
						// open files". Runs of spaces split into empty tokens, which are skipped.
						// The first token that parses as an integer is returned, so a line with
						// 1024 and then 4096 yields 1024. Lines shorter than three tokens throw
						// and are skipped by the inner catch.
						if ("Max open files".equals((split[0] + " " + split[1] + " " + split[2]).trim())) {
							int length = split.length;
							for (int i = 3; i < length; i++) {
								if (split[i].trim().length() > 0) {
									try {
										return Integer.valueOf(split[i].trim());
									} catch (Exception e) {
									}
								}
							}
						}

					} catch (Exception e) {
						log.finer("Exception on parsing io file: " + e.getMessage());
					}
					line = br.readLine();
				}
			} catch (Exception e) {
				log.finer("Exception on file process : " + e.getMessage());
			} finally {
				try {
					// If the FileReader could not be opened, br is still null; the catch logs the
					// NullPointerException that close then throws.
					br.close();
				} catch (Exception e) {
					log.finer("Exception on closing buffered input: " + e.getMessage());
				}
			}
        } else if (getMaxFileDescriptorCountMethod != null) {
			try {
				Long maxFD = (Long)getMaxFileDescriptorCountMethod.invoke(osMxBean);
				return maxFD.intValue();
			} catch (Exception e) {
				log.finer("Exception in getting FD details : " + e.getMessage());
			}
        }
		return null;

    }

    public static String getProcessId() {
		String JVMPid = null;
		String fqn = ManagementFactory.getRuntimeMXBean().getName();
		try {
			// Keeps the text before the first '@', so "4242@host" gives "4242". A name without '@'
			// comes back whole, and a name that is only "@" reaches the catch.
			JVMPid = fqn.split("@")[0];
		} catch (Exception e) {
			log.finer("Exception while parsing pid" + e.getMessage());
			JVMPid = fqn;
		}
		return JVMPid;
    }    
}
