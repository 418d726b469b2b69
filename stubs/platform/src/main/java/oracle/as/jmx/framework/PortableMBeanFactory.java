/* Stand-in for the host platform's JMX framework (a plain replacement, not the real platform). */
package oracle.as.jmx.framework;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class PortableMBeanFactory {
    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /** This host has one name space, so a name stays as it is. */
    public ObjectName translateObjectNameToGlobalNameSpace(ObjectName name) {
        return name;
    }

    public Object createMBean(Object implementation, Class intf) {
        return implementation;
    }
}
