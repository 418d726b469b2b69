/*
 * Builds the Server adapter for a requested application server, either from enum values or from a
 * product name matched without regard to case. Both methods create a fresh adapter on each call
 * and share no state beyond the logger. Callers must handle a null result when no branch matches.
 */
package zenteto.appserver;

import zenteto.AgentLogger;
import zenteto.appserver.glassfish.GlassfishServerImpl;
import zenteto.appserver.jboss.JbossServerImpl;
import zenteto.appserver.oc4j.Oc4jServerImpl;
import zenteto.appserver.tomcat.TomcatServerImpl;
import zenteto.appserver.weblogic.WeblogicLinux12ServerImpl;
import zenteto.appserver.weblogic.WeblogicServerImpl;
import zenteto.appserver.websphere.WebsphereServerImpl;

public class ServerFactory {
	private static AgentLogger log = AgentLogger.getInstance(ServerFactory.class);

	/**
	 * The version argument is never read, and GLASSFISH and WAS have no case here, so they leave
	 * the switch and yield null.
	 */
	public static Server getInstance(ServerConstants.OS os, ServerConstants.SERVER server,
			ServerConstants.VERSION version) {
		WeblogicServerImpl weblogicServerImpl = null;
		JbossServerImpl jbossServerImpl = null;
		switch (server) {
		case WEBLOGIC:
			// LINUX gets the Linux-specific WebLogic subclass, while WINDOWS and OTHERS get the
			// base WebLogic adapter.
			switch (os) {
			case LINUX:
				weblogicServerImpl = new WeblogicLinux12ServerImpl();
				break;
			default:
				weblogicServerImpl = new WeblogicServerImpl();
				break;
			}
			return weblogicServerImpl;
		case JBOSS:
			// Every operating system, Linux included, receives the same JBoss adapter.
			switch (os) {
			case LINUX:
			default:
				jbossServerImpl = new JbossServerImpl();
				break;
			}
			return jbossServerImpl;
		}
		return null;
	}

	public static Server getInstance(String serverType) {
		log.fine("Request recieved for the Server : " + serverType);
		Server serverImpl = null;
		if (null != serverType) {
			// Matching ignores case, so "WebLogic" and "WEBLOGIC" both select the WebLogic
			// adapter, and "OC4J" and "IAS" share one adapter. A name that matches no branch
			// returns null without a log entry; only a null name logs severe.
			if (serverType.equalsIgnoreCase("weblogic"))
				serverImpl = new WeblogicServerImpl();
			else if (serverType.equalsIgnoreCase("jboss"))
				serverImpl = new JbossServerImpl();
			else if (serverType.equalsIgnoreCase("glassfish"))
				serverImpl = new GlassfishServerImpl();
			else if (serverType.equalsIgnoreCase("tomcat"))
				serverImpl = new TomcatServerImpl();
			else if (serverType.equalsIgnoreCase("websphere"))
				serverImpl = new WebsphereServerImpl();
			else if ((serverType.equalsIgnoreCase("OC4J")) || (serverType.equalsIgnoreCase("IAS")))
				serverImpl = new Oc4jServerImpl();
		} else
			log.severe("JVMDAgent :  No handler found for he Server : " + serverType);
		return serverImpl;
	}
}
