/* Stand-in for the host platform's JMX framework (a plain replacement, not the real platform). */
package oracle.as.jmx.framework;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class PortableMBeanFactory {
    public MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /** This host has one name space, so a name stays as it is. */
    public ObjectName translateObjectNameToGlobalNameSpace(ObjectName name) {
        return name;
    }

    /**
     * An MBean the server accepts even when intf is not public: it has no attributes or operations
     * (the agent's only interface has no methods), and the registration callbacks reach
     * implementation when it is an MBeanRegistration.
     */
    public Object createMBean(Object implementation, Class intf) {
        return new InterfaceMBean(implementation, intf);
    }

    private static final class InterfaceMBean implements DynamicMBean, MBeanRegistration {
        private final Object impl;
        private final Class<?> intf;

        InterfaceMBean(Object impl, Class<?> intf) {
            this.impl = impl;
            this.intf = intf;
        }

        public MBeanInfo getMBeanInfo() {
            return new MBeanInfo(impl.getClass().getName(), intf.getName(), null, null, null, null);
        }

        public Object invoke(String action, Object[] params, String[] signature) throws ReflectionException {
            throw new ReflectionException(new NoSuchMethodException(action), "No operation " + action);
        }

        public Object getAttribute(String name) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(name);
        }

        public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
            throw new AttributeNotFoundException(attribute.getName());
        }

        public AttributeList getAttributes(String[] names) {
            return new AttributeList();
        }

        public AttributeList setAttributes(AttributeList attributes) {
            return new AttributeList();
        }

        public ObjectName preRegister(MBeanServer server, ObjectName name) throws Exception {
            ObjectName chosen = impl instanceof MBeanRegistration ? ((MBeanRegistration) impl).preRegister(server, name) : null;
            return chosen == null ? name : chosen;
        }

        public void postRegister(Boolean done) {
            if (impl instanceof MBeanRegistration)
                ((MBeanRegistration) impl).postRegister(done);
        }

        public void preDeregister() throws Exception {
            if (impl instanceof MBeanRegistration)
                ((MBeanRegistration) impl).preDeregister();
        }

        public void postDeregister() {
            if (impl instanceof MBeanRegistration)
                ((MBeanRegistration) impl).postDeregister();
        }
    }
}
