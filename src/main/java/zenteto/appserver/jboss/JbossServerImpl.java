/*
 * Reports the JBoss listener port, address, host and version through JMX. getServerData walks the
 * MBean servers from MBeanServerFactory and first tries the jboss.system and remoting beans. When
 * those fail it falls back to jboss.as beans on the platform MBean server, where
 * getSocketBindingType locates the HTTP socket binding. The single-attribute getters read jboss.ws
 * and jboss.system beans directly and print lookup failures instead of throwing them, and no state
 * is kept between calls.
 */
package zenteto.appserver.jboss;

import zenteto.AgentLogger;
import zenteto.appserver.Server;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class JbossServerImpl
  implements Server
{
  private static AgentLogger log = AgentLogger.getInstance(JbossServerImpl.class);
  /**
   * Every ListenPort ends with _jboss, and a port taken from the naming service gets _jndi first,
   * giving for example "1099_jndi_jboss".
   */
  public static final String JBOSS_IDENTIFIER = "_jboss";
  public static final String JNDI_PORT = "_jndi";
  
  public Map<String, String> getServerData()
  {
    Map map = new HashMap();
    List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);
    String port = "";
    boolean found = false;
    for (MBeanServer mbeanServer : mbeans)
    {
      try
      {
        String hostName = (String)mbeanServer.getAttribute(new ObjectName("jboss.system:type=ServerInfo"), "HostName");
        String hostAddress = (String)mbeanServer.getAttribute(new ObjectName("jboss.system:type=ServerInfo"), "HostAddress");
        // The RMI registry port of the JMX connector is preferred; if that lookup throws, the
        // naming service port is used instead.
        try
        {
          port = (String)mbeanServer.getAttribute(new ObjectName("jboss.remoting:service=JMXConnectorServer,protocol=rmi"), "RegistryPort");
        }
        catch (Exception ex)
        {
          try
          {
            // String.valueOf accepts a non-String attribute value, unlike the cast used for
            // RegistryPort.
            port = String.valueOf(mbeanServer.getAttribute(new ObjectName("jboss:service=Naming"), "Port"));
            port = port + JNDI_PORT;
          }
          catch (Exception ex2) {}
        }
        map.put("ListenPort", port + JBOSS_IDENTIFIER);
        map.put("ListenPortEnabled", "true");
        map.put("ListenAddress", hostName + "/" + hostAddress);
        log.info("ListenPort : " + port + JBOSS_IDENTIFIER);
        log.info("ListenPortEnabled : true");
        log.info("ListenAddress : " + hostName + "/" + hostAddress);
        // Success is followed by the break at the end of the loop body, so the first MBean server
        // that answers supplies the data.
        found = true;
      }
      catch (Exception ex)
      {
        log.fine("Failed to get attributes: " + ex.getMessage());
        if (found) {
          continue;
        }
        // Fall back to the jboss.as management beans on the platform MBean server
        try
        {
          String boundAddress = null;
          String boundPort = null;
          // This always queries the platform server, whichever MBean server the loop is on, so
          // each failing iteration repeats the same lookup.
          MBeanServerConnection platformServer = ManagementFactory.getPlatformMBeanServer();
          String hostName = (String)platformServer.getAttribute(new ObjectName("jboss.as:core-service=server-environment"), "hostName");
          try
          {
            ObjectName socketBindingType = getSocketBindingType();
            // When no known socket-binding group exists, the web service port is reported with the
            // wildcard address 0.0.0.0.
            if (socketBindingType == null)
            {
              int webServicePort = ((Integer)platformServer.getAttribute(new ObjectName("jboss.ws:service=ServerConfig"), "WebServicePort")).intValue();
              boundPort = webServicePort + "";
              boundAddress = "0.0.0.0";
            }
            else
            {
              // Builds the http binding inside the chosen group, for example
              // jboss.as.expr:socket-binding-group=standard-sockets,socket-binding=http.
              ObjectName httpBinding = new ObjectName(socketBindingType.getCanonicalName() + ",socket-binding=http");
              boundAddress = (String)platformServer.getAttribute(httpBinding, "boundAddress");
              boundPort = (String)platformServer.getAttribute(httpBinding, "boundPort");
            }
          }
          catch (Exception ex2)
          {
            log.fine("Failed to get attributes: " + ex2.getMessage());
            ex2.printStackTrace();
          }
          // If the binding lookup failed, boundPort and boundAddress stay null, and concatenation
          // reports "null_jboss" and "host/null".
          map.put("ListenPort", boundPort + JBOSS_IDENTIFIER);
          map.put("ListenPortEnabled", "true");
          map.put("ListenAddress", hostName + "/" + boundAddress);
          log.info("ListenPort : " + boundPort + JBOSS_IDENTIFIER);
          log.info("ListenPortEnabled : true");
          log.info("ListenAddress : " + hostName + "/" + boundAddress);
          found = true;
        }
        catch (Exception ex2)
        {
          log.fine("Failed to get attributes: " + ex2.getMessage());
          ex2.printStackTrace();
          // Failure on this path moves on to the next MBean server; if every server fails, the map
          // is returned empty.
          found = false;
          continue;
        }
      }
      break;
    }
    return map;
  }
  
  /**
   * Probes the socket-binding groups full-ha-sockets, ha-sockets, standard-sockets and
   * full-sockets in that order and returns the first one registered on the platform MBean server.
   * getMBeanInfo throws InstanceNotFoundException for an absent group, which moves the search to
   * the next name. Any other exception ends the search with null.
   */
  private ObjectName getSocketBindingType()
  {
    ObjectName socketBindingType = null;
    try
    {
      try
      {
        socketBindingType = new ObjectName("jboss.as.expr:socket-binding-group=full-ha-sockets");
        ManagementFactory.getPlatformMBeanServer().getMBeanInfo(socketBindingType);
        return socketBindingType;
      }
      catch (InstanceNotFoundException ex)
      {
        log.fine("Exception for objectName full-ha-sockets");
        try
        {
          socketBindingType = new ObjectName("jboss.as.expr:socket-binding-group=ha-sockets");
          ManagementFactory.getPlatformMBeanServer().getMBeanInfo(socketBindingType);
          return socketBindingType;
        }
        catch (InstanceNotFoundException ex2)
        {
          log.fine("Exception for objectName ha-sockets");
          try
          {
            socketBindingType = new ObjectName("jboss.as.expr:socket-binding-group=standard-sockets");
            ManagementFactory.getPlatformMBeanServer().getMBeanInfo(socketBindingType);
            return socketBindingType;
          }
          catch (InstanceNotFoundException ex3)
          {
            log.fine("Exception for objectName standard-sockets");
            try
            {
              socketBindingType = new ObjectName("jboss.as.expr:socket-binding-group=full-sockets");
              ManagementFactory.getPlatformMBeanServer().getMBeanInfo(socketBindingType);
            }
            catch (InstanceNotFoundException ex4)
            {
              log.fine("Exception for objectName full-sockets");
              return null;
            }
          }
        }
      }
      return socketBindingType;
    }
    catch (Exception ex)
    {
      log.severe("Failed to get socket binding: " + ex.getMessage());
    }
    return null;
  }
  
  /**
   * Reads WebServicePort from every MBean server, and each success overwrites the previous one, so
   * the last server holding the bean wins. It returns 0 when no server has the bean.
   */
  public int getHTTPPort()
  {
    List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);
    
    Integer port = Integer.valueOf(0);
    for (MBeanServer mbeanServer : mbeans) {
      try
      {
        port = (Integer)mbeanServer.getAttribute(new ObjectName("jboss.ws:service=ServerConfig"), "WebServicePort");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return port.intValue();
  }
  
  /**
   * Uses the same last-success-wins scan as getHTTPPort to read WebServiceHost, returning null
   * when no server has the bean.
   */
  public String getHostName()
  {
    String hostName = null;
    List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);
    for (MBeanServer mbeanServer : mbeans) {
      try
      {
        hostName = (String)mbeanServer.getAttribute(new ObjectName("jboss.ws:service=ServerConfig"), "WebServiceHost");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return hostName;
  }
  
  /**
   * Uses the same scan for WebServiceSecurePort, defaulting to 0.
   */
  public int getSSLPort()
  {
    List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);
    Integer securePort = Integer.valueOf(0);
    for (MBeanServer mbeanServer : mbeans) {
      try
      {
        securePort = (Integer)mbeanServer.getAttribute(new ObjectName("jboss.ws:service=ServerConfig"), "WebServiceSecurePort");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return securePort.intValue();
  }
  
  /**
   * Reads VersionNumber from jboss.system:type=Server with the same scan, returning null if it is
   * absent.
   */
  public String getVersion()
  {
    String version = null;
    List<MBeanServer> mbeans = MBeanServerFactory.findMBeanServer(null);
    for (MBeanServer mbeanServer : mbeans) {
      try
      {
        version = (String)mbeanServer.getAttribute(new ObjectName("jboss.system:type=Server"), "VersionNumber");
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return version;
  }
  
  public String getServerName()
  {
    return "Unknown";
  }
  
  /**
   * Constant true, independent of any bean.
   */
  public boolean isHTTPEnabled()
  {
    return true;
  }
  
  public boolean isSSLEnabled()
  {
    return true;
  }
}
