/* Stand-in for the application server's log message class, which the agent only probes for by name. */
package oracle.core.ojdl;

public class LogMessage {
}
