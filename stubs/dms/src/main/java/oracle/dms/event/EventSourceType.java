/* Stand-in for the application server's DMS monitoring system (a plain replacement, not the real DMS). */
package oracle.dms.event;

public enum EventSourceType {
    EXECUTION_CONTEXT, HTTP_REQUEST
}
