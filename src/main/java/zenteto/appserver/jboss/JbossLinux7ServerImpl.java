/*
 * Adds nothing to JbossServerImpl and behaves exactly like the base JBoss adapter.
 */
package zenteto.appserver.jboss;

public class JbossLinux7ServerImpl
  extends JbossServerImpl
{}
