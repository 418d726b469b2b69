/* Stand-in for WebLogic's management class of this name: the agent only loads it by name to tell
   that it runs inside WebLogic (the stand-in server itself is stubs.weblogic.WeblogicServer). */
package weblogic.management;

public class Admin {
}
