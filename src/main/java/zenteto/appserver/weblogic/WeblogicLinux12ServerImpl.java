package zenteto.appserver.weblogic;

/**
 * JVMDAgent server implementation for Weblogic running on Linux 12.x.
 * 
 */
public class WeblogicLinux12ServerImpl extends WeblogicServerImpl {

}
