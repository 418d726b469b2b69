/*
 * Stand-in for WebLogic's JNDI binding java:comp/env/jmx/runtime (the runtime MBean server), for a
 * web application in Tomcat: a context resource names this factory, e.g.
 *   <Resource name="jmx/runtime" type="javax.management.MBeanServer" factory="stubs.weblogic.RuntimeFactory"
 *             serverName="AdminServer" dataSources="AppDS:4,ReportDS:2" jmsServer="JMSServer-0"
 *             destinations="OrderQueue:Queue,PriceTopic:Topic"/>
 * The first lookup starts the stand-in WebLogic server (WeblogicServer) with those pools and
 * destinations: it listens where the host's HTTP connectors listen (their ports, read from the host's
 * Connector MBeans) on this machine's name/address, and its pools and destinations are kept busy.
 * Every lookup returns the platform MBean server, which holds the server's runtime MBeans.
 */
package stubs.weblogic;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Hashtable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class RuntimeFactory implements ObjectFactory {

    private static WeblogicServer server;

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
        startOnce((Reference) obj);
        return ManagementFactory.getPlatformMBeanServer();
    }

    private static synchronized void startOnce(Reference ref) throws Exception {
        if (server != null) {
            return;
        }
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        int port = 0;
        int sslPort = 0;
        for (ObjectName connector : mbs.queryNames(new ObjectName("*:type=Connector,*"), null)) {
            if (String.valueOf(mbs.getAttribute(connector, "protocol")).startsWith("AJP")) {
                continue;
            }
            int p = ((Number) mbs.getAttribute(connector, "portWithOffset")).intValue();
            if (Boolean.TRUE.equals(mbs.getAttribute(connector, "secure"))) {
                sslPort = p;
            } else {
                port = p;
            }
        }
        InetAddress host = InetAddress.getLocalHost();
        WeblogicServer s = new WeblogicServer(value(ref, "serverName"), host.getHostName() + "/" + host.getHostAddress(),
                port, port > 0, sslPort, sslPort > 0);
        for (String[] ds : pairs(value(ref, "dataSources"))) {
            s.addDataSource(ds[0], Integer.parseInt(ds[1]));
        }
        for (String[] d : pairs(value(ref, "destinations"))) {
            s.addDestination(value(ref, "jmsServer"), d[0], d[1]);
        }
        s.start();
        s.runLoad();
        server = s;
    }

    private static String value(Reference ref, String attribute) {
        RefAddr addr = ref.get(attribute);
        return addr == null ? "" : String.valueOf(addr.getContent());
    }

    /** "a:1,b:2" as {a,1},{b,2}. */
    private static String[][] pairs(String list) {
        if (list.trim().isEmpty()) {
            return new String[0][];
        }
        String[] items = list.split(",");
        String[][] result = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            result[i] = items[i].trim().split(":", 2);
        }
        return result;
    }
}
