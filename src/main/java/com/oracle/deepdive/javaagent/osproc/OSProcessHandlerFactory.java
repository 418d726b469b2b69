/*
 * Picks the IO handler from the lowercased OS name and caches it in a static field, so later calls
 * return that first handler whatever pid they pass.
 */
package com.oracle.deepdive.javaagent.osproc;

import zenteto.OSAttr;

public class OSProcessHandlerFactory {

	private static OSProcessHandler handler = null;
	
	public static OSProcessHandler getOSProcessHandler(String input_pid) {
		if (handler != null) {
			return handler;
		}

		String os = OSAttr.osName.toLowerCase();
		
		if (os.contains("linux")) {
			handler = new OSProcessHandlerLinuxImpl(input_pid);
		} else if (os.contains("sol")
				|| os.contains("sun")) {
			handler = new OSProcessHandlerSolarisImpl(input_pid);
		} else {
			// An unsupported OS leaves the cache null, so each later call checks the OS again.
			handler = null;
		}

		return handler;
	}
}
