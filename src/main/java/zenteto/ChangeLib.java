/*
 * Keeps process-wide static state for re-running an agent servlet's init and for choosing a
 * library file path in a temp directory. setInitParameters must be called before changeLib, which
 * calls init again on the stored servlet with the stored config. getLibName scans the temp
 * directory for names that start with a per-server prefix and moves the shared download counter
 * forward as it does so.
 */
package zenteto;

import java.io.File;
import java.io.FilenameFilter;

import javax.servlet.ServletConfig;

public class ChangeLib {
	
	private static jaminit servlet = null;
	private static ServletConfig config = null;
	private static int downloadCount = 0;
	private static String jamconshost = "";
	private static int jamconsport = 0;
	
	public static void increaseDownloadCount(int i) {
		downloadCount = downloadCount + i;
	}
	
	public static int getDownloadCount() {
		return downloadCount;
	}
	
	public static void setInitParameters(jaminit o, ServletConfig c) {
		servlet = o;
		config = c;
	}
	
	public static void setJamConsHost(String host) {
		jamconshost = host;
	}
	
	public static String getJamConsHost() {
		return jamconshost;
	}

	public static void setJamConsPort(int port) {
		jamconsport = port;
	}
	
	public static int getJamConsPort() {
		return jamconsport;
	}
	
    /**
     * Returns false and prints the stack trace if init throws; a null servlet also ends up here,
     * as a NullPointerException.
     */
    public static boolean changeLib() {
        try {
              servlet.init(config);
        } catch (Exception exe) {
              exe.printStackTrace();
              return false;
        }
        return true;
    }

    public static String getLibName(final String serverName) {
        final String fileFilter = "libjamagent" + serverName + ".";
        String tempDirPath = "/tmp/";
        final String osName = System.getProperty("os.name");
        // Windows is detected by an os.name prefix match, and the directory then becomes C:/
        // instead of /tmp/.
        if (osName.regionMatches(0, "Windows", 0, "Windows".length())) {
              tempDirPath = "C:/";
        }

        final File path = new File(tempDirPath);
        String[] dirList = null;
        final FilenameFilter filter = new FilenameFilter() {
              public boolean accept(final File dir, final String name) {
                    return name.startsWith(fileFilter);
              }
        };

        dirList = path.list(filter);
        String lib = null;
        // With no match the counter rises by one and becomes the name suffix: server "A" with
        // count 0 gives /tmp/libjamagentA.1. With matches the counter grows by the match count and
        // the last listed name is returned, though File.list promises no order.
        if (dirList == null || dirList.length == 0) {
              ++downloadCount;
              lib = tempDirPath + fileFilter + getDownloadCount();
        } else {
        	  increaseDownloadCount(dirList.length);
              lib = tempDirPath + dirList[dirList.length - 1];
        }

        return lib;
    }
}
