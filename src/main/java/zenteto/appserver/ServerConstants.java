/*
 * Groups the operating system, server product and version enumerations taken by the three-argument
 * ServerFactory.getInstance.
 */
package zenteto.appserver;

public class ServerConstants {
	public static enum OS {
		WINDOWS, LINUX, OTHERS
	}

	public static enum SERVER {
		WEBLOGIC, GLASSFISH, WAS, JBOSS
	}

	public static enum VERSION {
		VER_5, VER_6, VER_7, VER_8, VER_9, VER_10, VER_11, VER_12
	}
}
