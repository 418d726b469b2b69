/*
 * Holds the agent's build version and branch as public static strings.
 */
package zenteto;

public class AgentVer {

  public static String ver = "13.5.0.0.0-7796";
  public static String branch = "13.5.0.0.0fmw" ;
}
